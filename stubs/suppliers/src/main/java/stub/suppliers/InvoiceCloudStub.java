// Stand-in for the outside server "invoice cloud": access tokens of a client (client id / secret)
// and the attachments each client holds per bill number.
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class InvoiceCloudStub implements SupplierStub {

    private static final int EXPIRES_IN = 7200;

    /** client id -> {client_secret, attachments: {billNo: [attachment]}} */
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    /** access tokens, each of a client id */
    private final Tokens tokens = new Tokens();
    /** client id -> tokens issued to it */
    private final JSONObject issued = new JSONObject(new LinkedHashMap<String, Object>());
    private final JSONArray queries = new JSONArray();

    @Override
    public void seed(JSONObject data) {
        for (JSONObject client : SupplierStub.rows(data, "clients")) {
            clients.put(client.getString("client_id"), client);
        }
    }

    @Override
    public Reply handle(Request request) {
        JSONObject body = request.json();
        if ("/token".equals(request.path)) {
            String clientId = body.getString("client_id");
            JSONObject client = clients.get(clientId);
            if (client == null || !client.getString("client_secret").equals(body.getString("client_secret"))) {
                return answer("1001", "invalid client", null);
            }
            issued.put(clientId, issued.getIntValue(clientId) + 1);
            return answer("0000", "ok", Reply.object("access_token", tokens.issue(clientId, EXPIRES_IN), "expires_in", EXPIRES_IN));
        }
        if ("/attach/query".equals(request.path)) {
            String clientId = tokens.owner(request.params.get("access_token"));
            if (clientId == null) {
                return answer("1002", "invalid access_token", null);
            }
            JSONObject held = clients.get(clientId).getJSONObject("attachments");
            JSONArray attachments = held == null ? null : held.getJSONArray(body.getString("billNo"));
            queries.add(Reply.object("client_id", clientId, "billNo", body.getString("billNo"),
                    "found", attachments == null ? 0 : attachments.size()));
            return answer("0000", "ok", attachments == null ? new JSONArray() : attachments);
        }
        return new Reply(404, "{\"errcode\":\"404\",\"description\":\"no such path\"}");
    }

    @Override
    public JSONObject state() {
        return Reply.object("tokens", issued, "queries", queries);
    }

    private static Reply answer(String errcode, String description, Object data) {
        return Reply.json(Reply.object("errcode", errcode, "description", description, "data", data));
    }
}
