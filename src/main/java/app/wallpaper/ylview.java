/*
 * Plays a wallpaper video named by the name extra and fetches it first when it is not cached: a
 * background thread downloads the path URL into .nstemp, unzips it into .nscache/<name>, deletes
 * the temp file and calls prepareVideo. prepareVideo reads the video size with a throwaway
 * MediaPlayer, then on the UI thread scales and starts the video view and sets ready. The
 * favourite and timing buttons do nothing until ready is true. A favourite is a marker file s
 * inside the cache folder. The screen closes when the name escapes the app folders, the load fails
 * or the screen turns off.
 */
package app.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class ylview extends AppCompatActivity {
	String videoUrl, videoName;
	myVideoView videoView;
	ImageButton backButton, favoriteButton;
	TextView titleText;
	ProgressBar loadingBar;
	/**
	 * ready becomes true only at the end of prepareVideo's UI step; cached mirrors whether the s
	 * marker file exists.
	 */
	boolean ready=false, cached=false;
	File cacheFile;
	LinearLayout timingLayout;
	public static Activity instance;
	ScreenStateMonitor screenMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent=getIntent();
		videoUrl=intent.getStringExtra("path");
		videoName=intent.getStringExtra("name");
		// Both checks must pass, so a name such as ../x closes the screen before any layout or
		// file access. The early return leaves screenMonitor null, which onDestroy checks.
		if(!isInsideDir(getExternalFilesDir(null) + "/.nscache", videoName) || !isInsideDir(getExternalFilesDir(null) + "/.nstemp", videoName)) {
			finish();
			return;
		}
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoplayer);

		cacheFile=new File(getExternalFilesDir(null) + "/.nscache/" + videoName + "/s");
		if(cacheFile.exists()) {  //存在标记文件s表示已收藏
			cached=true;
		}

		titleText=(TextView) findViewById(R.id.titleText);
		titleText.setText(videoName);

		loadingBar=(ProgressBar) findViewById(R.id.loadingBar);
		loadingBar.setVisibility(View.INVISIBLE);

		backButton=(ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View p1) {
					finish();
				}});

		favoriteButton=(ImageButton) findViewById(R.id.favoriteButton);
		if(cached) {favoriteButton.setImageResource(R.drawable.ic_favorite_blue);} else {favoriteButton.setImageResource(R.drawable.ic_unfavorite_blue);} //设置初始化前的收藏按钮按钮图标
		favoriteButton.setOnClickListener(new View.OnClickListener() {

				@Override  public void onClick(View p1) {
					// Taps before playback starts are ignored; by then the .nscache/<name> folder
					// that the marker goes into exists.
					if(ready) {
						if(cached) {
							cached=false;  //设置缓存变量为false
							cacheFile=new File(getExternalFilesDir(null) + "/.nscache/" + videoName + "/s");
							cacheFile.delete();  //删除收藏标记文件
						} else {

							cacheFile=new File(getExternalFilesDir(null) + "/.nscache/" + videoName + "/s");
							try {
								FileOutputStream out=new FileOutputStream(cacheFile);
								// The marker holds the current time in milliseconds since the
								// epoch, written as decimal text.
								String time=String.valueOf((new Date()).getTime());//获取当前时间并转换为字符串
								out.write(time.getBytes());
								out.close();
							} catch(IOException e) {}
							cached=true;
						}
						if(cached) {favoriteButton.setImageResource(R.drawable.ic_favorite_blue);} else {favoriteButton.setImageResource(R.drawable.ic_unfavorite_blue);}
					}
				}});//收藏按钮

		timingLayout=(LinearLayout) findViewById(R.id.timingLayout);
		timingLayout.setOnClickListener(new View.OnClickListener() {
				@Override  public void onClick(View p1) {
					if(ready) {
					// fset defaults to true, so the first tap asks when to play, stores dhbfsj (0
					// for screen on, 1 for home) and clears fset; later taps skip the dialog and
					// launch directly.
					if(getSharedPreferences("yyc",MODE_PRIVATE).getBoolean("fset",true)) {
							AlertDialog.Builder builder=new AlertDialog.Builder(ylview.this);
							builder.setMessage("动画将在这些时候被播放，这可以随时在软件设置中更改。");
							builder.setTitle("选择动画播放的时机");
							builder.setCancelable(true);
							builder.setPositiveButton("每次点亮屏幕", new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface p1, int p2) {
									// commit() finishes writing both values before the next
									// activity is started.
									getSharedPreferences("yyc",MODE_MULTI_PROCESS).edit().putInt("dhbfsj",0).putBoolean("fset",false).commit();
									Intent intent=new Intent();
									intent.putExtra("name",videoName);
									// Implicit intent for the ns.selfcore action carrying the
									// video name; this screen finishes right after starting it.
									intent.setAction("ns.selfcore");
									startActivity(intent);
									finish();
								}});
							builder.setNegativeButton("每次返回桌面", new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface p1, int p2) {
									getSharedPreferences("yyc",MODE_MULTI_PROCESS).edit().putInt("dhbfsj",1).putBoolean("fset",false).commit();
									Intent intent=new Intent();
									intent.putExtra("name",videoName);
									intent.setAction("ns.selfcore");
									startActivity(intent);
									finish();
								}});
							builder.create().show();
						} else {
							Intent intent=new Intent();
							intent.putExtra("name",videoName);
							intent.setAction("ns.selfcore");
							startActivity(intent);
							finish();
						}}
				}});

		// An existing .nscache/<name> folder counts as already unpacked, so the download is
		// skipped and prepareVideo runs on the new thread.
		cacheFile=new File(getExternalFilesDir(null) + "/.nscache/" + videoName + "/");
		Thread thread;
		if(cacheFile.exists()) {  //检测是否已经缓存到本地，已缓存则直接读取
			thread = new Thread(new Runnable() { @Override public void run() {prepareVideo();}});//进入调用准备视频的方法，开始播放
		} else {
			loadingBar.setVisibility(View.VISIBLE);
			thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							URL url=new URL(videoUrl);
							InputStream is=url.openStream();//获取相应资源的流
							// The .nstemp folder must already exist; otherwise FileOutputStream
							// throws FileNotFoundException, an IOException, and the catch below
							// shows the failure toast.
							File file=new File(getExternalFilesDir(null) + "/.nstemp/" + videoName);//下载到临时文件
							FileOutputStream fos=new FileOutputStream(file);
							byte[] buffer=new byte[8192];
							int length=0;
							// Copies the stream in 8 KB chunks until read returns -1 at end of
							// stream.
							while((length = is!=null ? is.read(buffer) : 0) != -1) {
								fos.write(buffer, 0, length);
							}
							// Only a still-valid file descriptor leads to unpacking; otherwise a
							// toast reports the failure and the screen closes.
							if(fos.getFD().valid()) {
								File moveTo=new File(getExternalFilesDir(null) + "/.nscache/" + videoName+"/");
								// mkdir creates one level only, so .nscache itself must already
								// exist.
								if(!moveTo.exists()){moveTo.mkdir();}
								ZipUtil.unzip(getExternalFilesDir(null) + "/.nstemp/" + videoName, getExternalFilesDir(null) + "/.nscache/" + videoName + "/");
								// The zip is deleted once unpacked, and prepareVideo then runs on
								// this background thread.
								new File(getExternalFilesDir(null) + "/.nstemp/" + videoName).delete();
								prepareVideo();
							} else {
								runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ylview.this,"加载失败",Toast.LENGTH_SHORT).show();
											finish();
										}});
							}
							fos.close(); is.close();
						} catch(MalformedURLException e) {
							e.printStackTrace();
						} catch(IOException e) {e.printStackTrace();
							// a failed download or unzip shows the failure and closes the screen
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ylview.this,"加载失败",Toast.LENGTH_SHORT).show();
										finish();
									}});
						}
					}});
		}
		thread.start();//启动线程，进入下载\解压流程
		screenMonitor = new ScreenStateMonitor(this);
		screenMonitor.start(new ScreenStateMonitor.ScreenStateListener() {
				@Override  public void onScreenOn() {    }
				@Override  public void onScreenOff() {   finish();  }
				@Override  public void onUserPresent() {}});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// null when a name outside the folders closed the screen before the monitor was made
		if(screenMonitor != null) {screenMonitor.stop();}
	}
	
	/**
	 * Compares canonical paths, which resolve .. and links, and requires the target to start with
	 * the base plus a separator. For base /a, name ../b resolves to /b and fails, and name .
	 * resolves to /a itself and fails too. A null name becomes the text null, and any IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String name) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir, String.valueOf(name)).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch(IOException e) {
			return false;
		}
	}

	public void prepareVideo(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); //获取系统窗口管理器
		int ScreenWidth = wm.getDefaultDisplay().getWidth();//屏幕宽度
		int ScreenHeight = wm.getDefaultDisplay().getHeight();//屏幕高度
		Uri videoURI;//提前声明视频地址
		File file18=new File(getExternalFilesDir(null) + "/.nscache/" + videoName + "/d18");//准备全面屏文件位置和变量
		// Example: a 1080×2160 screen gives a ratio of 2.0, so d18 is used if present; 1080×1920
		// gives about 1.78 and uses d.
		if((double)ScreenHeight / ScreenWidth >= 2 && file18.exists())
		{videoURI = Uri.parse("" + getExternalFilesDir(null) + "/.nscache/" + videoName + "/d18");}
		//全面屏文件存在进入
		else
		{videoURI = Uri.parse("" + getExternalFilesDir(null) + "/.nscache/" + videoName + "/d");}//全面屏状态下则使用全面屏优化文件，普通屏幕则直接使用普通视频	
		MediaPlayer player = new MediaPlayer();//临时播放器，仅用于读取视频尺寸
		try
		{	player.setDataSource(this,videoURI);//加载视频地址
			player.prepare();
		} catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {}
		// These are read even when loading failed above, in which case the code below treats a
		// zero size as unreadable.
		final int videoWidth=player.getVideoWidth();//返回视频宽度
		final int videoHeight=player.getVideoHeight();//返回视频高度
		player.release();
		//停止并释放预初始化的播放器
		
		runOnUiThread(new Runnable() { @Override public void run() {
				videoView = (myVideoView)findViewById(R.id.videoView);
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					// Returning true marks the error as handled by this listener after playback is
					// stopped and the codes are shown.
					@Override public boolean onError(MediaPlayer mp, int what, int extra) {
						//视频出错时停止播放并弹窗提示
						videoView.stopPlayback();
						AlertDialog.Builder builder=new AlertDialog.Builder(ylview.this);
						builder.setMessage("异常 what:"+what+" extra:"+extra);
						builder.setCancelable(true);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface p1, int p2) {}});
						builder.create().show();
						return true;
					}});
				// A zero width or height would divide by zero, so the resize is skipped and only
				// the URI is set.
				if(videoWidth != 0 && videoHeight != 0)
				{
					// Portrait fits the height and keeps the aspect ratio: a 1920×1080 video on a
					// 1080×2160 screen becomes 3840×2160, wider than the screen. Landscape fits
					// the width instead.
					if (ScreenWidth < ScreenHeight) {
						videoView.setVideoSize(videoWidth * ScreenHeight / videoHeight, ScreenHeight); }//视频等比缩放,以屏幕高度为准
					else {
						videoView.setVideoSize(ScreenWidth, videoHeight * ScreenWidth / videoWidth);}//视频等比缩放,以屏幕宽度为准
				}
				videoView.setVideoURI(videoURI);//播放调用
				videoView.start();
				loadingBar.setVisibility(View.INVISIBLE);
				// Set last, on the UI thread, so the buttons unlock only after playback has been
				// started.
				ready=true;
			}});
	}
	
}
