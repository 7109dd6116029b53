/*
 * Live wallpaper that plays a muted video clip read from the app's external files folder under
 * .nscache, in a subfolder chosen by the "name" preference. A MediaPlayer decodes into the
 * renderer's SurfaceTexture, and the first playback starts from the renderer's ready callback.
 * After that, visibility changes, screen on and off events, and clip completion switch between the
 * main clip and an alternate clip. What they do depends on playbackMode: mode 0 keeps playing
 * while hidden, and any other mode swaps in the alternate clip. Each surface or video size change
 * recomputes the quad scale that fills the screen.
 */
package media.selfcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

import app.wallpaper.ScreenStateMonitor;

public class Wallpaper extends GlWallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine() {

        return new VideoEngine(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Terminates the whole process once the service's own teardown has run.
        System.exit(0);
    }

    /**
     * Registers itself as a SurfaceHolder callback so surface size changes reach the scaling code.
     */
    public class VideoEngine extends GlEngine implements SurfaceHolder.Callback {

        VideoGlView glView;

        WallpaperService service;

        /**
         * All sizes start at 1, so the scaling math divides by 1 rather than 0 if it runs before
         * real sizes arrive.
         */
        int surfaceHeight = 1;
        int surfaceWidth = 1;
        int videoHeight = 1;
        int videoWidth = 1;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        /**
         * The single current player, or null when none exists; it is replaced and released only
         * inside the synchronized methods.
         */
        MediaPlayer mediaPlayer = null;

        /**
         * Read from the "dhbfsj" preference with default 1; only the value 0 is treated
         * differently.
         */
        int playbackMode = 1;

        /**
         * Stays true until a clip has been prepared; while it is true, visibility and screen
         * events start nothing.
         */
        boolean notStarted = true;
        boolean restartPending = false; // 不可见时播放结束时设置，等待可见时重新播放
        boolean suspendedByOther = false; // 屏幕亮起但壁纸不可见时设置
        /**
         * Mirrors the last onVisibilityChanged call and is read by the completion listener and the
         * screen-on handler.
         */
        boolean visible = false;

        String wallpaperName;
        String videoPath;

        ScreenStateMonitor screenMonitor;

        /**
         * File names inside the wallpaper's folder for the main clip and the alternate clip.
         */
        String videoPrefix = "d";
        String alternateVideoPrefix = "t";

        public VideoEngine(WallpaperService service) {

            super();

            this.service = service;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();

            wallpaperName = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getString("name", "null");
            File file = new File(getExternalFilesDir(null) + "/.nscache/" + wallpaperName + "/d18");
            // For example, 2400/1080 ≈ 2.22 picks the d18 and t18 variants when the d18 file
            // exists, 2160/1080 = 2.0 also qualifies, and 1920/1080 ≈ 1.78 keeps d and t.
            if (((double) height / width >= 2) && file.exists()) {
                videoPrefix = "d18";
                alternateVideoPrefix = "t18";
            }

            // The renderer invokes this callback on the GL thread, so the first playVideo runs
            // there.
            glView = new VideoGlView(service, new ReadyCallback() {

                @Override
                public void onReady() {

                    playVideo();
                }
            });

            // 初始化屏幕状态监听
            screenMonitor = new ScreenStateMonitor(service);
            screenMonitor.start(new ScreenStateMonitor.ScreenStateListener() {

                @Override
                public void onScreenOff() {
                    // In mode 0 after playback has begun, turning the screen off switches to the
                    // alternate clip and drops any pending resume.
                    if (!notStarted && playbackMode == 0) {

                        playAlternate();
                        suspendedByOther = false;
                    }
                }

                @Override
                public void onScreenOn() {
                    if (!notStarted && playbackMode == 0) {

                        // If the wallpaper is hidden, the flag stays set, and the next
                        // onVisibilityChanged(true) clears it and plays the main clip.
                        suspendedByOther = true;
                        if (visible) {

                            suspendedByOther = false;
                            playVideo();
                        }
                    }
                }

                @Override
                public void onUserPresent() {

                }
            });

            SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
            // Read only after the monitor has started, so a screen event arriving earlier sees the
            // field's default of 1.
            playbackMode = preferences.getInt("dhbfsj", 1);

            surfaceHolder.addCallback(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The monitor is stopped before the player is released so that no screen event starts
            // a new player after teardown.
            screenMonitor.stop();
            releasePlayer();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {

                SharedPreferences preferences = getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS);
                playbackMode = preferences.getInt("dhbfsj", 1);
                // Set before any playback below, so a completion listener firing from here on sees
                // the wallpaper as visible.
                this.visible = true;

                // Before the first successful play nothing happens here, because the ready
                // callback starts playback.
                if (!notStarted) {

                    if (playbackMode == 0) {

                        // When the flag is set, it is cleared and control falls through to the
                        // playVideo call at the end of this branch.
                        if (suspendedByOther) {
                            // 屏幕亮起时不可见，现在重新播放
                            suspendedByOther = false;
                        } else if (preferences.getString("name", "null").equals(wallpaperName)) {

                            // 只有当壁纸没有切换时才处理后台续播
                            if (restartPending) {

                                // 后台播放完成，从头开始
                                playVideo();
                                restartPending = false;
                            }
                            return;
                            // 如果没有pending，说明一直在继续播放，无需操作
                        }
                        // 如果壁纸已切换（wallpaperName不同），也需要重新播放
                    }
                    // 重新播放视频（包括壁纸变化后的情况）
                    playVideo();
                }
            } else {

                this.visible = false;

                if (!notStarted) {

                    // While hidden, mode 0 leaves the current player running, and every other mode
                    // replaces it with the alternate clip.
                    if (playbackMode == 0) {

                        // 模式0：后台继续播放
                        return;
                    } else {

                        // 其他模式：播放替换视频
                        playAlternate();
                    }
                }
            }
        }

        /**
         * Builds a new player for the main clip. The previous one is released first, so at most
         * one player feeds the texture. Synchronized with playAlternate and releasePlayer, since
         * onReady calls it on the GL thread and the other events come on the main thread.
         */
        public synchronized void playVideo() {

            releasePlayer();

            mediaPlayer = new MediaPlayer();

            // Needs the renderer's SurfaceTexture, which exists only once onSurfaceCreated has
            // run.
            Surface surface = new Surface(glView.renderer.surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();

            // The name is read again on each play, so a changed preference takes effect here; the
            // path becomes <external files>/.nscache/<name>/<videoPrefix>.
            wallpaperName = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getString("name", "null");
            videoPath = getExternalFilesDir(null) + "/.nscache/" + wallpaperName + "/" + videoPrefix;

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);

            // 静音播放
            mediaPlayer.setVolume(0, 0);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    releasePlayer();

                    // When the clip ends while hidden in mode 0, the alternate clip plays and
                    // restartPending makes the next visible event restart the main clip. In every
                    // other case the player is released and nothing plays until another event.
                    if (!visible && playbackMode == 0) {

                        restartPending = true;
                        playAlternate();
                    }
                }
            });

            // Repeats the fill computation of surfaceChanged with the new video size; see the
            // worked numbers there.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                    videoWidth = width;
                    videoHeight = height;

                    // 计算缩放比例，使视频填满屏幕（可能裁剪部分）
                    float surfaceAspectRatio = (float) surfaceWidth / surfaceHeight;
                    float videoAspectRatio = (float) videoWidth / videoHeight;

                    // 计算视频按surface宽度缩放后的高度，以及surface高度与它的比例
                    float videoHeightAtFullWidth = (float) surfaceWidth / videoWidth * videoHeight;
                    float scaleFactor = surfaceHeight / videoHeightAtFullWidth;

                    if (videoAspectRatio > surfaceAspectRatio) {
                        // 视频更宽，按高度适配，宽度方向裁剪
                        scaleX = 1.0f * scaleFactor;
                        scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio) * scaleFactor;
                    } else {
                        // 视频更高，按宽度适配，高度方向裁剪
                        scaleX = 1.0f;
                        scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio);
                    }

                    // 通知renderer更新geometry
                    if (glView != null) {
                        glView.renderer.setGeometry(scaleX, scaleY);
                    }
                }
            });

            try {
                // When no name is stored, the default "null" skips loading, so the new player
                // stays idle and notStarted is unchanged.
                if (!wallpaperName.equals("null")) {

                    mediaPlayer.setDataSource(videoPath);

                    // prepare blocks the calling thread until the clip is ready. Any listed
                    // exception is swallowed, which leaves notStarted unchanged.
                    mediaPlayer.prepare();

                    mediaPlayer.start();

                    notStarted = false;
                }
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            }
        }

        /**
         * Mirrors playVideo for the alternate clip, except that there is no check for "null" and
         * completion only releases the player.
         */
        public synchronized void playAlternate() {

            releasePlayer();

            mediaPlayer = new MediaPlayer();

            Surface surface = new Surface(glView.renderer.surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();

            wallpaperName = service.getSharedPreferences("yyc", Context.MODE_MULTI_PROCESS).getString("name", "null");
            String videoPath = getExternalFilesDir(null) + "/.nscache/" + wallpaperName + "/" + alternateVideoPrefix;

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);

            // 静音播放
            mediaPlayer.setVolume(0, 0);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    releasePlayer();
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                    videoWidth = width;
                    videoHeight = height;

                    // 计算缩放比例，使视频填满屏幕（可能裁剪部分）
                    float surfaceAspectRatio = (float) surfaceWidth / surfaceHeight;
                    float videoAspectRatio = (float) videoWidth / videoHeight;

                    // 计算视频按surface宽度缩放后的高度，以及surface高度与它的比例
                    float videoHeightAtFullWidth = (float) surfaceWidth / videoWidth * videoHeight;
                    float scaleFactor = surfaceHeight / videoHeightAtFullWidth;

                    if (videoAspectRatio > surfaceAspectRatio) {
                        // 视频更宽，按高度适配，宽度方向裁剪
                        scaleX = 1.0f * scaleFactor;
                        scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio) * scaleFactor;
                    } else {
                        // 视频更高，按宽度适配，高度方向裁剪
                        scaleX = 1.0f;
                        scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio);
                    }

                    // 通知renderer更新geometry
                    if (glView != null) {
                        glView.renderer.setGeometry(scaleX, scaleY);
                    }
                }
            });

            try {
                mediaPlayer.setDataSource(videoPath);

                mediaPlayer.prepare();

                // Set after prepare but before start, so playback counts as begun once the clip
                // has loaded.
                notStarted = false;
                mediaPlayer.start();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            }
        }

        /**
         * stop is called only while playing. Setting the field to null afterward makes repeated
         * calls do nothing and forces the next play to build a fresh player.
         */
        public synchronized void releasePlayer() {

            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {

                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            surfaceWidth = width;
            surfaceHeight = height;

            // 计算缩放比例，使视频填满屏幕（可能裁剪部分）
            float surfaceAspectRatio = (float) surfaceWidth / surfaceHeight;
            float videoAspectRatio = (float) videoWidth / videoHeight;

            // 计算视频按surface宽度缩放后的高度，以及surface高度与它的比例
            float videoHeightAtFullWidth = (float) surfaceWidth / videoWidth * videoHeight;
            float scaleFactor = surfaceHeight / videoHeightAtFullWidth;

            if (videoAspectRatio > surfaceAspectRatio) {
                // 视频更宽，按高度适配，宽度方向裁剪
                scaleX = 1.0f * scaleFactor;
                scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio) * scaleFactor;
            } else {
                // 视频更高，按宽度适配，高度方向裁剪
                scaleX = 1.0f;
                scaleY = (1.0f / videoAspectRatio * surfaceAspectRatio);
            }

            // 通知renderer更新geometry
            if (glView != null) {
                glView.renderer.setGeometry(scaleX, scaleY);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
        }

        /**
         * Releasing here stops the player from decoding once the wallpaper surface is gone.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            releasePlayer();
        }
    }
}
