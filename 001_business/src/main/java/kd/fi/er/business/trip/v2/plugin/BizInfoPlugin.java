/*
 * Exposes fields of the er_biz_info record configured as the server of the current field mapping,
 * as values for trip sync mapping. Every getter goes through getServer, which derives a cache
 * index from the trace via TripCommonUtil and memoizes the loaded record in ActionLocalCache under
 * SERVER_DYNAMIC_OBJECT_MAP. Repeated getter calls with the same index therefore share one load.
 * Most getters fall back to an empty string or a default when no server record is found.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;

public class BizInfoPlugin {

    private final static Log logger = LogFactory.getLog(BizInfoPlugin.class);

    /**
     * Holder idiom: the instance is built only when getInstance first touches this class.
     */
    private static class BizInfoPluginHolder {
        private static BizInfoPlugin service = new BizInfoPlugin();
    }

    public static BizInfoPlugin getInstance() {
        return BizInfoPluginHolder.service;
    }

    /**
     * Like most getters below, returns the named property of the server record as a string, or an
     * empty string when getServer yields null.
     */
    public Object getId(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("id");
    }

    public Object getAppKey(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("appkey");
    }

    /**
     * Namespaces the cached server records inside ActionLocalCache so they do not collide with
     * other cached entries.
     */
    public static final String SERVER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.BizInfoPlugin.SERVER_DYNAMIC_OBJECT_MAP";
    /**
     * Looks up the record for this trace index and runs the loader only on a cache miss; the
     * loader needs paramsMap to contain a 'params' map whose 'fieldmap' entry is the field-mapping
     * object.
     */
    private DynamicObject getServer(Map<String, Object> paramsMap, TripSyncLogParam param) {
        String index = TripCommonUtil.getTraceidIndex(paramsMap, param);
        return (DynamicObject) ActionLocalCache.get().get(SERVER_DYNAMIC_OBJECT_MAP,
                index, () -> {
                    Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
                    DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
                    DynamicObject server = fieldmapping.getDynamicObject("server");
                    // A field mapping without a server yields null, which the guarded getters turn
                    // into an empty string.
                    if (null == server) {
                        return null;
                    }
                    // Loads the er_biz_info record by the server's id through the platform's
                    // cached single-object load.
                    return BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info");
                });
    }

    public Object getTenantid(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("tenantid");
    }
    public Object getAccountid(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("accountid");
    }
    public Object getAppsecurity(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("appsecurity");
    }
    public Object getOrationid(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("orationid");
    }
    public Object getReservedfield1(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("reservedfield1");
    }
    public Object getReservedfield2(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("reservedfield2");
    }
    public Object getReservedfield3(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("reservedfield3");
    }
    public Object getReservedfield4(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("reservedfield4");
    }
    public Object getReservedfield5(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("reservedfield5");
    }
    /**
     * Defaults to currency id 1 when there is no server record or its checkingcurrency is empty;
     * otherwise returns that currency's id, so a record whose currency has id 7 yields 7.
     */
    public Object getCheckingCurrency(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        Long currencyId = bizInfo == null ? 1L : bizInfo.get("checkingcurrency") == null ? 1L :
                bizInfo.getDynamicObject("checkingcurrency").getLong("id");
        return currencyId;
    }
    public Object getSetcostorg(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("setcostorg");
    }
    public Object getSyncreqbillsettleorg(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo == null ? "" : bizInfo.getString("syncreqbillsettleorg");
    }
    /**
     * Unlike the string getters, this and getLastSyncUserTime read the date without a null
     * fallback, so they require getServer to resolve a record.
     */
    public Object getLastSyncOrgTime(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo.getDate("lastsyncorgtamp");
    }
    public Object getLastSyncUserTime(Map<String, Object> paramsMap, TripSyncLogParam param) {
        DynamicObject bizInfo = getServer(paramsMap, param);
        return bizInfo.getDate("lastsyncpeopletamp");
    }
    /**
     * A 'beginDate' in params takes precedence and is returned as is; otherwise the stored
     * lastsyncorderbilltamp string is parsed with the pattern yyyy-MM-dd HH:mm:ss and converted to
     * a timestamp by TripCommonUtil.
     */
    public Object getLastSyncOrderTimeStamp(Map<String, Object> paramsMap, TripSyncLogParam param) {
        Map<String, Object> params = (Map<String, Object>) paramsMap.get("params");
        if (null != params.get("beginDate")) {
            return params.get("beginDate");
        }
        DynamicObject bizInfo = getServer(paramsMap, param);
        String lastSyncOrderDateStr = bizInfo.getString("lastsyncorderbilltamp");
        return TripCommonUtil.date2TimeStamp(lastSyncOrderDateStr, "yyyy-MM-dd HH:mm:ss");
    }
}
