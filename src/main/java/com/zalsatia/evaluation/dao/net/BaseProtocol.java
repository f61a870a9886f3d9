/*
 * The base class for network protocols: subclasses pass a response stream to parserJson and report
 * messages through toast, and both use the mContext given at construction.
 */
package com.zalsatia.evaluation.dao.net;

import android.content.Context;
import android.content.Intent;

import com.zalsatia.evaluation.utils.Constant;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * What every protocol shares: the context, the JSON answer and the toast broadcast that the main
 * screen shows, since requests run off the UI thread.
 */
public class BaseProtocol {
	protected Context mContext;

	public BaseProtocol(Context con) {
		mContext = con;
	}

	/**
	 * Null for a null stream or a body that is no JSON object.
	 */
	protected JSONObject parserJson(InputStream in) throws Exception {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads in 4096-byte blocks until end of stream and decodes only once all bytes are in, so
		// a multibyte character split across blocks stays whole.
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		try {
			return new JSONObject(body.toString("UTF-8"));
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	protected void toast(String msg) {
		Intent intent = new Intent(Constant.RECEIVER_TOAST);
		intent.putExtra("msg", msg);
		// The receiver is matched by the action Constant.RECEIVER_TOAST and reads the text from
		// the "msg" extra.
		mContext.sendBroadcast(intent);
	}
}
