/*
 * Runnable that, when run, hands thirteen captured values to a static MainActivity method; which
 * thread it runs on depends on whoever posts or starts it.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.webkit.WebView;

public final class AiRequestRunnable implements Runnable {
    public final MainActivity activity;
    public final AiClient.Config config;
    public final String prompt;
    public final AiRule rule;
    /**
     * Two AiRule values of the same type are passed by position, so swapping them compiles without
     * complaint.
     */
    public final AiRule otherRule;
    public final String site;
    public final String url;
    public final String third;
    public final String fourth;
    public final boolean[] cancelled;
    public final AlertDialog dialog;
    public final MainActivity.Tab tab;
    public final WebView webView;

    public AiRequestRunnable(MainActivity activity, AiClient.Config config, String prompt, AiRule rule, AiRule otherRule, String site, String url, String third, String fourth, boolean[] cancelled, AlertDialog dialog, MainActivity.Tab tab, WebView webView) {
        this.activity = activity;
        this.config = config;
        this.prompt = prompt;
        this.rule = rule;
        this.otherRule = otherRule;
        this.site = site;
        this.url = url;
        this.third = third;
        this.fourth = fourth;
        this.cancelled = cancelled;
        this.dialog = dialog;
        this.tab = tab;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // Arguments follow constructor order exactly; four of them are String, so a reorder in
        // either place would not be caught by the compiler.
        MainActivity.requestAiRule(this.activity, this.config, this.prompt, this.rule, this.otherRule, this.site, this.url, this.third, this.fourth, this.cancelled, this.dialog, this.tab, this.webView);
    }
}
