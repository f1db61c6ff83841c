/*
 * Supplies bill-derived values for trip sync mapping through a lazily created singleton whose
 * methods each take a parameter map and a TripSyncLogParam. One reads a named field of the bill in
 * the map, one finds the external ID mapped to the bill's internal ID, and one resolves a bill
 * number to the name of its entity type.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class BillPlugin {

    private final static Log logger = LogFactory.getLog(BillPlugin.class);


    /**
     * The nested holder class is loaded only on the first getInstance call, so the single instance
     * is created lazily and once, under JVM class-initialization locking.
     */
    private static class BillPluginHolder {
        private static BillPlugin service = new BillPlugin();
    }

    public static BillPlugin getInstance() {
        return BillPluginHolder.service;
    }

    /**
     * Returns null when the map carries no 'bill' object; otherwise reads the field whose name is
     * given under 'billfield'.
     */
    public Object getFromBill(Map<String, Object> paramsMap, TripSyncLogParam param) {

        DynamicObject dynamicObject = (DynamicObject) paramsMap.get("bill");
        if (null == dynamicObject){
            return null;
        }
        String field = paramsMap.getOrDefault("billfield","").toString();
        return TripCommonUtil.getDValueByfield(dynamicObject, field);
    }

    /**
     * 获取外部单据ID（取第一个非0的outdataid）
     */
    public Object getOutDataId(Map<String, Object> paramsMap, TripSyncLogParam param) {

        DynamicObject dynamicObject = (DynamicObject) paramsMap.get("bill");
        if (null == dynamicObject){
            return null;
        }

        // Stays 0 when no er_tripsync_datamapping row has innerdataid equal to the bill's id, or
        // when every such row has outdataid 0; for rows returned with outdataid 0, 42, 57 the loop
        // skips 0 and yields 42.
        Long outDataId = 0L;
        long id = dynamicObject.getLong("id");
        DynamicObjectCollection dynamicObjectCollections = QueryServiceHelper.query("er_tripsync_datamapping",
                "outdataid", new QFilter[]{new QFilter("innerdataid", "=", id)});
        if (null != dynamicObjectCollections) {
            for (DynamicObject obj : dynamicObjectCollections) {
                if(0L != obj.getLong("outdataid")) {
                    outDataId = obj.getLong("outdataid");
                    break;
                }
            }

        }

        return outDataId;
    }

    public static final String REQ_BILL_DYNAMIC_OBJECT = "kd.fi.er.business.trip.v2.plugin.BillPlugin.BILL_DYNAMIC_OBJECT";

    /**
     * 获取单据formId
     */
    public Object getOaBillFormId(Map<String, Object> paramsMap, TripSyncLogParam param) {
        // getOrDefault returns a stored null when the key is present, so the null check is still
        // needed; a blank bill number also yields an empty string.
        Object jsonValue = paramsMap.getOrDefault("jsonvalue", "");
        if (null == jsonValue) {
            logger.info("BillPlugin getOaBillFormId billNo is null");
            return "";
        }

        String billNo = jsonValue.toString();

        if ("".equals(billNo.trim())) {
            logger.info("BillPlugin getOaBillFormId billNo is null");
            return "";
        }
        // Expects 'params' to hold a 'billMapping' map from bill number to loaded bill; when
        // billMapping is absent an empty map is used and the method yields an empty string.
        Map<String, Object> params= (Map<String, Object>) paramsMap.get("params");
        Map<String, DynamicObject> billMapping= (Map<String, DynamicObject>)params.getOrDefault("billMapping",
                new HashMap<>());

        DynamicObject dynamicObject=billMapping.get(billNo);

        if(dynamicObject == null){
            logger.info("BillPlugin getOaBillFormId dynamicObject is null");
            return "";
        }
        // The form id is taken as the name of the bill's entity type.
        String oaBillFormId=dynamicObject.getDynamicObjectType().getName();

        return oaBillFormId;
    }
}
