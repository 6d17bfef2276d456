/*
 * Runs when an AlertDialog is shown, forwarding the activity, dialog, endpoint, key and model
 * fields and runnable captured at construction, plus the shown dialog interface, to a static
 * MainActivity method.
 */
package app.raldebex.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText endpointText;
    public final EditText keyText;
    public final EditText modelText;
    public final Runnable runnable;

    public DialogShowListener(MainActivity activity, AlertDialog dialog, EditText endpointText, EditText keyText, EditText modelText, Runnable runnable) {
        this.activity = activity;
        this.dialog = dialog;
        this.endpointText = endpointText;
        this.keyText = keyText;
        this.modelText = modelText;
        this.runnable = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Called on each show, so showing the dialog again repeats the forwarding.
        MainActivity.onAiSettingsShown(this.activity, this.dialog, this.endpointText, this.keyText, this.modelText, this.runnable, dialogInterface);
    }
}
