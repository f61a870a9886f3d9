/*
 * A settings screen whose visible parts follow the login state: when signed out it shows the login
 * button and the more-features text, when signed in the account rows and the logout button. Most
 * rows open another screen through the single startActivity at the end of onClick, while the
 * version check and logout act in place and return early. The version check runs in
 * CheckVersionTask and compares the server's version name with the app's by exact string equality.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：登录或账号管理与退出登录，推送消息，意见反馈，检查新版本，关于我们
 */
public class SettingActivity extends BasicActivity implements View.OnClickListener {
	private Button ib_login;
	private TextView tv_get_more_func;
	private RelativeLayout rl_account_manager;
	private LinearLayout rl_account_manager_expand;
	private Button btn_exit_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		findView();
	}

	private void findView() {
		ib_login = (Button) findViewById(R.id.ib_login);
		ib_login.setOnClickListener(this);
		tv_get_more_func = (TextView) findViewById(R.id.tv_get_more_func);
		rl_account_manager = (RelativeLayout) findViewById(R.id.rl_account_manager);
		rl_account_manager_expand = (LinearLayout) findViewById(R.id.rl_account_manager_expand);
		btn_exit_login = (Button) findViewById(R.id.btn_exit_login);
		btn_exit_login.setOnClickListener(this);
		findViewById(R.id.rl_modify_personal_inform).setOnClickListener(this);
		findViewById(R.id.rl_change_mobile).setOnClickListener(this);
		findViewById(R.id.rl_baby_manager).setOnClickListener(this);
		findViewById(R.id.rl_push_message_setting).setOnClickListener(this);
		findViewById(R.id.rl_feedback).setOnClickListener(this);
		findViewById(R.id.rl_check_version_update).setOnClickListener(this);
		findViewById(R.id.rl_about_us).setOnClickListener(this);
	}

	/**
	 * 从登录界面返回时也要按登录状态显示
	 */
	@Override
	protected void onResume() {
		super.onResume();
		changeLoginState();
	}

	/**
	 * 未登录：显示登录按钮；已登录：显示账号管理和退出登录
	 */
	private void changeLoginState() {
		boolean signIn = UserState.checkSignIn(this);
		// Both visibility values are worked out once so each view gets its group's value; GONE,
		// unlike INVISIBLE, also frees the hidden part's space.
		int signedIn = signIn ? View.VISIBLE : View.GONE;
		int signedOut = signIn ? View.GONE : View.VISIBLE;
		ib_login.setVisibility(signedOut);
		tv_get_more_func.setVisibility(signedOut);
		rl_account_manager.setVisibility(signedIn);
		rl_account_manager_expand.setVisibility(signedIn);
		btn_exit_login.setVisibility(signedIn);
	}

	@Override
	public void onClick(View v) {
		// Stays null for an id with no case, so such a click opens nothing.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ib_login:
			// Only the login row records an analytics event, named settingLogin.
			MobclickAgent.onEvent(this, "settingLogin");
			intent = new Intent(this, LoginActivity.class);
			break;
		case R.id.rl_modify_personal_inform:
			// Personal information opens RegistForthActivity, but its type constant comes from
			// RegistFirstActivity.
			intent = new Intent(this, RegistForthActivity.class);
			intent.putExtra("type", RegistFirstActivity.TYPE_MODIFY_PERSONAL_INFORM);
			break;
		case R.id.rl_change_mobile:
			intent = new Intent(this, ChangMobileActivity.class);
			break;
		case R.id.rl_baby_manager:
			intent = new Intent(this, BabyManagerActivity.class);
			break;
		case R.id.rl_push_message_setting:
			intent = new Intent(this, PushMessageSettingActivity.class);
			break;
		case R.id.rl_feedback:
			intent = new Intent(this, FeedBackActivity.class);
			break;
		case R.id.rl_about_us:
			intent = new Intent(this, AboutUsActivity.class);
			break;
		case R.id.rl_check_version_update:
			// The network is checked before the dialog, so when offline only the no-network toast
			// appears.
			if (!NetUtil.checkNet(this)) {
				NetUtil.showToastNoNet(this);
				return;
			}
			pd.setMessage(getResources().getString(R.string.pd_loading));
			pd.show();
			new CheckVersionTask().execute();
			// return rather than break, because no activity is started here; the task dismisses
			// the dialog in onPostExecute.
			return;
		case R.id.btn_exit_login:
			// 退出登录，主界面回到未登录状态
			UserState.cleanState(this);
			sendBroadcast(new Intent("com.zalsatia.evaluation.changeLoginState"));
			changeLoginState();
			return;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	class CheckVersionTask extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			// Runs on a worker thread; null means the request failed.
			return new NetProtocol(SettingActivity.this).checkVersion();
		}

		@Override
		protected void onPostExecute(String version) {
			super.onPostExecute(version);
			pd.dismiss();
			if (version == null) {
				Toast.makeText(SettingActivity.this, R.string.update_version_fail,
						Toast.LENGTH_SHORT).show();
			} else if (version.equals(UserState.getAppVersionName(SettingActivity.this))) {
				Toast.makeText(SettingActivity.this, R.string.no_version_update,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SettingActivity.this, "发现新版本：" + version,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
