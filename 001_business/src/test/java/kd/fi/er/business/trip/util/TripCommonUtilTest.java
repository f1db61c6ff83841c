package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class TripCommonUtilTest {

    /** Records of the array are kept when the rows hold: and binds tighter than or, brackets group. */
    @Test
    public void filterRemovesRecordsThatFail() {
        JSONObject json = JSON.parseObject("{\"total\":4,\"list\":[{\"s\":\"A\",\"amt\":5},{\"s\":\"B\",\"amt\":50},"
                + "{\"s\":\"C\",\"amt\":500},{\"s\":\"A\",\"amt\":5000}]}");
        List<Map<String, String>> filters = new ArrayList<>();
        filters.add(row("(", "list.[].s", "=", "A", "or", null));
        filters.add(row(null, "list.[].s", "=", "B", "and", ")"));
        filters.add(row(null, "list.[].amt", "<", "1000", "and", null));
        filters.add(row(null, "total", ">=", "4", null, null));

        TripCommonUtil.filter(new HashMap<>(), filters, json);

        Assertions.assertEquals("[{\"s\":\"A\",\"amt\":5},{\"s\":\"B\",\"amt\":50}]", json.getJSONArray("list").toJSONString());
    }

    private static Map<String, String> row(String left, String field, String condition, String value, String logic,
                                           String right) {
        Map<String, String> row = new HashMap<>();
        row.put("leftbracket", left);
        row.put("field", field);
        row.put("condition", condition);
        row.put("value", value);
        row.put("logic", logic);
        row.put("rightbracket", right);
        return row;
    }
}
