/*
 * Serves a small byte array at /app.apk behind the integrity check, lists two mode 1 items, and
 * taps each. The first tap must end in an ACTION_VIEW package-archive intent for apk.apk in the
 * external files folder, holding exactly the served bytes and posting no notification. The second
 * item's URL has no answer, so it must post one notification with the download error text. setUp
 * starts FileDownloader's shared service directly so queued downloads run.
 */
package app.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mode 1 tap downloads the APK through FileDownloader, then asks to install it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Loopback server;

    @Before
    public void setUp() throws Exception {
        // Only /app.apk gets an answer, so Loopback replies 404 to /gone.apk.
        server = Loopback.behindCheck().on("/app.apk", 200, new byte[] {'P', 'K', 3, 4, 1, 2, 3});
        // Android's part: FileDownloader's service, which myapp.onCreate set up, is started
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                new Intent(app, FileDownloadService.SharedMainProcessService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadThenInstall() throws Exception {
        MainActivity activity = GridTest.startGrid(server, "{\"wdata\":[{\"name\":\"app\",\"mode\":1,\"path\":\""
                + server.url("/app.apk") + "\"},{\"name\":\"gone\",\"mode\":1,\"path\":\"" + server.url("/gone.apk") + "\"}]}");
        RecyclerView recycler = GridTest.grid(activity).recyclerView;
        // Waiting for position 1 ensures both items are bound before either tap.
        Loopback.waitFor(() -> recycler.findViewHolderForAdapterPosition(1) != null);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent[] install = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result is
        // kept in the array. A lambda cannot assign a plain local variable.
        Loopback.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        File apk = new File(app.getExternalFilesDir(null), "apk.apk");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(apk.getPath(), install[0].getData().getPath());
        assertArrayEquals(new byte[] {'P', 'K', 3, 4, 1, 2, 3}, Files.readAllBytes(apk.toPath()));
        // No notification after a successful download, so the one counted later can only come from
        // the failure.
        assertEquals(0, shadowOf(notifications).size());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The text is checked as well as the count, because the count alone would not tell which
        // notification was posted.
        Loopback.waitFor(() -> shadowOf(notifications).size() == 1
                && "下载错误".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
    }
}
