// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.entity.property.TextProp;

/** Builds entity types from metadata/&lt;entity&gt;.json on the class path. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Unlike the platform, which builds entity types from its own deployed form metadata, this
     * stub builds each type only from a JSON file on the class path. Each type gets an id key
     * (text or long), the listed fields, and entries that each carry an id and a seq. A missing
     * file raises IllegalArgumentException. The built type is cached under the lower-cased entity
     * number, so a file changed after the first call is not read again.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            throw new IllegalArgumentException("entity number is null");
        }
        String key = entityNumber.toLowerCase();
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            JSONObject json = read(key);
            if (json == null) {
                throw new IllegalArgumentException("no metadata/" + key + ".json for entity " + entityNumber);
            }
            type = new MainEntityType(key);
            type.addProperty("text".equals(json.getString("pk")) ? new TextProp("id") : new LongProp("id"));
            addFields(type, json);
            TYPES.put(key, type);
        }
        return type;
    }

    /** True if metadata/&lt;entity&gt;.json exists. */
    public static boolean exists(String entityNumber) {
        return entityNumber != null && (TYPES.containsKey(entityNumber.toLowerCase())
                || Thread.currentThread().getContextClassLoader().getResource("metadata/" + entityNumber.toLowerCase() + ".json") != null);
    }

    private static JSONObject read(String key) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String name = field.getKey();
                if (type.getProperty(name) == null) {
                    type.addProperty(newProperty(type.getName(), name, String.valueOf(field.getValue())));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry.getKey());
                rowType.addProperty(new LongProp("id"));
                rowType.addProperty(new IntegerProp("seq"));
                addFields(rowType, (JSONObject) entry.getValue());
                type.addProperty(new EntryProp(entry.getKey(), rowType));
            }
        }
    }

    private static DynamicProperty newProperty(String owner, String name, String fieldType) {
        if (fieldType.startsWith("basedata:")) {
            return new BasedataProp(name, fieldType.substring("basedata:".length()));
        }
        if (fieldType.startsWith("mulbasedata:")) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.addProperty(new LongProp("id"));
            rowType.addProperty(new BasedataProp("fbasedataid", fieldType.substring("mulbasedata:".length())));
            return new MulBasedataProp(name, rowType);
        }
        switch (fieldType) {
            case "text":
                return new TextProp(name);
            case "combo":
                return new ComboProp(name);
            case "multilang":
                return new MultiLangTextProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "date":
                return new DateProp(name);
            default:
                throw new IllegalArgumentException("metadata of " + owner + ": field " + name + " has unknown type " + fieldType);
        }
    }
}
