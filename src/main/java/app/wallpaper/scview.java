/*
 * Shows a one-row list whose only entry closes the screen when tapped. It also closes when the
 * screen turns off, through a ScreenStateMonitor that onCreate starts and onDestroy stops.
 */
package app.wallpaper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class scview extends AppCompatActivity {
	ScreenStateMonitor screenMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scview);

		ListView list = (ListView) findViewById(R.id.list);
		final String[] items = { "删除" };
		list.setAdapter(new ArrayAdapter(scview.this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list holds a single item, so every tap lands on position 0 and finishes the
				// activity.
				if (position == 0) {
					finish();
				}
			}

		});
		screenMonitor = new ScreenStateMonitor(this);
		screenMonitor.start(new ScreenStateMonitor.ScreenStateListener() {
		  @Override
		  public void onScreenOn() {    }
		  @Override
		  public void onScreenOff() {   finish();  }
		  @Override
		  public void onUserPresent() {}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with start() in onCreate, which always creates the monitor, so it is not null
		// here.
		screenMonitor.stop();
	}


}
