/*
 * Collects a baby's sex and birthday from a user without an account, registers a temporary user
 * with them, and then passes the two catalogue group ids it was started with on to
 * StartContentActivity. onCreate reads the ids and builds the calendar that holds the chosen date.
 * onClick toggles the sex, opens the date picker and, on completion, checks the date and the
 * network before running TempRegisterTask. The task stores sex and birthday in UserState and calls
 * NetProtocol.tmpRegister off the main thread; on success it starts the test screen and finishes
 * this one.
 */
package com.zalsatia.evaluation.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.Calendar;

/**
 * 临时注册：未登录的用户第一次测评前填写宝宝的性别和生日，注册临时用户后进入测评
 */
public class TempRegisterActivity extends BasicActivity implements View.OnClickListener {
	private TextView tv_boy;
	private TextView tv_girl;
	private RelativeLayout rl_birthday;
	private TextView right_tv_birthday;
	private Button btn_complete;

	/**
	 * Defaults to boy, so completing without tapping either sex sends 1.
	 */
	private boolean isBoySex = true;
	/**
	 * Set only in the date picker's callback. The complete button refuses to go on while it is
	 * false, because the calendar starts at the current time and would otherwise pass as a
	 * birthday.
	 */
	private boolean isBirthdaySet = false;
	/**
	 * Starts at the moment the screen was created. onDateSet changes only the year, month and day,
	 * so the stored birthday keeps that time of day.
	 */
	private Calendar calendar;
	private int group1Id;
	private int group2Id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_temp_register);
		// Missing extras become 0 and are passed on unchanged to StartContentActivity.
		group1Id = getIntent().getIntExtra("group_1_id", 0);
		group2Id = getIntent().getIntExtra("group_2_id", 0);
		calendar = Calendar.getInstance();
		findView();
	}

	private void findView() {
		tv_boy = (TextView) findViewById(R.id.tv_boy);
		tv_boy.setOnClickListener(this);
		tv_girl = (TextView) findViewById(R.id.tv_girl);
		tv_girl.setOnClickListener(this);
		rl_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
		right_tv_birthday = (TextView) findViewById(R.id.right_tv_birthday);
		right_tv_birthday.setOnClickListener(this);
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_complete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_boy:
			tv_boy.setBackgroundResource(R.drawable.btn_select_man_click);
			tv_girl.setBackgroundResource(R.drawable.btn_select_lady_normal);
			isBoySex = true;
			break;
		case R.id.tv_girl:
			tv_boy.setBackgroundResource(R.drawable.btn_select_man_mormal);
			tv_girl.setBackgroundResource(R.drawable.btn_select_lady_click);
			isBoySex = false;
			break;
		case R.id.right_tv_birthday:
			// The dialog opens on the calendar's current date, so reopening it shows the last date
			// picked.
			new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
						right_tv_birthday.setText(DateUtil.getDateMMDDYYYY(calendar.getTime()));
						isBirthdaySet = true;
					}
				},
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE)
				).show();
			break;
		case R.id.btn_complete:
			if (!isBirthdaySet) {
				DTUtils.startAnimationErr(this, rl_birthday);
				Toast.makeText(this, R.string.select_baby_birthday, Toast.LENGTH_SHORT).show();
				return;
			}
			// 生日不能晚于今天
			if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
				DTUtils.startAnimationErr(this, rl_birthday);
				Toast.makeText(this, R.string.baby_birth_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!NetUtil.checkNet(this)) {
				NetUtil.showToastNoNet(this);
				return;
			}
			// pd is shown here and dismissed in onPostExecute whatever the result.
			pd.setMessage(getResources().getString(R.string.pd_excuting));
			pd.show();
			new TempRegisterTask().execute();
			break;
		}
	}

	/**
	 * 注册临时用户和宝宝（性别：男1，女2；生日：秒），成功后开始所选的测评
	 */
	class TempRegisterTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			int sex = isBoySex ? 1 : 2;
			// Converted to Unix seconds: 1300000000000 ms is sent as 1300000000.
			Long birthday = calendar.getTimeInMillis() / 1000L;
			// Saved before the request, so these values remain in UserState even when the
			// registration fails.
			UserState.setTempBabySex(sex, TempRegisterActivity.this);
			UserState.setTempBabyBirthday(birthday, TempRegisterActivity.this);
			return new NetProtocol(TempRegisterActivity.this).tmpRegister(
					UserState.getEquipmentId(TempRegisterActivity.this), sex, birthday);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (!result) {
				Toast.makeText(TempRegisterActivity.this, R.string.temp_register_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(TempRegisterActivity.this, R.string.temp_register_success,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(TempRegisterActivity.this, StartContentActivity.class);
			intent.putExtra("group_1_id", group1Id);
			intent.putExtra("group_2_id", group2Id);
			startActivity(intent);
			// Finishing removes the form from the back stack, so pressing back from the test does
			// not return here.
			finish();
		}
	}
}
