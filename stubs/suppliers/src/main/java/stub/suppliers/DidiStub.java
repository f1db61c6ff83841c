// Stand-in for the outside server DiDi (enterprise travel API): access tokens of a client (client id
// + secret), held orders, the statement list, checking details and member add (edit and delete in
// DidiApprovalPart). Every call checks the signature (md5 over the sorted parameters with the
// client's sign key) and, past the token call, the access token.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DidiStub implements SupplierStub {

    static final int ERR_PARAM = 50001;
    private static final int ERR_SIGN = 50002;
    private static final int ERR_CLIENT = 50003;
    private static final int ERR_TOKEN = 50004;
    private static final int ERR_MEMBER_EXISTS = 50101;
    private static final int EXPIRES_IN = 1800;
    private static final int MAX_LENGTH = 100;

    /** client_id -> {client_secret, sign_key, company_id} */
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    /** access tokens, each of a client_id */
    private final Tokens tokens = new Tokens();
    private List<JSONObject> orders;
    private List<JSONObject> statements;
    private List<JSONObject> checkings;
    /** employee_number -> member */
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final DidiApprovalPart approvalPart = new DidiApprovalPart();
    /**
     * Each saved member gets the next number from 1001 on as its id; DiDi assigns its own member
     * ids, so these match nothing on the real server.
     */
    private long memberId = 1000;

    @Override
    public void seed(JSONObject data) {
        for (JSONObject client : SupplierStub.rows(data, "clients")) {
            clients.put(client.getString("client_id"), client);
        }
        approvalPart.seed(data);
        // tokens issued before the run: {access_token, client_id}
        for (JSONObject token : SupplierStub.rows(data, "tokens")) {
            tokens.hold(token.getString("access_token"), token.getString("client_id"), EXPIRES_IN);
        }
        orders = SupplierStub.rows(data, "orders");
        statements = SupplierStub.rows(data, "statements");
        checkings = SupplierStub.rows(data, "checkings");
        for (JSONObject member : SupplierStub.rows(data, "members")) {
            members.put(member.getString("employee_number"), member);
        }
    }

    @Override
    public Reply handle(Request request) {
        JSONObject in = new JSONObject(new LinkedHashMap<String, Object>());
        in.putAll(request.params);
        in.putAll(request.json());
        JSONObject client = clients.get(in.getString("client_id"));
        if (client == null) {
            return answer(ERR_CLIENT, "client_id无效", null);
        }
        DidiApprovalPart.detailAsSigned(in, request.body);
        if (!sign(in, client.getString("sign_key")).equals(in.getString("sign"))) {
            return answer(ERR_SIGN, "签名错误", null);
        }
        if ("/river/Auth/authorize".equals(request.path)) {
            if (!client.getString("client_secret").equals(in.getString("client_secret"))
                    || !"client_credentials".equals(in.getString("grant_type"))) {
                return answer(ERR_CLIENT, "client_secret或grant_type错误", null);
            }
            return Reply.json(Reply.object("access_token", tokens.issue(in.getString("client_id"), EXPIRES_IN),
                    "expires_in", EXPIRES_IN, "token_type", "Bearer"));
        }
        if (!tokens.valid(in.getString("access_token"), in.getString("client_id"))) {
            return answer(ERR_TOKEN, "access_token无效或已过期", null);
        }
        if (in.containsKey("company_id") && !in.getString("company_id").equals(client.getString("company_id"))) {
            return answer(ERR_PARAM, "company_id错误", null);
        }
        if ("/river/Order/get".equals(request.path)) {
            List<JSONObject> found = new ArrayList<>();
            boolean byRequisition = in.getString("out_requisition_id") != null && !in.getString("out_requisition_id").isEmpty();
            for (JSONObject order : orders) {
                if (byRequisition ? matches(in, "out_requisition_id", order) : inRange(order.getString("create_time"), in)) {
                    found.add(order);
                }
            }
            return page(found, "order_id", in);
        }
        if ("/river/Bill/get".equals(request.path)) {
            return page(statements, "bill_id", in);
        }
        if ("/river/Bill/getDetail".equals(request.path)) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject checking : checkings) {
                if (matches(in, "bill_id", checking) && matches(in, "out_requisition_id", checking)) {
                    found.add(checking);
                }
            }
            return page(found, "order_id", in);
        }
        if ("/river/Member/single".equals(request.path)) {
            return addMember(in.get("data"));
        }
        Reply part = approvalPart.handle(request.path, in, members);
        if (part != null) {
            return part;
        }
        return new Reply(404, "{\"errno\":404,\"errmsg\":\"not found\"}");
    }

    /** A member (object or JSON text); an array of them adds each and answers their ids. */
    private Reply addMember(Object data) {
        Object parsed = data instanceof String ? JSON.parse((String) data) : data;
        if (parsed instanceof JSONArray) {
            JSONArray ids = new JSONArray();
            for (Object one : (JSONArray) parsed) {
                JSONObject member = (JSONObject) one;
                if (members.containsKey(member.getString("employee_number"))) {
                    ids.add(members.get(member.getString("employee_number")).getString("id"));
                } else {
                    ids.add(save(member));
                }
            }
            JSONObject o = new JSONObject();
            o.put("ids", ids);
            return answer(0, "SUCCESS", o);
        }
        if (!(parsed instanceof JSONObject) || ((JSONObject) parsed).getString("employee_number") == null
                || ((JSONObject) parsed).getString("phone") == null) {
            return answer(ERR_PARAM, "员工信息不完整", null);
        }
        JSONObject member = (JSONObject) parsed;
        JSONObject known = members.get(member.getString("employee_number"));
        JSONObject o = new JSONObject();
        if (known != null) {
            o.put("member_id", known.getString("id"));
            return answer(ERR_MEMBER_EXISTS, "添加员工失败 (员工已存在)", o);
        }
        o.put("id", save(member));
        return answer(0, "SUCCESS", o);
    }

    private String save(JSONObject member) {
        JSONObject kept = new JSONObject(new LinkedHashMap<String, Object>(member));
        kept.put("id", String.valueOf(++memberId));
        members.put(member.getString("employee_number"), kept);
        return kept.getString("id");
    }

    /** A blank parameter matches every record. */
    private static boolean matches(JSONObject in, String key, JSONObject record) {
        return in.getString(key) == null || in.getString(key).isEmpty() || in.getString(key).equals(record.getString(key));
    }

    /** create_time (yyyy-MM-dd ...) within start_date..end_date, both inclusive by day. */
    private static boolean inRange(String time, JSONObject in) {
        String day = time == null || time.length() < 10 ? "" : time.substring(0, 10);
        String start = in.getString("start_date");
        String end = in.getString("end_date");
        return (start == null || day.compareTo(start.substring(0, Math.min(10, start.length()))) >= 0)
                && (end == null || day.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0);
    }

    /** One page: the records whose (numeric) id is above last_id, else from offset; length at most 100. */
    private static Reply page(List<JSONObject> records, String idField, JSONObject in) {
        String lastId = in.getString("last_id");
        List<JSONObject> after = new ArrayList<>();
        for (JSONObject record : records) {
            if (lastId == null || lastId.isEmpty() || record.getLongValue(idField) > Long.parseLong(lastId)) {
                after.add(record);
            }
        }
        int length = in.getIntValue("length") <= 0 ? MAX_LENGTH : Math.min(in.getIntValue("length"), MAX_LENGTH);
        List<JSONObject> part = SupplierStub.page(after, in.getIntValue("offset"), length);
        JSONObject data = Reply.object("total", records.size(), "records", new JSONArray(new ArrayList<Object>(part)));
        if (!part.isEmpty()) {
            data.put("last_id", part.get(part.size() - 1).getString(idField));
        }
        return answer(0, "SUCCESS", data);
    }

    /** md5 (lower-case hex) of the sign text of the parameters with sign_key among them. */
    private static String sign(Map<String, Object> params, String signKey) {
        Map<String, Object> signed = new HashMap<>(params);
        signed.put("sign_key", signKey);
        return DigestUtils.md5Hex(SupplierStub.signText(signed));
    }

    static Reply answer(int errno, String errmsg, Object data) {
        return Reply.json(Reply.object("errno", errno, "errmsg", errmsg, "data", data));
    }

    /**
     * This test view has no counterpart in the DiDi API: it reports how many tokens were issued
     * and the members held, then adds the approval part's budget centres and approvals.
     */
    @Override
    public JSONObject state() {
        JSONObject o = Reply.object("tokensIssued", tokens.issued(), "members", new JSONArray(new ArrayList<Object>(members.values())));
        approvalPart.state(o);
        return o;
    }
}
