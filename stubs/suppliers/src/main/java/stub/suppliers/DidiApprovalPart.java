// Stand-in for the outside server DiDi (enterprise travel API), the part DidiStub hands on after
// checking client, signature and token: car regulations, member lookup by phone, member edit and
// delete, budget centres (orgs: add, edit, delete) and daily-vehicle approvals (create, update,
// cancel).
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DidiApprovalPart {

    private static final int ERR_MEMBER_UNKNOWN = 50102;
    private static final int ERR_BUDGET_EXISTS = 50401;
    private static final int ERR_BUDGET_UNKNOWN = 50402;
    private static final int ERR_APPROVAL_UNKNOWN = 50505;
    private static final int ERR_APPROVAL_EXISTS = 50506;

    private List<JSONObject> regulations;
    /** out_approval_id -> approval */
    private final Map<String, JSONObject> approvals = new LinkedHashMap<>();
    /** out_budget_id -> budget centre */
    private final Map<String, JSONObject> budgetCenters = new LinkedHashMap<>();
    /**
     * Budget centres and approvals both take their ids from this one counter, so together they get
     * consecutive numbers from 800001 on; DiDi assigns its own ids, so these match nothing on the
     * real server.
     */
    private long lastId = 800000;

    /**
     * The stub starts from the given test data instead of a DiDi company account; this class only
     * reads the regulations and never changes them.
     */
    void seed(JSONObject data) {
        regulations = SupplierStub.rows(data, "regulations");
        for (JSONObject budget : SupplierStub.rows(data, "budgetCenters")) {
            budgetCenters.put(budget.getString("out_budget_id"), budget);
        }
    }

    /**
     * An approval is signed over business_trip_detail as the JSON text sent, with chars above 0xFF
     * written as \\uXXXX; the parameters get that text in place of the object.
     */
    static void detailAsSigned(JSONObject in, String body) {
        if (!(in.get("business_trip_detail") instanceof JSONObject)) {
            return;
        }
        int start = body.indexOf('{', body.indexOf("\"business_trip_detail\""));
        int end = body.indexOf('}', start);
        StringBuilder text = new StringBuilder();
        for (char c : body.substring(start, end + 1).toCharArray()) {
            text.append(c > 255 ? "\\u" + Integer.toHexString(c) : String.valueOf(c));
        }
        in.put("business_trip_detail", text.toString());
    }

    /** The answer, or null when the path is not one of this part's. */
    Reply handle(String path, JSONObject in, Map<String, JSONObject> members) {
        if ("/river/Regulation/get".equals(path)) {
            return answer(0, "SUCCESS", new JSONArray(new ArrayList<Object>(regulations)));
        }
        if ("/river/Member/detail".equals(path)) {
            JSONObject member = memberByPhone(members, in.getString("phone"));
            return member == null ? answer(ERR_MEMBER_UNKNOWN, "员工不存在", null) : answer(0, "SUCCESS", member);
        }
        if ("/river/BudgetCenter/add".equals(path)) {
            if (in.getString("name") == null || in.getString("out_budget_id") == null) {
                return answer(DidiStub.ERR_PARAM, "预算中心信息不完整", null);
            }
            if (budgetCenters.containsKey(in.getString("out_budget_id"))) {
                return answer(ERR_BUDGET_EXISTS, "预算中心已存在", null);
            }
            JSONObject budget = kept(in, "name", "out_budget_id", "type", "budget_cycle", "total_quota");
            budget.put("id", String.valueOf(++lastId));
            budgetCenters.put(in.getString("out_budget_id"), budget);
            return answer(0, "SUCCESS", idOf(budget, "id"));
        }
        if ("/river/BudgetCenter/edit".equals(path) || "/river/BudgetCenter/del".equals(path)) {
            JSONObject known = in.getString("id") == null ? null : byId(budgetCenters, "id", in.getString("id"));
            if (known == null) {
                return answer(ERR_BUDGET_UNKNOWN, "预算中心不存在", null);
            }
            if (path.endsWith("del")) {
                budgetCenters.remove(known.getString("out_budget_id"));
            } else {
                known.putAll(kept(in, "name", "type", "budget_cycle", "total_quota"));
            }
            return answer(0, "SUCCESS", idOf(known, "id"));
        }
        if ("/river/Member/edit".equals(path) || "/river/Member/del".equals(path)) {
            JSONObject known = in.getString("member_id") == null ? null : byId(members, "id", in.getString("member_id"));
            if (known == null) {
                return answer(ERR_MEMBER_UNKNOWN, "员工不存在", null);
            }
            Object data = in.get("data") instanceof String ? JSON.parse(in.getString("data")) : in.get("data");
            if (path.endsWith("edit") && !(data instanceof JSONObject)) {
                return answer(DidiStub.ERR_PARAM, "员工信息不完整", null);
            }
            members.remove(known.getString("employee_number"));
            if (path.endsWith("edit")) {
                known.putAll((JSONObject) data);
                known.put("id", in.getString("member_id"));
                members.put(known.getString("employee_number"), known);
            }
            return answer(0, "SUCCESS", idOf(known, "id"));
        }
        if ("/river/Approval/create".equals(path)) {
            String problem = checkApproval(in, members);
            if (problem != null) {
                return answer(DidiStub.ERR_PARAM, problem, null);
            }
            JSONObject known = approvals.get(in.getString("out_approval_id"));
            if (known != null) {
                return answer(ERR_APPROVAL_EXISTS, "审批单已存在(" + known.getString("approval_id") + ")", null);
            }
            JSONObject approval = approval(in);
            approval.put("approval_id", String.valueOf(++lastId));
            approval.put("status", "created");
            approvals.put(in.getString("out_approval_id"), approval);
            return answer(0, "SUCCESS", idOf(approval, "approval_id"));
        }
        if ("/river/Approval/update".equals(path) || "/river/Approval/cancel".equals(path)) {
            JSONObject known = byApprovalId(in.getString("approval_id"));
            if (known == null) {
                return answer(ERR_APPROVAL_UNKNOWN, "审批单不存在", null);
            }
            if (path.endsWith("cancel")) {
                known.put("status", "cancelled");
                return answer(0, "SUCCESS", idOf(known, "approval_id"));
            }
            String problem = checkApproval(in, members);
            if (problem != null) {
                return answer(DidiStub.ERR_PARAM, problem, null);
            }
            known.putAll(approval(in));
            known.put("status", "updated");
            return answer(0, "SUCCESS", idOf(known, "approval_id"));
        }
        return null;
    }

    private String checkApproval(JSONObject in, Map<String, JSONObject> members) {
        if (in.getString("out_approval_id") == null || in.getString("business_trip_detail") == null) {
            return "审批单信息不完整";
        }
        JSONObject member = memberByPhone(members, in.getString("phone"));
        if (member == null) {
            return "员工不存在";
        }
        String regulations = member.getString("regulation_id");
        if (regulations == null || !("_" + regulations + "_").contains("_" + in.getString("regulation_id") + "_")) {
            return "员工不可使用该制度";
        }
        String budget = in.getString("budget_center_id");
        if (budget != null && byId(budgetCenters, "id", budget) == null) {
            return "预算中心不存在";
        }
        return null;
    }

    private JSONObject approval(JSONObject in) {
        JSONObject approval = kept(in, "out_approval_id", "phone", "regulation_id", "approval_type", "type",
                "budget_center_id", "reason");
        approval.put("business_trip_detail", JSON.parseObject(in.getString("business_trip_detail")));
        return approval;
    }

    private JSONObject byApprovalId(String approvalId) {
        return approvalId == null ? null : byId(approvals, "approval_id", approvalId);
    }

    private static JSONObject memberByPhone(Map<String, JSONObject> members, String phone) {
        return phone == null ? null : byId(members, "phone", phone);
    }

    private static JSONObject byId(Map<String, JSONObject> rows, String field, String value) {
        for (JSONObject row : rows.values()) {
            if (value.equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject kept(JSONObject in, String... fields) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        for (String field : fields) {
            if (in.get(field) != null) {
                o.put(field, in.get(field));
            }
        }
        return o;
    }

    private static JSONObject idOf(JSONObject row, String field) {
        JSONObject o = new JSONObject();
        o.put(field, row.getString(field));
        return o;
    }

    private static Reply answer(int errno, String errmsg, Object data) {
        return DidiStub.answer(errno, errmsg, data);
    }

    /**
     * This test view has no counterpart in the DiDi API: it copies the budget centres and
     * approvals kept in memory into the given object, in the order they were first added.
     */
    void state(JSONObject o) {
        o.put("budgetCenters", new JSONArray(new ArrayList<Object>(budgetCenters.values())));
        o.put("approvals", new JSONArray(new ArrayList<Object>(approvals.values())));
    }
}
