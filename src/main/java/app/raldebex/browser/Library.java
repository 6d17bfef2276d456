package app.raldebex.browser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bookmarks and visit history: creating, grouping, searching, URL-bar
 * suggestions and JSON + Netscape-HTML persistence.
 */
final class Library {

    private Library() {
    }

    // ── Bookmarks ────────────────────────────────────────────────

    static final class Bookmark {
        long id;
        long parent;           // folder id; 0 = top level
        boolean folder;
        long added;            // epoch millis
        String title = "";
        String url = "";
    }

    /** The whole bookmark collection as one flat, parent-linked list. */
    static final class Bookmarks {
        final List<Bookmark> all = new ArrayList<>();
        long nextId = 1;

        Bookmark byId(long id) {
            for (Bookmark b : all) {
                if (b.id == id) {
                    return b;
                }
            }
            return null;
        }

        Bookmark byUrl(String url) {
            if (url == null) {
                return null;
            }
            for (Bookmark b : all) {
                if (!b.folder && url.equals(b.url)) {
                    return b;
                }
            }
            return null;
        }

        boolean isBookmarked(String url) {
            return byUrl(url) != null;
        }

        /** Direct children of a folder — folders first, then bookmarks. */
        List<Bookmark> children(long parent) {
            List<Bookmark> out = new ArrayList<>();
            for (Bookmark b : all) {
                if (b.parent == parent && b.folder) {
                    out.add(b);
                }
            }
            for (Bookmark b : all) {
                if (b.parent == parent && !b.folder) {
                    out.add(b);
                }
            }
            return out;
        }

        /** Every folder. */
        List<Bookmark> folders() {
            List<Bookmark> out = new ArrayList<>();
            for (Bookmark b : all) {
                if (b.folder) {
                    out.add(b);
                }
            }
            return out;
        }

        int countBookmarks() {
            int n = 0;
            for (Bookmark b : all) {
                if (!b.folder) {
                    n++;
                }
            }
            return n;
        }

        /** A parent that does not exist or is not a folder is treated as top level. */
        private long validParent(long parent) {
            Bookmark p = byId(parent);
            return p != null && p.folder ? parent : 0;
        }

        Bookmark add(String title, String url, long parent, long now) {
            Bookmark b = new Bookmark();
            b.id = nextId++;
            b.parent = validParent(parent);
            b.added = now;
            b.url = url == null ? "" : url.trim();
            b.title = title == null || title.trim().isEmpty() ? b.url : title.trim();
            all.add(b);
            return b;
        }

        Bookmark addFolder(String title, long parent, long now) {
            Bookmark b = new Bookmark();
            b.id = nextId++;
            b.folder = true;
            b.parent = validParent(parent);
            b.added = now;
            b.title = title == null || title.trim().isEmpty() ? "新建文件夹" : title.trim();
            all.add(b);
            return b;
        }

        void update(long id, String title, String url, long parent) {
            Bookmark b = byId(id);
            if (b == null) {
                return;
            }
            if (title != null && !title.trim().isEmpty()) {
                b.title = title.trim();
            }
            if (!b.folder && url != null && !url.trim().isEmpty()) {
                b.url = url.trim();
            }
            // A folder must not be moved into itself or into one of its
            // own children — that would loop the tree.
            if (b.folder && (parent == id || isDescendant(parent, id))) {
                return;
            }
            b.parent = validParent(parent);
        }

        /** Is {@code node} somewhere inside the subtree of {@code ancestor}? */
        boolean isDescendant(long node, long ancestor) {
            Bookmark b = byId(node);
            int guard = 0;
            while (b != null && guard++ < 1000) {
                if (b.parent == ancestor) {
                    return true;
                }
                b = byId(b.parent);
            }
            return false;
        }

        /** Deleting a folder deletes its whole subtree. */
        void remove(long id) {
            Bookmark b = byId(id);
            if (b == null) {
                return;
            }
            if (b.folder) {
                for (Bookmark c : new ArrayList<>(children(id))) {
                    remove(c.id);
                }
            }
            all.remove(b);
        }

        /** Breadcrumb of a folder: "书签 / 工作 / 文档". */
        String path(long folder) {
            List<String> parts = new ArrayList<>();
            Bookmark b = byId(folder);
            int guard = 0;
            while (b != null && guard++ < 100) {
                parts.add(b.title);
                b = byId(b.parent);
            }
            Collections.reverse(parts);
            StringBuilder s = new StringBuilder("书签");
            for (String p : parts) {
                s.append(" / ").append(p);
            }
            return s.toString();
        }

        /** Case-insensitive search over title and URL; folders excluded. */
        List<Bookmark> search(String q) {
            String n = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
            List<Bookmark> out = new ArrayList<>();
            for (Bookmark b : all) {
                if (!b.folder && (n.isEmpty()
                        || b.title.toLowerCase(Locale.ROOT).contains(n)
                        || b.url.toLowerCase(Locale.ROOT).contains(n))) {
                    out.add(b);
                }
            }
            return out;
        }

        // ── Persistence ──────────────────────────────────────────

        @SuppressWarnings("unchecked")
        String toJson() {
            List<Object> list = new ArrayList<>();
            for (Bookmark b : all) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", b.id);
                m.put("parent", b.parent);
                m.put("added", b.added);
                m.put("folder", b.folder);
                m.put("title", b.title);
                m.put("url", b.url);
                list.add(m);
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("nextId", nextId);
            root.put("items", list);
            return Json.write(root);
        }

        @SuppressWarnings("unchecked")
        static Bookmarks fromJson(String json) {
            Bookmarks out = new Bookmarks();
            if (json == null || json.trim().isEmpty()) {
                return out;
            }
            try {
                Map<String, Object> root = (Map<String, Object>) Json.parse(json);
                for (Object o : (List<Object>) root.get("items")) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    Bookmark b = new Bookmark();
                    b.id = num(m.get("id"));
                    b.parent = num(m.get("parent"));
                    b.added = num(m.get("added"));
                    b.folder = Boolean.TRUE.equals(m.get("folder"));
                    b.title = str(m.get("title"));
                    b.url = str(m.get("url"));
                    if (b.id > 0) {
                        out.all.add(b);
                        out.nextId = Math.max(out.nextId, b.id + 1);
                    }
                }
                out.nextId = Math.max(out.nextId, num(root.get("nextId")));
                // Orphans (parent missing, not a folder, or itself) fall back to top.
                for (Bookmark b : out.all) {
                    Bookmark p = out.byId(b.parent);
                    if (b.parent != 0 && (p == null || !p.folder || p == b)) {
                        b.parent = 0;
                    }
                }
            } catch (RuntimeException ignored) {
                // keep what parsed
            }
            return out;
        }

        // ── Netscape bookmark HTML (the de-facto interchange format) ─

        String toNetscapeHtml() {
            StringBuilder s = new StringBuilder();
            s.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n")
                    .append("<!-- This is an automatically generated file.\n")
                    .append("     It will be read and overwritten.\n")
                    .append("     DO NOT EDIT! -->\n")
                    .append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n")
                    .append("<TITLE>Bookmarks</TITLE>\n")
                    .append("<H1>Bookmarks</H1>\n")
                    .append("<DL><p>\n");
            writeFolder(s, 0, 1);
            s.append("</DL><p>\n");
            return s.toString();
        }

        private void writeFolder(StringBuilder s, long folder, int depth) {
            String pad = "    ".repeat(depth);
            for (Bookmark b : children(folder)) {
                if (b.folder) {
                    s.append(pad).append("<DT><H3 ADD_DATE=\"").append(b.added / 1000)
                            .append("\">").append(escape(b.title)).append("</H3>\n");
                    s.append(pad).append("<DL><p>\n");
                    writeFolder(s, b.id, depth + 1);
                    s.append(pad).append("</DL><p>\n");
                } else {
                    s.append(pad).append("<DT><A HREF=\"").append(escape(b.url))
                            .append("\" ADD_DATE=\"").append(b.added / 1000)
                            .append("\">").append(escape(b.title)).append("</A>\n");
                }
            }
        }

        /** Merge an exported / other-browser bookmark file. Returns how many new. */
        int importNetscapeHtml(String html, long now) {
            if (html == null) {
                return 0;
            }
            Pattern tag = Pattern.compile("(?is)<(/?)(DL|H3|A)\\b([^>]*)>(?:([^<]*))?");
            Matcher m = tag.matcher(html);
            List<Long> stack = new ArrayList<>();
            stack.add(0L);
            long pendingFolder = -1;
            int added = 0;
            while (m.find()) {
                boolean close = !m.group(1).isEmpty();
                String name = m.group(2).toUpperCase(Locale.ROOT);
                String attrs = m.group(3) == null ? "" : m.group(3);
                String text = m.group(4) == null ? "" : unescape(m.group(4)).trim();
                long parent = stack.get(stack.size() - 1);
                if (name.equals("H3") && !close) {
                    // Merge into an existing folder of the same name rather
                    // than creating a duplicate every time.
                    Bookmark f = findFolder(parent, text);
                    if (f == null) {
                        f = addFolder(text, parent, date(attrs, now));
                    }
                    pendingFolder = f.id;
                } else if (name.equals("DL")) {
                    if (close) {
                        if (stack.size() > 1) {
                            stack.remove(stack.size() - 1);
                        }
                    } else {
                        stack.add(pendingFolder >= 0 ? pendingFolder : parent);
                        pendingFolder = -1;
                    }
                } else if (name.equals("A") && !close) {
                    String href = attr(attrs, "HREF");
                    if (href == null) {
                        continue;
                    }
                    href = unescape(href).trim();
                    if ((href.startsWith("https://") || href.startsWith("http://"))
                            && byUrl(href) == null) {
                        add(text, href, parent, date(attrs, now));
                        added++;
                    }
                }
            }
            return added;
        }

        private Bookmark findFolder(long parent, String title) {
            for (Bookmark b : children(parent)) {
                if (b.folder && b.title.equals(title)) {
                    return b;
                }
            }
            return null;
        }
    }

    // ── History ──────────────────────────────────────────────────

    static final class Visit {
        long id;
        long time;             // epoch millis of the latest visit
        int count = 1;
        String url = "";
        String title = "";
    }

    /** Visit history, newest first, with consecutive-duplicate coalescing. */
    static final class History {
        static final int MAX = 5000;

        final List<Visit> all = new ArrayList<>();
        long nextId = 1;

        /**
         * Record a navigation. A repeat of the newest entry within 30 seconds
         * updates that entry instead of filling the list with identical rows.
         */
        Visit record(String url, String title, long now) {
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                return null;
            }
            if (!all.isEmpty()) {
                Visit last = all.get(0);
                if (last.url.equals(url) && now - last.time < 30000L) {
                    last.time = now;
                    if (title != null && !title.isEmpty()) {
                        last.title = title;
                    }
                    return last;
                }
            }
            Visit v = new Visit();
            v.id = nextId++;
            v.url = url;
            v.title = title == null ? "" : title;
            v.time = now;
            all.add(0, v);
            while (all.size() > MAX) {
                all.remove(all.size() - 1);
            }
            return v;
        }

        /** Late title for the newest visit of a url. */
        void updateTitle(String url, String title) {
            if (title == null || title.isEmpty()) {
                return;
            }
            for (Visit v : all) {
                if (v.url.equals(url)) {
                    v.title = title;
                    return;
                }
            }
        }

        void remove(long id) {
            all.removeIf(v -> v.id == id);
        }

        /** Drop every visit at or after {@code since}. Returns how many. */
        int clearSince(long since) {
            int n = all.size();
            all.removeIf(v -> v.time >= since);
            return n - all.size();
        }

        /** Case-insensitive search over title and URL, newest first. */
        List<Visit> search(String q) {
            String n = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
            List<Visit> out = new ArrayList<>();
            for (Visit v : all) {
                if (n.isEmpty()
                        || v.title.toLowerCase(Locale.ROOT).contains(n)
                        || v.url.toLowerCase(Locale.ROOT).contains(n)) {
                    out.add(v);
                }
            }
            return out;
        }

        /** Most visited sites, most visited first. */
        List<Visit> frequent(int limit) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            Map<String, Visit> rep = new LinkedHashMap<String, Visit>();
            for (Visit v : all) {
                String h = Route.pageHost(v.url);
                String k = h == null ? v.url : SiteKey.of(h);
                counts.merge(k, v.count, Integer::sum);
                rep.putIfAbsent(k, v);
            }
            List<String> keys = new ArrayList<>(counts.keySet());
            keys.sort((a, b) -> counts.get(b) - counts.get(a));
            List<Visit> out = new ArrayList<>();
            for (String k : keys) {
                if (out.size() >= limit) {
                    break;
                }
                out.add(rep.get(k));
            }
            return out;
        }

        String toJson() {
            List<Object> list = new ArrayList<>();
            for (Visit v : all) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", v.id);
                m.put("time", v.time);
                m.put("url", v.url);
                m.put("title", v.title);
                list.add(m);
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("nextId", nextId);
            root.put("items", list);
            return Json.write(root);
        }

        @SuppressWarnings("unchecked")
        static History fromJson(String json) {
            History out = new History();
            if (json == null || json.trim().isEmpty()) {
                return out;
            }
            try {
                Map<String, Object> root = (Map<String, Object>) Json.parse(json);
                for (Object o : (List<Object>) root.get("items")) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    Visit v = new Visit();
                    v.id = num(m.get("id"));
                    v.time = num(m.get("time"));
                    v.url = str(m.get("url"));
                    v.title = str(m.get("title"));
                    if (v.id > 0 && !v.url.isEmpty()) {
                        out.all.add(v);
                        out.nextId = Math.max(out.nextId, v.id + 1);
                    }
                }
                out.nextId = Math.max(out.nextId, num(root.get("nextId")));
                // Keep newest first.
                out.all.sort((a, b) -> Long.compare(b.time, a.time));
            } catch (RuntimeException ignored) {
                // keep what parsed
            }
            return out;
        }
    }

    // ── Netscape parsing helpers ─────────────────────────────────

    /** ADD_DATE in epoch seconds becomes millis; anything odd falls back. */
    private static long date(String attrs, long fallback) {
        String d = attr(attrs, "ADD_DATE");
        if (d != null) {
            try {
                long v = Long.parseLong(d.trim());
                return v > 100_000_000_000L ? v : v * 1000;
            } catch (NumberFormatException ignored) {
                // fall through
            }
        }
        return fallback;
    }

    private static String attr(String attrs, String name) {
        Matcher m = Pattern.compile(
                "(?is)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
                .matcher(attrs);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        // One pass, so "&amp;lt;" decodes to "&lt;" rather than being
        // double-decoded into "<".
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            try {
                if (e.startsWith("#x")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                } else if (e.startsWith("#")) {
                    r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                } else {
                    r = switch (e) {
                        case "lt" -> "<";
                        case "gt" -> ">";
                        case "amp" -> "&";
                        case "quot" -> "\"";
                        case "apos" -> "'";
                        default -> " ";
                    };
                }
            } catch (RuntimeException bad) {
                r = m.group();   // leave what we could not decode
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    static String str(Object o) {
        return o instanceof String ? (String) o : "";
    }

    /** A day label for history grouping: 今天 / 昨天 / yyyy-MM-dd. */
    static String dayLabel(long time, long now, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(tz);
        String d = f.format(new java.util.Date(time));
        String today = f.format(new java.util.Date(now));
        String yesterday = f.format(new java.util.Date(now - 86_400_000L));
        return d.equals(today) ? "今天" : d.equals(yesterday) ? "昨天" : d;
    }

    // ── Suggestions (URL bar) ────────────────────────────────────

    /** A typing suggestion: a bookmark or a previous visit. */
    static final class Suggestion {
        final String url;
        final String title;
        final boolean bookmark;

        Suggestion(String url, String title, boolean bookmark) {
            this.url = url;
            this.title = title;
            this.bookmark = bookmark;
        }
    }

    /**
     * What the URL bar offers while you type. Bookmarks first, then the most
     * recent history. Urls starting with what was typed rank above ones that
     * merely contain it, and each url appears once.
     */
    static List<Suggestion> suggest(Bookmarks bm, History h, String q, int limit) {
        String n = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Suggestion> out = new ArrayList<>();
        if (n.isEmpty()) {
            return out;
        }
        java.util.Set<String> seen = new java.util.HashSet<String>();
        List<Suggestion> prefix = new ArrayList<>();
        List<Suggestion> rest = new ArrayList<>();
        if (bm != null) {
            for (Bookmark b : bm.all) {
                if (b.folder || !matches(b.url, b.title, n) || !seen.add(b.url)) {
                    continue;
                }
                (isPrefix(b.url, n) ? prefix : rest).add(new Suggestion(b.url, b.title, true));
            }
        }
        if (h != null) {
            for (Visit v : h.all) {   // already newest first
                if (!matches(v.url, v.title, n) || !seen.add(v.url)) {
                    continue;
                }
                (isPrefix(v.url, n) ? prefix : rest).add(new Suggestion(v.url, v.title, false));
            }
        }
        out.addAll(prefix);
        out.addAll(rest);
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    private static boolean matches(String url, String title, String n) {
        return url.toLowerCase(Locale.ROOT).contains(n)
                || title.toLowerCase(Locale.ROOT).contains(n);
    }

    /** Prefix match of the url itself, ignoring scheme and a leading www. */
    private static boolean isPrefix(String url, String n) {
        String u = url.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "")
                .replaceFirst("^www\\.", "");
        String k = n.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        return !k.isEmpty() && u.startsWith(k);
    }

    /** The first http/https url in a piece of text, if any. */
    static String urlInText(String text) {
        if (text == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)https?://[^\\s<>\"'）)]+").matcher(text);
        return m.find() ? m.group() : null;
    }

    /**
     * What to do about a plain http:// load: 1 to allow, 0 otherwise. An
     * explicit click-through to http overrides the policy.
     */
    static final int HTTP_ASK = 0;
    static final int HTTP_ALLOW = 1;
    static final int HTTP_NEVER = 2;

    static int httpDecision(int policy, boolean userAllowed) {
        if (policy == HTTP_ALLOW || userAllowed) {
            return 1;
        }
        return policy == HTTP_NEVER ? 0 : 0;
    }

    /** http://host/path -> https://host/path. */
    static String upgradeToHttps(String url) {
        if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        }
        return url;
    }

    /** The other way: https://host/path -> http://host/path. */
    static String downgradeToHttp(String url) {
        if (url != null && url.regionMatches(true, 0, "https://", 0, 8)) {
            return "http://" + url.substring(8);
        }
        return url;
    }

    // ── Downloads ────────────────────────────────────────────────

    /**
     * A filename safe to use: path-special and control characters become '_',
     * it is never empty, and at most its last 120 characters are kept.
     */
    static String safeFileName(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.isEmpty() || s.equals(".") || s.equals("..")) {
            s = "download";
        }
        return s.length() > 120 ? s.substring(s.length() - 120) : s;
    }

    /** A pulled-apart data: url. */
    static final class DataUrl {
        String mime = "application/octet-stream";
        byte[] bytes = new byte[0];
    }

    /** Decode a data: URL; null if it is not one or cannot be decoded. */
    static DataUrl parseDataUrl(String url) {
        if (url == null || !url.startsWith("data:")) {
            return null;
        }
        int comma = url.indexOf(',');
        if (comma < 0) {
            return null;
        }
        DataUrl d = new DataUrl();
        String meta = url.substring(5, comma);
        boolean base64 = meta.toLowerCase(Locale.ROOT).endsWith(";base64");
        if (base64) {
            meta = meta.substring(0, meta.length() - 7);
        }
        String mime = meta.split(";")[0].trim();
        if (!mime.isEmpty()) {
            d.mime = mime;
        }
        String payload = url.substring(comma + 1);
        try {
            if (base64) {
                d.bytes = java.util.Base64.getDecoder().decode(payload.replaceAll("\\s", ""));
            } else {
                // Percent-decoded. '+' means a plus sign here, not a space —
                // that substitution belongs to form encoding, not to a data url.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                for (int i = 0; i < payload.length(); i++) {
                    char c = payload.charAt(i);
                    if (c == '%' && i + 2 < payload.length()) {
                        out.write(Integer.parseInt(payload.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        // Whole code point, so surrogate pairs encode correctly.
                        int cp = payload.codePointAt(i);
                        byte[] b = new String(Character.toChars(cp)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        out.write(b, 0, b.length);
                        i += Character.charCount(cp) - 1;
                    }
                }
                d.bytes = out.toByteArray();
            }
            return d;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** A file extension for a mime type, for naming a download. */
    static String extensionFor(String mime) {
        if (mime == null) {
            return "bin";
        }
        String m = mime.toLowerCase(Locale.ROOT).split(";")[0].trim();
        return switch (m) {
            case "image/png" -> "png";
            case "image/jpeg" -> "jpg";
            case "image/gif" -> "gif";
            case "image/webp" -> "webp";
            case "image/svg+xml" -> "svg";
            case "application/pdf" -> "pdf";
            case "text/plain" -> "txt";
            case "text/html" -> "html";
            case "text/csv" -> "csv";
            case "application/json" -> "json";
            case "application/zip" -> "zip";
            case "audio/mpeg" -> "mp3";
            case "video/mp4" -> "mp4";
            default -> "bin";
        };
    }


}
