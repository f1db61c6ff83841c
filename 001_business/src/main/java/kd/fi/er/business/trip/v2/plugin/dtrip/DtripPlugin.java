/*
 * Computes DiDi-specific field values for the trip sync, each method taking the shared params map
 * plus the sync log and returning one value. Paging state (last id, offset, step length) lives in
 * the app cache under keys built from the field mapping or trace index, so successive calls within
 * one trace build on each other's stored values. Failure paths set the log status to "B" with a
 * message and return "" or null. getBillIdByJsonValue builds "value-operationtype" ids, and
 * getBillId takes the part before the first dash from mapped bill numbers.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * dtrip接口专用客户逻辑实现类
 */
public class DtripPlugin {
    private static final Log logger = LogFactory.getLog(DtripPlugin.class);

    /**
     * The JVM creates the shared instance once, when getInstance first touches this holder class.
     */
    private static class DtripPluginHolder {
        private static DtripPlugin service = new DtripPlugin();
    }

    public static DtripPlugin getInstance() {
        return DtripPluginHolder.service;
    }

    /**
     * Returns "9999" only when no field mapping exists; otherwise the cached value or null.
     */
    public Object getLastId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // last_id缓存key
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(params, tripSyncLogParam);
        String last_id = "9999";
        if (null == fieldmapping) {
            return last_id;
        }
        // The key joins the mapping number and trace id, so each mapping and trace keeps its own
        // last id.
        String lastidkey = fieldmapping.getString("number") + "_didi_lastid_" + tripSyncLogParam.getTraceid();
        last_id = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
        if (StringUtils.isNotBlank(last_id)) {
            return last_id;
        }
        // A blank or missing cache entry gives null rather than the "9999" default.
        return null;
    }

    /**
     * Advances and stores the page offset for this trace: the first call (nothing cached) stores
     * and returns 0; later calls add the step to the cached offset, e.g. cached "200" with step
     * "50" gives 250.
     */
    public Object getOffset(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 下标缓存key
        String index = TripCommonUtil.getTraceidIndex(params, tripSyncLogParam);
        Integer offsetIndex = 0;
        String offsetKey = index + "_offset";
        String lengthKey = index + "_length";
        // 取下标
        String offsetcache = ErCommonUtils.getKeyValueFromAppCache(offsetKey, String.class);
        // 取步长
        String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey, String.class);
        // Step defaults to 100 when no length is cached, so with no length cached offsets run 0,
        // 100, 200.
        Integer lengthIndex = 100;
        if (StringUtils.isNotBlank(lengthcache)) {
            lengthIndex = Integer.parseInt(lengthcache);
        }
        if (StringUtils.isNotBlank(offsetcache)) {
            offsetIndex = Integer.parseInt(offsetcache) + lengthIndex;
        }
        // The new offset is written back so the next call continues from it.
        ErCommonUtils.putKeyValueToAppCache(offsetKey, offsetIndex);
        return offsetIndex;
    }

    /**
     * Always returns 100, whatever is cached; the cache is written only when a length entry
     * already exists.
     */
    public Object putLength(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 下标缓存key
        String index = TripCommonUtil.getTraceidIndex(params, tripSyncLogParam);
        Integer lengthIndex = 100;
        // 取步长
        String lengthKey = index + "_length";
        String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey, String.class);
        if (StringUtils.isNotBlank(lengthcache)) {
            ErCommonUtils.putKeyValueToAppCache(lengthKey, lengthIndex);
        }
        return lengthIndex;
    }

    /**
     * Resolves a bill id: first from the nested map's field named by jsonfield, else from the
     * checkMapping entries.
     */
    public Object getBillId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        Map<String, Object> map = ((Map<String, Object>) params.get("params"));
        if (null == map) {
            return "";
        }
        // 取字段映射
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(params, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            // Status "B" marks the sync log as failed for missing configuration.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }
        if (null == params.get("jsonfield")) {
            logger.info("查询条件 jsonfield 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 为空。", "ParamsPlugin_02", "fi-er-business"));
            return "";
        }
        // A non-blank value under the jsonfield key wins and is returned trimmed.
        if (null != map.get(params.get("jsonfield").toString()) && !map.get(params.get("jsonfield").toString()).toString().trim().isEmpty()) {
            return map.get(params.get("jsonfield").toString()).toString().trim();
        } else if (map.containsKey("checkMapping") && null != map.get("checkMapping")) {
            Map<String, Object> checkMapping = (Map<String, Object>) map.get("checkMapping");
            if (null == checkMapping) {
                return "";
            }
            String bill_id = "";
            // Every checkMapping entry is scanned, so when several share the operation type, the
            // last match wins; no match leaves "".
            for (Object mapping : checkMapping.values()) {
                DynamicObject mappingBill = (DynamicObject)mapping;
                if (map.get("operationtype").equals(mappingBill.getString("operationtype"))) {
                    // Keeps the text before the first dash, the shape that getBillIdByJsonValue
                    // produces as "value-operationtype".
                    bill_id = mappingBill.getString("billnum").split("-")[0];
                }
            }
            return bill_id;
        }
        return "";
    }

    /**
     * Builds a composite id "jsonvalue-operationtype", e.g. "123" with type "A" gives "123-A".
     */
    public Object getBillIdByJsonValue(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        Map<String, Object> map = ((Map<String, Object>) params.get("params"));
        if (null == map) {
            return "";
        }
        // 取字段映射
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(params, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }
        if (null != params.get("jsonvalue") && !params.get("jsonvalue").toString().trim().isEmpty()) {
            String jsonvalue = params.get("jsonvalue").toString().trim();
            // The operation type must already have been read into dynamicObject by an earlier
            // mapping step.
            if (params.containsKey("dynamicObject") && null != params.get("dynamicObject")) {
                DynamicObject dynamicObject = (DynamicObject)params.get("dynamicObject");
                if (null == dynamicObject) {
                    return "";
                }
                if (dynamicObject.containsProperty("operationtype") && null != dynamicObject.getString("operationtype")) {
                    return jsonvalue + "-" + dynamicObject.getString("operationtype");
                } else {
                    tripSyncLogParam.setStatus("B");
                    String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【结算批次号】前面执行。", "DtripPlugin_01", "fi-er-business");
                    tripSyncLogParam.setMessage(msg);
                    return "";
                }
            } else {
                // A missing dynamicObject returns null, not the "" used by the other failure
                // branches.
                return null;
            }

        } else {
            return "";
        }
    }

    /**
     * Returns the bill period: by default the date parsed from jsonvalue; when ttrip_period_value
     * is false, the happenddate from the nested params map.
     */
    public Object getHappenddate(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 填充单据体账期
        String happenddate = params.getOrDefault("jsonvalue", 0).toString();
        Date date = TripCommonUtil.convertToDate(happenddate);
        // The config flag defaults to true when unset, so the parsed date is the usual result.
        if(TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)){
            return date;
        }
        // Reached only when the flag is false; the parsed date above is then unused.
        Map<String, Object> map = ((Map<String, Object>) params.get("params"));
        if (null == map) {
            return null;
        }
        if (map.containsKey("happenddate") && null != map.get("happenddate")) {
            return map.get("happenddate");
        } else {
            logger.info("月结账单未获取，未获取到账期。");
            return null;
        }
    }

    /**
     * Splits a "start-end" period value and returns the start part as a date; a missing, empty or
     * dashless value logs, sets status "B" and returns null.
     */
    public Object getPeriodStart(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        if (null != params.get("jsonvalue") && !params.getOrDefault("jsonvalue", 0).toString().isEmpty()) {
            String period = params.getOrDefault("jsonvalue", "").toString();
            // Only the first two dash-separated parts are used; e.g. "A-B-C" yields "A" here and
            // "B" as the end.
            if (period.contains("-") && period.split("-").length >= 2) {
                // 取出期始
                String[] periods = period.split("-");
                // Index 0 is the period start; getPeriodEnd reads index 1 of the same split.
                Date date = TripCommonUtil.convertToDate(periods[0]);
                return date;
            } else {
                logger.info("滴滴，对账ID接口，结算周期未返回。");
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，对账ID接口，结算周期未返回或格式错误。", "DtripPlugin_02", "fi-er-business"));
                return null;
            }
        } else {
            logger.info("滴滴，对账ID接口，结算周期未返回。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，对账ID接口，结算周期未返回或格式错误。", "DtripPlugin_02", "fi-er-business"));
            return null;
        }
    }

    /**
     * Same checks and split as getPeriodStart, returning the part after the first dash as the end
     * date.
     */
    public Object getPeriodEnd(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        if (null != params.get("jsonvalue") && !params.getOrDefault("jsonvalue", 0).toString().isEmpty()) {
            String period = params.getOrDefault("jsonvalue", "").toString();
            if (period.contains("-") && period.split("-").length >= 2) {
                // 取出期止
                String[] periods = period.split("-");
                // The length check above guarantees index 1 exists.
                Date date = TripCommonUtil.convertToDate(periods[1]);
                return date;
            } else {
                logger.info("滴滴，对账ID接口，结算周期未返回。");
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，对账ID接口，结算周期未返回或格式错误。", "DtripPlugin_02", "fi-er-business"));
                return null;
            }
        } else {
            logger.info("滴滴，对账ID接口，结算周期未返回。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，对账ID接口，结算周期未返回或格式错误。", "DtripPlugin_02", "fi-er-business"));
            return null;
        }
    }

}
