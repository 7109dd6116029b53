/*
 * Steps the main looper in short slices and prints a flattened text dump of the visible views each
 * time it differs from the last one, then opens another screen from the menu and prints it once.
 */
package app.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (not a test): runs the real MainActivity in its host, Robolectric, against
 * the server named by its server_url setting (stubs/backend/serve), and prints the texts on its
 * screen each time they change, then those of the favourites screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = "";
        // the app loads on its own threads: run the main looper for ten seconds of its clock
        for (int i = 0; i < 500; i++) {
            // 500 passes of 20 ms give ten seconds of looper time, and the real sleep lets the
            // app's own threads progress meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            String now = texts(activity.getWindow().getDecorView());
            if (!now.equals(screen)) {
                screen = now;
                System.out.println("--- screen ---\n" + screen);
            }
        }
        // Selects the options menu item with id 1, and idling afterwards runs what the selection
        // posted.
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- 收藏 ---\n" + texts(activity.getWindow().getDecorView()));
    }

    static String texts(View view) {
        if (!view.isShown()) {
            return "";
        }
        // A TextView ends the descent and gives its text plus a newline, while a hidden view gives
        // nothing for itself or its subtree.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // The walk is depth-first in child order, and a view that is neither a TextView nor a
        // ViewGroup yields an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
