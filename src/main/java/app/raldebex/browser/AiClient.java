/*
 * Asks an AI chat-completions endpoint for a per-site rule. Config holds the three settings the AI
 * dialog edits (endpoint, key, model) and keeps them in the "ai" shared preferences. ask posts one
 * system instruction and the user's prompt as JSON over HTTPS and returns the reply text, or throws
 * IOException with the server's error message.
 */
package app.raldebex.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** AI 规则生成接口（OpenAI 兼容的 chat/completions）。 */
public final class AiClient {

    /** AI 设置。 */
    public static final class Config {
        /**
         * Empty strings, not null, are the defaults here and in load. A Config built by hand may
         * still hold null, which ready and ask both allow for.
         */
        public String endpoint = "";
        public String key = "";
        public String model = "";

        /**
         * Reads the three values the AI dialog saved. Any missing key falls back to an empty
         * string, and then ready returns false.
         */
        public static Config load(Context context) {
            SharedPreferences p = context.getSharedPreferences("ai", Context.MODE_PRIVATE);
            Config c = new Config();
            c.endpoint = p.getString("endpoint", "");
            c.key = p.getString("key", "");
            c.model = p.getString("model", "");
            return c;
        }

        /**
         * Writes all three values in one editor. apply updates the in-memory preferences at once
         * and writes the file in the background, so a load right after already sees the new
         * values.
         */
        public void save(Context context) {
            context.getSharedPreferences("ai", Context.MODE_PRIVATE).edit()
                    .putString("endpoint", endpoint).putString("key", key).putString("model", model).apply();
        }

        /** 地址是 HTTPS 且填了密钥。 */
        public boolean ready() {
            // A null from Route.host counts as an unusable endpoint; ask makes the same test
            // before it connects. A key of only spaces counts as missing.
            return Route.host(endpoint) != null && key != null && !key.trim().isEmpty();
        }
    }

    /**
     * The keys named here are the ones AiRule.Answer.parse and AiRule.fromMap read, so renaming
     * either side breaks the round trip.
     */
    static final String SYSTEM = "你是网页广告过滤规则助手。只回复一个 JSON 对象，键为 site, blockUrlPatterns"
            + "（Adblock Plus 网络规则行数组）, hideSelectors（要隐藏的 CSS 选择器数组）, removeSelectors"
            + "（要删除的 CSS 选择器数组）, js（可选的页面脚本，没有就空字符串）, explanation（中文说明）。"
            + " Reply with one JSON object only, keys: site, blockUrlPatterns, hideSelectors, removeSelectors, js, explanation.";

    /** 发送提示词，返回 AI 回复文本（choices[0].message.content）。后台线程。 */
    public static String ask(Config c, String prompt) throws IOException {
        // The endpoint is checked again here because ask can be called with a Config that never
        // went through ready.
        if (Route.host(c.endpoint) == null) throw new IOException("AI 接口地址必须是 HTTPS：" + c.endpoint);
        List<Object> messages = new ArrayList<>();
        messages.add(message("system", SYSTEM));
        messages.add(message("user", prompt));
        // LinkedHashMap keeps model before messages in the written JSON. The body is
        // {"model":…,"messages":[system message, user message]}.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", c.model);
        body.put("messages", messages);
        byte[] out = Json.write(body).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(c.endpoint).openConnection();
        // Connecting gives up after 15 s, but reading may wait up to 120 s for a slow reply.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(120000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null key sends a bare "Bearer " header rather than failing.
        conn.setRequestProperty("Authorization", "Bearer " + (c.key == null ? "" : c.key.trim()));
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Non-2xx replies carry their body on the error stream, which may be null; text then
            // stays empty.
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) try (InputStream i = in) {
                // Reads with a 4 MiB limit (4 × 1024 × 1024 bytes) passed to ScriptStore.readAll.
                text = ScriptStore.text(ScriptStore.readAll(i, 4 * 1024 * 1024));
            }
            Object o;
            // A body that is not JSON, such as an HTML error page, becomes null instead of
            // throwing, so the status code can still be reported.
            try {
                o = Json.parse(text);
            } catch (RuntimeException e) {
                o = null;
            }
            if (!ok) {
                // Example: a 401 with {"error":{"message":"bad key"}} throws IOException("bad
                // key"), while a 502 with an HTML page throws "HTTP 502".
                Object msg = get(get(o, "error"), "message");
                throw new IOException(msg instanceof String ? (String) msg : "HTTP " + code);
            }
            Object choices = get(o, "choices");
            // Only the first choice is used. Any of these ends in the format error below: a
            // missing, empty or non-list choices, or a content that is not a string.
            Object content = choices instanceof List && !((List<?>) choices).isEmpty()
                    ? get(get(((List<?>) choices).get(0), "message"), "content") : null;
            if (!(content instanceof String)) throw new IOException("AI 接口回复格式不对");
            return (String) content;
        } finally {
            // Runs on every path, including after the IOExceptions thrown above.
            conn.disconnect();
        }
    }

    private static Map<String, Object> message(String role, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }

    /**
     * Returns null for anything that is not a Map, so chained lookups such as get(get(o, "error"),
     * "message") never throw when a level is missing.
     */
    private static Object get(Object map, String key) {
        return map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
    }
}
