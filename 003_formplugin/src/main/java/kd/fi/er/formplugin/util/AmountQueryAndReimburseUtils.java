package kd.fi.er.formplugin.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A bill opened from the amount query report gets the queried expense item and amount.
 */
public class AmountQueryAndReimburseUtils {

    private static final String AMOUNT_QUERY_REPORT = "amountQueryReport";

    /**
     * When the bill was opened from the amount query report (custom parameter source), the first
     * expense row takes the custom parameters expenseitem and amount.
     */
    public static void setExpenseInfoFromQueryAmount(AbstractFormPlugin plugin) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        IDataModel model = plugin.getModel();
        if (!AMOUNT_QUERY_REPORT.equals(customParams.get("source")) || model.getEntryRowCount("expenseentryentity") == 0) {
            return;
        }
        model.setValue("expenseitem", customParams.get("expenseitem"), 0);
        model.setValue("expenseamount", customParams.get("amount"), 0);
    }
}
