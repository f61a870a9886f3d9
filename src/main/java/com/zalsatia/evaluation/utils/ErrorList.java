/*
 * Maps server error codes to string resource ids. getErrorStringId builds the field name "E_" +
 * code and reads that public static field by reflection, returning 0 when no field matches.
 * Several codes share one message: 101/102, 103/105, 130/131 and 220–227. To support a new code,
 * add a public static int field named exactly E_<code>, since getField sees only public fields.
 * For example, "104" reads E_104 and gives R.string.err_104, while "999" has no field and gives 0.
 */
package com.zalsatia.evaluation.utils;

import com.zalsatia.evaluation.R;

import java.lang.reflect.Field;

/**
 * error detail list
 */
public class ErrorList {

	/**
	 * E_101 and E_102 point to the same resource, so they show the same text.
	 */
	public static final int E_101 = R.string.err_101_102;
	public static final int E_102 = R.string.err_101_102;
	public static final int E_103 = R.string.err_103_105;
	public static final int E_104 = R.string.err_104;
	public static final int E_105 = R.string.err_103_105;
	public static final int E_106 = R.string.err_106;
	public static final int E_107 = R.string.err_107;
	public static final int E_108 = R.string.err_108;
	public static final int E_120 = R.string.err_120;
	public static final int E_121 = R.string.err_121;
	public static final int E_122 = R.string.err_122;
	public static final int E_123 = R.string.err_123;
	public static final int E_130 = R.string.err_130_131;
	public static final int E_131 = R.string.err_130_131;
	public static final int E_132 = R.string.err_132;
	public static final int E_201 = R.string.err_201;
	public static final int E_202 = R.string.err_202;
	public static final int E_203 = R.string.err_203;
	public static final int E_204 = R.string.err_204;
	public static final int E_205 = R.string.err_205;
	public static final int E_220 = R.string.err_220_227;
	public static final int E_221 = R.string.err_220_227;
	public static final int E_222 = R.string.err_220_227;
	public static final int E_223 = R.string.err_220_227;
	public static final int E_224 = R.string.err_220_227;
	public static final int E_225 = R.string.err_220_227;
	public static final int E_226 = R.string.err_220_227;
	public static final int E_227 = R.string.err_220_227;
	public static final int E_240 = R.string.err_240;
	public static final int E_241 = R.string.err_241;
	public static final int E_250 = R.string.err_250;
	public static final int E_260 = R.string.err_260;
	public static final int E_301 = R.string.err_301;
	public static final int E_302 = R.string.err_302;
	public static final int E_303 = R.string.err_303;
	public static final int E_304 = R.string.err_304;
	public static final int E_600 = R.string.err_600;

	/**
	 * 获取错误码对应的字符串资源 没有则默认为0
	 * 
	 * @param num
	 *            错误码
	 * @return id
	 */
	@SuppressWarnings("rawtypes")
	public static int getErrorStringId(String num) {
		try {
			Class errorList = ErrorList.class;
			// A null num becomes "E_null" and simply finds no field.
			Field field = errorList.getField("E_" + num);
			// The field is static, so the object passed to getInt is ignored.
			return field.getInt(errorList);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached for any unknown code or reflection failure; the caller gets 0 as the no-match
		// result.
		return 0;
	}
}
