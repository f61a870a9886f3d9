/*
 * First step of sign-up or password recovery, chosen by the int extra "type" of the starting
 * intent. It sets the title and button text for that flow, checks the typed phone number with
 * PublicUtil.isMobileNO, strips dashes and a +86 or 86 prefix, and runs RegistActivityTask. The
 * task calls NetProtocol.register for sign-up or forgetPassword for recovery. On success
 * RegistSecondActivity starts with the cleaned number and the same type, while this screen stays
 * open beneath it.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;

/**
 * 注册第一个界面
 */
public class RegistFirstActivity extends BasicActivity implements
		View.OnClickListener {
	public static final int TYPE_REGISTER = 0;// 类型为注册
	public static final int TYPE_FORGOT_PASSWORD = 1;// 类型为忘记密码
	public static final int TYPE_MODIFY_PERSONAL_INFORM = 2;// 修改个人信息
	private int type = TYPE_REGISTER;// 默认为注册

	private ImageButton ib_back;// 返回键

	private Button btn_register_first_next;// 下一步按钮

	private RelativeLayout rl_register_first_middle;// 用户输入框的布局
	private EditText et_register_name;// 用户输入框

	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_first);

		// init must run before findView, whose switch reads type; the intent must carry extras,
		// and a missing "type" key reads as 0, sign-up.
		init();
		findView();
	}

	private void init() {
		type = getIntent().getExtras().getInt("type");// 获取注册，类型（注册、忘记密码）
	}

	// 引入界面组件并添加事件
	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_title);

		rl_register_first_middle = (RelativeLayout) findViewById(R.id.rl_register_first_middle);
		et_register_name = (EditText) findViewById(R.id.et_register_name);
		btn_register_first_next = (Button) findViewById(R.id.btn_register_first_next);
		btn_register_first_next.setOnClickListener(this);

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);

		// TYPE_MODIFY_PERSONAL_INFORM and any other value keep the texts set in the layout.
		switch (type) {
		case TYPE_REGISTER:
			tv_title.setText(R.string.register);
			btn_register_first_next.setText(R.string.register_next);
			break;
		case TYPE_FORGOT_PASSWORD:
			tv_title.setText(R.string.forget_pwd_title);
			btn_register_first_next.setText(R.string.get_temp_pwd);
			break;
		default:
			break;
		}
	}

	// 按返回键关闭
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:// 点击了返回
			finish();
			break;
		case R.id.btn_register_first_next:// 点击了下一步
			String username = et_register_name.getText().toString();// 获取电话号码
			// An empty field shakes the input row and returns before any check or request.
			if (username == null || username.length() <= 0) {// 若电话号码为空，则RelativeLayout抖动
				rl_register_first_middle.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.shake));
				Toast.makeText(this,
						getResources().getString(R.string.input_eleven_phone_num), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (PublicUtil.isMobileNO(username)) {// 判断电话号码是否有效
				// Example: "+86-12345678901" loses its dashes to give "+8612345678901", which
				// contains "+86", so the first three characters are dropped, leaving
				// "12345678901"; "8612345678901" instead loses its first two.
				username = username.replaceAll("-", "");
				if (username.indexOf("+86") > -1) {
					username = username.substring(3, username.length())
							.toString();
				} else if (username.startsWith("86")) {
					username = username.substring(2, username.length())
							.toString();
				}

				// 开启异步实现注册，或忘记密码
				if (NetUtil.checkNet(RegistFirstActivity.this)) {
					pd.setMessage(getResources()
							.getString(R.string.pd_excuting));
					// The dialog stays up until RegistActivityTask.onPostExecute dismisses it.
					pd.show();
					new RegistActivityTask()
							.execute(new String[] { username });
				} else {
					NetUtil.showToastNoNet(this);
				}

			} else {		
				rl_register_first_middle.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.shake));
				Toast.makeText(this, getResources().getString(R.string.input_eleven_phone_num),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * telNum is assigned inside doInBackground as the call is made, then read in onPostExecute to
	 * pass the number on.
	 */
	public class RegistActivityTask extends AsyncTask<String, Integer, Boolean> {
		String telNum;

		@Override
		protected Boolean doInBackground(String... arg0) {
			// For any type other than sign-up or recovery no request is made and null is returned.
			Boolean result = null;
			switch (type) {
			case TYPE_REGISTER:
				result = new NetProtocol(RegistFirstActivity.this).register(
						telNum = arg0[0], 2);
				break;
			case TYPE_FORGOT_PASSWORD:
				result = new NetProtocol(RegistFirstActivity.this)
						.forgetPassword(telNum = arg0[0]);
				break;
			default:
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			// A null or false result only closes the dialog: no message is shown and the user
			// stays on this screen.
			if (result != null && result) {
				Intent i = new Intent(RegistFirstActivity.this,
						RegistSecondActivity.class);
				i.putExtra("telNum", telNum);
				// The type is passed on so the next screen follows the same flow; other values add
				// no "type" extra.
				switch (type) {
				case TYPE_REGISTER:		
					i.putExtra("type", TYPE_REGISTER);
					break;
				case TYPE_FORGOT_PASSWORD:
					i.putExtra("type", TYPE_FORGOT_PASSWORD);
					break;
				default:
					break;
				}

				startActivity(i);
			}

		}
	}

}
