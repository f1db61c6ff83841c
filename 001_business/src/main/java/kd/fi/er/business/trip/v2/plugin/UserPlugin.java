/*
 * Resolves users for trip sync field mappings from a user number in the map's jsonvalue, from a
 * user id, or from the current request user, and derives department and company ids from
 * entryentity rows. Lookups by number go through getUser(Object, params), which uses a userMapping
 * in params when present and otherwise loads bos_user. Results are looked up in ActionLocalCache
 * under USER_DYNAMIC_OBJECT_MAP by number, and the current user under CURR_USER_MAP by request
 * user id. Company ids come from OrgPlugin for a user's department and from OrgUnitServiceHelper
 * for a bill's. One shared instance is reached through getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 差旅同步工单用户的处理类
 */
public class UserPlugin {
    private static final Log logger = LogFactory.getLog(UserPlugin.class);

    /**
     * Key for user records looked up by number.
     */
    public static final String USER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.USER_DYNAMIC_OBJECT_MAP";

    public static final String USER_COMPANY_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.USER_COMPANY_DYNAMIC_OBJECT_MAP";

    /**
     * Key for the current user's record, looked up by request user id.
     */
    public static final String CURR_USER_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.CURRENT_USER_MAP";


    private static class UserPluginHolder {
        private static UserPlugin service = new UserPlugin();
    }

    public static UserPlugin getInstance() {
        return UserPluginHolder.service;
    }

    /**
     * 查询人员信息
     */
    public DynamicObject getUser(Map<String, Object> map) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // jsonvalue holds the user number. When the key is absent the number becomes "0", which is
        // not blank and so is still looked up. Keying by number means the id, name and department
        // mappings for the same number go through one cache entry.
        String usernumber = map.getOrDefault("jsonvalue", 0).toString();
        return (DynamicObject) ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber, () -> getUser(usernumber, params));
    }


    /**
     * 获取用户ID
     */
    public Long getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // getOrDefault yields null only when jsonvalue is present with a null value, and this
        // check returns 0 before getUser(map) would call toString on it. A user that is not found
        // also gives 0.
        if (null == map.getOrDefault("jsonvalue", 0)) {
            return 0L;
        }
        DynamicObject user = getUser(map);
        return user == null ? 0L : user.getLong("id");
    }

    /**
     * 获取用户名字
     */
    public String getUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.getOrDefault("jsonvalue", 0)) {
            return "";
        }
        DynamicObject user = getUser(map);
        return user == null ? "" : user.getString("name");
    }

    /**
     * 获取用户对应的业务组织ID
     */
    public Long getUserDept(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Every entry is visited, and each non-part-time row with a department overwrites deptId,
        // so the last such row wins: rows main A, part-time B, main C give C. With no user, no
        // entries or no such row, the result is 0.
        Long deptId = 0L;
        DynamicObject user = getUser(map);
        if (null == user) {
            return deptId;
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (null == userEntrys) {
            return deptId;
        }
        for (DynamicObject userEntry : userEntrys) {
            DynamicObject dept = userEntry.getDynamicObject("dpt");
            boolean isPartjob = userEntry.getBoolean("ispartjob");
            if (!isPartjob && null != dept) {
                deptId = dept.getLong("id");
            }
        }
        return deptId;
    }

    /**
     * 获取用户对应的公司ID
     */
    public Long getUserCompany(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long deptId = this.getUserDept(map, tripSyncLogParam);
        // The department id, which is 0 when none was found, is passed to OrgPlugin together with
        // the sync log's trace id.
        return OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
    }

    /**
     * 通过人员编号 查询人员信息
     */
    public DynamicObject getUser(Object usernumber, Map<String, Object> params) {
        if (null == usernumber || usernumber.toString().trim().isEmpty()) {
            return null;
        }
        // When params carries a userMapping, only that map is used, keyed by number. A number it
        // lacks gives null without any bos_user query.
        if (null != params && params.get("userMapping") != null) {
            Map<String, DynamicObject> userMapping = (Map<String, DynamicObject>) params.get("userMapping");
            return userMapping.get(usernumber);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("number", "=", usernumber)});
        }
    }

    /**
     * 通过员工id 查询人员信息
     */
    public DynamicObject getUserById(String id, Map<String, Object> params) {
        // Long.parseLong throws NumberFormatException for text that is not a whole number, and an
        // id of "0" gives null.
        if (null == id || id.trim().isEmpty() || 0 == Long.parseLong(id)) {
            return null;
        }
        // The same "userMapping" is looked up here by id string, whereas getUser looks it up by
        // number. A user it does not hold, such as the current user, is read from bos_user.
        if (null != params && params.get("userMapping") != null
                && ((Map<String, DynamicObject>) params.get("userMapping")).containsKey(id)) {
            Map<String, DynamicObject> userMapping = (Map<String, DynamicObject>) params.get("userMapping");
            return userMapping.get(id);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
        }
    }

    /**
     * 获取当前人名称
     */
    public String getCurrentUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        // Looked up under CURR_USER_MAP by the request's user id, the same key that
        // getCurrentUserNumber and getCurrentUserPhone use, so all three read one cache entry.
        DynamicObject curruser = (DynamicObject) ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId(), () -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()), params));

        return curruser.getString("name");
    }

    /**
     * 获取当前人ID
     */
    public Object getCurrentUserId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 获取当前人编码
     */
    public String getCurrentUserNumber(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        DynamicObject curruser = (DynamicObject) ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId(), () -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()), params));

        return curruser.getString("number");
    }

    /**
     * 获取当前人电话
     */
    public String getCurrentUserPhone(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        DynamicObject curruser = (DynamicObject) ActionLocalCache.get().get(CURR_USER_MAP, RequestContext.get().getCurrUserId(), () -> getUserById(String.valueOf(RequestContext.get().getCurrUserId()), params));

        return curruser.getString("phone");
    }

    /**
     * 兼容处理：取人员主业部门ID字符串
     */
    public String getPartJobDptId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Reads the entryentity rows of the bill object in the map, not a looked-up user, and
        // returns the department id of the first non-part-time row as text. This picks the first
        // such row, whereas getUserDept picks the last. No rows or no such row gives an empty
        // string.
        String partJobdpt = "";
        DynamicObject bill = (DynamicObject) map.get("bill");
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return partJobdpt;
        }
        for (DynamicObject dynamicObject : entryentity) {
            if (!dynamicObject.getBoolean("ispartjob")) {
                return dynamicObject.getDynamicObject("dpt").get("id").toString();
            }
        }
        return partJobdpt;
    }

    /**
     * 兼容处理：取人员主业公司ID字符串
     */
    public String getPartJobCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long deptId = 0L;
        DynamicObject bill = (DynamicObject) map.get("bill");
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return "";
        }
        for (DynamicObject dynamicObject : entryentity) {
            if (!dynamicObject.getBoolean("ispartjob")) {
                deptId = dynamicObject.getDynamicObject("dpt").getLong("id");
                break;
            }
        }
        // If there is no non-part-time row, deptId stays 0 and is still passed to
        // getCompanyfromOrg. A result without an id yields "0".
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long companyId = (Long) company.getOrDefault("id", 0L);
        return String.valueOf(companyId);
    }
}
