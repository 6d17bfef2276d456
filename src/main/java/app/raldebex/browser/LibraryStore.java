/*
 * Loads bookmarks and history from two JSON files in the app's private files directory when
 * constructed, and writes each back on request. Callers change the public bookmarks or history
 * objects and then call the matching save method; this class never saves by itself.
 */
package app.raldebex.browser;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class LibraryStore {
    final Library.Bookmarks bookmarks;
    final Library.History history;
    private final File bmFile;
    private final File hFile;
    private final Context app;

    LibraryStore(Context ctx) {
        app = ctx.getApplicationContext();
        bmFile = new File(ctx.getFilesDir(), "bookmarks.json");
        hFile = new File(ctx.getFilesDir(), "history.json");
        // A missing or unreadable file reaches fromJson as null, the same as an absent one.
        bookmarks = Library.Bookmarks.fromJson(read(bmFile));
        history = Library.History.fromJson(read(hFile));
    }

    void saveBookmarks() {
        write(bmFile, bookmarks.toJson());
    }

    void saveHistory() {
        write(hFile, history.toJson());
    }

    private static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // 先写临时文件并同步到磁盘，再替换目标文件；写不成时提示保存失败
    private void write(File f, String json) {
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        } catch (IOException e) {
            Toast.makeText(app, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // If rename cannot replace an existing file, the old file is deleted and the rename
        // retried, so a crash between the two leaves only the .tmp copy.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                Toast.makeText(app, "保存失败：" + f.getName(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
