/*
 * Parses filter-list text into in-memory indexes and answers three queries: whether a request URL
 * is blocked or explicitly allowed, which page-level exception flags apply to a top-level URL, and
 * which CSS selectors to hide on a hostname. add() sends each trimmed line either to
 * addCosmetic(), which fills the generic and per-domain hide and exception tables, or to
 * parseNetwork() and then addNet(), which files the resulting Net into a host, token or generic
 * list and, for page-flag rules, into docRules. match() collects candidate lists from the request
 * host and its parent domains, from every token run in the URL, and from the generic list, and
 * then lets an exception override a plain block unless an $important block matches. The maps are
 * plain HashMaps filled by add() and only read by the query methods. Each Net compiles its Pattern
 * on first use and caches it in a volatile field.
 */
package app.raldebex.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal AdGuard/EasyList engine.
 *  network rules: ||host^, *, ^, | anchors, @@ exceptions, $types, $third-party / $1p /
 *  $3p / $first-party, $domain= includes & excludes, $match-case, $important, regex /.../,
 *  and @@ page flags $document / $elemhide / $generichide.
 *  cosmetic rules: ##selector and #@#selector, with domain scoping.
 * Rejected: procedural operators (:-abp-*, :has-text( ...), scriptlets (+js(...)), HTML filters,
 * extended syntaxes (#?#, #$#, #%#, #@$#, #@?#, $$), TLD-wildcard and regex domain scopes, and
 * any network option not listed above.
 * Network rules are bucketed by host (||host^) or by a literal token of the pattern, looked up
 * through the URL's own tokens; the rest go to a generic list. Cosmetic selectors are grouped
 * per hostname. Domains are normalized to lowercase and matched on dot boundaries.
 */
public final class AdFilter {

    // Resource type bitmask passed to match().
    public static final int DOC = 1;   // $document page flag
    /**
     * DOC and SCRIPT share the value 1, and ELEMHIDE shares IMAGE's value 2. The two groups live
     * in different fields (Net.docFlags versus Net.types), and match() and pageFlags() each read
     * only one of them, so the overlap never mixes the two.
     */
    public static final int SCRIPT = 1 << 0;
    public static final int IMAGE = 1 << 1;
    public static final int STYLESHEET = 1 << 2;
    public static final int XHR = 1 << 3;
    public static final int SUBDOC = 1 << 4;
    public static final int MEDIA = 1 << 5;
    public static final int FONT = 1 << 6;
    public static final int OTHER = 1 << 7;   // misc, ping, websocket, object
    /**
     * 0xFF covers the eight bits SCRIPT through OTHER, so a rule left at ALL matches any nonzero
     * type passed to match().
     */
    public static final int ALL = 0xFF;

    /**
     * NONE is also the zero that typeOf() returns for a non-type option and the empty result of
     * pageFlags().
     */
    public static final int NONE = 0;     // no match
    public static final int BLOCK = 1;
    public static final int ALLOW = 2;   // an explicit @@ exception matched

    // $elemhide/$generichide page flags (bitmask, together with DOC). Read per-page by pageFlags().
    public static final int ELEMHIDE = 1 << 1;
    public static final int GENERICHIDE = 1 << 2;

    // Procedural/extended cosmetic operators; a selector containing any of them is rejected.
    private static final String[] PROCEDURAL = {":-abp-", ":has-text(", ":contains(", ":xpath(",
        ":matches-css", ":upward(", ":remove(", ":style(", ":min-text-length(", ":watch-attr(",
        ":others(", ":matches-path(", ":matches-attr(", ":matches-prop(", ":nth-ancestor(",
        ":if(", ":if-not(", ":remove-attr(", ":remove-class("};
    // Network $options deliberately not implemented.
    private static final java.util.Set<String> SKIP_OPTS = new java.util.HashSet<>(java.util.Arrays.asList(
        "popup", "popunder", "csp", "rewrite", "redirect", "redirect-rule", "removeparam",
        "queryprune", "header", "permissions", "replace", "urltransform", "genericblock",
        "badfilter", "empty", "mp4", "cookie", "inline-script", "inline-font", "webrtc",
        "sitekey", "jsonprune", "hls", "network", "extension", "content", "app",
        "to", "denyallow", "method", "strict1p", "strict3p", "urlskip", "uritransform", "ipaddress"));

    /**
     * One cosmetic hide rule. exclude is null when the rule had no ~domain entries, and
     * anyDomain() treats null as matching nothing.
     */
    static final class Cos {
        final String selector;
        final String[] exclude; // page-domain list the rule does NOT apply to
        Cos(String s, String[] e) { selector = s; exclude = e; }
    }

    /**
     * A parsed network rule. parseNetwork() sets every field, and after that only the compiled
     * cache changes.
     */
    static final class Net {
        boolean exception;
        boolean isRegex;
        boolean matchCase;
        boolean important; // $important: a matching block wins over any @@ exception and ends the scan
        String pattern;          // lowercased unless matchCase
        /**
         * The field is volatile so a Pattern compiled lazily on one thread is seen fully built by
         * others. Two threads racing here both compile the same text, and either result is fine to
         * keep.
         */
        volatile Pattern compiled;
        int types = ALL;
        /**
         * party is set only by $third-party/$3p/$first-party/$1p and their ~ forms, and the last
         * such option on a line wins.
         */
        int party;               // 0 any, 1 third-party only, 2 first-party only
        String[] inc, exc;
        int docFlags;            // $elemhide/$generichide/$document bits this rule contributes
        String raw;              // original line

        /**
         * Wildcard patterns go through toRegex() first. The flag is case-insensitive unless
         * $match-case is set, although applies() already feeds a lowercased URL to non-match-case
         * rules.
         */
        Pattern regex() {
            Pattern p = compiled;
            if (p == null) {
                String rex = isRegex ? pattern : toRegex(pattern);
                try {
                    p = Pattern.compile(rex, matchCase ? 0 : Pattern.CASE_INSENSITIVE);
                } catch (RuntimeException e) {
                    // An invalid regex must not break matching for the whole request path:
                    // degrade to a never-matching pattern instead.
                    p = Pattern.compile("(?!)");
                }
                // The fallback is cached too, so a broken pattern costs one failed compile rather
                // than one per request.
                compiled = p;
            }
            return p;
        }
    }

    /**
     * Each accepted line raises one counter once, even when a cosmetic rule is filed under several
     * domains.
     */
    private int networkCount, cosmeticCount;
    /**
     * Keys are the literal host from a ||host^ pattern. match() looks up the request host and each
     * parent suffix, so a rule keyed example.com is also a candidate for ads.example.com.
     */
    private final Map<String, List<Net>> byHost = new HashMap<>();   // ||host^ fast path
    /**
     * Keys are the single token chosen by token(). match() looks up every token run of length 3 or
     * more in the lowercased URL.
     */
    private final Map<String, List<Net>> byToken = new HashMap<>();  // token -> rules
    /**
     * Rules here are tested on every request, so they are the most costly to have many of.
     */
    private final List<Net> generic = new ArrayList<>();             // rules without usable token
    /**
     * A page-flag rule that also lists request types sits both here and in one of the request
     * lists above.
     */
    private final List<Net> docRules = new ArrayList<>();            // $elemhide/$generichide/$document (page-scoped)
    private final List<Cos> genericHide = new ArrayList<>();         // ##sel (no domain)
    private final Map<String, List<Cos>> hideByDomain = new HashMap<>();          // ##sel's,domain scoped
    private final Map<String, java.util.Set<String>> exceptByDomain = new HashMap<>(); // #@#sel's,domain
    private final java.util.Set<String> genericExcept = new java.util.HashSet<>();    // #@#sel (no domain)
    /**
     * Holds trimmed lines in the order they were accepted. Duplicates are stored again.
     */
    private final List<String> kept = new ArrayList<>(); // raw supported lines (cosmetic + network)

    /** Raw lines the engine understood & kept (network + cosmetic). */
    public List<String> keptLines() { return Collections.unmodifiableList(kept); }

    public int networkCount() { return networkCount; }
    public int cosmeticCount() { return cosmeticCount; }
    public int ruleCount() { return networkCount + cosmeticCount; }

    /**
     * Builds a fresh engine from a whole subscription text.
     */
    public static AdFilter parse(String text) {
        AdFilter f = new AdFilter();
        f.addAll(text);
        return f;
    }

    /** Add rules from a chunk of subscription text (newline-separated). Blank/comment lines skipped. */
    public void addAll(String text) {
        // A null chunk is ignored. Lines split on '\n' only, and a '\r' left by CRLF text is
        // removed by trim() in add().
        if (text == null) return;
        int start = 0, n = text.length();
        while (start < n) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = n;
            add(text.substring(start, end));
            // When the text ends in '\n', start becomes n and the loop stops without adding an
            // empty line.
            start = end + 1;
        }
    }

    /**
     * Returns true only when the line was stored. Only then are kept and one of the counters
     * updated.
     */
    public boolean add(String raw) {
        String l = raw.trim();
        // Lines starting with '!' are comments, and lines starting with '[' are list headers.
        if (l.isEmpty() || l.startsWith("!") || l.startsWith("[")) return false;
        // The cosmetic check runs first, so a line with a ## or #@# marker never reaches network
        // parsing.
        int ci = cosmeticIndex(l);
        boolean ok;
        if (ci >= 0) ok = addCosmetic(l, ci);
        else if (!l.contains("#?#") && !l.contains("#$#") && !l.contains("#%#") && !l.contains("#@$#")
                && !l.contains("#@?#") && !l.contains("$$")) {
            Net n = parseNetwork(l);
            ok = n != null;
            if (ok) addNet(n);
        } else ok = false; // extended/scriptlet/HTML-filter syntaxes are unsupported
        if (ok) kept.add(l);
        return ok;
    }

    /** Index of a cosmetic marker in the line, or -1. ##sel and #@#sel (exception). */
    private static int cosmeticIndex(String l) {
        // Example "x#@##id": ex is 1 and the first "##" is at 3, so the exception marker wins and
        // the selector is "#id".
        int ex = l.indexOf("#@#");
        int plain = l.indexOf("##");
        // an #@# marker wins if it occurs before any ##
        if (ex >= 0 && (plain < 0 || ex < plain)) return ex;
        return plain;
    }

    private boolean addCosmetic(String l, int idx) {
        boolean exception = l.startsWith("#@#", idx);
        String hosts = l.substring(0, idx);
        // The selector starts after a 3-character #@# marker or a 2-character ## marker.
        String sel = l.substring(idx + (exception ? 3 : 2)).trim();
        // Skip JS scriptlets (+js(...)), HTML filters (^...) and raw CSS blobs, and reject
        // selectors containing a procedural token, so the injected stylesheet only holds
        // plain selectors.
        if (sel.isEmpty() || sel.startsWith("+js(") || sel.startsWith("^")
                || sel.contains("{") || sel.contains("}")) return false;
        for (String p : PROCEDURAL) if (sel.contains(p)) return false;

        List<String> inc = new ArrayList<>(), exc = new ArrayList<>();
        // An empty prefix before the marker makes the rule generic, applying on every host.
        if (!hosts.isEmpty()) {
            for (String h : hosts.split(",")) {
                h = h.trim().toLowerCase(Locale.ROOT);
                if (h.isEmpty()) continue;
                // Explicit TLD wildcards (example.*) and regex-domain scopes (/re/##sel)
                // can't be evaluated -- reject the whole rule rather than widening its scope.
                if (h.endsWith(".*") || h.contains("/")) return false;
                // Host entries are lowercased here. Selector text keeps its case because CSS
                // selectors can be case-sensitive.
                if (h.startsWith("~")) exc.add(h.substring(1)); else inc.add(h);
            }
        }

        if (exception) {
            // For exceptions only the included domains are stored, and ~ entries are not kept. An
            // exception with no included domain goes into genericExcept and applies everywhere.
            if (inc.isEmpty()) genericExcept.add(sel);
            else for (String d : inc) exceptByDomain.computeIfAbsent(d, k -> new java.util.HashSet<>()).add(sel);
        } else {
            // A generic hide keeps its ~domains, so "~a.com##.ad" hides .ad everywhere except on
            // a.com and its subdomains.
            if (inc.isEmpty()) genericHide.add(new Cos(sel, exc.isEmpty() ? null : exc.toArray(new String[0])));
            else {
                String[] ex = exc.isEmpty() ? null : exc.toArray(new String[0]);
                // All included domains share one exclude array. A rule "a.com,b.com,~x.a.com##.ad"
                // is filed under both keys with the same exclusion.
                for (String d : inc) hideByDomain.computeIfAbsent(d, k -> new ArrayList<>()).add(new Cos(sel, ex));
            }
        }
        cosmeticCount++;
        return true;
    }

    /** Parse a network rule line; null = not a (supported) network rule, so it never matches. */
    public static Net parseNetwork(String line) {
        // Static and free of side effects on the indexes. The caller decides whether to file the
        // returned Net.
        Net n = new Net();
        n.raw = line;
        String l = line;
        if (l.startsWith("@@")) { n.exception = true; l = l.substring(2); }
        String opts = null;
        // Split options at the LAST '$', but only when the text after it looks like an option
        // list. A /regex/ rule is never split, so a '$' inside it stays part of the pattern.
        if (!(l.startsWith("/") && l.endsWith("/") && l.length() > 2)) {
            int d = l.lastIndexOf('$');
            if (d >= 0 && d < l.length() - 1) {
                String cand = l.substring(d + 1);
                // Example "||x.com/a$script,domain=b.com" gives options "script,domain=b.com" and
                // pattern "||x.com/a". For "/a$b/c" the tail "b/c" fails this test, so the '$'
                // stays in the pattern.
                if (cand.matches("[~a-zA-Z0-9_\\-]+(=[^$]*)?(,.*)?")) { opts = cand; l = l.substring(0, d); }
            }
        }
        if (opts != null) {
            // posMask collects listed types and negMask collects ~types. They are combined only
            // after all options are read.
            int posMask = 0, negMask = 0;
            for (String o : opts.split(",")) {
                String val = null; o = o.trim();
                int eq = o.indexOf('=');
                // The value is split at the first '=', so any later '=' stays inside the value.
                if (eq >= 0) { val = o.substring(eq + 1); o = o.substring(0, eq); }
                String lo = o.toLowerCase(Locale.ROOT);
                boolean neg = lo.startsWith("~");
                String key = neg ? lo.substring(1) : lo;
                // Type names are handled before the switch. A '~' in front of a type puts it in
                // negMask instead of posMask.
                int t = typeOf(key);
                if (t != NONE) {
                    if (neg) negMask |= t; else posMask |= t;
                    continue;
                }
                switch (key) {
                    case "third-party": case "3p":
                        // "~third-party" (explicit negation) means FIRST-party only.
                        n.party = neg ? 2 : 1; break;
                    case "first-party": case "1p":
                        // "~first-party" means THIRD-party only.
                        n.party = neg ? 1 : 2; break;
                    case "domain": case "from": {
                        // Missing value -> skip the whole rule rather than match it unscoped.
                        if (val == null) return null;
                        List<String> inc = new ArrayList<>(), exc = new ArrayList<>();
                        // Domain entries are '|'-separated and are checked against the page host,
                        // not the request host.
                        for (String d : val.split("\\|")) {
                            d = d.trim().toLowerCase(Locale.ROOT);
                            if (d.isEmpty()) continue;
                            // Explicit TLD wildcards (example.*) and regex-domain scopes are
                            // unsupported -- skip the rule rather than silently over-block.
                            if (d.endsWith(".*") || d.startsWith("/")) return null;
                            if (d.startsWith("~")) exc.add(d.substring(1)); else inc.add(d);
                        }
                        n.inc = inc.isEmpty() ? null : inc.toArray(new String[0]);
                        n.exc = exc.isEmpty() ? null : exc.toArray(new String[0]);
                        break;
                    }
                    case "match-case": n.matchCase = true; break;
                    // Setting this on an @@ rule has no effect, because match() reads important
                    // only on block rules.
                    case "important":
                        // $important: a matching block wins over @@ exceptions; only read for blocking rules.
                        n.important = true;
                        break;
                    case "all": posMask |= ALL; break; // every known type (incl. misc/ping)
                    // $document/$elemhide/$generichide are exception-only (@@ only) and disable
                    // layers of the page rather than a request; they accumulate into docFlags
                    // (read by pageFlags()). A non-@@ use skips the rule.
                    case "document": case "doc":
                        // Page flags are accepted only on @@ rules. The whole line is rejected
                        // otherwise.
                        if (!n.exception) return null;
                        n.docFlags |= DOC;
                        break;
                    case "elemhide": case "ehide":
                        if (!n.exception) return null;
                        n.docFlags |= ELEMHIDE;
                        break;
                    case "generichide": case "ghide":
                        if (!n.exception) return null;
                        n.docFlags |= GENERICHIDE;
                        break;
                    // Any option not handled above drops the whole rule, including those listed in
                    // SKIP_OPTS.
                    default: return null;   // unknown/unsupported option: skip rule, never false-block
                }
            }
            // Example "$script,~image" gives SCRIPT only. "$~image" gives 0xFF & ~2 = 0xFD.
            // "$image,~image" gives 0, which the next check rejects unless page flags are set.
            if (posMask != 0) n.types = posMask & ~negMask;
            else if (negMask != 0) n.types = ALL & ~negMask;
            if (n.types == 0 && n.docFlags == 0) return null;
            // doc-scoped rules act at page scope; without explicit types they match no request
            if (n.docFlags != 0 && posMask == 0) n.types = 0;
        }
        // A REGEX is detected only by a '/'...'/' wrapper. Otherwise a rule that is nothing but
        // '*'/'|'/'||'/'' would block EVERY URL, so it is skipped -- unless it is $domain= or
        // page-flag scoped, in which case it matches every URL in that scope.
        if (l.startsWith("/") && l.endsWith("/") && l.length() > 2) {
            n.isRegex = true;
            n.pattern = l.substring(1, l.length() - 1);
        } else {
            // An empty pattern or a bare anchor would match every URL. It is kept only when
            // $domain= or a page flag narrows where it applies.
            if (l.isEmpty() || l.equals("*") || l.equals("|") || l.equals("||")) {
                if (n.docFlags == 0 && n.inc == null) return null;
                l = "*";   // $domain=/$document-scoped star-only rule: match every URL in scope
            }
            // Wildcard patterns are lowercased to line up with urlLower in applies() and with
            // token lookups.
            n.pattern = n.matchCase ? l : l.toLowerCase(Locale.ROOT);
        }
        return n;
    }

    /**
     * Several names share one bit; for example ping, beacon and websocket all map to OTHER.
     * Unknown names return NONE so parseNetwork() falls through to its option switch.
     */
    static int typeOf(String opt) {
        switch (opt) {
            case "script": return SCRIPT;
            case "image": return IMAGE;
            case "stylesheet": case "css": return STYLESHEET;
            case "xmlhttprequest": case "xhr": return XHR;
            case "subdocument": case "frame": return SUBDOC;
            case "media": return MEDIA;
            case "font": return FONT;
            case "object": case "other": case "ping": case "websocket":
            case "object-subrequest": case "beacon": return OTHER;
            default: return NONE;
        }
    }

    /**
     * Each rule is filed into exactly one of byHost, byToken or generic, plus docRules when it
     * carries page flags.
     */
    private void addNet(Net n) {
        // page-scope rules go to the doc-rule list pageFlags() consults; they are also
        // filed into the request buckets only if they carry real request types.
        if (n.docFlags != 0) { docRules.add(n); networkCount++; if (n.types == 0) return; }
        else networkCount++;
        if (!n.isRegex) {
            // HOST_ANCHOR allows only lowercase host characters, so a $match-case pattern with
            // capitals in the host falls to token indexing instead.
            Matcher m = HOST_ANCHOR.matcher(n.pattern);
            // stars-free ||host^ -> pure host bucket. A '*' makes the rule NOT equivalent to
            // its host prefix, so such rules go to the token buckets below instead.
            if (m.matches() && n.pattern.indexOf('*') < 0) {
                // Example "||ads.example.com^" files under "ads.example.com". The bucket only
                // narrows the candidates: applies() still runs the full pattern, so "||a.com/path"
                // filed here still needs the path to match.
                byHost.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(n);
                return;
            }
            // The token is taken from the lowercased pattern because match() builds its lookup
            // tokens from the lowercased URL.
            String t = token(n.pattern.toLowerCase(Locale.ROOT));
            // A pattern with no indexable token, and every regex rule, ends up in generic.
            if (t != null) { byToken.computeIfAbsent(t, k -> new ArrayList<>()).add(n); return; }
        }
        generic.add(n);
    }

    /**
     * group(1) captures the host after "||". It must be followed by '^', '/', the end of the
     * pattern, or "^|" at the end.
     */
    private static final Pattern HOST_ANCHOR = Pattern.compile("^\\|\\|([a-z0-9.\\-]+)(?:\\^|/|$|\\^\\|$).*");
    /**
     * Tokens this common would put a rule into a huge candidate list, so token() uses them only
     * when nothing better exists.
     */
    private static final java.util.Set<String> WEAK = new java.util.HashSet<>(java.util.Arrays.asList(
            "http", "https", "www", "com", "net", "org", "html", "js", "cn"));

    /** Pick the best indexing token: prefer a strong (specific, non-URL-boilerplate)
     *  alphanumeric run of length >=3 delimited by both sides; fall back to the longest
     *  weak one rather than indexing nothing. */
    static String token(String pat) {
        // Example "/banner/ad.js": "banner" sits between slashes and is taken, "ad" is too short,
        // and "js" touches the end. Example "||example.com/ads*": "example" follows the "||"
        // anchor and wins, "com" is weak, and "ads" touches '*'.
        int i = 0, n = pat.length(); String best = null; boolean bestWeak = true;
        while (i < n) {
            if (!isTok(pat.charAt(i))) { i++; continue; }
            int st = i; while (i < n && isTok(pat.charAt(i))) i++;
            String t = pat.substring(st, i);
            // A run touching '*' or either edge of the pattern could be part of a longer URL run,
            // and match() looks up whole runs only, so such a token would never be found.
            boolean leftOk = st > 0 && pat.charAt(st - 1) != '*';
            // A '|' before the run is accepted only as the start anchor "|" or "||". Elsewhere it
            // does not mark a run boundary.
            if (st > 0 && pat.charAt(st - 1) == '|') leftOk = (st == 1) || (st == 2 && pat.startsWith("||"));
            boolean rightOk = i < n && pat.charAt(i) != '*';
            if (!leftOk || !rightOk || t.length() < 3) { /* non-indexable; keep scanning for a better one */ }
            else {
                boolean weak = WEAK.contains(t);
                // Strong beats weak. Between tokens of equal strength the longer one wins, and a
                // tie keeps the first found.
                if (best == null || (bestWeak && !weak) || (weak == bestWeak && t.length() > best.length())) { best = t; bestWeak = weak; }
            }
        }
        return best;
    }

    private static boolean isTok(char c) {
        // '%' counts as a token character so percent-encoded text stays in one run. match() uses
        // this same test, so indexed tokens and URL runs split the same way.
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%' || (c >= 'A' && c <= 'Z');
    }

    /** Convert ABP wildcard syntax to a regex. *, ^ separator; |at edges anchors; ||domain. */
    static String toRegex(String p) {
        StringBuilder b = new StringBuilder();
        int i = 0, n = p.length();
        if (p.startsWith("||")) { i = 2; b.append("^[a-z][a-z0-9+.\\-]*://(?:[^/?#]*\\.)?"); }
        else if (p.startsWith("|")) { b.append('^'); i = 1; }
        boolean endAnchor = false;
        // The n > i guard keeps a lone "|" or "||" from being read as both a start and an end
        // anchor.
        if (n > i && p.endsWith("|")) { endAnchor = true; n--; }
        for (; i < n; i++) {
            char c = p.charAt(i);
            // A separator is any character other than a letter, digit, '_', '.', '%' or '-', or
            // the end of the input.
            if (c == '*') b.append(".*");
            else if (c == '^') b.append("(?:[^a-zA-Z0-9_.%\\-]|$)");
            else if ("\\.+?()[]{}$|/".indexOf(c) >= 0) b.append('\\').append(c);
            else b.append(c);
        }
        // The trailing '$' is added only when the pattern ended in '|'. Otherwise find() in
        // applies() can match anywhere in the URL.
        if (endAnchor) b.append('$');
        return b.toString();
    }

    /** Extract lowercase host from a URL without allocating a URI. */
    public static String hostOf(String url) {
        int s = url.indexOf("://");
        if (s < 0) return "";
        int st = s + 3, e = st;
        while (e < url.length()) { char ch = url.charAt(e); if (ch == '/' || ch == '?' || ch == '#') break; e++; }
        String h = url.substring(st, e);
        int at = h.lastIndexOf('@'); if (at >= 0) h = h.substring(at + 1);
        // A port is cut at the last ':' unless the host ends in ']'. "[::1]:8080" gives "[::1]",
        // and a bare "[::1]" is left whole.
        int c = h.lastIndexOf(':'); if (c >= 0 && !h.endsWith("]")) h = h.substring(0, c);
        return h.toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is on dot boundaries: "a.example.com" matches "example.com", but "badexample.com"
     * does not.
     */
    static boolean domainMatch(String host, String d) {
        return host.equals(d) || host.endsWith("." + d);
    }

    /**
     * A null list matches nothing, so a missing exclude list excludes nothing. Callers test inc
     * against null themselves before using it.
     */
    private static boolean anyDomain(String host, String[] list) {
        if (list == null) return false;
        for (String d : list) if (domainMatch(host, d)) return true;
        return false;
    }

    /**
     * The cheap type, party and domain checks run before the regex, which is the costly step.
     */
    private static boolean applies(Net n, String url, String urlLower, String pageHost, int type, boolean third) {
        if ((n.types & type) == 0) return false;
        if (n.party == 1 && !third) return false;
        if (n.party == 2 && third) return false;
        // Domain scoping (inc/exc) is evaluated against the PAGE (top-level document)
        // host, never the requested resource's host.
        if (n.inc != null && !anyDomain(pageHost, n.inc)) return false;
        if (n.exc != null && anyDomain(pageHost, n.exc)) return false;
        // Match-case rules see the original URL. All other rules see the lowercased copy.
        return n.regex().matcher(n.matchCase ? url : urlLower).find();
    }

    /**
     * Decide how to handle a request. `type` is a resource-type bitmask (SCRIPT, IMAGE, ...;
     * 0 matches no rule). `pageHost` is the top-level document host for domain scoping.
     */
    public int match(String url, String pageHost, int type) {
        // Only http and https URLs are matched; anything else returns NONE.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return NONE;
        String urlLower = url.toLowerCase(Locale.ROOT);
        String host = hostOf(urlLower);
        // With no page host, ph is "", so the request never counts as third-party and every rule
        // with included domains fails.
        String ph = pageHost == null ? "" : pageHost.toLowerCase(Locale.ROOT);
        // third-party = URL host differs from page host and belongs to another site
        boolean third = !host.isEmpty() && !ph.isEmpty()
                && !host.equals(ph) && !String.valueOf(SiteKey.of(host)).equals(SiteKey.of(ph));
        Net hitBlock = null, hitAllow = null;
        List<List<Net>> buckets = new ArrayList<>();
        // For host "a.b.com" this looks up "a.b.com", "b.com" and "com". An empty host looks up ""
        // once and stops.
        for (String h = host; ; ) {
            List<Net> l = byHost.get(h);
            if (l != null) buckets.add(l);
            int d = h.indexOf('.'); if (d < 0) break; h = h.substring(d + 1);
        }
        {
            int i = 0, n = urlLower.length();
            // seen keeps a repeated URL token from adding the same bucket twice. Runs shorter than
            // 3 are skipped because token() never indexes them.
            java.util.Set<String> seen = new java.util.HashSet<>();
            while (i < n) {
                if (!isTok(urlLower.charAt(i))) { i++; continue; }
                int st = i; while (i < n && isTok(urlLower.charAt(i))) i++;
                if (i - st >= 3) {
                    String t = urlLower.substring(st, i);
                    if (seen.add(t)) { List<Net> l = byToken.get(t); if (l != null) buckets.add(l); }
                }
            }
        }
        // The generic rules are scanned last, after all indexed candidates.
        buckets.add(generic);
        for (List<Net> l : buckets) for (Net n : l) {
            // Evaluate a rule only while its slot is open: the allow slot closes once set; the
            // block slot stays open only for an $important rule replacing a plain block.
            if (n.exception ? hitAllow != null : (hitBlock != null && (hitBlock.important || !n.important))) continue;
            if (applies(n, url, urlLower, ph, type, third)) {
                if (n.exception) hitAllow = n; else hitBlock = n;
                // An $important block can't be overridden by an @@ exception, so block right
                // away instead of scanning the remaining buckets.
                if (hitBlock != null && hitBlock.important) return BLOCK;
            }
        }
        // A matching exception beats a plain block, whatever order the two were found in.
        if (hitAllow != null) return ALLOW;
        return hitBlock != null ? BLOCK : NONE;
    }

    /**
     * Per-page $document/$elemhide/$generichide exception flags for a top-level URL. The rules
     * are evaluated against the page URL itself (url + domain scoping); a matching @@ rule
     * contributes its flags.
     */
    public int pageFlags(String pageUrl) {
        // Unlike match(), there is no scheme check here, and types and party are ignored; only
        // domain scoping and the pattern apply.
        if (pageUrl == null) return NONE;
        String lower = pageUrl.toLowerCase(Locale.ROOT);
        String host = hostOf(lower);
        int f = NONE;
        for (Net n : docRules) {
            if (n.inc != null && !anyDomain(host, n.inc)) continue;
            if (n.exc != null && anyDomain(host, n.exc)) continue;
            if (!n.regex().matcher(n.matchCase ? pageUrl : lower).find()) continue;
            // Flags from every matching rule are ORed together, so one $document rule and one
            // $elemhide rule give 1 | 2 = 3.
            f |= n.docFlags;
        }
        return f;
    }

    // -------- cosmetic --------

    /** CSS-selector list for a hostname (hide = display:none). */
    public List<String> selectors(String host, boolean includeGeneric) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        // The shared genericExcept set is copied, so the per-host exceptions added below stay
        // local to this call.
        java.util.Set<String> ex = new java.util.HashSet<>(genericExcept);
        List<String> dom = new ArrayList<>();
        // dom holds the host and every parent suffix. An empty or null host leaves it empty, so
        // only generic selectors can apply.
        for (String x = h; !x.isEmpty(); ) {
            dom.add(x);
            int d = x.indexOf('.'); if (d < 0) break; x = x.substring(d + 1);
        }
        // Exceptions filed under the host or under any parent apply. Matching is by exact selector
        // text.
        for (String d : dom) { java.util.Set<String> e = exceptByDomain.get(d); if (e != null) ex.addAll(e); }
        // Dedupe: the same selector can be hit for both a hostname key and a parent-host key
        // (sub.example.com and example.com); a LinkedHashSet keeps order without duplicates.
        java.util.LinkedHashSet<String> sels = new java.util.LinkedHashSet<>();
        for (String d : dom) {
            List<Cos> l = hideByDomain.get(d);
            if (l == null) continue;
            for (Cos c : l) {
                if (ex.contains(c.selector)) continue;
                if (anyDomain(h, c.exclude)) continue;
                sels.add(c.selector);
            }
        }
        // Generic selectors follow the domain ones and can be left out, for example for a page
        // with the generichide flag.
        if (includeGeneric) {
            for (Cos c : genericHide) {
                if (ex.contains(c.selector)) continue;
                if (anyDomain(h, c.exclude)) continue;
                sels.add(c.selector);
            }
        }
        return new ArrayList<>(sels);
    }

    /** Stylesheet text hiding the selectors, in :is() groups of up to 400. */
    public static String css(List<String> selectors) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String s : selectors) {
            if (n == 0) b.append(":is(");
            else b.append(',');
            b.append(s);
            if (++n == 400) { b.append("){display:none!important}\n"); n = 0; }
        }
        if (n > 0) b.append("){display:none!important}\n");
        return b.toString();
    }

    /**
     * Build the cosmetic script for the top frame: adds the given stylesheet AND repeatedly
     * removes elements matching the given selectors from the DOM as it changes.
     */
    public static String cosmeticScript(String css, List<String> remove) {
        StringBuilder rm = new StringBuilder("[");
        for (int i = 0; i < remove.size(); i++) { if (i > 0) rm.append(','); rm.append(ScriptInjector.js(remove.get(i))); }
        rm.append(']');
        return "(function(){"
            + "if(window.top!==window)return;"
            + "var css=" + ScriptInjector.js(css == null ? "" : css) + ",rm=" + rm + ";"
            + "function add(){var r=document.documentElement;if(!r)return false;var s=document.createElement('style');"
            +   "s.setAttribute('data-aglance','ad');s.textContent=css;(document.head||r).appendChild(s);return true;}"
            + "if(css&&!add()){new MutationObserver(function(m,o){if(add())o.disconnect();}).observe(document,{childList:true});}"
            + "if(rm.length){var pend=false;var clean=function(){pend=false;rm.forEach(function(s){try{document.querySelectorAll(s).forEach(function(e){e.remove();});}catch(e){}});};"
            +   "var start=function(){clean();new MutationObserver(function(){if(!pend){pend=true;setTimeout(clean,60);}}).observe(document.documentElement,{childList:true,subtree:true});};"
            +   "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',start,{once:true});else start();}"
            + "})();";
    }

    /**
     * Wrap an AI-generated JavaScript rule so it runs in the top frame once the DOM is ready
     * and is fault-isolated (a throw inside it is only logged).
     */
    public static String aiJsScript(String js) {
        // The given code is inserted verbatim inside a nested function. The newlines around it
        // keep a trailing // comment in it from swallowing the closing code.
        return "(function(){if(window.top!==window)return;var run=function(){try{(function(){\n"
            + js + "\n})();}catch(e){console.warn('[Aglance AI rule]',e);}};"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',run,{once:true});else run();})();";
    }

    /**
     * Decide a request's resource type (bitmask) from the URL extension and the Accept
     * header. Main-frame navigations get 0; ambiguous fetches get XHR | OTHER.
     */
    public static int guessType(String url, String accept, boolean mainFrame) {
        // A 0 type matches no rule in match(), so main-frame navigations are never blocked by
        // request rules.
        if (mainFrame) return 0; // main-frame navigations aren't typed requests
        String u = url.toLowerCase(Locale.ROOT);
        // Query and fragment are cut first, so "x.js?v=1" is still seen as a script.
        int q = u.indexOf('?'); if (q >= 0) u = u.substring(0, q);
        int hsh = u.indexOf('#'); if (hsh >= 0) u = u.substring(0, hsh);
        String a = accept == null ? "" : accept.toLowerCase(Locale.ROOT);
        if (u.endsWith(".js") || u.endsWith(".mjs")) return SCRIPT;
        if (u.endsWith(".css")) return STYLESHEET;
        if (u.matches(".*\\.(png|jpe?g|gif|webp|avif|svg|ico|bmp)$") || a.startsWith("image/")) return IMAGE;
        if (u.matches(".*\\.(woff2?|ttf|otf|eot)$")) return FONT;
        if (u.matches(".*\\.(mp4|webm|m3u8|mp3|m4a|ogg|ts|flv)$")) return MEDIA;
        if (a.startsWith("text/css")) return STYLESHEET;
        if (a.startsWith("text/html")) return SUBDOC;
        if (a.contains("javascript")) return SCRIPT;
        // Ambiguous fetches get both bits, so rules typed either $xhr or $other can match them.
        if (a.contains("json") || a.equals("*/*") || a.isEmpty()) return XHR | OTHER; // ambiguous fetch/XHR
        // Any other known Accept value falls back to OTHER.
        return OTHER;
    }

}
