// Stand-in for the platform API, written from the project's calls.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Excel-style formulas: numbers, 'text' or "text", variables (names may hold dots and [n]),
 * + - * / (decimal), & (text), = <> != < > <= >=, parentheses, TRUE/FALSE and IF(c, a, b).
 */
public class FormulaEngine {

    private final List<String> tokens;
    private final Map<String, Object> vars;
    private int at;

    private FormulaEngine(String expr, Map<String, Object> vars) {
        this.tokens = tokenize(expr);
        this.vars = vars;
    }

    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        FormulaEngine engine = new FormulaEngine(expr, vars);
        Object value = engine.comparison();
        if (engine.at < engine.tokens.size()) {
            throw new IllegalArgumentException("formula " + expr + ": unexpected " + engine.tokens.get(engine.at));
        }
        return value;
    }

    /** Names of the variables the formula reads (not functions, not TRUE/FALSE). */
    public static Set<String> getVars(String expr) {
        List<String> tokens = tokenize(expr);
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (isName(token) && !call && !"TRUE".equalsIgnoreCase(token) && !"FALSE".equalsIgnoreCase(token)) {
                names.add(token);
            }
        }
        return names;
    }

    private Object comparison() {
        Object left = concat();
        String op = peek();
        if ("=".equals(op) || "<>".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op)
                || "<=".equals(op) || ">=".equals(op)) {
            at++;
            int c = compare(left, concat());
            switch (op) {
                case "=":
                    return c == 0;
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                case ">=":
                    return c >= 0;
                default:
                    return c != 0;
            }
        }
        return left;
    }

    private Object concat() {
        Object value = additive();
        while ("&".equals(peek())) {
            at++;
            Object right = additive();
            value = text(value) + text(right);
        }
        return value;
    }

    private Object additive() {
        Object value = multiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = tokens.get(at++);
            BigDecimal right = number(multiplicative());
            value = "+".equals(op) ? number(value).add(right) : number(value).subtract(right);
        }
        return value;
    }

    private Object multiplicative() {
        Object value = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = tokens.get(at++);
            BigDecimal right = number(unary());
            value = "*".equals(op) ? number(value).multiply(right)
                    : number(value).divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return value;
    }

    private Object unary() {
        if ("-".equals(peek())) {
            at++;
            return number(unary()).negate();
        }
        return primary();
    }

    private Object primary() {
        String token = tokens.get(at++);
        if ("(".equals(token)) {
            Object value = comparison();
            expect(")");
            return value;
        }
        if (token.startsWith("'") || token.startsWith("\"")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
            return new BigDecimal(token);
        }
        if ("TRUE".equalsIgnoreCase(token) || "FALSE".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token.toLowerCase());
        }
        if ("(".equals(peek())) {
            at++;
            return call(token);
        }
        return vars.get(token);
    }

    private Object call(String function) {
        if (!"IF".equalsIgnoreCase(function)) {
            // Only IF is known to this stub, and any other function name throws, while the
            // platform's engine accepts a wider set of Excel functions.
            throw new IllegalArgumentException("unknown function " + function);
        }
        Object condition = comparison();
        expect(",");
        Object then = comparison();
        expect(",");
        Object otherwise = comparison();
        expect(")");
        boolean yes = condition instanceof Boolean ? (Boolean) condition : number(condition).signum() != 0;
        return yes ? then : otherwise;
    }

    private String peek() {
        return at < tokens.size() ? tokens.get(at) : null;
    }

    private void expect(String token) {
        if (!token.equals(peek())) {
            throw new IllegalArgumentException("expected " + token + " at " + peek());
        }
        at++;
    }

    private static int compare(Object left, Object right) {
        try {
            return number(left).compareTo(number(right));
        } catch (NumberFormatException e) {
            return text(left).compareTo(text(right));
        }
    }

    private static BigDecimal number(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    private static List<String> tokenize(String expr) {
        String text = expr.trim().startsWith("=") ? expr.trim().substring(1) : expr;
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                i = text.indexOf(c, i + 1);
                if (i < 0) {
                    throw new IllegalArgumentException("unclosed text in " + expr);
                }
                i++;
            } else if (Character.isDigit(c) || c == '.') {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.[]".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (i + 1 < text.length() && ("<=".equals(text.substring(i, i + 2)) || ">=".equals(text.substring(i, i + 2))
                    || "<>".equals(text.substring(i, i + 2)) || "!=".equals(text.substring(i, i + 2)))) {
                i += 2;
            } else if ("+-*/&=<>(),".indexOf(c) >= 0) {
                i++;
            } else {
                throw new IllegalArgumentException("unexpected " + c + " in " + expr);
            }
            tokens.add(text.substring(start, i));
        }
        return tokens;
    }
}
