/*
 * Keeps an ordered tab list and the index of the active tab in step through adds, activations and
 * closes. It also picks which live tabs to release, least recently used first, and encodes the
 * persistable tabs into a line-based text snapshot. active is an index into tabs and is -1 only
 * while the list is empty, so each insert or removal shifts it to keep pointing at the same tab.
 * childIndex() gives a position that add() then uses. serialize() and parse() share the AGT1
 * header and the esc/unesc escaping.
 */
package app.raldebex.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 标签集合的纯逻辑——有序列表、当前激活、父子、淘汰排序、持久化编解码。
 * 不碰 WebView。
 *
 * 顺序 = 列表顺序。新标签按传入位置插入——调用方决定排在尾部（手动开的）还是
 * 父标签紧后（子标签）。
 */
public final class TabModel<T extends TabModel.State> {

    /** 标签状态的最小面：身份 + 序列化所需 + 淘汰所需。 */
    public static class State {
        /**
         * Other tabs refer to this value through openerId, where 0 means "no opener", so a tab
         * with id 0 could never be found as a parent.
         */
        public final long id;
        public long openerId;
        public boolean incognito;
        /** 是否参与快照持久化。 */
        public boolean persist = true;
        public String url, title;
        public long lastUsed;
        /**
         * Only live tabs are eviction candidates; sticky ones are spared until their own limit is
         * passed.
         */
        public boolean live, sticky;
        public State(long id) { this.id = id; }
    }

    private final List<T> tabs = new ArrayList<>();
    private int active = -1;

    public List<T> tabs() { return Collections.unmodifiableList(tabs); }
    public int size() { return tabs.size(); }
    public int activeIndex() { return active; }
    /**
     * The bounds check makes an empty model return null instead of throwing.
     */
    public T active() { return active >= 0 && active < tabs.size() ? tabs.get(active) : null; }

    public T byId(long id) {
        for (T t : tabs) if (t.id == id) return t;
        return null;
    }

    public int indexOf(T t) { return tabs.indexOf(t); }

    /** 按 index 插入；之前没有激活标签时激活它。-1 或越界 → 接在尾部。 */
    public void add(T t, int index) {
        // index == size is a legal append position and is kept as given.
        if (index < 0 || index > tabs.size()) index = tabs.size();
        tabs.add(index, t);
        // An insert at or before the active slot pushes the active tab right; for example, with
        // active 2, an insert at 1 makes active 3.
        if (active >= 0 && index <= active) active++;
        // Only the first tab added to an empty model becomes active; later adds never take focus.
        if (active < 0) active = index;
    }

    /** 切换激活：刷新其 lastUsed（淘汰排序认 lastUsed，不认列表位置）。 */
    public void activate(T t, long now) {
        int i = tabs.indexOf(t);
        // A tab not in the list is ignored, and both active and lastUsed stay unchanged.
        if (i < 0) return;
        active = i;
        t.lastUsed = now;
    }

    /** 新子标签的插入位置：父标签之后紧跟着已有的子标签。父不在 → 尾部。 */
    public int childIndex(T opener) {
        int i = tabs.indexOf(opener);
        if (i < 0) return tabs.size();
        int pos = i + 1;
        while (pos < tabs.size() && tabs.get(pos).openerId == opener.id) pos++;
        return pos;
    }

    /**
     * 关闭。孤儿子标签的 opener 清空（变成普通标签）。
     * 返回关闭后应激活的标签——父激活优先，其次关闭位置的右邻/最右；空则 null。
     */
    public T close(T t) {
        int i = tabs.indexOf(t);
        // Closing an unknown tab changes nothing and reports the current active tab.
        if (i < 0) return active();
        tabs.remove(i);
        // Orphans lose their opener so that close() and childIndex() stop acting on an id that is
        // gone.
        for (T c : tabs) if (c.openerId == t.id) c.openerId = 0;
        if (tabs.isEmpty()) {
            active = -1;
        } else if (i < active) {
            active--;                       // 关在激活左边——激活的内容没变，索引要跟
        } else if (i == active) {
            T opener = t.openerId == 0 ? null : byId(t.openerId);
            // With [A, B, C], B active and opened by A, closing B activates A at 0. With no
            // opener, closing index 2 of three picks min(2, 1) = 1, the new rightmost tab.
            active = opener != null ? tabs.indexOf(opener) : Math.min(i, tabs.size() - 1);
        }
        return active();
    }

    /**
     * 该释放内存的标签，LRU 顺序。当前激活不在其中；收藏（sticky）只有超过
     * stickyMax 个未激活的收藏时才轮到它们。非 live 的标签不在其中。
     */
    public List<T> evictions(int liveMax, int stickyMax) {
        List<T> inactive = new ArrayList<>();
        T act = active();
        // The active tab is never a victim, even when it is live.
        for (T t : tabs) if (t.live && t != act) inactive.add(t);
        // Sorting by oldest lastUsed first means each pass below takes the least recently used
        // tabs first.
        Collections.sort(inactive, (a, b) -> Long.compare(a.lastUsed, b.lastUsed));

        List<T> victims = new ArrayList<>();
        int stickyLive = 0;
        for (T t : inactive) if (t.sticky) stickyLive++;
        // With three inactive sticky tabs and stickyMax 1, the two oldest sticky tabs are taken.
        for (T t : inactive) if (t.sticky && stickyLive > stickyMax) { victims.add(t); stickyLive--; }
        // Sticky tabs that remain still count toward liveMax but are never taken. With liveMax 2,
        // one remaining sticky tab and three normal tabs, the count is 4, so the two oldest normal
        // tabs go.
        int normalLive = inactive.size() - victims.size();
        for (T t : inactive) {
            if (normalLive <= liveMax) break;
            if (!t.sticky) { victims.add(t); normalLive--; }
        }
        return victims;
    }

    // --- 持久化。无痕标签不进 ---

    /** 存盘格式：第一行 AGT1，第二行激活索引，其后每行 url TAB title（转义）。 */
    public String serialize() {
        StringBuilder b = new StringBuilder();
        List<T> kept = new ArrayList<>();
        int act = 0;
        for (int i = 0; i < tabs.size(); i++) {
            T t = tabs.get(i);
            boolean keep = !t.incognito && t.persist && t.url != null;
            // If the active tab is not kept, the snapshot points at the kept tab just before it,
            // or at 0. For [P, I(incognito), Q] with active 1, act becomes 0.
            if (i == active) act = keep ? kept.size() : Math.max(0, kept.size() - 1);
            if (keep) kept.add(t);
        }
        // The active index is written as -1 when no tab survives the filter.
        b.append(FORMAT).append('\n').append(kept.isEmpty() ? -1 : act).append('\n');
        for (T t : kept) {
            // Escaping stops a tab or line break inside a url or title from splitting the
            // one-line-per-tab record.
            b.append(esc(t.url)).append('\t').append(esc(t.title == null ? "" : t.title)).append('\n');
        }
        return b.toString();
    }

    /** 解析出 {@link #FORMAT} 格式的快照；不认识的版本返回空快照。 */
    public static Snapshot parse(String s) {
        Snapshot snap = new Snapshot();
        // Requiring the exact header plus a newline also guarantees that lines[1] exists below.
        if (s == null || !s.startsWith(FORMAT + "\n")) return snap;
        // Limit -1 keeps trailing empty strings; the loop skips them.
        String[] lines = s.split("\n", -1);
        // An unreadable index becomes 0 and is clamped against the tab count afterwards.
        try { snap.active = Integer.parseInt(lines[1].trim()); } catch (RuntimeException e) { snap.active = 0; }
        for (int i = 2; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            int tab = lines[i].indexOf('\t');
            // A line without a tab is read as a URL with an empty title; lines whose URL is empty
            // are dropped.
            String url = unesc(tab < 0 ? lines[i] : lines[i].substring(0, tab));
            String title = tab < 0 ? "" : unesc(lines[i].substring(tab + 1));
            if (!url.isEmpty()) snap.tabs.add(new String[]{url, title});
        }
        // Any out-of-range index, negative included, clamps to the last tab; for example, 5 with
        // three tabs becomes 2.
        if (snap.active >= snap.tabs.size() || snap.active < 0) {
            snap.active = snap.tabs.isEmpty() ? -1 : snap.tabs.size() - 1;
        }
        return snap;
    }

    /** 解析结果：[url, title] 有序对，以及激活索引（无标签时 -1）。 */
    public static final class Snapshot {
        public final List<String[]> tabs = new ArrayList<>();
        public int active = -1;
    }

    private static final String FORMAT = "AGT1";

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // A backslash is doubled so unesc can tell it apart from the escape sequences.
                case '\\': b.append("\\\\"); break;
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as is.
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            // An unknown escape such as \x yields just the character after the backslash.
            b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }
}
