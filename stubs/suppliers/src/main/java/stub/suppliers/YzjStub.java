// Stand-in for the outside server YZJ (smart attendance gateway): access tokens of a team (eid +
// resGroup secret), their refresh, and the third-party travel forms (syncUpdate).
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class YzjStub implements SupplierStub {

    private static final int EXPIRE_IN = 7200;

    private String eid;
    private String secret;
    /** oids of the team's people; a form of anyone else is refused */
    private final List<String> users = new ArrayList<>();
    /** access token -> expiry (ms) */
    private final Map<String, Long> accessTokens = new LinkedHashMap<>();
    /** refresh token -> access token it was issued with */
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** formInstId -> travel form */
    private final Map<String, JSONObject> forms = new LinkedHashMap<>();
    private int issued;

    @Override
    public void seed(JSONObject data) {
        eid = data.getString("eid");
        secret = data.getString("secret");
        JSONArray oids = data.getJSONArray("users");
        if (oids != null) {
            users.addAll(oids.toJavaList(String.class));
        }
    }

    @Override
    public Reply handle(Request request) {
        JSONObject body = request.json();
        if ("/gateway/oauth2/token/getAccessToken".equals(request.path)) {
            if (eid == null || !eid.equals(body.getString("eid")) || secret == null
                    || !secret.equals(body.getString("secret")) || !"resGroupSecret".equals(body.getString("scope"))) {
                return answer(false, 10000401, "eid或secret错误", null);
            }
            return answer(true, 0, null, issue());
        }
        if ("/gateway/oauth2/token/refreshToken".equals(request.path)) {
            String old = refreshTokens.remove(body.getString("refreshToken"));
            if (old == null || !eid.equals(body.getString("eid"))) {
                return answer(false, 10000402, "refreshToken无效", null);
            }
            accessTokens.remove(old);
            return answer(true, 0, null, issue());
        }
        if ("/gateway/smartatt-core/v2/thirdflow/travel/syncUpdate".equals(request.path)) {
            Long expiry = accessTokens.get(request.params.get("accessToken"));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                return answer(false, 10000401, "accessToken无效或已过期", null);
            }
            return syncUpdate(body);
        }
        return new Reply(404, "{\"success\":false,\"errorMsg\":\"not found\"}");
    }

    private Reply syncUpdate(JSONObject body) {
        JSONObject formInfo = body.getJSONObject("formInfo");
        JSONObject data = body.getJSONObject("data");
        if (formInfo == null || data == null || formInfo.getString("formInstId") == null) {
            return answer(false, 100, "参数错误", null);
        }
        String formInstId = formInfo.getString("formInstId");
        String action = formInfo.getString("action");
        if (!users.contains(formInfo.getString("creatorOid")) || !users.contains(formInfo.getString("effectOid"))) {
            return answer(false, 1001, "人员不存在：" + formInfo.getString("effectOid"), null);
        }
        if ("DELETE".equals(action)) {
            if (forms.remove(formInstId) == null) {
                return answer(false, 1003, "审批单不存在：" + formInstId, null);
            }
            return answer(true, 0, null, formInstId);
        }
        if (!"PASS".equals(action) || !"TRAVEL".equals(data.getString("formType"))) {
            return answer(false, 100, "参数错误", null);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray list = data.getJSONArray("list");
        JSONArray kept = new JSONArray();
        Date lastEnd = null;
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject range = list.getJSONObject(i);
            Date start = toDate(range.get("startTime"));
            Date end = toDate(range.get("endTime"));
            if (start == null || end == null || start.after(end)) {
                return answer(false, 1002, "出差时间错误", null);
            }
            // the ranges of one form may not overlap
            if (lastEnd != null && !start.after(lastEnd)) {
                return answer(false, 1004, "出差时间段重叠", null);
            }
            lastEnd = end;
            JSONObject k = new JSONObject(new LinkedHashMap<String, Object>());
            k.put("address", range.getString("address"));
            k.put("startTime", format.format(start));
            k.put("endTime", format.format(end));
            kept.add(k);
        }
        if (kept.isEmpty()) {
            return answer(false, 1002, "出差时间错误", null);
        }
        JSONObject form = new JSONObject(new LinkedHashMap<String, Object>());
        form.put("serialNo", formInfo.getString("serialNo"));
        form.put("creatorOid", formInfo.getString("creatorOid"));
        form.put("effectOid", formInfo.getString("effectOid"));
        form.put("formSource", formInfo.getString("formSource"));
        form.put("list", kept);
        forms.put(formInstId, form);
        return answer(true, 0, null, formInstId);
    }

    private JSONObject issue() {
        issued++;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, System.currentTimeMillis() + EXPIRE_IN * 1000L);
        refreshTokens.put(refreshToken, accessToken);
        JSONObject data = new JSONObject();
        data.put("accessToken", accessToken);
        data.put("expireIn", EXPIRE_IN);
        data.put("refreshToken", refreshToken);
        return data;
    }

    private static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    private static Reply answer(boolean success, int errorCode, String errorMsg, Object data) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("success", success);
        o.put("errorCode", errorCode);
        o.put("errorMsg", errorMsg);
        o.put("data", data);
        return Reply.json(o);
    }

    @Override
    public JSONObject state() {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("tokensIssued", issued);
        o.put("forms", new JSONObject(new LinkedHashMap<String, Object>(forms)));
        return o;
    }
}
