/*
 * Settings screen whose rows each open a dialog or another screen: the display-mode choice stored
 * as dhbfsj in the yyc preferences, the system live-wallpaper picker, a lock-screen option that
 * writes a system setting, a donation page opened in helpview, and an isad on/off switch. The
 * summary under the display-mode row is filled from the stored value in onCreate and updated after
 * each change. The lock-screen row is disabled and greyed out when the theme manager activity
 * cannot be resolved. A ScreenStateMonitor runs with empty callbacks and is stopped in onDestroy.
 */
package app.wallpaper;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class setview extends AppCompatActivity {
	TextView lockScreenHint,displayModeText;
	RelativeLayout displayModeLayout,liveWallpaperLayout,lockScreenLayout,adLayout,donateLayout;
	ScreenStateMonitor screenMonitor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setview);
		setStatusBarColor(0xFF31C37C);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF31C37C));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSharedPreferences("yyc",MODE_PRIVATE);

		displayModeLayout = (RelativeLayout) findViewById(R.id.displayModeLayout);
		liveWallpaperLayout = (RelativeLayout) findViewById(R.id.liveWallpaperLayout);
		lockScreenLayout = (RelativeLayout) findViewById(R.id.lockScreenLayout);
		donateLayout = (RelativeLayout) findViewById(R.id.donateLayout);
		adLayout = (RelativeLayout) findViewById(R.id.adLayout);

		displayModeText= (TextView) findViewById(R.id.displayModeText);
		// dhbfsj defaults to 1, so before any choice the summary reads "every time returning to
		// the home screen"; 0 reads "every time the screen lights up", and any other value leaves
		// the text unchanged.
		if(getSharedPreferences("yyc",MODE_PRIVATE).getInt("dhbfsj",1)==1) {
			displayModeText.setText("每次返回桌面");
		} else if(getSharedPreferences("yyc",MODE_PRIVATE).getInt("dhbfsj",1)==0) {
			displayModeText.setText("每次点亮屏幕");
		}

		//未安装主题管理器时禁用锁屏设置项
		if(!isThemeManagerInstalled()) {
			// A disabled view does not perform clicks, so the lock-screen dialog below cannot
			// open.
			lockScreenLayout.setEnabled(false);
			lockScreenHint= (TextView) findViewById(R.id.lockScreenHint);
			lockScreenHint.setTextColor(0xFFBBBBBB);
		}
		//绑定点击
		displayModeLayout.setOnClickListener(new View.OnClickListener() {
			@Override  public void onClick(View p1) {

				// The array order matches the stored value (0 is screen on, 1 is home), so
				// appending a tick to displayMode[select] marks the current choice; the array is
				// rebuilt on each click, so only one item is ticked.
				String[] displayMode={"每次点亮屏幕","每次返回桌面"};
				int select= getSharedPreferences("yyc",MODE_PRIVATE).getInt("dhbfsj",1);
				displayMode[select]=displayMode[select] + "  ✔";
				AlertDialog.Builder builder= new AlertDialog.Builder(setview.this);
				builder.setCancelable(true);
				builder.setItems(displayMode, new DialogInterface.OnClickListener() {
					@Override  public void onClick(DialogInterface p1, int which) {
						// Writes only when the picked index differs from the stored one. commit()
						// saves synchronously before the summary text is switched to match.
						if(which!=getSharedPreferences("yyc",MODE_PRIVATE).getInt("dhbfsj",1)) {
							getSharedPreferences("yyc",MODE_MULTI_PROCESS).edit().putInt("dhbfsj",which).commit();
							if(which==0) {
								displayModeText.setText("每次点亮屏幕");
							} else if(which==1) {
								displayModeText.setText("每次返回桌面");
							}
						}
					}
				});
				builder.show();

			}});
		liveWallpaperLayout.setOnClickListener(new View.OnClickListener() {
			@Override  public void onClick(View p1) {
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				// If no activity handles the live-wallpaper chooser action, startActivity throws
				// and a short Snackbar says the component is missing instead of the screen
				// crashing.
				try{
					startActivity(intent);
				} catch(Exception e) {
					Snackbar snackbar=Snackbar.make(getWindow().getDecorView(),"安卓动态壁纸组件丢失",Snackbar.LENGTH_SHORT);
					snackbar.getView().setBackgroundColor(0xFF31C37C);
					snackbar.show();
				}
			}});
		lockScreenLayout.setOnClickListener(new View.OnClickListener() {
			@Override  public void onClick(View p1) {
				AlertDialog.Builder builder=new AlertDialog.Builder(setview.this);
				builder.setMessage("如设置到锁屏无效，请尝试将锁屏样式换回默认。部分MIUI9版本过低，暂不支持设置动态壁纸到锁屏，请等待MIUI更新！");
				builder.setTitle("提示");
				builder.setCancelable(true);
				builder.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
					@Override  public void onClick(DialogInterface p1, int p2) {}});
				builder.setPositiveButton("设置到锁屏", new DialogInterface.OnClickListener() {
					@Override  public void onClick(DialogInterface p1, int p2) {
						// Points the system setting lock_wallpaper_provider_authority at the theme
						// manager's lock live-wallpaper authority, then confirms with a toast.
						Settings.System.putString(getContentResolver(), "lock_wallpaper_provider_authority", "com.android.thememanager.theme_lock_live_wallpaper");
						Toast.makeText(setview.this, "已设置", Toast.LENGTH_SHORT).show();
					}});
				builder.show();
			}});
		donateLayout.setOnClickListener(new View.OnClickListener() {
			@Override  public void onClick(View p1) {
				Intent intent=new Intent();
				// helpview receives the page title in the name extra and the page address in the
				// uri extra.
				intent.setClass(setview.this,helpview.class);
				intent.putExtra("name","捐赠与支持");
				intent.putExtra("uri","http://donate.example/jz.html");
				startActivity(intent);
			}});
		adLayout.setOnClickListener(new View.OnClickListener() {
			@Override  public void onClick(View p1) {
				AlertDialog.Builder builder=new AlertDialog.Builder(setview.this);
				builder.setMessage("广告什么的的确让人讨厌，开发者自己也不喜欢，可如果没有广告，又哪有钱来支付服务器的费用呢？\n哎，真是无奈！");
				builder.setTitle("无奈的开发者");
				builder.setCancelable(true);
				builder.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
					@Override  public void onClick(DialogInterface p1, int p2) {}
				});
				// isad reads true by default, so until it is changed the positive button offers to
				// turn ads off; the label is chosen when the dialog is built, and each button
				// stores the opposite value with apply(), which saves asynchronously.
				if(getSharedPreferences("yyc",MODE_PRIVATE).getBoolean("isad",true)) {
					builder.setPositiveButton("关闭广告", new DialogInterface.OnClickListener() {
						@Override  public void onClick(DialogInterface p1, int p2) {
							SharedPreferences.Editor writer=getSharedPreferences("yyc",MODE_PRIVATE).edit();
							writer.putBoolean("isad",false);
							writer.apply();
						}});
				} else {
					builder.setPositiveButton("开启广告", new DialogInterface.OnClickListener() {
						@Override  public void onClick(DialogInterface p1, int p2) {
							SharedPreferences.Editor writer=getSharedPreferences("yyc",MODE_PRIVATE).edit();
							writer.putBoolean("isad",true);
							writer.apply();
						}});
				}
				builder.show();
			}});
		screenMonitor = new ScreenStateMonitor(this);
		// Every callback is empty, so screen events change nothing on this screen.
		screenMonitor.start(new ScreenStateMonitor.ScreenStateListener() {
				@Override  public void onScreenOn() {}
				@Override  public void onScreenOff() {}
				@Override  public void onUserPresent() {}});


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		screenMonitor.stop();
	}


	/**
	 * The action-bar up arrow (android.R.id.home) finishes this screen; any other item goes to the
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {if(item.getItemId() == android.R.id.home){finish(); return true;} return super.onOptionsItemSelected(item);}//返回箭头
	/**
	 * Colours the status bar only on API 21 or later, where Window.setStatusBarColor exists;
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window draw that colour. Any exception is printed
	 * and ignored.
	 */
	public void setStatusBarColor(int color){
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(color);
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * resolveActivity returns null when the named video-detail activity of the theme manager
	 * package is absent, so false here disables the lock-screen row.
	 */
	public boolean isThemeManagerInstalled() {
		Intent intent=new Intent ();
		intent.setClassName("com.android.thememanager","com.android.thememanager.activity.VideoDetailActivity");
		return getPackageManager().resolveActivity(intent,0)!=null;
	}
}
