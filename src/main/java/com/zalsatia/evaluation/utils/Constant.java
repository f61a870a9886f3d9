/*
 * Compile-time constants shared across the app: request and source-type codes, a server root plus
 * endpoint path fragments, and broadcast action names. Every endpoint fragment begins with "/" and
 * the root has no trailing slash, so joining them gives exactly one separator. SERVER_ROOT is the
 * host prefix that DownloadImage.findImage puts in front of image paths.
 */
package com.zalsatia.evaluation.utils;

public class Constant {

	/**
	 * Request code for an activity started for a result; the reply must be matched against this
	 * same value.
	 */
	public static final int TYPE_ACTIVITY_REQUEST_CODE = 1001;
	/**
	 * Values 0 and 1 tell apart the two places a screen can be opened from, so the two must stay
	 * different.
	 */
	public static final int TYPE_FROM_REPORT_LIST = 0;
	public static final int TYPE_FROM_FINISH_CONTENT = 1;
	
	/**
	 * Kept without a trailing slash, because each SERVER_PATH_* fragment supplies its own leading
	 * "/".
	 */
	public static final String SERVER_PATH_ROOT = "http://203.0.113.10/index.php/evaluation";
	//注册
	public static final String SERVER_PATH_REG = "/reg";
	//检查注册验证码
	public static final String SERVER_PATH_REG_AUTH = "/reg_auth";
	/**
	 * Like the fragments above, this starts with "/" so it can be joined to the root as it stands.
	 */
	public static final String SERVER_PATH_CHILD_INPUT = "/child_input";
	public static final String SERVER_PATH_PARENT_INPUT = "/parent_input";
	//登录
	public static final String SERVER_PATH_SIGNIN = "/signin";
	//提交反馈
	public static final String SERVER_PATH_SUGGESTION = "/suggestion";
	public static final String SERVER_PATH_POST = "/post";
	//同步
	public static final String SERVER_PATH_SYNC = "/sync";
	//检查版本更新
	public static final String SERVER_PATH_CHECK_VERSION = "/check_version";
	//修改密码
	public static final String SERVER_PATH_CHG_PIN = "/chg_pin";
	//忘记密码
	public static final String SERVER_PATH_FORGOT_PASSWORD = "/f_pin";
	//修改手机号
	public static final String SERVER_PATH_CHG_MOBILE = "/chg_mobile";
	//获取宝宝信息
	public static final String SERVER_PATH_GET_BB = "/get_bb";
	//创建宝宝信息
	public static final String SERVER_PATH_CREATE_BB = "/create_bb";
	//编辑宝宝信息
	public static final String SERVER_PATH_EDIT_BB = "/edit_bb";
	//删除宝宝信息
	public static final String SERVER_PATH_DEL_BB = "/del_bb";
	
	//设置临时设备
	public static final String SERVER_PATH_SET_TMP_DEVICE = "/set_tmp_device";
	
	/**
	 * The temporary-device fragments do not share the SERVER_PATH_ prefix, so a search by that
	 * prefix misses them.
	 */
	public static final String SERVER_TEMP_POST = "/tmp_post";
	
	public static final String SERVER_TEMP_REG = "/tmp_reg";
	
	
	//设置密码
	public static final String SERVER_PATH_SET_PWD = "/setpwd";
	
	public static final String SERVER_PATH_SYNC_STORY = "/sync_story";
	
	//刪除评估报告
	public static final String SERVER_PATH_DEL_REPORT = "/del_report";
	
	//设置评估报告
	public static final String SERVER_PATH_SET_REPORT = "/set_report";
	
	//消息推送設置
	public static final String SERVER_PATH_PUSH_SETTING = "/setting";
	
	//获取用户信息
	public static final String SERVER_PATH_GET_USER_INFO = "/get_user_info";
	
	//同步用户信息
	public static final String SERVER_PATH_SYNC_USER_INFO= "/sync_user_info";
	
	//更新用户信息
	public static final String SERVER_PATH_EDIT_USER= "/edit_user";

	// 服务器地址
	public static final String SERVER_ROOT = "http://" + "203.0.113.10";
	
	// sina微博授权回调页面
	public static final String SERVER_SINA_WEIBO_LOGIN = "http://203.0.113.10/index.php/callback/index";
	
	//删除宝宝的广播
	public static final String RECEIVER_DEL_BABY = "com.zalsatia.evaluation.delbaby";
	//更新宝宝的广播
	public static final String RECEIVER_UPDATE_BABY = "com.zalsatia.evaluation.updatebaby";
	//添加宝宝的广播
	public static final String RECEIVER_ADD_BABY = "com.zalsatia.evaluation.addbaby";
	//直接添加宝宝的广播
	public static final String RECEIVER_DIRECT_BABY = "com.zalsatia.evaluation.directbaby";
	
	/**
	 * Broadcast actions share the package-name prefix; sender and receiver must use the identical
	 * string or the intent is not delivered.
	 */
	public static final String RECEIVER_TOAST = "com.zalsatia.evaluation.toast";
	public static final String RECEIVER_CHG_LOGIN_STATE = "com.zalsatia.evaluation.changeLoginState";
}
