/*
 * Holds process-wide state: the application context for static access, and FileDownloader, which
 * is set up once at process start before any download can be queued.
 */
package app.wallpaper;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;

public class myapp extends Application {

    /**
     * getAppContext returns null until onCreate has run.
     */
    private static Context context;

    // the channel this build is published on; HomeFragment asks for /up/<versionCode>-<channel>.html
    public static String channel = "default";

    // set by HomeFragment when the integrity check fails
    public static boolean integrityFailed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FileDownloader.setup(this);
    }

    public static Context getAppContext() {
        return context;
    }
}
