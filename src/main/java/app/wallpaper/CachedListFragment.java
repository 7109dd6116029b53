/*
 * Shows the wallpapers saved under the .nscache folder of the app's external files directory as a
 * three-column staggered grid, or a text view when none load. onCreateView binds the views, adds a
 * spacing decoration, makes fresh lists and calls loadCache; onResume does the same reload when
 * MainActivity.paused is set. loadCache works on a background thread. It reads each entry folder's
 * "s" file as a long timestamp, sorts the entries newest first, builds a WallpaperItem from each
 * folder's v.json, and posts the grid or empty-view switch to the UI thread.
 */
package app.wallpaper;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class CachedListFragment extends Fragment
{
    View rootView;

    TextView emptyView;

    RecyclerView recyclerView;

    /**
     * Items shown by the grid. Replaced with a new list before each reload, never cleared, because
     * loadCache fills the list it captured when it was called.
     */
    List<WallpaperItem> items;

    /**
     * One entry per cache folder whose "s" file parsed as a number. After sorting, each entry is
     * used to find that folder's v.json.
     */
    List<CacheEntry> cacheEntries;

    public void loadCache ()
    {
        // Taken while attached: getActivity gives null once the user has left the screen, and
        // onResume may swap in fresh lists while this scan still runs.
        final FragmentActivity activity = getActivity();
        final List<WallpaperItem> items = this.items;
        final List<CacheEntry> cacheEntries = this.cacheEntries;
        new Thread (new Runnable() {

            @Override
            public void run ()
            {
                // listFiles gives null when the folder is missing or cannot be listed, and the
                // loop condition then treats that as zero entries.
                final File[] fileArr = new File(myapp.getAppContext().getExternalFilesDir(null) + "/.nscache/").listFiles();

                for (int i = 0; fileArr != null && i < fileArr.length; i++)
                {
                    // Each child of .nscache is treated as an entry folder. A folder without an
                    // "s" file is skipped and never shown.
                    File f = new File (fileArr[i].getPath() + "/s");
                    if (!f.exists())
                        continue;
                    // Lines are joined with their newlines dropped, and Long.parseLong then needs
                    // the whole text to be a plain decimal number. Any failure, such as an
                    // unreadable file or text like "12a", is logged and skips only this entry.
                    StringBuffer content = new StringBuffer();
                    try
                    {
                        BufferedReader bufferedreader = new BufferedReader(new FileReader (f));
                        String line;
                        do
                        {
                            line = bufferedreader.readLine();
                            if (line == null)
                                break;
                            content.append (line);
                        }
                        while (true);
                        bufferedreader.close ();

                        cacheEntries.add(new CacheEntry (fileArr[i], Long.parseLong (content.toString())));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Newest entries first
                Collections.sort (cacheEntries,new Comparator<CacheEntry>() {
                    @Override
                    public int compare(CacheEntry lhs, CacheEntry rhs)
                    {
                        // Returns -1 when lhs has the larger time, so newer entries come first:
                        // times 200, 100, 300 sort to 300, 200, 100. Equal times keep their
                        // listing order because Collections.sort is stable.
                        return compareByModifiedTime(lhs ,rhs);
                    }

                    public int compareByModifiedTime(CacheEntry l, CacheEntry r) {
                        if (l.modifiedTime > r.modifiedTime) {
                            return -1;
                        } else if (l.modifiedTime < r.modifiedTime) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });

                // This second pass walks the sorted entries, so items come out newest first. An
                // entry whose v.json is missing or not valid JSON is dropped here, so items can
                // end up shorter than cacheEntries.
                for (int i = 0; i < cacheEntries.size(); i++)
                {
                    File f = new File (cacheEntries.get(i).file.getPath() + "/v.json");
                    StringBuffer content = new StringBuffer();
                    try
                    {
                        BufferedReader bufferedreader = new BufferedReader(new FileReader (f));
                        String line;
                        do
                        {
                            line = bufferedreader.readLine();
                            if (line == null)
                                break;
                            content.append (line);
                        }
                        while (true);
                        bufferedreader.close ();

                        JSONObject obj = new JSONObject (content.toString());
                        // A missing "v" defaults to 1 and a missing "name" to the text "null". The
                        // image path points at the "i" file inside the entry folder, and the other
                        // fields get fixed values because a cached entry has no remote path or
                        // size.
                        WallpaperItem item = new WallpaperItem
                                (
                                        true,
                                        obj.optInt("v", 1),
                                        obj.optString ("name", "null"),
                                        cacheEntries.get(i).file.getPath() + "/i",
                                        "null",
                                        "-1.00m",
                                        0,
                                        true
                                );
                        items.add(item);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // View changes must run on the main thread. The activity reference here is the one
                // captured before the worker thread started.
                activity.runOnUiThread(new Runnable ()
                {
                    @Override
                    public void run()
                    {
                        // With at least one item the grid replaces the empty view. The adapter
                        // gets the grid's current width and a column count of 3, which matches the
                        // three spans of the layout manager set next.
                        if (items.size() != 0)
                        {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            recyclerView.setAdapter (new ImageListAdapter(activity, items, recyclerView.getWidth(), 3));
                            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                        }
                        else
                        {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        }).start();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated (savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The new lists must be made before loadCache runs, so the new scan does not add to the
        // lists the current adapter is showing.
        if (MainActivity.paused)
        {
            items = new ArrayList<WallpaperItem>();
            cacheEntries = new ArrayList<CacheEntry>();
            loadCache();
        }
    }

    int dpToPx (float dp) {
        Resources r = getResources();
        // Scales by screen density and adds 0.5 so the truncating cast rounds to nearest: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, which is 5 px.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate (R.layout.cached_fragment_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById (R.id.recycler_view);

        emptyView = (TextView) rootView.findViewById (R.id.emptyview);

        // Added once for each created view, before any adapter is set. dpToPx(3) turns 3 dp into
        // pixels for the spacing.
        RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(3, dpToPx(3), true, getActivity(), 3);
        recyclerView.addItemDecoration (itemDecoration);

        // Both lists must exist before loadCache, which captures them for its worker thread.
        items = new ArrayList<WallpaperItem>();
        cacheEntries = new ArrayList<CacheEntry>();

        loadCache ();

        super.onActivityCreated (savedInstanceState);
        return rootView;
    }
}
