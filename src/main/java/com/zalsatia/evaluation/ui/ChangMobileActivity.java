/*
 * Changes the account's mobile number. The click handler checks the input in a fixed order: fields
 * not empty, mobile format, prefix removal, password length, then password format. Only then, with
 * a network, does it start ChangMobileActivityTask. A successful change chains into
 * SyncUserInfoTask, and only a successful sync shows the success toast and closes the screen. The
 * inherited progress dialog pd stays up across both tasks and is dismissed by whichever task ends
 * the chain.
 */
package com.zalsatia.evaluation.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;

public class ChangMobileActivity extends BasicActivity implements
		OnClickListener {

	private EditText et_mobile;
	private ImageButton ib_back;
	private EditText et_pwd;
	private Button btn_register_second_next;
	private RelativeLayout rl_mobile;
	private RelativeLayout rl_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_mobile);
		findView();
	}

	private void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		rl_mobile = (RelativeLayout) findViewById(R.id.rl_mobile);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		rl_pwd = (RelativeLayout) findViewById(R.id.rl_pwd);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_register_second_next = (Button) findViewById(R.id.btn_register_second_next);
		btn_register_second_next.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {

			finish();
			break;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back: {
			finish();
			break;
		}
		case R.id.btn_register_second_next: {
			String mobile = et_mobile.getText().toString();
			String pwd = et_pwd.getText().toString();
			// The mobile field is checked first, so when both fields are empty only the mobile
			// error is shown.
			if (mobile.length() <= 0 || pwd.length() <= 0) {
				if (mobile.length() <= 0) {

					DTUtils.startAnimationErr(this, rl_mobile);

					Toast.makeText(ChangMobileActivity.this,
							R.string.input_new_mobile_hint, Toast.LENGTH_SHORT)
							.show();

				} else if (pwd.length() <= 0) {
					DTUtils.startAnimationErr(this, rl_pwd);

					Toast.makeText(ChangMobileActivity.this,
							R.string.input_password, Toast.LENGTH_SHORT).show();

				}

			} else {
				// The format check runs on the raw input, before dashes and the country prefix are
				// removed.
				boolean isMobile = PublicUtil.isMobileNO(mobile);
				if (!isMobile) {
					rl_mobile.startAnimation(AnimationUtils.loadAnimation(this,
							R.anim.shake));
					// 11位正确手机号
					Toast.makeText(ChangMobileActivity.this,
							getResources().getString(R.string.input_eleven_phone_num),
							Toast.LENGTH_SHORT).show();

				} else {
					// 统一规格，去掉"-"、开头的"+86"以及"86"
					mobile = mobile.replaceAll("-", "");
					// Where "+86" appears, the first three characters are dropped; otherwise a
					// leading "86" loses its first two. So "+86" followed by eleven digits leaves
					// just the eleven digits.
					if (mobile.indexOf("+86") > -1) {
						mobile = mobile
								.substring(3, mobile.length());
					} else if (mobile.startsWith("86")) {
						mobile = mobile.substring(2,
								mobile.length());
					}

					// Lengths 6 through 16 pass; 5 or 17 are rejected.
					if (pwd.length() < 6 || pwd.length() > 16) {
						// 密码为6~16
						rl_pwd.startAnimation(AnimationUtils.loadAnimation(
								this, R.anim.shake));
						Toast.makeText(ChangMobileActivity.this,
								getResources().getString(R.string.pwd_length_error),
								Toast.LENGTH_SHORT).show();

					} else {
						// 检测密码格式
						boolean isPwdEN = PublicUtil.isPwdDataType(pwd);
						if (!isPwdEN) {
							rl_pwd.startAnimation(AnimationUtils.loadAnimation(
									this, R.anim.shake));
							Toast.makeText(ChangMobileActivity.this,
									getResources().getString(R.string.pwd_type_error),
									Toast.LENGTH_SHORT).show();

						} else {
							if (NetUtil.checkNet(ChangMobileActivity.this)) {
								pd.setMessage(getResources().getString(
										R.string.pd_loading));
								pd.show();
								ChangMobileActivityTask task = new ChangMobileActivityTask();
								// The order of arguments matters: doInBackground reads params[0]
								// as the normalized mobile and params[1] as the password.
								task.execute(mobile, pwd);
							} else {
								NetUtil.showToastNoNet(ChangMobileActivity.this);
							}
						}
					}

				}
			}
			break;
		}
		default:
			break;
		}

	}

	public class ChangMobileActivityTask extends
			AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			NetProtocol np = new NetProtocol(ChangMobileActivity.this);
			return np.editMobile(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A null or false result ends the chain here with a failure toast; success keeps pd
			// showing and moves on to the sync.
			if (result == null || !result) {
				pd.dismiss();
				Toast.makeText(ChangMobileActivity.this,
						R.string.change_mobile_fail, Toast.LENGTH_SHORT).show();
			} else {
				// 向服务器发送同步数据请求
				new SyncUserInfoTask().execute();
			}

		}

	}

	class SyncUserInfoTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			NetProtocol np = new NetProtocol(ChangMobileActivity.this);
			return np.syncUserInfo();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A failed sync only hides the dialog, with no toast, and leaves the screen open.
			if (!result) {
				pd.dismiss();

			} else {
				super.onPostExecute(result);
				pd.dismiss();
				Toast.makeText(ChangMobileActivity.this,
						R.string.change_mobile_success, Toast.LENGTH_SHORT)
						.show();
				// The screen closes only after both the change and the sync succeed.
				ChangMobileActivity.this.finish();
			}
		}

	}

}
