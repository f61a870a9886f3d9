/*
 * Screens extend this class to get pd, analytics calls paired across onResume and onPause, the
 * display size, and setViewIcon for loading a picture in the background. Because pd is built in
 * onCreate before any subclass code runs, a subclass may use it anywhere after calling
 * super.onCreate.
 */
package com.zalsatia.evaluation.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.zalsatia.evaluation.utils.GetImageUtil;

/**
 * The parent of every screen: the progress dialog, the screen's size, pictures loaded off the UI
 * thread and the analytics session. It sets no content, since the screens request their window
 * features after it.
 */
public class BasicActivity extends Activity {
	protected ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pd = new ProgressDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Matched by the onPause call below, so subclasses that override these methods must call
		// super.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public int screenWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Read from the current display metrics, so the value changes with orientation.
		return dm.widthPixels;
	}

	public int screenHeight() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * Shows the picture, rounded, once it is found on the device or downloaded.
	 */
	public void setViewIcon(final ImageView iv, final String iconName,
			final String path, final String security, final String uid) {
		new AsyncTask<Object, Object, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				// Runs on a worker thread, so reading the file or downloading it does not block
				// the UI.
				return GetImageUtil.getImage(iconName, path, security, uid, true);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap leaves whatever image the view already shows.
				if (bitmap != null) {
					iv.setImageBitmap(GetImageUtil.toRoundCorner(bitmap, 100));
				}
			}
		}.execute();
	}
}
