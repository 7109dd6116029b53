/*
 * Lets a caller force the view's measured size in pixels: setVideoSize stores the size and
 * requests a layout, and onMeasure then ignores the parent's measure specs.
 */
package app.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that measures itself to the size given by setVideoSize, once one is given.
 */
public class myVideoView extends VideoView {
	int videoWidth = 0, videoHeight = 0;

	public myVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero in either dimension falls back to VideoView's own measuring, so setVideoSize(0,
		// h) undoes an earlier size.
		if (videoWidth != 0 && videoHeight != 0) {
			setMeasuredDimension(videoWidth, videoHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
