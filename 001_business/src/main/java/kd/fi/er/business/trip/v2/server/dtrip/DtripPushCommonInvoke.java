/*
 * Push counterpart of the DiDi signing step. For example, {a:1, sign:k} becomes {a:1,
 * sign:genSign({a:1}, k)}, and the rebuilt JSONObject then goes to PushInvoke.batpush.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 滴滴推送公共数据
 */
public class DtripPushCommonInvoke  extends PushInvoke  {
	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}
	@Override
	public Object batpush(Object t) {
		Map<String ,Object> signMap= JSON.parseObject(t.toString(),Map.class);
        String signkey = signMap.getOrDefault("sign","").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap,signkey));
		return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
	}
}
