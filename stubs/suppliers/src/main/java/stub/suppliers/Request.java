// Stand-in for the outside servers: an HTTP request as the supplier stand-ins see it.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class Request {
    /** path below the supplier prefix, e.g. "/river/Auth/authorize" */
    public final String path;
    /** query parameters, and for form posts also the form fields */
    public final Map<String, String> params;
    public final String body;

    public Request(String path, Map<String, String> params, String body) {
        this.path = path;
        this.params = params;
        this.body = body;
    }

    /** The body as JSON; an empty object when there is none or it is not JSON. */
    public JSONObject json() {
        try {
            JSONObject o = JSON.parseObject(body);
            return o == null ? new JSONObject() : o;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }
}
