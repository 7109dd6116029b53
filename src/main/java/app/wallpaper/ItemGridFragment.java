/*
 * Shows one tab of wallpapers. It downloads the JSON list at the URL passed in the "path" argument
 * and shows the entries as a three-column staggered grid, with a progress bar while loading and a
 * retry button on failure. onCreateView binds the views, reads the URL, makes the item list and
 * calls loadItems. loadItems fetches the list on a background thread, lets parseItems append
 * WallpaperItem objects to items, and posts the grid setup to the UI thread. The retry button
 * hides itself, shows the progress bar and calls loadItems again.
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
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGridFragment extends Fragment
{
    View rootView;

    RecyclerView recyclerView;

    ProgressBar progressBar;

    Button retryButton;

    /**
     * Raw response text with newlines dropped, replaced on each load.
     */
    StringBuffer responseBody;

    /**
     * Created once per view in onCreateView. parseItems only appends to it, and the adapter
     * receives this same list.
     */
    List<WallpaperItem> items;

    String listUrl;

    public void parseItems (String jsonStr)
    {
        try
        {
            // If jsonStr is not valid JSON, this throws JSONException, which is caught at the end
            // with nothing added. loadItems still goes on to set the adapter.
            JSONObject obj = new JSONObject (jsonStr);
            // A missing "wdata" gives null, and arr.length() then throws NullPointerException
            // rather than JSONException. That escapes this method and is caught in loadItems,
            // which shows the retry button.
            JSONArray arr = obj.optJSONArray ("wdata");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject itemObj = arr.optJSONObject(i);
                // Keeps only entries whose "v" is 1 or absent, so an entry with v = 2 is skipped.
                // Missing fields fall back to "null" for name, ipath and path, "-1.00m" for size,
                // 0 for mode and true for showtitle.
                if (itemObj.optInt ("v", 1) == 1)
                {
                    WallpaperItem item = new WallpaperItem
                            (
                                    false,
                                    itemObj.optInt ("v", 1),
                                    itemObj.optString ("name", "null"),
                                    itemObj.optString ("ipath", "null"),
                                    itemObj.optString ("path", "null"),
                                    itemObj.optString ("size", "-1.00m"),
                                    itemObj.optInt ("mode", 0),
                                    itemObj.optBoolean ("showtitle", true)
                            );
                    items.add(item);
                }
            }
        } catch (JSONException ex) {
        }
    }

    public void loadItems ()
    {
        // Taken while attached: getActivity gives null once the user has left the tab.
        final FragmentActivity activity = getActivity();
        new Thread (new Runnable ()
        {
            @Override
            public void run ()
            {
                try
                {
                    // Waits 100 ms before the request. An interrupt just ends the wait early.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {}

                HttpURLConnection httpurlconnection = null;

                BufferedReader bufferedreader = null;

                try
                {
                    // listUrl is set from the arguments in onCreateView before the first call, and
                    // it is used unchanged as the request URL.
                    URL url = new URL(listUrl);
                    httpurlconnection = (HttpURLConnection) url.openConnection();
                    httpurlconnection.setRequestMethod("GET");
                    httpurlconnection.setReadTimeout (8000);
                    httpurlconnection.setConnectTimeout (8000);
                    int responseCode = httpurlconnection.getResponseCode();
                    // Any status other than 200 swaps the progress bar for the retry button and
                    // leaves items as they were.
                    if (responseCode != 200)
                    {
                        activity.runOnUiThread(new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                progressBar.setVisibility(View.GONE);
                                retryButton.setVisibility(View.VISIBLE);
                            }
                        });
                    } else
                    {
                        InputStream inputstream = httpurlconnection.getInputStream();
                        bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
                        responseBody = new StringBuffer ();
                        String line;
                        do
                        {
                            line = bufferedreader.readLine();
                            if (line == null)
                                break;
                            responseBody.append (line);
                        } while (true);

                        // Parsing finishes on this worker thread before the UI task below reads
                        // items.
                        parseItems(responseBody.toString());

                        activity.runOnUiThread(new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                progressBar.setVisibility(View.GONE);
                                // Each successful load makes a new adapter and layout manager. The
                                // adapter gets the grid's current width and a column count of 3,
                                // matching the three spans.
                                recyclerView.setAdapter (new ImageListAdapter(activity, items, recyclerView.getWidth(), 3));
                                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                            }
                        });
                    }
                } catch (Exception e)
                {
                    // Catches every failure, including a bad URL, a timeout or a missing "wdata"
                    // array. The exception is not logged.
                    activity.runOnUiThread(new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
                            progressBar.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
                finally
                {
                    if (bufferedreader != null)
                    {
                        try
                        {
                            bufferedreader.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (httpurlconnection != null)
                        httpurlconnection.disconnect();
                }
            }
        }).start();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated (savedInstanceState);
    }

    int dpToPx (float dp) {
        Resources r = getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate (R.layout.grid_fragment_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById (R.id.recycler_view);

        // Added once for each created view. dpToPx(3) turns 3 dp into pixels for the spacing.
        RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(3, dpToPx(3), true, getActivity(), 39);
        recyclerView.addItemDecoration (itemDecoration);

        progressBar = (ProgressBar) rootView.findViewById (R.id.progressbar);

        retryButton = (Button) rootView.findViewById (R.id.retrybutton);

        retryButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                retryButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadItems ();
            }
        });

        retryButton.setVisibility(View.GONE);

        items = new ArrayList<WallpaperItem>();

        // HomeFragment sets this bundle with the tab's "path" before adding the fragment. Without
        // it, getArguments would be null here.
        listUrl = getArguments().getString("path");

        loadItems ();

        super.onActivityCreated (savedInstanceState);
        return rootView;
    }
}
