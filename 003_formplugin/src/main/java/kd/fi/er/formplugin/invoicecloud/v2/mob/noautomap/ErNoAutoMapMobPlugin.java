/*
 * Drives a mobile card where expense rows and invoice rows are linked by hand rather than
 * automatically. A click on "relatelabelap" checks that both entries have data, gives every row a
 * real id, then opens the floating relate form. That form's close callback passes the chosen
 * expense and invoice ids to a mapping utility for a daily reimbursement bill. A click on
 * "relateimportlabelap" opens the invoice chooser instead. Field edits recalculate the offset when
 * tax amount changes and clear the supplement-invoice flag once auto mapping is switched on.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * 非自动归集卡片界面
 */
public class ErNoAutoMapMobPlugin extends ImportInvoiceAbstractNoAutoMapMobPlugin {

    /**
     * Serves both as the form id of the relate page and as the callback action id, so
     * closedCallBack can tell this form's return apart from any other.
     */
    private static String ER_INVOICE_RELATE_EXPENSE = "er_invoice_relate_expense";

    @Override
    public void registerListener(EventObject e) {
        // 添加控件点击监听
        addClickListeners(new String[]{"relateimportlabelap", "relatelabelap"});
    }

    /**
     * Each guard returns early with a tip, so the relate form opens only when expense rows and
     * invoices are both present. Rows get their ids before the form opens because the callback
     * hands rows back only as Long ids.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Control){
            Control ctl = (Control) source;
            String key = ctl.getKey();
            switch(key){
                case "relatelabelap":
                    //调用移动端的关联弹框
                   if(!checkBeforeRelate("expenseentryentity")){
                       getView().showTipNotification(ResManager.loadKDString("请先添加费用明细。",
                               "ErNoAutoMapMobPlugin_0", "fi-er-formplugin", new Object[0]));
                       return;
                   }
                   if(!checkBeforeRelate("invoiceentry")){
                       getView().showTipNotification(ResManager.loadKDString("请先导入发票。",
                               "ErNoAutoMapMobPlugin_1", "fi-er-formplugin", new Object[0]));
                       return;
                   }
                   //没有id的设置id
                   setEntryid("expenseentryentity");
                   setEntryid("invoiceentry");

                   MobileFormShowParameter showParameter = new MobileFormShowParameter();
                   showParameter.setFormId(ER_INVOICE_RELATE_EXPENSE);
                   showParameter.getOpenStyle().setShowType(ShowType.Floating);
                   showParameter.setCloseCallBack(new CloseCallBack(this, ER_INVOICE_RELATE_EXPENSE));
                   getView().showForm(showParameter);
                   break;
                case "relateimportlabelap":
                   openChooseInvoicePage();
                   break;
                default: break;
            }
        }
    }


    /**
     * Gives each row of the named entry whose primary key equals 0 a new id from ORM.genLongId,
     * keyed by the parent view's entity id, so the view must have a parent view. Rows with a
     * non-zero id keep it. The cast expects the keys to be Long.
     */
    private void setEntryid(String entry) {
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        collection.forEach(m -> {
            Long entryId = (Long)m.getPkValue();
            if(Objects.equals(entryId,0L)){
                entryId=ORM.create().genLongId(getView().getParentView().getEntityId());
                m.set("id", entryId);
            }
        });
    }

    protected kd.fi.er.common.model.invoice.bill.BillOfInvoice getBillOfInvoice() {
        return null;
    }

    protected boolean check(InvoiceContext invoiceContext) {
        return false;
    }

    /**
     * Base handling runs first. Only a return tagged with ER_INVOICE_RELATE_EXPENSE is handled
     * here, and a null or empty map ends it without any mapping.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(ER_INVOICE_RELATE_EXPENSE.equals(actionId)){
            Map<String, List<Long>> map = (Map<String, List<Long>>)closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            // The map is keyed by the same entry names that setEntryid prepared, and each list
            // holds row ids from that entry.
            List<Long> expenseIds = map.get("expenseentryentity");
            List<Long> invoiceIds = map.get("invoiceentry");
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(),
                    BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
        }
    }

    /**
     * Only the first change in the set is read. For automapinvoice, the new value is parsed from
     * its string form: Boolean.TRUE gives "true" and sets needsuppleinvoice to "0", while false
     * leaves the flag as it is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("taxamount".equals(key)) {
            // Recalculates the offset for the row whose tax amount changed.
            OffsetUtils.calculateOffset(e.getChangeSet()[0].getRowIndex(), false, getModel(), getView());
        } else if ("automapinvoice".equals(key)) {
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(automapinvoice.toString())) {
                getModel().setValue("needsuppleinvoice", "0");
            }
        }
    }

    /**
     * Empty override, so deleting a row triggers no handling in this plugin, not even the
     * parent's.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    /**
     * The data-update step is left empty, so after loading only the view step below does any work.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 更新发票标签的显示
        updateInvoiceLabel();

    }

    @Override
    protected String getMobClicKey() {
        return "no_automap_invoice";
    }
}
