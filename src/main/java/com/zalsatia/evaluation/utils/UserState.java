/*
 * Keeps login state and per-user settings in static fields backed by the private "PREF_DATA"
 * SharedPreferences file. Getters return the static field when it is set and otherwise read the
 * preference, where a missing key reads as 0, false or an empty string. Setters write the
 * preference with commit() and then update the field. Many keys carry the user id as a prefix, so
 * their values differ per user. cleanState resets the token, key, user id and status to their
 * logged-out values, while other cached fields keep what they hold.
 */
package com.zalsatia.evaluation.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Holds only static members; every method takes a Context so it can open the preference file.
 */
public class UserState {
	// 未登录
	public static final int UNLOGIN = 0;
	// 新浪登录
	public static final int SINA_WEIBO_LOGIN = 1;
	// 混合登录
	public static final int OTHER_LOGIN = 2;
	private static final String USERSTATE = "userState";
	private static final String SKEY = "sKey";
	private static final String STOKEN = "sToken";
	// user local id
	private static Long uId;
	private static String sKey;
	private static Integer sToken;
	/**
	 * getStatus reloads this field from preferences on every call, so it is not used as a cache.
	 */
	private static int status;

	// baby local id
	private static Long bId;

	/**
	 * Cached temporary ids; null until first read or set, and a stored 0 means none.
	 */
	private static Long tmp_uId;
	private static Long tmp_bId;

	/**
	 * Once this field is non-null, later calls return it without asking the telephony service
	 * again.
	 */
	private static String equipmentId;

	/**
	 * get the equipment's id
	 * 
	 * @param con
	 * @return
	 */
	public static String getEquipmentId(Context con) {
		// If the telephony service reports null, nothing is cached and the next call queries it
		// again.
		if (equipmentId != null) {
			return equipmentId;
		} else {
			equipmentId = getDeviceId(con);
			return equipmentId;
		}
	}

	/**
	 * get user's id
	 * 
	 * @param con
	 *            context
	 * @return User's id or null
	 */
	public static Long getUserId(Context con) {
		// A null field means either not loaded yet or no user. A stored 0, which is also the
		// default for a missing key, means no user; the field stays null, so the next call reads
		// preferences again.
		if (null == uId) {
			Long uId = readData_long("LocalId", con);
			if (uId == 0) {
				return null;
			}
			UserState.uId = uId;
		}
		return uId;
	}
	public static void setUserId(Long uid, Context con) {
		saveData("LocalId", uid, con);

		// Storing 0 clears the cache, and 0 reads back as null. A null uid throws
		// NullPointerException when saveData unboxes it for putLong, before the cache changes.
		if (uid == 0) {
			uId = null;
		} else {
			uId = uid;
		}
	}

	public static int getTempBabySex(Context con) {
		int sex = readData_int("TempBabySex", con);
		// Any other stored value, including 0 for a missing key, becomes 1.
		if (sex != 1 && sex != 2) {
			sex = 1;
		}
		return sex;
	}

	public static void setTempBabySex(int sex, Context con) {
		saveData_int("TempBabySex", sex, con);
	}

	/**
	 * Returns 0 rather than null when nothing is stored, unlike the id getters.
	 */
	public static Long getTempBabyBirthday(Context con) {
		return readData("TempBabyBirthday", con);
	}

	public static void setTempBabyBirthday(Long birthday, Context con) {
		saveData("TempBabyBirthday", birthday, con);
	}

	/**
	 * get current baby's id
	 * 
	 * @param con
	 *            context
	 * @return baby's id or null
	 */
	public static Long getCurBabyId(Context con) {
		// Same rule as getUserId: 0 or a missing key gives null and leaves the field unset.
		if (null == bId) {
			Long bId = readData_long("CurBabyId", con);
			if (bId == 0) {
				return null;
			}
			UserState.bId = bId;
		}
		return bId;
	}

	public static void setCurBabyId(Long bid, Context con) {
		saveData("CurBabyId", bid, con);
		if (bid == 0) {
			bId = null;
		} else {
			bId = bid;
		}
	}

	/**
	 * Same caching rule as getUserId, under the key "tmp_uid".
	 */
	public static Long getTmp_uId(Context con) {
		if (null==tmp_uId) {
			Long local_uid = readData_long("tmp_uid", con);
			if (local_uid==0) {
				return null;
			}
			tmp_uId=local_uid;
		}
		return tmp_uId;
	}

	public static void setTmp_uId(Long tmp_uId,Context con) {
		saveData("tmp_uid", tmp_uId, con);
		if(tmp_uId==0){
			UserState.tmp_uId = null;
		}else{
			UserState.tmp_uId = tmp_uId;
		}		
	}

	public static Long getTmp_bId(Context con) {
		if (null==tmp_bId) {
			Long tmp_bid = readData_long("tmp_bid", con);
			if (tmp_bid==0) {
				return null;
			}
			tmp_bId=tmp_bid;
		}
		return tmp_bId;
	}

	public static void setTmp_bId(Long tmp_bId,Context con) {	
		saveData("tmp_bid", tmp_bId, con);
		if(tmp_bId==0){
			UserState.tmp_bId = null;
		}else{
			UserState.tmp_bId = tmp_bId;
		}		
	}

	/**
	 * The key and the default are both built from the user id. With user 42 and no stored name it
	 * returns "42". With no user, getUserId returns null and concatenation gives "nulldbName" and
	 * "null".
	 */
	public static String getDatabaseName(Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getString(getUserId(con) + "dbName", getUserId(con)+"");
	}

	/**
	 * restore long data
	 * @param key
	 *            data's key
	 * @param value
	 *            the value to restore
	 */
	private static void saveData(String key, Long value,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putLong(key, value).commit();
	}

	/**
	 * read long data
	 * 
	 * @param key
	 *            data key
	 * @return the stored value or 0
	 */
	private static Long readData(String key,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getLong(key,0);
	}

	/**
	 * get equipment id(IMEI)
	 * 
	 * @param con
	 * @return
	 */
	private static String getDeviceId(Context con) {
		// The cast assumes the service is a TelephonyManager; its result may be null, which
		// getEquipmentId then does not cache.
		TelephonyManager tm = (TelephonyManager) con
				.getSystemService(con.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * get user's state
	 * 
	 * @param con
	 *            context
	 * @return the user's state
	 */
	public static int getStatus(Context con) {
		// Rereads on every call, so it always reflects the last committed status.
		status = readData_int(USERSTATE, con);
		return status;
	}

	/**
	 * set user's state
	 * 
	 * @param status
	 *            the user's state to set
	 * @param con
	 *            context
	 */
	public static void setStatus(int status, Context con) {
		// Values other than 0, 1 or 2 are ignored, and neither the field nor the preference
		// changes.
		if (status == UNLOGIN || status == SINA_WEIBO_LOGIN
				|| status == OTHER_LOGIN) {
			UserState.status = status;
			saveData_int(USERSTATE, status, con);
		}
	}

	/**
	 * get session's token
	 * 
	 * @param con
	 * @return sToken
	 */
	public static Integer getsToken(Context con) {
		// With no stored token, the field becomes 0 rather than null, and the method returns null.
		// cleanState stores 0, which reads back the same way.
		if (null == sToken) {
			sToken = readData_int(STOKEN,con);
		}
		return sToken == 0 ? null : sToken;
	}

	public static void setsToken(Integer stoken,Context con) {
		// Null is ignored, so storing 0 is the only way to clear the token.
		if (stoken != null) {
			saveData_int(STOKEN, stoken,con);
			sToken = stoken;
		}
	}

	public static String getsKey(Context con) {
		if (null == sKey) {
			sKey= con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).getString(SKEY, "");
		}
		// An empty string stands for no key; after cleanState stores "", this returns null.
		return "".equals(sKey)?null:sKey;
	}

	public static void setsKey(String skey,Context con) {
		if (skey != null) {
			con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).edit()
					.putString(SKEY, skey).commit();
			sKey = skey;
		}
	}
	
	private static Integer sVp;

	public static void setVp(Integer vp,Context con) {
		if(vp!=null){
			con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).edit()
			.putInt("vp", vp).commit();
			sVp=vp;
		}
	}

	/**
	 * Unlike the token getter, a missing value returns 0, not null.
	 */
	public static Integer getVp(Context context) {
		if (sVp==null) {
			sVp=context.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).getInt("vp", 0);
		}
		return sVp;
	}

	/**
	 * The status write comes after the user id is cleared. Only wifi_auto and location are reset
	 * here; share, tencent_share, system_msg, bt and the other cached fields keep their values.
	 */
	public static void cleanState(Context con) {
		setsToken(0, con);
		setsKey("", con);
		setUserId(0L, con);
		setStatus(UNLOGIN, con);
		wifi_auto = null;
		location = null;
	}
	private static Long share;
	private static Long tencent_share;
	private static Long system_msg;
	private static void saveData_int(String key, int value, Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putInt(key, value).commit();
	}

	private static int readData_int(String key, Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}

	private static void saveData_long(String key, long value,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putLong(key, value).commit();
	}

	private static long readData_long(String key,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getLong(key, 0);
	}
	public static Long getShare(Context con) {
		if(null==share){
			// The key depends on the stored user: user 42 gives "42_share", no user "_share".
			// Once cached, the value is not re-read when the user changes.
			if(null==getUserId(con)){
				share = readData("_share",con);
			}else{
				share=readData(uId+"_share",con);
			}
		}
		return share;
	}

	/**
	 * The cache is set directly, so a later getShare returns flag without reading again.
	 */
	public static void setShare(Long flag,Context con) {
		if(null==getUserId(con)){
			saveData("_share",flag,con);
		}else{
			saveData(uId+"_share",flag,con);
		}
		share=flag;
	}
	/**
	 * Uses the same key scheme as getShare: "<userId>_tencent_share", or "_tencent_share" when
	 * there is no user.
	 */
	public static Long getTencentShare(Context con) {
		if(null==tencent_share){
			if(null==getUserId(con)){
				tencent_share = readData("_tencent_share",con);
			}else{
				tencent_share=readData(uId+"_tencent_share",con);
			}
		}
		return tencent_share;
	}

	public static void setTencentShare(Long flag,Context con) {
		if(null==getUserId(con)){
			saveData("_tencent_share",flag,con);
		}else{
			saveData(uId+"_tencent_share",flag,con);
		}
		tencent_share=flag;
	}
	public static Long getSystemMsg(Context con) {
		if(null==system_msg){
			if(null==getUserId(con)){
				system_msg = readData("_system_msg",con);
			}else{
				system_msg=readData(uId+"_system_msg",con);
			}
		}
		return system_msg;
	}

	public static void setSystemMsg(Long flag,Context con) {

		if(null==getUserId(con)){
			saveData("_system_msg",flag,con);
		}else{
			saveData(uId+"_system_msg",flag,con);
		}
		system_msg=flag;
	}
	/**
	 * These fields hold the last value read or written. Their getters below reread preferences on
	 * every call, except bt and the bt_sync fields.
	 */
	private static int countContent;
	private static Long bt;
	private static Long bt_sync_user;
	private static Long bt_sync_story;
	private static Boolean bt_content_status;
	private static Boolean record_status;
	private static Long bt_plan_time=0L;
	private static Boolean location;	
	public static final boolean ACCEPT_MESSAGE = true;
	public static final boolean UNACCEPT_MESSAGE = false;
	private static final String VP = "vp";
	private static final String Ask_For_Message="Ask_For_Message";
	private static final String Invite_Message = "Invite_Message";
	private static final String System_Message = "System_Message";
	private static final String LOCATION = "location";
	private static Boolean wifi_auto;
	private static final String WIFI_AUTO = "wifi_auto";

	/**
	 * The write happens only when a user id is stored; with no user, the call does nothing. The
	 * call also refreshes the shared uId field.
	 */
	private static void saveData_boolean(String key, boolean value,Context con) {
		uId = getUserId(con);
		if (null != uId) {
			key = uId + "_" + key;
			SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
			settings.edit().putBoolean(key, value).commit();
		}
	}

	/**
	 * With no user, concatenation produces "null_<key>". For example, "location" becomes
	 * "null_location" and reads as false.
	 */
	private static Boolean readData_boolean(String key,Context con) {
		Boolean i = true;
		uId = getUserId(con);
		// location defaults to off, everything else to on
		if (LOCATION.equals(key)) {
			i = false;
		}
		key = uId + "_" + key;
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		i = settings.getBoolean(key, i);
		return i;
	}

	/**
	 * Unprefixed key, defaulting to false when missing.
	 */
	private static Boolean readBoolean(String key,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	private static void saveBoolean(String key, boolean i,Context con) {
		SharedPreferences settings = con.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putBoolean(key, i).commit();
	}

	/**
	 * Reads the uId field as is, without calling getUserId, so the key depends on whether uId was
	 * loaded earlier in the process. User 42 gives "42_bt"; an unloaded field gives "_bt".
	 */
	public static Long getBt(Context con) {
		if (null == bt) {
			if (null != uId) {
				bt = readData_long(uId + "_bt",con);
			} else {
				bt = readData_long("_bt",con);
			}
		}
		return bt;
	}

	public static void setBt(Long ubt,Context con) {
		if (null != uId) {
			saveData(uId + "_bt", ubt,con);
		} else {
			saveData("_bt", ubt,con);
		}
		bt = ubt;
	}

	public static Long getBtSyncUser(Context con) {
		if (null == bt_sync_user) {
			// There is no null check, so with uId null the key is "null_bt_sync_user".
			bt_sync_user = readData_long(uId + "_bt_sync_user",con);
		}
		return bt_sync_user;
	}

	public static void setBtSyncUser(Long ubt,Context con) {
		saveData(uId + "_bt_sync_user", ubt,con);
		bt_sync_user = ubt;

	}

	public static Long getBtSyncStory(Context con) {
		if (null == bt_sync_story) {
			if (null != uId) {
				bt_sync_story = readData_long(uId + "_bt_sync_story",con);
			} else {
				bt_sync_story = readData_long("_bt_sync_story",con);
			}
		}
		return bt_sync_story;
	}

	public static void setBtSyncStory(Long ubt,Context con) {
		if (null != uId) {
			saveData(uId + "_bt_sync_story", ubt,con);
		} else {
			saveData("_bt_sync_story", ubt,con);
		}
		bt_sync_story = ubt;
	}

	/**
	 * The key joins uId, bid and both group ids. With uId 42, bid 7 and groups 1 and 2 it is
	 * "42_7_1_2". It is read on every call and defaults to false.
	 */
	public static Boolean getContentStatus(Long bid, Integer group1Id,
			Integer group2Id,Context con) {
		if (null != uId) {
			bt_content_status = readBoolean(uId + "_" + bid + "_" + group1Id
					+ "_" + group2Id,con);
		} else {
			bt_content_status = readBoolean("_" + bid + "_" + group1Id + "_"
					+ group2Id,con);
		}
		return bt_content_status;
	}

	public static void setContentStatus(Long bid, Integer group1Id,
			Integer group2Id, Boolean value,Context con) {
		if (null != uId) {
			saveBoolean(uId + "_" + bid + "_" + group1Id + "_" + group2Id,
					value,con);
		} else {
			saveBoolean("_" + bid + "_" + group1Id + "_" + group2Id, value,con);
		}
		bt_content_status = value;
	}

	/**
	 * Both branches use the same key "<bid>_record_status", so the value is shared across users.
	 */
	public static Boolean getRecordStatus(Long bid,Context con) {
		if (null != uId) {
			record_status = readBoolean(bid + "_record_status",con);
		} else {
			record_status = readBoolean(bid + "_record_status",con);
		}
		return record_status;
	}

	public static void setRecordStatus(Long bid,Boolean value,Context con) {
		if (null != uId) {
			saveBoolean(bid + "_record_status",value,con);
		} else {
			saveBoolean(bid + "_record_status",value,con);
		}
		record_status = value;
	}

	/**
	 * The key is "<uId>_<bid>_<plan_id>", or has a leading "_" when uId is unset; a missing key
	 * reads as 0.
	 */
	public static Long getPlanTime(Long bid, Integer plan_id,Context con) {
		if (null != uId) {
			bt_plan_time = readData_long(uId + "_" + bid + "_" + plan_id,con);
		} else {
			bt_plan_time = readData_long("_" + bid + "_" + plan_id,con);
		}
		return bt_plan_time;
	}

	public static void setPlanTime(Long bid, Integer plan_id, Long time,Context con) {
		if (null != uId) {
			saveData_long(uId + "_" + bid + "_" + plan_id, time,con);
		} else {
			saveData_long("_" + bid + "_" + plan_id, time,con);
		}
		bt_plan_time = time;
	}

	/**
	 * The key has no user prefix: group 5 uses "_count_5".
	 */
	public static Integer getCountContent(Integer group_id,Context con) {
		countContent = readData_int("_count_" + group_id,con);
		return countContent;
	}

	public static void setCountContent(Integer group_id, int value,Context con) {
		saveData_int("_count_" + group_id, value,con);
		countContent = value;
	}

	/**
	 * 检测是否已登录
	 * 
	 * @param context
	 *            上下文环境
	 * @return 已经登录或混合登录:TRUE 未登录:FALSE
	 */
	public static boolean checkSignIn(Context context) {
		// Reads the stored status fresh. 0, or any value other than 1 or 2, counts as signed out.
		int status = getStatus(context);
		return status == SINA_WEIBO_LOGIN || status == OTHER_LOGIN;
	}
	/**
	 * 获取版本号
	 * @return 当前应用的版本号
	 */
	public static String getAppVersionName(Context context) {
	    String versionName = "";
	    // If getPackageInfo throws, the error is logged and the initial "" is returned; a null or
	    // empty versionName also gives "".
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = pi.versionName;
	        if (versionName == null || versionName.length() <= 0) {
	            return "";
	        }
	    } catch (Exception e) {
	        Log.e("VersionInfo", "Exception", e);
	    }
	    return versionName;
	}

}
