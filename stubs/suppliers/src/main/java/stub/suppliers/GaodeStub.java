// Stand-in for the outside server Gaode (enterprise travel): signed form posts; user tokens, users and
// departments pushed and kept, orders and checkings answered from what it holds, requisitions
// created (new id) and deleted, travel regulations per user and scene.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class GaodeStub implements SupplierStub {

    /** order fields the server sends as JSON text */
    private static final List<String> TEXT_FIELDS = Arrays.asList("applyRecord", "originalFeeDetail", "feeDetail",
            "refundItems", "regulationContent");

    private String key;
    private String signKey;
    /** userId -> user (userId, name, mobile, departmentId) */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** departmentId -> department */
    private final Map<String, JSONObject> departments = new LinkedHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> checkings = new ArrayList<>();
    /** regulations: userId, sceneType, approveType, regulationId */
    private final List<JSONObject> regulations = new ArrayList<>();
    /** apply id -> requisition */
    private final Map<String, JSONObject> applies = new LinkedHashMap<>();
    /** token -> userId */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private long nextApplyId = 880001L;

    @Override
    public void seed(JSONObject data) {
        key = data.getString("key");
        signKey = data.getString("signKey");
        for (JSONObject user : list(data, "users")) {
            users.put(user.getString("userId"), user);
        }
        for (JSONObject department : list(data, "departments")) {
            departments.put(department.getString("departmentId"), department);
        }
        orders.addAll(list(data, "orders"));
        checkings.addAll(list(data, "checkings"));
        regulations.addAll(list(data, "regulations"));
    }

    @Override
    public Reply handle(Request request) {
        Map<String, String> form = request.params;
        if (key != null && !key.equals(form.get("key"))) {
            return fail("10002", "key无效");
        }
        if (form.get("sign") == null || !form.get("sign").equals(sign(form))) {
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

    /** MD5 of the fields other than sign, sorted by name, joined as k=v&..., followed by @signKey */
    private String sign(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            if ("sign".equals(e.getKey())) {
                continue;
            }
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append('@').append(signKey);
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply token(String userId) {
        JSONObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            return fail("311023", "人员未同步");
        }
        if (user.getString("mobile") == null || user.getString("mobile").isEmpty()) {
            return fail("311019", "人员未维护手机号");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        JSONObject data = new JSONObject();
        data.put("token", token);
        return ok(data);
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
        int from = Math.min((pageNo - 1) * pageSize, found.size());
        return new ArrayList<>(found.subList(from, Math.min(from + pageSize, found.size())));
    }

    private static boolean inWindow(String time, Map<String, String> form) {
        Date at = date(time);
        Date start = date(form.get("startTime"));
        Date end = date(form.get("endTime"));
        return at != null && (start == null || !at.before(start)) && (end == null || !at.after(end));
    }

    /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch milliseconds */
    private static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.matches("\\d{10,}")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static List<JSONObject> list(JSONObject data, String name) {
        JSONArray rows = data.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    private static Reply ok(Object data) {
        return Reply.json(answer(true, "1", "成功", data));
    }

    private static Reply fail(String code, String message) {
        return Reply.json(answer(false, code, message, null));
    }

    private static JSONObject answer(boolean result, String code, String message, Object data) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("result", result);
        o.put("code", code);
        o.put("message", message);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    @Override
    public JSONObject state() {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("users", new ArrayList<>(users.values()));
        o.put("departments", new ArrayList<>(departments.values()));
        o.put("applies", new ArrayList<>(applies.values()));
        o.put("tokens", tokens.size());
        return o;
    }
}
