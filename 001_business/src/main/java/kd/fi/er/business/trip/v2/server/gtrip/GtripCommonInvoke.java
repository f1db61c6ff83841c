/*
 * Signs and posts pushes to the travel supplier for the subclasses that extend it. batpush
 * re-signs each outgoing payload and httpPost sends it as form parameters, while execute keeps the
 * inherited flow.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class GtripCommonInvoke extends PushInvoke {
    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {
        // The payload's current "sign" value, or an empty string when it is absent, is the key for
        // genSign, and the computed signature then replaces it.
        Map<String,Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(),Map.class);
        String signkey = signMap.getOrDefault("sign","").toString();
        signMap.put("sign",GaoDeServiceUtil.genSign(signMap,signkey));
        logger.info("GtripCommonInvoke返回list："+SerializationUtils.toJsonString(signMap));
        // DisableCircularReferenceDetect makes fastjson write repeated references out in full
        // instead of as $ref markers, and the text is parsed back into a JSONObject.
        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap, SerializerFeature.DisableCircularReferenceDetect)));
    }

    @Override
    public String httpPost(String url, Object o) {
        // The response map is returned as JSON text, and the timeout argument is 30000.
        Map<String,Object> resultMap = HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
