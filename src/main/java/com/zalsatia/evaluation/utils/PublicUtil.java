/*
 * Stateless checks used on form input and before writing files: the storage state, a width-style
 * length, and whole-string regular-expression matches for names, e-mail addresses, mobile numbers
 * and passwords.
 */
package com.zalsatia.evaluation.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.zalsatia.evaluation.R;

import java.util.regex.Pattern;

/**
 * Input checks and the external storage check.
 */
public class PublicUtil {

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static void showToastNoSDCard(Context context) {
		Toast.makeText(context, R.string.has_no_sdcard, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * A Chinese (or other non-ASCII) character counts as 2, any other as 1.
	 */
	public static int getCharLength(String str) {
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			// Any char above 127 counts as 2, so "宝宝ab" gives 2+2+1+1 = 6. Chars are UTF-16 units,
			// so a character outside the BMP counts as 4. A null string throws
			// NullPointerException.
			length += str.charAt(i) > 127 ? 2 : 1;
		}
		return length;
	}

	/**
	 * Chinese characters, letters, digits and the underscore.
	 */
	public static boolean isChineseDataType(String str) {
		// Pattern.matches must cover the whole string and + needs at least one char, so an empty
		// string fails. \w here means ASCII letters, digits and the underscore.
		return Pattern.matches("[\\u4e00-\\u9fa5\\w]+", str);
	}

	public static boolean isEmail(String str) {
		return Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", str);
	}

	/**
	 * An 11-digit mobile number beginning with 1, also with a +86 or 86 prefix and dashes, which
	 * the callers strip afterwards.
	 */
	public static boolean isMobileNO(String mobiles) {
		// Dashes are removed before matching, so 130-1234-5678 becomes 13012345678 and matches, as
		// does +8613012345678. Twelve digits without a prefix fail.
		return Pattern.matches("(\\+?86)?1\\d{10}", mobiles.replace("-", ""));
	}

	/**
	 * Letters and digits only.
	 */
	public static boolean isPwdDataType(String str) {
		// An empty string fails, because + needs at least one char.
		return Pattern.matches("[A-Za-z0-9]+", str);
	}
}
