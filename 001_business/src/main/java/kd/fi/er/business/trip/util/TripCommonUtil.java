/*
 * Shared helpers for trip sync runs: executing enabled field mappings by reflection, building and
 * taking a distributed run lock, filtering synced JSON by a user-built condition list, resolving
 * dotted field paths against bill metadata and values, handling dates, and reading supplier and
 * control settings. invoke puts each mapping header into the run params as "fieldmap", which
 * getSyncLockKey and getFieldmap later read back. filter hands each record to evaluate, which
 * turns the rows into a token list that or, and and operand parse recursively with one shared
 * cursor; findArrays and valueOf walk the JSON paths.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TripCommonUtil {

    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

    /**
     * Entity of the mapping headers that invoke loads.
     */
    public static final String FIELD_MAPPING = "er_trip_fieldmapping";

    /**
     * Properties never copied onto a stored record when a synced record updates it.
     */
    public static final Collection<String> NotCopyField = new HashSet<>(Arrays.asList(
            "id", "creator", "createtime", "billstatus", "isconfirm", "noticetimes", "isreconciliation"));

    /**
     * convertToDate tries these in order and takes the first pattern that consumes the whole text.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    /**
     * Runs every enabled field mapping that matches the non-null arguments: a new instance of its
     * invokeclass gets execute(params + fieldmap). One {success, data, message} per mapping; null
     * when none matches.
     */
    public static List<Map<String, Object>> invoke(String serverNumber, String functionNumber, String synctype,
                                                   String fieldmapNumber, Map<String, Object> params) {
        // enable is always required; each non-null argument adds one more equality condition, and
        // a null one leaves that column open.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (null != serverNumber) {
            filters.add(new QFilter("server.number", "=", serverNumber));
        }
        if (null != functionNumber) {
            filters.add(new QFilter("function.number", "=", functionNumber));
        }
        if (null != synctype) {
            filters.add(new QFilter("synctype", "=", synctype));
        }
        if (null != fieldmapNumber) {
            filters.add(new QFilter("number", "=", fieldmapNumber));
        }
        DynamicObject[] fieldmaps = ErOrm.load(FIELD_MAPPING, filters.toArray(new QFilter[0]));
        // No match returns null rather than an empty list, so callers must check for null.
        if (fieldmaps.length == 0) {
            logger.info("商旅集成,未找到字段映射:{},{},{},{}", serverNumber, functionNumber, synctype,
                fieldmapNumber);
            return null;
        }
        List<Map<String, Object>> results = new ArrayList<>(fieldmaps.length);
        for (DynamicObject fieldmap : fieldmaps) {
            Map<String, Object> result = new HashMap<>(4);
            // A fresh copy per mapping keeps the fieldmap entry out of the caller's map and out of
            // other mappings' runs; null params start from an empty map.
            Map<String, Object> runParams = null == params ? new HashMap<>() : new HashMap<>(params);
            runParams.put("fieldmap", fieldmap);
            try {
                // invokeclass needs a public no-arg constructor; a new instance is made for each
                // mapping, so no instance state carries over between runs.
                Object invoke = Class.forName(fieldmap.getString("invokeclass").trim()).getDeclaredConstructor()
                        .newInstance();
                // Any public execute(Map) qualifies, inherited ones included, such as the one that
                // subclasses of InPutFunctionTemp or AbstractDailyVehicleBillInvoke get.
                Object data = invoke.getClass().getMethod("execute", Map.class).invoke(invoke, runParams);
                result.put("success", Boolean.TRUE);
                result.put("data", data);
            } catch (Exception e) {
                // Unwrapped so the log and the message show the plug-in's own exception; the loop
                // goes on, so one failing mapping does not stop the others.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                logger.error("商旅集成,字段映射执行失败:" + fieldmap.getString("number"), cause);
                result.put("success", Boolean.FALSE);
                result.put("message", ThrowableHelper.toString(cause));
            }
            // Results follow the order in which the mappings were loaded.
            results.add(result);
        }
        return results;
    }

    /**
     * Key of the distributed lock of a run; null (no lock) without a mapping, for a test run
     * (test_data) and for functions listed in the setting trip_nolock_form.
     */
    public static String getSyncLockKey(Map<String, Object> params, String type) {
        // fieldmap is the entry that invoke puts into each run's params.
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        // Any non-null test_data value skips locking.
        if (null == fieldmap || null != params.get("test_data")) {
            return null;
        }
        DynamicObject function = fieldmap.getDynamicObject("function");
        String nolockForms = TripSyncConfigUtil.getTripsyncSettingByKey(TripSyncConfigUtil.TRIP_NOLOCK_FORM);
        // Spaces are removed before splitting, e.g. the setting "A, B" lists A and B; the function
        // number must match an item exactly.
        if (null != function && StringUtils.isNotBlank(nolockForms)
                && Arrays.asList(nolockForms.replace(" ", "").split(",")).contains(function.getString("number"))) {
            return null;
        }
        DynamicObject server = fieldmap.getDynamicObject("server");
        // Example: type IN, server S01 and mapping M01 give TRIP_SYNC_LOCK_IN_S01_M01; a mapping
        // without a server gives TRIP_SYNC_LOCK_IN__M01.
        return "TRIP_SYNC_LOCK_" + type + "_" + (null == server ? "" : server.getString("number")) + "_"
                + fieldmap.getString("number");
    }

    /**
     * Takes the lock key for 1800 seconds unless a run holds it; false when one does. The check and
     * the put are one step on this server, so of two runs that start together only one takes it.
     * The expiry keeps the key from blocking later runs forever if its run dies before releasing it.
     */
    public static synchronized boolean takeSyncLock(DistributeSessionlessCache cache, String key) {
        if (null != cache.get(key)) {
            return false;
        }
        // The stored value is the key itself; only the presence of the entry is checked.
        cache.put(key, key, 1800);
        return true;
    }

    /**
     * JSON path of the enabled primary-key row (mapsourcefieldext when set); the last one wins.
     */
    public static String getPkeyByMapsource(DynamicObjectCollection fieldmapentry) {
        // The loop never stops early, so with two enabled primary-key rows the later one is
        // returned; none gives null.
        String primarykey = null;
        for (DynamicObject row : fieldmapentry) {
            if ("1".equals(row.getString("mapstatus")) && row.getBoolean("mapprimarykey")) {
                // An empty mapsourcefieldext falls back to mapsourcefield.
                primarykey = StringUtils.isNotEmpty(row.getString("mapsourcefieldext"))
                        ? row.getString("mapsourcefieldext") : row.getString("mapsourcefield");
            }
        }
        return primarykey;
    }

    /**
     * Keeps in json only the records for which the filter rows (leftbracket, field, condition,
     * value, rightbracket, logic joining a row to the next) hold. A record is the array element
     * that holds a field, or the whole object when no field lies in an array (then a false
     * expression clears it).
     */
    public static void filter(Map<String, Object> flatMap, List<Map<String, String>> filters, JSONObject json) {
        // With no filter rows json is left unchanged.
        if (null == filters || filters.isEmpty()) {
            return;
        }
        String arrayPath = null;
        // Only the first field that passes through an array decides the record level, e.g.
        // data.orders.[0].amount gives arrayPath data.orders; fields under other arrays are then
        // read from the whole json.
        for (Map<String, String> filter : filters) {
            String field = JsonHelper.getZeroKey(filter.get("field"));
            if (null != field && field.contains(".[")) {
                arrayPath = field.substring(0, field.lastIndexOf(".["));
                break;
            }
        }
        if (null == arrayPath) {
            // Without an array path the expression is evaluated once, over the whole json.
            if (!evaluate(filters, json, null, null)) {
                json.clear();
            }
            return;
        }
        // findArrays returns every array found at that path, so records in several nested arrays
        // are all filtered.
        for (JSONArray array : findArrays(json, arrayPath.split("\\."), 0)) {
            // Walking backwards lets remove(i) happen without shifting elements not yet checked.
            for (int i = array.size() - 1; i >= 0; i--) {
                // Fields starting with arrayPath.[0]. are read from element i, e.g.
                // data.orders.[0].amount reads the amount of the current order.
                if (!evaluate(filters, json, array.get(i), arrayPath + ".[0].")) {
                    array.remove(i);
                }
            }
        }
    }

    /**
     * Collects the arrays reached by following segments from node: a "[..]" segment on an array
     * fans out to every element whatever index it names, a key segment on an object descends, and
     * any other case yields nothing. Example: data.[0].items gives the items array of every
     * element of data.
     */
    private static List<JSONArray> findArrays(Object node, String[] segments, int index) {
        List<JSONArray> arrays = new ArrayList<>();
        if (index == segments.length) {
            if (node instanceof JSONArray) {
                arrays.add((JSONArray) node);
            }
            return arrays;
        }
        if (node instanceof JSONArray && segments[index].startsWith("[")) {
            for (Object element : (JSONArray) node) {
                arrays.addAll(findArrays(element, segments, index + 1));
            }
        } else if (node instanceof JSONObject) {
            arrays.addAll(findArrays(((JSONObject) node).get(segments[index]), segments, index + 1));
        }
        return arrays;
    }

    /** The filter expression for one record: fields under recordPrefix are read from the record. */
    private static boolean evaluate(List<Map<String, String>> filters, JSONObject json, Object record,
                                    String recordPrefix) {
        // Builds an infix list of Boolean results, "(", ")", "and" and "or"; a row's logic joins
        // it to the next row, so the last row's logic is never used.
        List<Object> tokens = new ArrayList<>();
        String logic = null;
        for (Map<String, String> filter : filters) {
            if (null != logic) {
                // Any logic other than or, case ignored, counts as and.
                tokens.add("or".equalsIgnoreCase(logic) ? "or" : "and");
            }
            // Only containment is checked, so "((" still adds a single "(" token.
            if (StringUtils.contains(filter.get("leftbracket"), "(")) {
                tokens.add("(");
            }
            String field = JsonHelper.getZeroKey(filter.get("field"));
            // Fields outside the record prefix are read from the whole json, so one row can test a
            // header value while others test the record.
            Object value = null != recordPrefix && field.startsWith(recordPrefix)
                    ? valueOf(record, field.substring(recordPrefix.length())) : valueOf(json, field);
            // Each row is compared once here and stored as a Boolean token, so the parse below
            // never reads json again.
            tokens.add(compare(value, filter.get("condition"), filter.get("value")));
            if (StringUtils.contains(filter.get("rightbracket"), ")")) {
                tokens.add(")");
            }
            logic = StringUtils.defaultString(filter.get("logic"), "and");
        }
        // A one-element array lets the recursive or, and and operand calls share and advance one
        // cursor. Example: rows A or B and C give [A, or, B, and, C], parsed as A or (B and C)
        // because and binds tighter.
        int[] position = {0};
        return or(tokens, position);
    }

    private static boolean or(List<Object> tokens, int[] position) {
        boolean value = and(tokens, position);
        while (position[0] < tokens.size() && "or".equals(tokens.get(position[0]))) {
            position[0]++;
            // and is called before || so its tokens are always consumed; with value first, a true
            // value would skip the call and leave the cursor behind.
            value = and(tokens, position) || value;
        }
        return value;
    }

    private static boolean and(List<Object> tokens, int[] position) {
        boolean value = operand(tokens, position);
        while (position[0] < tokens.size() && "and".equals(tokens.get(position[0]))) {
            position[0]++;
            // As in or, operand runs before && so the cursor always moves past its tokens.
            value = operand(tokens, position) && value;
        }
        return value;
    }

    /**
     * Reads one Boolean or a bracketed group; a missing ")" is tolerated and the group simply ends
     * at the end of the list.
     */
    private static boolean operand(List<Object> tokens, int[] position) {
        Object token = tokens.get(position[0]++);
        if ("(".equals(token)) {
            boolean value = or(tokens, position);
            if (position[0] < tokens.size() && ")".equals(tokens.get(position[0]))) {
                position[0]++;
            }
            return value;
        }
        return (Boolean) token;
    }

    /**
     * Follows a dotted path: "[n]" on an array takes element n, or null past the end; a key on an
     * object takes that member; anything else gives null. Example: a.[1].b on {a: [x, {b: 5}]}
     * gives 5.
     */
    private static Object valueOf(Object node, String path) {
        for (String segment : path.split("\\.")) {
            if (node instanceof JSONArray && segment.startsWith("[")) {
                JSONArray array = (JSONArray) node;
                int index = Integer.parseInt(segment.substring(1, segment.length() - 1));
                node = index < array.size() ? array.get(index) : null;
            } else if (node instanceof JSONObject) {
                node = ((JSONObject) node).get(segment);
            } else {
                return null;
            }
        }
        return node;
    }

    private static boolean compare(Object actual, String condition, String expected) {
        // actual is compared as its toString text; the operator defaults to = and is trimmed and
        // lower-cased.
        String text = null == actual ? null : actual.toString();
        String op = StringUtils.defaultString(condition, "=").trim().toLowerCase();
        switch (op) {
            case "is null":
                // is null holds for null and for empty text alike.
                return StringUtils.isEmpty(text);
            case "is not null":
                return StringUtils.isNotEmpty(text);
            case "=":
                return Objects.equals(text, expected);
            case "!=":
            case "<>":
                return !Objects.equals(text, expected);
            case "like":
                // like drops every % and tests containment, e.g. %ab% matches xaby; null on either
                // side gives false.
                return null != text && null != expected && text.contains(expected.replace("%", ""));
            case "not like":
                return null == text || null == expected || !text.contains(expected.replace("%", ""));
            case "in":
                // in splits on commas without trimming, so "a, b" lists "a" and " b".
                return null != expected && Arrays.asList(expected.split(",")).contains(text);
            case "not in":
                return null == expected || !Arrays.asList(expected.split(",")).contains(text);
            default:
                if (null == text || null == expected) {
                    return false;
                }
                // Ordering compares as BigDecimal when both sides look numeric, so 10 > 9 holds,
                // and as text otherwise, where "10" sorts before "9". An unknown operator or a
                // null side gives false.
                int result = isNumber(text) && isNumber(expected)
                        ? new BigDecimal(text).compareTo(new BigDecimal(expected)) : text.compareTo(expected);
                return ">".equals(op) ? result > 0 : ">=".equals(op) ? result >= 0
                        : "<".equals(op) ? result < 0 : "<=".equals(op) && result <= 0;
        }
    }

    private static boolean isNumber(String text) {
        // Accepts an optional minus, digits and an optional fraction; no plus sign, exponent or
        // leading dot.
        return text.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Property of a header field or an entry.field path (a basedata followed by id gives the
     * basedata property); null when unknown.
     */
    public static DynamicProperty getDataTye(DynamicObjectType type, String fieldPath) {
        // Null type or blank path gives null.
        if (null == type || StringUtils.isBlank(fieldPath)) {
            return null;
        }
        String[] segments = fieldPath.split("\\.");
        // Each segment but the last must be an entry (collection) property whose row type becomes
        // the new type; e.g. entryentity.amount gives amount of the row type, org.id gives the org
        // basedata property, and org.name gives null.
        for (int i = 0; i < segments.length; i++) {
            IDataEntityProperty property = type.getProperty(segments[i]);
            boolean last = i == segments.length - 1;
            if (last || property instanceof BasedataProp && i == segments.length - 2 && "id".equals(segments[i + 1])) {
                // A property that is not a DynamicProperty gives null.
                return property instanceof DynamicProperty ? (DynamicProperty) property : null;
            }
            if (!(property instanceof DynamicCollectionProperty)) {
                return null;
            }
            type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        return null;
    }

    /**
     * A path through a multi-basedata field goes on through fbasedataid, e.g.
     * tripentry.travelers gives tripentry.travelers.fbasedataid; other paths stay as they are.
     */
    public static String isMulBasedataProp(DynamicObjectType type, String field) {
        // Null type or blank field is returned unchanged.
        if (null == type || StringUtils.isBlank(field)) {
            return field;
        }
        String[] segments = field.split("\\.");
        // Only the first multi-basedata property on the path gets fbasedataid; a segment that is
        // neither that nor an entry ends the walk and the field comes back unchanged.
        for (int i = 0; i < segments.length; i++) {
            IDataEntityProperty property = type.getProperty(segments[i]);
            if (property instanceof MulBasedataProp) {
                // Already followed by fbasedataid, so nothing is inserted.
                if (i + 1 < segments.length && "fbasedataid".equals(segments[i + 1])) {
                    return field;
                }
                List<String> path = new ArrayList<>(Arrays.asList(segments));
                path.add(i + 1, "fbasedataid");
                return String.join(".", path);
            }
            if (!(property instanceof DynamicCollectionProperty)) {
                return field;
            }
            type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        return field;
    }

    /**
     * Value of a dotted path of the bill: basedata are followed to the referenced object; through
     * an entry the result is an Object[] with one value per row (flattened over nested
     * collections, multi-basedata rows through fbasedataid); null for an empty or unknown path.
     */
    public static Object getDValueByfield(DynamicObject bill, String path) {
        // Null bill or blank path gives null.
        if (null == bill || StringUtils.isBlank(path)) {
            return null;
        }
        String[] segments = path.trim().split("\\.");
        // values holds the current frontier: first the bill, then one entry per row reached so
        // far.
        List<Object> values = new ArrayList<>();
        values.add(bill);
        boolean many = false;
        for (int i = 0; i < segments.length; i++) {
            boolean last = i == segments.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object value : values) {
                // A non-object or a missing property adds null instead of dropping the slot, so
                // the results still line up with the rows.
                if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(segments[i])) {
                    next.add(null);
                    continue;
                }
                DynamicObject object = (DynamicObject) value;
                Object child = object.get(segments[i]);
                // A collection in mid-path fans out into its rows; at the last segment a
                // collection is returned as it is.
                if (child instanceof DynamicObjectCollection && !last) {
                    many = true;
                    // Multi-basedata rows are replaced by their fbasedataid object unless the next
                    // segment names fbasedataid itself; segments[i + 1] exists because this is not
                    // the last segment.
                    boolean mulBasedata = object.getDataEntityType().getProperty(segments[i]) instanceof MulBasedataProp
                            && !"fbasedataid".equals(segments[i + 1]);
                    for (DynamicObject row : (DynamicObjectCollection) child) {
                        next.add(mulBasedata ? row.get("fbasedataid") : row);
                    }
                } else {
                    next.add(child);
                }
            }
            values = next;
        }
        // Once any fan-out happened the result is an array, even of one element or none; e.g.
        // entryentity.amount over 2 rows gives [a1, a2] and over an empty entry gives [].
        if (many) {
            return values.toArray();
        }
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The mapping header of a plug-in call (map.params.fieldmap).
     */
    public static DynamicObject getFieldmap(Map<String, Object> pluginMap, TripSyncLogParam log) {
        // params is the run map that invoke built; a missing params or fieldmap gives null.
        Map<String, Object> params = (Map<String, Object>) pluginMap.get("params");
        return null == params ? null : (DynamicObject) params.get("fieldmap");
    }

    /**
     * Key of one run of one mapping: mapping number and trace id.
     */
    public static String getTraceidIndex(Map<String, Object> pluginMap, TripSyncLogParam log) {
        DynamicObject fieldmap = getFieldmap(pluginMap, log);
        // Example: mapping M01 and trace t9 give M01_t9; no mapping gives _t9.
        return (null == fieldmap ? "" : fieldmap.getString("number")) + "_" + log.getTraceid();
    }

    /**
     * Lenient parse of date text (several patterns, or epoch milliseconds); null if none fits.
     */
    public static Date convertToDate(String text) {
        // Blank text gives null.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        text = text.trim();
        // Ten or more digits are taken as epoch milliseconds before any pattern is tried.
        if (text.matches("\\d{10,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be consumed, so a date-only pattern does not accept text with a
            // time after it; parse with a ParsePosition returns null instead of throwing.
            if (null != date && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Epoch milliseconds (as text) of date text in the pattern; null for blank text.
     */
    public static String date2TimeStamp(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        // strToDate parses with the same pattern; text that does not fit throws
        // IllegalArgumentException.
        return String.valueOf(strToDate(date, pattern).getTime());
    }

    /**
     * Epoch milliseconds (as text) of the date cut to the pattern.
     */
    public static String date2TimeStamp(Date date, String pattern) {
        if (null == date) {
            return null;
        }
        // Formatting then parsing drops the fields the pattern lacks, e.g. yyyy-MM-dd gives local
        // midnight of that day.
        return date2TimeStamp(new SimpleDateFormat(pattern).format(date), pattern);
    }

    public static Date strToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // A new format on each call because SimpleDateFormat is not thread-safe; it is lenient
            // by default, and parse(String) may ignore trailing text.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // ParseException is rethrown unchecked with the same message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * "yyyy-MM-dd" of the first day of the month before the date's month.
     */
    public static String getLastMonthFirstDay(Date date) {
        if (null == date) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Month first, then day 1: a date in month m gives day 1 of month m-1, and January gives
        // December of the year before; the default time zone applies.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * "yyyy-MM-dd" of the last day of the month before the date's month.
     */
    public static String getLastMonthLastDay(Date date) {
        if (null == date) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Day 1 of the current month minus one day lands on the last day of the previous month,
        // whether it has 28, 29, 30 or 31 days.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Order vehicle type of a daily apply bill's reimbursement type: "1" trip, "2" daily, else "3".
     */
    public static String getReimburseType(String reimbursetype) {
        // Null, like any other value, gives "3".
        if ("1".equals(reimbursetype) || "2".equals(reimbursetype)) {
            return reimbursetype;
        }
        return "3";
    }

    /**
     * Header fields (as text) of the er_biz_info whose number is the supplier; null if none.
     */
    public static Map<String, String> getTripServiceInfo(String supplierName) {
        // Matched by number, e.g. Supplier.DIDI.name(); callers read keys such as appkey,
        // appsecurity, reservedfield1 and orationid from the result.
        DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[]{new QFilter("number", "=", supplierName)});
        if (null == server) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        // Every header property becomes text under its own name; entry collections are skipped.
        for (IDataEntityProperty property : server.getDataEntityType().getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                info.put(property.getName(), server.getString(property.getName()));
            }
        }
        return info;
    }

    /**
     * Moves the last-sync stamp of the supplier's entry row for the org (a new row if none).
     */
    public static void updateLastsyncPeopleTampByOrg(String serverNumber, Long orgId, Date syncTime) {
        DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[]{new QFilter("number", "=", serverNumber)});
        // Without a supplier record nothing is saved.
        if (null == server) {
            return;
        }
        DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
        DynamicObject row = null;
        // No break: if several rows carry the org, the last one is updated.
        for (DynamicObject entry : entryentity) {
            // A null orgId matches no row, since getLong returns a value, and so a new row is
            // added.
            if (Objects.equals(orgId, entry.getLong("org"))) {
                row = entry;
            }
        }
        if (null == row) {
            row = entryentity.addNew();
            row.set("org", orgId);
        }
        row.set("lastsyncstamp", syncTime);
        // The whole supplier record is saved, header included.
        SaveServiceHelper.save(new DynamicObject[]{server});
    }

    /**
     * 一号通接口地址,按键取商旅集成参数(er_tripsync_setting)
     */
    public static String getTravelNoOneApiUrl(String key) {
        return TripSyncConfigUtil.getTripsyncSettingByKey(key);
    }

    /**
     * Trip control settings (er_trip_controlsetting) of the company for the server; null if none.
     */
    public static DynamicObject getTripControlSettings(Long companyId, String serverNumber) {
        // Both conditions must hold.
        return BusinessDataServiceHelper.loadSingle("er_trip_controlsetting", new QFilter[]{
                new QFilter("company.id", "=", companyId), new QFilter("server.number", "=", serverNumber)});
    }
}
