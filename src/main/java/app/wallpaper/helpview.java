/*
 * Fills the screen with a WebView that loads the intent's "uri" extra under the "name" extra as
 * the title. GridTest expects taps on mode 2 items to open it.
 */
package app.wallpaper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the web page at extra "uri", titled with extra "name".
 */
public class helpview extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);
		setTitle(getIntent().getStringExtra("name"));
		webView.loadUrl(getIntent().getStringExtra("uri"));
	}
}
