/*
 * Resolves department and company ids for field mapping. getDept and getCompany load a user by the
 * job number in params["billvalue"], cache that user per action in ActionLocalCache, and take the
 * department of the user's main job. getCompany and getSettleMain then turn a department id into a
 * company through CoreBaseBillServiceHelper.initCompanyByDept, cached per department and traceid.
 * getSettleDept takes the cost-bearing department from the mapped application bill's "costdept"
 * when it can. Otherwise it uses the main-job department of the passenger, then the traveler, then
 * the booker. A department that cannot be resolved comes back as 0L.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 字段映射部门/公司插件
 */
public class OrgPlugin {

    private static final Log logger = LogFactory.getLog(OrgPlugin.class);

    /**
     * Cache region name passed to ActionLocalCache for both user objects and department-to-company
     * results.
     */
    public static final String USER_DYNAMIC_OBJECT_MAP =
        "kd.fi.er.business.trip.v2.plugin.OrgPlugin.USER_DYNAMIC_OBJECT_MAP";

    public static final String USER_COMPANY_DYNAMIC_OBJECT_MAP =
        "kd.fi.er.business.trip.v2.plugin.OrgPlugin.USER_DYNAMIC_OBJECT_MAP";

    private static class OrgPluginHolder {
        private static OrgPlugin service = new OrgPlugin();
    }

    public static OrgPlugin getInstance() {
        return OrgPluginHolder.service;
    }

    /**
     * 工号转公司ID
     *
     * @param params 入参 key:billvalue value=工号 key:params key:jsonvalue key:arrayvalue key:dynamicObject
     * @param tripSyncLogParam
     */
    public Long getCompany(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // A missing "billvalue" defaults to 0, so the job number looked up becomes the text "0".
        String usernumber = params.getOrDefault("billvalue", 0).toString();
        Map<String, Object> pas = (Map<String, Object>)params.get("params");
        // The supplier runs only on a cache miss, so repeated calls for the same job number within
        // one action reuse the loaded user.
        DynamicObject user = (DynamicObject)ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber, () -> {
            UserPlugin userPlugin = UserPlugin.getInstance();
            return userPlugin.getUser(usernumber, pas);
        });
        Long deptId = getDeptId(user, tripSyncLogParam);
        return getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
    }

    public static Long getCompanyByDeptId(Long deptId, String traceid){
        // The cache key joins the id and traceid as text. For example, deptId 100 and traceid
        // "abc" give "100abc", so results are reused within one trace only. A deptId of 0L is
        // still passed to initCompanyByDept.
        Long companyId = (Long)ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, deptId + traceid, () -> CoreBaseBillServiceHelper.initCompanyByDept(deptId));
        return companyId;
    }

    /**
     * 工号转部门ID
     *
     * @param params 入参 key:billvalue value=工号 key:params key:jsonvalue key:arrayvalue key:dynamicObject
     * @param tripSyncLogParam
     */
    public Long getDept(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String usernumber = params.getOrDefault("billvalue", 0).toString();
        Map<String, Object> pas = (Map<String, Object>)params.get("params");
        DynamicObject user = (DynamicObject)ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber, () -> {
            UserPlugin userPlugin = UserPlugin.getInstance();
            return userPlugin.getUser(usernumber, pas);
        });
        Long deptId = getDeptId(user, tripSyncLogParam);
        return deptId;
    }

    /**
     * Walks the user's "entryentity" rows, skips rows with no "dpt", and stops at the first row
     * whose ispartjob is false. Rows [part-time in dept 5, main job in dept 7] give 7. A null
     * user, or one with only part-time rows, gives 0L.
     */
    private Long getDeptId(DynamicObject user, TripSyncLogParam tripSyncLogParam) {
        Long deptId = 0L;
        if (null != user) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject userEntry : userEntrys) {
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                Boolean ispartjob = userEntry.getBoolean("ispartjob");
                if (dept == null) {
                    continue;
                }
                // 主任职
                if (!ispartjob) {
                    deptId = dept.getLong("id");
                    break;
                }
            }
        }
        logger.info("字段映射，费用承担公司部门ID：{}", deptId);
        return deptId;
    }

    /**
     * 根据oabillno获取费用承担部门
     *
     * @param params
     * @param tripSyncLogParam
     */
    public Long getSettleDept(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        Long settleDeptId = 0L;
        Map<String, Object> pas = (Map<String, Object>)params.get("params");

        // Without the order object nothing can be resolved, so the log is marked status "B" with a
        // message and 0L is returned.
        if (null == params.get("dynamicObject")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，星瀚对接功能对象未生成，请联系管理员检查。", "CheckingPlugin_08",
                    "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return settleDeptId;
        }
        DynamicObject dynamicObject = (DynamicObject)params.get("dynamicObject");

        // The application-bill route is tried only when the mapping exists and the order has a
        // non-null "oabillnum". Otherwise control drops to the user fallbacks.
        if (null != pas && null != pas.get("billMapping") && dynamicObject.containsProperty("oabillnum") && null != dynamicObject.get("oabillnum")) {
            logger.info("字段映射，费用承担公司申请单号：{}", dynamicObject.getString("oabillnum"));

            Map<String, DynamicObject> dynamicObjectMap =
                (Map<String, DynamicObject>)pas.get("billMapping");
            // Unlike the other lookups in OrderPlugin, this one trims the bill number before using
            // it as the key.
            DynamicObject appbill = dynamicObjectMap.get(dynamicObject.getString("oabillnum").trim());
            if (null != appbill) {
                // costdept may be held as a referenced object or as a raw Long id, so both forms
                // are read.
                if (appbill.get("costdept") instanceof DynamicObject) {
                    settleDeptId = appbill.getDynamicObject("costdept").getLong("id");
                }
                if (appbill.get("costdept") instanceof Long) {
                    settleDeptId = appbill.getLong("costdept");
                }
                // Once the bill is found, its result is returned even if costdept was empty (0L),
                // and the user fallbacks below are skipped.
                return settleDeptId;
            }
        }
        // 未找到申请单时，依次按乘客、乘机人、预订人取部门
        String userid = "";
        UserPlugin userPlugin = UserPlugin.getInstance();

        // Each fallback reads the person id from either a referenced object or a Long field. When
        // getUserById finds no user, control moves on to the next candidate (traveler, then
        // booker).
        if (dynamicObject.containsProperty("passeger") && null != dynamicObject.get("passeger")) {
            if (dynamicObject.get("passeger") instanceof DynamicObject) {
                userid = dynamicObject.getDynamicObject("passeger").getString("id");
            }
            if (dynamicObject.get("passeger") instanceof Long){
                userid = dynamicObject.getString("passeger");
            }
            logger.info("字段映射，费用承担公司乘客工号或ID：{}", dynamicObject.get("passeger"));
            DynamicObject user =
                userPlugin.getUserById(userid, pas);
            if (null != user) {
                return getDeptId(user, tripSyncLogParam);
            }
        }

        if (dynamicObject.containsProperty("sourcetravelerid") && null != dynamicObject.get("sourcetravelerid")) {
            if (dynamicObject.get("sourcetravelerid") instanceof DynamicObject) {
                userid = dynamicObject.getDynamicObject("sourcetravelerid").getString("id");
            }
            if (dynamicObject.get("sourcetravelerid") instanceof Long){
                userid = dynamicObject.getString("sourcetravelerid");
            }
            logger.info("字段映射，费用承担公司乘机人工号或ID：{}", dynamicObject.get("sourcetravelerid"));
            DynamicObject user =
                userPlugin.getUserById(userid, pas);
            if (null != user) {
                return getDeptId(user, tripSyncLogParam);
            }
        }
        if (dynamicObject.containsProperty("sourcebookedid") && null != dynamicObject.get("sourcebookedid")) {
            if (dynamicObject.get("sourcebookedid") instanceof DynamicObject) {
                userid = dynamicObject.getDynamicObject("sourcebookedid").getString("id");
            }
            if (dynamicObject.get("sourcebookedid") instanceof Long){
                userid = dynamicObject.getString("sourcebookedid");
            }
            logger.info("字段映射，费用承担公司预订人工号或ID：{}", dynamicObject.get("sourcebookedid"));
            DynamicObject user =
                userPlugin.getUserById(userid, pas);
            if (null != user) {
                return getDeptId(user, tripSyncLogParam);
            }
        }

        // Reached when no bill and no candidate user gave a department.
        return settleDeptId;
    }

    public Long getSettleMain(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // A settle department of 0L is still passed on for company lookup.
        Long settleDeptId = getSettleDept(params, tripSyncLogParam);
        return getCompanyByDeptId(settleDeptId, tripSyncLogParam.getTraceid());
    }

}
