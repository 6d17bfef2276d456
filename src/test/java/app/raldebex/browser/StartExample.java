package app.raldebex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric hosts the real MainActivity, the text of -Dtext is typed
 * into the address bar and Enter pressed; the screen's state is printed and the window saved as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.address.requestFocus();
        a.address.setText(System.getProperty("text", "example.com"));
        a.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.Tab t = a.tabs.active();
        System.out.println("标签数: " + a.tabs.size());
        System.out.println("当前地址: " + t.url);
        System.out.println("标题: " + t.title);
        System.out.println("拦截徽章: " + a.badge.getText());
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("截图: target/screen.png");
    }
}
