// Stand-in for the outside server "invoice cloud": access tokens of a client (client id / secret)
// and the attachments each client holds per bill number.
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InvoiceCloudStub implements SupplierStub {

    /** client id -> {client_secret, attachments: {billNo: [attachment]}} */
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    /** access token -> client id */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final JSONArray queries = new JSONArray();

    @Override
    public void seed(JSONObject data) {
        JSONArray list = data.getJSONArray("clients");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject client = list.getJSONObject(i);
            clients.put(client.getString("client_id"), client);
        }
    }

    @Override
    public Reply handle(Request request) {
        JSONObject body = request.json();
        if ("/token".equals(request.path)) {
            JSONObject client = clients.get(body.getString("client_id"));
            if (client == null || !client.getString("client_secret").equals(body.getString("client_secret"))) {
                return answer("1001", "invalid client", null);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, body.getString("client_id"));
            JSONObject data = new JSONObject();
            data.put("access_token", token);
            data.put("expires_in", 7200);
            return answer("0000", "ok", data);
        }
        if ("/attach/query".equals(request.path)) {
            String clientId = tokens.get(request.params.get("access_token"));
            if (clientId == null) {
                return answer("1002", "invalid access_token", null);
            }
            JSONObject held = clients.get(clientId).getJSONObject("attachments");
            JSONArray attachments = held == null ? null : held.getJSONArray(body.getString("billNo"));
            JSONObject query = new JSONObject(new LinkedHashMap<>());
            query.put("client_id", clientId);
            query.put("billNo", body.getString("billNo"));
            query.put("found", attachments == null ? 0 : attachments.size());
            queries.add(query);
            return answer("0000", "ok", attachments == null ? new JSONArray() : attachments);
        }
        return new Reply(404, "{\"errcode\":\"404\",\"description\":\"no such path\"}");
    }

    @Override
    public JSONObject state() {
        JSONObject issued = new JSONObject(new LinkedHashMap<>());
        for (String clientId : tokens.values()) {
            issued.put(clientId, issued.getIntValue(clientId) + 1);
        }
        JSONObject state = new JSONObject(new LinkedHashMap<>());
        state.put("tokens", issued);
        state.put("queries", queries);
        return state;
    }

    private static Reply answer(String errcode, String description, Object data) {
        JSONObject reply = new JSONObject(new LinkedHashMap<>());
        reply.put("errcode", errcode);
        reply.put("description", description);
        reply.put("data", data);
        return Reply.json(reply);
    }
}
