/*
 * Signs request parameters and obtains the access token for the Supplier.DIDI service.
 * getCacheToken builds signed client-credential params with genSign, posts them, and keeps the
 * token JSON in the distributed cache under one key per appkey. It adds an absolute expire time to
 * that JSON so later calls can test validity against the caller's now.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴接口公共方法
 */
public class DiDiServiceUtil {

    /**
     * 滴滴签名：参数（不含sign，加sign_key）按名称排序，拼成k=v&k=v，取md5小写
     */
    public static String genSign(Map<String, Object> params, String signKey) {
        Map<String, Object> sorted = new TreeMap<>(params);
        // A sign already in the map is dropped, so re-signing a signed map gives the same result;
        // the key itself joins the sorted text as sign_key.
        sorted.remove("sign");
        sorted.put("sign_key", signKey);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // Null values are skipped entirely, e.g. {b: null, a: 1} with key k signs the text
            // a=1&sign_key=k.
            if (null == entry.getValue()) {
                continue;
            }
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        // md5Hex of a String hashes its UTF-8 bytes and yields 32 lowercase hex characters.
        return DigestUtils.md5Hex(text.toString());
    }

    /**
     * 滴滴 access_token:缓存中到 now 仍有效的直接返回,否则以 er_biz_info(DIDI) 的 appkey/appsecurity/reservedfield1
     * 重新获取;未配置滴滴时返回 null,获取失败时抛出异常
     */
    public static String getCacheToken(Date now) {
        Map<String, String> info = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        if (info == null || StringUtils.isBlank(info.get("appkey"))) {
            return null;
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // One cache entry per appkey, so a changed appkey starts with a fresh token.
        String key = "er_didi_token_" + info.get("appkey");
        JSONObject cached = JSON.parseObject((String) cache.get(key));
        // expire is the absolute epoch-millisecond deadline added below, compared with the
        // caller's now rather than the clock.
        if (cached != null && cached.getLongValue("expire") > now.getTime()) {
            return cached.getString("access_token");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", info.get("appkey"));
        params.put("client_secret", info.get("appsecurity"));
        params.put("grant_type", "client_credentials");
        // Seconds, not milliseconds, e.g. now at 5,000 ms gives "5".
        params.put("timestamp", String.valueOf(now.getTime() / 1000));
        // Signed only after every other param is in place, with reservedfield1 as the sign key.
        params.put("sign", genSign(params, info.get("reservedfield1")));
        String result = HttpServiceHelper.PostData((String) ExternalConstants.DIDIURLMAP.get("authorizeKey"), JSON.toJSONString(params));
        JSONObject token = result == null ? null : JSON.parseObject(result);
        if (token == null || StringUtils.isBlank(token.getString("access_token"))) {
            throw new KDBizException(new ErrorCode("didiToken", "滴滴token获取失败:" + result));
        }
        // expires_in is in seconds; multiplying by 1000L keeps the product a long, e.g. now 5,000
        // ms and expires_in 7200 give expire 7,205,000.
        token.put("expire", now.getTime() + token.getIntValue("expires_in") * 1000L);
        // expires_in also serves as the cache timeout, so the entry and its expire field lapse
        // together.
        cache.put(key, token.toJSONString(), token.getIntValue("expires_in"));
        return token.getString("access_token");
    }
}
