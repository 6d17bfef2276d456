/*
 * One AI-written rule for a site: network block patterns (AdFilter lines), element-hiding and
 * element-removal selectors, and optional page JavaScript. fromMap reads one exported object and
 * drops bad entries with a reason; toMap is its inverse. Answer is what one AI reply gives: the
 * proposed rule and its explanation, parsed from the first JSON object found in the reply text.
 */
package app.raldebex.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 一个站点的 AI 规则。 */
public final class AiRule {
    /**
     * fromMap stores here the SiteKey.of form of the trimmed, lowercased site.
     */
    public String site;                     // 站点键（可注册域名）
    public boolean enabled = true;
    public int revision;                    // 重新生成时由调用方加一
    public long updated;                    // 毫秒时间戳
    public List<String> blockUrlPatterns = new ArrayList<>();   // AdFilter 网络规则行
    public List<String> hideSelectors = new ArrayList<>();      // 隐藏的元素
    public List<String> removeSelectors = new ArrayList<>();    // 从 DOM 删除的元素
    public String js;                       // 页面脚本，没有就 null

    /** 一次 AI 回复：建议的规则和说明。 */
    public static final class Answer {
        public final AiRule rule;
        public final String explanation;

        Answer(AiRule rule, String explanation) {
            this.rule = rule;
            this.explanation = explanation;
        }

        /** 从回复文本里找第一个能解析的 JSON 对象（可在说明文字或 ``` 代码块中）。site 是缺省站点。 */
        public static Answer parse(String reply, String site) {
            // Tries every '{' from left to right, so when an outer brace pair fails to parse,
            // objects nested inside it are still tried. Example: in "note {x
            // {"hideSelectors":[".ad"]}}" the outer span fails Json.parse. The next '{' yields the
            // inner map, its missing site is filled with the default, and the rule hides .ad. An
            // IllegalArgumentException from fromMap, such as a default site with no key, is not
            // caught and ends the search.
            String t = reply == null ? "" : reply;
            for (int i = t.indexOf('{'); i >= 0; i = t.indexOf('{', i + 1)) {
                int end = close(t, i);
                // A '{' with no matching '}' before the end is skipped, not fatal.
                if (end < 0) continue;
                Object o;
                try {
                    o = Json.parse(t.substring(i, end + 1));
                } catch (RuntimeException e) {
                    continue;
                }
                if (!(o instanceof Map)) continue;
                // Copied so that filling in the default site leaves the parsed map untouched.
                Map<Object, Object> m = new LinkedHashMap<>((Map<?, ?>) o);
                Object s = m.get("site");
                if (!(s instanceof String) || ((String) s).trim().isEmpty()) m.put("site", site);
                // Rejections go into a throwaway list. An AI answer keeps whatever entries survive
                // and does not report the dropped ones.
                AiRule r = fromMap(m, new ArrayList<>());
                // A reply without an updated stamp is stamped with the current time.
                if (r.updated == 0) r.updated = System.currentTimeMillis();
                Object e = m.get("explanation");
                return new Answer(r, e instanceof String ? (String) e : "");
            }
            throw new IllegalArgumentException("AI 回复里没有找到 JSON 规则");
        }

        /** 与 start 处 '{' 配对的 '}' 位置，跳过字符串里的括号；没有就 -1。 */
        private static int close(String t, int start) {
            // Scans from the opening brace and keeps a nesting depth. Braces inside string
            // literals are ignored, and a backslash inside a string skips the next character so
            // that \" does not end the string. Example: for {"a":"}"} the quoted '}' is skipped
            // and the index of the last '}' is returned.
            int depth = 0;
            boolean str = false;
            for (int i = start; i < t.length(); i++) {
                char c = t.charAt(i);
                if (str) {
                    if (c == '\\') i++;
                    else if (c == '"') str = false;
                } else if (c == '"') str = true;
                else if (c == '{') depth++;
                else if (c == '}' && --depth == 0) return i;
            }
            return -1;
        }
    }

    /** 读一条导出的规则。坏条目丢掉并把原因加进 rejected；整条不是规则时抛 IllegalArgumentException。 */
    public static AiRule fromMap(Object o, List<String> rejected) {
        // A non-map value is a whole bad rule, so it throws instead of adding to rejected.
        if (!(o instanceof Map)) throw new IllegalArgumentException("不是规则对象：" + o);
        Map<?, ?> m = (Map<?, ?>) o;
        Object s = m.get("site");
        String site = s instanceof String ? ((String) s).trim().toLowerCase(Locale.ROOT) : "";
        // The site is trimmed and lowercased before SiteKey.of. A null or empty key, like a
        // missing site, rejects the entire rule.
        String key = site.isEmpty() ? null : SiteKey.of(site);
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("规则缺少站点（site）");
        AiRule r = new AiRule();
        r.site = key;
        // Only an explicit false disables a rule; a missing or non-boolean enabled reads as
        // enabled.
        r.enabled = !Boolean.FALSE.equals(m.get("enabled"));
        // Json.parse gives numbers as Long or Double, and either is narrowed here. Any other type
        // reads as 0.
        r.revision = m.get("revision") instanceof Number ? ((Number) m.get("revision")).intValue() : 0;
        r.updated = m.get("updated") instanceof Number ? ((Number) m.get("updated")).longValue() : 0;
        for (String p : strings(m, "blockUrlPatterns", key, rejected)) {
            // 只收网络规则：用一个临时过滤器试加，网络规则数没涨就是解析不了
            AdFilter f = new AdFilter();
            // A fresh filter per pattern means the count starts at 0 each time. The line must be
            // accepted and raise the network count to exactly 1; a comment, a cosmetic rule or an
            // unparsable line is rejected.
            if (f.add(p) && f.networkCount() == 1) r.blockUrlPatterns.add(p);
            else rejected.add(key + "：无法解析的拦截规则 " + p);
        }
        r.hideSelectors = selectors(m, "hideSelectors", key, rejected);
        r.removeSelectors = selectors(m, "removeSelectors", key, rejected);
        Object js = m.get("js");
        // A blank script is dropped silently and leaves js null, while a non-text value is
        // recorded as rejected.
        if (js instanceof String && !((String) js).trim().isEmpty()) r.js = (String) js;
        else if (js != null && !(js instanceof String)) rejected.add(key + "：js 不是文本");
        return r;
    }

    private static List<String> selectors(Map<?, ?> m, String name, String site, List<String> rejected) {
        List<String> l = new ArrayList<>();
        for (String x : strings(m, name, site, rejected)) {
            // A selector with a brace is refused here, so such text never reaches AdFilter.css.
            if (x.contains("{") || x.contains("}")) rejected.add(site + "：选择器不能含花括号 " + x);
            else l.add(x);
        }
        return l;
    }

    /** 一个数组字段里去掉首尾空白的文本项；空项和非文本项记为拒绝。 */
    private static List<String> strings(Map<?, ?> m, String name, String site, List<String> rejected) {
        List<String> l = new ArrayList<>();
        Object v = m.get(name);
        // A missing field is simply empty and not reported. A non-array value is reported once and
        // its contents are ignored.
        if (v == null) return l;
        if (!(v instanceof List)) {
            rejected.add(site + "：" + name + " 不是数组");
            return l;
        }
        for (Object x : (List<?>) v) {
            // Items are trimmed before use, so " .ad " is stored as ".ad".
            if (x instanceof String && !((String) x).trim().isEmpty()) l.add(((String) x).trim());
            else rejected.add(site + "：" + name + " 里有空项或非文本项 " + x);
        }
        return l;
    }

    /** fromMap 的逆过程。 */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("site", site);
        m.put("enabled", enabled);
        // Widened to long so the value has the same type it gets after a Json.parse round trip.
        m.put("revision", (long) revision);
        m.put("updated", updated);
        // The lists are copied, so changing the returned map does not touch this rule.
        m.put("blockUrlPatterns", new ArrayList<>(blockUrlPatterns));
        m.put("hideSelectors", new ArrayList<>(hideSelectors));
        m.put("removeSelectors", new ArrayList<>(removeSelectors));
        // js is written even when null, giving "js":null, which fromMap reads back as no script.
        m.put("js", js);
        return m;
    }
}
