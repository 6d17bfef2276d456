package app.raldebex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void type(MainActivity a, String text) {
        a.address.requestFocus();
        a.address.setText(text);
        a.address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Dialog buttons post their click to the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(MainActivity a) {
        return shadowOf(a.tabs.active().web).getLastLoadedUrl();
    }

    @Test
    public void startsWithHomeAndRestoresSavedTabs() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(1, a.tabs.size());
        assertEquals(MainActivity.HOME, shadowOf(a.tabs.active().web).getLastLoadDataWithBaseURL().baseUrl);
        type(a, "example.com/a");
        a.openTab("https://example.org/", true);
        a.openTab("https://example.net/", false);
        c.pause().stop().destroy();
        MainActivity b = start();
        assertEquals(2, b.tabs.size());
        assertEquals("https://example.net/", loaded(b));
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "看看 https://example.com/x 吧");
        MainActivity s = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertEquals("https://example.com/x", loaded(s));
        MainActivity v = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v"))).setup().get();
        assertEquals("https://example.com/v", loaded(v));
    }

    @Test
    @Config(qualifiers = "w320dp")
    public void addressBarOpensUrlsSearchesAndAsksForHttp() {
        MainActivity a = start();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.address.getParent().getParent()).getChildAt(0);
        View menu = bar.getChildAt(bar.getChildCount() - 1);
        assertEquals("菜单", menu.getContentDescription());
        assertTrue(a.address.getWidth() > 0);
        assertTrue(menu.getRight() <= a.getWindow().getDecorView().getWidth());
        type(a, "example.com");
        assertEquals("https://example.com", loaded(a));
        assertEquals("", a.tabs.active().title);
        type(a, "猫 图片");
        assertEquals("https://duckduckgo.com/?q=%E7%8C%AB+%E5%9B%BE%E7%89%87", loaded(a));
        type(a, "http://example.com/plain");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/plain", loaded(a));
        a.prefs.edit().putInt("http_policy", Library.HTTP_ALLOW).apply();
        type(a, "http://example.com/ok");
        assertEquals("http://example.com/ok", loaded(a));
        a.lib.bookmarks.add("示例书签", "https://bookmarked.example/", 0, 1);
        a.address.requestFocus();
        a.address.setText("bookm");
        assertTrue(a.suggestions.isShowing());
        a.suggestions.performItemClick(0);
        assertEquals("https://bookmarked.example/", loaded(a));
    }

    @Test
    public void tabsOpenCloseSwitchAndChildWindows() {
        MainActivity a = start();
        MainActivity.Tab first = a.tabs.active();
        MainActivity.Tab priv = a.openTab("https://example.com/", true);
        assertTrue((priv.flags & Route.PRIVATE) != 0);
        assertFalse(a.tabs.serialize().contains("example.com"));
        a.switchTo(first);
        Message m = Message.obtain(new android.os.Handler(), 1, first.web.new WebViewTransport());
        shadowOf(first.web).getWebChromeClient().onCreateWindow(first.web, false, true, m);
        assertEquals(3, a.tabs.size());
        MainActivity.Tab child = a.tabs.active();
        assertEquals(1, a.tabs.indexOf(child));
        assertEquals(first.id, child.openerId);
        a.closeTab(child);
        assertEquals(2, a.tabs.size());
        a.closeTab(a.tabs.active());
        a.closeTab(a.tabs.active());
        assertEquals(1, a.tabs.size());
        assertEquals("1", a.tabCount.getText().toString());
    }

    @Test
    public void navigationButtonsAndPerTabModes() {
        MainActivity a = start();
        type(a, "example.com/1");
        WebView w = a.tabs.active().web;
        shadowOf(w).setCanGoBack(true);
        a.back.performClick();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        a.refresh.performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        a.toggleFlag(Route.DESKTOP);
        WebView desk = a.tabs.active().web;
        assertNotSame(w, desk);
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertEquals(MainActivity.DESKTOP_UA, desk.getSettings().getUserAgentString());
        assertEquals("https://example.com/1", shadowOf(desk).getLastLoadedUrl());
        a.toggleFlag(Route.NO_JS);
        assertFalse(a.tabs.active().web.getSettings().getJavaScriptEnabled());
        a.load(a.tabs.active(), null);
        assertNull(a.tabs.active().url);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void adBlockingBlocksCountsAndHidesPerSite() throws Exception {
        MainActivity a = start();
        a.adBlock.filter().add("||ads.example^");
        a.adBlock.filter().add("example.com##.banner");
        type(a, "example.com/page");
        MainActivity.Tab t = a.tabs.active();
        WebViewClient c = shadowOf(t.web).getWebViewClient();
        assertNotNull(c.shouldInterceptRequest(t.web, request("https://ads.example/x.js")));
        assertNull(c.shouldInterceptRequest(t.web, request("https://cdn.example/x.js")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", a.badge.getText().toString());
        c.onPageFinished(t.web, "https://example.com/page");
        assertTrue(shadowOf(t.web).getLastEvaluatedJavascript().contains(".banner"));
        a.toggleFlag(Route.NO_ADBLOCK);
        t = a.tabs.active();
        assertNull(shadowOf(t.web).getWebViewClient().shouldInterceptRequest(t.web, request("https://ads.example/x.js")));
        AdBlock.Sub sub = a.adBlock.add("列表", "https://lists.example/a.txt");
        int n = a.adBlock.subs().size();
        a.showSubscriptions();
        android.widget.ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
        l.getOnItemLongClickListener().onItemLongClick(l, null, n - 1, 0);
        assertEquals(n - 1, a.adBlock.subs().size());
        for (AdBlock.Sub x : a.adBlock.subs()) assertFalse(x.id.equals(sub.id));
    }

    @Test
    public void starSavesBookmarkAndVisitsGoToHistory() {
        MainActivity a = start();
        type(a, "example.com/b");
        MainActivity.Tab t = a.tabs.active();
        shadowOf(t.web).getWebViewClient().onPageFinished(t.web, "https://example.com/b");
        assertEquals("https://example.com/b", a.lib.history.search("").get(0).url);
        a.star.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new LibraryStore(a).bookmarks.isBookmarked("https://example.com/b"));
        java.io.File f = new java.io.File(a.getCacheDir(), "b.html");
        a.onActivityResult(MainActivity.EXPORT_BOOKMARKS, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("书签已导出", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        a.lib.bookmarks.remove(a.lib.bookmarks.byUrl("https://example.com/b").id);
        a.onActivityResult(MainActivity.IMPORT_BOOKMARKS, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(new LibraryStore(a).bookmarks.isBookmarked("https://example.com/b"));
    }

    @Test
    public void dataUrlDownloadIsSavedToTheDownloadFolder() {
        MainActivity a = start();
        a.download(a.tabs.active(), "data:text/plain;base64,aGk=", null, "text/plain");
        java.io.File[] files = a.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertEquals(2, files[0].length());
        assertTrue(files[0].getName().endsWith(".txt"));
    }

    /** Idles the main looper until the page gets a script other than the given one. */
    static void waitScript(WebView w, String old) throws InterruptedException {
        for (int i = 0; i < 300 && shadowOf(w).getLastEvaluatedJavascript().equals(old); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aiRuleIsGeneratedFromThePageAndSaved() throws Exception {
        MainActivity a = start();
        AiClient.Config c = new AiClient.Config();
        c.endpoint = Stub.url("/v1/chat/completions");
        c.key = "k";
        c.save(a);
        type(a, "news.example.com/a");
        MainActivity.Tab t = a.tabs.active();
        a.generateAiRule();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(t.web).getLastEvaluatedJavascriptCallback().onReceiveValue(Json.write(
                "elements:\ndiv#main\ndiv.ad-banner\nrequests:\nhttps://ads.tracker.example/x.js\nhttps://cdn.example/app.js"));
        waitScript(t.web, MainActivity.PAGE_DUMP);
        assertTrue(shadowOf(t.web).getLastEvaluatedJavascript().contains("ad-banner"));
        shadowOf(t.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        click(d, DialogInterface.BUTTON_POSITIVE);
        AiRule r = new AdBlock(a).aiRule("www.example.com");
        assertEquals("example.com", r.site);
        assertEquals(java.util.Arrays.asList("||ads.tracker.example^"), r.blockUrlPatterns);
        assertNotNull(shadowOf(t.web).getWebViewClient().shouldInterceptRequest(t.web, request("https://ads.tracker.example/y.js")));
        c.key = "";
        c.save(a);
        a.generateAiRule();
        assertEquals("AI 设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void userScriptInstallsFromUrlAndIsInjected() throws Exception {
        String url = Stub.url("/hi.user.js");
        java.nio.file.Files.write(new java.io.File(Stub.DIR, "hi.user.js").toPath(), ("// ==UserScript==\n// @name Hi\n"
                + "// @version 1\n// @match https://example.com/*\n// @grant GM_setValue\n// @grant GM_getValue\n// ==/UserScript==\nGM_setValue('n', 1);\n").getBytes("UTF-8"));
        MainActivity a = start();
        type(a, url);
        AlertDialog d = null;
        for (int i = 0; i < 200 && d == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); d = ShadowAlertDialog.getLatestAlertDialog(); }
        click(d, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 200 && a.scripts.all().isEmpty(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals("Hi", a.scripts.all().get(0).meta.name);
        type(a, "example.com/p");
        MainActivity.Tab t = a.tabs.active();
        shadowOf(t.web).getWebViewClient().onPageFinished(t.web, "https://example.com/p");
        assertTrue(shadowOf(t.web).getLastEvaluatedJavascript().contains("GM_setValue('n', 1);"));
        MainActivity.Bridge b = a.bridges.get(t.id);
        String id = a.scripts.all().get(0).id;
        assertEquals("{}", b.call(b.secret(id), id, "setValue", "[\"n\",\"1\"]"));
        assertEquals("{\"value\":1}", b.call(b.secret(id), id, "getValue", "[\"n\"]"));
        assertTrue(b.call("wrong", id, "getValue", "[\"n\"]").contains("error"));
    }
}
