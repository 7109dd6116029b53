/*
 * Downloads an APK from a URL into the app's external files directory, then opens it with the
 * system package installer. downloadApk sets the target file and deletes any earlier copy. It then
 * shows a snackbar and starts a FileDownloader task whose listener reports each stage as a
 * notification keyed by the task id. When the download completes, the notification is cancelled
 * and installApk opens the file. The listener callbacks run later and read the context from the
 * enclosing instance, so it is kept in a field. Each call overwrites that field, so one instance
 * serves one download at a time.
 */
package app.wallpaper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.text.DecimalFormat;

public class ApkDownloader {

    /**
     * Set by downloadApk and read later by the listener's notification helpers and the install
     * step.
     */
    private Context context;
    /**
     * Always the external files directory plus "/apk.apk". The download task is given the same
     * path, so completed installs exactly the file that was written.
     */
    private File apkFile;

    /**
     * Opens the file with the package-archive MIME type so the installer handles it. NEW_TASK is
     * required because callers may pass a context that is not an activity, as the adapter does.
     */
    public void installApk(File file, Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void downloadApk(String url, Context context, View view) {
        this.context = context;

        this.apkFile = new File(this.context.getExternalFilesDir(null) + "/apk.apk");

        // Removing any earlier file means each download starts with an empty target instead of
        // reusing a previous apk.apk.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        Snackbar snackbar = Snackbar.make(view, "已添加至下载队列，可在通知栏中查看进度", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(0xFF31C37C);
        snackbar.show();

        // Every callback posts under the same task id, so each notification replaces the last one
        // instead of stacking.
        FileDownloader.getImpl()
                .create(url)
                .setPath(this.context.getExternalFilesDir(null) + "/apk.apk")

                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        showNotification(task.getId(), "等待下载中", "安装包");
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        showNotification(task.getId(), "连接中", "安装包");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {


                        DecimalFormat df = new DecimalFormat("######0.00");
                        // Byte counts are divided twice by 1024 to give MB, and getSpeed is
                        // divided once and labelled MB/s. For example, 5242880 of 10485760 bytes
                        // reads "5.00/10.00MB". The pattern keeps at least one integer digit and
                        // two decimals, so 0.5 shows as "0.50".
                        showProgressNotification(task.getId(), df.format((float) soFarBytes / 1024 / 1024) + "/" + df.format((float) totalBytes / 1024 / 1024) + "MB " + df.format((float) task.getSpeed() / 1024) + "MB/s", "安装包下载中……", totalBytes, soFarBytes);

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {

                        // The progress notification is removed before the installer opens. apkFile
                        // is the field set in downloadApk.
                        cancelNotification(task.getId());
                        installApk(apkFile, ApkDownloader.this.context);


                    }

                    // Paused, warn and retry change nothing, so the last notification shown stays
                    // in place.
                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // An error leaves a plain notification under the task id. The partial file
                        // is not removed here.
                        showNotification(task.getId(), "下载错误", "安装包");
                    }

                    public void cancelNotification(int id) {
                        NotificationManager notificationManager =
                                (NotificationManager) ApkDownloader.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(id);
                    }

                    public void showNotification(int id, String content, String title) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(myapp.getAppContext());
                        builder.setSmallIcon(R.drawable.download);
                        builder.setContentTitle(title);
                        builder.setContentText(content);

                        NotificationManager notificationManager = (NotificationManager) ApkDownloader.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(id, builder.build());
                    }

                    // Same as showNotification, plus a determinate bar showing progress out of
                    // max, here soFarBytes of totalBytes.
                    public void showProgressNotification(int id, String content, String title, int max, int progress) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(myapp.getAppContext());
                        builder.setSmallIcon(R.drawable.download);
                        builder.setContentTitle(title);
                        builder.setContentText(content);
                        builder.setProgress(max, progress, false);

                        ((NotificationManager) ApkDownloader.this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
                    }
                }).start();
    }
}
