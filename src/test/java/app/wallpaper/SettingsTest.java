/*
 * Checks setview, scview and helpview by their effects: values written to the "yyc" shared
 * preferences, intents started, dialogs and snackbars shown, a system setting written and
 * broadcast receivers registered or removed. Each test builds a fresh activity through Robolectric
 * and drives it by clicking its views and dialog buttons. It idles the main looper so that posted
 * work has run before it asserts.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings, scview and helpview. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    /**
     * The "yyc" preferences file, read after clicks to see what setview stored.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("yyc", Context.MODE_PRIVATE);
    }

    /**
     * Confirms whichever alert dialog was shown last, then idles the main looper so the button's
     * handler and anything it posts have finished before the caller asserts.
     */
    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timingWallpaperPickerDonateAndAds() {
        setview activity = Robolectric.buildActivity(setview.class).setup().get();
        assertEquals("每次返回桌面", activity.displayModeText.getText().toString());
        activity.displayModeLayout.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Reading with -1 as the default makes the assert fail if nothing was stored, and choosing
        // item 0 both stores 0 and relabels the row.
        assertEquals(0, prefs.getInt("dhbfsj", -1));
        assertEquals("每次点亮屏幕", activity.displayModeText.getText().toString());

        activity.liveWallpaperLayout.performClick();
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(activity).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // second click takes the error path and shows the snackbar read below.
        shadowOf(app).checkActivities(true);
        activity.liveWallpaperLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("安卓动态壁纸组件丢失", snackbar.getText().toString());

        activity.donateLayout.performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(helpview.class.getName(), donate.getComponent().getClassName());
        assertEquals("捐赠与支持", donate.getStringExtra("name"));
        assertEquals("http://donate.example/jz.html", donate.getStringExtra("uri"));

        activity.adLayout.performClick();
        clickPositive();
        // Each confirmed click flips isad, and each default is the opposite of the expected value
        // so neither assert can pass on a missing key.
        assertFalse(prefs.getBoolean("isad", true));
        activity.adLayout.performClick();
        clickPositive();
        assertTrue(prefs.getBoolean("isad", false));
    }

    @Test
    public void lockScreenRowNeedsTheThemeManager() {
        // This activity is built before the component below is registered with the package
        // manager, so its row starts disabled.
        assertFalse(Robolectric.buildActivity(setview.class).setup().get().lockScreenLayout.isEnabled());

        // Registering this activity component is what enables the row in the next freshly built
        // setview.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.thememanager", "com.android.thememanager.activity.VideoDetailActivity"));
        setview activity = Robolectric.buildActivity(setview.class).setup().get();
        assertTrue(activity.lockScreenLayout.isEnabled());
        activity.lockScreenLayout.performClick();
        clickPositive();
        assertEquals("com.android.thememanager.theme_lock_live_wallpaper",
                Settings.System.getString(app.getContentResolver(), "lock_wallpaper_provider_authority"));
    }

    @Test
    public void scviewClosesOnItsItemAndOnScreenOff() {
        ActivityController<scview> controller = Robolectric.buildActivity(scview.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        assertEquals("删除", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(controller.get().isFinishing());
        // once destroyed, it leaves no screen receiver behind
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());

        // A second instance that is never clicked finishes on the screen-off broadcast alone, once
        // the looper delivers it.
        scview other = Robolectric.buildActivity(scview.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void helpviewShowsThePageTitledByName() {
        Intent intent = new Intent(app, helpview.class).putExtra("name", "帮助").putExtra("uri", "http://h/help.html");
        helpview activity = Robolectric.buildActivity(helpview.class, intent).setup().get();
        assertEquals("帮助", activity.getTitle().toString());
        // The WebView is the first child of the content frame, and its shadow records the URL
        // taken from the uri extra.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://h/help.html", shadowOf(page).getLastLoadedUrl());
    }
}
