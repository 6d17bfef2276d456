/*
 * Receives a string result from a WebView value callback and passes it, last, to a static
 * MainActivity method along with the activity, cancel flag, WebView, tab, dialog, rule, site, url
 * and two further strings captured at construction; it holds no logic of its own.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class AiRuleValueCallback implements ValueCallback<String> {
    public final MainActivity activity;
    /**
     * The array reference is stored, not copied, so the handler and its creator see each other's
     * writes to it.
     */
    public final boolean[] cancelled;
    public final WebView webView;
    public final MainActivity.Tab tab;
    public final AlertDialog dialog;
    public final AiRule rule;
    public final String site;
    public final String url;
    public final String third;
    public final String fourth;

    public AiRuleValueCallback(MainActivity activity, boolean[] cancelled, WebView webView, MainActivity.Tab tab, AlertDialog dialog, AiRule rule, String site, String url, String third, String fourth) {
        this.activity = activity;
        this.cancelled = cancelled;
        this.webView = webView;
        this.tab = tab;
        this.dialog = dialog;
        this.rule = rule;
        this.site = site;
        this.url = url;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onReceiveValue(String value) {
        MainActivity.onPageDumped(this.activity, this.cancelled, this.webView, this.tab, this.dialog, this.rule, this.site, this.url, this.third, this.fourth, value);
    }
}
