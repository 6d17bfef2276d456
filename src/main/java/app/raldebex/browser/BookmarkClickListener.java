/*
 * Dialog click listener that forwards the activity, folder list, spinner, bookmark, new-bookmark
 * flag, title and url fields and runnable captured at construction, followed by the clicked dialog
 * and button index, to a static MainActivity method.
 */
package app.raldebex.browser;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class BookmarkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List<Library.Bookmark> folders;
    public final Spinner spinner;
    public final Library.Bookmark bookmark;
    public final boolean isNew;
    public final EditText titleText;
    public final EditText urlText;
    public final Runnable runnable;

    public BookmarkClickListener(MainActivity activity, List<Library.Bookmark> folders, Spinner spinner, Library.Bookmark bookmark, boolean isNew, EditText titleText, EditText urlText, Runnable runnable) {
        this.activity = activity;
        this.folders = folders;
        this.spinner = spinner;
        this.bookmark = bookmark;
        this.isNew = isNew;
        this.titleText = titleText;
        this.urlText = urlText;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.saveBookmark(this.activity, this.folders, this.spinner, this.bookmark, this.isNew, this.titleText, this.urlText, this.runnable, dialogInterface, which);
    }
}
