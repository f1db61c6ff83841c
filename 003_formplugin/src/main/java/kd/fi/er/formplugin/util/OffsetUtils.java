package kd.fi.er.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * The offset of an expense row: the part of its tax that is taken out of the expense.
 */
public class OffsetUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String EXPENSE_OFFSET_AMOUNT = "expenseoffsetamount";

    /** Sets the offset of the expense row: its tax amount. */
    public static void calculateOffset(int rowIndex, boolean offsetOnlyFromInvoice, IDataModel model, IFormView view) {
        DynamicObject expense = model.getEntryEntity(EXPENSE_ENTRY).get(rowIndex);
        model.setValue(EXPENSE_OFFSET_AMOUNT, expense.getBigDecimal("taxamount"), rowIndex);
        view.updateView(EXPENSE_OFFSET_AMOUNT, rowIndex);
    }
}
