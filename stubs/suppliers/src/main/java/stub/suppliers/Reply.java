// Stand-in for the outside servers: an HTTP answer.
package stub.suppliers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;

public class Reply {
    public final int status;
    public final String body;

    public Reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static Reply json(Object o) {
        return new Reply(200, JSON.toJSONString(o));
    }

    /** An object of the given names and values, in that order. */
    static JSONObject object(Object... namesAndValues) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return o;
    }
}
