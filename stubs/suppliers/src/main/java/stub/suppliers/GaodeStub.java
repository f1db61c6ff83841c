// Stand-in for the outside server Gaode (enterprise travel): signed form posts; user tokens, users and
// departments pushed and kept, orders and checkings answered from what it holds, requisitions
// created (new id) and deleted, travel regulations per user and scene.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class GaodeStub implements SupplierStub {

    /** order fields the server sends as JSON text */
    private static final List<String> TEXT_FIELDS = Arrays.asList("applyRecord", "originalFeeDetail", "feeDetail",
            "refundItems", "regulationContent");
    private static final long TOKEN_LIFE = 7200;

    private String key;
    private String signKey;
    /** userId -> user (userId, name, mobile, departmentId) */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** departmentId -> department */
    private final Map<String, JSONObject> departments = new LinkedHashMap<>();
    private List<JSONObject> orders;
    private List<JSONObject> checkings;
    /** regulations: userId, sceneType, approveType, regulationId */
    private List<JSONObject> regulations;
    /** apply id -> requisition */
    private final Map<String, JSONObject> applies = new LinkedHashMap<>();
    /** user tokens, each of a userId */
    private final Tokens tokens = new Tokens();
    private long nextApplyId = 880001L;

    @Override
    public void seed(JSONObject data) {
        key = data.getString("key");
        signKey = data.getString("signKey");
        for (JSONObject user : SupplierStub.rows(data, "users")) {
            users.put(user.getString("userId"), user);
        }
        for (JSONObject department : SupplierStub.rows(data, "departments")) {
            departments.put(department.getString("departmentId"), department);
        }
        orders = SupplierStub.rows(data, "orders");
        checkings = SupplierStub.rows(data, "checkings");
        regulations = SupplierStub.rows(data, "regulations");
    }

    @Override
    public Reply handle(Request request) {
        Map<String, String> form = request.params;
        if (!key.equals(form.get("key"))) {
            return fail("10002", "key无效");
        }
        // MD5 of the sign text followed by @signKey
        String sign = DigestUtils.md5Hex((SupplierStub.signText(form) + "@" + signKey).getBytes(StandardCharsets.UTF_8));
        if (!sign.equals(form.get("sign"))) {
            return fail("10001", "签名错误");
        }
        switch (request.path) {
            case "/token":
                return token(form.get("userId"));
            case "/user/sync":
                return keep(form.get("users"), "userId", users);
            case "/department/sync":
                return keep(form.get("departments"), "departmentId", departments);
            case "/order/list":
                return orders(form);
            case "/checking/list":
                return checkings(form);
            case "/apply/create":
                return createApply(form);
            case "/apply/delete":
                if (applies.remove(form.get("id")) == null) {
                    return fail("20004", "审批单不存在");
                }
                return ok(form.get("id"));
            case "/regulation/list":
                return regulations(form);
            default:
                return new Reply(404, "{\"result\":false,\"code\":\"404\",\"message\":\"not found\"}");
        }
    }

    private Reply token(String userId) {
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            return fail("311023", "人员未同步");
        }
        if (user.getString("mobile") == null || user.getString("mobile").isEmpty()) {
            return fail("311019", "人员未维护手机号");
        }
        return ok(Reply.object("token", tokens.issue(userId, TOKEN_LIFE)));
    }

    private Reply keep(String text, String idField, Map<String, JSONObject> into) {
        JSONArray rows = text == null ? null : JSON.parseArray(text);
        if (rows == null || rows.isEmpty()) {
            return fail("20001", "数据为空");
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString(idField) == null) {
                return fail("20002", idField + "为空");
            }
            into.put(row.getString(idField), row);
        }
        return ok(rows.size());
    }

    private Reply orders(Map<String, String> form) {
        List<JSONObject> found = new ArrayList<>();
        String orderId = form.get("amapOrderId");
        for (JSONObject order : orders) {
            boolean match = orderId != null ? orderId.equals(order.getString("amapOrderId"))
                    : inWindow(order.getString("createTime"), form)
                    && (form.get("orderStatus") == null || form.get("orderStatus").equals(order.getString("orderStatus")));
            if (match) {
                JSONObject copy = new JSONObject(new LinkedHashMap<>(order));
                for (String field : TEXT_FIELDS) {
                    Object value = copy.get(field);
                    if (value != null && !(value instanceof String)) {
                        copy.put(field, JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
                    }
                }
                found.add(copy);
            }
        }
        JSONObject answer = answer(true, "1", "成功", null);
        answer.put("orders", page(found, form));
        return Reply.json(answer);
    }

    private Reply checkings(Map<String, String> form) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject checking : checkings) {
            if (inWindow(checking.getString("createTime"), form)) {
                found.add(checking);
            }
        }
        return ok(page(found, form));
    }

    private Reply createApply(Map<String, String> form) {
        String userId = form.get("userId");
        if (userId == null || !users.containsKey(userId)) {
            return fail("311023", "人员未同步");
        }
        String id = String.valueOf(nextApplyId++);
        JSONObject apply = new JSONObject(new LinkedHashMap<>());
        apply.putAll(form);
        apply.remove("sign");
        apply.put("id", id);
        applies.put(id, apply);
        return ok(id);
    }

    private Reply regulations(Map<String, String> form) {
        JSONArray found = new JSONArray();
        for (JSONObject regulation : regulations) {
            if (regulation.getString("userId").equals(form.get("userId")) && (form.get("sceneType") == null
                    || form.get("sceneType").equals(regulation.getString("sceneType")))) {
                found.add(regulation);
            }
        }
        return ok(found);
    }

    /** records of page pageNo (from 1) of size pageSize (default 20) */
    private static List<JSONObject> page(List<JSONObject> found, Map<String, String> form) {
        int pageNo = form.get("pageNo") == null ? 1 : Integer.parseInt(form.get("pageNo"));
        int pageSize = form.get("pageSize") == null ? 20 : Integer.parseInt(form.get("pageSize"));
        return SupplierStub.page(found, (pageNo - 1) * pageSize, pageSize);
    }

    private static boolean inWindow(String time, Map<String, String> form) {
        Date at = SupplierStub.date(time);
        Date start = SupplierStub.date(form.get("startTime"));
        Date end = SupplierStub.date(form.get("endTime"));
        return at != null && (start == null || !at.before(start)) && (end == null || !at.after(end));
    }

    private static Reply ok(Object data) {
        return Reply.json(answer(true, "1", "成功", data));
    }

    private static Reply fail(String code, String message) {
        return Reply.json(answer(false, code, message, null));
    }

    private static JSONObject answer(boolean result, String code, String message, Object data) {
        JSONObject o = Reply.object("result", result, "code", code, "message", message);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    @Override
    public JSONObject state() {
        return Reply.object("users", new ArrayList<>(users.values()), "departments", new ArrayList<>(departments.values()),
                "applies", new ArrayList<>(applies.values()), "tokens", tokens.issued());
    }
}
