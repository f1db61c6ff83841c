/*
 * Holds the state of one invoice import: four growing lists of invoice VOs and of expense, invoice
 * and invoice-item BOs, plus the config and form view fixed at construction. The getters hand out
 * the live lists, not copies, so services such as CreateInvoiceServiceI.initRelation clear and
 * refill them in place, and every holder of the context sees the change.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * Everything one invoice import works on. The lists are ArrayLists, since the extension proxies
 * hand out clones of them.
 */
public class InvoiceContext {

    /**
     * The fields are final but their contents are not: one list instance lasts for the whole
     * import, so a reference kept by a caller stays in step with the context.
     */
    private final ArrayList<InvoiceVO> invoiceVOs = new ArrayList<>();
    private final ArrayList<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();
    private final ArrayList<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();
    private final ArrayList<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    private final InvoiceConfig invoiceConfig;
    private final IFormView view;

    public InvoiceContext(IFormView view, InvoiceConfig invoiceConfig) {
        this.view = view;
        this.invoiceConfig = invoiceConfig;
    }

    /**
     * Returns the backing list; adding to it or clearing it changes the context itself.
     */
    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public IFormView getView() {
        return view;
    }
}
