/*
 * Keeps installed user scripts on disk, one directory per script under files/userscripts named by
 * the script id. all() loads and parses every directory once and caches a sorted, read-only list.
 * install, setEnabled and delete set that cache back to null, so the next read reloads from disk.
 * install stages a new version in "<id>.tmp": it reuses dependency files already stored for the
 * same URL, downloads the rest over HTTPS, and then swaps the staged directory for the live one
 * while holding the lock. checkUpdate finds a newer version and its download URL, and applyUpdate
 * reinstalls under the same id.
 */
package app.raldebex.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Userscript store. Each script lives in its own directory with script.user.js, index.json and its
 * dependency files. Installs are written to a temp directory that then replaces the live one, and
 * dependency files from the previous install are reused before the network is consulted.
 */
public final class ScriptStore {
    private final Context ctx;
    private final File root;
    /**
     * Null means not yet loaded or invalidated; all() rebuilds it from disk.
     */
    private List<Entry> cache;

    public static final class Entry {
        public String id; public UserScript meta; public String sourceUrl;
        public boolean enabled = true; public long installed, updated; public String code;
        public final List<String> requireCode = new ArrayList<>();
        /** Dependency URL -> file name in the script directory. */
        public final Map<String, String> depFiles = new LinkedHashMap<>();
        /**
         * Keyed by the resource name from the metadata, not by URL.
         */
        public final Map<String, ScriptInjector.Resource> resources = new LinkedHashMap<>();
    }

    public ScriptStore(Context context) {
        ctx = context.getApplicationContext();
        root = new File(ctx.getFilesDir(), "userscripts");
    }

    /**
     * A directory that is missing either file, has no metadata block or throws while loading is
     * left out. The rest are sorted by script name, ignoring case.
     */
    public synchronized List<Entry> all() {
        if (cache != null) return cache;
        List<Entry> entries = new ArrayList<>();
        File[] children = root.listFiles();
        if (children != null) {
            for (File dir : children) {
                try { Entry entry = load(dir); if (entry != null) entries.add(entry); }
                catch (IOException | JSONException | RuntimeException bad) { /* malformed directories are skipped */ }
            }
        }
        Collections.sort(entries, (a, b) -> a.meta.name.compareToIgnoreCase(b.meta.name));
        return cache = Collections.unmodifiableList(entries);
    }

    public synchronized Entry get(String id) {
        for (Entry entry : all()) if (entry.id.equals(id)) return entry;
        return null;
    }

    /**
     * Returns a fresh mutable list, filtered from the cached entries.
     */
    public synchronized List<Entry> enabled() {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : all()) if (entry.enabled) out.add(entry);
        return out;
    }

    private Entry load(File dir) throws IOException, JSONException {
        File script = new File(dir, "script.user.js"); File indexFile = new File(dir, "index.json");
        if (!script.isFile() || !indexFile.isFile()) return null;
        Entry entry = new Entry(); entry.id = dir.getName();
        entry.code = text(read(script)); entry.meta = UserScript.parse(entry.code);
        if (entry.meta == null) return null;
        JSONObject index = new JSONObject(text(read(indexFile)));
        // isNull is checked first so that a stored JSON null becomes a Java null source.
        entry.enabled = index.optBoolean("enabled", true); entry.sourceUrl = index.isNull("source") ? null : index.optString("source", null);
        entry.installed = index.optLong("installed"); entry.updated = index.optLong("updated");
        JSONObject deps = index.optJSONObject("deps");
        if (deps != null) for (Iterator<String> it = deps.keys(); it.hasNext(); ) {
            String key = it.next(); entry.depFiles.put(key, deps.getString(key));
        }
        // A require whose file is missing is skipped, so requireCode keeps the require order but
        // may be shorter.
        for (String url : entry.meta.requires) {
            String file = entry.depFiles.get(url); if (file != null && new File(dir, file).isFile())
                entry.requireCode.add(text(read(new File(dir, file))));
        }
        JSONObject mimes = index.optJSONObject("mimes");
        for (Map.Entry<String,String> resource : entry.meta.resources.entrySet()) {
            String file = entry.depFiles.get(resource.getValue());
            if (file != null && new File(dir, file).isFile()) {
                byte[] raw = read(new File(dir, file));
                // A missing mimes object, or no entry for this URL, falls back to
                // application/octet-stream.
                String mime = mimes == null ? "application/octet-stream" : mimes.optString(resource.getValue(), "application/octet-stream");
                // The same bytes are kept twice: decoded as UTF-8 text, and base64 encoded without
                // line breaks inside a data: URL.
                entry.resources.put(resource.getKey(), new ScriptInjector.Resource(text(raw), "data:" + mime + ";base64," + Base64.encodeToString(raw, Base64.NO_WRAP)));
            }
        }
        return entry;
    }

    /**
     * Only HTTPS URLs are accepted, and only 2xx answers. The body is capped at 20 MiB (20971520
     * bytes). The returned URL is the one after redirects.
     */
    public static Fetched fetch(String url) throws IOException {
        URL parsed = new URL(url); if (!"https".equalsIgnoreCase(parsed.getProtocol()))
            throw new IOException("只支持 HTTPS：" + url);
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "text/javascript, application/javascript, text/plain, */*");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status + "：" + url);
            String mime = connection.getContentType();
            try (InputStream in = connection.getInputStream()) {
                // Content-Type parameters are dropped, so "text/javascript; charset=utf-8" is
                // stored as "text/javascript".
                return new Fetched(readAll(in, 20 * 1024 * 1024), mime == null ? "application/octet-stream" : mime.split(";")[0].trim(), connection.getURL().toString());
            }
        } finally { connection.disconnect(); }
    }

    /** Resolve target against base; falls back to target when base is missing or unusable. */
    static String resolve(String base, String target) {
        try { return base == null ? target : URI.create(base).resolve(target).toString(); }
        catch (RuntimeException bad) { return target; }
    }

    /**
     * keepId lets an update keep the existing directory id even if the new metadata would derive a
     * different one. Downloads and writes happen outside the lock, so readers are not blocked
     * during network I/O.
     */
    public Entry install(String code, String sourceUrl, String keepId) throws IOException {
        UserScript meta = UserScript.parse(code); if (meta == null) throw new IOException("没有找到 ==UserScript== 元数据块");
        String id = keepId != null ? keepId : meta.id(); Entry old = get(id);
        Map<String,String> previous = old == null ? Collections.emptyMap() : old.depFiles;
        File live = new File(root, id), tmp = new File(root, id + ".tmp");
        // A stale tmp directory from an earlier failed install is removed first.
        deleteTree(tmp); if (!tmp.mkdirs()) throw new IOException("无法写入脚本目录");
        try {
            JSONObject depsJson = new JSONObject(), mimes = new JSONObject();
            // Requires come first, then resource URLs. A URL listed twice is stored once, because
            // n only advances for new URLs: requires [a, b] plus resource icon=a give a→dep-0 and
            // b→dep-1.
            List<String> dependencies = new ArrayList<>(meta.requires); dependencies.addAll(meta.resources.values());
            int n = 0;
            for (String url : dependencies) {
                if (depsJson.has(url)) continue;
                String target = "dep-" + n++; String oldFile = previous.get(url);
                if (oldFile != null && new File(live, oldFile).isFile()) {
                    // Reuse the previously downloaded copy and its recorded MIME type.
                    copy(new File(live, oldFile), new File(tmp, target));
                    // The old index is read again for each reused dependency to carry its MIME
                    // type over.
                    JSONObject oldIndex = new JSONObject(text(read(new File(live, "index.json"))));
                    JSONObject oldMimes = oldIndex.optJSONObject("mimes");
                    if (oldMimes != null && oldMimes.has(url)) mimes.put(url, oldMimes.getString(url));
                } else {
                    // Relative dependency URLs are resolved against the script's source URL.
                    Fetched fetched = fetch(resolve(sourceUrl, url)); write(new File(tmp, target), fetched.body);
                    mimes.put(url, fetched.mime);
                }
                depsJson.put(url, target);
            }
            write(new File(tmp, "script.user.js"), code.getBytes(StandardCharsets.UTF_8));
            long now = System.currentTimeMillis(); JSONObject index = new JSONObject();
            // Enabled state, source and first-install time are carried over from the old entry;
            // only "updated" becomes now.
            index.put("enabled", old == null || old.enabled); index.put("source", sourceUrl != null ? sourceUrl :
                    (old == null || old.sourceUrl == null ? JSONObject.NULL : old.sourceUrl));
            index.put("installed", old == null ? now : old.installed); index.put("updated", now);
            index.put("deps", depsJson); index.put("mimes", mimes);
            write(new File(tmp, "index.json"), index.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException failure) { deleteTree(tmp); throw failure instanceof IOException ? (IOException) failure : new IOException(failure); }
        synchronized (this) {
            // The live directory is deleted before the rename. Clearing the cache makes get reload
            // from disk, so the returned entry reflects the new files.
            deleteTree(live); if (!tmp.renameTo(live)) throw new IOException("无法保存脚本");
            cache = null; return get(id);
        }
    }

    /**
     * Only index.json is rewritten. If the script directory does not exist, reading it throws
     * IOException.
     */
    public synchronized void setEnabled(String id, boolean enabled) throws IOException {
        File index = new File(new File(root, id), "index.json");
        try { JSONObject object = new JSONObject(text(read(index))); object.put("enabled", enabled);
            write(index, object.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (JSONException failure) { throw new IOException(failure); }
        cache = null;
    }

    /**
     * Also clears the script's stored values, using commit so the clear is finished before the
     * method returns.
     */
    public synchronized void delete(String id) { deleteTree(new File(root, id)); values(id).edit().clear().commit(); cache = null; }
    public SharedPreferences values(String id) { return ctx.getSharedPreferences("gmv_" + id, Context.MODE_PRIVATE); }

    /**
     * A non-null error means the check failed. A null newVersion with a null error means the
     * script is up to date.
     */
    public static final class Update {
        public final Entry entry; public final String newVersion, codeUrl, error;
        Update(Entry entry,String version,String codeUrl,String error){this.entry=entry;newVersion=version;this.codeUrl=codeUrl;this.error=error;}
    }
    public Update checkUpdate(Entry entry) {
        // The metadata URL is the updateURL, else the downloadURL, else the install source; with
        // none of these, null is returned and no check is made.
        UserScript meta = entry.meta; String metaUrl = meta.updateURL != null ? meta.updateURL : (meta.downloadURL != null ? meta.downloadURL : entry.sourceUrl);
        if (metaUrl == null) return null;
        try {
            Fetched fetched = fetch(metaUrl); String code = text(fetched.body); UserScript remote = UserScript.parse(code);
            if (remote == null) return new Update(entry, null, null, "更新地址没有返回脚本元数据");
            // Only a remote version greater than the local one counts as an update.
            if (UserScript.compareVersions(remote.version, meta.version) <= 0) return new Update(entry, null, null, null);
            String download = meta.downloadURL != null ? meta.downloadURL : (remote.downloadURL != null ? remote.downloadURL :
                    (UserScript.isInstallUrl(metaUrl) ? metaUrl : entry.sourceUrl));
            if (download == null && metaUrl.endsWith(".meta.js")) download = metaUrl.substring(0, metaUrl.length() - 8) + ".user.js";
            return new Update(entry, remote.version, download, download == null ? "找不到下载地址" : null);
        } catch (IOException | RuntimeException bad) {
            // Network and parse failures become an Update that carries the message instead of
            // being thrown.
            return new Update(entry, null, null, bad.getMessage() == null ? bad.toString() : bad.getMessage());
        }
    }
    public Entry applyUpdate(Update update) throws IOException {
        Fetched fetched = fetch(update.codeUrl); String code = text(fetched.body); UserScript meta = UserScript.parse(code);
        if (meta == null) throw new IOException("下载的内容不是用户脚本");
        // Prefers the entry's original source URL, so relative dependencies keep resolving against
        // it.
        return install(code, update.entry.sourceUrl != null ? update.entry.sourceUrl : update.codeUrl, update.entry.id);
    }

    /**
     * A leading byte order mark (U+FEFF) is removed after decoding as UTF-8.
     */
    static String text(byte[] bytes) { String value = new String(bytes, StandardCharsets.UTF_8); return value.startsWith("\uFEFF") ? value.substring(1) : value; }
    /**
     * An unknown or invalid charset name falls back to UTF-8 decoding.
     */
    static String text(byte[] bytes, String charset) { try { return new String(bytes, Charset.forName(charset)); } catch (RuntimeException unknown) { return text(bytes); } }
    static byte[] read(File file) throws IOException { try (InputStream in = new FileInputStream(file)) { return readAll(in, Integer.MAX_VALUE); } }
    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int total = 0, read;
        // The limit is checked after each chunk, so exactly limit bytes are allowed and one more
        // throws.
        while ((read = in.read(buffer)) > 0) { total += read; if (total > limit) throw new IOException("文件过大"); out.write(buffer, 0, read); }
        return out.toByteArray();
    }
    static void write(File file, byte[] bytes) throws IOException { try (OutputStream out = new FileOutputStream(file)) { out.write(bytes); } }
    static void copy(File from, File to) throws IOException { write(to, read(from)); }
    /**
     * Children are removed first, because File.delete removes only empty directories.
     */
    static void deleteTree(File path) { File[] children = path.listFiles(); if (children != null) for (File child : children) deleteTree(child); path.delete(); }

    /**
     * Returns only the key names of the stored values.
     */
    public static JSONArray keys(SharedPreferences preferences) { return new JSONArray(preferences.getAll().keySet()); }
    public static final class Fetched { public final byte[] body; public final String mime, finalUrl; Fetched(byte[] body,String mime,String finalUrl){this.body=body;this.mime=mime;this.finalUrl=finalUrl;} }
}
