/*
 * Pure helpers for the address bar and shield: they decide when an editor event navigates, whether
 * the shield is marked, and the blocked-count text, and turn typed text into an https URL or a
 * search URL. host is the strict parser; pageHost and input build on it.
 */
package app.raldebex.browser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

final class Route {
    /**
     * Distinct powers of two meant to be ORed, e.g. PRIVATE | NO_JS = 5.
     */
    static final int PRIVATE = 1, DESKTOP = 2, NO_JS = 4, NO_ADBLOCK = 8;

    static boolean editorNavigates(int actionId, boolean hasKey, int keyCode, int keyAction) {
        // Only key-down counts, so one Enter press does not navigate twice.
        if (hasKey && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
            return keyAction == KeyEvent.ACTION_DOWN;
        return actionId != EditorInfo.IME_ACTION_NONE;
    }

    static boolean shieldMarked(int siteRules, boolean incognito, boolean aiRuleEnabled) {
        return siteRules != 0 || incognito || aiRuleEnabled;
    }

    /** 拦截数字徽章；0 及以下不显示 */
    static String blockedBadge(int blocked) {
        // For example 42 gives "42" and 100 gives "99+".
        return blocked <= 0 ? "" : blocked > 99 ? "99+" : String.valueOf(blocked);
    }

    // 只接受不带用户信息的 https 地址，返回小写 ASCII 主机名；否则返回 null
    static String host(String url) {
        try {
            URI u = URI.create(url);
            if (!("https".equalsIgnoreCase(u.getScheme()) && u.getRawUserInfo() == null)) return null;
            String a = u.getRawAuthority();
            // Percent-encoded or '@'-bearing authorities are rejected outright.
            if (a == null || a.isEmpty() || a.indexOf('@') >= 0 || a.indexOf('%') >= 0) return null;
            // A bracketed IPv6 literal is returned as URI parses it, brackets included.
            if (a.charAt(0) == '[') return u.getHost() != null ? u.getHost().toLowerCase(Locale.ROOT) : null;
            int i = a.indexOf(':');
            if (i >= 0) {
                // An empty port such as "host:" throws NumberFormatException, an
                // IllegalArgumentException, and yields null.
                int p = Integer.parseInt(a.substring(i + 1));
                if (p < 1 || p > 65535) return null;
                a = a.substring(0, i);
            }
            // Unicode labels become punycode; STD3 rules throw on characters such as underscores,
            // which the catch turns into null.
            String h = IDN.toASCII(a, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            // "Example.com." becomes "example.com".
            if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
            return h.isEmpty() ? null : h;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 当前页面 host。https 地址走严格解析；明文 http 地址按同主机的 https 地址解析。
     */
    static String pageHost(String url) {
        if (url == null) return null;
        String current = host(url);
        if (current != null) return current;
        // Only the scheme is swapped, so port and authority checks are the same as for https.
        return url.regionMatches(true, 0, "http://", 0, 7)
                ? host("https://" + url.substring(7)) : null;
    }

    static String input(String text) {
        return input(text, SearchEngines.DEFAULT_TEMPLATE);
    }

    static String input(String text, String engine) {
        String t = text.trim();
        if (t.isEmpty()) return null;
        if (t.matches("(?i)^https://.*")) {
            if (host(t) == null) return null;
            URI u = URI.create(t);
            // A host URI parses as a server name is returned in ASCII form as is.
            if (u.getHost() != null) return u.toASCIIString();
            String a = u.getRawAuthority();
            int i = a.lastIndexOf(':');
            // Otherwise, e.g. a non-ASCII host, the authority is rebuilt with the punycode host,
            // keeping any port and the rest of the text.
            return URI.create("https://" + host(t) + (i >= 0 ? a.substring(i) : "")
                    + t.substring(t.indexOf("://") + 3 + a.length())).toASCIIString();
        }
        // Other schemes give null, but "example.com:8080/a" matches the host:port pattern and
        // falls through.
        if (t.matches("(?i)^[a-z][a-z0-9+.-]*:.*")
                && !t.matches("^[^\\s/:]+\\.[^\\s/:]+:[0-9]+(?:[/?#].*)?$")) return null;
        if (!t.matches(".*\\s.*") && t.split("[/?#]", 2)[0].contains(".")) return input("https://" + t, engine);
        return SearchEngines.searchUrl(engine, t);
    }

    static boolean sameView(String current, int currentFlags, String next, int nextFlags) {
        // A null current never matches, even when next is also null.
        return current != null && current.equals(next) && currentFlags == nextFlags;
    }

}
