/*
 * Wraps an invoice context for callers. The invoice, expense-entry, invoice-entry and
 * configuration getters return results from ObjectUtils.clone, not the context's own objects. The
 * entity id and every refresh or notification call go straight to the context's view, so those
 * calls act on the live form.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang.ObjectUtils;

public class InvoiceContextProxy {
    private InvoiceContext invoiceContext;

    public InvoiceContextProxy(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public List<InvoiceVO> getInvoiceVos() {
        // The list is passed through ObjectUtils.clone and cast back, and the same pattern repeats
        // for the getters below.
        return (List<InvoiceVO>) ObjectUtils.clone(invoiceContext.getInvoiceVOs());
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return (List<ExpenseEntryBO>) ObjectUtils.clone(invoiceContext.getExpenseEntryBOs());
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return (List<InvoiceEntryBO>) ObjectUtils.clone(invoiceContext.getInvoiceEntryBOs());
    }

    public InvoiceConfig getInvoiceCloudConfig() {
        return (InvoiceConfig) ObjectUtils.clone(invoiceContext.getInvoiceConfig());
    }

    public String getEntityId() {
        return invoiceContext.getView().getEntityId();
    }

    public void updateView() {
        invoiceContext.getView().updateView();
    }

    public void updateView(String key) {
        invoiceContext.getView().updateView(key);
    }

    /**
     * index selects an entry row. The overload below adds the parent row index for nested entries.
     */
    public void updateView(String key, int index) {
        invoiceContext.getView().updateView(key, index);
    }

    public void updateView(String key, int index, int parentIndex) {
        invoiceContext.getView().updateView(key, index, parentIndex);
    }

    /**
     * Shows the message on the live view, since no copy is involved here.
     */
    public void showErrorNotification(String msg) {
        invoiceContext.getView().showErrorNotification(msg);
    }

    public void showTipNotification(String msg) {
        invoiceContext.getView().showTipNotification(msg);
    }
}
