/*
 * Status pull on top of the signed pull base, whose own work lies in filterdata. Each record under
 * data.records is fanned out into copies per trip type, each tagged with that type's operationtype
 * and checking formid. The widened response is then handed to the parent filter. Fieldmapping
 * returns null here.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripType;

/**
 * 拉取单据状态
 */
public class DtripSyncCheckInvoke extends DtripPullCommonInvoke{

    private static final Log logger = LogFactory.getLog(DtripSyncCheckInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }


    @Override
    public Object batpull(Object t) {
        return super.batpull(t);
    }
    @Override
    public Object fieldmapping(Object data) {
        return null;
    }
    @Override
    protected Object filterdata(Object data) {
        // A null response is only logged, and the parent filter is never reached.
        if( null == data ){
            logger.info("DtripSyncCheckInvoke infos is null");
            return  null;
        }
        // The response must be a JSONObject here.
        JSONObject jsonData =(JSONObject) data;
        JSONObject d = jsonData.getJSONObject("data");
        if( null != d && null != d.getJSONArray("records")){

            JSONArray orderArray = d.getJSONArray("records");
            // 每条记录按行程类型复制一份，跳过类型 3 和 8
            JSONObject order ;
            JSONArray newJsonArray=new JSONArray();
            for (Object o : orderArray) {
                for (TripType tripType : TripType.values()) {
                    // Each type works on its own clone, so the puts below land on separate objects
                    // and not on the source record.
                    order=(JSONObject) ((JSONObject)o).clone();
                    if( "3".equals( tripType.getOperationtype() ) ||  "8".equals( tripType.getOperationtype() ) ){
                        continue;
                    }
                    // With no operationtype parameter, every non-skipped type is kept; otherwise
                    // only types whose code equals it as a String. For example, 2 records, no
                    // filter and 5 kept types give 10 copies.
                    if(null == params.get("operationtype")
                            ||
                            tripType.getOperationtype().equals( params.get("operationtype") )
                    ){
                        order.put("operationtype",tripType.getOperationtype());
                        order.put("formid",tripType.getChecking());
                        newJsonArray.add(order);
                    }
                }
            }
            // The expanded list replaces records inside the same object passed to
            // super.filterdata, so the parent sees only the copies.
            d.put("records",newJsonArray);
            return  super.filterdata(data);
        }
        // When data or data.records is missing, the response is dropped without calling the parent
        // filter.
        return  null;
    }
}
