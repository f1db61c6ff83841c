/*
 * Sample implementation of the before-fill hook. Before an invoice entry row or an invoice item
 * row is filled, it only shows a tip notification through the context, leaving the model and the
 * BOs unchanged. Its two messages tell the entry callback and the item callback apart.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class BeforeCreateInvoiceEntryServiceImpl implements IBeforeCreateInvoiceInfoService {
    @Override
    public void beforeCreateInvoiceEntry(InvoiceContextProxy context, DataModelProxy dataModel,InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        context.showTipNotification("二开接口-创建发票信息分录前置接口调用");
    }

    @Override
    public void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        context.showTipNotification("二开接口-创建发票明细分录前置接口调用");
    }
}
