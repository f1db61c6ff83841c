/*
 * Turns a raw JSON field value from a trip order into a bill value, using enum rows stored in
 * er_trip_enum for the current server and field-mapping function. getEnum gets the server id from
 * BizInfoPlugin and the field mapping from TripCommonUtil. It then fetches a lookup map built by
 * getEnumMap and cached in ActionLocalCache under TRIP_ENUM_MAP, one map per server_function pair,
 * so the rows are loaded once for the life of that cache. A value with no matching row maps to "".
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 枚举
 *
 */
public class EnumPlugin {
    // 本地缓存键
    public static final String TRIP_ENUM_MAP = "kd.fi.er.business.trip.v2.plugin.EnumPlugin.TRIP_ENUM_MAP";

    private static final Log logger = LogFactory.getLog(EnumPlugin.class);

    /**
     * Holder idiom: the single shared instance is created the first time getInstance loads this
     * nested class.
     */
    private static class EnumPluginHolder {
        private static EnumPlugin service = new EnumPlugin();
    }

    public static EnumPlugin getInstance() {
        return EnumPluginHolder.service;
    }

    /**
     * getOrDefault returns the default only for absent keys, so these null checks catch keys that
     * are present with null values, while absent keys fall through as "". The method returns ""
     * for missing inputs or no match, and null, with status "B", when no field mapping exists.
     */
    public String getEnum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.getOrDefault("jsonvalue", "")) {
            logger.info("EnumPlugin getEnum jsonvalue is null");
            return "";
        }
        if (null == map.getOrDefault("jsonfield", "")) {
            logger.info("EnumPlugin getEnum jsonfield is null");
            return "";
        }
        if (null == map.getOrDefault("billfield", "")) {
            logger.info("EnumPlugin getEnum billfield is null");
            return "";
        }
        String jsonfield = map.getOrDefault("jsonfield", "").toString();
        String billfield = map.getOrDefault("billfield", "").toString();
        String jsonValue = map.getOrDefault("jsonvalue", "").toString();
        // The server id goes into both the cache key and the er_trip_enum filter. A blank id stops
        // the lookup before any query runs.
        String serverId = BizInfoPlugin.getInstance().getId(map, tripSyncLogParam).toString();
        if (StringUtils.isBlank(serverId) || StringUtils.isBlank(jsonfield)) {
            logger.info("EnumPlugin getEnum serverId:{},jsonfield:{}", serverId, jsonfield);
            return "";
        }
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01",
                "fi-er-business", new Object[0]));
            return null;
        }
        // The function's number is the second part of the cache key, so mappings for different
        // functions on one server keep separate enum maps.
        String function = fieldmapping.getDynamicObject("function").getString("number");
        // The supplier runs only on a cache miss. Example: server 5 and function F share one
        // cached map under "5_F".
        Map<String, String> enumMap = (Map<String, String>)ActionLocalCache.get().get(TRIP_ENUM_MAP,
            serverId + "_" +function, () -> this.getEnumMap(serverId,function));
        // The key is built as billfield_jsonfield_jsonvalue, for example "a", "b", "c" becomes
        // "a_b_c", matching the keys built in getEnumMap.
        return enumMap.getOrDefault(billfield + "_" + jsonfield + "_" + jsonValue, "");
    }

    /**
     * Builds the key-to-bvalue map from every entry row of every matching er_trip_enum record. A
     * non-numeric server id makes Long.valueOf throw NumberFormatException. When two rows share a
     * key, the one put last wins, which follows the iteration order of the loaded map.
     */
    private Map<String, String> getEnumMap(String serverId,String function) {
        Map<String, String> enumMap = new HashMap();
        if (StringUtils.isBlank(serverId)) {
            return enumMap;
        }
        Map<Object, DynamicObject> tripEnum = BusinessDataServiceHelper.loadFromCache("er_trip_enum",
            new QFilter[]{new QFilter("server", "=", Long.valueOf(serverId)),new QFilter("function", "=", function)});
        for (DynamicObject value : tripEnum.values()) {
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            if (null != entryentity) {
                for (DynamicObject dynamicObject : entryentity) {
                    String jfield = dynamicObject.getString("jfield");
                    String jvalue = dynamicObject.getString("jvalue");
                    String bfield = dynamicObject.getString("bfield");
                    String bvalue = dynamicObject.getString("bvalue");
                    // Uses the same field order as the lookup in getEnum; changing either side
                    // alone would stop every value from matching.
                    String mapkey = bfield + "_" + jfield + "_" + jvalue;
                    enumMap.put(mapkey, bvalue);
                }
            }
        }
        return enumMap;
    }
}
