package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Flattened JSON keys: object keys joined with ".", array elements as ".[n]", e.g.
 * {"data":{"records":[{"id":1}]}} gives "data.records.[0].id".
 */
public class JsonHelper {

    private static final String INDEX = "\\.?\\[[^\\]]*\\]";

    /**
     * Puts every leaf of a JSON object, map, list or JSON text into out, in document order.
     */
    public static void convertJsonToMap(Object json, String prefix, Map<String, Object> out) {
        if (null == json) {
            return;
        }
        if (json instanceof String) {
            json = JSON.parse((String) json);
        }
        flatten(json, prefix, out);
    }

    private static void flatten(Object value, String prefix, Map<String, Object> out) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                flatten(entry.getValue(), join(prefix, String.valueOf(entry.getKey())), out);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                flatten(list.get(i), join(prefix, "[" + i + "]"), out);
            }
        } else {
            out.put(prefix, value);
        }
    }

    private static String join(String prefix, String key) {
        return null == prefix || prefix.isEmpty() ? key : prefix + "." + key;
    }

    /**
     * Builds the nested JSON of flattened keys (plain keys and dotted keys too).
     */
    public static JSONObject convertMapToJson(Map<String, Object> flat) {
        JSONObject root = new JSONObject(true);
        for (Map.Entry<String, Object> entry : flat.entrySet()) {
            String[] segments = entry.getKey().split("\\.");
            Object container = root;
            for (int i = 0; i < segments.length; i++) {
                boolean last = i == segments.length - 1;
                Object child = last ? entry.getValue()
                        : isIndex(segments[i + 1]) ? new JSONArray() : new JSONObject(true);
                container = put(container, segments[i], child, last);
            }
        }
        return root;
    }

    /** Puts child under segment unless a container is already there; returns what is there now. */
    private static Object put(Object container, String segment, Object child, boolean last) {
        if (container instanceof JSONArray && isIndex(segment)) {
            JSONArray array = (JSONArray) container;
            int index = Integer.parseInt(segment.substring(1, segment.length() - 1));
            while (array.size() <= index) {
                array.add(null);
            }
            if (last || null == array.get(index)) {
                array.set(index, child);
            }
            return array.get(index);
        }
        JSONObject object = (JSONObject) container;
        if (last || !object.containsKey(segment) || null == object.get(segment)) {
            object.put(segment, child);
        }
        return object.get(segment);
    }

    private static boolean isIndex(String segment) {
        return segment.startsWith("[") && segment.endsWith("]");
    }

    /**
     * Each [], [*] or [n] of a configured path becomes ".[0]", e.g. data.records[].id gives
     * data.records.[0].id.
     */
    public static String getZeroKey(String path) {
        if (null == path) {
            return null;
        }
        String key = path.trim().replaceAll(INDEX, ".[0]");
        return key.startsWith(".") ? key.substring(1) : key;
    }

    /**
     * The key with every index replaced by fill, e.g. data.records.[3].id gives data.records.[].id.
     */
    public static String getPatch(String key, String fill) {
        return key.replaceAll("\\[[^\\]]*\\]", "[" + fill + "]");
    }

    /**
     * The next key after currentKey (document order) that has the template's form; null at the end.
     */
    public static String getAddKey(String currentKey, Map<String, Object> flat, String template) {
        boolean found = false;
        for (String key : flat.keySet()) {
            if (found && template.equals(getPatch(key, ""))) {
                return key;
            }
            if (key.equals(currentKey)) {
                found = true;
            }
        }
        return null;
    }

    /**
     * Path of field in the current record: as far as field follows currentPkey, its indexes are
     * those of currentPkey, e.g. (data.records, data.records.[3].id, data.records.[].amt) gives
     * data.records.[3].amt. A field outside the record stays as it is.
     */
    public static String getJkey(String lastkey, String currentPkey, String field) {
        String key = getZeroKey(field);
        if (null == key || null == lastkey || lastkey.isEmpty()) {
            return key;
        }
        String[] fieldSegments = key.split("\\.");
        String[] pkeySegments = currentPkey.split("\\.");
        List<String> segments = new ArrayList<>(fieldSegments.length);
        boolean follows = true;
        for (int i = 0; i < fieldSegments.length; i++) {
            follows = follows && i < pkeySegments.length && (fieldSegments[i].equals(pkeySegments[i])
                    || isIndex(fieldSegments[i]) && isIndex(pkeySegments[i]));
            segments.add(follows ? pkeySegments[i] : fieldSegments[i]);
        }
        return String.join(".", segments);
    }

    /**
     * Push side: lastkey is the record array up to ".[" (e.g. "data.["); a key in that array gets
     * index i (data.[].name gives data.[i].name). Other keys stay as they are.
     */
    public static String getKey(String lastkey, int i, String key) {
        String zeroKey = getZeroKey(key);
        if (null == lastkey || lastkey.isEmpty() || !zeroKey.startsWith(lastkey)) {
            return zeroKey;
        }
        return lastkey + i + zeroKey.substring(zeroKey.indexOf(']', lastkey.length()));
    }
}
