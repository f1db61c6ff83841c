/*
 * Pulls travel orders from the supplier. querycriteria narrows the inherited query to one order
 * when an order number is given. batpull signs each request and httpPost posts it. filterdata then
 * turns string-encoded JSON fields in each order into nested JSON before handing the same response
 * object to the inherited filtering, mapping and saving.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;

import org.apache.commons.lang.StringUtils;

public class GtripSyncOrderInvoke extends OrderCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncOrderInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // With a non-blank ordernum, the time window and status filters are removed and the lookup
        // uses amapOrderId alone; otherwise the inherited criteria are used unchanged.
        if(null!=this.params.get("ordernum") && !this.params.get("ordernum").toString().trim().isEmpty()) {
            querycriteria.put("amapOrderId", params.get("ordernum"));
            querycriteria.remove("startTime");
            querycriteria.remove("endTime");
            querycriteria.remove("orderStatus");
        }
        return querycriteria;
    }

    @Override
    protected Object filterdata(Object data) {
        // A null response, or one without an "orders" array, returns null and the parent filter is
        // not called.
        if(null==data){
            logger.info("GtripSyncOrderInvoke infos is null");
            return null;
        }
        JSONObject jsonData = (JSONObject) data;
        JSONArray orderArray = jsonData.getJSONArray("orders");
        if(null==orderArray){
            logger.info("GtripSyncOrderInvoke orderArray is null");
            return null;
        }
        // Orders are changed in place inside jsonData. Every element must be a JSONObject,
        // otherwise the cast throws ClassCastException.
        for(Object o : orderArray){
            JSONObject order = (JSONObject)o;
            // applyRecord is parsed as an object, and originalFeeDetail, feeDetail, refundItems
            // and regulationContent are parsed as arrays. Blank or absent fields are left as they
            // are. getString returns JSON text even for a field that already holds JSON, so a
            // repeated pass re-parses it to the same structure. Malformed JSON makes fastjson
            // throw out of filterdata.
            String applyRecord = order.getString("applyRecord");
            if(StringUtils.isNotBlank(applyRecord)){
                JSONObject applyRecordO = JSON.parseObject(applyRecord);
                order.put("applyRecord",applyRecordO);
            }
            String originalFeeDetail = order.getString("originalFeeDetail");
            if(StringUtils.isNotBlank(originalFeeDetail)){
                JSONArray originalFeeDetailS = JSON.parseArray(originalFeeDetail);
                order.put("originalFeeDetail",originalFeeDetailS);
            }
            String feeDetail = order.getString("feeDetail");
            if(StringUtils.isNotBlank(feeDetail)){
                JSONArray feeDetailS = JSON.parseArray(feeDetail);
                order.put("feeDetail",feeDetailS);
            }
            String refundItems = order.getString("refundItems");
            if(StringUtils.isNotBlank(refundItems)){
                JSONArray refundItemsS = JSON.parseArray(refundItems);
                order.put("refundItems",refundItemsS);
            }
            String regulationContent = order.getString("regulationContent");
            if(StringUtils.isNotBlank(regulationContent)){
                JSONArray regulationContentS = JSON.parseArray(regulationContent);
                order.put("regulationContent",regulationContentS);
            }
        }
        return super.filterdata(data);
    }

    @Override
    protected Object fieldmapping(Object data) {
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public Object batpull(Object t) {
        // The existing "sign" value, or an empty string, is the key for genSign, and the result
        // replaces it before the parent pull runs.
        Map<String,Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(),Map.class);
        String signkey = signMap.getOrDefault("sign","").toString();
        signMap.put("sign",GaoDeServiceUtil.genSign(signMap,signkey));
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        // The timeout argument is 30000, and the response map is returned as JSON text for the
        // inherited parsing.
        Map<String,Object> resultMap = HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }


}
