// Stand-in for the platform's expression language (DataSet select/filter/sum strings): parser and evaluator.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field names, numbers (integers are Long, decimals and exponents BigDecimal), 'strings', true/false/null, + - * /,
 * = == != <> < <= > >=, and/or/not, in (list) / in param, is [not] null, case when .. then .. else .. end,
 * cast(x as long|int|integer|string|bigdecimal|decimal), PreRowValue(x) and parentheses.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|'(?:[^']|'')*'|[\\p{L}_][\\p{L}\\p{N}_.]*|==|!=|<>|<=|>=|[-+*/=<>(),])\\s*");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "true", "false",
            "case", "when", "then", "else", "end", "as");
    private static final List<String> COMPARISONS = List.of("==", "!=", "<>", "<=", ">=", "=", "<", ">");

    private final String op;
    private final Object value;
    private final Expr[] kids;
    private String alias;

    private Expr(String op, Object value, Expr... kids) {
        this.op = op;
        this.value = value;
        this.kids = kids;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        p.end();
        return e;
    }

    /** An expression optionally followed by an alias: {@code expr alias} or {@code expr as alias}. */
    public static Expr parseItem(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.accept("as") || p.atName()) {
            e.alias = p.name();
        }
        p.end();
        return e;
    }

    public String alias() {
        return alias;
    }

    /** The field name when the expression is a plain field reference, else null. */
    public String fieldName() {
        return op.equals("field") ? (String) value : null;
    }

    /** Evaluates with names resolved by {@code names}; {@code previous} resolves PreRowValue (null: no previous row). */
    public Object eval(Function<String, Object> names, Function<String, Object> previous) {
        switch (op) {
            case "lit":
                return value;
            case "field":
                return names.apply((String) value);
            case "pre":
                return previous == null ? null : kids[0].eval(previous, null);
            case "cast":
                return cast(kids[0].eval(names, previous), (String) value);
            case "isnull":
                return kids[0].eval(names, previous) == null;
            case "not":
                return !toBool(kids[0].eval(names, previous));
            case "and":
                return toBool(kids[0].eval(names, previous)) && toBool(kids[1].eval(names, previous));
            case "or":
                return toBool(kids[0].eval(names, previous)) || toBool(kids[1].eval(names, previous));
            case "neg":
                return arith("-", 0L, kids[0].eval(names, previous));
            case "case":
                for (int i = 0; i + 1 < kids.length; i += 2) {
                    if (toBool(kids[i].eval(names, previous))) {
                        return kids[i + 1].eval(names, previous);
                    }
                }
                return kids[kids.length - 1].eval(names, previous);
            case "in":
                Object x = kids[0].eval(names, previous);
                for (int i = 1; x != null && i < kids.length; i++) {
                    Object v = kids[i].eval(names, previous);
                    Collection<?> items = v instanceof Collection<?> c ? c
                            : v instanceof Object[] a ? Arrays.asList(a) : Arrays.asList(v);
                    for (Object item : items) {
                        if (item != null && compare(x, item) == 0) {
                            return true;
                        }
                    }
                }
                return false;
            case "+", "-", "*", "/":
                return arith(op, kids[0].eval(names, previous), kids[1].eval(names, previous));
            default:
                return comparison(kids[0].eval(names, previous), kids[1].eval(names, previous));
        }
    }

    private boolean comparison(Object a, Object b) {
        boolean eq = op.equals("=") || op.equals("==");
        boolean ne = op.equals("!=") || op.equals("<>");
        if (a == null || b == null) {
            // only a comparison with the literal null tests for null; any other comparison with null is false
            boolean nullLiteral = kids[0].isNull() || kids[1].isNull();
            return nullLiteral && (eq && a == b || ne && a != b);
        }
        int c = compare(a, b);
        return eq ? c == 0 : ne ? c != 0 : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
    }

    private boolean isNull() {
        return op.equals("lit") && value == null;
    }

    /** Compares numbers by value whatever their type, booleans with "1"/"0"/"true"/"false", dates by time, else text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                // a non-numeric text against a number: compared as text below
            }
        }
        if (a instanceof Date x && b instanceof Date y) {
            return Long.compare(x.getTime(), y.getTime());
        }
        return str(a).compareTo(str(b));
    }

    /** + - * /; string + anything concatenates; Long when both sides are integral and op is not /; null stays null. */
    public static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op.equals("+") && (a instanceof String || b instanceof String)) {
            return str(a) + str(b);
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        BigDecimal r = switch (op) {
            case "+" -> x.add(y);
            case "-" -> x.subtract(y);
            case "*" -> x.multiply(y);
            default -> x.divide(y, MathContext.DECIMAL128);
        };
        if (!op.equals("/") && integral(a) && integral(b)) {
            return Long.valueOf(r.longValueExact());
        }
        return r;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
                || v instanceof BigInteger;
    }

    private static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "long":
                return toLong(v);
            case "int", "integer":
                return Integer.valueOf(toLong(v).intValue());
            case "string":
                return str(v);
            case "bigdecimal", "decimal":
                return toDecimal(v);
            default:
                throw new IllegalArgumentException("Unknown cast type: " + type);
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof BigInteger i) {
            return new BigDecimal(i);
        }
        if (v instanceof Number n) {
            return BigDecimal.valueOf(n.longValue());
        }
        if (v instanceof String s) {
            return new BigDecimal(s.trim());
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    public static Long toLong(Object v) {
        return v == null ? null : v instanceof Number n ? Long.valueOf(n.longValue()) : Long.valueOf(toDecimal(v).longValue());
    }

    /** True for true, a non-zero number, "1" or "true"; anything else (null, blank, "0") is false. */
    public static boolean toBool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return toDecimal(n).signum() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static String str(Object v) {
        return v instanceof BigDecimal d ? d.toPlainString() : String.valueOf(v);
    }

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            Matcher m = TOKEN.matcher(text);
            for (int at = 0; !text.substring(at).isBlank(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt()) {
                    throw error("unexpected character at " + at);
                }
                tokens.add(m.group(1));
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error("expected '" + token + "' at '" + peek() + "'");
            }
        }

        void end() {
            if (pos < tokens.size()) {
                throw error("unexpected '" + peek() + "'");
            }
        }

        boolean atName() {
            String t = peek();
            return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_')
                    && !KEYWORDS.contains(t.toLowerCase());
        }

        String name() {
            if (!atName()) {
                throw error("expected a name at '" + peek() + "'");
            }
            return tokens.get(pos++);
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", null, e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr("and", null, e, not());
            }
            return e;
        }

        private Expr not() {
            return accept("not") ? new Expr("not", null, not()) : comparison();
        }

        private Expr comparison() {
            Expr e = sum();
            for (String op : COMPARISONS) {
                if (accept(op)) {
                    return new Expr(op, null, e, sum());
                }
            }
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                Expr isNull = new Expr("isnull", null, e);
                return not ? new Expr("not", null, isNull) : isNull;
            }
            if (accept("in")) {
                List<Expr> items = new ArrayList<>(List.of(e));
                if (accept("(")) {
                    do {
                        items.add(or());
                    } while (accept(","));
                    expect(")");
                } else {
                    items.add(new Expr("field", name()));
                }
                return new Expr("in", null, items.toArray(new Expr[0]));
            }
            return e;
        }

        private Expr sum() {
            Expr e = product();
            while (peek().equals("+") || peek().equals("-")) {
                e = new Expr(tokens.get(pos++), null, e, product());
            }
            return e;
        }

        private Expr product() {
            Expr e = unary();
            while (peek().equals("*") || peek().equals("/")) {
                e = new Expr(tokens.get(pos++), null, e, unary());
            }
            return e;
        }

        private Expr unary() {
            return accept("-") ? new Expr("neg", null, unary()) : primary();
        }

        private Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw error("unexpected end");
            }
            char c = t.charAt(0);
            if (Character.isDigit(c)) {
                pos++;
                return new Expr("lit", t.matches(".*[.eE].*") ? new BigDecimal(t) : (Object) Long.valueOf(t));
            }
            if (c == '\'') {
                pos++;
                return new Expr("lit", t.substring(1, t.length() - 1).replace("''", "'"));
            }
            if (accept("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (accept("null")) {
                return new Expr("lit", null);
            }
            if (accept("true") || accept("false")) {
                return new Expr("lit", Boolean.valueOf(t));
            }
            if (accept("case")) {
                List<Expr> parts = new ArrayList<>();
                while (accept("when")) {
                    parts.add(or());
                    expect("then");
                    parts.add(or());
                }
                parts.add(accept("else") ? or() : new Expr("lit", null));
                expect("end");
                return new Expr("case", null, parts.toArray(new Expr[0]));
            }
            String name = name();
            if (!accept("(")) {
                return new Expr("field", name);
            }
            Expr arg = or();
            Expr e;
            if (name.equalsIgnoreCase("cast")) {
                expect("as");
                e = new Expr("cast", name().toLowerCase(), arg);
            } else if (name.equalsIgnoreCase("PreRowValue")) {
                e = new Expr("pre", null, arg);
            } else {
                throw error("unknown function " + name);
            }
            expect(")");
            return e;
        }
    }
}
