/*
 * Small JSON reader and writer for the stores and the AI client. parse gives LinkedHashMap (keys in
 * file order), ArrayList, String, Long (integers that fit) or Double, Boolean and null; any syntax
 * error, trailing text included, throws IllegalArgumentException. write gives compact text and
 * pretty two-space indented text for the same kinds, taking any Map, Collection or Number.
 */
package app.raldebex.browser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {
    /**
     * Matches JSON number syntax only: no leading '+', no leading zeros, and digits required after
     * '.'. Group 1 is the fraction and group 2 the exponent; together they decide between Long and
     * Double.
     */
    private static final Pattern NUM = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final String s;
    /**
     * Read position in s. Every reader method advances it, and err reports it.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /**
     * After the value only whitespace may remain: "{} x" throws, reporting the position of x.
     */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i < text.length()) throw p.err();
        return v;
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        out(b, o, null, "");
        return b.toString();
    }

    /**
     * Same writer with a two-space step. {"a":[1]} becomes "{", then "a": [ indented by two
     * spaces, 1 by four, ] by two, and a closing "}", each on its own line.
     */
    static String pretty(Object o) {
        StringBuilder b = new StringBuilder();
        out(b, o, "  ", "");
        return b.toString();
    }

    // —————— 读 ——————

    private Object value() {
        ws();
        if (i >= s.length()) throw err();
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            // An empty object is handled before the loop. "{,}" and a trailing comma such as
            // {"a":1,} still fail at the key-quote check.
            if (eat('}')) return m;
            do {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') throw err();
                String k = string();
                if (!eat(':')) throw err();
                // A repeated key overwrites the earlier value. The last value wins, but the key
                // keeps the place where it first appeared.
                m.put(k, value());
            } while (eat(','));
            if (!eat('}')) throw err();
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            if (eat(']')) return l;
            // A trailing comma such as [1,] reaches value() at ']' and fails in the number match.
            do l.add(value()); while (eat(','));
            if (!eat(']')) throw err();
            return l;
        }
        if (c == '"') return string();
        // Literals are matched by prefix only. In "truex" the x is left behind and fails at the
        // next expected character or at the trailing check in parse.
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        Matcher m = NUM.matcher(s).region(i, s.length());
        if (!m.lookingAt()) throw err();
        i = m.end();
        // Without a fraction or exponent the text is read as a long: "12" gives 12L, while "1.5"
        // and "1e3" give Double 1.5 and 1000.0.
        if (m.group(1) == null && m.group(2) == null) {
            try {
                return Long.parseLong(m.group());
            } catch (NumberFormatException ignored) {
                // 超出 long 的整数按 double 读
            }
        }
        return Double.parseDouble(m.group());
    }

    /** i 在开头的引号上。 */
    private String string() {
        StringBuilder b = new StringBuilder();
        // Skips the opening quote. The loop ends only at an unescaped quote, and running off the
        // end is an error.
        i++;
        while (true) {
            if (i >= s.length()) throw err();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            // Raw control characters below U+0020 must be escaped in JSON, so they are errors
            // here.
            if (c < 0x20) throw err();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw err();
            c = s.charAt(i++);
            // The escape letter's index in this string picks the character at the same index in
            // the replacement string below: 'n' sits at index 5 and maps to a newline.
            int k = "\"\\/bfnrt".indexOf(c);
            if (k >= 0) {
                b.append("\"\\/\b\f\n\r\t".charAt(k));
            } else if (c == 'u' && i + 4 <= s.length()) {
                int u = 0;
                for (int j = 0; j < 4; j++) {
                    int d = "0123456789abcdef".indexOf(Character.toLowerCase(s.charAt(i++)));
                    if (d < 0) throw err();
                    u = u * 16 + d;
                }
                b.append((char) u);
            } else {
                throw err();
            }
        }
    }

    /**
     * Skips whitespace first, so any structural character may be preceded by spaces or newlines.
     */
    private boolean eat(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void ws() {
        while (i < s.length() && " \t\n\r".indexOf(s.charAt(i)) >= 0) i++;
    }

    private IllegalArgumentException err() {
        // The position is 1-based and counted in chars of the input.
        return new IllegalArgumentException("JSON 格式错误（第 " + (i + 1) + " 个字符）");
    }

    // —————— 写 ——————

    /** ind 为 null 时紧凑输出；否则每层多缩进 ind，pad 是当前层的缩进。 */
    private static void out(StringBuilder b, Object o, String ind, String pad) {
        // Numbers and booleans are written with their toString text, and null as null.
        if (o == null || o instanceof Boolean || o instanceof Number) {
            b.append(o);
        } else if (o instanceof String) {
            quote(b, (String) o);
        } else if (o instanceof Map || o instanceof Collection) {
            boolean map = o instanceof Map;
            // in is the indent for this container's members, one step deeper than pad; it stays
            // null in compact mode.
            String in = ind == null ? null : pad + ind;
            int n = 0;
            b.append(map ? '{' : '[');
            for (Object x : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                if (n++ > 0) b.append(',');
                if (in != null) b.append('\n').append(in);
                if (map) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) x;
                    // Keys that are not strings are written through String.valueOf.
                    quote(b, String.valueOf(e.getKey()));
                    b.append(in == null ? ":" : ": ");
                    x = e.getValue();
                }
                out(b, x, ind, in);
            }
            // An empty container prints as {} or [] with no newline even in pretty mode, because n
            // stays 0.
            if (in != null && n > 0) b.append('\n').append(pad);
            b.append(map ? '}' : ']');
        } else {
            // Any other type, such as a custom object, is refused rather than written through
            // toString.
            throw new IllegalArgumentException("无法写成 JSON：" + o.getClass().getName());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
