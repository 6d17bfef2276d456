/*
 * Manages ad-block filter subscriptions and per-site AI rules. Subscription metadata is stored as
 * JSON in shared preferences under "subs", and each subscription's cleaned rule text is cached as
 * "<id>.txt" in a files subdirectory. update downloads and validates one list; updateAll walks the
 * enabled ones and then calls rebuild, which merges every cached enabled file into a new AdFilter
 * and publishes it through a volatile field. AI rules live in a site-keyed map persisted to a JSON
 * file, and are turned lazily into per-site AdFilters.
 */
package app.raldebex.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告过滤订阅管理。
 *
 * 订阅文件下载后存磁盘，加载时从缓存解析。
 * 每天检查一次更新（也可手动），更新失败时继续用旧规则。
 */
public final class AdBlock {

    /**
     * One day in milliseconds (86,400,000), computed as long; used both for per-subscription
     * staleness and for the global check interval.
     */
    public static final long AUTO_UPDATE_MS = 24L * 60 * 60 * 1000;

    /** 默认订阅，只有第一条默认启用。 */
    public static final String[][] PRESETS = {
            {"EasyList China + EasyList", "https://easylist-downloads.adblockplus.org/easylistchina+easylist.txt", "1"},
            {"AdGuard 中文过滤器", "https://filters.adtidy.org/extension/ublock/filters/224.txt", "0"},
            {"EasyList", "https://easylist-downloads.adblockplus.org/easylist.txt", "0"},
            {"EasyPrivacy（隐私跟踪）", "https://easylist.to/easylist/easyprivacy.txt", "0"},
    };

    /** 一条订阅的元数据。规则文件另存。 */
    public static final class Sub {
        /**
         * A random UUID, also used as the base name of the cached rule file, so remove, update and
         * rebuild all find files through it.
         */
        public String id;
        public String name;
        public String url;
        public boolean enabled;
        public long updated;        // 上次成功更新的时间
        /**
         * Stays 0 until the first successful update; a failed update leaves the previous count and
         * timestamp in place.
         */
        public int rules;           // 上次解析出的可用规则数
        public String error;        // 上次更新的错误，没有就 null
    }

    private final SharedPreferences prefs;
    private final File dir;                  // 规则文件缓存
    private final File aiFile;               // AI 生成的规则

    /**
     * Guarded by this object's monitor; subs() hands out a list copy that still shares the Sub
     * objects.
     */
    private final List<Sub> subs = new ArrayList<>();
    private final Map<String, AiRule> ai = new LinkedHashMap<>();
    /**
     * Concurrent because aiFilter fills it outside the lock; saveAi clears it after every AI rule
     * change.
     */
    private final Map<String, AdFilter> aiFilters = new ConcurrentHashMap<>();

    /**
     * Starts empty so requests made before the first rebuild pass through; rebuild replaces it
     * with a fully built filter instead of modifying it in place.
     */
    private volatile AdFilter filter = new AdFilter();
    private volatile boolean ready;
    /** 规则集或总开关变了时回调一次。 */
    private Runnable listener;

    /**
     * Only metadata and AI rules are loaded here; filter() stays empty and ready() false until
     * rebuild runs.
     */
    public AdBlock(Context context) {
        prefs = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        dir = new File(context.getFilesDir(), "adblock");
        aiFile = new File(context.getFilesDir(), "ai_rules.json");
        loadSubs();
        loadAi();
    }

    public void setListener(Runnable r) {
        listener = r;
    }

    private void changed() {
        // Reads the field once into a local so a concurrent setListener(null) cannot cause a null
        // call between the check and the run.
        Runnable l = listener;
        if (l != null) l.run();
    }

    public boolean enabled() {
        // Blocking is on by default when the switch has never been stored.
        return prefs.getBoolean("enabled", true);
    }

    public void setEnabled(boolean on) {
        prefs.edit().putBoolean("enabled", on).apply();
        changed();
    }

    /** 当前生效的过滤器。开机时可能还在解析，期间返回空（放行）。 */
    public AdFilter filter() {
        return filter;
    }

    public boolean ready() {
        return ready;
    }

    // —————— 订阅列表 ——————

    private synchronized void loadSubs() {
        // A null string means first launch and leads to the presets; a stored but unparseable
        // string ends the loop early, keeps whatever entries were read, and does not fall back to
        // presets.
        String s = prefs.getString("subs", null);
        subs.clear();
        if (s != null) {
            try {
                for (Object o : (List<?>) Json.parse(s)) {
                    @SuppressWarnings("unchecked")
                    java.util.Map<String, Object> m = (java.util.Map<String, Object>) o;
                    Sub x = new Sub();
                    x.id = (String) m.get("id");
                    x.name = (String) m.get("name");
                    x.url = (String) m.get("url");
                    x.enabled = Boolean.TRUE.equals(m.get("enabled"));
                    // Parsed JSON numbers may come back as different Number types, so they are
                    // read through Number; missing values become 0.
                    x.updated = m.get("updated") instanceof Number ? ((Number) m.get("updated")).longValue() : 0;
                    x.rules = m.get("rules") instanceof Number ? ((Number) m.get("rules")).intValue() : 0;
                    x.error = m.get("error") instanceof String ? (String) m.get("error") : null;
                    if (x.id != null && x.url != null) subs.add(x);
                }
            } catch (RuntimeException ignored) {
            }
            // Once any list has been saved, even an empty one, the presets are never added again.
            return;
        }
        for (String[] p : PRESETS) {
            Sub x = new Sub();
            x.id = java.util.UUID.randomUUID().toString();
            x.name = p[0];
            x.url = p[1];
            x.enabled = "1".equals(p[2]);
            subs.add(x);
        }
        saveSubs();
    }

    private synchronized void saveSubs() {
        List<Object> l = new ArrayList<>();
        for (Sub x : subs) {
            java.util.Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", x.id);
            m.put("name", x.name);
            m.put("url", x.url);
            m.put("enabled", x.enabled);
            m.put("updated", x.updated);
            // Stored as long; loadSubs reads it back through Number.intValue.
            m.put("rules", (long) x.rules);
            m.put("error", x.error);
            l.add(m);
        }
        prefs.edit().putString("subs", Json.write(l)).apply();
    }

    public synchronized List<Sub> subs() {
        return new ArrayList<>(subs);
    }

    /** 添加新订阅，名字为空时用域名。 */
    public synchronized Sub add(String name, String url) throws IOException {
        // A null host from Route.host rejects the URL before any state changes.
        if (Route.host(url) == null) throw new IOException("只支持 HTTPS 订阅地址");
        // Duplicates are detected by exact string match, so a URL differing only in case or a
        // trailing slash counts as new.
        for (Sub x : subs) if (x.url.equals(url)) throw new IOException("这个订阅已经存在");
        Sub x = new Sub();
        x.id = java.util.UUID.randomUUID().toString();
        x.name = name == null || name.trim().isEmpty() ? Route.host(url) : name.trim();
        x.url = url;
        x.enabled = true;
        subs.add(x);
        saveSubs();
        return x;
    }

    public synchronized void setEnabled(String id, boolean on) {
        // An unknown id changes nothing, but the list is still saved.
        for (Sub x : subs) if (x.id.equals(id)) x.enabled = on;
        saveSubs();
    }

    public synchronized void remove(String id) {
        subs.removeIf(x -> x.id.equals(id));
        // The delete result is ignored, and the active filter keeps this list's rules until the
        // next rebuild.
        new File(dir, id + ".txt").delete();
        saveSubs();
    }

    // —————— 更新 ——————

    /**
     * 下载一条订阅并缓存。后台线程。失败不抛，错误记在这条订阅上。
     */
    public void update(Sub s) {
        // Parsing before touching disk means a bad download leaves the previous cached file, and
        // the rules it holds, in place.
        try {
            ScriptStore.Fetched f = ScriptStore.fetch(s.url);
            String text = ScriptStore.text(f.body);
            AdFilter parsed = AdFilter.parse(text);      // 先验一遍，不可用就丢
            if (parsed.ruleCount() == 0) throw new IOException("没有可用规则（不是 Adblock Plus 格式？）");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法写入缓存");
            // Writing to a .tmp file and then renaming keeps rebuild from ever reading a
            // half-written .txt.
            File tmp = new File(dir, s.id + ".tmp");
            // 存精简后的：坏行已经清干净了，下次启动不用重解析一遍垃圾
            ScriptStore.write(tmp, String.join("\n", parsed.keptLines()).getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(new File(dir, s.id + ".txt"))) throw new IOException("无法保存缓存");
            synchronized (this) {
                s.rules = parsed.ruleCount();
                s.updated = System.currentTimeMillis();
                s.error = null;
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            synchronized (this) {
                s.error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        }
        synchronized (this) {
            // Results are copied by id, so they reach the stored entry even when s is a different
            // instance; if the subscription was removed in the meantime, nothing is copied.
            for (Sub x : subs) if (x.id.equals(s.id)) {
                x.rules = s.rules;
                x.updated = s.updated;
                x.error = s.error;
            }
            saveSubs();
        }
    }

    /** 更新全部启用中的订阅。force=false 时跳过还没到期的。返回更新了几条。后台线程。 */
    public int updateAll(boolean force) {
        int n = 0;
        // Iterates a snapshot so that concurrent add or remove calls cannot disturb the loop.
        // Example: with force=false, a subscription updated 3 hours ago with its file present is
        // skipped, while one whose file is missing is downloaded regardless of its timestamp.
        for (Sub s : subs()) {
            if (!s.enabled) continue;
            boolean cached = new File(dir, s.id + ".txt").isFile();
            if (!force && cached && System.currentTimeMillis() - s.updated <= AUTO_UPDATE_MS) continue;
            update(s);
            // Counts attempts, failed downloads included.
            n++;
        }
        // Recorded even when every subscription was skipped or failed, so dueForUpdate stays false
        // for the next day.
        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
        rebuild();
        return n;
    }

    /** 距离上次检查是否超过一天。 */
    public boolean dueForUpdate() {
        // A missing last_check reads as 0, so the first call reports that an update is due.
        return System.currentTimeMillis() - prefs.getLong("last_check", 0) > AUTO_UPDATE_MS;
    }

    /** 把启用中订阅的缓存全部读进来组成一个过滤器。后台线程。 */
    public void rebuild() {
        // The new filter is built separately, and readers keep using the old one until the
        // assignment below.
        AdFilter f = new AdFilter();
        for (Sub s : subs()) {
            if (!s.enabled) continue;
            File c = new File(dir, s.id + ".txt");
            if (!c.isFile()) continue;
            try {
                f.addAll(ScriptStore.text(ScriptStore.read(c)));
            } catch (IOException | OutOfMemoryError ignored) {
                // 坏了就整份跳过，别拖垮其他的
            }
        }
        filter = f;     // volatile 发布
        ready = true;
        changed();
    }

    // —————— AI 规则 ——————

    private synchronized void loadAi() {
        // Bad entries are skipped one by one and their rejection reasons are discarded; a later
        // entry for the same site replaces an earlier one.
        ai.clear();
        if (!aiFile.isFile()) return;
        try {
            Object o = Json.parse(ScriptStore.text(ScriptStore.read(aiFile)));
            List<String> rej = new ArrayList<>();
            if (o instanceof List) for (Object x : (List<?>) o) {
                try {
                    AiRule r = AiRule.fromMap(x, rej);
                    ai.put(r.site, r);
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * A failed write is ignored, so memory and disk can differ until the next successful save.
     */
    private synchronized void saveAi() {
        List<Object> l = new ArrayList<>();
        for (AiRule r : ai.values()) l.add(r.toMap());
        try {
            ScriptStore.write(aiFile, Json.pretty(l).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        aiFilters.clear();
    }

    public synchronized List<AiRule> aiRules() {
        List<AiRule> l = new ArrayList<>(ai.values());
        // The map keeps insertion order, so a sorted copy is returned instead.
        java.util.Collections.sort(l, (a, b) -> a.site.compareTo(b.site));
        return l;
    }

    public synchronized AiRule aiRule(String host) {
        // The host is normalized with SiteKey.of so it matches the keys that putAi stores.
        return host == null ? null : ai.get(SiteKey.of(host));
    }

    public synchronized void putAi(AiRule r) {
        r.site = SiteKey.of(r.site);
        ai.put(r.site, r);
        saveAi();
        changed();
    }

    public synchronized void deleteAi(String site) {
        // The site is used as given, so callers should pass a stored key such as one taken from
        // aiRules().
        ai.remove(site);
        saveAi();
        changed();
    }

    public synchronized void setAiEnabled(String site, boolean on) {
        AiRule r = ai.get(site);
        if (r != null) {
            r.enabled = on;
            saveAi();
            changed();
        }
    }

    /** 全部规则导出成 JSON 文本。 */
    public synchronized String exportAi() {
        List<Object> l = new ArrayList<>();
        for (AiRule r : ai.values()) l.add(r.toMap());
        return Json.pretty(l);
    }

    /** 导入。接受一整个数组，也接受单条对象。 */
    public int importAi(String json, List<String> rejected) {
        // Parsing happens outside the lock, and a syntax error propagates to the caller, unlike
        // per-item errors, which are collected.
        Object o = Json.parse(json.trim());
        List<Object> items = o instanceof List ? (List<Object>) o : Collections.singletonList(o);
        int n = 0;
        synchronized (this) {
            for (Object x : items) {
                try {
                    AiRule r = AiRule.fromMap(x, rejected);
                    // 没有时间戳的当作现在
                    r.updated = r.updated == 0 ? System.currentTimeMillis() : r.updated;
                    ai.put(r.site, r);
                    n++;
                } catch (RuntimeException ex) {
                    // rejected receives both the reasons added by fromMap and the messages of the
                    // exceptions it throws.
                    rejected.add(ex.getMessage());
                }
            }
            saveAi();
        }
        // Fires even when nothing was imported.
        changed();
        return n;
    }

    /**
     * AI 规则转成 AdFilter 并缓存，computeIfAbsent 保证同一版本只构建一次。
     */
    public AdFilter aiFilter(String host) {
        AiRule r = aiRule(host);
        if (r == null || !r.enabled || r.blockUrlPatterns.isEmpty()) return null;
        // key 带版本：编辑后 updated 变了，旧条目自然换掉
        return aiFilters.computeIfAbsent(r.site + "#" + r.revision + "#" + r.updated, k -> {
            AdFilter f = new AdFilter();
            for (String p : r.blockUrlPatterns) f.add(p);
            return f;
        });
    }
}
