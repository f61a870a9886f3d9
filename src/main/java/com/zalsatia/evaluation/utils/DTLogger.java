/*
 * Writes debug lines under one tag and network-protocol errors at error level under another, so
 * the two can be filtered apart.
 */
package com.zalsatia.evaluation.utils;

import android.util.Log;

/**
 * Debug logging: d for the app, NetProLog for the exceptions of the network protocol.
 */
public class DTLogger {
	private static final String TAG = "Evaluation";
	private static final String NET_TAG = "NetProtocol";

	public static void d(String msg) {
		// String.valueOf makes a null message log as the text null.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void NetProLog(String msg) {
		Log.e(NET_TAG, String.valueOf(msg));
	}
}
