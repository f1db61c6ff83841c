// Stand-in for the outside servers: one supplier's part of the stand-in HTTP server, and the
// pieces the parts share.
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface SupplierStub {

    /** Takes the supplier's seed data (the scenario's "suppliers.<name>" object). */
    void seed(JSONObject data);

    /** Answers one request; the request path is given without the supplier's prefix. */
    Reply handle(Request request);

    /** What the supplier holds now, for printing. */
    JSONObject state();

    /** The seed's rows under name (none when absent). */
    static List<JSONObject> rows(JSONObject data, String name) {
        JSONArray list = data.getJSONArray(name);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            rows.add(list.getJSONObject(i));
        }
        return rows;
    }

    /** At most size rows from index from on. */
    static List<JSONObject> page(List<JSONObject> rows, int from, int size) {
        int start = Math.min(from, rows.size());
        return new ArrayList<>(rows.subList(start, Math.min(start + size, rows.size())));
    }

    /** The text a signature is taken over: "k=v&..." of the parameters but sign, sorted by name, nulls left out. */
    static String signText(Map<String, ?> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return text.toString();
    }

    /** A time sent as epoch milliseconds (number or digits), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; else null. */
    static Date date(Object value) {
        if (value instanceof Number || value instanceof String && ((String) value).matches("\\d{10,}")) {
            return new Date(Long.parseLong(value.toString()));
        }
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return null;
        }
        String text = (String) value;
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
