/*
 * Answers three field-mapping lookups about the OA bill linked to an order, reading that bill from
 * the "billMapping" map nested under params["params"]. getVehicleType finds the bill by
 * params["jsonvalue"], while getTripId and getOabillformid find it by the "oabillnum" field of
 * params["dynamicObject"]. Each method checks every map and value it needs in turn and returns a
 * fallback ("3" or null) at the first one that is absent. A single shared instance is reached
 * through getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class OrderPlugin {

    /**
     * Holder idiom: the instance is built when this nested class is first initialized, which
     * happens on the first getInstance call, and JVM class initialization creates it only once
     * even under concurrent first calls.
     */
    private static class OrderPluginHolder {
        private static OrderPlugin service = new OrderPlugin();
    }

    public static OrderPlugin getInstance() {
        return OrderPluginHolder.service;
    }

    /**
     * 根据OA单据类型获取交通工具类型，无法确定时返回"3"
     *
     * @param params
     * @param tripSyncLogParam
     */
    public String getVehicleType(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // A missing "jsonvalue" becomes "", so both a missing and a blank bill number fall back to
        // "3".
        String oaBillNo = (String)params.getOrDefault("jsonvalue", "");
        if (StringUtils.isBlank(oaBillNo)) {
            return "3";
        }
        if (null == params.get("params")) {
            return "3";
        }
        Map<String, Object> innerParams = (Map<String, Object>)params.get("params");
        if (null == innerParams.get("billMapping")) {
            return "3";
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)innerParams.get("billMapping");
        DynamicObject bill = billMapping.get(oaBillNo);
        if (null == bill) {
            return "3";
        }
        // The checks run in this order, so a trip request bill yields "1" before the entity-type
        // tests for daily vehicle or daily apply bills are tried. The containsProperty guards skip
        // a bill type that lacks the field and let it reach the "3" fallback.
        if (ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())) {
            return "1";
        }
        if (ErEntityTypeUtils.isDailyVehicleBill(bill.getDataEntityType().getName()) && bill.containsProperty("vehicletype")) {
            return bill.getString("vehicletype");
        }

        if (ErEntityTypeUtils.isDailyApplyBill(bill.getDataEntityType().getName()) && bill.containsProperty("reimbursetype")){
            // The stored reimbursetype code is translated by TripCommonUtil.getReimburseType
            // rather than returned as it is.
            String vehicleType = TripCommonUtil.getReimburseType(bill.getString("reimbursetype"));
            return vehicleType;
        }
        return "3";
    }

    /**
     * 获取订单关联的出差申请单行程id
     *
     * @param params 含OA单据映射关系
     * @param tripSyncLogParam
     */
    public Object getTripId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        DynamicObject dynamicObject = (DynamicObject)params.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }
        if (null == params.get("params")) {
            return null;
        }
        Map<String, Object> innerParams = (Map<String, Object>)params.get("params");

        if (null == innerParams.get("billMapping")) {
            return null;
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)innerParams.get("billMapping");
        // The order's oabillnum is used untrimmed as the map key, so surrounding spaces make the
        // lookup miss and return null.
        DynamicObject appbill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == appbill) {
            return null;
        }
        // Only trip request bills carry the "tripentry" rows that the matching below needs, so any
        // other bill type gives null.
        if (!ErEntityTypeUtils.isTripReqBill(appbill.getDataEntityType().getName())) {
            return null;
        }

        // Matching is delegated, passing the order's entity type name, the order itself and the
        // bill's trip rows.
        Object tripPK =
            TripGetOrderTripIdUtil.getOrderTripId(dynamicObject.getDataEntityType().getName(), dynamicObject,
                appbill.getDynamicObjectCollection("tripentry"));
        return tripPK;
    }

    public Object getOabillformid(Map<String, Object> params, TripSyncLogParam tripSyncLogParam){
        DynamicObject dynamicObject = (DynamicObject)params.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }
        if (null == params.get("params")) {
            return null;
        }
        Map<String, Object> innerParams = (Map<String, Object>)params.get("params");

        if (null == innerParams.get("billMapping")) {
            return null;
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>)innerParams.get("billMapping");
        DynamicObject bill = billMapping.get(dynamicObject.getString("oabillnum"));
        if (null == bill) {
            return null;
        }

        // The entity type name of the mapped bill is returned as its form id.
        return bill.getDataEntityType().getName();
    }

}
