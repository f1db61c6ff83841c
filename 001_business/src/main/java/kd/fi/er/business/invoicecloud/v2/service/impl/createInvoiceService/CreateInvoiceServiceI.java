package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.List;

import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.constant.formproperties.mainbill.InvoiceEntry;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * Base of the services that turn the BOs of an invoice context into entry rows.
 */
public abstract class CreateInvoiceServiceI {

    protected InvoiceContext invoiceContext;

    public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public abstract void process();

    /**
     * Gives every invoice and item without an id a new one, links each item to its invoice and
     * makes the context's item list the items of all invoices in invoice order.
     */
    protected void initRelation() {
        ORM orm = ORM.create();
        List<InvoiceItemEntryBO> items = invoiceContext.getInvoiceItemEntryBOs();
        items.clear();
        for (InvoiceEntryBO invoiceEntryBO : invoiceContext.getInvoiceEntryBOs()) {
            if (invoiceEntryBO.getEntryId() == null || invoiceEntryBO.getEntryId() == 0L) {
                invoiceEntryBO.setEntryId(orm.genLongId(InvoiceEntry.INVOICEENTRY));
            }
            for (InvoiceItemEntryBO item : invoiceEntryBO.getInvoiceItemEntryBOs()) {
                if (item.getEntryId() == null || item.getEntryId() == 0L) {
                    item.setEntryId(orm.genLongId(InvoiceEntry.INVOICEITEMENTRY));
                }
                item.setInvoiceEntryBO(invoiceEntryBO);
                items.add(item);
            }
        }
    }

    protected abstract void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex);

    protected abstract void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex);
}
