// Stand-in for the outside servers: an HTTP request as the supplier stand-ins see it.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class Request {
    public final String method;
    /** path below the supplier prefix, e.g. "/river/Login/getAccessToken" */
    public final String path;
    /** query parameters, and for form posts also the form fields */
    public final Map<String, String> params;
    public final Map<String, String> headers;
    public final String body;

    public Request(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.headers = headers;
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

    public String header(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
