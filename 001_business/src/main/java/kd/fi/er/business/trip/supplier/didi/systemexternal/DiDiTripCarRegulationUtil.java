/*
 * Finds which supplier car-use rule applies to an employee: it fetches the member record by phone,
 * reads the rule ids the member has, fetches the company's rule list, and returns the first listed
 * rule with the wanted approval type that the member also has. signedParams builds the signed
 * query for each request and get keeps only responses whose errno is 0. A failed lookup ends in
 * null, while a failed token fetch throws from getCacheToken.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * 商旅集成,滴滴用车制度
 */
public class DiDiTripCarRegulationUtil {

    /**
     * 手机号对应的滴滴员工所用制度中,审批类型为 approvalType 的制度id;没有时返回 null
     */
    public static String getUserTripCarRegulationByVehicle(String phone, int approvalType) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        // Returns null when no supplier record or appkey is configured, and throws when the token
        // request fails.
        String accessToken = DiDiServiceUtil.getCacheToken(new Date());
        if (supplierMap == null || accessToken == null) {
            return null;
        }
        Map<String, Object> memberParams = signedParams(supplierMap, accessToken, phone);
        JSONObject member = get("memberDetailKey", memberParams);
        if (member == null || member.getJSONObject("data") == null) {
            return null;
        }
        // regulation_id holds the member's rule ids joined by underscores, e.g. "11_22" gives 11
        // and 22.
        String regulationIds = member.getJSONObject("data").getString("regulation_id");
        if (regulationIds == null) {
            return null;
        }
        List<String> userRegulations = Arrays.asList(regulationIds.split("_"));
        // The rule list request carries no phone and is signed separately with its own timestamp.
        JSONObject regulationResult = get("regulationKey", signedParams(supplierMap, accessToken, null));
        JSONArray regulations = regulationResult == null ? null : regulationResult.getJSONArray("data");
        if (regulations == null) {
            return null;
        }
        for (int i = 0; i < regulations.size(); i++) {
            JSONObject regulation = regulations.getJSONObject(i);
            // The list order decides ties, e.g. member "11_22", list [22 type 1, 11 type 1] and
            // approvalType 1 return 22. A missing approval_type reads as 0.
            if (regulation.getIntValue("approval_type") == approvalType && userRegulations.contains(regulation.getString("regulation_id"))) {
                return regulation.getString("regulation_id");
            }
        }
        return null;
    }

    private static Map<String, Object> signedParams(Map<String, String> supplierMap, String accessToken, String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", supplierMap.get("appkey"));
        // company_id comes from the orationid field of the supplier record.
        params.put("company_id", supplierMap.get("orationid"));
        params.put("access_token", accessToken);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (phone != null) {
            params.put("phone", phone);
        }
        // The sign covers every entry put above, including access_token, and phone when given.
        params.put("sign", DiDiServiceUtil.genSign(params, supplierMap.get("reservedfield1")));
        return params;
    }

    private static JSONObject get(String urlKey, Map<String, Object> params) {
        String result = HttpServiceHelper.httpGet((String) ExternalConstants.DIDIURLMAP.get(urlKey), params);
        JSONObject resultJson = JSONObject.parseObject(result);
        // getIntValue gives 0 when errno is absent, so such a response also counts as success.
        return resultJson != null && resultJson.getIntValue("errno") == 0 ? resultJson : null;
    }
}
