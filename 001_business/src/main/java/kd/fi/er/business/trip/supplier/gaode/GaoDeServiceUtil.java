/*
 * Prepares form parameters and their signature for the Supplier.GAODE service: getPostParams
 * flattens a request object into a name-to-text map, and genSign builds its text from that same
 * map. So the signed text always equals the form that getPostParams produces for the same request.
 */
package kd.fi.er.business.trip.supplier.gaode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 高德企业出行：签名与表单参数
 */
public class GaoDeServiceUtil {

    /**
     * 除 sign 外的表单参数按名称排序，拼成 k1=v1&k2=v2，末尾接 @签名密钥，取 MD5（小写十六进制）
     */
    public static String genSign(Map<String, Object> params, String signKey) {
        // Example: {b: 1, a: "x"} with key k gives a=x&b=1@k before hashing.
        Map<String, Object> sorted = new TreeMap<>(getPostParams(params));
        sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append('@').append(signKey);
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 请求 JSON 转表单参数：空值不传，嵌套对象、数组转为 JSON 文本
     */
    public static Map<String, Object> getPostParams(Object requestJson) {
        // A Map is used as it is; any other object is round-tripped through JSON to get its
        // properties.
        Map<String, Object> json = requestJson instanceof Map ? (Map<String, Object>) requestJson
                : JSON.parseObject(JSON.toJSONString(requestJson));
        Map<String, Object> postParams = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (null == value) {
                continue;
            }
            // MapSortField sorts nested map keys so the same data always yields the same text to
            // sign; DisableCircularReferenceDetect writes repeated objects in full instead of $ref
            // references.
            postParams.put(entry.getKey(), value instanceof String ? value
                    : JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.DisableCircularReferenceDetect));
        }
        return postParams;
    }
}
