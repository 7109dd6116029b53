/*
 * Exercises ylview and SetWallpaperActivity against files under the app's external files folder,
 * and ZipUtil on its own. A served zip must end up in .nscache/<name> with nothing left in
 * .nstemp, its d file must play, and the favourite button must toggle an s file. Other cases check
 * what closes the preview and what the timing dialog stores before it sends the ns.selfcore
 * action. The last part checks that SetWallpaperActivity stores the name and opens the
 * live-wallpaper picker.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import media.selfcore.SetWallpaperActivity;
import media.selfcore.Wallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preview, setting it as the wallpaper, and ZipUtil. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    Loopback server;
    Application app;
    File files;

    @Before
    public void setUp() throws Exception {
        server = new Loopback();
        app = RuntimeEnvironment.getApplication();
        files = app.getExternalFilesDir(null);
        // the folders HomeFragment makes at start
        new File(files, ".nstemp").mkdir();
        new File(files, ".nscache").mkdir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A zip of the given entries: name, content, name, content...; a name ending in / is a folder. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments come in name and content pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. ZipEntry treats a name ending in / as a folder.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes());
        }
        zip.close();
        return bytes.toByteArray();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    ylview start(String name, String path) {
        return Robolectric.buildActivity(ylview.class, new Intent(app, ylview.class).putExtra("name", name).putExtra("path", path)).setup().get();
    }

    @Test
    public void previewDownloadsUnzipsPlaysFavouritesAndGoesBack() throws Exception {
        server.on("/w.zip", 200, zip("d", "main", "t", "alt", "v.json", "{\"v\":1,\"name\":\"w\"}"));
        ylview activity = start("w", server.url("/w.zip"));
        Loopback.waitFor(() -> activity.ready);
        File dir = new File(files, ".nscache/w");
        assertEquals("main", read(new File(dir, "d")));
        assertEquals("alt", read(new File(dir, "t")));
        // The download's temporary folder must be gone after unzipping.
        assertFalse(new File(files, ".nstemp/w").exists());
        assertEquals(dir + "/d", shadowOf(activity.videoView).getVideoURIString());

        activity.favoriteButton.performClick();
        // The first click writes s with a positive number, the value FavouritesTest sorts by. The
        // second click deletes it.
        assertTrue(Long.parseLong(read(new File(dir, "s"))) > 0);
        activity.favoriteButton.performClick();
        assertFalse(new File(dir, "s").exists());
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewClosesOnEscapingNameFailedDownloadAndScreenOff() {
        // A name that climbs out of the cache must close the preview before any request is made.
        assertTrue(start("../w", server.url("/w.zip")).isFinishing());
        assertEquals(0, server.hits("/w.zip"));

        // No answer is set for /w.zip, so it gets a 404, and the preview must finish and show the
        // load-failed toast.
        ylview failed = start("w", server.url("/w.zip"));
        Loopback.waitFor(failed::isFinishing);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

        // With .nscache/w already present, the preview is expected to use it, so the "unused" path
        // is never fetched.
        new File(files, ".nscache/w").mkdir();
        ylview activity = start("w", "unused");
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timingChoiceStoresModeThenSetsWallpaper() {
        new File(files, ".nscache/w").mkdir();
        SharedPreferences prefs = app.getSharedPreferences("yyc", Context.MODE_PRIVATE);
        // Each row pairs a dialog button with the value expected under "dhbfsj": positive stores 0
        // and negative stores 1.
        int[][] choices = {{DialogInterface.BUTTON_POSITIVE, 0}, {DialogInterface.BUTTON_NEGATIVE, 1}};
        for (int[] choice : choices) {
            // Set before each pass, and expected to be false once the choice is made.
            prefs.edit().putBoolean("fset", true).commit();
            ylview activity = start("w", "unused");
            Loopback.waitFor(() -> activity.ready);
            activity.timingLayout.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(choice[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(choice[1], prefs.getInt("dhbfsj", -1));
            assertFalse(prefs.getBoolean("fset", true));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("ns.selfcore", intent.getAction());
            assertEquals("w", intent.getStringExtra("name"));
            assertTrue(activity.isFinishing());
        }

        // fset is now false and the old dialog is forgotten, so this tap must send the intent
        // without showing any dialog.
        ShadowDialog.reset();
        ylview activity = start("w", "unused");
        Loopback.waitFor(() -> activity.ready);
        activity.timingLayout.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The ns.selfcore action must resolve to SetWallpaperActivity.
        assertEquals(SetWallpaperActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // Built from the intent ylview sent, so its name extra is "w".
        SetWallpaperActivity set = Robolectric.buildActivity(SetWallpaperActivity.class, intent).create().get();
        assertEquals("w", prefs.getString("name", null));
        Intent picker = shadowOf(set).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(app, Wallpaper.class), picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(set.isFinishing());
    }

    @Test
    public void unzipMakesNestedFolders() throws Exception {
        File zipFile = new File(files, "n.zip");
        FileOutputStream out = new FileOutputStream(zipFile);
        // a/b/c has no folder entries for a or a/b, e/ is an empty folder entry, and f sits at the
        // top level.
        out.write(zip("a/b/c", "deep", "e/", "", "f", "top"));
        out.close();
        ZipUtil.unzip(zipFile.getPath(), files + "/n/");
        assertEquals("deep", read(new File(files, "n/a/b/c")));
        assertTrue(new File(files, "n/e").isDirectory());
        assertEquals("top", read(new File(files, "n/f")));
    }
}
