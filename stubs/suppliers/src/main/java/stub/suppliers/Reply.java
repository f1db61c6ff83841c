// Stand-in for the outside servers: an HTTP answer.
package stub.suppliers;

import com.alibaba.fastjson.JSON;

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
}
