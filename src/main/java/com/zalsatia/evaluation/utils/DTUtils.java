/*
 * Stateless UI helpers: a shake animation on a view, a numeric string built from random digits and
 * the clock, bitmap scaling and a soft-keyboard toggle.
 */
package com.zalsatia.evaluation.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.zalsatia.evaluation.R;

public class DTUtils {

	/**
	 * 错误时候的震动
	 * 
	 * @param v
	 */
	public static void startAnimationErr(Context context, View v) {
		// A null context or view makes the call do nothing instead of failing.
		if (context == null || v == null)
			return;
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		v.startAnimation(shake);
	}

	/**
	 * return a random string made of digits
	 * 
	 * @return
	 */
	public static String getRandomStr() {

		double ra = Math.random() * 10;
		// The range [0,10) mod 4 gives [0,4), and the cast picks index 0 to 3; for example 6.7 % 4
		// = 2.7 → index 2 → 5, so the first digit is always odd.
		ra = ra % 4;

		int[] cArr = { 1, 3, 5, 7 };
		int c = cArr[(int) ra];

		int a = (int) (Math.random() * 10);
		long b = System.currentTimeMillis();
		// Milliseconds divided by 100 count tenths of a second.
		b = b / 100;
		// d is 0 to 999 with no zero padding, so the string length varies.
		int d = (int) (Math.random() * 1000);
		StringBuffer sb = new StringBuffer();
		sb.append(c).append(a).append(b).append(d);
		return sb.toString();
	}
	
	public static Bitmap zoomBitmap(Bitmap bitmap,float ratio) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        // With filtering on, a 200×100 bitmap at ratio 0.5 becomes 100×50.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
	
	public static void popupSoftKeyboard(Context context){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggling shows the keyboard when it is hidden and hides it when it is shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
