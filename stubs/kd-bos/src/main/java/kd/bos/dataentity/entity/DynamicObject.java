// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.StubStore;

/**
 * One row of an entity. Property names match case-insensitively. A base data property x keeps
 * the referenced pk under the companion name x_id; a row loaded from the store holds only that
 * pk and reads the referenced object from the store when x is first read.
 */
public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final Set<String> changed = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                values.put(name, new DynamicObjectCollection(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType()));
            } else if (property instanceof DecimalProp) {
                values.put(name, BigDecimal.ZERO);
            } else if (property instanceof LongProp) {
                values.put(name, 0L);
            } else if (property instanceof IntegerProp) {
                values.put(name, 0);
            } else if (property instanceof BooleanProp) {
                values.put(name, Boolean.FALSE);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return key(name) != null;
    }

    public Object get(String name) {
        String key = key(name);
        if (key == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                DynamicObject next = getDynamicObject(name.substring(0, dot));
                return next == null ? null : next.get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        IDataEntityProperty property = type.getProperty(key);
        if (property instanceof BasedataProp && values.get(key) == null && values.get(key + "_id") != null) {
            DynamicObject referenced = StubStore.find(((BasedataProp) property).getBaseEntityId(), values.get(key + "_id"));
            values.put(key, referenced);
            return referenced;
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        String key = key(name);
        if (key == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        changed.add(key);
        IDataEntityProperty property = type.getProperty(key);
        if (property == null) {
            String baseKey = key.substring(0, key.length() - 3);
            Object pk = StubStore.refPk((BasedataProp) type.getProperty(baseKey), value);
            Object current = values.get(baseKey);
            if (!(current instanceof DynamicObject && Objects.equals(((DynamicObject) current).getPkValue(), pk))) {
                values.put(baseKey, null);
            }
            values.put(key, pk);
            changed.add(baseKey);
        } else if (property instanceof BasedataProp) {
            values.put(key, value);
            values.put(key + "_id", StubStore.refPk((BasedataProp) property, value));
            changed.add(key + "_id");
        } else if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (rows != value) {
                rows.clear();
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
        } else {
            values.put(key, convert(property, value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return StubStore.formatDate((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return StubStore.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value.toString().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        return StubStore.parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String key = key(name);
        if (value != null && key != null && type.getProperty(key) instanceof BasedataProp) {
            return StubStore.find(((BasedataProp) type.getProperty(key)).getBaseEntityId(), value);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /** Stand-in internal: the stored value without reading references. */
    public Object stubRaw(String name) {
        return values.get(key(name));
    }

    /** Stand-in internal: a deep copy that holds references as pks only (as stored). */
    public DynamicObject stubCopy() {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            copy.copyValue(this, property.getName());
        }
        return copy;
    }

    /** Stand-in internal: takes the values set on another object of the same type (update). */
    public void stubMerge(DynamicObject from) {
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            if (from.changed.contains(key) || from.changed.contains(key + "_id")
                    || property instanceof DynamicCollectionProperty && !((Collection<?>) from.values.get(key)).isEmpty()) {
                copyValue(from, key);
            }
        }
    }

    private void copyValue(DynamicObject from, String key) {
        IDataEntityProperty property = type.getProperty(key);
        Object value = from.values.get(key);
        if (property instanceof BasedataProp) {
            values.put(key, null);
            values.put(key + "_id", from.values.get(key + "_id"));
        } else if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            rows.clear();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.stubCopy());
            }
        } else {
            values.put(key, value instanceof Date ? new Date(((Date) value).getTime()) : value);
        }
    }

    private String key(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return property.getName();
        }
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof BasedataProp) {
                return property.getName() + "_id";
            }
        }
        return null;
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (property instanceof BooleanProp) {
                return value instanceof Boolean ? value : StubStore.toBoolean(value);
            }
            if (property instanceof DecimalProp && !(value instanceof BigDecimal)) {
                return value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
            }
            if (property instanceof LongProp && !(value instanceof Long)) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            }
            if (property instanceof IntegerProp && !(value instanceof Integer)) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            }
            if (property instanceof DateTimeProp && value instanceof String) {
                return ((String) value).trim().isEmpty() ? null : StubStore.parseDate((String) value);
            }
            if (property instanceof TextProp && !(value instanceof String)) {
                if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
                return value instanceof Date ? StubStore.formatDate((Date) value) : value.toString();
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    /** fastjson writes the flat form of StubStore.toJson. */
    @Override
    public String toJSONString() {
        return StubStore.toJson(this).toJSONString();
    }

    @Override
    public String toString() {
        return type.getName() + StubStore.toJson(this).toJSONString();
    }
}
