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
import java.util.UUID;

public class CtripStub implements SupplierStub {

    static final int ERR_PARAM = 100;
    static final int ERR_APP = 401;
    static final int ERR_TICKET = 402;
    private static final long TICKET_LIFE = 2 * 3600 * 1000L;

    /** appKey -> appSecurity */
    private final Map<String, String> apps = new LinkedHashMap<>();
    /** ticket -> {appKey, expiry (ms)} */
    private final Map<String, Object[]> tickets = new LinkedHashMap<>();
    /** EmployeeID -> employee */
    private final Map<String, JSONObject> employees = new LinkedHashMap<>();
    /** orders: OrderID, OrderDate (yyyy-MM-dd ...), ... */
    private final List<JSONObject> orders = new ArrayList<>();
    private int issued;
    private final CtripCityPart cityPart = new CtripCityPart();
    private final CtripApprovalPart approvalPart = new CtripApprovalPart();

    @Override
    public void seed(JSONObject data) {
        JSONArray list = data.getJSONArray("apps");
        for (int i = 0; list != null && i < list.size(); i++) {
            apps.put(list.getJSONObject(i).getString("appKey"), list.getJSONObject(i).getString("appSecurity"));
        }
        cityPart.seed(data);
        list = data.getJSONArray("orders");
        for (int i = 0; list != null && i < list.size(); i++) {
            orders.add(list.getJSONObject(i));
        }
    }

    @Override
    public Reply handle(Request request) {
        JSONObject in = request.json();
        if ("/ticket".equals(request.path)) {
            String secret = apps.get(in.getString("appKey"));
            if (secret == null || !secret.equals(in.getString("appSecurity"))) {
                return answer(ERR_APP, "appKey或appSecurity错误", null);
            }
            issued++;
            String ticket = UUID.randomUUID().toString().replace("-", "");
            tickets.put(ticket, new Object[]{in.getString("appKey"), System.currentTimeMillis() + TICKET_LIFE});
            return answer(0, "Success", ticket);
        }
        Reply cities = cityPart.handle(request.path, in, this::validTicket);
        if (cities != null) {
            return cities;
        }
        Reply approvals = approvalPart.handle(request.path, in, this::validTicket, apps::get);
        if (approvals != null) {
            return approvals;
        }
        // the employee sync carries the ticket in "Auth", the order search at the top level
        boolean employeeSync = "/employee/sync".equals(request.path);
        JSONObject auth = employeeSync ? in.getJSONObject("Auth") : in;
        if (auth == null || !validTicket(auth.getString("AppKey"), auth.getString("Ticket"))) {
            return answer(ERR_TICKET, "Ticket无效或已过期", null);
        }
        if (employeeSync) {
            return syncEmployees(in.getJSONArray("Data"));
        }
        if ("/order/search".equals(request.path)) {
            return searchOrders(in);
        }
        return new Reply(404, "{\"Status\":{\"Success\":false,\"ErrorCode\":404,\"Message\":\"not found\"}}");
    }

    private boolean validTicket(String appKey, String ticket) {
        Object[] held = ticket == null ? null : tickets.get(ticket);
        return held != null && held[0].equals(appKey) && (Long) held[1] >= System.currentTimeMillis();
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
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("Status", status(0, "Success"));
        o.put("Count", data.size());
        return Reply.json(o);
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
        int start = Math.min((pageIndex - 1) * pageSize, found.size());
        int end = Math.min(start + pageSize, found.size());
        JSONObject data = new JSONObject(new LinkedHashMap<String, Object>());
        data.put("Total", found.size());
        data.put("Orders", new JSONArray(new ArrayList<Object>(found.subList(start, end))));
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("Status", status(0, "Success"));
        o.put("Data", data);
        return Reply.json(o);
    }

    private static String day(String text) {
        return text == null || text.length() < 10 ? "" : text.substring(0, 10);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static JSONObject status(int errorCode, String message) {
        JSONObject status = new JSONObject(new LinkedHashMap<String, Object>());
        status.put("Success", errorCode == 0);
        status.put("ErrorCode", errorCode);
        status.put("Message", message);
        return status;
    }

    private static Reply answer(int errorCode, String message, String ticket) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("Status", status(errorCode, message));
        if (ticket != null) {
            o.put("Ticket", ticket);
        }
        return Reply.json(o);
    }

    @Override
    public JSONObject state() {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("ticketsIssued", issued);
        o.put("employees", new JSONArray(new ArrayList<Object>(employees.values())));
        approvalPart.state(o);
        return o;
    }
}
