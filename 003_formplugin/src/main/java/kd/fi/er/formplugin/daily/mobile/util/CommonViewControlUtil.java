package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * View helpers of the mobile bills.
 */
public class CommonViewControlUtil {

    /**
     * Shows the bill's expense amount: the sum of its expense rows.
     */
    public static void setExpenseAmount(IDataModel model, IFormView view) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject expense : model.getEntryEntity("expenseentryentity")) {
            total = total.add(expense.getBigDecimal("expenseamount"));
        }
        model.setValue("totalexpenseamount", total);
        view.updateView("totalexpenseamount");
    }
}
