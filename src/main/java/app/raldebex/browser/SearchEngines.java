/*
 * Builds search-result URLs by putting a URL-encoded query into an https template, and maps a
 * template back to a display name. searchUrl() checks its template with valid() and falls back to
 * the first preset when the check fails. name() tries the presets by exact string match before it
 * labels a template by its host. NAMES and TEMPLATES are parallel arrays, so an entry must be
 * added to both at the same index.
 */
package app.raldebex.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 搜索引擎预设（顺序即菜单顺序）。
 * 模板里的 {@code %s} 会被"URL 编码过的查询"替换。
 *
 * 只接受 https:// 模板。
 * 纯函数。
 */
public final class SearchEngines {

    private SearchEngines() {}

    /** 仅供显示的名称，下标与 {@link #TEMPLATES} 对应。 */
    public static final String[] NAMES = {
            "DuckDuckGo", "Google", "Bing", "百度", "搜狗", "Yandex", "Brave",
    };

    /** 搜索地址模板，{@code %s} 是查询占位符。顺序与 {@link #NAMES} 一致。 */
    public static final String[] TEMPLATES = {
            "https://duckduckgo.com/?q=%s",
            "https://www.google.com/search?q=%s",
            "https://www.bing.com/search?q=%s",
            "https://www.baidu.com/s?wd=%s",
            "https://www.sogou.com/web?query=%s",
            "https://yandex.com/search/?text=%s",
            "https://search.brave.com/search?q=%s",
    };

    /** 默认引擎（DuckDuckGo）。 */
    public static final String DEFAULT_TEMPLATE = TEMPLATES[0];

    /** 用查询词生成搜索地址；模板无效时退回默认引擎。 */
    public static String searchUrl(String template, String query) {
        // A null template, a non-https template or one without %s quietly gives a URL for the
        // default engine instead of an error.
        String t = valid(template) ? template : DEFAULT_TEMPLATE;
        try {
            // replace substitutes every %s. URLEncoder form-encodes, so "a b&c" becomes "a+b%26c".
            return t.replace("%s", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // UTF-8 恒支持
        }
    }

    /** 模板须是带 {@code %s} 的 https 地址且主机可抽出。 */
    public static boolean valid(String template) {
        if (template == null) return false;
        String t = template.trim();
        if (!t.contains("%s") || !t.toLowerCase(Locale.ROOT).startsWith("https://")) return false;
        // %s is swapped for a concrete character so the host check sees a complete URL; a null
        // from Route.host rejects the template.
        String host = Route.host(t.replace("%s", "q"));
        return host != null;
    }

    /** 模板对应的显示名；自定义模板取主机名，取不到主机时用默认引擎的名称。 */
    public static String name(String template) {
        for (int i = 0; i < TEMPLATES.length; i++) {
            // The match is exact, so a preset string with extra whitespace is treated as a custom
            // template.
            if (TEMPLATES[i].equals(template)) return NAMES[i];
        }
        String host = template == null ? null : Route.host(template.replace("%s", "q"));
        // A null template, or one whose host can't be found, gets the first preset's name.
        return host == null ? NAMES[0] : "自定义（" + host + "）";
    }
}
