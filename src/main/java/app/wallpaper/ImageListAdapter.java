/*
 * Binds wallpaper items to grid cells in a RecyclerView and loads each thumbnail on its own
 * background thread. Pinned items decode a local file. Other items read a cache file in the app's
 * external ".cache" folder, or, if it is absent, download the image, show it and write it to that
 * cache as a JPEG. Every result is posted back to the UI thread and shown only if the ImageView's
 * tag is still the item that started the load. Downloads share a counter, guarded by the adapter's
 * monitor, that caps how many run at once. A cell's click action depends on the item's mode.
 */
package app.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ItemHolder> {
    Activity activity;
    List<WallpaperItem> items;
    /**
     * Overwritten on every bind, so these hold the last bound item and position, not those of any
     * particular cell.
     */
    WallpaperItem currentItem;
    int columnCount;
    int containerWidth;
    int position;

    /**
     * Number of downloads in flight. It is read and changed only inside blocks synchronized on the
     * adapter.
     */
    int loadingCount = 0;


    /**
     * width is the pixel width the grid fills. ItemHolder divides it among column columns to size
     * each thumbnail.
     */
    public ImageListAdapter(Activity con, List<WallpaperItem> it, int width, int column) {
        columnCount = column;
        containerWidth = width;
        items = it;
        activity = con;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ImageListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ItemHolder(LayoutInflater.from(activity).inflate(R.layout.homeitem, parent, false), activity);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90, replacing any file already at path. It draws
     * white onto a mutable ARGB_8888 copy, then draws the source on top, so transparent areas come
     * out white because JPEG has no alpha. I/O failures are printed and swallowed.
     */
    public void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }
        try {
            Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);


            Canvas canvas = new Canvas(bitmapCopy);                                //新建画布
            canvas.drawColor(Color.WHITE);                                            //填充一个白色背景
            canvas.drawBitmap(bitmap, 0, 0, null);                                        //把原来的图片重新画进去

            FileOutputStream out = new FileOutputStream(file);
            if (bitmapCopy.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the cell and fills its texts, then chooses one of three loaders by item state and
     * runs it on a new thread. The reset clears any image left from the cell's previous item.
     */
    public void loadImage(final ImageView view, final ImageView loadingV, TextView titleV, TextView subtitleV, final WallpaperItem item, final int position) {
        loadingV.setVisibility(View.INVISIBLE);
        view.setImageBitmap(null);
        // A recycled view may be bound again before this load ends, so only the image of its latest
        // item is shown.
        view.setTag(item);
        titleV.setText(item.getName());
        // The exact size string "-1.00m" hides the subtitle; any other value is shown as text.
        if (item.getSize().equals("-1.00m")) {
            subtitleV.setVisibility(View.GONE);
        } else {
            subtitleV.setVisibility(View.VISIBLE);
            subtitleV.setText(item.getSize());
        }


        Thread loadingThread;
        // Pinned items hold a local file path in getImagePath. They are decoded directly and never
        // written to the cache.
        if (item.pinned) {
            loadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeFile(item.getImagePath());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Identity check against the tag: if the cell has been rebound in
                                // the meantime, this result is dropped.
                                if (view.getTag() == item) {

                                    view.setImageBitmap(bitmap);

                                }
                            }
                        });


                    } catch (Throwable th) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(null);
                            }
                        });
                    }

                }
            });
        } else {
            File file = new File(this.activity.getExternalFilesDir(null) + "/.cache/" + item.getImagePath().replaceAll("/", "%") + ".cache");
            if (file.exists()) {
                loadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final Bitmap bitmap = BitmapFactory.decodeFile(activity.getExternalFilesDir(null) + "/.cache/" + item.getImagePath().replaceAll("/", "%") + ".cache");
                            // A cache file that fails to decode is deleted, so the next bind of
                            // this item downloads it again. The null bitmap still reaches the view
                            // below.
                            if (bitmap == null) {

                                File file = new File(activity.getExternalFilesDir(null) + "/.cache/" + item.getImagePath().replaceAll("/", "%") + ".cache");
                                file.delete();

                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view.getTag() == item) {

                                        view.setImageBitmap(bitmap);

                                    }
                                }
                            });


                        } catch (Throwable th) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(null);
                                }
                            });
                        }

                    }
                });
            } else {
                loadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // limit the number of concurrent downloads
                        synchronized (ImageListAdapter.this) {
                            // At most eight downloads run together: while eight are counted, the
                            // thread waits in 100 ms steps. wait releases the monitor, so
                            // finishing threads can decrement the count. An interrupt is ignored
                            // and the loop checks again.
                            while (loadingCount > 7) {
                                try {
                                    ImageListAdapter.this.wait(100);
                                } catch (InterruptedException e) {
                                }
                            }
                            loadingCount++;
                        }
                        Bitmap bitmap = null;
                        try {
                            try {
                                // A URL or I/O failure is printed and leaves bitmap null. The view
                                // then gets null, bitmap.copy inside saveBitmap throws, and the
                                // outer catch clears the view.
                                InputStream in = new URL(item.getImagePath()).openStream();
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            final Bitmap cachedImg = bitmap;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view.getTag() == item) {

                                        view.setImageBitmap(cachedImg);

                                    }
                                }
                            });
                            // The cache is written after the image is posted, so the cell shows it
                            // without waiting for the JPEG write. The download slot stays held
                            // until the write ends.
                            saveBitmap(bitmap, activity.getExternalFilesDir(null) + "/.cache/" + item.getImagePath().replaceAll("/", "%") + ".cache");
                        } catch (Throwable th) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(null);
                                }
                            });
                        } finally {
                            // Released in finally, so a failed download still frees its slot for
                            // waiting threads.
                            synchronized (ImageListAdapter.this) {
                                loadingCount--;
                            }
                        }

                    }
                });
            }
        }
        loadingThread.start();

    }

    @Override
    public void onBindViewHolder(ImageListAdapter.ItemHolder holder, int position) {
        this.currentItem = items.get(position);
        this.position = position;
        // Name, path and mode are copied into the holder because its click listener is created
        // only once per holder. The listener therefore acts on whichever item was bound last.
        holder.name = currentItem.getName();
        holder.path = currentItem.getPath();
        holder.actionType = currentItem.mode;
        if (currentItem.showTitle) {
            holder.statusLayout.setVisibility(View.VISIBLE);
        } else {
            holder.statusLayout.setVisibility(View.GONE);
        }
        loadImage(holder.thumbView, holder.overlayView, holder.titleView, holder.subtitleView, this.currentItem, position);
    }

    /**
     * Holds one cell's views, plus the name, path and action type of the item currently bound to
     * it, which are refreshed on each bind.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout clickArea;
        RelativeLayout statusLayout;

        Activity activity;
        ImageView thumbView;
        ImageView overlayView;
        TextView titleView;
        TextView subtitleView;
        String name;
        int actionType;
        String path;

        public ItemHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            this.thumbView = (ImageView) itemView.findViewById(R.id.homethumb);

            this.overlayView = (ImageView) itemView.findViewById(R.id.loadingoverlay);
            this.clickArea = (RelativeLayout) itemView.findViewById(R.id.homeclick);

            this.statusLayout = (RelativeLayout) itemView.findViewById(R.id.statuslayout);
            ViewGroup.LayoutParams lp = thumbView.getLayoutParams();
            // The thumbnail width splits the container, minus 28dp, among the columns, and the
            // height is the width times 1.7777. For example, 1080 px at density 3 with 2 columns
            // gives (1080 - 84) / 2 = 498, and a height of 885.
            lp.width = (containerWidth - dpToPx(28)) / columnCount;
            lp.height = (int) (lp.width * 1.7777);
            thumbView.setLayoutParams(lp);

            this.titleView = (TextView) itemView.findViewById(R.id.hometitle);
            this.subtitleView = (TextView) itemView.findViewById(R.id.homesize);

            clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Modes: 0 opens ylview with name and path; 1 downloads path as an APK; 2
                    // opens helpview with path as "uri"; 3 views path as a URI. Other values do
                    // nothing.
                    if (actionType == 0) {
                        Intent intent = new Intent();
                        //这个创建的是显示活动的意图对象
                        intent.putExtra("name", name);
                        intent.putExtra("path", path);
                        intent.setClass(activity, ylview.class);
                        ylview.instance = activity;
                        activity.startActivity(intent);


                    }
                    if (actionType == 1) {

                        // Passes myapp.getAppContext() instead of the activity, which is why
                        // installApk adds NEW_TASK. The decor view anchors the snackbar.
                        new ApkDownloader().downloadApk(path, myapp.getAppContext(), activity.getWindow().getDecorView());
                    }
                    if (actionType == 2) {
                        Intent intent = new Intent();
                        intent.setClass(activity, helpview.class);
                        intent.putExtra("name", name);
                        intent.putExtra("uri", path);
                        activity.startActivity(intent);
                    }
                    if (actionType == 3) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                        try {
                            // This throws when no app can handle the URI; the catch shows a toast
                            // instead of letting the click fail.
                            activity.startActivity(intent);

                        } catch (Throwable t) {
                            Toast.makeText(activity, "找不到可以打开的应用！", Toast.LENGTH_SHORT).show();
                        }
                    }


                }
            });
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 28dp at
         * density 2.625 is 73.5 + 0.5 = 74 px.
         */
        int dpToPx(float dpValue) {
            final float scale = ImageListAdapter.this.activity.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }
    }
}
