/*
 * Exercises the live wallpaper engine: which clip in the .nscache folder under external files it
 * plays as visibility, screen state, the dhbfsj mode and screen shape change, and how it scales
 * video to fill the surface. It also checks the order in which ScreenStateMonitor reports screen
 * events. setUp registers media info for each clip path and stores the folder name in the "yyc"
 * preferences. engine() then builds an engine that is ready to play, and playing() reads back
 * which clip its player holds.
 */
package media.selfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;

import app.wallpaper.ScreenStateMonitor;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The live wallpaper's engine, its crop, and ScreenStateMonitor. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * These are the clip file names the engine may pick, and a tall screen takes the "18" pair.
     */
    static final String[] CLIPS = {"d", "t", "d18", "t18"};
    Application app;
    File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The last path element matches the "name" value stored at the end of setUp.
        dir = new File(app.getExternalFilesDir(null), ".nscache/w");
        dir.mkdirs();
        for (String clip : CLIPS) {
            // Registering empty media info for each path lets the shadow player accept these data
            // sources, although setUp creates no files for them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/" + clip), new ShadowMediaPlayer.MediaInfo());
        }
        app.getSharedPreferences("yyc", Context.MODE_PRIVATE).edit().putString("name", "w").commit();
    }

    /** Does the host's part: creates the service and its engine, and stands in for GL's ready. */
    Wallpaper.VideoEngine engine() {
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        Wallpaper.VideoEngine engine = (Wallpaper.VideoEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.glView.renderer.surfaceTexture = new SurfaceTexture(0);
        engine.glView.readyCallback.onReady();
        return engine;
    }

    String playing(Wallpaper.VideoEngine engine) {
        // Every clip must play muted, so each lookup also checks that the left volume is zero.
        assertEquals(0f, shadowOf(engine.mediaPlayer).getLeftVolume(), 0f);
        for (String clip : CLIPS) {
            // Maps the player's current data source back to a clip name, and null means none of
            // the four.
            if (DataSource.toDataSource(dir + "/" + clip).equals(shadowOf(engine.mediaPlayer).getDataSource())) {
                return clip;
            }
        }
        return null;
    }

    @Test
    public void hiddenInModeOnePlaysTheAlternate() {
        Wallpaper.VideoEngine engine = engine();
        // With no dhbfsj stored, hiding the engine switches it from d to t, and showing it again
        // switches it back.
        assertEquals("d", playing(engine));
        engine.onVisibilityChanged(false);
        assertEquals("t", playing(engine));
        engine.onVisibilityChanged(true);
        assertEquals("d", playing(engine));
    }

    @Test
    public void screenOffInModeZeroPlaysTheAlternate() {
        app.getSharedPreferences("yyc", Context.MODE_PRIVATE).edit().putInt("dhbfsj", 0).commit();
        Wallpaper.VideoEngine engine = engine();
        // In mode 0, losing visibility alone keeps d, and only the screen-off broadcast switches
        // it to t.
        engine.onVisibilityChanged(false);
        assertEquals("d", playing(engine));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t", playing(engine));
        // a destroyed engine hears the screen no more
        engine.onDestroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(engine.mediaPlayer);
    }

    @Test
    public void tallScreenPlaysThe18Clips() throws Exception {
        // w360dp-h760dp gives a height-to-width ratio of about 2.11, and with d18 present on disk
        // the engine picks the 18 clips for both states.
        RuntimeEnvironment.setQualifiers("w360dp-h760dp");
        new File(dir, "d18").createNewFile();
        Wallpaper.VideoEngine engine = engine();
        assertEquals("d18", playing(engine));
        engine.onVisibilityChanged(false);
        assertEquals("t18", playing(engine));
    }

    @Test
    public void cropFillsTheSurface() {
        Wallpaper.VideoEngine engine = engine();
        // a wider video fills the height and spills left and right
        engine.videoWidth = 1920;
        engine.videoHeight = 1080;
        // surfaceChanged gets width 1080 and height 1920, so the video aspect 1920/1080 ≈ 1.778
        // divided by the surface aspect 0.5625 gives scaleX 3.1605.
        engine.surfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        assertEquals(3.1605f, engine.scaleX, 0.001f);
        assertEquals(1f, engine.scaleY, 0.001f);
        // a taller video fills the width and spills top and bottom
        engine.videoWidth = 1080;
        engine.videoHeight = 2400;
        // Here the surface aspect 0.5625 divided by the video aspect 1080/2400 = 0.45 gives scaleY
        // 1.25.
        engine.surfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        assertEquals(1f, engine.scaleX, 0.001f);
        assertEquals(1.25f, engine.scaleY, 0.001f);
    }

    static ScreenStateMonitor.ScreenStateListener recorder(StringBuilder events) {
        // Records each callback as a word, so the whole sequence can be compared as one string.
        return new ScreenStateMonitor.ScreenStateListener() {
            public void onScreenOn() {
                events.append("on ");
            }

            public void onScreenOff() {
                events.append("off ");
            }

            public void onUserPresent() {
                events.append("present ");
            }
        };
    }

    @Test
    public void screenMonitorReportsTheStateThenEachBroadcast() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        StringBuilder offAtStart = new StringBuilder(), onAtStart = new StringBuilder();
        shadowOf(power).setIsScreenOn(false);
        // start reports the current screen state at once from PowerManager, before any broadcast
        // arrives.
        new ScreenStateMonitor(app).start(recorder(offAtStart));
        assertEquals("off ", offAtStart.toString());
        shadowOf(power).setIsScreenOn(true);
        new ScreenStateMonitor(app).start(recorder(onAtStart));
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The leading "on" is the state at start, and the rest follow the broadcasts in send order
        // once the looper delivers them.
        assertEquals("on off on present ", onAtStart.toString());
    }
}
