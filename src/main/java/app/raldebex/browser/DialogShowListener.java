/*
 * Runs when an AlertDialog is shown, forwarding the activity, dialog, three edit fields and
 * runnable captured at construction, plus the shown dialog interface, to a static MainActivity
 * method.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText firstText;
    public final EditText secondText;
    public final EditText thirdText;
    public final Runnable runnable;

    public DialogShowListener(MainActivity activity, AlertDialog dialog, EditText firstText, EditText secondText, EditText thirdText, Runnable runnable) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.runnable = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Called on each show, so showing the dialog again repeats the forwarding.
        MainActivity.onAiSettingsShown(this.activity, this.dialog, this.firstText, this.secondText, this.thirdText, this.runnable, dialogInterface);
    }
}
