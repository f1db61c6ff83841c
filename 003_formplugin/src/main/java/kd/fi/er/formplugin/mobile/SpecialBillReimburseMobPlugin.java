/*
 * Mobile variant of the special reimbursement bill form. When a new bill is opened with the custom
 * parameter source set to "amountQueryReport", it is given at least one expense row. After
 * binding, expense details carried over from the amount query are filled in, and then the expense
 * amount is set through shared utilities.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.SpecialReimbursebill;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;

public class SpecialBillReimburseMobPlugin extends SpecialReimbursebill {
    private static String SOURCE = "source";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            // A missing source becomes "", which matches no case, so the row check below is
            // skipped.
            String source = customParams.get(SOURCE) == null ? "" : customParams.get(SOURCE).toString();
            if (StringUtils.equals(source, "amountQueryReport")) {
                int rows = model.getEntryRowCount("expenseentryentity");
                // A row is added only when the entry is empty, so existing rows are kept and no
                // extra one is created.
                if (rows <= 0) {
                    model.createNewEntryRow("expenseentryentity");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据额度查询带入的信息设置费用明细
        AmountQueryAndReimburseUtils.setExpenseInfoFromQueryAmount(this);
        // 设置费用金额
        CommonViewControlUtil.setExpenseAmount(getModel(), getView());
    }
}
