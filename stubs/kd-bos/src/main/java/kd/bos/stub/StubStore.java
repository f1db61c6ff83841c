// Stand-in for the platform API, written from the project's calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/** The in-memory store behind the data services: rows per entity, kept as detached copies. */
public class StubStore {

    private static final long FIRST_ID = 1000000L;

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    public static synchronized void reset() {
        TABLES.clear();
        NEXT_ID.set(FIRST_ID);
        AppCache.clearAll();
        DB.reset();
    }

    public static synchronized void seed(JSONObject data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            JSONArray rows = (JSONArray) entry.getValue();
            if (!EntityMetadataCache.exists(entry.getKey())) {
                for (int i = 0; i < rows.size(); i++) {
                    DB.insertRow(entry.getKey(), rows.getJSONObject(i));
                }
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entry.getKey());
            List<DynamicObject> objects = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                objects.add(fromJson(type, rows.getJSONObject(i)));
            }
            save(objects.toArray(new DynamicObject[0]));
        }
    }

    public static synchronized DynamicObjectCollection rows(String entity) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        rows.addAll(load(entity, null, null));
        return rows;
    }

    public static synchronized JSONArray dump(String entity) {
        if (!EntityMetadataCache.exists(entity)) {
            return DB.dumpTable(entity);
        }
        JSONArray rows = new JSONArray();
        for (DynamicObject row : table(entity).values()) {
            rows.add(toJson(row));
        }
        return rows;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = obj.stubRaw(property instanceof BasedataProp ? name + "_id" : name);
            if (property instanceof MulBasedataProp) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add(row.stubRaw("fbasedataid_id"));
                }
                value = ids;
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = formatDate((Date) value);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                json.put(name, value);
            }
        }
        return json;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject row = table(entity).get(normalisePk(entity, pk));
        return row == null ? null : row.stubCopy();
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = row.stubCopy();
            if (matches(copy, filters)) {
                result.add(copy);
            }
        }
        sort(result, orderBy);
        return result;
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            String entity = obj.getDynamicObjectType().getName();
            assignIds(obj);
            table(entity).put(normalisePk(entity, obj.getPkValue()), obj.stubCopy());
        }
    }

    /** Writes the values set on each object onto the stored row with its pk; absent rows are skipped. */
    public static synchronized void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            String entity = obj.getDynamicObjectType().getName();
            Object pk = normalisePk(entity, obj.getPkValue());
            DynamicObject stored = table(entity).get(pk);
            if (stored != null) {
                assignIds(obj);
                stored.stubMerge(obj);
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : load(entity, filters, null)) {
            table(entity).remove(normalisePk(entity, row.getPkValue()));
            count++;
        }
        return count;
    }

    /** Plain rows of the selected fields ("a.b as c" gives key c), one per row of a selected entry. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        String entryName = null;
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            columns.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
            String head = path.split("\\.")[0];
            if (entryName == null && type.getProperty(head) instanceof EntryProp) {
                entryName = type.getProperty(head).getName();
            }
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : load(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryName != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entryName));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Object[] line = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    String path = columns.get(i)[0];
                    List<Object> found;
                    if (entryName != null && path.toLowerCase().startsWith(entryName.toLowerCase())
                            && (path.length() == entryName.length() || path.charAt(entryName.length()) == '.')) {
                        String rest = path.length() == entryName.length() ? "id" : path.substring(entryName.length() + 1);
                        found = entryRow == null ? Collections.singletonList(null) : pathValues(entryRow, rest);
                    } else {
                        found = pathValues(row, path);
                    }
                    line[i] = found.isEmpty() ? null : found.get(0);
                }
                values.add(line);
            }
        }
        // Each column's type comes from its first non-null value, and a column whose values are
        // all null becomes text; the platform's query takes column types from the entity's
        // metadata instead.
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (int i = 0; i < columns.size(); i++) {
            Object sample = null;
            for (Object[] line : values) {
                sample = sample == null ? line[i] : sample;
            }
            String name = columns.get(i)[1];
            rowType.addProperty(sample instanceof BigDecimal ? new DecimalProp(name) : sample instanceof Long ? new LongProp(name)
                    : sample instanceof Integer ? new IntegerProp(name) : sample instanceof Boolean ? new BooleanProp(name)
                    : sample instanceof Date ? new DateTimeProp(name) : new TextProp(name));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] line : values) {
            DynamicObject plain = new DynamicObject(rowType);
            for (int i = 0; i < columns.size(); i++) {
                plain.set(columns.get(i)[1], line[i]);
            }
            result.add(plain);
        }
        return result;
    }

    public static long[] genIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    /** Copy of all rows, for a transaction to restore. */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> entry : TABLES.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : entry.getValue().entrySet()) {
                rows.put(row.getKey(), row.getValue().stubCopy());
            }
            copy.put(entry.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    /** The pk a base data property keeps for a value (an object, or its id). */
    public static Object refPk(BasedataProp property, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return normalisePk(property.getBaseEntityId(), value);
    }

    /** Values at a property path; a path through an entry gives one value per row. */
    public static List<Object> pathValues(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        walk(row, path.trim().split("\\."), 0, out);
        return out;
    }

    private static void walk(Object current, String[] segments, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                boolean mulBasedata = row.getDynamicObjectType().getProperty("fbasedataid") instanceof BasedataProp;
                if (mulBasedata && (index == segments.length || !row.containsProperty(segments[index]))) {
                    walk(index == segments.length ? row.stubRaw("fbasedataid_id") : row.getDynamicObject("fbasedataid"), segments, index, out);
                } else {
                    walk(row, segments, index, out);
                }
            }
            return;
        }
        if (index == segments.length || current == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        IDataEntityProperty property = obj.getDynamicObjectType().getProperty(segments[index]);
        if (property instanceof BasedataProp && (index + 1 == segments.length
                || index + 2 == segments.length && "id".equalsIgnoreCase(segments[index + 1]))) {
            out.add(obj.stubRaw(property.getName() + "_id"));
            return;
        }
        StringBuilder rest = new StringBuilder(segments[index]);
        for (int i = index + 1; i < segments.length; i++) {
            rest.append('.').append(segments[i]);
        }
        if (index < segments.length - 1 && obj.containsProperty(rest.toString())) {
            walk(obj.get(rest.toString()), segments, segments.length, out);
        } else {
            walk(obj.get(segments[index]), segments, index + 1, out);
        }
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String path = words[0];
            Comparator<DynamicObject> next = new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    Object x = first(pathValues(a, path));
                    Object y = first(pathValues(b, path));
                    return x == null ? (y == null ? 0 : -1) : y == null ? 1 : compareValues(x, y);
                }
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            if (obj.getDynamicObjectType().getProperty("id") instanceof TextProp) {
                throw new IllegalArgumentException(obj.getDynamicObjectType().getName() + ": a row needs its text pk");
            }
            obj.set("id", NEXT_ID.getAndIncrement());
        } else if (pk instanceof Long) {
            seen((Long) pk);
        }
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    assignIds(row);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                }
            }
        }
    }

    private static void seen(long id) {
        long next;
        while ((next = NEXT_ID.get()) <= id) {
            NEXT_ID.compareAndSet(next, id + 1);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property instanceof EntryProp) {
                JSONArray rows = (JSONArray) field.getValue();
                DynamicObjectCollection collection = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    collection.add(fromJson(collection.getDynamicObjectType(), rows.getJSONObject(i)));
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection collection = obj.getDynamicObjectCollection(property.getName());
                for (Object id : (JSONArray) field.getValue()) {
                    collection.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static Object normalisePk(String entity, Object pk) {
        if (pk == null || pk instanceof DynamicObject) {
            return pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : null;
        }
        if (EntityMetadataCache.exists(entity) && EntityMetadataCache.getDataEntityType(entity).getProperty("id") instanceof TextProp) {
            return pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** Equality as a filter sees it: booleans, numbers and dates by value, the rest as text. */
    public static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            try {
                return compareValues(a, b) == 0;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    public static int compareValues(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : parseDate(b.toString());
            return x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd". */
    public static Date parseDate(String text) {
        String value = text.trim();
        String pattern = value.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : value.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
