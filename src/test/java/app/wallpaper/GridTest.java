/*
 * Drives ItemGridFragment through a Loopback server placed behind the integrity check. It covers
 * which list entries are kept and their defaults, the retry state after a failed list, thumbnail
 * caching, surviving the activity's destruction mid-request, what a tap opens for each mode, and
 * GridSpacingDecoration's offsets. startGrid and grid are static so DownloadTest can reuse them.
 * Thumbnails are expected in .cache under the external files folder, named by the image URL with
 * every slash replaced by a percent sign and ".cache" appended.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The category grid, thumbnails, taps by mode, and GridSpacingDecoration. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    Loopback server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.behindCheck();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ItemGridFragment grid(MainActivity activity) {
        // Finds the fragment by type rather than by tag. It returns null until the fragment is
        // added, which is why callers wait on it.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemGridFragment) {
                return (ItemGridFragment) fragment;
            }
        }
        return null;
    }

    /** Starts the app with the list, and waits for the grid's adapter. */
    static MainActivity startGrid(Loopback server, String list) {
        server.on("/list.json", 200, list);
        MainActivity activity = server.startMain();
        Loopback.waitFor(() -> grid(activity) != null && grid(activity).recyclerView.getAdapter() != null);
        return activity;
    }

    static String item(String name, String fields) {
        return "{\"name\":\"" + name + "\",\"path\":\"http://h/" + name + "\",\"ipath\":\"http://h/i\"" + fields + "}";
    }

    @Test
    public void gridKeepsVersionOneItems() {
        // "one" has v 1 and every field, "bare" has none, and "two" has v 2. The expected count of
        // 2 means an entry with v 2 is dropped while a missing v is kept.
        RecyclerView recycler = grid(startGrid(server, "{\"wdata\":[" + item("one", ",\"v\":1,\"size\":\"1.5m\",\"mode\":2,\"showtitle\":false")
                + "," + item("bare", "") + "," + item("two", ",\"v\":2") + "]}")).recyclerView;
        ImageListAdapter adapter = (ImageListAdapter) recycler.getAdapter();
        assertEquals(2, adapter.getItemCount());
        WallpaperItem one = adapter.items.get(0), bare = adapter.items.get(1);
        assertEquals("one", one.getName());
        assertEquals("1.5m", one.getSize());
        assertEquals(2, one.mode);
        assertFalse(one.showTitle);
        assertEquals("bare", bare.getName());
        // Defaults for an entry with no optional fields: size "-1.00m", mode 0, showTitle true and
        // pinned false.
        assertEquals("-1.00m", bare.getSize());
        assertEquals(0, bare.mode);
        assertTrue(bare.showTitle);
        assertFalse(bare.pinned);
    }

    @Test
    public void failedListOffersRetry() {
        // a status other than 200, then a body without "wdata"
        for (Object[] answer : new Object[][] {{500, ""}, {200, "{}"}}) {
            // on() replaces the /list.json answer before each start, so one server serves both
            // failures in turn.
            server.on("/list.json", (Integer) answer[0], answer[1]);
            MainActivity activity = server.startMain();
            // The failed state is the same for both answers: retry shown, progress hidden and no
            // adapter.
            Loopback.waitFor(() -> grid(activity) != null && grid(activity).retryButton.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, grid(activity).progressBar.getVisibility());
            assertNull(grid(activity).recyclerView.getAdapter());
        }
    }

    @Test
    public void thumbnailIsFetchedOnceThenReadFromCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the thumbnail decodes into a BitmapDrawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.on("/t.png", 200, png.toByteArray());
        String ipath = server.url("/t.png");
        MainActivity activity = startGrid(server, "{\"wdata\":[{\"name\":\"t\",\"ipath\":\"" + ipath + "\"}]}");
        File cached = new File(activity.getExternalFilesDir(null) + "/.cache/" + ipath.replaceAll("/", "%") + ".cache");
        Loopback.waitFor(cached::exists);
        assertEquals(1, server.hits("/t.png"));

        ImageListAdapter adapter = (ImageListAdapter) grid(activity).recyclerView.getAdapter();
        // Binding the same item again must read the cache file, so the hit count stays at 1.
        load(adapter, adapter.items.get(0));
        assertEquals(1, server.hits("/t.png"));

        File local = new File(activity.getExternalFilesDir(null), "i");
        FileOutputStream out = new FileOutputStream(local);
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, small);
        out.write(small.toByteArray());
        out.close();
        // The pinned item's image is a local 2x2 PNG. load succeeding shows it is read from disk
        // without any request.
        WallpaperItem pinned = new WallpaperItem(true, 1, "p", local.getPath(), "null", "-1.00m", 0, true);
        load(adapter, pinned);

        // a view bound again while its download runs keeps its later item's image
        server.on("/slow.png", 200, png.toByteArray());
        // With hold locked, the /slow.png handler counts the hit and then blocks. That keeps the
        // first bind's download in flight while the same ImageView is rebound to the pinned item.
        server.held = "/slow.png";
        server.hold.lock();
        ImageView image = new ImageView(activity);
        adapter.loadImage(image, new ImageView(activity), new TextView(activity), new TextView(activity),
                new WallpaperItem(false, 1, "s", server.url("/slow.png"), "null", "-1.00m", 0, true), 0);
        Loopback.waitFor(() -> server.hits("/slow.png") == 1);
        adapter.loadImage(image, new ImageView(activity), new TextView(activity), new TextView(activity), pinned, 0);
        Loopback.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        server.hold.unlock();
        File slow = new File(activity.getExternalFilesDir(null) + "/.cache/" + server.url("/slow.png").replaceAll("/", "%") + ".cache");
        Loopback.waitFor(slow::exists);
        // The view still shows the 2-pixel-wide pinned bitmap after the 4-pixel slow image is
        // cached. A late download must not overwrite a view that has since been rebound.
        assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** Binds the item to new views and waits for its image. */
    static void load(ImageListAdapter adapter, WallpaperItem item) {
        // Only this image and the title are checked. The other ImageView and TextView passed to
        // loadImage are throwaways.
        ImageView image = new ImageView(adapter.activity);
        TextView title = new TextView(adapter.activity);
        adapter.loadImage(image, new ImageView(adapter.activity), title, new TextView(adapter.activity), item, 0);
        Loopback.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(item.getName(), title.getText().toString());
    }

    @Test
    public void leavingWhileLoadingLetsTheIndexAndListEnd() {
        server.on("/list.json", 200, "{\"wdata\":[]}");
        // The index request blocks in the handler. It is counted first, so the wait below shows it
        // is in flight when the activity is destroyed.
        server.held = "/index.json";
        server.hold.lock();
        ActivityController<MainActivity> home = server.main();
        HomeFragment homeFragment = (HomeFragment) home.get().getSupportFragmentManager().findFragmentByTag("home");
        Loopback.waitFor(() -> server.hits("/index.json") == 1);
        home.pause().stop().destroy();
        server.hold.unlock();
        // Once released, the request must still complete and give the pager an adapter, even
        // though its activity is gone.
        Loopback.waitFor(() -> homeFragment.viewPager.getAdapter() != null);

        // The same sequence is repeated for the grid's list request.
        server.held = "/list.json";
        server.hold.lock();
        ActivityController<MainActivity> tab = server.main();
        Loopback.waitFor(() -> server.hits("/list.json") == 1);
        ItemGridFragment grid = grid(tab.get());
        tab.pause().stop().destroy();
        server.hold.unlock();
        Loopback.waitFor(() -> grid.recyclerView.getAdapter() != null);
    }

    @Test
    public void tapOpensByMode() {
        // Mode 0 (the default) is expected to open ylview with name and path, mode 2 helpview with
        // the path as "uri", and mode 3 an ACTION_VIEW of the path.
        MainActivity activity = startGrid(server, "{\"wdata\":[" + item("zero", "") + "," + item("page", ",\"mode\":2") + ","
                + item("link", ",\"mode\":3") + "]}");
        RecyclerView recycler = grid(activity).recyclerView;
        Loopback.waitFor(() -> recycler.findViewHolderForAdapterPosition(2) != null);

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ylview.class.getName(), intent.getComponent().getClassName());
        assertEquals("zero", intent.getStringExtra("name"));
        assertEquals("http://h/zero", intent.getStringExtra("path"));

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(helpview.class.getName(), intent.getComponent().getClassName());
        assertEquals("page", intent.getStringExtra("name"));
        assertEquals("http://h/page", intent.getStringExtra("uri"));

        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://h/link", intent.getDataString());

        // With checkActivities on, an intent that no activity resolves is refused. The link tap
        // then starts nothing and must show the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("找不到可以打开的应用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spacingPerColumnAndFirstRow() {
        MainActivity activity = server.startMain();
        int[] position = new int[1];
        // Returns whatever position the array holds, so the decoration can be asked about any
        // position without an adapter.
        RecyclerView parent = new RecyclerView(activity) {
            @Override
            public int getChildAdapterPosition(View child) {
                return position[0];
            }
        };
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 3 dp and 39 dp to pixels, rounded to nearest. At density 1.5, for example, edge
        // is 5 and top is 59.
        int edge = (int) (3 * density + 0.5f), top = (int) (39 * density + 0.5f);
        GridSpacingDecoration decoration = new GridSpacingDecoration(3, 30, true, activity, 39);
        // 3 columns with spacing 30: left and right offsets are 30/10, 20/20 and 10/30 by column,
        // so each gap between columns sums to 30. The outer sides add edge. Only the first row
        // (positions 0–2) gets a top offset, made of the spacing plus the 39 dp top. Position 3
        // starts the second row with top 0. The bottom offset is always 30.
        int[][] expected = {{30 + edge, 30 + top, 10, 30}, {20, 30 + top, 20, 30}, {10, 30 + top, 30 + edge, 30}, {30 + edge, 0, 10, 30}};
        for (int i = 0; i < expected.length; i++) {
            position[0] = i;
            Rect rect = new Rect();
            decoration.getItemOffsets(rect, new View(activity), parent, new RecyclerView.State());
            assertEquals("position " + i, new Rect(expected[i][0], expected[i][1], expected[i][2], expected[i][3]), rect);
        }
    }
}
