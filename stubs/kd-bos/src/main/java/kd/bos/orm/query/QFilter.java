// Stand-in for the platform API, written from the project's calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;

/**
 * A condition on a property path. and/or change this filter and return it: after x.and(y),
 * x stands for (x as it was) and y.
 */
public class QFilter {

    private static final Pattern CONDITION = Pattern.compile("^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|(?i:like))\\s*(.+?)\\s*$");

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expr, Object... params) {
        QFilter filter = null;
        int param = 0;
        for (String part : expr.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of cannot read: " + part);
            }
            String text = m.group(3);
            Object value;
            if ("?".equals(text)) {
                value = params[param++];
            } else if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
                value = text.substring(1, text.length() - 1);
            } else {
                value = new BigDecimal(text);
            }
            QFilter next = new QFilter(m.group(1), m.group(2), value);
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in internal: does the row meet this filter. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> left;
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            left = Collections.singletonList((Object) new BigDecimal(property));
        } else {
            left = StubStore.pathValues(row, property);
        }
        for (Object v : left) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                return isEmpty(v);
            case "is not null":
                return !isEmpty(v);
            case "=":
                return value == QEmptyValue.value ? isEmpty(v) : StubStore.valueEquals(v, value);
            case "!=":
            case "<>":
                return value == QEmptyValue.value ? !isEmpty(v) : v != null && !StubStore.valueEquals(v, value);
            case ">":
                return v != null && value != null && StubStore.compareValues(v, value) > 0;
            case ">=":
                return v != null && value != null && StubStore.compareValues(v, value) >= 0;
            case "<":
                return v != null && value != null && StubStore.compareValues(v, value) < 0;
            case "<=":
                return v != null && value != null && StubStore.compareValues(v, value) <= 0;
            case "like":
                return v != null && like(v);
            case "in":
                return in(v);
            default:
                // Operators other than those listed, such as "not in" or "not like", which the
                // platform's QFilter accepts, throw here.
                throw new IllegalArgumentException("QFilter operator not known: " + cp);
        }
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private boolean in(Object v) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        for (Object item : list) {
            if (StubStore.valueEquals(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().trim().isEmpty()
                || v instanceof Number && !(v instanceof BigDecimal) && ((Number) v).longValue() == 0L;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Date ? StubStore.formatDate((Date) value) : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value)));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
