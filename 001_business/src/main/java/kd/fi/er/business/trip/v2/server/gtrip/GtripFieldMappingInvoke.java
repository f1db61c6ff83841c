/*
 * Static entry points that run a supplier field-mapping command through TripCommonUtil.invoke.
 * Each one picks a target entity by name and passes the caller's number and params through. Only
 * the two bill syncs pass a sync type; the others pass null.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 命令封装同步
 */
public class GtripFieldMappingInvoke {

    private static final Log logger = LogFactory.getLog(GtripFieldMappingInvoke.class);

    //同步人员
    public static Object syncUser(String number, Map<String, Object> params){
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, number, params);
    }

    //同步部门
    public static Object syncOrg(String number, Map<String, Object> params){
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_org_structure", null, number, params);
    }

    //获取登陆的token
    public static Object getToken(String number, Map<String, Object> params){
        // Passes the same arguments as syncUser, so the two differ only in the number and params
        // the caller supplies.
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, number, params);
    }

    //获取用户的差旅标准
    public static Map<String,Object> getRegulation(String number, Map<String, Object> params){
        // The result is cast to a raw List, so a result that is not a list throws
        // ClassCastException here; its elements are assumed to be maps.
        List<Map<String, Object>> result = (List<Map<String, Object>>) TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_trip_carregulation", null, number, params);
        Map<String,Object> resultMap =new HashMap<>();
        // A null or empty result is logged and gives an empty map rather than null; otherwise the
        // first row is returned and any further rows are ignored.
        if(result==null||result.size()==0){
            logger.error("GtripFieldMappingInvoke.getRegulation result为空或result.size为0");
        }else {
            resultMap = result.get(0);
        }
        return resultMap;
    }

    /**
     * The synctype goes straight through to invoke for the requisition bill entity, and
     * syncDailyVehicleBill below does the same for its own entity.
     */
    public static Object syncReqBill(String number, String synctype, Map<String, Object> params){
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_tripreqbill", synctype, number, params);
    }

    public static Object syncDailyVehicleBill(String number, String synctype, Map<String, Object> params){
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_dailyvehiclebill", synctype, number, params);
    }

}
