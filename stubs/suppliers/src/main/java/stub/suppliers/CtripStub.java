// Stand-in for the outside server Ctrip (corporate travel open API): tickets of an app (app key +
// secret), the employee sync (keeps the pushed employees) and the order search (held orders by
// order date range, paged). Every call past the ticket one checks the ticket.
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtripStub implements SupplierStub {

    static final int ERR_PARAM = 100;
    private static final int ERR_APP = 401;
    static final int ERR_TICKET = 402;
    private static final long TICKET_LIFE = 2 * 3600;

    /** appKey -> appSecurity */
    private final Map<String, String> apps = new LinkedHashMap<>();
    /** tickets, each of an appKey */
    private final Tokens tickets = new Tokens();
    /** EmployeeID -> employee */
    private final Map<String, JSONObject> employees = new LinkedHashMap<>();
    /** orders: OrderID, OrderDate (yyyy-MM-dd ...), ... */
    private List<JSONObject> orders;
    private final CtripCityPart cityPart = new CtripCityPart();
    private final CtripApprovalPart approvalPart = new CtripApprovalPart();

    @Override
    public void seed(JSONObject data) {
        for (JSONObject app : SupplierStub.rows(data, "apps")) {
            apps.put(app.getString("appKey"), app.getString("appSecurity"));
        }
        cityPart.seed(data);
        orders = SupplierStub.rows(data, "orders");
    }

    @Override
    public Reply handle(Request request) {
        JSONObject in = request.json();
        if ("/ticket".equals(request.path)) {
            String secret = apps.get(in.getString("appKey"));
            if (secret == null || !secret.equals(in.getString("appSecurity"))) {
                return answer(ERR_APP, "appKey或appSecurity错误", null);
            }
            return answer(0, "Success", tickets.issue(in.getString("appKey"), TICKET_LIFE));
        }
        // the order search carries the ticket at the top level, the other calls in "Auth"
        JSONObject auth = "/order/search".equals(request.path) ? in : in.getJSONObject("Auth");
        boolean valid = auth != null && tickets.valid(auth.getString("Ticket"), auth.getString("AppKey"));
        Reply cities = cityPart.handle(request.path, in, valid);
        if (cities != null) {
            return cities;
        }
        if (!valid) {
            return answer(ERR_TICKET, "Ticket无效或已过期", null);
        }
        Reply approvals = approvalPart.handle(request.path, in, apps.get(auth.getString("AppKey")));
        if (approvals != null) {
            return approvals;
        }
        if ("/employee/sync".equals(request.path)) {
            return syncEmployees(in.getJSONArray("Data"));
        }
        if ("/order/search".equals(request.path)) {
            return searchOrders(in);
        }
        return new Reply(404, "{\"Status\":{\"Success\":false,\"ErrorCode\":404,\"Message\":\"not found\"}}");
    }

    /** Every employee needs EmployeeID and Name; nothing is kept when one lacks them. */
    private Reply syncEmployees(JSONArray data) {
        if (data == null || data.isEmpty()) {
            return answer(ERR_PARAM, "Data为空", null);
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject employee = data.getJSONObject(i);
            if (employee == null || isBlank(employee.getString("EmployeeID")) || isBlank(employee.getString("Name"))) {
                return answer(ERR_PARAM, "第" + (i + 1) + "个员工缺少EmployeeID或Name", null);
            }
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject employee = data.getJSONObject(i);
            employees.put(employee.getString("EmployeeID"), employee);
        }
        return Reply.json(Reply.object("Status", status(0, "Success"), "Count", data.size()));
    }

    /** Orders whose OrderDate day lies in DateFrom..DateTo (inclusive), in held order; PageIndex from 1. */
    private Reply searchOrders(JSONObject in) {
        String from = day(in.getString("DateFrom"));
        String to = day(in.getString("DateTo"));
        int pageIndex = in.getIntValue("PageIndex");
        int pageSize = in.getIntValue("PageSize");
        if (from.isEmpty() || to.isEmpty() || pageIndex < 1 || pageSize < 1) {
            return answer(ERR_PARAM, "DateFrom、DateTo、PageIndex、PageSize必填", null);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject order : orders) {
            String date = day(order.getString("OrderDate"));
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                found.add(order);
            }
        }
        JSONObject data = Reply.object("Total", found.size(),
                "Orders", new JSONArray(new ArrayList<Object>(SupplierStub.page(found, (pageIndex - 1) * pageSize, pageSize))));
        return Reply.json(Reply.object("Status", status(0, "Success"), "Data", data));
    }

    private static String day(String text) {
        return text == null || text.length() < 10 ? "" : text.substring(0, 10);
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static JSONObject status(int errorCode, String message) {
        return Reply.object("Success", errorCode == 0, "ErrorCode", errorCode, "Message", message);
    }

    /** The answer: its Status, and the Ticket when one is given. */
    static Reply answer(int errorCode, String message, String ticket) {
        JSONObject o = Reply.object("Status", status(errorCode, message));
        if (ticket != null) {
            o.put("Ticket", ticket);
        }
        return Reply.json(o);
    }

    @Override
    public JSONObject state() {
        JSONObject o = Reply.object("ticketsIssued", tickets.issued(),
                "employees", new JSONArray(new ArrayList<Object>(employees.values())));
        approvalPart.state(o);
        return o;
    }
}
