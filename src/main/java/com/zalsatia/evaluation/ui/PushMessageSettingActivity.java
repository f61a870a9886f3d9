/*
 * Lets the user switch push messages on or off. The flag stored by UserState.getSystemMsg decides
 * which of tv_off and tv_on looks selected when the screen opens. Tapping either one, when the
 * network is up, shows the dialog pd and runs PushAsync with 0 for off or 1 for on, and the
 * request goes through NetProtocol.setting. Only after the server reports success are both buttons
 * restyled and the opposite flag stored (1 for off, 0 for on), so the screen and the stored state
 * change together.
 */
package com.zalsatia.evaluation.ui;

import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

public class PushMessageSettingActivity extends BasicActivity implements View.OnClickListener {
	private ImageButton ib_back;
	
	private TextView tv_on;
	private TextView tv_off;
	
	private ColorStateList cs_white;
	private ColorStateList cs_gray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_message_setting);
		
		// Both color lists are loaded before findView, which applies them to the two buttons
		// straight away.
		cs_gray = getResources().getColorStateList(R.color.color_gray);
		cs_white = getResources().getColorStateList(R.color.color_white);
		
		findView();
	}

	private void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		
		tv_off = (TextView) findViewById(R.id.tv_off);
		tv_off.setOnClickListener(this);
		tv_on = (TextView) findViewById(R.id.tv_on);
		tv_on.setOnClickListener(this);
		
		Long systemFlag = UserState.getSystemMsg(getApplicationContext());

		// A stored flag of 1 means pushes are off, so tv_off gets the selected look; any other
		// value shows tv_on selected.
		if (systemFlag == 1) {
			tv_off.setBackgroundResource(R.drawable.btn_select_man_click);
			tv_off.setTextColor(cs_white);
			tv_on.setBackgroundResource(R.drawable.btn_select_lady_normal);// 设置各版块对应的背景图
			tv_on.setTextColor(cs_gray);// 及文本的颜色
		} else {
			tv_off.setBackgroundResource(R.drawable.btn_select_man_mormal);
			tv_off.setTextColor(cs_gray);
			tv_on.setBackgroundResource(R.drawable.btn_select_lady_click);// 设置各版块对应的背景图
			tv_on.setTextColor(cs_white);// 及文本的颜色
		}
		
	}

	/**
	 * Back is consumed and closes the screen; other keys keep their default handling.
	 */
	@Override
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
		case R.id.ib_back:
			finish();
			break;
		case R.id.tv_off:// 如果点击的是关闭按钮
			// With no network nothing is sent and the buttons keep their current look; pd is
			// dismissed only in PushAsync.onPostExecute.
			if (NetUtil.checkNet(PushMessageSettingActivity.this)) {// 如果网络可用
				pd.setMessage(getResources().getString(R.string.pd_excuting));
				pd.show();
				new PushAsync().execute(0);// 执行异步，关闭
			} else {
				NetUtil.showToastNoNet(PushMessageSettingActivity.this);
			}break;
		case R.id.tv_on:// 如果点击的是打开按钮
			if (NetUtil.checkNet(PushMessageSettingActivity.this)) {// 如果网络可用
				pd.setMessage(getResources().getString(R.string.pd_excuting));
				pd.show();
				new PushAsync().execute(1);// 执行异步，打开
			} else {
				NetUtil.showToastNoNet(PushMessageSettingActivity.this);}
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Runs the setting request off the main thread; onPostExecute then runs on the UI thread,
	 * where the views can be changed.
	 */
	class PushAsync extends AsyncTask<Object,Object,Object>{//打开、关闭推送消息的异步请求
		private int value;

		@Override
		protected Object doInBackground(Object... arg0) {
			// The sent value is kept in a field because onPostExecute receives only the server
			// result and needs the value to pick which button to select.
			value = (Integer) arg0[0];
			return new NetProtocol(PushMessageSettingActivity.this).setting(value);
		}

		@Override
		protected void onPostExecute(Object result) {
			// pd is dismissed first so it closes on success and failure alike.
			pd.dismiss();
			super.onPostExecute(result);
			
			boolean res = (Boolean) result;
			if(res){//修改成功
				// The new state follows the value sent: 0 (off) stores flag 1 with tv_off selected,
				// 1 (on) stores flag 0 with tv_on selected, matching the rule in findView.
				if (value == 0) {
					tv_off.setBackgroundResource(R.drawable.btn_select_man_click);
					tv_off.setTextColor(cs_white);
					tv_on.setBackgroundResource(R.drawable.btn_select_lady_normal);// 设置各版块对应的背景图
					tv_on.setTextColor(cs_gray);// 及文本的颜色
					UserState.setSystemMsg(1L, PushMessageSettingActivity.this);
					
				} else {
					tv_off.setBackgroundResource(R.drawable.btn_select_man_mormal);
					tv_off.setTextColor(cs_gray);
					tv_on.setBackgroundResource(R.drawable.btn_select_lady_click);// 设置各版块对应的背景图
					tv_on.setTextColor(cs_white);// 及文本的颜色
					UserState.setSystemMsg(0L, PushMessageSettingActivity.this);
				}
				Toast.makeText(PushMessageSettingActivity.this, getResources().getString(R.string.push_message_setting_success), Toast.LENGTH_SHORT).show();
			}
			else{//修改不成功
				Toast.makeText(PushMessageSettingActivity.this, getResources().getString(R.string.push_message_setting_fail), Toast.LENGTH_SHORT).show();
			}
		}
		
	}

}
