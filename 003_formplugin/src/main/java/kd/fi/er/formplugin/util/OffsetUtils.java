package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.constant.formproperties.mainbill.InvoiceEntry;

/**
 * The offset of an expense row: the part of its tax that is taken out of the expense.
 */
public class OffsetUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String EXPENSE_OFFSET_AMOUNT = "expenseoffsetamount";

    /**
     * Sets the offset of the expense row: its tax amount, or, when the offset is taken only from
     * invoices, the offsets of the invoice rows related to it.
     */
    public static void calculateOffset(int rowIndex, boolean offsetOnlyFromInvoice, IDataModel model, IFormView view) {
        DynamicObject expense = model.getEntryEntity(EXPENSE_ENTRY).get(rowIndex);
        BigDecimal offset = BigDecimal.ZERO;
        if (!offsetOnlyFromInvoice) {
            offset = expense.getBigDecimal("taxamount");
        } else {
            for (DynamicObject relation : model.getEntryEntity(InvoiceEntry.INVOICEANDEXPENSE)) {
                if (!Objects.equals(relation.getLong(InvoiceEntry.INVOICE_EXPENSE_EXPENSEENTRYID), expense.getPkValue())) {
                    continue;
                }
                for (DynamicObject invoice : model.getEntryEntity(InvoiceEntry.INVOICEENTRY)) {
                    if (Objects.equals(invoice.getPkValue(), relation.getLong(InvoiceEntry.INVOICE_EXPENSE_INVOICEENTRYID))) {
                        offset = offset.add(invoice.getBigDecimal(InvoiceEntry.INVOICE_OFFSETAMOUNT));
                    }
                }
            }
        }
        model.setValue(EXPENSE_OFFSET_AMOUNT, offset, rowIndex);
        view.updateView(EXPENSE_OFFSET_AMOUNT, rowIndex);
    }
}
