// Stand-in for the outside server YZJ (smart attendance gateway): access tokens of a team (eid +
// resGroup secret), their refresh, and the third-party travel forms (syncUpdate).
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YzjStub implements SupplierStub {

    private static final int EXPIRE_IN = 7200;

    private String eid;
    private String secret;
    /** oids of the team's people; a form of anyone else is refused */
    private final List<String> users = new ArrayList<>();
    /** access tokens of the team (eid) */
    private final Tokens accessTokens = new Tokens();
    /** refresh token -> access token it was issued with */
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** formInstId -> travel form */
    private final Map<String, JSONObject> forms = new LinkedHashMap<>();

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
            if (!eid.equals(body.getString("eid")) || !secret.equals(body.getString("secret"))
                    || !"resGroupSecret".equals(body.getString("scope"))) {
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
            if (!accessTokens.valid(request.params.get("accessToken"), eid)) {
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
            Date start = SupplierStub.date(range.get("startTime"));
            Date end = SupplierStub.date(range.get("endTime"));
            if (start == null || end == null || start.after(end)) {
                return answer(false, 1002, "出差时间错误", null);
            }
            // the ranges of one form may not overlap
            if (lastEnd != null && !start.after(lastEnd)) {
                return answer(false, 1004, "出差时间段重叠", null);
            }
            lastEnd = end;
            kept.add(Reply.object("address", range.getString("address"), "startTime", format.format(start),
                    "endTime", format.format(end)));
        }
        if (kept.isEmpty()) {
            return answer(false, 1002, "出差时间错误", null);
        }
        forms.put(formInstId, Reply.object("serialNo", formInfo.getString("serialNo"), "creatorOid", formInfo.getString("creatorOid"),
                "effectOid", formInfo.getString("effectOid"), "formSource", formInfo.getString("formSource"), "list", kept));
        return answer(true, 0, null, formInstId);
    }

    private JSONObject issue() {
        String accessToken = accessTokens.issue(eid, EXPIRE_IN);
        String refreshToken = Tokens.newToken();
        refreshTokens.put(refreshToken, accessToken);
        return Reply.object("accessToken", accessToken, "expireIn", EXPIRE_IN, "refreshToken", refreshToken);
    }

    private static Reply answer(boolean success, int errorCode, String errorMsg, Object data) {
        return Reply.json(Reply.object("success", success, "errorCode", errorCode, "errorMsg", errorMsg, "data", data));
    }

    @Override
    public JSONObject state() {
        return Reply.object("tokensIssued", accessTokens.issued(), "forms", new JSONObject(new LinkedHashMap<String, Object>(forms)));
    }
}
