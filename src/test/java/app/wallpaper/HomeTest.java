/*
 * Checks HomeFragment: one tab per index.json item, a retry button after a failed index, the
 * effect of a refused integrity check, and computeMd5. setUp points both index items at paths on
 * the same server. behindCheck answers the check page with 503 unless a test overrides that
 * answer.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The categories, the integrity check, and computeMd5. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Two %s slots, filled with the two tab list URLs.
     */
    static final String INDEX = "{\"item\":[{\"name\":\"风景\",\"path\":\"%s\"},{\"name\":\"动漫\",\"path\":\"%s\"}]}";

    Loopback server;

    @Before
    public void setUp() throws Exception {
        server = Loopback.behindCheck();
        server.on("/index.json", 200, String.format(INDEX, server.url("/a.json"), server.url("/b.json")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static TabLayout tabs(MainActivity activity) {
        return (TabLayout) activity.findViewById(R.id.tabs);
    }

    @Test
    public void indexGivesOneTabPerItem() {
        MainActivity activity = server.startMain();
        Loopback.waitFor(() -> tabs(activity).getTabCount() == 2);
        assertEquals("风景", tabs(activity).getTabAt(0).getText());
        assertEquals("动漫", tabs(activity).getTabAt(1).getText());
    }

    @Test
    public void failedIndexOffersRetry() {
        server.on("/index.json", 500, "");
        MainActivity activity = server.startMain();
        View retry = activity.findViewById(R.id.retrybutton);
        Loopback.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The answer is changed before the click, so the retried request gets 200.
        server.on("/index.json", 200, String.format(INDEX, server.url("/a.json"), server.url("/b.json")));
        retry.performClick();
        Loopback.waitFor(() -> tabs(activity).getTabCount() == 2);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void refusedIntegrityCheckEmptiesThePager() {
        // Both a 404 and a 200 with this body must set myapp.integrityFailed, show the Snackbar
        // text, and leave the pager with no adapter and no tabs. The 1 in the path is the version
        // code requested by this build.
        for (Object[] answer : new Object[][] {{404, ""}, {200, "v%%%%%0123456789abcdef0123456789abcdef%%%%%"}}) {
            // Reset for each pass, so the flag left by the first pass cannot satisfy the wait at
            // once.
            myapp.integrityFailed = false;
            server.on("/up/1-" + myapp.channel + ".html", (Integer) answer[0], answer[1]);
            MainActivity activity = server.startMain();
            Loopback.waitFor(() -> myapp.integrityFailed);
            // The Snackbar is found through the decor view, which MainActivity publishes as
            // HomeFragment's Snackbar parent.
            TextView snackbar = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            assertEquals("客户端完整性校验失败！", snackbar.getText().toString());
            assertNull(((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());
            assertEquals(0, tabs(activity).getTabCount());
        }
    }

    @Test
    public void computeMd5KeepsLeadingZerosAndRefusesFolders() throws Exception {
        File file = File.createTempFile("md5", null);
        FileOutputStream out = new FileOutputStream(file);
        out.write("x83".getBytes());
        out.close();
        // The expected digest starts with "00", so a hex conversion that dropped leading zeros
        // would fail. A folder must give null.
        assertEquals("00832731e98c486829fc618e71d0b60b", new HomeFragment().computeMd5(file));
        assertNull(new HomeFragment().computeMd5(file.getParentFile()));
    }
}
