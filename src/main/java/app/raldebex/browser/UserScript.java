/*
 * Parses the first // ==UserScript== metadata block of a script into fields, and compiles its
 * match, include, exclude and exclude-match lines into regex rules that matches() tests against
 * URLs. parse() fills the raw string lists first and compiles include and exclude only at its end,
 * so later edits to the raw lists are not reflected in matching. matchRule() handles browser match
 * patterns and includeRule() handles /regex/ and glob includes; both build on quote() and glob().
 * It also compares dotted version strings, spots .user.js install URLs and derives a stable id.
 */
package app.raldebex.browser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tampermonkey 风格的 // ==UserScript== 元数据解析。纯 Java。
 *
 * run-at 只认三档（document-start / document-end / document-idle，默认
 * idle），document-body 映射为 document-end，其余写法都归为 idle。
 */
public final class UserScript {

    public static final String START = "document-start";
    public static final String END = "document-end";
    public static final String IDLE = "document-idle";

    public String name = "", namespace = "", version = "", description = "", author = "";
    public String icon = "";
    public String runAt = IDLE;
    /**
     * Values as written in the block; include and exclude hold their compiled forms.
     */
    public final List<String> matches = new ArrayList<>(), includes = new ArrayList<>();
    public final List<String> excludes = new ArrayList<>(), excludeMatches = new ArrayList<>();
    public final List<String> grants = new ArrayList<>(), requires = new ArrayList<>();
    public final List<String> connects = new ArrayList<>();
    public final Map<String, String> resources = new LinkedHashMap<>(); // 名 → URL
    public boolean noframes;
    public String updateURL, downloadURL, homepage;
    public boolean matchAll;          // 无任何 match/include → 全 URL
    public final List<Rule> include = new ArrayList<>(), exclude = new ArrayList<>();
    /** 原元数据块原样保留。 */
    public String metaBlock = "";

    // --- 匹配规则 ---

    /** 匹配的主体单元：正则串 + 是否大小写不敏感。 */
    public static final class Rule {
        public final String source;
        public final boolean ignoreCase;
        /**
         * This is null when the source fails to compile, so test() returns false: a broken include
         * never matches and a broken exclude never excludes.
         */
        private final Pattern pattern;
        Rule(String source, boolean ignoreCase) {
            this.source = source;
            this.ignoreCase = ignoreCase;
            Pattern p = null;
            try { p = Pattern.compile(source, ignoreCase ? Pattern.CASE_INSENSITIVE : 0); }
            catch (RuntimeException e) { /* 烂规则丢掉，不拖垮别的 */ }
            pattern = p;
        }
        /**
         * find() is unanchored; the generated rules add ^…$ themselves, but a user's /regex/ can
         * match anywhere in the URL.
         */
        boolean test(String url) { return pattern != null && pattern.matcher(url).find(); }
    }

    /**
     * MULTILINE lets $ and ^ bind to line ends around the header and footer, and DOTALL with a
     * lazy body stops at the first footer; group 1 is the text in between.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "//\\s*==UserScript==\\s*$(.*?)^\\s*//\\s*==/UserScript==", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The key allows colons, dots and hyphens so localized keys like name:fr match; the lazy value
     * group leaves trailing whitespace out.
     */
    private static final Pattern LINE = Pattern.compile(
            "^\\s*//\\s*@([\\w:.-]+)(?:[ \\t]+(.*?))?\\s*$");

    /** 从全文抠 // ==UserScript== 块并解析；没有元数据块 → null。 */
    public static UserScript parse(String code) {
        if (code == null) return null;
        // 去 BOM
        if (code.startsWith("\ufeff")) code = code.substring(1);
        Matcher b = BLOCK.matcher(code);
        if (!b.find()) return null;
        UserScript s = new UserScript();
        s.metaBlock = b.group(0);
        for (String line : b.group(1).split("\r?\n|\r")) {
            Matcher m = LINE.matcher(line);
            if (!m.matches()) continue;
            String key = m.group(1).toLowerCase(Locale.ROOT);
            String val = m.group(2) == null ? "" : m.group(2).trim();
            // "description:fr" gives base "description" with localized = true.
            String base = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            boolean localized = key.contains(":");
            switch (base) {
                // A plain @name always overwrites. A localized one is used only while the name is
                // still empty, so a plain name wins whichever comes first.
                case "name": if (!localized || s.name.isEmpty()) { if (!localized) s.name = val; if (localized && s.name.isEmpty()) s.name = val; } break;
                case "namespace": s.namespace = val; break;
                case "version": s.version = val; break;
                case "description": if (!localized || s.description.isEmpty()) s.description = val; break;
                case "author": s.author = val; break;
                case "match": if (!val.isEmpty()) s.matches.add(val); break;
                case "include": if (!val.isEmpty()) s.includes.add(val); break;
                case "exclude": if (!val.isEmpty()) s.excludes.add(val); break;
                case "exclude-match": if (!val.isEmpty()) s.excludeMatches.add(val); break;
                case "grant": if (!val.isEmpty()) s.grants.add(val); break;
                case "require": if (!val.isEmpty()) s.requires.add(val); break;
                case "connect": if (!val.isEmpty()) s.connects.add(val); break;
                case "resource": {
                    String[] p = val.split("\\s+", 2);
                    // A resource line needs a name and a URL. A repeated name replaces its URL but
                    // keeps its first position in the map.
                    if (p.length == 2) s.resources.put(p[0], p[1].trim());
                    break;
                }
                case "run-at": s.runAt = normalizeRunAt(val); break;
                case "noframes": s.noframes = true; break;
                case "updateurl": s.updateURL = val.isEmpty() ? null : val; break;
                case "downloadurl": case "installurl":
                    // downloadURL beats installURL in either order. Among installURL lines the
                    // first wins; among downloadURL lines the last wins.
                    if (!val.isEmpty() && (s.downloadURL == null || base.equals("downloadurl"))) s.downloadURL = val; break;
                case "homepage": case "homepageurl": case "website": case "source":
                    // The first non-empty value from any of these aliases wins.
                    if (s.homepage == null && !val.isEmpty()) s.homepage = val; break;
                case "icon": case "iconurl":
                    if (s.icon.isEmpty()) s.icon = val; break;
                default: break;
            }
        }
        // The placeholder name also feeds id().
        if (s.name.isEmpty()) s.name = "未命名脚本";
        // 规则一次编好
        for (String mm : s.matches) { Rule r = matchRule(mm); if (r != null) s.include.add(r); }
        for (String mm : s.includes) { Rule r = includeRule(mm); if (r != null) s.include.add(r); }
        for (String mm : s.excludeMatches) { Rule r = matchRule(mm); if (r != null) s.exclude.add(r); }
        for (String mm : s.excludes) { Rule r = includeRule(mm); if (r != null) s.exclude.add(r); }
        // This is decided from the raw lists, so a script whose every @match is invalid has no
        // include rules and matches no URL.
        s.matchAll = s.matches.isEmpty() && s.includes.isEmpty();
        return s;
    }

    static String normalizeRunAt(String v) {
        switch (v.trim().toLowerCase(Locale.ROOT)) {
            case START: return START;
            case END: case "document-body": return END;
            default: return IDLE; // content-menu / context-menu / document-idle / 空 / 未知 → 懒
        }
    }

    /** 稳定身份：namespace + name 的确定性散列——自动更新不改标识。 */
    public String id() {
        // nameUUIDFromBytes gives the same UUID for the same namespace and name. The newline keeps
        // ("a", "bc") distinct from ("ab", "c").
        return UUID.nameUUIDFromBytes((namespace + "\n" + name)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** 该脚本是否该跑在此 URL：命中包含规则且不命中排除规则（忽略 # 之后的部分）。 */
    public boolean matches(String url) {
        if (url == null) return false;
        int h = url.indexOf('#');
        // The fragment is cut off before any rule sees the URL.
        if (h >= 0) url = url.substring(0, h);
        boolean in = matchAll;
        if (!in) for (Rule r : include) if (r.test(url)) { in = true; break; }
        if (!in) return false;
        // Excludes are only checked after an include hit, and any exclude hit wins.
        for (Rule r : exclude) if (r.test(url)) return false;
        return true;
    }

    // --- 规则编译：Greasemonkey 的两套方言（浏览器通配模式 + 全正则 include） ---

    static String quote(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Escapes regex metacharacters, plus / and -; for example, "a.b" becomes "a\.b".
            if ("\\^$.|?*+()[]{}/-".indexOf(c) >= 0) b.append('\\');
            b.append(c);
        }
        return b.toString();
    }

    /** 用户写的（非 * ）按字面量；* 是通配。 */
    static String glob(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "a.b*" becomes "a\.b.*".
            if (c == '*') b.append(".*");
            else b.append(quote(String.valueOf(c)));
        }
        return b.toString();
    }

    private static final Pattern MATCH = Pattern.compile(
            "^(\\*|https?|http\\*|file|ftp|wss?)://([^/]*)(/.*)?$", Pattern.CASE_INSENSITIVE);

    public static Rule matchRule(String p) {
        String s = p.trim();
        // These shorthands cover http, https, file and ftp, but not ws or wss.
        if (s.equals("<all_urls>") || s.equals("*")) return new Rule("^(?:https?|file|ftp)://.*$", true);
        Matcher m = MATCH.matcher(s);
        if (!m.matches()) return null; // 非法模式丢弃
        String scheme = m.group(1).toLowerCase(Locale.ROOT);
        String host = m.group(2), path = m.group(3);
        // 端口 + 主机
        String sch = scheme.equals("*") || scheme.equals("http*") ? "https?" : quote(scheme);
        String port = "(?::\\d+)?";
        int colon = host.lastIndexOf(':');
        // The last colon splits off a port unless the host ends with "]". "a.com:8080" requires
        // ":8080"; with no port, or "*", any port or none is allowed.
        if (colon >= 0 && !host.endsWith("]")) {
            String hp = host.substring(colon + 1); host = host.substring(0, colon);
            port = hp.equals("*") ? "(?::\\d+)?" : ":" + quote(hp);
        }
        String h;
        if (host.equals("*")) h = "[^/:]*";
        else {
            boolean sub = host.startsWith("*.");
            String rest = sub ? host.substring(2) : host;
            String tld = "";
            if (rest.toLowerCase(Locale.ROOT).endsWith(".tld")) {
                rest = rest.substring(0, rest.length() - 4); tld = "(?:\\.[a-z0-9-]+){1,2}";
            }
            // "*.a.com" allows any subdomain prefix or none. Host wildcards are narrowed to [^/:]*
            // so they can't reach into the port or path. "google.tld" becomes "google" plus one or
            // two labels, such as google.co.uk.
            h = (sub ? "(?:[^/:]*\\.)?" : "") + glob(rest).replace(".*", "[^/:]*") + tld;
        }
        // file rules ignore host and port.
        if (scheme.equals("file")) { h = "[^/]*"; port = ""; }
        // No path means any path. Otherwise the glob is anchored, so "/foo" does not match
        // "/foo?x=1".
        String pathRe = path == null || path.isEmpty() ? "/.*" : glob(path);
        return new Rule("^" + sch + "://" + h + port + pathRe + "$", true);
    }

    /** @include 方言：/regex/[i] 是正则，* 是通配。 */
    private static final Pattern REGEX_LITERAL = Pattern.compile("^/(.+)/([a-z]*)$", Pattern.DOTALL);

    public static Rule includeRule(String p) {
        String s = p.trim();
        if (s.isEmpty()) return null;
        Matcher m = REGEX_LITERAL.matcher(s);
        if (m.matches() && s.length() > 2)
            return new Rule(m.group(1), m.group(2).contains("i"));
        if (s.equals("*")) return new Rule("^.*$", true);
        // glob：* → .*，其余字面；.tld 特例
        String g = glob(s).replace("\\.tld\\/", "(?:\\.[a-z0-9-]+){1,2}\\/");
        if (g.endsWith("\\.tld")) g = g.substring(0, g.length() - 5) + "(?:\\.[a-z0-9-]+){1,2}";
        return new Rule("^" + g + "$", true);
    }

    // --- 版本比较：点分段，逐段数字优先，否则字典序 ---

    /** @return <0 若 a<b，0 相等，>0 若 a>b。 */
    public static int compareVersions(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        // "1.2.0-beta" splits into [1, 2, 0, beta].
        String[] x = a.trim().split("[.\\-+_ ]"), y = b.trim().split("[.\\-+_ ]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing segments count as "0", so "1.2" equals "1.2.0".
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            if (p.isEmpty()) p = "0";
            if (q.isEmpty()) q = "0";
            Matcher mp = NUM.matcher(p), mq = NUM.matcher(q);
            // A segment without a leading number scores -1, so "1.0.0" ranks above "1.0.beta".
            long np = mp.lookingAt() ? num(mp.group()) : -1, nq = mq.lookingAt() ? num(mq.group()) : -1;
            if (np != nq) return np < nq ? -1 : 1;
            String sp = p.substring(np < 0 ? 0 : mp.end()), sq = q.substring(nq < 0 ? 0 : mq.end());
            if (!sp.equals(sq)) {
                // With equal numbers, a bare number ranks above one with a suffix, so "2" > "2rc";
                // otherwise suffixes compare by code point.
                if (sp.isEmpty()) return 1;
                if (sq.isEmpty()) return -1;
                return sp.compareTo(sq) < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static final Pattern NUM = Pattern.compile("\\d+");
    /**
     * Keeping only the first 18 digits avoids parseLong overflow; longer numbers that share those
     * digits compare equal.
     */
    private static long num(String s) { try { return Long.parseLong(s.length() > 18 ? s.substring(0, 18) : s); } catch (NumberFormatException e) { return 0; } }

    /** URL 是否像一个 .user.js 安装地址。 */
    public static boolean isInstallUrl(String url) {
        if (url == null) return false;
        String u = url;
        int q = u.indexOf('?'); if (q >= 0) u = u.substring(0, q);
        int h = u.indexOf('#'); if (h >= 0) u = u.substring(0, h);
        return u.toLowerCase(Locale.ROOT).endsWith(".user.js");
    }

    /** 授权列表的只读视图。 */
    public List<String> grantsOrEmpty() { return Collections.unmodifiableList(grants); }
}
