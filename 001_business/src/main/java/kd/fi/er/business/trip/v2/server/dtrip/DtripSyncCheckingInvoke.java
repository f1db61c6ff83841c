/*
 * Pulls checking data through CheckingCommonInvoke with DiDi-specific steps. Querycriteria narrows
 * the search to one requisition when reqnum is set. Batpull signs the request, forwards it, then
 * writes a last_id into the app cache under a key built from the field-mapping number and trace
 * id. Getchecknum supplies each record's checkingbillnum.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 反查商旅单据状态，再次获取信息
 */
public class DtripSyncCheckingInvoke extends CheckingCommonInvoke{

    private static final Log logger = LogFactory.getLog(DtripSyncCheckingInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria=super.querycriteria();
        // A blank reqnum such as "  " trims to empty and keeps the parent's date window; a real
        // one replaces start_date and end_date with out_requisition_id.
        if(null != params.get("reqnum")
                &&
                !params.get("reqnum").toString().trim().isEmpty()){
            querycriteria.put("out_requisition_id",params.get("reqnum"));
            querycriteria.remove("start_date");
            querycriteria.remove("end_date");
        }
        return querycriteria;
    }

    @Override
    public Object batpull(Object t) {
        // The incoming sign value acts as the key and is replaced by the signature computed over
        // the remaining fields.
        Map<String ,Object> signMap= JSON.parseObject(t.toString(),Map.class);
        String signkey = signMap.getOrDefault("sign","").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap,signkey));
        Object response=super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        // A null response returns at once and writes nothing to the cache.
        if( null == response ){
            return response;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // This fallback is stored whenever the response lacks data.last_id; without a fieldmap,
        // nothing is stored at all.
        String last_id="9999";
        if( null != fieldmapping){
            // For example, mapping number DD01 and trace id t1 give the key DD01_didi_lastid_t1,
            // so each trace keeps its own value.
            String lastidkey = fieldmapping.getString("number") + "_didi_lastid_" + tripSyncLogParam.getTraceid();
            if(! (response instanceof JSONObject)){
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return response;
            }
            JSONObject responseJson=(JSONObject) response;
            if(! responseJson.containsKey("data")){
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return response;
            }
            JSONObject data=responseJson.getJSONObject("data");
            if( null == data || !data.containsKey("last_id")){
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return response;
            }
            // Only on this path does the provider's own last_id replace the fallback.
            last_id= data.getString("last_id");
            ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        }
        return response;
    }

    @Override
    public String getChecknum(DynamicObject dynamicObject) {
        return dynamicObject.getString("checkingbillnum");
    }
}
