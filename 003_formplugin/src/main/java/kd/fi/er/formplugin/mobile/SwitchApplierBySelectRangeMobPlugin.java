/*
 * Backs a mobile list for choosing an applier, where each row is a user paired with one row of
 * that user's entry entity. Clicking a row cancels the default action, loads the user and finds
 * the clicked entry row. It then returns applier, department, company and position to the parent
 * view before closing. setFilter narrows the list using the org and bill type passed in as custom
 * parameters, and drops the bill type whenever a mscantype parameter is present.
 */
package kd.fi.er.formplugin.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SwitchApplierBySelectRangeMobPlugin extends AbstractMobListPlugin {
    private static final String APPLIER = "applier";
    private static final String DEPT = "dept";
    private static final String BASEDATA_DEPT = "dpt";
    private static final String COMPANY = "company";
    private static final String POSITION = "position";
    private static final String ENTRYENTITY = "entryentity";
    private static String BILLTYPE = "billtype";
    private static String APPLIER_ID = "applierId";

    /**
     * Cancelling stops the list's default row handling. Both keys are passed on because one user
     * can have several entry rows, and the entry key picks which department and position are
     * returned.
     */
    public void listRowClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        if (selectedRow != null) {
            Object userId = selectedRow.getPrimaryKeyValue();
            Object userBasedataEntryId = selectedRow.getEntryPrimaryKeyValue();


            getView().returnDataToParent(getReturnData(userId,userBasedataEntryId ));
            getView().close();
        }

    }

    /**
     * Returns an empty map when userId is null. Otherwise applier is always set, while dept,
     * company and position are added only when an entry row's key equals userBasedataEntryId, so
     * an unmatched key yields applier alone. userBasedataEntryId must be non-null because equals
     * is called on it. Example: for user 10 with entry rows 1 and 2 and clicked entry 2, the map
     * carries row 2's department, the company derived from it, and row 2's position text.
     */
    private Map<String,Object> getReturnData(Object userId,Object userBasedataEntryId){
        Map<String,Object> returnData=new HashMap<>();
        if (userId != null) {
            returnData.put(APPLIER,userId);
            DynamicObject userInfo=BusinessDataServiceHelper.loadSingle(userId,"bos_user","id,dpt,position,isincharge,ispartjob");
            DynamicObjectCollection entryCollection=userInfo.getDynamicObjectCollection(ENTRYENTITY);
            for(DynamicObject entry:entryCollection){
                if(userBasedataEntryId.equals(entry.getPkValue())){
                    DynamicObject dept=entry.getDynamicObject(BASEDATA_DEPT);
                    // The 0L default is not what gets returned. A null department throws a
                    // business exception asking the user to contact an administrator; otherwise
                    // the default is replaced by the department's key, which the cast below needs
                    // to be a Long.
                    Object deptId=0L;
                    if(dept==null){
                        throw new KDBizException(ResManager.loadKDString("您选择的人员组织为空，请联系管理员设置",
                                "SwitchApplierBySelectRangeMobPlugin_0","fi-er-formplugin",new Object[0]));
                    }else{
                        deptId=dept.getPkValue();
                    }
                    Long companyId=CoreBaseBillServiceHelper.initCompanyByDept((Long)deptId);
                    // A missing localized position becomes an empty string rather than null.
                    String position=entry.getLocaleString(POSITION)==null?"":entry.getLocaleString(POSITION).getLocaleValue();
                    returnData.put(DEPT,deptId);
                    returnData.put(COMPANY,companyId);
                    returnData.put(POSITION,position);
                }
            }
        }
        return  returnData;
    }

    /**
     * 设置过滤框中数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Any non-empty mscantype parameter clears the bill type, so the applier filter is built
        // with an empty bill type.
        String isQuickReim = (String) getView().getFormShowParameter().getCustomParam("mscantype");
        String billtype = (String) getView().getFormShowParameter().getCustomParam(BILLTYPE);
        if (!StringUtils.isEmpty(isQuickReim)) {
            billtype = "";
        }
        Object dept=getView().getFormShowParameter().getCustomParam("org");
        // A missing org becomes 0. Otherwise its string form is parsed, so "100" gives 100L and a
        // non-numeric value throws NumberFormatException.
        Long deptId= dept==null?0L:Long.valueOf(dept.toString());
        QFilter qFilterApplierF7 = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
        // A null filter leaves the list without this restriction.
        if (qFilterApplierF7 != null) {
            e.getQFilters().add(qFilterApplierF7);
        }
    }
}
