/*
 * Sample implementation of the after-fill hook. Once an invoice entry row or an invoice item row
 * has been filled, it only shows a tip notification through the context, leaving the model and the
 * BOs unchanged. Its two messages tell the entry callback and the item callback apart.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class AfterCreateInvoiceEntryServiceImpl implements IAfterCreateInvoiceInfoService {
    @Override
    public void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        context.showTipNotification("二开接口-创建发票信息分录后置接口调用");
    }

    @Override
    public void afterCreateInvoiceItemEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        context.showTipNotification("二开接口-创建发票明细分录后置接口调用");
    }
}
