/*
 * Dialog click listener that forwards the activity, list, spinner, bookmark, flag, two edit fields
 * and runnable captured at construction, followed by the clicked dialog and button index, to a
 * static MainActivity method.
 */
package app.raldebex.browser;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class BookmarkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * Raw List: no element type is checked here.
     */
    public final List list;
    public final Spinner spinner;
    public final Library.Bookmark bookmark;
    public final boolean flag;
    public final EditText firstText;
    public final EditText secondText;
    public final Runnable runnable;

    public BookmarkClickListener(MainActivity activity, List list, Spinner spinner, Library.Bookmark bookmark, boolean flag, EditText firstText, EditText secondText, Runnable runnable) {
        this.activity = activity;
        this.list = list;
        this.spinner = spinner;
        this.bookmark = bookmark;
        this.flag = flag;
        this.firstText = firstText;
        this.secondText = secondText;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // i is the platform's which argument: a button constant or the chosen item's position.
        MainActivity.saveBookmark(this.activity, this.list, this.spinner, this.bookmark, this.flag, this.firstText, this.secondText, this.runnable, dialogInterface, i);
    }
}
