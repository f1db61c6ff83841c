/*
 * Callback run after invoice cloud data has been filled into the target model. Both methods
 * default to no-ops, so an implementation overrides only the entry-level or item-level hook it
 * needs; each gets the context, a model proxy, the BO and a row index.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**发票云数据填充完毕后回调
 */
public interface IAfterCreateInvoiceInfoService {

    default void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
    }

    default void afterCreateInvoiceItemEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
    }
}
