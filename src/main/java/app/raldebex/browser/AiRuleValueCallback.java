/*
 * Receives a string result from a WebView value callback and passes it, last, to a static
 * MainActivity method along with the activity, flag array, WebView, tab, dialog, rule and four
 * strings captured at construction; it holds no logic of its own.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class AiRuleValueCallback implements ValueCallback {
    public final MainActivity activity;
    /**
     * The array reference is stored, not copied, so the handler and its creator see each other's
     * writes to it.
     */
    public final boolean[] flags;
    public final WebView webView;
    public final MainActivity.Tab tab;
    public final AlertDialog dialog;
    public final AiRule rule;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public AiRuleValueCallback(MainActivity activity, boolean[] flags, WebView webView, MainActivity.Tab tab, AlertDialog dialog, AiRule rule, String first, String second, String third, String fourth) {
        this.activity = activity;
        this.flags = flags;
        this.webView = webView;
        this.tab = tab;
        this.dialog = dialog;
        this.rule = rule;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The cast throws ClassCastException if a non-String value arrives.
        MainActivity.onPageDumped(this.activity, this.flags, this.webView, this.tab, this.dialog, this.rule, this.first, this.second, this.third, this.fourth, (String) obj);
    }
}
