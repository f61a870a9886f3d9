/*
 * Runs a form that creates or edits a baby profile (name, gender, birthday and avatar) and sends
 * it to the server. The launch extra "type" picks the mode: initData fills the form for an edit
 * and reads the report or group extras for the other modes. Pressing complete checks the input,
 * writes the chosen avatar to storage and starts an edit or create AsyncTask that calls
 * NetProtocol. In the direct mode a successful create chains a report task and then a user sync
 * before the screen closes. The static showBitmap and the file and filename fields carry the
 * avatar from onActivityResult to the upload.
 */
package com.zalsatia.evaluation.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.GetImageUtil;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;
import com.zalsatia.evaluation.utils.UserState;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class BabyEditActivity extends BasicActivity implements View.OnClickListener{
	private ImageButton ib_back;
	private TextView tv_title;
	private ImageView iv_icon;
	private Button btn_icon;
	private RelativeLayout rl_user_name;
	private EditText et_user_name;
	private TextView tv_boy;
	private TextView tv_girl;
	private RelativeLayout rl_birthday;
	private TextView right_tv_birthday;
	private Button right_btn_birthday;
	private Button btn_complete;

	/**
	 * Filled from extras only in edit mode; uid and bid locate the stored user whose path and
	 * security values are used to load the current icon.
	 */
	private String iconName = null;
	private String name = null;
	private Integer gender = null;
	private Long birthday = null;
	private Long uid = null;
	private Long bid = null;
	/**
	 * Sent to the server as 1 for true and 2 for false, matching the gender value 2 that initData
	 * treats as girl.
	 */
	private boolean isBoySex = true;
	
	public static final int TYPE_EDIT_BABY=0;
	public static final int TYPE_NEW_BABY_MANAGER=1;
	public static final int TYPE_NEW_BABY_TEST=2;
	public static final int TYPE_NEW_BABY_DIRECT=3;//直播宝宝创建直播宝宝
	public static final int TYPE_NEW_BABY_MAIN=4;
	/**
	 * Read from the launch extra "type"; it is 0 (edit) when that key is absent.
	 */
	private int type = TYPE_EDIT_BABY;
	/**
	 * Holds the birthday. Edit mode seeds it from seconds times 1000, and the tasks send
	 * getTimeInMillis()/1000, so the server works in seconds. New modes start at the current time.
	 */
	Calendar calendar;
	/**
	 * Test mode only: read from the launch intent and passed on to StartContentActivity after a
	 * create.
	 */
	private int group1Id;
	private int group2Id;
	/**
	 * Direct mode only: sent to setReport and back to DirectBabyActivity, and the min create time
	 * is stored before the user sync.
	 */
	private String reportIds;
	private long reportMinCreateTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_baby);
		// A picture left by an earlier form must not go with this baby.
		showBitmap = null;
		// Views must exist before initData writes titles, text and backgrounds into them.
		findView();
		initData();
	}

	
	private void findView(){
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
	    tv_title = (TextView) findViewById(R.id.tv_title);
	    
	    iv_icon = (ImageView) findViewById(R.id.iv_icon);
	    iv_icon.setOnClickListener(this);
	    btn_icon = (Button) findViewById(R.id.btn_icon);
	    btn_icon.setOnClickListener(this);
	    
	    rl_user_name = (RelativeLayout) findViewById(R.id.rl_user_name);
	    et_user_name = (EditText) findViewById(R.id.et_user_name);
	    
	    tv_boy = (TextView) findViewById(R.id.tv_boy);
	    tv_boy.setOnClickListener(this);
	    tv_girl = (TextView) findViewById(R.id.tv_girl);
	    tv_girl.setOnClickListener(this);
	    
	    rl_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
	    right_tv_birthday = (TextView) findViewById(R.id.right_tv_birthday);
	    right_tv_birthday.setOnClickListener(this);
	    right_btn_birthday = (Button) findViewById(R.id.right_btn_birthday);
	    right_btn_birthday.setOnClickListener(this);
	    
	    btn_complete = (Button) findViewById(R.id.btn_complete);
	    btn_complete.setOnClickListener(this);
	    
	}
	
	private void initData(){
		calendar = Calendar.getInstance();
		
		Intent intent = getIntent();
		// getExtras() is null when the activity is started without extras, so every launcher must
		// put at least "type".
		type = intent.getExtras().getInt("type");
		switch (type) {
		case TYPE_EDIT_BABY:
			tv_title.setText(R.string.modify_baby_inform);
			iconName = intent.getExtras().getString("iconName");
			name = intent.getExtras().getString("name");
			// getInt returns 0 for a missing key; only 2 switches the form to girl, so any other
			// value keeps the boy default.
			gender = intent.getExtras().getInt("gender");
			birthday = intent.getExtras().getLong("birthday");
			uid = intent.getExtras().getLong("uid");
			bid = intent.getExtras().getLong("bid");
			
			et_user_name.setText(name);
			if(gender == 2){
				tv_boy.setBackgroundResource(R.drawable.btn_select_man_mormal);
				tv_girl.setBackgroundResource(R.drawable.btn_select_lady_click);
				isBoySex = false;
			}
			calendar.setTimeInMillis(birthday * 1000);
			right_tv_birthday.setText(DateUtil.getDateMMDDYYYY(calendar.getTime()));
			
			UserDaoImpl udi = new UserDaoImpl(getApplicationContext());		
			User user = udi.findUserById(uid, bid);
			setViewIcon(iv_icon, iconName, user.getPath(), user.getSecurity(), String.valueOf(uid));
			// Keeps the existing icon as showBitmap under its old name, so a save without a new
			// picture re-writes the same file.
			showBitmap = GetImageUtil.getImage(iconName, user.getPath(), user.getSecurity(), String.valueOf(user.getId()), true);
			filename = iconName;
			break;
		// Falls through on purpose so direct mode also gets the create title.
		case TYPE_NEW_BABY_DIRECT:
			 reportIds=getIntent().getExtras().getString("reportIds");
			 reportMinCreateTime=getIntent().getExtras().getLong("reportMinCreateTime");
		case TYPE_NEW_BABY_MANAGER:
		case TYPE_NEW_BABY_MAIN:
			tv_title.setText(R.string.create_baby);
			break;	
		case TYPE_NEW_BABY_TEST:
			tv_title.setText(R.string.create_baby);
			group1Id = getIntent().getIntExtra("group_1_id", 0);
			group2Id = getIntent().getIntExtra("group_2_id", 0);
			break;	
		default:
			break;
		}
	}

	/**
	 * Back is consumed, and the direct type reopens DirectBabyActivity with its report extras
	 * instead of just closing; other keys keep their default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			switch (type) {
			case TYPE_EDIT_BABY:
				this.finish();
				break;
			case TYPE_NEW_BABY_MANAGER:
				this.finish();
				break;	
			case TYPE_NEW_BABY_TEST:
				this.finish();
				break;	
			case TYPE_NEW_BABY_DIRECT:
				Intent intent=new Intent(this,DirectBabyActivity.class);
				intent.putExtra("reportIds", reportIds);
				intent.putExtra("reportMinCreateTime", reportMinCreateTime);
				startActivity(intent);
				this.finish();
				break;
			case TYPE_NEW_BABY_MAIN:
				this.finish();				
				break;
			default:
				break;
			}		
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
		case R.id.iv_icon:
		case R.id.btn_icon:
			// The item order matters: the dialog switch maps index 0 to the gallery and index 1 to
			// the camera.
			final CharSequence[] items = {
					getResources().getString(R.string.set_head_photo),
					getResources().getString(R.string.set_head_camera)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.select_picture));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						fromGallery();
						break;
					case 1:
						fromCamera();
						break;
					default:
						break;
					}
				}
				
			});
			
			builder.create().show();
			break;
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
		case R.id.right_btn_birthday:
			new DatePickerDialog(this, 
				new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Only year, month and day change; monthOfYear is zero-based like
						// Calendar.MONTH, and the time of day from the earlier value stays.
						calendar.set(year, monthOfYear, dayOfMonth);
						right_tv_birthday.setText(DateUtil.getDateMMDDYYYY(calendar.getTime()));
					}
				},
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE)
				).show();
			break;
		// Checks run in this order: name, birthday chosen, avatar save, birthday not in the
		// future, network; each failure shakes the row and returns before any task starts.
		case R.id.btn_complete:
			String name = et_user_name.getText().toString();
			int len = 0;
			if(name.length() > 0){
				len = PublicUtil.getCharLength(name);
				// Accepts a character length from 3 to 16 inclusive as counted by getCharLength,
				// so 2 or 17 fails; within range the text must also pass isChineseDataType.
				if(len >= 3 && len <= 16){
					if(!(PublicUtil.isChineseDataType(name))){
						DTUtils.startAnimationErr(this, rl_user_name);
						Toast.makeText(this, R.string.username_datatype_error, Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					DTUtils.startAnimationErr(this, rl_user_name);
					Toast.makeText(this, R.string.username_length_error, Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				DTUtils.startAnimationErr(this, rl_user_name);
				Toast.makeText(this, R.string.baby_name_hint, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// An unchosen birthday is detected by the label still showing the prompt text; edit
			// mode always sets a date, so it passes.
			if(right_tv_birthday.getText().toString().equals(getResources().getString(R.string.select_baby_birthday))){
				DTUtils.startAnimationErr(this, rl_birthday);
				Toast.makeText(this, R.string.select_baby_birthday, Toast.LENGTH_SHORT).show();
				return;
			}
			// Reset so that a missing bitmap, no storage or a swallowed save exception uploads
			// with a null file.
			file = null;
			if(showBitmap != null){
				try {
					if(PublicUtil.checkSDCard()){
						file = GetImageUtil.saveImage(filename, showBitmap, true);
					}else{
						PublicUtil.showToastNoSDCard(BabyEditActivity.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			Long curTime = System.currentTimeMillis();
			Long birthTime = calendar.getTimeInMillis();
			// This runs after the avatar file is written, so a rejected future date still leaves
			// that file saved.
			if(birthTime > curTime){
				DTUtils.startAnimationErr(this, rl_birthday);
				Toast.makeText(this, R.string.baby_birth_error, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Without a network the progress dialog is never shown and no task runs.
			if(!NetUtil.checkNet(this)){
				NetUtil.showToastNoNet(this);
				break;
			}
			// The tasks' onPostExecute dismisses this dialog; in direct mode it stays open until
			// the chained tasks end.
			pd.setMessage(getResources().getString(R.string.pd_excuting));
			pd.show();
			
			switch (type) {
			case TYPE_EDIT_BABY:
				BabyEditActivityTask babyEditActivityTask = new BabyEditActivityTask();
				babyEditActivityTask.execute();
				break;
			case TYPE_NEW_BABY_MANAGER:
			case TYPE_NEW_BABY_TEST:
			case TYPE_NEW_BABY_DIRECT:
			case TYPE_NEW_BABY_MAIN:
				CreateBabyActivityTask createBabyActivityTask = new CreateBabyActivityTask();
				createBabyActivityTask.execute();
				
				break;
			default:
				break;
			}
			
			
			break;
		default:
			break;
		}
	}
	
	private void fromGallery() {
		Intent intent = GetImageUtil.doPickPhotoFromGallery();
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	private void fromCamera(){
		if (PublicUtil.checkSDCard()) {
			Intent intent = GetImageUtil.doTakePhoto();
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} else {
			PublicUtil.showToastNoSDCard(this);
		}
	}
	/**
	 * Gallery and camera results are sent on to cropping; the crop result comes back as
	 * ZOOM_PICTURE_WITH_DATA and is handled by the default branch.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	public static final int CAMERA_WITH_DATA = 3022;
	private static final int ZOOM_PICTURE_WITH_DATA = 3023;
	/**
	 * Static, so one bitmap is shared by all instances; each form clears it in onCreate. It carries
	 * the picked or cropped image into the save.
	 */
	public static Bitmap showBitmap;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or crop returns no data, which leaves any earlier showBitmap in place.
		if(data == null){
			return;
		}
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Any result carrying a "data" bitmap replaces showBitmap, including the uncropped one
			// returned before cropping.
			showBitmap = extras.getParcelable("data");
		}
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
		case CAMERA_WITH_DATA:
			Intent intent = GetImageUtil.getCropImageIntent(data);
			// Cropping starts only when the result has a URI or the inline-data action; otherwise
			// the picked image is not cropped.
			if (data.getData() != null || "inline-data".equals(data.getAction())) {
				startActivityForResult(intent,	ZOOM_PICTURE_WITH_DATA);
			}
			break;
		default:
			if(showBitmap != null){
				// A cropped avatar gets a new random name, which the upload sends as filename, and
				// the save on complete overwrites this same file.
				filename = DTUtils.getRandomStr();
				if (PublicUtil.checkSDCard()) {
					GetImageUtil.saveImage(filename, showBitmap, true);
				}else{
					PublicUtil.showToastNoSDCard(this);
				}
				// The preview is rounded with radius 100; the saved file keeps the unrounded
				// bitmap.
				iv_icon.setImageBitmap(GetImageUtil.toRoundCorner(showBitmap, 100));
			}
			break;
		}
	}
	
	/**
	 * Sends bid, the current name text, the birthday in seconds, gender 1 or 2, and the avatar
	 * file and name; on success it broadcasts updatebaby and closes.
	 */
	public class BabyEditActivityTask extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(String... arg0) {
			NetProtocol netProtocol = new NetProtocol(BabyEditActivity.this);
			return netProtocol.editBaby(bid,
					et_user_name.getText().toString(),
					calendar.getTimeInMillis()/1000, 
					(isBoySex)?1:2,
					file, 
					filename);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if(result != null && result){
				Toast.makeText(BabyEditActivity.this, R.string.edit_baby_success, Toast.LENGTH_SHORT).show();
				Intent itUpdate = new Intent("com.zalsatia.evaluation.updatebaby");
				sendBroadcast(itUpdate);
				BabyEditActivity.this.finish();
			}else{
				Toast.makeText(BabyEditActivity.this, R.string.edit_baby_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends the same form values without bid; onPostExecute then branches on the launch type.
	 */
	public class CreateBabyActivityTask extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(String... arg0) {
			NetProtocol netProtocol = new NetProtocol(BabyEditActivity.this);
			return netProtocol.createBaby(
					et_user_name.getText().toString(),
					calendar.getTimeInMillis()/1000, 
					(isBoySex)?1:2,
					file, 
					filename);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if(result != null && result){
				Toast.makeText(BabyEditActivity.this, R.string.create_baby_success, Toast.LENGTH_SHORT).show();
				// Every successful create but the direct one ends with the finish after this switch;
				// the test type depends on it after starting StartContentActivity.
				switch (type) {
				case TYPE_NEW_BABY_MANAGER:
					//友盟统计
					MobclickAgent.onEvent(BabyEditActivity.this, "settingCreateBaby");
					Intent itUpdate = new Intent("com.zalsatia.evaluation.addbaby");
					sendBroadcast(itUpdate);
					BabyEditActivity.this.finish();
					break;	
				case TYPE_NEW_BABY_TEST:
					//友盟统计
					MobclickAgent.onEvent(BabyEditActivity.this, "autoCreateDirectBaby");
					// Makes the first baby returned for the logged-in user the current baby before
					// the test screen starts.
					BabyDaoImpl bdi = new BabyDaoImpl(BabyEditActivity.this);
					List<Baby> babys = bdi.getBabysByUid(UserState.getUserId(getApplicationContext()));
					if(babys != null && babys.size() > 0){
						UserState.setCurBabyId(babys.get(0).getId(), BabyEditActivity.this);
					}
					Intent intent = new Intent(BabyEditActivity.this, StartContentActivity.class);
					intent.putExtra("group_1_id", group1Id);
					intent.putExtra("group_2_id", group2Id);
					startActivity(intent);
					break;	
				case TYPE_NEW_BABY_DIRECT:
					//友盟统计
					MobclickAgent.onEvent(BabyEditActivity.this, "directBabyCreateBaby");
					// The progress dialog stays open here; the report and sync tasks dismiss it,
					// and the sync task finishes the screen.
					DirectBabyActivityTask directBabyActivityTask=new DirectBabyActivityTask();
					directBabyActivityTask.execute();
					return;
				case TYPE_NEW_BABY_MAIN:
					//友盟统计
					MobclickAgent.onEvent(BabyEditActivity.this, "mainCreateBaby");
					Intent itUpdate2 = new Intent("com.zalsatia.evaluation.addbaby");
					sendBroadcast(itUpdate2);
					BabyEditActivity.this.finish();
					break;
				default:
					break;
				}
				BabyEditActivity.this.finish();
			}else{
				Toast.makeText(BabyEditActivity.this, R.string.create_baby_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Links reportIds to the current baby id and the temporary user and baby ids kept in
	 * UserState; on failure it dismisses the dialog and the screen stays open for a retry.
	 */
	public class DirectBabyActivityTask extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(String... arg0) {
			NetProtocol netProtocol = new NetProtocol(BabyEditActivity.this);
			return netProtocol.setReport(reportIds,
					UserState.getCurBabyId(BabyEditActivity.this),
					UserState.getTmp_uId(BabyEditActivity.this),
					UserState.getTmp_bId(BabyEditActivity.this));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result){
				SyncUserInfoTask syncUserInfoTask=new SyncUserInfoTask();
				syncUserInfoTask.execute();
			}else{
				pd.dismiss();
				Toast.makeText(BabyEditActivity.this, R.string.direct_baby_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Stores reportMinCreateTime through setBtSyncUser before calling syncUserInfo.
	 */
	class SyncUserInfoTask extends AsyncTask<String, Boolean, Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			UserState.setBtSyncUser(reportMinCreateTime, BabyEditActivity.this);
			NetProtocol np=new NetProtocol(BabyEditActivity.this);			
			return np.syncUserInfo();			
		}
		@Override
		protected void onPostExecute(Boolean flag) {
			// A false result only dismisses the dialog, with no message, and the screen stays
			// open; a null result would throw on unboxing.
			if(!flag){
				pd.dismiss();
			}else{
				super.onPostExecute(flag);
				pd.dismiss();
				Toast.makeText(BabyEditActivity.this, R.string.direct_baby_success, Toast.LENGTH_SHORT).show();
				// The directbaby broadcast is sent only after both the report and the sync
				// succeed.
				Intent itUpdate = new Intent("com.zalsatia.evaluation.directbaby");
				sendBroadcast(itUpdate);
				finish();
			}
		}
	}
	/**
	 * Set only when complete is pressed; null means no avatar is uploaded.
	 */
	File file = null;
	/**
	 * Empty until edit mode copies iconName or a crop picks a random name; a new baby without a
	 * picture is sent with the empty name.
	 */
	String filename = "";
}
