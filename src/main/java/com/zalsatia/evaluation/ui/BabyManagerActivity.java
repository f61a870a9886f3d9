/*
 * Lists the signed-in user's babies from the local database and lets the user open one for
 * editing, add a new one, or delete one on the server. The babys field is shared by the adapter,
 * the click handlers and the reload path. refreshAdapter replaces that list with a fresh database
 * read, and notifyDataSetChanged must follow so the ListView asks the adapter again. Add and
 * update broadcasts trigger that reload. A delete runs a network delete, then a user-info sync,
 * and only after the sync succeeds reloads the list and sends a delbaby broadcast.
 */
package com.zalsatia.evaluation.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BabyManagerActivity extends BasicActivity implements
		OnClickListener {

	private ImageButton ib_back;
	private ImageButton ib_add;
	private BabyManagerAdapter babyManagerAdapter;
	/**
	 * Replaced, not changed in place, by setDataForBaby; the adapter and listeners read this field
	 * each time, so they always see the list loaded last.
	 */
	private List<Baby> babys = new ArrayList<Baby>();
	private ListView lv_baby_manager;
	/**
	 * Reused by every getView call to turn a stored birthday into a Date; each call sets its time
	 * before reading it.
	 */
	Calendar calendar;
	AddBabyBroadcast addBabyBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_baby_manager);

		// Loads babys before findView attaches the adapter, so the first layout pass already has
		// rows to show.
		setDataForBaby();
		// The receiver registered here is unregistered in onDestroy.
		registerBroadcast();
		findView();
	}

	private void findView() {
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);

		ib_add = (ImageButton) findViewById(R.id.ib_add);
		ib_add.setOnClickListener(this);

		lv_baby_manager = (ListView) findViewById(R.id.lv_baby_manager);
		babyManagerAdapter = new BabyManagerAdapter(this);
		lv_baby_manager.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexes the current babys list by row position, which matches how getView fills
				// row N from element N.
				Baby baby = babys.get(position);
				Intent intent = new Intent(BabyManagerActivity.this,
						BabyEditActivity.class);
				intent.putExtra("iconName", baby.getIconName());
				intent.putExtra("name", baby.getName());
				intent.putExtra("gender", baby.getGender());
				intent.putExtra("birthday", baby.getBirthday());
				intent.putExtra("uid", baby.getUid());
				intent.putExtra("bid", baby.getId());
				// The same seven extras are sent by the edit button in each row, so both entry
				// points open the editor with the same data.
				intent.putExtra("type", BabyEditActivity.TYPE_EDIT_BABY);
				startActivity(intent);

			}
		});
		lv_baby_manager.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				Dialog dialog = new AlertDialog.Builder(BabyManagerActivity.this)
						.setTitle(R.string.del_baby_title)
						.setMessage(R.string.del_baby_content)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// With no network the delete is not tried and only the
										// no-network toast appears; otherwise the progress dialog
										// pd stays up until the delete fails or the later sync
										// finishes.
										if (NetUtil.checkNet(BabyManagerActivity.this)) {
											pd.setMessage(getResources()
													.getString(
															R.string.pd_excuting));
											pd.show();
											// Passes the baby's id, which DeleteBabyAsync casts
											// back to Long.
											new DeleteBabyAsync()
													.execute(babys.get(position)
															.getId());
										} else {
											NetUtil.showToastNoNet(BabyManagerActivity.this);
										}

									}
								}).setNegativeButton(R.string.cancel, null)
						.create();
				dialog.show();
				// Returning true consumes the long press, so the item click that opens the editor
				// does not also fire.
				return true;
			}

		});
		lv_baby_manager.setAdapter(babyManagerAdapter);
		calendar = Calendar.getInstance();

	}

	private void registerBroadcast() {
		// 注册宝贝添加/更新的监听器
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalsatia.evaluation.addbaby");
		filter.addAction("com.zalsatia.evaluation.updatebaby");
		addBabyBroadcast = new AddBabyBroadcast();
		// The receiver stays registered until onDestroy, so the list also reloads while
		// BabyEditActivity is in front.
		registerReceiver(addBabyBroadcast, filter);
	}

	@Override
	protected void onDestroy() {
		// 注销广播接收器
		super.onDestroy();
		if (addBabyBroadcast != null) {
			unregisterReceiver(addBabyBroadcast);
		}

	}

	private void refreshAdapter() {
		// Only reloads the field; callers must call notifyDataSetChanged afterwards, as
		// AddBabyBroadcast and SyncUserInfoTask both do.
		setDataForBaby();
	}

	/*
	 * 填充宝贝数据集
	 */
	private void setDataForBaby() {
		BabyDaoImpl bdi = new BabyDaoImpl(BabyManagerActivity.this);
		// Babies are filtered by the user id that UserState returns.
		babys = bdi.getBabysByUid(UserState.getUserId(getApplicationContext()));
	}

	class AddBabyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.zalsatia.evaluation.addbaby".equals(action)
						|| "com.zalsatia.evaluation.updatebaby"
								.endsWith(action)) {
					// Reload first, then notify; notifying alone would redraw the old list.
					refreshAdapter();
					babyManagerAdapter.notifyDataSetChanged();

				}
			}
		}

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

		// Back is consumed; the other keys keep their default handling.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ib_back: {
			finish();
			break;
		}

		case R.id.ib_add: {

			Intent intent = new Intent(BabyManagerActivity.this,
					BabyEditActivity.class);
			intent.putExtra("type", BabyEditActivity.TYPE_NEW_BABY_MANAGER);
			startActivity(intent);// 跳转到添加Activity
			break;
		}
		default:
			break;
		}

	}

	class BabyManagerAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public BabyManagerAdapter(Context context) {
			// 使用context对象获得LayoutInflater对象
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			return ((babys != null && babys.size() > 0) ? babys.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the row index itself; the listeners read babys
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 返回一个View用来显示每一条数据
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// 根据自定义的布局来加载布局
			convertView = mInflater.inflate(R.layout.item_baby_manager, null);
			// getCount returns 0 for a null or empty list, so rows are not requested then; this
			// guard repeats that check.
			if (babys != null && babys.size() > 0) {

				TextView tv_item_descript_name = (TextView) convertView
						.findViewById(R.id.tv_item_descript_name);
				TextView tv_item_descript_other = (TextView) convertView
						.findViewById(R.id.tv_item_descript_other);
				ImageView iv_item_head = (ImageView) convertView
						.findViewById(R.id.iv_item_head);
				ImageButton iv_baby_edit = (ImageButton) convertView
						.findViewById(R.id.iv_baby_edit);

				iv_baby_edit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Baby baby = babys.get(position);
						Intent intent = new Intent(BabyManagerActivity.this,
								BabyEditActivity.class);
						intent.putExtra("iconName", baby.getIconName());
						intent.putExtra("name", baby.getName());
						intent.putExtra("gender", baby.getGender());
						intent.putExtra("birthday", baby.getBirthday());
						intent.putExtra("uid", baby.getUid());
						intent.putExtra("bid", baby.getId());
						intent.putExtra("type", BabyEditActivity.TYPE_EDIT_BABY);
						startActivity(intent);
					}
				});
				Baby baby = babys.get(position);
				String name = baby.getName();
				Long birthday = baby.getBirthday();
				
				String iconName = baby.getIconName();
				Integer gender = baby.getGender();

				tv_item_descript_name.setText(name);
				String boy = BabyManagerActivity.this.getResources()
						.getString(R.string.boy);
				String girl = BabyManagerActivity.this.getResources()
						.getString(R.string.girl);
				StringBuffer desc = new StringBuffer();
				// Gender 1 shows the boy string; any other value shows the girl string.
				desc.append(gender == 1 ? boy : girl);
				// The birthday is stored in seconds; times 1000 gives the milliseconds Calendar
				// takes, so 86400 becomes 86400000.
				calendar.setTimeInMillis(birthday * 1000);
				// Row text is gender, whole years plus 岁, then 整 when there are no extra months or
				// 零N个月 otherwise; a boy aged 2 years 3 months reads as the boy string followed by
				// 2岁零3个月.
				desc.append(getAge(calendar.getTime()) + "岁");
				int month = getMonth(calendar.getTime());
				if (month == 0) {
					desc.append("整");
				} else {
					desc.append("零"+month+"个月");
				}
				tv_item_descript_other.setText(desc);
				

				UserDaoImpl udi = new UserDaoImpl(
						BabyManagerActivity.this.getApplicationContext());
				// The user's path and security values, found by the baby's uid and id, go with
				// iconName to setViewIcon to fill the head image.
				User user = udi.findUserById(baby.getUid(), baby.getId());

				setViewIcon(iv_item_head, iconName,
						user.getPath(), user
								.getSecurity(), String.valueOf(baby.getUid()));
			}
			return convertView;
		}

	}

	class DeleteBabyAsync extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... args) {
			NetProtocol np = new NetProtocol(BabyManagerActivity.this);
			// args[0] is the baby id passed from the confirm button.
			return np.deleteBaby((Long) args[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On failure pd is dismissed here; on success it stays shown because SyncUserInfoTask
			// dismisses it.
			if (result == null || !result) {
				pd.dismiss();
				Toast.makeText(BabyManagerActivity.this,
						R.string.del_baby_fail, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BabyManagerActivity.this,
						R.string.del_baby_success, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
				// 向服务器发送同步数据请求
				new SyncUserInfoTask().execute();
			}

		}
	}

	class SyncUserInfoTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			NetProtocol np = new NetProtocol(BabyManagerActivity.this);
			return np.syncUserInfo();

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result) {
				pd.dismiss();
				Toast.makeText(BabyManagerActivity.this,
						R.string.sync_baby_fail, Toast.LENGTH_SHORT).show();
			} else {
				super.onPostExecute(result);
				pd.dismiss();
				Toast.makeText(BabyManagerActivity.this,
						R.string.sync_baby_success, Toast.LENGTH_SHORT).show();

				// The local list is reloaded and delbaby broadcast only once the server sync has
				// succeeded.
				refreshAdapter();
				babyManagerAdapter.notifyDataSetChanged();
				Intent itUpdate = new Intent("com.zalsatia.evaluation.delbaby");
				sendBroadcast(itUpdate);
			}

		}
	}

	/**
	 * 根据出生日期计算已有年龄(岁)
	 */
	public static int getAge(Date birthDay) {

		Calendar cal = Calendar.getInstance();

		// A birth time later than now gives 0 rather than a negative age.
		if (cal.getTime().before(birthDay)) { // 出生日期晚于当前时间，无法计算
			return 0; // 返回岁数为0
		}
		int yearNow = cal.get(Calendar.YEAR); // 当前年份
		int monthNow = cal.get(Calendar.MONTH) + 1; // 当前月份
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); // 当前日期
		cal.setTime(birthDay);
		int yearBirth = cal.get(Calendar.YEAR);
		int monthBirth = cal.get(Calendar.MONTH) + 1;
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
		// The year difference drops by one if this year's birthday has not come yet: born month 5
		// day 20, today month 5 day 10, three years later, gives 3 - 1 = 2.
		int age = yearNow - yearBirth; // 计算整岁数
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--; // 当前日期在生日之前，年龄减一
				}
			} else {
				age--; // 当前月份在生日之前，年龄减一
			}
		}
		return age;
	}

	/**
	 * 根据出生日期计算整岁之外的月数
	 */
	public static int getMonth(Date birthDay) {
		Calendar cal = Calendar.getInstance();
		// Months here are zero-based Calendar values, unlike getAge; only differences are used, so
		// the offset cancels.
		int monthNow = cal.get(Calendar.MONTH); // 当前月份
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); // 当前日期
		cal.setTime(birthDay);
		int monthBirth = cal.get(Calendar.MONTH);
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

		// Counts full months since the last birthday, one less when today's day is before the
		// birth day. Born month 10 day 20, today month 2 day 5: the else branch gives 2 + 12 - 10
		// - 1 = 3. Same month but day before the birthday also takes the else branch: 12 - 1 = 11.
		if (monthNow > monthBirth
				|| (monthNow == monthBirth && dayOfMonthNow >= dayOfMonthBirth)) {
			if (dayOfMonthNow >= dayOfMonthBirth) {
				return monthNow - monthBirth;
			} else {
				return (monthNow - monthBirth) - 1;
			}
		} else {
			if (dayOfMonthNow >= dayOfMonthBirth) {
				return monthNow + 12 - monthBirth;
			} else {
				return monthNow + 12 - monthBirth - 1;
			}
		}
	}

}
