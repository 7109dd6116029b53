/*
 * Writes favourite folders under .nscache in the external files folder and checks how the
 * favourites fragment lists them. Only folders with a numeric s file show, ordered by that number
 * with the highest first. A pause followed by a resume rescans the folder. The empty case deletes
 * the whole cache and expects the empty view in place of the grid. setUp clears the two static
 * flags so values left by an earlier test cannot change these.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The favourites grid. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    Loopback server;
    File cache;

    @Before
    public void setUp() throws Exception {
        myapp.integrityFailed = false;
        MainActivity.paused = false;
        server = new Loopback();
        cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".nscache");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A cache folder as ylview leaves it: s (when given), v.json and i. */
    void folder(String name, String s) throws Exception {
        new File(cache, name).mkdirs();
        // Each row is a file name and its content. A null content skips that file, so
        // folder("none", null) has no s.
        String[][] files = {{"s", s}, {"v.json", "{\"v\":1,\"name\":\"" + name + "\"}"}, {"i", "image"}};
        for (String[] file : files) {
            if (file[1] != null) {
                FileOutputStream out = new FileOutputStream(new File(cache, name + "/" + file[0]));
                out.write(file[1].getBytes());
                out.close();
            }
        }
    }

    static CachedListFragment favourites(MainActivity activity) {
        return (CachedListFragment) activity.getSupportFragmentManager().findFragmentByTag("cached");
    }

    /** Waits for the favourites grid to show count items, and gives their names. */
    static List<String> shown(MainActivity activity, int count) {
        List<String> names = new ArrayList<>();
        Loopback.waitFor(() -> favourites(activity).recyclerView.getAdapter() != null
                && favourites(activity).recyclerView.getAdapter().getItemCount() == count);
        // Reads the adapter's items field directly to get the names in display order.
        for (WallpaperItem item : ((ImageListAdapter) favourites(activity).recyclerView.getAdapter()).items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void favouritesNewestFirstAndRescannedOnReturn() throws Exception {
        // With a=1000, b=3000 and c=2000 the expected order is b, c, a. "none" has no s and "bad"
        // has a non-numeric s, so both are left out and the count is 3.
        folder("a", "1000");
        folder("b", "3000");
        folder("c", "2000");
        folder("none", null);
        folder("bad", "x");
        ActivityController<MainActivity> controller = server.main();
        assertEquals(List.of("b", "c", "a"), shown(controller.get(), 3));

        folder("d", "5000");
        // pause sets MainActivity.paused, and the resume is expected to rescan, putting d with
        // 5000 first.
        controller.pause().resume();
        assertEquals(List.of("d", "b", "c", "a"), shown(controller.get(), 4));
    }

    @Test
    public void noFavouritesShowsTheEmptyView() throws Exception {
        folder("a", "1000");
        ActivityController<MainActivity> controller = server.main();
        shown(controller.get(), 1);
        // the whole cache folder is gone by the next scan
        Files.walk(cache.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        controller.pause().resume();
        CachedListFragment favourites = favourites(controller.get());
        Loopback.waitFor(() -> favourites.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, favourites.recyclerView.getVisibility());
    }
}
