// Stand-in for the outside servers: one supplier's part of the stand-in HTTP server.
package stub.suppliers;

import com.alibaba.fastjson.JSONObject;

public interface SupplierStub {

    /** Takes the supplier's seed data (the scenario's "suppliers.<name>" object). */
    void seed(JSONObject data);

    /** Answers one request; the request path is given without the supplier's prefix. */
    Reply handle(Request request);

    /** What the supplier holds now, for printing. */
    JSONObject state();
}
