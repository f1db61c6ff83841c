/*
 * Supplies field-mapping values taken from request parameters. getValueByParams and
 * getJValueByParams read a key named by "billfield" or "jsonfield" from the nested
 * params["params"] map and turn integer text into Long. getToken calls the service configured on
 * the field mapping with the "jsonvalue" text and returns the "jsonfield" value of the first
 * record in the response data. Each failure sets status "B" with a localized message on
 * tripSyncLogParam and returns null.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 字段映射参数插件
 */
public class ParamsPlugin {

    private static final Log logger = LogFactory.getLog(ParamsPlugin.class);

    private static class ParamsPluginHolder {
        private static ParamsPlugin service = new ParamsPlugin();
    }

    public static ParamsPlugin getInstance() {
        return ParamsPluginHolder.service;
    }

    /**
     * 参数中获取插件
     */
    public Object getValueByParams(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Without the nested params map there is nothing to look up, so "" is returned, not null.
        Map<String, Object> pas = (Map<String, Object>)params.get("params");
        if (null == pas) {
            return "";
        }
        // "billfield" names the key to read from params, and a missing key yields "". An integer
        // string is returned as a Long, so "123" gives 123L; "1.5" and other text stay as they are.
        Object o = pas.getOrDefault(params.getOrDefault("billfield", ""), "");
        if(NumberUtils.isParsable(o.toString()) && !o.toString().contains(".")){
            return Long.parseLong(o.toString());
        }
        return o;
    }

    /**
     * 参数中获取插件
     */
    public Object getJValueByParams(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> pas = (Map<String, Object>)params.get("params");
        if (null == pas) {
            return "";
        }
        // Same as getValueByParams, except the key to read is named by "jsonfield". Integer text
        // is converted to Long in the same way.
        Object o = pas.getOrDefault(params.getOrDefault("jsonfield", ""), "");
        if(NumberUtils.isParsable(o.toString()) && !o.toString().contains(".")){
            return Long.parseLong(o.toString());
        }
        return o;
    }

    /**
     * 根组织编码获取token，查询条件插件简单实现目前支持单个json返回
     * @param params
     * @param tripSyncLogParam
     */
    public Object getToken(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        // The field mapping resolved here supplies both the service number and the mapping number
        // used in error messages.
        DynamicObject fieldmap = TripCommonUtil.getFieldmap(params, tripSyncLogParam);

        if (null == fieldmap) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business", new Object[0]));
            return null;
        }

        // The checks run before the service call, so a request lacking "jsonvalue" or "jsonfield"
        // makes no remote call.
        if (null == params.get("jsonvalue")){
            logger.info("查询条件 jsonvalue 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonvalue 为空。", "ParamsPlugin_01", "fi-er-business", new Object[0]));
            return null;
        }

        if (null == params.get("jsonfield")){
            logger.info("查询条件 jsonfield 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 为空。", "ParamsPlugin_02", "fi-er-business", new Object[0]));
            return null;
        }

        //调用服务
        Object list = TripCommonUtil.invoke(fieldmap.getDynamicObject("server").getString("number"), null, null,
                params.get("jsonvalue").toString(), new HashMap<>(1));
        // The response must be a non-empty List; anything else fails.
        if (!(list instanceof List) || ((List) list).isEmpty()) {
            logger.info("商旅集成,接口,方案返回数据异常");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s",
                    "AbstractPullInvoke_23", "fi-er-business", new Object[0]), fieldmap.getString("number"),
                    params.get("jsonvalue").toString(), JSON.toJSONString(list)));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
        // Only the first response entry is examined, and its "success" must be true. A missing
        // flag counts as false.
        Map<String, Object> result = ls.get(0);
        if (null == result || !(Boolean)result.getOrDefault("success", false)) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s",
                    "AbstractPullInvoke_23", "fi-er-business", new Object[0]), fieldmap.getString("number"),
                    params.get("jsonvalue").toString(), JSON.toJSONString(ls)));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        Object success = result.get("success");
        Object data = result.get("data");
        // data must convert to a non-empty JSON array. A single object, or an empty list, fails
        // with the result included in the message.
        if (!(success instanceof Boolean) || null == data || !(JSON.toJSON(data) instanceof JSONArray) || ((JSONArray) JSON.toJSON(data)).isEmpty()) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :result:%3$s",
                    "AbstractPullInvoke_19", "fi-er-business", new Object[0]),
                    fieldmap.getString("number"), params.get("jsonvalue").toString(), JSON.toJSONString(result)));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // data is round-tripped through JSON text so it can be read as a JSONArray whatever its
        // runtime type; data that is no array, or an empty one, failed above. Only its first
        // object is used.
        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
        JSONObject json = jsona.getJSONObject(0);

        logger.info("商旅集成,查询条件插件，获取值key:{},{}", params.get("jsonfield"), params.get("jsonvalue").toString());
        // The jsonfield value is read as text from the first data object. For example, jsonfield
        // "token" with data [{"token":"x"}] returns "x". A missing or empty value fails.
        if (null == json.getString(params.get("jsonfield").toString()) || json.getString(params.get("jsonfield").toString()).isEmpty()) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :json:%3$s",
                    "AbstractPullInvoke_18", "fi-er-business", new Object[0]),
                    fieldmap.getString("number"), params.get("jsonvalue").toString(), JSON.toJSONString(json)));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        return json.getString(params.get("jsonfield").toString());
    }

}
