/*
 * Logs a user in by phone number and password, then syncs their data, all inside LoginTask after
 * local checks for empty fields and a network. Once sync finishes, the user's first baby becomes
 * the current baby, or 0 when there are none. On success it broadcasts the login change, opens
 * DirectBabyActivity when the temporary user had reports, and finishes.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;

/**
 * 登录：手机号和密码登录，同步用户数据；临时用户登录前做的测评报告交给DirectBabyActivity归属
 */
public class LoginActivity extends BasicActivity implements View.OnClickListener {
	private EditText et_login_name;
	private EditText et_login_pwd;
	private Button btn_login;
	private Button btn_register;
	private TextView tv_forget_pwd;

	/**
	 * 临时用户的报告id（逗号分隔）和其中最早的创建时间（秒）
	 */
	private String reportIds = "";
	private long reportMinCreateTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		findView();
	}

	private void findView() {
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		tv_forget_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The phone number is trimmed, but the password is sent exactly as typed, spaces
			// included.
			String tel = et_login_name.getText().toString().trim();
			String pwd = et_login_pwd.getText().toString();
			if (tel.length() == 0) {
				Toast.makeText(this, R.string.phone_hint, Toast.LENGTH_SHORT).show();
				return;
			}
			if (pwd.length() == 0) {
				Toast.makeText(this, R.string.pwd_hint, Toast.LENGTH_SHORT).show();
				return;
			}
			// Checked after the field checks, so an empty field gets its hint even when offline.
			if (!NetUtil.checkNet(this)) {
				NetUtil.showToastNoNet(this);
				return;
			}
			pd.setMessage(getResources().getString(R.string.pd_excuting));
			pd.show();
			// tel and pwd reach doInBackground as params[0] and params[1].
			new LoginTask().execute(tel, pwd);
			break;
		case R.id.btn_register:
			// 注册
			Intent register = new Intent(this, RegistFirstActivity.class);
			// Register and forgotten password both open RegistFirstActivity and are told apart by
			// the type extra.
			register.putExtra("type", RegistFirstActivity.TYPE_REGISTER);
			startActivity(register);
			break;
		case R.id.tv_forget_pwd:
			// 忘记密码
			Intent forget = new Intent(this, RegistFirstActivity.class);
			forget.putExtra("type", RegistFirstActivity.TYPE_FORGOT_PASSWORD);
			startActivity(forget);
			break;
		}
	}

	/**
	 * 临时用户的报告在临时用户的数据库里，登录会换掉用户id，所以在登录前读出
	 */
	private void findTempReports() {
		Long tmpUid = UserState.getTmp_uId(this);
		// Returns early when a user is already signed in, when there is no temporary user, or when
		// the current user id isn't the temporary one; only an active temporary user has reports
		// to carry over.
		if (UserState.checkSignIn(this) || tmpUid == null
				|| !tmpUid.equals(UserState.getUserId(this))) {
			return;
		}
		List<ReportLevel1> reports = new ReportDaoImpl(this)
				.findAllReports(UserState.getTmp_bId(this));
		StringBuilder ids = new StringBuilder();
		for (ReportLevel1 report : reports) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(report.result_id);
			// 0 means no value yet, so the first report always sets it; createTimes 300, 120 and
			// 250 leave 120.
			if (reportMinCreateTime == 0 || report.createTime < reportMinCreateTime) {
				reportMinCreateTime = report.createTime;
			}
		}
		// The ids joined by commas, such as "7,9,12"; with no reports it stays "", which later
		// skips DirectBabyActivity.
		reportIds = ids.toString();
	}

	class LoginTask extends AsyncTask<String, Object, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Must come before signin. It fills fields on the worker thread that onPostExecute
			// reads after the task ends.
			findTempReports();
			NetProtocol netProtocol = new NetProtocol(LoginActivity.this);
			// A failed sign-in returns before any sync, so the current baby is left unchanged.
			if (!netProtocol.signin(params[0], params[1])) {
				return false;
			}
			// Fills babys in the new user's database, which getBabysByUid reads next.
			netProtocol.syncUserInfo();
			// 用户的第一个宝宝成为当前宝宝；没有宝宝时测评前先创建
			List<Baby> babys = new BabyDaoImpl(LoginActivity.this)
					.getBabysByUid(UserState.getUserId(LoginActivity.this));
			if (babys != null && babys.size() > 0) {
				UserState.setCurBabyId(babys.get(0).getId(), LoginActivity.this);
			} else {
				// 0 means there is no current baby.
				UserState.setCurBabyId(0L, LoginActivity.this);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed on both failure and success.
			pd.dismiss();
			if (!result) {
				Toast.makeText(LoginActivity.this, R.string.login_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(LoginActivity.this, R.string.login_success,
					Toast.LENGTH_SHORT).show();
			sendBroadcast(new Intent("com.zalsatia.evaluation.changeLoginState"));
			// 主界面重新读出用户的宝宝，标题显示当前宝宝
			sendBroadcast(new Intent("com.zalsatia.evaluation.directbaby"));
			// DirectBabyActivity opens only when there were temporary reports, and receives their
			// earliest createTime along with the ids.
			if (reportIds.length() > 0) {
				Intent intent = new Intent(LoginActivity.this, DirectBabyActivity.class);
				intent.putExtra("reportIds", reportIds);
				intent.putExtra("reportMinCreateTime", reportMinCreateTime);
				startActivity(intent);
			}
			// The screen finishes on every successful login, so going back from DirectBabyActivity
			// doesn't return here.
			finish();
		}
	}
}
