/*
 * Callback run before invoice cloud data is filled into the target model. Both methods default to
 * no-ops, so an implementation overrides only the entry-level or item-level hook it needs; each
 * gets the context, a data model proxy, the BO and a row index.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票云数据填充前回调
 */
public interface IBeforeCreateInvoiceInfoService {

    default void beforeCreateInvoiceEntry(InvoiceContextProxy context,DataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
    }

    default void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
    }
}
