/*
 * Hosts the two top-level fragments in android.R.id.content and switches between them by hiding
 * one and showing the other, while the menu's third item opens setview. Static fields publish the
 * server address, the window's decor view and a paused flag for other classes to read. On a fresh
 * start both fragments are added and then the favourites are hidden. After recreation the fragment
 * manager restores both fragments, so they are only looked up again by tag.
 */
package app.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The launcher: the home tabs, the favourites beside them (hidden), and a menu to switch between
 * them or open the settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned from the server_url string resource on every onCreate. Loopback overwrites it after
     * create() to point the app at a local server.
     */
    public static String serverUrl;

    // the parent of HomeFragment's Snackbar
    public static View decorView;

    // set once this screen has been left; CachedListFragment then rescans on its return
    public static boolean paused = false;

    HomeFragment homeFragment;
    CachedListFragment cachedListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverUrl = getString(R.string.server_url);
        decorView = getWindow().getDecorView();

        FragmentManager fm = getSupportFragmentManager();
        // The fragment manager has already restored both fragments with their hidden state. Adding
        // new ones here would stack duplicates over them.
        if (savedInstanceState != null) {
            homeFragment = (HomeFragment) fm.findFragmentByTag("home");
            cachedListFragment = (CachedListFragment) fm.findFragmentByTag("cached");
            return;
        }
        homeFragment = new HomeFragment();
        cachedListFragment = new CachedListFragment();
        // HomeFragment first: its onCreateView creates the .nscache folder that CachedListFragment
        // lists. The hide goes in a transaction of its own, as a hide in the same one would create
        // CachedListFragment's view before HomeFragment's.
        fm.beginTransaction()
                .add(android.R.id.content, homeFragment, "home")
                .add(android.R.id.content, cachedListFragment, "cached")
                .commit();
        fm.beginTransaction().hide(cachedListFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "首页");
        menu.add(0, 1, 1, "收藏");
        menu.add(0, 2, 2, "设置");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match onCreateOptionsMenu: 0 shows the home tabs, 1 shows the favourites and 2
        // opens setview.
        if (item.getItemId() == 2) {
            startActivity(new Intent(this, setview.class));
        } else {
            // Both fragments stay added and only their visibility changes, so each keeps its view
            // state. For example, id 1 hides homeFragment and shows cachedListFragment.
            boolean home = item.getItemId() == 0;
            getSupportFragmentManager().beginTransaction()
                    .hide(home ? cachedListFragment : homeFragment)
                    .show(home ? homeFragment : cachedListFragment)
                    .commit();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set on every pause. This class never clears it.
        paused = true;
    }
}
