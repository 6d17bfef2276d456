/*
 * The browser's only screen. It builds its views in code: a toolbar with navigation buttons, the
 * address field, the shield and the star, a frame that holds the active tab's WebView, and the
 * dialogs. It creates the model classes (TabModel, LibraryStore, AdBlock, ScriptStore) and joins
 * them to the WebViews through one WebViewClient and one WebChromeClient per tab. The static
 * methods saveBookmark, onAiSettingsShown, onPageDumped, requestAiRule and onAiRuleApplied are the
 * targets that the listener classes of this package call.
 */
package app.raldebex.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * View changes and tab counters are touched on the main thread. Work done on background threads,
 * in shouldInterceptRequest or in the Bridge returns through runOnUiThread before it touches them.
 */
public class MainActivity extends Activity {

    /** 一个标签：模型状态加上它的 WebView（活着时才有）。 */
    static final class Tab extends TabModel.State {
        /**
         * Null while the tab is evicted or not yet shown; switchTo creates it on demand. Code that
         * may reach a non-active tab must check for null.
         */
        WebView web;
        int flags;          // Route.PRIVATE / DESKTOP / NO_JS / NO_ADBLOCK
        /**
         * Reset in onPageStarted. interceptRequest raises it, and the increment runs only on the
         * main thread.
         */
        int blocked;        // 当前页面拦下的请求数
        /**
         * Passed to Library.httpDecision on every http load in this tab and kept for the tab's
         * lifetime.
         */
        boolean allowHttp;  // 用户已同意这个标签打开明文 http
        Tab(long id) { super(id); }
    }

    /**
     * The home page is loaded as data with this base URL. The page callbacks ignore it, so it
     * never reaches history or overwrites t.url.
     */
    static final String HOME = "about:blank";
    static final String DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";
    /**
     * Limits handed to TabModel.evictions on each switch; tabs it returns lose their WebView.
     */
    static final int LIVE_MAX = 6, STICKY_MAX = 10;

    final TabModel<Tab> tabs = new TabModel<>();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 because 0 is passed as the opener id of tabs that have no opener.
     */
    long nextTabId = 1;
    SharedPreferences prefs;
    LibraryStore lib;
    AdBlock adBlock;
    ScriptStore scripts;

    EditText address;
    ImageButton back, forward, refresh, shield, star;
    TextView badge, tabCount;
    FrameLayout content;
    ListPopupWindow suggestions;
    /**
     * Tracks only the active tab's load. It is set in onPageStarted and cleared in onPageFinished
     * or on stop, and it decides whether the refresh button stops or reloads.
     */
    boolean loading;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The stores are created before the screen, and the screen before startAdBlock. The
        // ad-block listener calls refreshShield, which reads shield and badge.
        prefs = getSharedPreferences("browser", MODE_PRIVATE);
        lib = new LibraryStore(this);
        adBlock = new AdBlock(this);
        scripts = new ScriptStore(this);
        setContentView(buildScreen());
        startAdBlock();
        // Restored tabs get only url and title. switchTo creates their WebViews, so only the
        // active one loads now and the others load when first shown.
        TabModel.Snapshot snap = TabModel.parse(prefs.getString("tabs", null));
        for (String[] t : snap.tabs) {
            // Each restored tab is appended at the end, so list order matches the saved order and
            // snap.active indexes it directly.
            Tab tab = newTab(0, false, tabs.size());
            tab.url = t[0];
            tab.title = t[1];
        }
        if (!snap.tabs.isEmpty()) switchTo(tabs.tabs().get(snap.active));
        // A VIEW or SEND intent opens its own tab. A plain launch with nothing restored gets one
        // home tab, so the screen does not start without a tab.
        if (!handleIntent(getIntent()) && tabs.size() == 0) openTab(null, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** VIEW 打开它的地址，SEND 打开分享文字里的第一个链接。 */
    boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        String url = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            url = intent.getData().toString();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            url = Library.urlInText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (url == null) return false;
        openTab(url, false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the tab list in prefs whenever the activity leaves the
        // foreground; onCreate reads it back under the same key.
        prefs.edit().putString("tabs", tabs.serialize()).apply();
    }

    @Override
    public void onBackPressed() {
        Tab t = tabs.active();
        // Back walks the active tab's history first and only then leaves the activity.
        if (t != null && t.web != null && t.web.canGoBack()) t.web.goBack();
        else super.onBackPressed();
    }

    // ═══════════════ 界面 ═══════════════

    View buildScreen() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        back = button(bar, R.drawable.ic_back, "后退", v -> { Tab t = tabs.active(); if (t != null && t.web != null && t.web.canGoBack()) t.web.goBack(); });
        forward = button(bar, R.drawable.ic_forward, "前进", v -> { Tab t = tabs.active(); if (t != null && t.web != null && t.web.canGoForward()) t.web.goForward(); });
        refresh = button(bar, R.drawable.ic_refresh, "刷新", v -> reloadOrStop());
        button(bar, R.drawable.ic_home, "主页", v -> load(tabs.active(), null));
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        address = new EditText(this);
        address.setSingleLine(true);
        address.setHint("搜索或输入网址");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Route.editorNavigates decides from the action id and, for hardware keys, the key code
        // and action. A null event stands for the soft keyboard's action button.
        address.setOnEditorActionListener((v, actionId, ev) -> {
            if (!Route.editorNavigates(actionId, ev != null, ev == null ? 0 : ev.getKeyCode(), ev == null ? 0 : ev.getAction()))
                return false;
            go(address.getText().toString());
            return true;
        });
        address.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Runs only while the field has focus, so the setText in refreshBar after a navigation
            // does not pop up suggestions.
            @Override public void afterTextChanged(Editable s) { if (address.hasFocus()) suggest(s.toString()); }
        });
        line.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(line, R.drawable.ic_go, "前往", v -> go(address.getText().toString()));
        FrameLayout shieldBox = new FrameLayout(this);
        shield = new ImageButton(this);
        shield.setImageResource(R.drawable.ic_shield_outline);
        shield.setContentDescription("广告拦截");
        shield.setOnClickListener(v -> showShieldMenu());
        shieldBox.addView(shield);
        badge = new TextView(this);
        badge.setTextSize(10);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(0xFFD32F2F);
        shieldBox.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        bar.addView(shieldBox);
        star = button(bar, R.drawable.ic_star_outline, "书签", v -> editBookmark(null));
        tabCount = new TextView(this);
        tabCount.setGravity(Gravity.CENTER);
        tabCount.setMinWidth(96);
        tabCount.setContentDescription("标签页");
        tabCount.setOnClickListener(v -> showTabs());
        bar.addView(tabCount);
        ImageButton menu = button(bar, R.drawable.ic_menu, "菜单", null);
        menu.setOnClickListener(v -> showMenu(menu));
        // 按钮平分一行，地址栏单独一行，手机宽度下都放得下
        for (int i = 0; i < bar.getChildCount(); i++)
            bar.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        root.addView(line);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    ImageButton button(LinearLayout bar, int icon, String label, View.OnClickListener l) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(label);
        b.setOnClickListener(l);
        bar.addView(b);
        return b;
    }

    void showMenu(View anchor) {
        Tab t = tabs.active();
        PopupMenu m = new PopupMenu(this, anchor);
        String[] items = {"新标签页", "新无痕标签页", "书签", "历史记录", "用户脚本", "桌面版网站", "禁用 JavaScript", "设置"};
        for (int i = 0; i < items.length; i++) {
            android.view.MenuItem it = m.getMenu().add(0, i, i, items[i]);
            // Items 5 and 6 show the active tab's DESKTOP and NO_JS bits as checkmarks. Each item
            // id equals its row index, which the switch below relies on.
            if (i == 5 || i == 6) it.setCheckable(true).setChecked(t != null && (t.flags & (i == 5 ? Route.DESKTOP : Route.NO_JS)) != 0);
        }
        m.setOnMenuItemClickListener(it -> {
            switch (it.getItemId()) {
                case 0: openTab(null, false); break;
                case 1: openTab(null, true); break;
                case 2: showBookmarks(0); break;
                case 3: showHistory(); break;
                case 4: showScripts(); break;
                case 5: toggleFlag(Route.DESKTOP); break;
                case 6: toggleFlag(Route.NO_JS); break;
                default: showSettings();
            }
            return true;
        });
        m.show();
    }

    void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** 后台做事，结果回主线程。 */
    void background(Runnable r) {
        // Starts a new thread for each call, with no pool. Callers must post any view work back
        // with runOnUiThread.
        new Thread(r, "raldebex-bg").start();
    }

    // ═══════════════ 标签 ═══════════════

    /** 新建标签放在 index；WebView 等到激活时才建。 */
    Tab newTab(long openerId, boolean incognito, int index) {
        Tab t = new Tab(nextTabId++);
        t.openerId = openerId;
        t.incognito = incognito;
        // Incognito tabs also carry the PRIVATE flag, which refreshShield passes to
        // Route.shieldMarked.
        if (incognito) t.flags |= Route.PRIVATE;
        tabs.add(t, index);
        return t;
    }

    /** 开一个新标签并切过去；url 为 null 时是主页。 */
    Tab openTab(String url, boolean incognito) {
        Tab t = newTab(0, incognito, tabs.size());
        switchTo(t);
        load(t, url);
        return t;
    }

    void switchTo(Tab t) {
        // The tab is activated with the current time first; evictions below then chooses which
        // other tabs to release.
        tabs.activate(t, System.currentTimeMillis());
        if (t.web == null) {
            makeWebView(t);
            // A tab rebuilt after eviction reloads its saved url in a new WebView, so its earlier
            // back history is gone. A tab with no url shows the home page.
            if (t.url != null) t.web.loadUrl(t.url);
            else showHome(t);
        }
        // The frame holds only the active tab's WebView.
        content.removeAllViews();
        content.addView(t.web);
        // Runs after the new view is attached. Released tabs keep their TabModel state and url.
        for (Tab old : tabs.evictions(LIVE_MAX, STICKY_MAX)) release(old);
        refreshBar();
    }

    void release(Tab t) {
        // Does nothing for a tab that has no WebView.
        if (t.web == null) return;
        content.removeView(t.web);
        // destroy runs after the view is removed from the frame. The tab keeps its url and title,
        // and live=false marks it as needing a new view.
        t.web.destroy();
        t.web = null;
        t.live = false;
    }

    void closeTab(Tab t) {
        release(t);
        // The WebView is released before TabModel.close. When no tab is left, a new home tab is
        // opened.
        Tab next = tabs.close(t);
        if (next != null) switchTo(next);
        else openTab(null, false);
    }

    void showTabs() {
        // Copied so that list positions stay fixed while the dialog is open.
        List<Tab> list = new ArrayList<>(tabs.tabs());
        List<String> names = new ArrayList<>();
        // The label falls back from title to url to 主页, and incognito tabs get a prefix.
        for (Tab t : list) names.add((t.incognito ? "[无痕] " : "") + (t.title == null || t.title.isEmpty() ? (t.url == null ? "主页" : t.url) : t.title));
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        AlertDialog d = new AlertDialog.Builder(this).setTitle("标签页（" + list.size() + "）").setView(lv)
                .setPositiveButton("新标签页", (x, w) -> openTab(null, false))
                .setNeutralButton("新无痕标签页", (x, w) -> openTab(null, true))
                .setNegativeButton("关闭当前", (x, w) -> { Tab t = tabs.active(); if (t != null) closeTab(t); })
                .create();
        lv.setOnItemClickListener((p, v, pos, id) -> { d.dismiss(); switchTo(list.get(pos)); });
        d.show();
    }

    /** 切换当前标签的桌面版 / 禁用 JavaScript；视图按新设定重建。 */
    void toggleFlag(int flag) {
        Tab t = tabs.active();
        if (t == null) return;
        int old = t.flags;
        // XOR flips only this bit. Example: toggling DESKTOP on flags PRIVATE|DESKTOP leaves
        // PRIVATE.
        t.flags ^= flag;
        // When Route.sameView reports no change, only the stored flag changes. Otherwise the
        // WebView is destroyed and rebuilt by switchTo, because makeWebView is where JavaScript,
        // user agent and viewport settings are applied.
        if (Route.sameView(t.url, old, t.url, t.flags)) return;
        release(t);
        switchTo(t);
    }

    // ═══════════════ WebView ═══════════════

    void makeWebView(Tab t) {
        WebView w = new WebView(this);
        t.web = w;
        t.live = true;
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled((t.flags & Route.NO_JS) == 0);
        s.setDomStorageEnabled(true);
        // Multiple-window support routes new-window requests to onCreateWindow below. Automatic
        // opening is off, so scripts are not allowed to open windows on their own.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUseWideViewPort((t.flags & Route.DESKTOP) != 0);
        s.setLoadWithOverviewMode((t.flags & Route.DESKTOP) != 0);
        if ((t.flags & Route.DESKTOP) != 0) s.setUserAgentString(DESKTOP_UA);
        // Third-party cookies are refused only for this WebView; the CookieManager instance itself
        // is shared with the other tabs.
        if (t.incognito) CookieManager.getInstance().setAcceptThirdPartyCookies(w, false);
        // The bridge is attached before any page loads in this view.
        addBridge(t, w);
        w.setDownloadListener((url, ua, disposition, mime, length) -> download(t, url, disposition, mime));
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Subframe navigations are left to the WebView.
                if (!r.isForMainFrame()) return false;
                String url = r.getUrl().toString();
                // Returning true cancels the navigation, so links with non-http(s) schemes such as
                // mailto: do nothing.
                if (!url.startsWith("http://") && !url.startsWith("https://")) return true;
                // Plain https pages continue inside the WebView. http pages and script install
                // URLs go through load, where the http policy and the install prompt apply.
                if (url.startsWith("https://") && !UserScript.isInstallUrl(url)) return false;
                load(t, url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                // Called on a WebView background thread, not the main thread.
                return interceptRequest(t, r);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The home page is skipped so its base URL never becomes the tab's url.
                if (HOME.equals(url)) return;
                t.url = url;
                // The blocked-request counter restarts with each page.
                t.blocked = 0;
                if (t == tabs.active()) { loading = true; refreshBar(); }
                // document-start scripts are injected here; the rest wait for onPageFinished.
                injectScripts(t, url, true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (HOME.equals(url)) return;
                t.url = url;
                // Cosmetic filtering and document-end scripts run after the page has loaded.
                // History is recorded and saved on each finish, except in incognito tabs.
                injectCosmetic(t, url);
                injectScripts(t, url, false);
                if (!t.incognito) {
                    lib.history.record(url, view.getTitle(), System.currentTimeMillis());
                    lib.saveHistory();
                }
                if (t == tabs.active()) { loading = false; refreshBar(); }
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                t.title = title;
                // Updates the history entry's title when the title arrives; incognito tabs keep
                // nothing.
                if (!t.incognito && t.url != null) {
                    lib.history.updateTitle(t.url, title);
                    lib.saveHistory();
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // 新窗口放进子标签：排在打开者之后
                Tab child = newTab(t.id, t.incognito, tabs.childIndex(t));
                // The child tab sits after its opener (TabModel.childIndex) and inherits the
                // opener's incognito state and flags.
                child.flags = t.flags;
                // switchTo creates child.web, which must exist before it is handed to the
                // transport.
                switchTo(child);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child.web);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Closes only when the window asked to close is still this tab's current view.
                if (t.web == window) closeTab(t);
            }
        });
    }

    // ═══════════════ 地址栏与导航 ═══════════════

    /** 地址栏回车：网址直接去，其他文字用选中的搜索引擎。 */
    void go(String text) {
        String url = text.trim().regionMatches(true, 0, "http://", 0, 7) ? text.trim()
                : Route.input(text, prefs.getString("engine", SearchEngines.DEFAULT_TEMPLATE));
        if (url == null) {
            toast("无法打开这个地址");
            return;
        }
        if (suggestions != null) suggestions.dismiss();
        address.clearFocus();
        Tab t = tabs.active();
        // With no active tab a new one is opened instead.
        if (t == null) openTab(url, false);
        else load(t, url);
    }

    /** 在标签里打开 url；null 是主页。明文 http 按设置升级、询问或放行。 */
    void load(Tab t, String url) {
        if (t == null) return;
        // A null url shows the home page titled 主页. The check further down clears that title once
        // the tab leaves home.
        if (url == null) {
            t.url = null;
            t.title = "主页";
            showHome(t);
            refreshBar();
            return;
        }
        // Install URLs are fetched and offered for install instead of being loaded.
        if (maybeInstall(t, url)) return;
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            int policy = prefs.getInt("http_policy", Library.HTTP_ASK);
            // A 0 decision means the plain http load may not go ahead as is. Under HTTP_ASK the
            // user is asked and this call ends; under any other policy the url is upgraded to
            // https first.
            if (Library.httpDecision(policy, t.allowHttp) == 0) {
                if (policy == Library.HTTP_ASK) { askHttp(t, url); return; }
                url = Library.upgradeToHttps(url);
            }
        }
        if (t.url == null) t.title = ""; // 离开主页，不再沿用“主页”标题
        t.url = url;
        // Needs t.web; the tabs passed here have been given a view by switchTo.
        t.web.loadUrl(url);
        refreshBar();
    }

    /**
     * Choosing to open anyway sets allowHttp before calling load again, so the repeated call
     * passes the consent to httpDecision.
     */
    void askHttp(Tab t, String url) {
        new AlertDialog.Builder(this).setTitle("不安全的连接")
                .setMessage("这个地址使用明文 http：\n" + url)
                .setPositiveButton("改用 HTTPS", (d, w) -> load(t, Library.upgradeToHttps(url)))
                .setNegativeButton("仍然打开", (d, w) -> { t.allowHttp = true; load(t, url); })
                .show();
    }

    void reloadOrStop() {
        Tab t = tabs.active();
        if (t == null || t.web == null) return;
        // The loading flag picks stop or reload. The home page is redrawn rather than reloaded,
        // since it is not a real address.
        if (loading) { t.web.stopLoading(); loading = false; refreshBar(); }
        else if (t.url == null) showHome(t);
        else t.web.reload();
    }

    /** 输入时从书签和历史里给出建议。 */
    void suggest(String text) {
        // At most 8 suggestions, drawn from bookmarks and history.
        List<Library.Suggestion> list = Library.suggest(lib.bookmarks, lib.history, text, 8);
        if (suggestions == null) {
            suggestions = new ListPopupWindow(this);
            suggestions.setAnchorView(address);
        }
        if (list.isEmpty()) { suggestions.dismiss(); return; }
        List<String> rows = new ArrayList<>();
        // Bookmarks are starred, and rows with a title show it above the url.
        for (Library.Suggestion s : list) rows.add((s.bookmark ? "★ " : "") + (s.title.isEmpty() ? s.url : s.title + "\n" + s.url));
        suggestions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // A picked row goes through go, so its url gets the same http handling as typed text.
        suggestions.setOnItemClickListener((p, v, pos, id) -> { suggestions.dismiss(); go(list.get(pos).url); });
        suggestions.show();
    }

    /** 主页：常去的网站。 */
    void showHome(Tab t) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                + "<title>主页</title><body style='font-family:sans-serif'><h3>常去的网站</h3>");
        // Up to 12 frequent sites. Urls and titles are escaped before they go into the HTML.
        for (Library.Visit v : lib.history.frequent(12)) {
            b.append("<p><a href=\"").append(Library.escape(v.url)).append("\">")
                    .append(Library.escape(v.title.isEmpty() ? v.url : v.title)).append("</a></p>");
        }
        // HOME as the base URL lets the page callbacks recognise and skip this page.
        t.web.loadDataWithBaseURL(HOME, b.toString(), "text/html", "utf-8", null);
    }

    /** 工具栏跟着当前标签走。 */
    void refreshBar() {
        Tab t = tabs.active();
        if (t == null) return;
        // The address is left alone while the user is editing it.
        if (!address.hasFocus()) address.setText(t.url == null ? "" : t.url);
        back.setEnabled(t.web != null && t.web.canGoBack());
        forward.setEnabled(t.web != null && t.web.canGoForward());
        refresh.setImageResource(loading ? R.drawable.ic_close : R.drawable.ic_refresh);
        star.setImageResource(lib.bookmarks.isBookmarked(t.url) ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        tabCount.setText(String.valueOf(tabs.size()));
        tabCount.setTextColor(t.incognito ? 0xFF7B1FA2 : Color.BLACK);
        refreshShield();
    }

    // ═══════════════ 书签、历史、下载、设置 ═══════════════

    /** 星标：给当前页加书签，或编辑已有的书签（标题、网址、文件夹）。 */
    void editBookmark(Library.Bookmark b) {
        Tab t = tabs.active();
        if (b == null && (t == null || t.url == null)) return;
        // With b null the star edits the current page's bookmark if one exists, otherwise it
        // starts a new one.
        Library.Bookmark old = b != null ? b : lib.bookmarks.byUrl(t.url);
        boolean isNew = old == null;
        EditText title = new EditText(this), url = new EditText(this);
        title.setText(isNew ? t.title : old.title);
        url.setText(isNew ? t.url : old.url);
        List<Library.Bookmark> folders = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add("书签");
        // Row 0 is the root, held as null and saved as parent 0; rows from 1 match folders by
        // index.
        folders.add(null);
        for (Library.Bookmark f : lib.bookmarks.folders()) { folders.add(f); names.add(lib.bookmarks.path(f.id)); }
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // An existing bookmark starts on its own folder; a root bookmark keeps row 0.
        for (int i = 1; i < folders.size(); i++) if (!isNew && folders.get(i).id == old.parent) spinner.setSelection(i);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(title);
        box.addView(url);
        box.addView(spinner);
        AlertDialog.Builder d = new AlertDialog.Builder(this).setTitle(isNew ? "添加书签" : "编辑书签").setView(box)
                .setPositiveButton("保存", new BookmarkClickListener(this, folders, spinner, old, isNew, title, url, this::refreshBar))
                .setNegativeButton("取消", null);
        // Delete is offered only for an existing bookmark.
        if (!isNew) d.setNeutralButton("删除", (x, w) -> { lib.bookmarks.remove(old.id); lib.saveBookmarks(); refreshBar(); });
        d.show();
    }

    /** 书签对话框的保存：新建或更新，存盘后执行 after。 */
    static void saveBookmark(MainActivity a, List<Library.Bookmark> folders, Spinner spinner, Library.Bookmark bookmark, boolean isNew, EditText titleText, EditText urlText, Runnable runnable, DialogInterface d, int which) {
        Library.Bookmark f = folders.get(spinner.getSelectedItemPosition());
        long parent = f == null ? 0 : f.id;
        String title = titleText.getText().toString().trim(), url = urlText.getText().toString().trim();
        if (isNew) a.lib.bookmarks.add(title, url, parent, System.currentTimeMillis());
        else a.lib.bookmarks.update(bookmark.id, title, url, parent);
        a.lib.saveBookmarks();
        // editBookmark passes refreshBar here, so the star reflects the change.
        if (runnable != null) runnable.run();
    }

    /** 一个文件夹里的书签：点文件夹进入，点书签打开，长按编辑；可新建文件夹、搜索。 */
    void showBookmarks(long folder) {
        showBookmarkList(lib.bookmarks.children(folder), folder == 0 ? "书签" : lib.bookmarks.path(folder), folder);
    }

    /**
     * Request codes for the two document pickers, checked in onActivityResult.
     */
    static final int IMPORT_BOOKMARKS = 1, EXPORT_BOOKMARKS = 2;

    void showBookmarkList(List<Library.Bookmark> list, String title, long folder) {
        int n = list.size();
        // The root list gets two extra rows after the bookmarks: import at n and export at n+1.
        // Any list shown with folder 0 gets them, search results included.
        String[] rows = new String[folder == 0 ? n + 2 : n];
        for (int i = 0; i < n; i++) rows[i] = (list.get(i).folder ? "📁 " : "") + list.get(i).title;
        if (folder == 0) { rows[n] = "导入书签（HTML）…"; rows[n + 1] = "导出书签（HTML）…"; }
        AlertDialog d = new AlertDialog.Builder(this).setTitle(title)
                .setItems(rows, (x, i) -> {
                    if (i >= n) {
                        Intent pick = new Intent(i == n ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/html");
                        // Export suggests bookmarks.html as the file name.
                        if (i > n) pick.putExtra(Intent.EXTRA_TITLE, "bookmarks.html");
                        startActivityForResult(pick, i == n ? IMPORT_BOOKMARKS : EXPORT_BOOKMARKS);
                        return;
                    }
                    Library.Bookmark b = list.get(i);
                    if (b.folder) showBookmarks(b.id);
                    else openTab(b.url, false);
                })
                .setPositiveButton("新建文件夹", (x, w) -> ask("新建文件夹", "", name -> {
                    lib.bookmarks.addFolder(name, folder, System.currentTimeMillis());
                    lib.saveBookmarks();
                    showBookmarks(folder);
                }))
                .setNeutralButton("搜索", (x, w) -> ask("搜索书签", "", q -> showBookmarkList(lib.bookmarks.search(q), "搜索：" + q, folder)))
                .setNegativeButton("关闭", null).show();
        // Long-press ignores the import and export rows. A folder is removed at once without
        // asking; a bookmark opens the edit dialog.
        d.getListView().setOnItemLongClickListener((p, v, i, id) -> {
            if (i >= n) return false;
            d.dismiss();
            if (list.get(i).folder) { lib.bookmarks.remove(list.get(i).id); lib.saveBookmarks(); showBookmarks(folder); }
            else editBookmark(list.get(i));
            return true;
        });
    }

    /** 系统文件选择器选好文件后：导入或导出 Netscape HTML 书签。 */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick or a result with no uri is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == IMPORT_BOOKMARKS) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // Reads at most 20 MiB (20 << 20 bytes).
                    int n = lib.bookmarks.importNetscapeHtml(ScriptStore.text(ScriptStore.readAll(in, 20 << 20)), System.currentTimeMillis());
                    lib.saveBookmarks();
                    toast("已导入 " + n + " 个书签");
                }
            } else if (request == EXPORT_BOOKMARKS) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    out.write(lib.bookmarks.toNetscapeHtml().getBytes(StandardCharsets.UTF_8));
                    toast("书签已导出");
                }
            }
        } catch (IOException | RuntimeException e) {
            // Read, write and parse failures all end in this one toast.
            toast("书签文件读写失败：" + e.getMessage());
        }
    }

    interface Answer { void take(String text); }

    /** 一行文字的输入框。 */
    void ask(String title, String value, Answer then) {
        EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(in)
                .setPositiveButton("确定", (d, w) -> then.take(in.getText().toString().trim()))
                .setNegativeButton("取消", null).show();
    }

    /** 历史记录按日期分组；点一条打开，长按删除；可搜索、清除。 */
    void showHistory() {
        // An empty query lists all of history.
        showVisits(lib.history.search(""), "历史记录");
    }

    void showVisits(List<Library.Visit> list, String title) {
        long now = System.currentTimeMillis();
        String[] rows = new String[list.size()];
        String day = null;
        for (int i = 0; i < rows.length; i++) {
            Library.Visit v = list.get(i);
            String label = Library.dayLabel(v.time, now, TimeZone.getDefault());
            // A date header is added only when the label differs from the previous row's, so the
            // grouping depends on the list's order. Example: three visits today followed by two
            // yesterday put headers on rows 0 and 3.
            rows[i] = (label.equals(day) ? "" : "【" + label + "】\n") + (v.title.isEmpty() ? v.url : v.title);
            day = label;
        }
        AlertDialog d = new AlertDialog.Builder(this).setTitle(title)
                .setItems(rows, (x, i) -> openTab(list.get(i).url, false))
                .setPositiveButton("清除…", (x, w) -> new AlertDialog.Builder(this).setTitle("清除历史记录")
                        .setItems(new String[]{"最近一小时", "今天", "全部"}, (y, i) -> {
                            // The calendar is set to local midnight today. Choice 0 clears from
                            // one hour ago, 1 from midnight, and 2 from time 0, which means
                            // everything.
                            java.util.Calendar c = java.util.Calendar.getInstance();
                            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
                            c.set(java.util.Calendar.MINUTE, 0);
                            c.set(java.util.Calendar.SECOND, 0);
                            c.set(java.util.Calendar.MILLISECOND, 0);
                            lib.history.clearSince(i == 0 ? now - 3600_000L : i == 1 ? c.getTimeInMillis() : 0);
                            lib.saveHistory();
                        }).show())
                .setNeutralButton("搜索", (x, w) -> ask("搜索历史", "", q -> showVisits(lib.history.search(q), "搜索：" + q)))
                .setNegativeButton("关闭", null).show();
        // Long-press deletes without asking and reopens the full history under the same title,
        // even when a search was shown.
        d.getListView().setOnItemLongClickListener((p, v, i, id) -> {
            d.dismiss();
            lib.history.remove(list.get(i).id);
            lib.saveHistory();
            showVisits(lib.history.search(""), title);
            return true;
        });
    }

    /** 下载：data: 网址直接写进下载文件夹，http(s) 交给系统下载服务。 */
    void download(Tab t, String url, String disposition, String mime) {
        // Files go to the app's own external downloads folder.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (url.startsWith("data:")) {
            // data: URLs are decoded in memory and written directly. The file is named download
            // plus an extension chosen from the mime type.
            Library.DataUrl d = Library.parseDataUrl(url);
            if (d == null) { toast("无法解析这个 data: 网址"); return; }
            File f = new File(dir, Library.safeFileName("download") + "." + Library.extensionFor(d.mime));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(d.bytes);
                toast("已保存：" + f.getName());
            } catch (IOException e) {
                toast("保存失败：" + e.getMessage());
            }
            return;
        }
        String name = Library.safeFileName(URLUtil.guessFileName(url, disposition, mime));
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
                .setTitle(name).setDestinationUri(Uri.fromFile(new File(dir, name)))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The WebView's cookies for the url are passed on, so downloads that depend on the page's
        // session cookies can succeed.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) r.addRequestHeader("Cookie", cookie);
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
        toast("开始下载：" + name);
    }

    /** 设置：搜索引擎（预设或自定义模板）和明文 http 的处理。 */
    void showSettings() {
        // The stored http_policy is used as an index into the labels, and the picker below stores
        // the chosen row index. The label arrays and the Library policy values must therefore
        // share one order.
        String[] items = {"搜索引擎：" + SearchEngines.name(prefs.getString("engine", SearchEngines.DEFAULT_TEMPLATE)),
                "明文 http：" + new String[]{"询问", "允许", "总是升级到 HTTPS"}[prefs.getInt("http_policy", Library.HTTP_ASK)]};
        new AlertDialog.Builder(this).setTitle("设置").setItems(items, (d, i) -> {
            if (i == 1) {
                new AlertDialog.Builder(this).setTitle("明文 http").setItems(new String[]{"询问", "允许", "总是升级到 HTTPS"},
                        (x, p) -> prefs.edit().putInt("http_policy", p).apply()).show();
                return;
            }
            // One extra row after the preset names is the custom-template entry.
            String[] names = java.util.Arrays.copyOf(SearchEngines.NAMES, SearchEngines.NAMES.length + 1);
            names[names.length - 1] = "自定义…";
            new AlertDialog.Builder(this).setTitle("搜索引擎").setItems(names, (x, p) -> {
                if (p < SearchEngines.TEMPLATES.length) prefs.edit().putString("engine", SearchEngines.TEMPLATES[p]).apply();
                else ask("搜索地址模板（%s 是搜索词）", prefs.getString("engine", ""), tpl -> {
                    // An invalid custom template is not stored.
                    if (SearchEngines.valid(tpl)) prefs.edit().putString("engine", tpl).apply();
                    else toast("模板须是含 %s 的 https 地址");
                });
            }).show();
        }).show();
    }

    // ═══════════════ 广告拦截与 AI 规则 ═══════════════

    /** 后台重建过滤器，到期就更新订阅；过滤器变了就刷新盾牌。 */
    void startAdBlock() {
        // The listener may fire off the main thread, so it posts refreshShield to the UI thread.
        adBlock.setListener(() -> runOnUiThread(this::refreshShield));
        background(() -> {
            // Rebuild and the update check both run on the background thread, rebuild first.
            adBlock.rebuild();
            if (adBlock.dueForUpdate()) adBlock.updateAll(false);
        });
    }

    /** 网络请求：订阅规则和本站的 AI 规则拦下的请求答以空响应，并计数。 */
    WebResourceResponse interceptRequest(Tab t, WebResourceRequest r) {
        // page is the tab's current url, read from this WebView thread; host is null before any
        // page has loaded.
        String url = r.getUrl().toString(), page = t.url, host = page == null ? null : Uri.parse(page).getHost();
        // Nothing is blocked when ad blocking is off globally or for this tab, or for non-http
        // requests.
        if (!adBlock.enabled() || (t.flags & Route.NO_ADBLOCK) != 0 || !url.startsWith("http")) return null;
        AdFilter f = adBlock.filter();
        // A page that matches a DOC rule is exempt from all request blocking.
        if (page != null && (f.pageFlags(page) & AdFilter.DOC) != 0) return null;
        int type = AdFilter.guessType(url, r.getRequestHeaders().get("Accept"), r.isForMainFrame());
        AdFilter ai = host == null ? null : adBlock.aiFilter(host);
        // A request is blocked when either the subscription filter or the site's AI filter returns
        // BLOCK.
        if (f.match(url, host, type) != AdFilter.BLOCK && (ai == null || ai.match(url, host, type) != AdFilter.BLOCK)) return null;
        // The counter and shield are updated on the main thread, since this method runs on a
        // WebView thread.
        runOnUiThread(() -> { t.blocked++; refreshShield(); });
        // An empty body answers the request in place of the real resource; returning null lets it
        // load.
        return new WebResourceResponse("text/plain", "utf-8", new java.io.ByteArrayInputStream(new byte[0]));
    }

    /** 元素隐藏：订阅的选择器（按 $elemhide / $generichide）加本站 AI 规则的隐藏、删除选择器和脚本。 */
    void injectCosmetic(Tab t, String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || t.web == null || !adBlock.enabled() || (t.flags & Route.NO_ADBLOCK) != 0) return;
        AdFilter f = adBlock.filter();
        int pf = f.pageFlags(url);
        // DOC or ELEMHIDE page flags turn off all element hiding for the page, AI rules included.
        if ((pf & (AdFilter.DOC | AdFilter.ELEMHIDE)) != 0) return;
        // selectors receives false when the page has the GENERICHIDE flag.
        List<String> hide = new ArrayList<>(f.selectors(host, (pf & AdFilter.GENERICHIDE) == 0)), remove = new ArrayList<>();
        AiRule ai = adBlock.aiRule(host);
        if (ai != null && ai.enabled) {
            hide.addAll(ai.hideSelectors);
            remove.addAll(ai.removeSelectors);
            // The AI rule's script runs before the hiding script, and only while the rule is
            // enabled.
            if (ai.js != null) t.web.evaluateJavascript(AdFilter.aiJsScript(ai.js), null);
        }
        // The cosmetic script is skipped when there is nothing to hide or remove.
        if (!hide.isEmpty() || !remove.isEmpty()) t.web.evaluateJavascript(AdFilter.cosmeticScript(AdFilter.css(hide), remove), null);
    }

    void refreshShield() {
        Tab t = tabs.active();
        if (t == null || shield == null) return;
        String host = t.url == null ? null : Uri.parse(t.url).getHost();
        AiRule ai = host == null ? null : adBlock.aiRule(host);
        // Route.shieldMarked combines the tab's NO_ADBLOCK bit, its PRIVATE bit and whether the
        // site has an enabled AI rule. The filled icon also needs ad blocking switched on
        // globally.
        boolean marked = Route.shieldMarked(t.flags & Route.NO_ADBLOCK, (t.flags & Route.PRIVATE) != 0, ai != null && ai.enabled);
        shield.setImageResource(adBlock.enabled() && marked ? R.drawable.ic_shield_filled : R.drawable.ic_shield_outline);
        badge.setText(Route.blockedBadge(t.blocked));
    }

    void showShieldMenu() {
        Tab t = tabs.active();
        if (t == null) return;
        boolean off = (t.flags & Route.NO_ADBLOCK) != 0;
        // Row 0 only shows the count. Every choice, row 0 included, ends with refreshShield.
        String[] items = {"本页已拦截 " + t.blocked + " 个请求", off ? "在本站开启广告拦截" : "在本站关闭广告拦截",
                adBlock.enabled() ? "关闭广告拦截（全部）" : "开启广告拦截（全部）", "过滤规则订阅",
                "为本站生成 AI 规则", "AI 规则", "AI 设置"};
        new AlertDialog.Builder(this).setTitle("广告拦截").setItems(items, (d, i) -> {
            // Turning blocking off for this site goes through toggleFlag, which may rebuild the
            // tab's WebView.
            if (i == 1) toggleFlag(Route.NO_ADBLOCK);
            else if (i == 2) adBlock.setEnabled(!adBlock.enabled());
            else if (i == 3) showSubscriptions();
            else if (i == 4) generateAiRule();
            else if (i == 5) showAiRules();
            else if (i == 6) showAiSettings(null);
            refreshShield();
        }).show();
    }

    /** 订阅列表：名称、规则数、上次更新、错误；点一条停用或启用，可添加和立即更新。 */
    void showSubscriptions() {
        List<AdBlock.Sub> subs = adBlock.subs();
        String[] rows = new String[subs.size()];
        for (int i = 0; i < rows.length; i++) {
            AdBlock.Sub s = subs.get(i);
            rows[i] = s.name + (s.enabled ? "" : "（已停用）") + "\n" + s.rules + " 条规则 · "
                    + (s.updated == 0 ? "未更新" : Library.dayLabel(s.updated, System.currentTimeMillis(), TimeZone.getDefault()))
                    + (s.error == null ? "" : " · " + s.error);
        }
        // Tapping a row flips that subscription and reopens the list; long-press removes it
        // without asking.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("过滤规则订阅")
                .setItems(rows, (x, i) -> { adBlock.setEnabled(subs.get(i).id, !subs.get(i).enabled); showSubscriptions(); })
                .setPositiveButton("添加", (o, w) -> {
                    EditText name = new EditText(this), url = new EditText(this);
                    name.setHint("名称");
                    url.setHint("https://…");
                    LinearLayout box = new LinearLayout(this);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.addView(name);
                    box.addView(url);
                    new AlertDialog.Builder(this).setTitle("添加订阅").setView(box).setPositiveButton("添加", (x, y) -> {
                        try {
                            // adBlock.add may refuse the name or url with an IOException, shown as
                            // a toast. Otherwise a background updateAll(true) follows.
                            adBlock.add(name.getText().toString().trim(), url.getText().toString().trim());
                            background(() -> adBlock.updateAll(true));
                        } catch (IOException e) {
                            toast(e.getMessage());
                        }
                    }).setNegativeButton("取消", null).show();
                })
                .setNeutralButton("立即更新", (x, w) -> background(() -> adBlock.updateAll(true)))
                .setNegativeButton("关闭", null).show();
        d.getListView().setOnItemLongClickListener((p, v, i, id) -> {
            d.dismiss();
            adBlock.remove(subs.get(i).id);
            showSubscriptions();
            return true;
        });
    }

    /** AI 设置：接口地址、密钥、模型；保存后执行 then。 */
    void showAiSettings(Runnable then) {
        AiClient.Config c = AiClient.Config.load(this);
        EditText endpoint = new EditText(this), key = new EditText(this), model = new EditText(this);
        endpoint.setHint("https://…/v1/chat/completions");
        endpoint.setText(c.endpoint);
        key.setHint("API key");
        key.setText(c.key);
        // The key field masks its text.
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        model.setHint("模型");
        model.setText(c.model);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(endpoint);
        box.addView(key);
        box.addView(model);
        // Save gets a null listener here and is replaced once the dialog shows. A builder button
        // always dismisses the dialog; a listener set on the shown button does not.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("AI 设置").setView(box)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        d.setOnShowListener(new DialogShowListener(this, d, endpoint, key, model, then));
        d.show();
    }

    /** AI 设置对话框显示后接管保存键：不合格时留在对话框里提示。 */
    static void onAiSettingsShown(MainActivity a, AlertDialog dialog, EditText endpointText, EditText keyText, EditText modelText, Runnable runnable, DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            AiClient.Config c = new AiClient.Config();
            c.endpoint = endpointText.getText().toString().trim();
            c.key = keyText.getText().toString().trim();
            c.model = modelText.getText().toString().trim();
            // Values are trimmed before the check. On failure the error appears on the endpoint
            // field and the dialog stays open.
            if (!c.ready()) {
                endpointText.setError("需要 HTTPS 地址和 API key");
                return;
            }
            c.save(a);
            dialog.dismiss();
            // runnable lets a caller continue after saving; generateAiRule passes itself.
            if (runnable != null) runnable.run();
        });
    }

    /** 读页面元素和请求的脚本，结果是给 AI 的提示词正文。 */
    static final String PAGE_DUMP = "(function(){var e=[],r=[];document.querySelectorAll('[id],[class]').forEach(function(n){"
            + "if(e.length<300)e.push(n.tagName.toLowerCase()+(n.id?'#'+n.id:'')+(typeof n.className=='string'&&n.className.trim()"
            + "?'.'+n.className.trim().split(/\\s+/).join('.'):''))});performance.getEntriesByType('resource').forEach(function(x){"
            + "if(r.length<300)r.push(x.name)});return 'elements:\\n'+e.join('\\n')+'\\nrequests:\\n'+r.join('\\n');})()";

    /** 为当前站点生成 AI 规则：读页面，问 AI，把答案先应用到页面，再由用户决定是否保存。 */
    void generateAiRule() {
        Tab t = tabs.active();
        String host = t == null || t.url == null ? null : Uri.parse(t.url).getHost();
        if (host == null || t.web == null) { toast("请先打开一个网页"); return; }
        // Without usable AI settings the settings dialog opens, and once saved this method runs
        // again.
        if (!AiClient.Config.load(this).ready()) { showAiSettings(this::generateAiRule); return; }
        // A one-element array, so the cancel button and the later callbacks share one mutable
        // flag.
        boolean[] cancelled = {false};
        AlertDialog d = new AlertDialog.Builder(this).setTitle("AI 规则：" + SiteKey.of(host)).setMessage("正在读取页面…")
                .setPositiveButton("保存规则", null).setNegativeButton("取消", (x, w) -> cancelled[0] = true).show();
        // Save stays disabled until an answer has been applied to the page.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // The site's existing rule, if any, travels with the request so its revision can be
        // raised.
        t.web.evaluateJavascript(PAGE_DUMP, new AiRuleValueCallback(this, cancelled, t.web, t, d, adBlock.aiRule(host), SiteKey.of(host), t.url, null, null));
    }

    /** 页面读回：拼提示词，后台问 AI。 */
    static void onPageDumped(MainActivity a, boolean[] cancelled, WebView web, Tab tab, AlertDialog dialog, AiRule rule, String site, String url, String third, String fourth, String value) {
        // Each later step checks cancelled first. A cancel only stops the remaining steps; nothing
        // interrupts a request already under way.
        if (cancelled[0]) return;
        Object page;
        try {
            // evaluateJavascript returns the script's result as JSON text, so the dump arrives as
            // a quoted string. A null or unreadable result gives an empty body.
            page = Json.parse(value == null ? "null" : value);
        } catch (RuntimeException e) {
            page = null;
        }
        String prompt = "site: " + site + "\nurl: " + url + "\n" + (page instanceof String ? page : "");
        dialog.setMessage("正在询问 AI…");
        // The config is loaded here on the main thread and handed to the background runnable.
        a.background(new AiRequestRunnable(a, AiClient.Config.load(a), prompt, rule, rule, site, url, third, fourth, cancelled, dialog, tab, web));
    }

    /** 后台：问 AI，解析答案，回主线程把它应用到页面。 */
    static void requestAiRule(MainActivity a, AiClient.Config config, String prompt, AiRule rule, AiRule otherRule, String site, String url, String third, String fourth, boolean[] cancelled, AlertDialog dialog, Tab tab, WebView web) {
        try {
            // Runs on a background thread. The parsed site is overwritten with the key computed
            // from the page, whatever the AI answered.
            AiRule.Answer answer = AiRule.Answer.parse(AiClient.ask(config, prompt), site);
            answer.rule.site = site;
            // A new rule gets revision 1; a replacement gets the previous revision plus one, so 3
            // becomes 4.
            answer.rule.revision = rule == null ? 1 : rule.revision + 1;
            a.runOnUiThread(() -> {
                if (cancelled[0]) return;
                // Only the hide and remove selectors are applied in this preview; block patterns
                // and js are not run here.
                web.evaluateJavascript(AdFilter.cosmeticScript(AdFilter.css(answer.rule.hideSelectors), answer.rule.removeSelectors),
                        new AiAnswerValueCallback(a, dialog, answer, tab, prompt, otherRule));
            });
        } catch (IOException | RuntimeException e) {
            // Network and parse errors show in the dialog, and Save stays disabled.
            a.runOnUiThread(() -> dialog.setMessage("生成失败：" + e.getMessage()));
        }
    }

    /** 答案已应用到页面：显示说明，保存键把规则存下。 */
    static void onAiRuleApplied(MainActivity a, AlertDialog dialog, AiRule.Answer answer, Tab tab, String prompt, AiRule rule, String value) {
        AiRule r = answer.rule;
        dialog.setMessage(answer.explanation + "\n\n拦截 " + r.blockUrlPatterns.size() + " 条，隐藏 " + r.hideSelectors.size()
                + " 个，删除 " + r.removeSelectors.size() + " 个" + (r.js == null ? "" : "，附页面脚本"));
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        save.setEnabled(true);
        save.setOnClickListener(v -> {
            // putAi stores the rule. The shield is refreshed because an enabled AI rule changes
            // its icon.
            a.adBlock.putAi(r);
            dialog.dismiss();
            a.refreshShield();
            // rule is the site's previous rule, so the toast says whether it was saved or updated.
            a.toast(rule == null ? "已保存 AI 规则" : "已更新 AI 规则");
        });
    }

    /** AI 规则列表：点一条启用或停用，长按删除；导出复制到剪贴板，导入粘贴的 JSON。 */
    void showAiRules() {
        List<AiRule> rules = adBlock.aiRules();
        String[] rows = new String[rules.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = rules.get(i).site + (rules.get(i).enabled ? "" : "（已停用）");
        // Tapping toggles a rule by site and reopens the list; long-press deletes without asking.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("AI 规则")
                .setItems(rows, (x, i) -> { adBlock.setAiEnabled(rules.get(i).site, !rules.get(i).enabled); showAiRules(); })
                .setPositiveButton("导出", (x, w) -> {
                    ((android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData.newPlainText("AI 规则", adBlock.exportAi()));
                    toast("已复制到剪贴板");
                })
                .setNeutralButton("导入", (x, w) -> ask("粘贴导出的 JSON", "", json -> {
                    List<String> rejected = new ArrayList<>();
                    try {
                        // importAi returns the count imported and fills rejected with per-entry
                        // reasons. A RuntimeException aborts with a toast.
                        int n = adBlock.importAi(json, rejected);
                        new AlertDialog.Builder(this).setTitle("已导入 " + n + " 条")
                                .setMessage(rejected.isEmpty() ? "没有被拒绝的条目" : String.join("\n", rejected))
                                .setPositiveButton("好", null).show();
                    } catch (RuntimeException e) {
                        toast("导入失败：" + e.getMessage());
                    }
                }))
                .setNegativeButton("关闭", null).show();
        d.getListView().setOnItemLongClickListener((p, v, i, id) -> {
            d.dismiss();
            adBlock.deleteAi(rules.get(i).site);
            showAiRules();
            return true;
        });
    }

    // ═══════════════ 用户脚本 ═══════════════

    /** 每个标签一座桥（换 WebView 时沿用）；运行时模板只读一次。 */
    final Map<Long, Bridge> bridges = new HashMap<>();
    /**
     * Cached text of the userscript_runtime.js asset, read once by runtime().
     */
    String scriptRuntime;

    void addBridge(Tab t, WebView w) {
        Bridge b = bridges.get(t.id);
        // One Bridge per tab id, created on first use and kept when the tab's WebView is rebuilt,
        // so its name and key stay the same for the tab.
        if (b == null) bridges.put(t.id, b = new Bridge(t));
        // Exposed under the bridge's random name, which injectScripts hands to each script through
        // its Session.
        w.addJavascriptInterface(b, b.name);
    }

    boolean maybeInstall(Tab t, String url) {
        if (!UserScript.isInstallUrl(url)) return false;
        fetchScript(url);
        return true;
    }

    /** 后台取脚本，回主线程请用户确认。 */
    void fetchScript(String url) {
        background(() -> {
            try {
                // The download runs off the main thread; the confirm dialog and error toasts go
                // back to it.
                String code = ScriptStore.text(ScriptStore.fetch(url).body);
                runOnUiThread(() -> confirmInstall(code, url));
            } catch (IOException e) {
                runOnUiThread(() -> toast("获取脚本失败：" + e.getMessage()));
            }
        });
    }

    void confirmInstall(String code, String url) {
        UserScript m = UserScript.parse(code);
        if (m == null) { toast("没有找到 ==UserScript== 元数据块"); return; }
        // Both @match and @include patterns are listed for the user.
        List<String> match = new ArrayList<>(m.matches);
        match.addAll(m.includes);
        new AlertDialog.Builder(this).setTitle("安装用户脚本")
                .setMessage(m.name + "\n版本：" + m.version + "\n匹配：" + (m.matchAll ? "所有网址" : String.join("\n", match))
                        + "\n权限：" + (m.grants.isEmpty() ? "无" : String.join("、", m.grants)))
                .setPositiveButton("安装", (d, w) -> scriptJob(() -> "已安装：" + scripts.install(code, url, null).meta.name, "安装失败："))
                .setNegativeButton("取消", null).show();
    }

    interface ScriptJob { String run() throws IOException; }

    /** 后台做脚本的网络活，结果或错误用 toast 告诉用户。 */
    void scriptJob(ScriptJob job, String fail) {
        background(() -> {
            String msg;
            // Only IOException becomes the fail message. The result is shown on the main thread.
            try { msg = job.run(); } catch (IOException e) { msg = fail + e.getMessage(); }
            // Copied into an effectively final local so the lambda can capture it.
            String m = msg;
            runOnUiThread(() -> toast(m));
        });
    }

    /** 匹配的已启用脚本按 run-at 注入：document-start 在页面开始时，其余在加载完时。 */
    void injectScripts(Tab t, String url, boolean start) {
        // Tabs without a WebView or a bridge get no scripts.
        Bridge b = bridges.get(t.id);
        if (t.web == null || b == null) return;
        for (ScriptStore.Entry e : scripts.enabled()) {
            // document-start scripts run only in the onPageStarted call, and all others only in
            // onPageFinished. Each script must also match the url.
            if (UserScript.START.equals(e.meta.runAt) != start || !e.meta.matches(url)) continue;
            // Each script gets its own secret and callback name on the tab's bridge, a menu name,
            // and the tab's incognito flag.
            ScriptInjector.Session s = new ScriptInjector.Session(b.name, b.secret(e.id), b.cb(e.id), b.name + "_m_" + e.id, t.incognito);
            t.web.evaluateJavascript(ScriptInjector.build(runtime(), e.id, e.meta, e.code, e.requireCode, e.resources, s), null);
        }
    }

    String runtime() {
        if (scriptRuntime == null) {
            // Read with no size limit; a missing asset becomes an IllegalStateException.
            try (InputStream in = getAssets().open("userscript_runtime.js")) {
                scriptRuntime = ScriptStore.text(ScriptStore.readAll(in, Integer.MAX_VALUE));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return scriptRuntime;
    }

    void showScripts() {
        List<ScriptStore.Entry> list = scripts.all();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            ScriptStore.Entry e = list.get(i);
            rows[i] = e.meta.name + " " + e.meta.version + (e.enabled ? "" : "（已停用）");
        }
        new AlertDialog.Builder(this).setTitle("用户脚本（" + rows.length + "）")
                .setItems(rows, (d, i) -> scriptMenu(list.get(i)))
                .setPositiveButton("从网址安装", (d, w) -> ask("从网址安装（https://…/脚本.user.js）", "", this::fetchScript))
                .setNegativeButton("关闭", null).show();
    }

    void scriptMenu(ScriptStore.Entry e) {
        String[] acts = {e.enabled ? "停用" : "启用", "检查更新", "删除"};
        new AlertDialog.Builder(this).setTitle(e.meta.name).setItems(acts, (d, i) -> {
            // Check update leaves the list closed. Enable, disable and delete reopen it after the
            // change.
            if (i == 1) { checkScript(e); return; }
            try {
                if (i == 0) scripts.setEnabled(e.id, !e.enabled);
                else scripts.delete(e.id);
            } catch (IOException x) {
                toast(x.getMessage());
            }
            showScripts();
        }).show();
    }

    void checkScript(ScriptStore.Entry e) {
        toast("正在检查更新…");
        background(() -> {
            // checkUpdate runs on the background thread. A null result means no update address;
            // otherwise error or newVersion decides the message.
            ScriptStore.Update u = scripts.checkUpdate(e);
            runOnUiThread(() -> {
                if (u == null) toast("这个脚本没有更新地址");
                else if (u.error != null) toast("检查更新失败：" + u.error);
                else if (u.newVersion == null) toast("已是最新版本");
                else new AlertDialog.Builder(this).setTitle(e.meta.name)
                        .setMessage("发现新版本：" + e.meta.version + " → " + u.newVersion)
                        .setPositiveButton("更新", (d, w) -> scriptJob(() -> "已更新到 " + scripts.applyUpdate(u).meta.version, "更新失败："))
                        .setNegativeButton("取消", null).show();
            });
        });
    }

    /**
     * Error reply for the bridge, with the message quoted by ScriptInjector.js.
     */
    static String fail(String msg) { return "{\"error\":" + ScriptInjector.js(msg) + "}"; }

    /** 脚本只能用它 @grant 过的接口（GM_x 与 GM.x 同样算）。 */
    static boolean granted(UserScript m, String op) {
        // GM. is rewritten as GM_ and compared ignoring case, so @grant GM.getValue allows op
        // getValue.
        for (String g : m.grants) if (g.replace("GM.", "GM_").equalsIgnoreCase("GM_" + op)) return true;
        return false;
    }

    /** 注入脚本调 Java 的桥：值操作同步返回 JSON，网络请求和开标签异步。无痕标签的写入只留在内存。 */
    public final class Bridge {
        final Tab t;
        /**
         * name is "rb" plus 32 hex digits, and key is a random UUID; both stay fixed for the
         * bridge's lifetime. secret derives each script's value from key plus id through
         * UUID.nameUUIDFromBytes, so one script always gets the same value and different ids get
         * different values.
         */
        final String name = "rb" + UUID.randomUUID().toString().replace("-", ""), key = UUID.randomUUID().toString();
        /**
         * Used only for incognito tabs. A null value records a deletion and hides the persisted
         * value.
         */
        final Map<String, Map<String, String>> overlay = new HashMap<>(); // 脚本 → 键 → 值（null 是已删除）

        Bridge(Tab t) { this.t = t; }

        /** 每个脚本一把密钥，脚本冒用不了别的脚本的授权。 */
        String secret(String id) { return UUID.nameUUIDFromBytes((key + id).getBytes(StandardCharsets.UTF_8)).toString(); }

        String cb(String id) { return name + "_cb_" + id; }

        /**
         * Synchronized because JavaScript interface methods are called on a WebView background
         * thread and calls may overlap. The id must name a stored script and the secret must
         * match; only then is the op's grant checked.
         */
        @JavascriptInterface
        public synchronized String call(String secret, String id, String op, String args) {
            ScriptStore.Entry e = scripts.get(id);
            if (e == null || !secret(id).equals(secret)) return fail("拒绝访问");
            if (!granted(e.meta, op)) return fail("没有授权：GM_" + op);
            try {
                JSONArray a = new JSONArray(args);
                SharedPreferences p = scripts.values(id);
                Map<String, String> o = t.incognito ? overlay.computeIfAbsent(id, x -> new HashMap<>()) : null;
                String k = a.optString(0); // 键，或要打开的网址
                switch (op) {
                    case "getValue":
                        String v = o != null && o.containsKey(k) ? o.get(k) : p.getString(k, null);
                        // The stored text is placed unquoted after "value":, so the reply is valid
                        // JSON only if the script stored JSON text. A missing or deleted key gives
                        // {}.
                        return v == null ? "{}" : "{\"value\":" + v + "}";
                    case "setValue":
                        // Incognito writes go to the in-memory overlay; all others are persisted
                        // with apply.
                        if (o != null) o.put(k, a.getString(1));
                        else p.edit().putString(k, a.getString(1)).apply();
                        return "{}";
                    case "deleteValue":
                        if (o != null) o.put(k, null);
                        else p.edit().remove(k).apply();
                        return "{}";
                    case "listValues":
                        JSONArray keys = ScriptStore.keys(p);
                        // In incognito tabs the overlay adjusts the persisted keys: deleted keys
                        // are removed and newly set ones added.
                        if (o != null) {
                            Set<String> s = new LinkedHashSet<>(p.getAll().keySet());
                            for (Map.Entry<String, String> x : o.entrySet()) if (x.getValue() == null) s.remove(x.getKey()); else s.add(x.getKey());
                            keys = new JSONArray(s);
                        }
                        return "{\"value\":" + keys + "}";
                    case "openInTab":
                        // Opened on the main thread, with the same incognito mode as this tab.
                        runOnUiThread(() -> openTab(k, t.incognito));
                        return "{}";
                    case "xmlhttpRequest":
                        // Arg 0 is the request number echoed back to the callback, and arg 1 holds
                        // the request details. The network work runs in the background, and the
                        // call returns {} at once.
                        int n = a.getInt(0);
                        JSONObject d = a.getJSONObject(1);
                        background(() -> xhr(id, n, d));
                        return "{}";
                    default:
                        return fail("未知操作：" + op);
                }
            } catch (JSONException x) {
                return fail(x.getMessage());
            }
        }

        /** GM_xmlhttpRequest：只走 http / https，结果交给页面里的 window[cb](序号, 响应, 错误)。 */
        void xhr(String id, int n, JSONObject d) {
            String out;
            try {
                URL u = new URL(d.getString("url"));
                // Only http and https URLs are fetched.
                if (!u.getProtocol().matches("https?")) throw new IOException("只支持 http 和 https");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestMethod(d.optString("method", "GET").toUpperCase(Locale.ROOT));
                JSONObject h = d.optJSONObject("headers");
                if (h != null) for (Iterator<String> i = h.keys(); i.hasNext(); ) { String k = i.next(); c.setRequestProperty(k, h.getString(k)); }
                // A body is sent only when data is present and not null.
                if (!d.isNull("data")) {
                    c.setDoOutput(true);
                    try (OutputStream os = c.getOutputStream()) { os.write(d.getString("data").getBytes(StandardCharsets.UTF_8)); }
                }
                int status = c.getResponseCode();
                StringBuilder hs = new StringBuilder();
                for (Map.Entry<String, List<String>> x : c.getHeaderFields().entrySet())
                    if (x.getKey() != null) for (String v : x.getValue()) hs.append(x.getKey()).append(": ").append(v).append("\r\n");
                String body;
                // Status 400 and above reads the error stream, which may be null.
                try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    // Response bodies are read up to 20 MiB.
                    body = in == null ? "" : ScriptStore.text(ScriptStore.readAll(in, 20 << 20));
                }
                // The response object is followed by ",null" so that it fills the callback's
                // response and error arguments. Failures produce null followed by the quoted
                // message.
                out = new JSONObject().put("status", status).put("statusText", c.getResponseMessage()).put("responseText", body)
                        .put("responseHeaders", hs.toString()).put("finalUrl", c.getURL().toString()) + ",null";
                c.disconnect();
            } catch (IOException | JSONException | RuntimeException x) {
                out = "null," + ScriptInjector.js(String.valueOf(x.getMessage()));
            }
            // Example: request 3 ends in if(window[cb])window[cb](3,{…},null), where cb is the
            // quoted callback name. The check skips pages where no such callback is defined.
            String f = "window[" + ScriptInjector.js(cb(id)) + "]", js = "if(" + f + ")" + f + "(" + n + "," + out + ")";
            // Evaluated on the main thread, and only while the tab still has a WebView.
            runOnUiThread(() -> { if (t.web != null) t.web.evaluateJavascript(js, null); });
        }
    }
}
