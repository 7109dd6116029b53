/*
 * Has no UI: within one onCreate it stores the name, launches the picker and finishes.
 */
package media.selfcore;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles the action "ns.selfcore": stores the chosen wallpaper's name where Wallpaper reads it,
 * then opens the system's live-wallpaper picker for Wallpaper.
 */
public class SetWallpaperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commit writes synchronously, so the name is on disk before the picker starts.
        // MODE_MULTI_PROCESS makes readers in other processes reload the file rather than keep a
        // stale copy.
        getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).edit().putString("name", getIntent().getStringExtra("name")).commit();

        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, Wallpaper.class));
        startActivity(intent);
        finish();
    }
}
