/*
 * Builds the home screen: a ViewPager with tabs whose pages are ItemGridFragment instances listed
 * by the server's index.json, plus an APK checksum check that runs alongside. onCreateView makes
 * three hidden folders under the external files directory, links the tabs to the pager, wires the
 * retry button and calls loadIndex. loadIndex starts checkForUpdate and its own download thread,
 * and both post their view changes through runOnUiThread. The two threads share only
 * myapp.integrityFailed. A failed check clears the pager adapter and sets the flag, and the index
 * thread attaches its adapter only if the flag is still false when its UI task runs.
 */
package app.wallpaper;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment
{
    View rootView;

    Button retryButton;

    ViewPager viewPager;

    TabPagerAdapter pagerAdapter;

    /**
     * Raw index.json text with newlines dropped, rebuilt on every loadIndex.
     */
    StringBuffer indexBody;

    StringBuffer updateBody;

    /**
     * The checksum response split on "%%%%%" into at most three parts. Index 1 is compared with
     * the APK's MD5.
     */
    String updateParts[];

    // Compares this APK's MD5 with the one the server publishes for this version and channel
    void checkForUpdate ()
    {
        // Taken while attached: getActivity gives null once the user has left the screen.
        final FragmentActivity activity = getActivity();
        new Thread (new Runnable()
        {
            @Override
            public void run ()
            {
                // computeMd5 returns null if the APK cannot be read. A null never equals the
                // server value, so the check below then reports failure.
                String clientMD5 = computeMd5 (new File(activity.getPackageResourcePath()));

                HttpURLConnection httpurlconnection = null;

                BufferedReader bufferedreader = null;

                try
                {
                    // If the named package is not installed, getPackageInfo throws. The catch logs
                    // the exception and the check ends with no change to the screen.
                    int clientVC = activity.getPackageManager().getPackageInfo("yyc.ns",0).versionCode;

                    // With version code 12 and channel "a", this requests serverUrl +
                    // "/up/12-a.html".
                    URL url = new URL(MainActivity.serverUrl + "/up/" + clientVC + "-" + myapp.channel + ".html");
                    httpurlconnection = (HttpURLConnection) url.openConnection();
                    httpurlconnection.setRequestMethod("GET");
                    // A timeout throws and is caught like any other error: it is logged and no
                    // failure is shown.
                    httpurlconnection.setReadTimeout (8000);
                    httpurlconnection.setConnectTimeout (8000);
                    int responseCode = httpurlconnection.getResponseCode();
                    // A 404 for this version and channel page counts as a failed check. Codes
                    // other than 200 and 404 change nothing.
                    if (responseCode == 404)
                    {
                        activity.runOnUiThread(new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                Snackbar snackbar = Snackbar.make(MainActivity.decorView, "客户端完整性校验失败！", Snackbar.LENGTH_SHORT);
                                snackbar.getView().setBackgroundColor(0xff31c37c);
                                snackbar.show();
                                // Clearing the adapter removes every tab. Setting the flag stops
                                // loadIndex's UI task from attaching its adapter if that task runs
                                // later. Both tasks run on the UI thread, so whichever comes
                                // first, the pager ends up empty.
                                viewPager.setAdapter(null);
                                myapp.integrityFailed = true;
                            }
                        });
                    }
                    if (responseCode == 200)
                    {
                        InputStream inputstream = httpurlconnection.getInputStream();
                        bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
                        updateBody = new StringBuffer ();
                        String line;
                        do
                        {
                            line = bufferedreader.readLine();
                            if (line == null)
                                break;
                            updateBody.append (line);
                        } while (true);
                        // The checksum is the second "%%%%%"-separated part of the response
                        updateParts = updateBody.toString().split ("%%%%%", 3);

                        // Exact string match. computeMd5 gives 32 lowercase hex digits, so the
                        // server value must be in that same form to pass.
                        if (!updateParts[1].equals (clientMD5))
                        {
                            activity.runOnUiThread(new Runnable ()
                            {
                                @Override
                                public void run ()
                                {
                                    Snackbar snackbar = Snackbar.make(MainActivity.decorView, "客户端完整性校验失败！", Snackbar.LENGTH_SHORT);
                                    snackbar.getView().setBackgroundColor(0xff31c37c);
                                    snackbar.show();
                                    viewPager.setAdapter(null);
                                    myapp.integrityFailed = true;
                                }
                            });
                        }
                    }
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Each resource is closed only if it was created, since an early exception can
                    // leave either one null.
                    if (bufferedreader != null)
                    {
                        try
                        {
                            bufferedreader.close();
                        }
                        catch (Exception e)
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

    public void loadIndex ()
    {
        // The check and the index download run at the same time. Neither waits for the other;
        // their only link is the integrityFailed flag.
        checkForUpdate ();

        final FragmentActivity activity = getActivity();

        new Thread (new Runnable ()
        {
            @Override
            public void run ()
            {
                HttpURLConnection httpurlconnection = null;

                BufferedReader bufferedreader = null;

                try
                {
                    URL url = new URL(MainActivity.serverUrl + "/index.json");
                    httpurlconnection = (HttpURLConnection) url.openConnection();
                    httpurlconnection.setRequestMethod("GET");
                    httpurlconnection.setReadTimeout (8000);
                    httpurlconnection.setConnectTimeout (8000);
                    int responseCode = httpurlconnection.getResponseCode();
                    // Any status other than 200 only reveals the retry button, and the pager keeps
                    // whatever adapter it already had.
                    if (responseCode != 200)
                    {
                        activity.runOnUiThread(new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                retryButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        InputStream inputstream = httpurlconnection.getInputStream();
                        bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
                        indexBody = new StringBuffer ();
                        String line;
                        do
                        {
                            line = bufferedreader.readLine();
                            if (line == null)
                                break;
                            indexBody.append (line);
                        } while (true);

                        // A new adapter is built on every load and filled on this worker thread.
                        // It is attached only later, on the UI thread, and its pages belong to the
                        // activity's fragment manager.
                        pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());
                        JSONObject rootObj = new JSONObject (indexBody.toString());
                        // optJSONArray gives null when "item" is absent. arr.length() then throws,
                        // and the catch below shows the retry button.
                        JSONArray arr = rootObj.optJSONArray("item");
                        for (int j = 0; j < arr.length(); j++)
                        {
                            JSONObject itemObj = arr.optJSONObject(j);
                            ItemGridFragment tmpFragment = new ItemGridFragment();
                            Bundle bundle = new Bundle();
                            // An entry's "path" becomes the "path" argument, which
                            // ItemGridFragment uses as its full list URL. The entry's "name"
                            // becomes the tab title.
                            bundle.putString("path", itemObj.optString("path"));
                            tmpFragment.setArguments(bundle);
                            pagerAdapter.addFragment(tmpFragment, itemObj.optString("name"));
                        }

                        activity.runOnUiThread(new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                // Read on the UI thread, the same thread on which the check's
                                // failure tasks set the flag, so any failure already posted is
                                // seen here.
                                if (!myapp.integrityFailed)
                                {
                                    viewPager.setAdapter(pagerAdapter);
                                }
                            }
                        });
                    }
                } catch (Exception e)
                {
                    // Catches every failure: network, timeout, bad JSON or a missing array. The
                    // exception is not logged; only the retry button is shown.
                    activity.runOnUiThread(new Runnable ()
                    {
                        @Override
                        public void run ()
                        {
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
                        }
                        catch (Exception e)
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
    public View onCreateView (LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        rootView = layoutinflater.inflate(R.layout.home_fragment_layout, viewgroup, false);

        {
            // Three folders are made here: .cache, .nstemp and .nscache, the last being the one
            // CachedListFragment scans. mkdir creates only the last folder level, and its result
            // is ignored.
            File mainFolder = new File(getActivity().getExternalFilesDir(null) + "/.cache/");
            if (!mainFolder.exists())
            {
                mainFolder.mkdir();
            }
        }

        {
            File mainFolder = new File(getActivity().getExternalFilesDir(null) + "/.nstemp/");
            if (!mainFolder.exists())
            {
                mainFolder.mkdir();
            }
        }

        {
            File mainFolder = new File(getActivity().getExternalFilesDir(null) + "/.nscache/");
            if (!mainFolder.exists())
            {
                mainFolder.mkdir();
            }
        }

        // Link the tabs to the ViewPager
        TabLayout tabLayout = (TabLayout) rootView.findViewById (R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout.setupWithViewPager(viewPager);

        retryButton = (Button) rootView.findViewById(R.id.retrybutton);

        retryButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The button is hidden before the reload. Each retry also reruns the checksum
                // check, because loadIndex calls checkForUpdate.
                retryButton.setVisibility(View.GONE);
                loadIndex ();
            }
        });

        retryButton.setVisibility(View.GONE);

        loadIndex ();

        super.onActivityCreated (bundle);
        return rootView;
    }

    String computeMd5 (File inputFile)
    {
        // A missing path or a directory returns null without hashing.
        if (!inputFile.isFile())
        {
            return null;
        }
        int bufferLength = 1024;
        byte[] buffer = new byte[bufferLength];
        MessageDigest md5 = null;

        int readLength = 0;

        try {
            md5 = MessageDigest.getInstance("MD5");
            FileInputStream inputStream = new FileInputStream(inputFile);
            while ((readLength = inputStream.read(buffer, 0, bufferLength)) != -1)
            {
                md5.update(buffer, 0, readLength);
            }
            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // Signum 1 makes the digest read as an unsigned number. toString(16) drops leading zeros,
        // so a digest starting with byte 0x0a gives 31 digits, and the loop pads it back to 32 as
        // "0a...".
        String calculatedDigest = new BigInteger(1, md5.digest()).toString(16);
        while (calculatedDigest.length() < 32)
            calculatedDigest = "0" + calculatedDigest;
        return calculatedDigest;
    }

    /**
     * Keeps two parallel lists that addFragment grows together, so one position indexes both. All
     * pages are added before the adapter is attached, so no change notification is needed.
     */
    private static class TabPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter (FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem (int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle (int position) {
            return titles.get(position);
        }

        void addFragment (Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
