/*
 * Last profile step, used both to finish sign-up (type 0) and to edit the logged-in user's details
 * (type 2). In sign-up the phone number comes from the intent; in edit mode the user row loaded
 * through UserDaoImpl fills in the name, gender, email and avatar. The avatar is picked from the
 * gallery or the camera and sent on to a crop screen. The cropped picture is kept in the static
 * showBitmap, saved under a random file name and shown with round corners. Pressing complete
 * checks the name and email, saves the avatar file and runs ModifyPersonalInformActivityTask,
 * which sends everything through NetProtocol.editUser.
 */
package com.zalsatia.evaluation.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.GetImageUtil;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.io.File;

public class RegistForthActivity extends BasicActivity implements View.OnClickListener {
	/**
	 * Request codes that onActivityResult tells apart: camera and gallery results go on to
	 * cropping, and any other code is handled as a crop result.
	 */
	public static final int CAMERA_WITH_DATA = 3022;//本地拍照
	public static final int PHOTO_PICKED_WITH_DATA = 3021;//从相册获取
	public static final int IS_BABY_S_WITH_DATA = 3024;//是宝宝头像
	/**
	 * Request code of the crop screen; its result falls to the default branch of onActivityResult.
	 */
	private static final int ZOOM_PICTURE_WITH_DATA = 3023;

	private ImageButton ib_back;// 返回键
	private TextView tv_title;//标题

	/**
	 * Only 0 and 2 are handled; with any other value the phone number and title stay unset.
	 */
	private int type = RegistFirstActivity.TYPE_REGISTER;// 0代表新注册，2代表修改个人信息

	private Button btn_icon;// 头像按钮
	private ImageView iv_icon;// 图标
	private TextView tv_tel_num;// 电话号码
	private RelativeLayout rl_user_name;//用户名布局
	private EditText et_user_name;// 用户名输入框
	private TextView tv_man;// 男
	private TextView tv_woman;// 女
	/**
	 * Sent as gender 1 when true and 2 when false.
	 */
	private boolean isManSex = true;// 当前性别默认为男

	private RelativeLayout rl_user_email;//邮箱布局
	private EditText et_user_email;// 邮箱输入框
	private Button btn_register_forth_complete;// 完成加入按钮

	private String telNum;// 电话号码;
	/**
	 * This field is static, so the chosen avatar is shared by every instance; each screen clears it
	 * in onCreate.
	 */
	public static Bitmap showBitmap;// 头像图片
	
	/**
	 * username and useremail are filled when complete is pressed and read by the background task.
	 */
	String username = null;// 用户名
	String useremail = null;// 邮箱
	/**
	 * Avatar file name sent to the server: empty until edit mode loads the current name or a new
	 * crop gets a random one.
	 */
	String filename = "";
	/**
	 * The saved avatar file; it stays null when there is no picture, no SD card, or saving throws.
	 */
	File file = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_forth);
		// A picture left by an earlier screen must not go with this user.
		showBitmap = null;

		findView();
	}

	// 获取资源文件
	private void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(this);

		btn_icon = (Button) findViewById(R.id.btn_icon);
		btn_icon.setOnClickListener(this);

		tv_tel_num = (TextView) findViewById(R.id.tv_tel_num);
		rl_user_name = (RelativeLayout) findViewById(R.id.rl_user_name);
		et_user_name = (EditText) findViewById(R.id.et_user_name);

		tv_man = (TextView) findViewById(R.id.tv_man);
		tv_man.setOnClickListener(this);

		tv_woman = (TextView) findViewById(R.id.tv_woman);
		tv_woman.setOnClickListener(this);
		
		rl_user_email = (RelativeLayout) findViewById(R.id.rl_user_email);
		et_user_email = (EditText) findViewById(R.id.et_user_email);

		btn_register_forth_complete = (Button) findViewById(R.id.btn_register_forth_complete);
		btn_register_forth_complete.setOnClickListener(this);

		// The type is read after every view is found because both branches below write to those
		// views.
		type = getIntent().getExtras().getInt("type");// 获取注册，类型（注册、修改个人信息）
		switch (type) {
		case RegistFirstActivity.TYPE_REGISTER://type为0时，即注册时
			telNum = getIntent().getExtras().getString("telNum");// 获取上个界面的电话号
			tv_tel_num.setText(telNum);// 设置电话号
			tv_title.setText(R.string.complete_register);
			break;
		case RegistFirstActivity.TYPE_MODIFY_PERSONAL_INFORM://type为2时，即修改个人信息
			UserDaoImpl userDao = new UserDaoImpl(this);// 获取当前登陆用户
			User user = userDao.findUserById(UserState.getUserId(this));
			// The current user must exist in the local database.
			telNum = user.getTelNumber().toString();// 获取当前用户电话号
			tv_tel_num.setText(telNum);// 显示电话号
			tv_title.setText(R.string.modify_personal_inform);
			et_user_name.setText(user.getRealName());// 显示用户名
			//根据用户是否选择性别显示用户性别
			Integer sex = user.getGender();
			// A null gender or 2 shows female; any other stored value shows male, matching the 1
			// and 2 that the task sends.
			if (sex != null && sex != 2) {
				tv_man.setBackgroundResource(R.drawable.btn_select_man_click);
				tv_woman.setBackgroundResource(R.drawable.btn_select_lady_normal);
				isManSex = true;
			} else {
				tv_man.setBackgroundResource(R.drawable.btn_select_man_mormal);
				tv_woman.setBackgroundResource(R.drawable.btn_select_lady_click);
				isManSex = false;
			}

			String email = user.getEmail();// 获取E-mail地址
			if (email != null) {
				et_user_email.setText(email);// 显示E-mail地址
			}
			
			//设置头像资源
			setViewIcon(iv_icon, user.getIconName(), user.getPath(), user.getSecurity(), String.valueOf(user.getId()));
			// The current avatar is loaded into showBitmap so that pressing complete re-saves and
			// sends it even if no new picture is chosen.
			showBitmap = GetImageUtil.getImage(user.getIconName(),
					user.getPath(), user.getSecurity(), String.valueOf(user.getId()),
					true);
			// Keeping the existing icon name makes that save reuse the same file name.
			filename = user.getIconName();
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

	// 为每个事件重写onclick事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:// 如果单击返回按钮
			
			switch (type) {
			case RegistFirstActivity.TYPE_REGISTER:// 如果是注册，则返回上一个界面
				finish();
				break;
			case RegistFirstActivity.TYPE_MODIFY_PERSONAL_INFORM:// 如果是修改个人信息，则返回上一个界面
				finish();
				break;
			default:
				break;
			}
			break;
		case R.id.iv_icon://如果单击头像
		case R.id.btn_icon://如果单击头像按钮
			//弹出头像选择的对话框
			final CharSequence[] items = { getResources().getString(R.string.set_head_photo), getResources().getString(R.string.set_head_camera) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.select_picture));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0://如果是从相册获取头像
						fromGallery();
						break;
					case 1://如果是从相机获取头像
						fromCamera();
						break;
					default:
						break;
					}
				}
			});
			builder.create().show();
			break;
		case R.id.tv_man://如果性别为男
			//设置相应的样式
			tv_man.setBackgroundResource(R.drawable.btn_select_man_click);
			tv_woman.setBackgroundResource(R.drawable.btn_select_lady_normal);
			isManSex = true;//设置性别为男
			break;
		case R.id.tv_woman://如果性别为女
			//设置相应的样式
			tv_man.setBackgroundResource(R.drawable.btn_select_man_mormal);
			tv_woman.setBackgroundResource(R.drawable.btn_select_lady_click);	
			isManSex = false;//设置性别为女
			break;
		case R.id.btn_register_forth_complete: // 如果点击了完成按钮
			username = et_user_name.getText().toString();// 获取用户输入的用户名
			useremail = et_user_email.getText().toString();// 获取用户输入的邮箱

			//如果用户名或邮箱为空
			if (username.length() <= 0 || useremail.length() <= 0) {

				//如果用户名为空
				if(username.length() <= 0){
					DTUtils.startAnimationErr(this, rl_user_name);//开启抖动动画
					Toast.makeText(this, R.string.user_name_hint, Toast.LENGTH_SHORT).show();
				
					//如果用户邮箱为空
				}else if(useremail.length() <= 0){											
					DTUtils.startAnimationErr(this, rl_user_email);//开启抖动动画
					Toast.makeText(this, R.string.user_email_hint, Toast.LENGTH_SHORT).show();
				}
				
			} else {//如果用户名和邮箱不为空
				//判断用户名是否正确
				int len = PublicUtil.getCharLength(username);//获取用户长度
				// The limits are inclusive, so a measured length of 3 or 16 passes, while 2 or 17
				// shakes the name row and stops.
				if(len < 3 || len > 16){
					DTUtils.startAnimationErr(this, rl_user_name);
					Toast.makeText(this, R.string.username_length_error, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!PublicUtil.isChineseDataType(username)){
					DTUtils.startAnimationErr(this, rl_user_name);
					Toast.makeText(this, R.string.username_datatype_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				//判断邮箱格式是否正确
				if(!PublicUtil.isEmail(useremail)){					
					DTUtils.startAnimationErr(this, rl_user_email);
					Toast.makeText(this, R.string.useremail_format_error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Reset on each press so that a file saved on an earlier attempt is not sent when
				// this one saves nothing.
				file = null;
				if (showBitmap != null) {// 如果头像不为空
					try {
						if (PublicUtil.checkSDCard()) { // 如果SDCard存在
							// If saving throws, the error is printed, file stays null and the
							// request below still runs.
							file = GetImageUtil.saveImage(filename, showBitmap,true);
						} else {
							PublicUtil.showToastNoSDCard(this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 开启异步网络请求，修改用户信息
				if (NetUtil.checkNet(RegistForthActivity.this)) {
					pd.setMessage(getResources().getString(R.string.pd_excuting));
					pd.show();
					new ModifyPersonalInformActivityTask().execute();
				} else {
					NetUtil.showToastNoNet(this);
				}
			}// end if

			break;
		default:
			break;
		}
	}

	// 打开相册选择图片
	private void fromGallery() {
		Intent intent = GetImageUtil.doPickPhotoFromGallery();
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	// 打开相机选照片
	private void fromCamera() {
		if (PublicUtil.checkSDCard()) {
			Intent intent = GetImageUtil.doTakePhoto();
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} else {
			PublicUtil.showToastNoSDCard(RegistForthActivity.this);
		}

	}

	//根据选择图片结果,进入裁剪选定页面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result is ignored and the old avatar stays.
		if(data != null){
			Bundle extras = data.getExtras();
			if (extras != null) {
				// Any result carrying a "data" extra replaces showBitmap, even before cropping.
				showBitmap = extras.getParcelable("data");
			}
			
			switch (requestCode) {
			case CAMERA_WITH_DATA:// 拍照
			case PHOTO_PICKED_WITH_DATA:// 相册
				Intent intent = GetImageUtil.getCropImageIntent(data);
				// The crop screen starts only when the result carries a URI or the "inline-data"
				// action; otherwise nothing more happens.
				if(data.getData() != null || "inline-data".equals(data.getAction())){
					startActivityForResult(intent, ZOOM_PICTURE_WITH_DATA);
				}
				break;
			default:
				// The crop result arrives here: a fresh random name keeps the new avatar from
				// overwriting the previous file, and the picture is shown with a corner radius of
				// 100.
				if (showBitmap != null) {
					filename = DTUtils.getRandomStr();
					if(PublicUtil.checkSDCard()){
						// The returned file is not kept here; pressing complete saves the picture
						// again under the same name and sends that copy.
						GetImageUtil.saveImage(filename, showBitmap,true);
					}else {
						PublicUtil.showToastNoSDCard(this);
					}
					iv_icon.setImageBitmap(GetImageUtil.toRoundCorner(showBitmap, 100));
				}
				break;
			}
		}
		

	}

	// 新建一个类继承AsyncTask，实现修改用户信息
	public class ModifyPersonalInformActivityTask extends
			AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			// The phone number is taken from the label set in findView, and the gender is sent as
			// 1 for male and 2 for female.
			return new NetProtocol(RegistForthActivity.this).editUser(tv_tel_num.getText().toString(), username, 
					file, filename, useremail, (isManSex ? 1 : 2));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			// A null result counts as failure, the same as false.
			if (result != null && result) {
				Toast.makeText(RegistForthActivity.this, R.string.complete_user_inform_success, Toast.LENGTH_SHORT).show();
				// 修改成功
				switch (type) {
				// After sign-up the default screen opens and this one closes; in edit mode the
				// screen only closes.
				case RegistFirstActivity.TYPE_REGISTER:// 如果是注册
					// 进入默认的activity
					Intent intent = new Intent(RegistForthActivity.this,
							DefaultActivity.class);
					startActivity(intent);
					finish();
					break;
				case RegistFirstActivity.TYPE_MODIFY_PERSONAL_INFORM:// 如果修改个人信息
					finish();
					break;
				default:
					break;
				}
			} else {
				Toast.makeText(RegistForthActivity.this,
						R.string.complete_user_inform_fail, Toast.LENGTH_SHORT)
						.show();
				
			}
		}
	}
}
