/*
 * Final password step of the register and forgot-password flows: it validates a new password of 6
 * to 16 characters, sends it to the server, then syncs the user's data and moves on. In the
 * register flow SetPwdActivityTask calls setPassword with the phone number. In the forgot-password
 * flow EditPwdActivityTask calls editPassword with the temporary code received as "oldPwd". On
 * success, either task sets UserState status 2 and bt 0L and starts SyncAllTask, which then opens
 * RegistForthActivity or DefaultActivity according to type.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;

public class RegistThirdActivity extends BasicActivity implements View.OnClickListener{

	private TextView tv_tel_num;
	private Button btn_register_second_next;
	private ImageButton ib_back;
	private String telNum;
	private EditText et_new_pwd;
	private int type = RegistFirstActivity.TYPE_REGISTER;
	/**
	 * Set only in the forgot-password flow; it stays null for registration, which never sends it.
	 */
	private String oldPwd = null;
	private RelativeLayout rl_new_pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_third);
		findView();
	}
	private void findView() {
		ib_back = (ImageButton)findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		
		tv_tel_num = (TextView)findViewById(R.id.tv_tel_num);
		
		rl_new_pwd = (RelativeLayout)findViewById(R.id.rl_new_pwd);
		
		et_new_pwd = (EditText)findViewById(R.id.et_new_pwd);
		
		btn_register_second_next = (Button)findViewById(R.id.btn_register_second_next);
		btn_register_second_next.setOnClickListener(this);
		
		// Extras are read after the views are bound; getExtras() must be non-null, so the caller
		// has to pass "telNum".
		telNum = getIntent().getExtras().getString("telNum");
		type = getIntent().getExtras().getInt("type");
		if(type == RegistFirstActivity.TYPE_FORGOT_PASSWORD){
			oldPwd = getIntent().getExtras().getString("oldPwd");
		}
		
		tv_tel_num.setText(telNum);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed, finishing the screen; other keys keep their default handling.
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
			String newPwd = et_new_pwd.getText().toString();
			if(newPwd.length() > 0){
				// The length bounds are inclusive: 6 and 16 characters pass, while 5 and 17 fail.
				if(newPwd.length() >= 6 && newPwd.length() <= 16){
					if(PublicUtil.isPwdDataType(newPwd)){
						if(NetUtil.checkNet(this)){
							pd.setMessage(getResources().getString(
									R.string.pd_excuting));
							pd.show();
							// The flow picks the server call. Registration sets a password for
							// telNum, and forgot-password replaces oldPwd, the temporary code,
							// with newPwd.
							switch (type) {
							
							case RegistFirstActivity.TYPE_REGISTER:
								SetPwdActivityTask setpwd = new SetPwdActivityTask();
								setpwd.execute(new String[] { telNum,newPwd});
								break;
							case RegistFirstActivity.TYPE_FORGOT_PASSWORD:
								EditPwdActivityTask editpwd = new EditPwdActivityTask();
								editpwd.execute(new String[] { oldPwd,newPwd});
								break;
							default:
								break;
							}
														
						}else{
							NetUtil.showToastNoNet(this);
						}
					}else{
						DTUtils.startAnimationErr(this,rl_new_pwd);
						Toast.makeText(this,getResources().getString(R.string.pwd_type_error) , Toast.LENGTH_SHORT).show();
					}
				}else{
					DTUtils.startAnimationErr(this,rl_new_pwd);
					Toast.makeText(this, getResources().getString(R.string.pwd_length_error), Toast.LENGTH_SHORT).show();
				}
			}else{
				DTUtils.startAnimationErr(this,rl_new_pwd);
				Toast.makeText(this, R.string.new_pwd_hint, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * 设置密码
	 */
	class SetPwdActivityTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg) {
			// setPassword gets {telNum, newPwd}.
			return new NetProtocol(RegistThirdActivity.this).setPassword(arg[0],arg[1]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the dialog closes with no message. On success it stays up until
			// SyncAllTask finishes.
			pd.dismiss();
			if(result){
				// Same state updates as EditPwdActivityTask on success, followed by the data sync.
				UserState.setStatus(2,RegistThirdActivity.this);
				UserState.setBt(0L, RegistThirdActivity.this);			
				SyncAllTask syncAllTask = new SyncAllTask();
				syncAllTask.execute(new String[] { });
				super.onPostExecute(result);			
			}
		}

	}
	/**
	 * 修改密码
	 */
	class EditPwdActivityTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg) {
			// editPassword gets {oldPwd, newPwd}.
			return new NetProtocol(RegistThirdActivity.this).editPassword(arg[0],arg[1]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the dialog stays up for SyncAllTask to close; on failure it closes
			// with a message.
			if(result){
				UserState.setStatus(2,RegistThirdActivity.this);
				UserState.setBt(0L, RegistThirdActivity.this);			
				SyncAllTask syncAllTask = new SyncAllTask();
				syncAllTask.execute(new String[] { });
				super.onPostExecute(result);			
			}else{
				pd.dismiss();
				Toast.makeText(RegistThirdActivity.this, R.string.toast_failed, Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * Pulls the user's data in three server calls run one after another on the background thread.
	 */
	class SyncAllTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The results of sync and syncStory are discarded, so a failure there does not stop
			// the flow; only syncUserInfo's result decides success.
			new NetProtocol(RegistThirdActivity.this)
			.sync();

			new NetProtocol(RegistThirdActivity.this)
			.syncStory();

			return new NetProtocol(RegistThirdActivity.this)
					.syncUserInfo();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On failure the dialog closes with no message and the screen stays open for another
			// attempt.
			if (!result) {
				pd.dismiss();
			} else {

				super.onPostExecute(result);	
				pd.dismiss();
				Toast.makeText(RegistThirdActivity.this,
						"同步成功", Toast.LENGTH_SHORT).show();
				
				// The first baby stored locally for the current user becomes the current baby; a
				// null or empty list leaves the current baby unchanged.
				BabyDaoImpl bdi = new BabyDaoImpl(RegistThirdActivity.this);
				List<Baby> babys = bdi.getBabysByUid(UserState.getUserId(getApplicationContext()));
				if(babys!=null&&babys.size()>0){
					UserState.setCurBabyId(babys.get(0).getId(), RegistThirdActivity.this);
				}
				// Registration continues to RegistForthActivity with telNum and type, and
				// forgot-password goes straight to DefaultActivity. In both cases this screen
				// finishes, so Back does not return to it.
				switch (RegistThirdActivity.this.type) {
				case RegistFirstActivity.TYPE_REGISTER:
					Intent i = new Intent(RegistThirdActivity.this,RegistForthActivity.class);
					i.putExtra("telNum", RegistThirdActivity.this.telNum);
					i.putExtra("type", RegistFirstActivity.TYPE_REGISTER);
					startActivity(i);
					RegistThirdActivity.this.finish();
					break;
				case RegistFirstActivity.TYPE_FORGOT_PASSWORD:
					Intent j = new Intent(RegistThirdActivity.this,DefaultActivity.class);
					startActivity(j);
					RegistThirdActivity.this.finish();	
					break;

				default:
					break;
				}

			}
		}
	
	}

}
