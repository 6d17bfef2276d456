/*
 * Builds the JavaScript text to inject for one user script by filling a template. build splits the
 * template at the code marker. It swaps the config marker for a JSON object built from the
 * script's metadata, the session values and the resources. It then puts the @require code and the
 * user code where the code marker was. js escapes every string that goes into that object, and
 * Session and Resource carry the values that build reads.
 */
package app.raldebex.browser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the injected user script payload: the template's config marker is replaced with a JSON
 * object describing the script and session, and the code marker with the @require code and the
 * script code.
 */
public final class ScriptInjector {
    public static final String HANDLER_VERSION = "0.2";
    private static final String CODE = "/*@@CODE@@*/";
    private static final String CONFIG = "/*@@CONFIG@@*/null";

    /**
     * Both markers must be present, or IllegalArgumentException is thrown. The config marker is
     * replaced only in the text before the code marker. The script's include, exclude, matches,
     * includes, excludes and grants collections must be non-null, because iterating a null one
     * throws NullPointerException. A null requires list or resources map is simply skipped.
     */
    public static String build(String template, String runtimeId, UserScript script, String userCode,
                               List<String> requires, Map<String, Resource> resources, Session session) {
        int i = template.indexOf(CODE);
        if (i < 0 || template.indexOf(CONFIG) < 0) throw new IllegalArgumentException("bad template");
        String before = template.substring(0, i);
        String after = template.substring(i + CODE.length());
        // Each kv call ends with a comma, so the next field can be appended with no check; "res"
        // comes last and has no trailing comma.
        StringBuilder c = new StringBuilder("{");
        kv(c, "id", runtimeId);
        kv(c, "name", script.name); kv(c, "namespace", script.namespace); kv(c, "version", script.version);
        kv(c, "description", script.description); kv(c, "author", script.author); kv(c, "runAt", script.runAt);
        kv(c, "updateURL", script.updateURL); kv(c, "downloadURL", script.downloadURL);
        kv(c, "meta", script.metaBlock); kv(c, "handlerVersion", HANDLER_VERSION);
        kv(c, "bridge", session.bridgeName); kv(c, "secret", session.secret); kv(c, "cb", session.callbackName);
        kv(c, "mark", session.mark);
        c.append("\"incognito\":").append(session.incognito).append(',');
        c.append("\"noframes\":").append(script.noframes).append(',');
        c.append("\"all\":").append(script.matchAll).append(',');
        c.append("\"inc\":"); rules(c, script.include); c.append(',');
        c.append("\"exc\":"); rules(c, script.exclude); c.append(',');
        c.append("\"matches\":"); strings(c, script.matches); c.append(',');
        c.append("\"includes\":"); strings(c, script.includes); c.append(',');
        c.append("\"excludes\":"); strings(c, script.excludes); c.append(',');
        c.append("\"grants\":"); strings(c, script.grants); c.append(',');
        // Each resource becomes name:{"text":...,"url":...}; "first" keeps commas between entries
        // only.
        c.append("\"res\":{"); boolean first = true;
        if (resources != null) for (Map.Entry<String, Resource> e : resources.entrySet()) {
            if (!first) c.append(','); first = false;
            c.append(js(e.getKey())).append(":{\"text\":").append(js(e.getValue().text))
                    .append(",\"url\":").append(js(e.getValue().dataUrl)).append('}');
        }
        // The first brace closes "res" and the second closes the whole config object.
        c.append("}}");
        StringBuilder code = new StringBuilder();
        // Each chunk starts with ";\n", so a dependency whose last statement has no semicolon
        // cannot run into the next chunk.
        if (requires != null) for (String d : requires) code.append(";\n").append(d).append("\n");
        code.append(";\n").append(userCode).append("\n");
        return before.replace(CONFIG, c.toString()) + code + after;
    }

    private static void kv(StringBuilder b, String k, String v) {
        b.append(js(k)).append(':').append(js(v)).append(',');
    }
    private static void strings(StringBuilder b, Collection<String> v) {
        b.append('['); boolean f=true; for (String s:v){ if(!f)b.append(','); f=false; b.append(js(s)); } b.append(']');
    }
    /**
     * Each rule is written as a two-element array [source, 1 or 0], where 1 means ignoreCase.
     */
    private static void rules(StringBuilder b, List<UserScript.Rule> v) {
        b.append('['); boolean f=true; for (UserScript.Rule r:v){ if(!f)b.append(','); f=false;
            b.append('[').append(js(r.source)).append(',').append(r.ignoreCase?1:0).append(']'); } b.append(']');
    }

    /** Escape a Java string as a JS string literal (also safe inside a &lt;script&gt; element). */
    public static String js(String s) {
        // Null becomes the bare JavaScript literal null, not a quoted string.
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break; case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break; case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break; case '<': b.append("\\u003c"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int)c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /**
     * Per-injection values that build copies into the config object as bridge, secret, cb, mark
     * and incognito.
     */
    public static final class Session {
        public final String bridgeName, secret, callbackName, mark; public final boolean incognito;
        public Session(String bridgeName, String secret, String callbackName, String mark, boolean incognito){this.bridgeName=bridgeName;this.secret=secret;this.callbackName=callbackName;this.mark=mark;this.incognito=incognito;}
    }
    /**
     * A resource's decoded text together with its data: URL form, stored under "text" and "url".
     */
    public static final class Resource {
        public final String text, dataUrl;
        public Resource(String text, String dataUrl){this.text=text;this.dataUrl=dataUrl;}
    }
}
