package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class JsonHelperTest {

    /** Configured paths are normalised; a record's fields take its indexes; the next record is found. */
    @Test
    public void keyRules() {
        Assertions.assertEquals("data.records.[0].id", JsonHelper.getZeroKey("data.records[].id"));
        Assertions.assertEquals("data.records.[0].id", JsonHelper.getZeroKey("data.records.[*].id"));
        Assertions.assertEquals("data.records.[].id", JsonHelper.getPatch("data.records.[3].id", ""));
        Assertions.assertEquals("data.records.[3].amt", JsonHelper.getJkey("data.records", "data.records.[3].id", "data.records.[].amt"));
        Assertions.assertEquals("data.total", JsonHelper.getJkey("data.records", "data.records.[3].id", "data.total"));
        Assertions.assertEquals("data.[2].name", JsonHelper.getKey("data.[", 2, "data.[].name"));
        Assertions.assertEquals("auth.ticket", JsonHelper.getKey("data.[", 2, "auth.ticket"));
        Assertions.assertEquals("name", JsonHelper.getKey("", 2, "name"));

        Map<String, Object> flat = new LinkedHashMap<>();
        JsonHelper.convertJsonToMap(JSONObject.parseObject("{\"a\":[{\"b\":[{\"id\":1},{\"id\":2}]},{\"b\":[{\"id\":3}]}]}"), "", flat);
        String template = JsonHelper.getPatch("a.[0].b.[0].id", "");
        Assertions.assertEquals("a.[0].b.[1].id", JsonHelper.getAddKey("a.[0].b.[0].id", flat, template));
        Assertions.assertEquals("a.[1].b.[0].id", JsonHelper.getAddKey("a.[0].b.[1].id", flat, template));
        Assertions.assertNull(JsonHelper.getAddKey("a.[1].b.[0].id", flat, template));
    }
}
