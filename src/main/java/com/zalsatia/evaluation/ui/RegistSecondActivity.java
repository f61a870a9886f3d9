/*
 * Second step of the register and forgot-password flows: it shows the phone number passed in, asks
 * for the code sent to it, and checks that code with the server before opening
 * RegistThirdActivity. The "telNum" and "type" extras set by the caller pick the layout, the code
 * length required and which AsyncTask runs. Both tasks show the inherited pd dialog before
 * starting and dismiss it in onPostExecute. A Handler ticks once a second, counting secondsPassed
 * up to 60 into the progress bar and countdown label. After 60 the resend row appears, and
 * pressing its button resets the count, restarts the ticks and requests a new code on a plain
 * thread.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;
import com.zalsatia.evaluation.utils.UserState;

public class RegistSecondActivity extends BasicActivity implements View.OnClickListener{


	private TextView tv_tel_num;
	private Button btn_register_second_next;
	private ImageButton ib_back;
	private String telNum;
	private EditText et_temp_pwd;
	/**
	 * Flow selector read from the "type" extra and compared with the RegistFirstActivity constants
	 * in onCreate, onClick, the resend thread and TempPwdSigninTask.
	 */
	private int type = RegistFirstActivity.TYPE_REGISTER;
	private ProgressBar pb_regist_send;
	/**
	 * Main-thread Handler that runs updateTimeElasped; onDestroy removes its pending callbacks so
	 * no tick touches the views after the screen is gone.
	 */
	private Handler timer = new Handler();
	private TextView tv_get_again;
	private RelativeLayout rl_get_again;
	private RelativeLayout rl_get_again_stop;
	private TextView tv_get_again_stop;
	private Button btn_get_again_stop;

	private RelativeLayout rl_temp_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null here, so the caller has to supply the "telNum" and "type"
		// extras.
		telNum = getIntent().getExtras().getString("telNum");
		type = getIntent().getExtras().getInt("type");
		// requestWindowFeature has to run before setContentView; Android rejects feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the two known flow values set a layout; any other value sets none.
		switch (type) {
		case RegistFirstActivity.TYPE_REGISTER:		
			setContentView(R.layout.activity_register_second);
			break;
		case RegistFirstActivity.TYPE_FORGOT_PASSWORD:
			setContentView(R.layout.activity_forget_password_second);
			break;

		default:
			break;
		}
	
		findView();
		// Starts the 60-second countdown as soon as the views are bound; secondsPassed is still 0
		// here, so startTimer posts the first tick.
		startTimer();
	}

	private void findView() {
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		
		tv_tel_num = (TextView)findViewById(R.id.tv_tel_num);
		tv_tel_num.setText(telNum);
		
		rl_temp_pwd = (RelativeLayout)findViewById(R.id.rl_temp_pwd);
		
		et_temp_pwd = (EditText)findViewById(R.id.et_temp_pwd);
		
		btn_register_second_next = (Button)findViewById(R.id.btn_register_second_next);
		btn_register_second_next.setOnClickListener(this);
		
		pb_regist_send = (ProgressBar)findViewById(R.id.pb_regist_send);
		
		rl_get_again = (RelativeLayout)findViewById(R.id.rl_get_again);
		
		tv_get_again = (TextView)findViewById(R.id.tv_get_again);
				
		rl_get_again_stop = (RelativeLayout)findViewById(R.id.rl_get_again_stop);
		
		tv_get_again_stop = (TextView)findViewById(R.id.tv_get_again_stop);
		
		btn_get_again_stop = (Button)findViewById(R.id.btn_get_again_stop);
		btn_get_again_stop.setOnClickListener(this);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			this.finish();
			break;

		case R.id.btn_register_second_next:
			// Both flows require a non-empty code that passes PublicUtil.isPwdDataType and a live
			// network. They differ in the length required (4 characters for register, 6 for
			// forgot-password), the error strings and the task started. Each failed check shakes
			// rl_temp_pwd and shows a toast.
			String tempPsword = et_temp_pwd.getText().toString();
			switch (type) {
			case RegistFirstActivity.TYPE_REGISTER://注册使用
				if(tempPsword.length() > 0){
					if(tempPsword.length() == 4 ){
						if(PublicUtil.isPwdDataType(tempPsword)){
							if(NetUtil.checkNet(this)){
					
			                	pd.setMessage(getResources().getString(R.string.pd_excuting));
			                	pd.show();			
								// regAuth runs off the UI thread with {telNum, code}; the dialog
								// shown above is dismissed in onPostExecute.
								RegistTemPwdActivityTask localPasswordTask = new RegistTemPwdActivityTask();
								localPasswordTask.execute(new String[] { this.telNum,tempPsword });
			
							}else{
								NetUtil.showToastNoNet(this);
							}
						}else{
							
							DTUtils.startAnimationErr(this,rl_temp_pwd);
							Toast.makeText(this,getResources().getString(R.string.pwd_type_error2) , Toast.LENGTH_SHORT).show();
						}
					}else{
						DTUtils.startAnimationErr(this,rl_temp_pwd);
						Toast.makeText(this, getResources().getString(R.string.pwd_length_error2), Toast.LENGTH_SHORT).show();
					}
				}else{
					DTUtils.startAnimationErr(this,rl_temp_pwd);
					Toast.makeText(this, R.string.input_temp_pwd2, Toast.LENGTH_SHORT).show();
				}
				break;
			case RegistFirstActivity.TYPE_FORGOT_PASSWORD://忘记密码使用
				if(tempPsword.length() > 0){
					if(tempPsword.length() == 6 ){
						if(PublicUtil.isPwdDataType(tempPsword)){
							if(NetUtil.checkNet(this)){
					
			                	pd.setMessage(getResources().getString(R.string.pd_excuting));
			                	pd.show();			
								// Signs in with the phone number, using the 6-character code as
								// the password.
								TempPwdSigninTask localPasswordTask = new TempPwdSigninTask();
								localPasswordTask.execute(new String[] { this.telNum,tempPsword });
			
							}else{
								NetUtil.showToastNoNet(this);
							}
						}else{
							DTUtils.startAnimationErr(this,rl_temp_pwd);
							Toast.makeText(this,getResources().getString(R.string.pwd_type_error) , Toast.LENGTH_SHORT).show();
						}
					}else{
						DTUtils.startAnimationErr(this,rl_temp_pwd);
						Toast.makeText(this, getResources().getString(R.string.temp_pwd_length_error), Toast.LENGTH_SHORT).show();
					}
				}else{
					DTUtils.startAnimationErr(this,rl_temp_pwd);
					Toast.makeText(this, R.string.input_temp_pwd, Toast.LENGTH_SHORT).show();
					return;
				}
				
				break;

			default:
				break;
			}
			break;
		case R.id.btn_get_again_stop:	
			// Taps before the countdown reaches 60 are ignored.
			if(secondsPassed>=60){
				rl_get_again.setVisibility(View.VISIBLE);
				rl_get_again_stop.setVisibility(View.GONE);
				// secondsPassed must be reset before startTimer is called, because startTimer only
				// posts a tick when the count is 0.
				secondsPassed = 0;
				startTimer();
				
				// The resend request runs on its own thread so the network call does not block the
				// UI thread. Its return value is not read. The register call passes 2 along with
				// the number.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (NetUtil.checkNet(RegistSecondActivity.this)) {
	
							switch (RegistSecondActivity.this.type) {
							case RegistFirstActivity.TYPE_REGISTER:
								new NetProtocol(RegistSecondActivity.this).register(RegistSecondActivity.this.telNum, 2);
								break;
							case RegistFirstActivity.TYPE_FORGOT_PASSWORD:
								new NetProtocol(RegistSecondActivity.this).forgetPassword(RegistSecondActivity.this.telNum);	
								break;
	
							default:
								break;
							}
						} else {
							NetUtil.showToastNoNet(RegistSecondActivity.this);
						}
						
					}
				}).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Seconds since the last code was sent. updateTimeElasped writes it, and startTimer and the
	 * resend branch of onClick read it.
	 */
	private int secondsPassed = 0;
	
	/**
	 * Each run adds one second, updates the progress bar and the remaining-time label, and queues
	 * itself again for one second later.
	 */
	private Runnable updateTimeElasped = new Runnable()
	{
		public void run() {
		long millisElasped = System.currentTimeMillis();
		secondsPassed++;
		
		pb_regist_send.setProgress(secondsPassed);
		// Remaining seconds, clamped at 0. For example, secondsPassed 55 gives 5 and the label
		// "5秒", and 61 gives 0.
		int sendtime = 60-secondsPassed<0?0:60-secondsPassed;
		if(sendtime >=0 && sendtime <10){
			tv_get_again.setText(""+(60-secondsPassed<0?0:60-secondsPassed)+"秒");
		}else{
			tv_get_again.setText(""+(60-secondsPassed<0?0:60-secondsPassed)+"秒");
		}
						
		timer.postAtTime(this, millisElasped);
		timer.postDelayed(updateTimeElasped, 1000);
		
		// At 60, stopTimer removes the reposts queued just above, which ends the ticks, and the
		// resend row replaces the countdown.
		if(secondsPassed>=60){
			stopTimer();
			rl_get_again.setVisibility(View.GONE);
			rl_get_again_stop.setVisibility(View.VISIBLE);
		}
		}
	};

	
	/**
	 * The guard on secondsPassed == 0 keeps a running or finished countdown from restarting.
	 * Removing callbacks first leaves only one chain of ticks.
	 */
	public void startTimer() {
		//first, remove any existing callbacks  
		if(secondsPassed == 0){
			timer.removeCallbacks(updateTimeElasped);
			
			//now, post the new Runnable  
			timer.postDelayed(updateTimeElasped, 1000);
			
		}
	}

	public void stopTimer() {
		//remove any existing callbacks  
		timer.removeCallbacks(updateTimeElasped);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}
	/**
	 * 忘记密码后使用
	 */
	class TempPwdSigninTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Signs in with params {telNum, code}; a true result counts as success.
			return new NetProtocol(RegistSecondActivity.this).signin(params[0],params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (!result) {
				Toast.makeText(RegistSecondActivity.this, R.string.login_fail,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegistSecondActivity.this,
						R.string.login_success, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);

				// On success the next screen gets telNum and the same type. In the forgot-password
				// flow the typed code also goes as "oldPwd", which RegistThirdActivity passes to
				// editPassword as the old password.
				Intent i = new Intent(RegistSecondActivity.this, RegistThirdActivity.class);
				i.putExtra("telNum",RegistSecondActivity.this.telNum);
				
				switch (RegistSecondActivity.this.type) {
				case RegistFirstActivity.TYPE_REGISTER:			
					i.putExtra("type", RegistFirstActivity.TYPE_REGISTER);
					break;
				case RegistFirstActivity.TYPE_FORGOT_PASSWORD:
					i.putExtra("type", RegistFirstActivity.TYPE_FORGOT_PASSWORD);
					i.putExtra("oldPwd", RegistSecondActivity.this.et_temp_pwd.getText().toString());	
					break;

				default:
					break;
				}
				startActivity(i);
				RegistSecondActivity.this.finish();

			}
			
		}

	}
	
	/**
	 * 注册时使用
	 */
	class RegistTemPwdActivityTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... arg) {
			// regAuth gets {telNum, code}; a null result counts as failure.
			return new NetProtocol(RegistSecondActivity.this).regAuth(arg[0],arg[1]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			// A non-null result is stored with UserState.setVp before the third screen opens. On
			// null the dialog closes and this screen stays, with no message.
			if(result != null){
				Intent i = new Intent(RegistSecondActivity.this, RegistThirdActivity.class);
				i.putExtra("telNum",RegistSecondActivity.this.telNum);
				UserState.setVp(result, RegistSecondActivity.this);
				startActivity(i);
				RegistSecondActivity.this.finish();
			}
		}

	}
	
}
