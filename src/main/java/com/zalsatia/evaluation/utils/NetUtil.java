/*
 * Answers whether a connected network exists, using the ConnectivityManager's active network, and
 * shows the no-network toast from any thread.
 */
package com.zalsatia.evaluation.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalsatia.evaluation.R;

/**
 * Network state: checked before each request.
 */
public class NetUtil {

	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as offline, so
		// the method returns false instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posted to the main looper, since some callers run on a plain thread.
	 */
	public static void showToastNoNet(final Context context) {
		// Because the toast is posted, it appears only after the caller returns, even when called
		// on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.toast_network_error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
