/*
 * Receives a string result from a WebView value callback and hands it, last, to a static
 * MainActivity method together with the activity, dialog, answer, tab, prompt and rule captured at
 * construction.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

public final class AiAnswerValueCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final AiRule.Answer answer;
    public final MainActivity.Tab tab;
    public final String prompt;
    public final AiRule rule;

    public AiAnswerValueCallback(MainActivity activity, AlertDialog dialog, AiRule.Answer answer, MainActivity.Tab tab, String prompt, AiRule rule) {
        this.activity = activity;
        this.dialog = dialog;
        this.answer = answer;
        this.tab = tab;
        this.prompt = prompt;
        this.rule = rule;
    }

    @Override
    public final void onReceiveValue(String value) {
        MainActivity.onAiRuleApplied(this.activity, this.dialog, this.answer, this.tab, this.prompt, this.rule, value);
    }
}
