/*
 * Links chosen expense rows to chosen invoice rows within the open bill's model. For each invoice
 * id, a relation row is added in the invoiceandexpense grid for each expense id that is not yet
 * paired with it. The invoice row is then marked as mapped, and its item rows are pointed at the
 * first expense id. The three grids are refreshed once after all changes. Example: with expenses
 * [31, 32] and invoice [41], the relation rows (31, 41) and (32, 41) are added, and the items of
 * invoice 41 get 31.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.constant.formproperties.mainbill.InvoiceEntry;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * Relates expense rows of a bill and its invoice rows by hand.
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Relates every chosen expense row with every chosen invoice row (rows of invoiceandexpense), and
     * points the items of those invoices to the first chosen expense row.
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice billOfInvoice, List<Long> expenseIds, List<Long> invoiceIds) {
        // If either list is null or empty, nothing changes and no view is refreshed.
        if (expenseIds == null || expenseIds.isEmpty() || invoiceIds == null || invoiceIds.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        // The first expense id is used for the items of every chosen invoice, even when several
        // expense rows are chosen.
        Long firstExpenseId = ErCommonUtils.getPk(((List<?>) expenseIds).get(0));
        for (Object invoiceId : invoiceIds) {
            Long invoiceEntryId = ErCommonUtils.getPk(invoiceId);
            for (Object expenseId : expenseIds) {
                Long expenseEntryId = ErCommonUtils.getPk(expenseId);
                // isRelated rescans the relation grid, including rows added earlier in this call.
                // Pairs already present, or ids repeated in the inputs, therefore add no second
                // row.
                if (!isRelated(model, expenseEntryId, invoiceEntryId)) {
                    // The index that createNewEntryRow returns is where both ids of the new
                    // relation are written.
                    int row = model.createNewEntryRow(InvoiceEntry.INVOICEANDEXPENSE);
                    model.setValue(InvoiceEntry.INVOICE_EXPENSE_EXPENSEENTRYID, expenseEntryId, row);
                    model.setValue(InvoiceEntry.INVOICE_EXPENSE_INVOICEENTRYID, invoiceEntryId, row);
                }
            }
            // Matched by primary key. Each invoice row with this id gets ismapexpense "1".
            List<DynamicObject> invoices = model.getEntryEntity(InvoiceEntry.INVOICEENTRY);
            for (int row = 0; row < invoices.size(); row++) {
                if (Objects.equals(invoices.get(row).getPkValue(), invoiceEntryId)) {
                    model.setValue(InvoiceEntry.INVOICE_ISMAPEXPENSE, "1", row);
                }
            }
            // Item rows are matched through their invoice-entry-id field, and any earlier expense
            // link is overwritten. Example: items of invoices 41 and 42, chosen invoice 41 and
            // expense 32, so only the first item row gets 32.
            List<DynamicObject> items = model.getEntryEntity(InvoiceEntry.INVOICEITEMENTRY);
            for (int row = 0; row < items.size(); row++) {
                if (Objects.equals(items.get(row).getLong(InvoiceEntry.INVOICE_ITEM_INVOICEENTRYID), invoiceEntryId)) {
                    model.setValue(InvoiceEntry.INVOICE_ITEM_EXPENSEENTRYID, firstExpenseId, row);
                }
            }
        }
        view.updateView(InvoiceEntry.INVOICEANDEXPENSE);
        view.updateView(InvoiceEntry.INVOICEENTRY);
        view.updateView(InvoiceEntry.INVOICEITEMENTRY);
    }

    /**
     * Linear scan that returns true only when a single relation row holds both ids.
     */
    private static boolean isRelated(IDataModel model, Long expenseEntryId, Long invoiceEntryId) {
        for (DynamicObject relation : model.getEntryEntity(InvoiceEntry.INVOICEANDEXPENSE)) {
            if (relation.getLong(InvoiceEntry.INVOICE_EXPENSE_EXPENSEENTRYID) == expenseEntryId
                    && relation.getLong(InvoiceEntry.INVOICE_EXPENSE_INVOICEENTRYID) == invoiceEntryId) {
                return true;
            }
        }
        return false;
    }
}
