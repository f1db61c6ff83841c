// Stand-in for the outside server Ctrip (corporate travel open API), the part CtripStub hands on:
// the budget push (checks each budget's sign with the app's secret) and the trip-request approval
// push (passengers, cities, dates and limits per product), both behind the ticket in "Auth".
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class CtripApprovalPart {

    private static final int ERR_SIGN = 403;
    private static final String[] DETAILS = {"FlightEndorsementDetails", "HotelEndorsementDetails",
            "CarEndorsementDetails", "TrainEndorsementDetails"};
    private static final String[][] DATE_PAIRS = {{"DepartBeginDate", "DepartEndDate"}, {"CheckInDate", "CheckOutDate"}};

    /** BudgetNo -> budget */
    private final Map<String, JSONObject> budgets = new LinkedHashMap<>();
    /** ApprovalNumber -> approval */
    private final Map<String, JSONObject> approvals = new LinkedHashMap<>();

    /** The answer to a call with a valid ticket of the app with that secret, or null when the path is not one of this part's. */
    Reply handle(String path, JSONObject in, String secret) {
        if ("/budget/push".equals(path)) {
            return pushBudgets(in.getJSONArray("Budgets"), secret);
        }
        return "/approval/push".equals(path) ? pushApproval(in) : null;
    }

    /** Sign = sha1(BudgetNo + "543" + Amount + sha1(appSecurity)); nothing is kept when one is wrong. */
    private Reply pushBudgets(JSONArray list, String secret) {
        if (list == null || list.isEmpty()) {
            return answer(CtripStub.ERR_PARAM, "Budgets为空");
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject budget = list.getJSONObject(i);
            String sign = DigestUtils.sha1Hex(budget.getString("BudgetNo") + "543" + budget.getString("Amount")
                    + DigestUtils.sha1Hex(secret));
            if (budget.getString("BudgetNo") == null || budget.getString("Amount") == null || !sign.equals(budget.getString("Sign"))) {
                return answer(ERR_SIGN, "预算签名错误：" + budget.getString("BudgetNo"));
            }
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject budget = new JSONObject(new LinkedHashMap<String, Object>(list.getJSONObject(i)));
            budget.remove("Sign");
            budgets.put(budget.getString("BudgetNo"), budget);
        }
        return answer(0, "Success");
    }

    /** Status "1" keeps (or replaces) the approval, "0" cancels it; dates come as epoch ms. */
    private Reply pushApproval(JSONObject in) {
        String number = in.getString("ApprovalNumber");
        if (CtripStub.isBlank(number) || CtripStub.isBlank(in.getString("EmployeeID"))) {
            return answer(CtripStub.ERR_PARAM, "ApprovalNumber、EmployeeID必填");
        }
        if ("0".equals(in.getString("Status"))) {
            JSONObject held = approvals.get(number);
            if (held == null) {
                return answer(CtripStub.ERR_PARAM, "审批单不存在：" + number);
            }
            held.put("Status", "0");
            return answer(0, "Success");
        }
        if (!"1".equals(in.getString("Status"))) {
            return answer(CtripStub.ERR_PARAM, "Status错误");
        }
        JSONObject approval = new JSONObject(new LinkedHashMap<String, Object>(in));
        approval.remove("Auth");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (String name : DETAILS) {
            JSONArray details = in.getJSONArray(name);
            for (int i = 0; details != null && i < details.size(); i++) {
                JSONObject detail = details.getJSONObject(i);
                JSONArray passengers = detail.getJSONArray("PassengerList");
                if (passengers == null || passengers.isEmpty()) {
                    return answer(CtripStub.ERR_PARAM, name + "缺少出行人");
                }
                for (int p = 0; p < passengers.size(); p++) {
                    if (CtripStub.isBlank(passengers.getJSONObject(p).getString("Name")) && CtripStub.isBlank(passengers.getJSONObject(p).getString("EID"))) {
                        return answer(CtripStub.ERR_PARAM, name + "出行人缺少Name或EID");
                    }
                }
                for (String[] pair : DATE_PAIRS) {
                    if (!detail.containsKey(pair[0])) {
                        continue;
                    }
                    Date begin = new Date(detail.getLongValue(pair[0]));
                    Date end = new Date(detail.getLongValue(pair[1]));
                    if (begin.after(end)) {
                        return answer(CtripStub.ERR_PARAM, name + "日期错误");
                    }
                    detail.put(pair[0], format.format(begin));
                    detail.put(pair[1], format.format(end));
                }
            }
        }
        approvals.put(number, approval);
        return answer(0, "Success");
    }

    private static Reply answer(int errorCode, String message) {
        return CtripStub.answer(errorCode, message, null);
    }

    /**
     * This test view has no counterpart in the Ctrip API: it copies the budgets kept by BudgetNo
     * (without their Sign) and the approvals kept by ApprovalNumber (without Auth) into the given
     * object.
     */
    void state(JSONObject into) {
        into.put("budgets", new JSONObject(new LinkedHashMap<String, Object>(budgets)));
        into.put("approvals", new JSONObject(new LinkedHashMap<String, Object>(approvals)));
    }
}
