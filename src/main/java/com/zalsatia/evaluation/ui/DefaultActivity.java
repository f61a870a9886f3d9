/*
 * Builds the main screen: a header, an expandable list of test groups and a baby gallery that
 * slides over the list. onCreate registers a broadcast receiver and, when the network is up, runs
 * SyncTask. SyncTask may sync from the server, then reads the group tree and the babies from the
 * database off the UI thread. bindData then attaches the list adapter, and findDataTask loads baby
 * icons before attaching the gallery adapter. group1Level and group2Level share indexes only for
 * database groups, and babies and babyIcons share indexes too. Later broadcasts reload babies and
 * move the gallery selection to the current baby.
 */
package com.zalsatia.evaluation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.BabyDao;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.UserDao;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.GetImageUtil;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 * 
 */
public class DefaultActivity extends BasicActivity implements View.OnClickListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {
	ImageView ivSetting, ivAccount;
	ExpandableListView lvMainGroup;
	Gallery gBabyList;
	TextView tvTitle;

	/**
	 * Top-level rows: database level-1 groups first, then the three fixed Report, story and action
	 * record entries that operateData appends.
	 */
	List<Group> group1Level;
	/**
	 * One entry per database level-1 group, in the same order as the start of group1Level; the
	 * fixed entries have no entry here, so they have no children.
	 */
	List<GroupItem> group2Level = new ArrayList<GroupItem>();
	/**
	 * Babies shown in the gallery; stays null until operateData runs, and updateBabyTask replaces
	 * it after each baby broadcast.
	 */
	List<Baby> babies;
	String[] countLevel2 = new String[3];

	BabyListAdapter babyListAdapter;
	/**
	 * 改变界面的广播接收器
	 */
	DefaultBroadcast defaultReceiver = null;

	/**
	 * Row types of the fixed entries; database groups keep a type that matches none of these,
	 * which picks the plain row style and the child-based click handling.
	 */
	private static final int TYPE_BABY_CASE = 1;
	private static final int TYPE_REPORT = 2;
	private static final int TYPE_ACTION_RECORD = 3;
	/**
	 * Decoded icons indexed like babies; the array is static and is replaced wholesale each time
	 * the baby list is reloaded, so a slot stays null when its image failed to load.
	 */
	static Bitmap[] babyIcons;
	RelativeLayout layoutBabyList;
	ImageView ivBabyLeft, ivBabyRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_default);
		registerBroadcast();
		findView();
		// Without a network SyncTask never runs, so the adapters are not attached and babies stays
		// null on this screen.
		if (NetUtil.checkNet(this)) {
			if (pd != null) {
				pd.setMessage(getResources().getString(R.string.pd_loading));
				pd.show();
			}
			new SyncTask().execute();
		} else {
			NetUtil.showToastNoNet(this);
		}
	}

	private void findView() {
		ivSetting = (ImageView) findViewById(R.id.iv_default_setting);
		tvTitle = (TextView) findViewById(R.id.tv_default_title);
		ivAccount = (ImageView) findViewById(R.id.iv_default_account);
		lvMainGroup = (ExpandableListView) findViewById(R.id.lv_main_group);
		layoutBabyList = (RelativeLayout) findViewById(R.id.layout_baby_list);
		ivBabyLeft = (ImageView) layoutBabyList.findViewById(R.id.iv_baby_left);
		ivBabyRight = (ImageView) layoutBabyList
				.findViewById(R.id.iv_baby_right);
		gBabyList = (Gallery) layoutBabyList.findViewById(R.id.gallery_baby_list);
	}

	// 注册广播
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		// The same action strings are compared again in DefaultBroadcast.onReceive, so a new
		// action must be added in both places.
		filter.addAction("com.zalsatia.evaluation.toast");
		filter.addAction("com.zalsatia.evaluation.delbaby");
		filter.addAction("com.zalsatia.evaluation.addbaby");
		filter.addAction("com.zalsatia.evaluation.directbaby");
		filter.addAction("com.zalsatia.evaluation.changeLoginState");
		filter.addAction("com.zalsatia.evaluation.updatebaby");
		defaultReceiver = new DefaultBroadcast();
		registerReceiver(defaultReceiver, filter);
	}

	class SyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			// The network sync only runs while no current baby id is stored; the local database
			// read in operateData always runs.
			if (UserState.getCurBabyId(DefaultActivity.this) == null) {
				new NetProtocol(DefaultActivity.this).sync();
				new NetProtocol(DefaultActivity.this).syncStory();
			}
			operateData();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// bindData touches views, so it runs here on the UI thread once operateData has filled
			// group1Level, group2Level and babies.
			bindData();
		}
	}

	/**
	 * Runs on the SyncTask background thread and fills the fields bindData reads; group2Level is
	 * cleared first so repeated runs don't add duplicate child lists.
	 */
	private void operateData() {
		GroupDao groupDao = new GroupDaoImpl(this);
		group1Level = groupDao.findGroup1Level();
		group2Level.clear();
		for (int i = 0; i < group1Level.size(); i++) {
			Group group = group1Level.get(i);
			// Reformats the level-1 name in place; the group objects are re-read from the database
			// on each run, so the format is never applied twice.
			String name = String.format(
					getResources().getString(R.string.info_content_title),
					group.getName());
			group.setName(name);
			int groupId = group.getGroupId();
			List<Group> groupLevel2 = groupDao.findGroup2Level1(groupId);
			int countsLevel1 = 0;
			// Sums the level-2 counts into the parent, e.g. children with counts 4, 0 and 6 give
			// the level-1 row a count of 10; each count is also stored through UserState under its
			// group id.
			for (int j = 0; j < groupLevel2.size(); j++) {
				Group group2 = groupLevel2.get(j);
				int group2Id = group2.getGroupId();
				int count = groupDao.countGroup2LevelById(group2Id);
				group2.setCountContent(count);
				UserState.setCountContent(group2Id, count, this);
				countsLevel1 += count;
			}
			group.setCountContent(countsLevel1);
			UserState.setCountContent(group.getGroupId(), countsLevel1, this);
			GroupItem item = new GroupItem();
			item.groupId = groupId;
			item.groups = groupLevel2;
			group2Level.add(item);
		}

		// 手动加入Report条目
		Group groupReport = new Group();
		groupReport.setName(getResources().getString(
				R.string.str_report_default_cn));
		groupReport.setEnName(getResources().getString(
				R.string.str_report_default_en));
		groupReport.setType(TYPE_REPORT);
		group1Level.add(groupReport);

		// 手动加入叙事条目
		Group groupStory = new Group();
		groupStory.setName(getResources().getString(
				R.string.str_story_default_cn));
		groupStory.setEnName(getResources().getString(
				R.string.str_story_default_en));
		groupStory.setType(TYPE_BABY_CASE);
		groupStory.setMember(10L);
		group1Level.add(groupStory);

		// 手动加入行动记录条目
		Group groupActionRecord = new Group();
		groupActionRecord.setName(getResources().getString(
				R.string.str_action_record_cn));
		groupActionRecord.setEnName(getResources().getString(
				R.string.str_action_record_en));
		groupActionRecord.setType(TYPE_ACTION_RECORD);
		group1Level.add(groupActionRecord);

		BabyDao babyDao = new BabyDaoImpl(this);

		// Signed-out users only see temporary babies; signed-in users see every baby from BabyDao.
		if (!UserState.checkSignIn(this)) {
			babies = babyDao.findAllTempBaby();
		} else {
			babies = babyDao.getAllBabies();
		}
	}

	/**
	 * Runs on the findDataTask background thread and fills babyIcons, which bindData sized to
	 * babies.size(); a failed image load is logged and leaves that slot null while the loop goes
	 * on.
	 */
	private void findBabyHeadImage() {
		if (UserState.checkSignIn(this)) {
			for (int i = 0; i < babyIcons.length; i++) {
				Baby baby = babies.get(i);
				UserDao userDao = new UserDaoImpl(getApplicationContext());
				User user = userDao.findUserById(baby.getUid(), baby.getId());
				String icon = baby.getIconName();
				String path = user.getPath();
				String security = user.getSecurity();
				String uid = String.valueOf(baby.getUid());
				try {
					babyIcons[i] = GetImageUtil.getImage(icon, path, security,
							uid, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void bindData() {
		// The title is set to the current baby's name first; changeLoginStatus runs next and
		// overrides it with the app name when the user is signed out.
		Long bid = UserState.getCurBabyId(this);
		if (bid != null) {
			for (int i = 0; i < babies.size(); i++) {
				Baby baby = babies.get(i);
				if (bid.longValue() == baby.getId().longValue()) {
					tvTitle.setText(baby.getName());
					break;
				}
			}
		}
		changeLoginStatus();
		lvMainGroup.setAdapter(new MainGroupAdapter(this));
		lvMainGroup.setOnGroupClickListener(this);
		lvMainGroup.setOnChildClickListener(this);
		lvMainGroup.setOnTouchListener(this);
		lvMainGroup.setGroupIndicator(null);
		ivSetting.setOnClickListener(this);
		ivAccount.setOnClickListener(this);

		babyListAdapter = new BabyListAdapter(this);

		// The array must exist before findDataTask starts, because findBabyHeadImage writes into
		// it by index.
		babyIcons = new Bitmap[babies.size()];
		new findDataTask().execute();

	}

	/**
	 * 状态改变时采取相应的措施
	 */
	private void changeLoginStatus() {

		// Signed out: the gallery is hidden since it only lists babies of a signed-in user;
		// signing in only changes the account icon here, and the title keeps its last value.
		if (!UserState.checkSignIn(this)) {
			ivAccount.setImageResource(R.drawable.icon_global_01_18);
			tvTitle.setText(R.string.app_name);
			int visibility = layoutBabyList.getVisibility();
			if (visibility == View.VISIBLE) {
				layoutBabyList.setVisibility(View.GONE);
			}

		} else {
			ivAccount.setImageResource(R.drawable.icon_global_01_19);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A drag on the list hides an open gallery and consumes the event; any other touch returns
		// the activity's onTouchEvent result.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (layoutBabyList.getVisibility() == View.VISIBLE) {
				layoutBabyList.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (babies != null) {
			// The gallery has one more item than babies, and the last one is the create-baby tile;
			// e.g. with 2 babies position 2 opens BabyEditActivity and positions 0 and 1 select a
			// baby.
			if (position == babies.size()) {
				Intent intent = new Intent(this, BabyEditActivity.class);
				intent.putExtra("type", BabyEditActivity.TYPE_NEW_BABY_MAIN);
				startActivity(intent);
			} else {
				Baby baby = babies.get(position);
				// Selecting a baby stores it as current, updates the title and redraws the gallery
				// so the selection marker moves.
				babyListAdapter.selectItem = position;
				UserState.setCurBabyId(baby.getId(), this);
				tvTitle.setText(baby.getName());
				babyListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// While the gallery is open a tap only closes it, and returning true stops the row from
		// expanding.
		if (layoutBabyList.getVisibility() == View.VISIBLE) {
			layoutBabyList.setVisibility(View.GONE);
			return true;
		} else {
			if (group1Level != null && group1Level.size() > 0
					&& group1Level.size() > groupPosition) {
				Group group = group1Level.get(groupPosition);
				int type = group.getType();
				if (type == TYPE_BABY_CASE) {
					Intent intent = new Intent(this, StoryActivity.class);
					startActivity(intent);
				} else if (type == TYPE_REPORT) {
					MobclickAgent.onEvent(this, "mainToReportList");
					Intent intent = new Intent(this,
							ReportResultListActivity.class);
					startActivity(intent);
				} else if (type == TYPE_ACTION_RECORD) {
					// The action record screen gets the id of the first database level-1 group.
					if (group2Level != null && group2Level.size() > 0) {
						GroupItem item = group2Level.get(0);
						int group_1_id = item.groupId;
						Intent intent = new Intent(this,
								ActionRecordMainActivity.class);
						intent.putExtra("group_1_id", group_1_id);
						startActivity(intent);
					}
				}
			}
		}
		// Returning false lets the list expand or collapse the row as well; the fixed entries have
		// no children, so nothing opens under them.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (layoutBabyList.getVisibility() == View.VISIBLE) {
			layoutBabyList.setVisibility(View.GONE);
			return true;
		} else {
			// Signed-out users with no stored user id are routed through the branch below;
			// everyone else goes to the branch after it, which asks for a baby first when none is
			// current.
			if (!UserState.checkSignIn(this)
					&& UserState.getUserId(this) == null) {
				if (group2Level != null && group2Level.size() > 0
						&& group2Level.size() > groupPosition) {
					GroupItem item = group2Level.get(groupPosition);
					int group1Id = item.groupId;
					List<Group> groups = item.groups;
					// childPosition indexes the level-2 list of this group, the same list
					// getChildView reads.
					Group group = groups.get(childPosition);
					int group2Id = group.getGroupId();

					if (UserState.getUserId(this) != null
							&& UserState.getCurBabyId(this) != null) {
						Intent intent = new Intent(this,
								StartContentActivity.class);
						intent.putExtra("group_1_id", group1Id);
						intent.putExtra("group_2_id", group2Id);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this,
								TempRegisterActivity.class);
						intent.putExtra("group_1_id", group1Id);
						intent.putExtra("group_2_id", group2Id);
						startActivity(intent);
					}
				}
			} else {
				if (group2Level != null && group2Level.size() > 0
						&& group2Level.size() > groupPosition) {
					GroupItem item = group2Level.get(groupPosition);
					int group1Id = item.groupId;
					List<Group> groups = item.groups;
					Group group = groups.get(childPosition);
					int group2Id = group.getGroupId();

					// With no current baby the user must create one first, and the group ids ride
					// along so the test can start after the baby is made.
					if (UserState.getCurBabyId(this) == null) {
						Intent intent = new Intent(this, BabyEditActivity.class);
						intent.putExtra("type", BabyEditActivity.TYPE_NEW_BABY_TEST);
						intent.putExtra("group_1_id", group1Id);
						intent.putExtra("group_2_id", group2Id);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this,
								StartContentActivity.class);
						intent.putExtra("group_1_id", group1Id);
						intent.putExtra("group_2_id", group2Id);
						startActivity(intent);
					}
				}
			}
			return false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_default_account:
			if (!UserState.checkSignIn(this)) {
				MobclickAgent.onEvent(this, "mainLogin");
				Intent it = new Intent(this, LoginActivity.class);
				startActivity(it);
			} else {
				// For a signed-in user the account icon toggles the gallery; opening it scrolls to
				// the selected baby.
				int visibility = layoutBabyList.getVisibility();
				if (visibility == View.VISIBLE) {
					layoutBabyList.setVisibility(View.GONE);
				} else {
					layoutBabyList.setVisibility(View.VISIBLE);
					gBabyList.setSelection(babyListAdapter.selectItem);
				}
			}
			break;
		case R.id.iv_default_setting:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open gallery before it leaves the screen.
		if (layoutBabyList.getVisibility() == View.VISIBLE) {
			layoutBabyList.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; the receiver holds this activity.
		if (defaultReceiver != null) {
			unregisterReceiver(defaultReceiver);
		}
	}

	/**
	 * Feeds the baby gallery from the activity's babies and babyIcons; selectItem is the position
	 * that shows the selection marker.
	 */
	class BabyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public int selectItem = 0;

		public BabyListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			// Starts the selection on the stored current baby; if there is none or no baby
			// matches, selectItem stays 0.
			Long bid = UserState.getCurBabyId(DefaultActivity.this);
			for (int i = 0; bid != null && i < DefaultActivity.this.babies.size(); i++) {
				Baby baby = DefaultActivity.this.babies.get(i);
				if (baby.getId().longValue() == bid.longValue()) {
					selectItem = i;
					break;
				}
			}
		}

		@Override
		public int getCount() {
			// One extra item for the create-baby tile at the end; zero while babies is null.
			return DefaultActivity.this.babies != null ? DefaultActivity.this.babies
					.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_default_gallery,
						null);
			}

			ImageView ivBabyIcon = (ImageView) convertView
					.findViewById(R.id.iv_baby_icon);
			ImageView iv_icon_select = (ImageView) convertView
					.findViewById(R.id.iv_icon_select);
			TextView tvBabyName = (TextView) convertView
					.findViewById(R.id.tv_item_baby_name);
			// The last position is the create-baby tile, so it never shows the selection marker.
			if (position == DefaultActivity.this.babies.size()) {
				ivBabyIcon.setImageDrawable(DefaultActivity.this.getResources()
						.getDrawable(R.drawable.btn_addbaby));
				tvBabyName.setText(R.string.create_baby);
				iv_icon_select.setVisibility(View.INVISIBLE);
			} else {
				if (DefaultActivity.this.babies != null) {
					Baby baby = DefaultActivity.this.babies.get(position);
					// An icon is only set once findBabyHeadImage or updateBabyTask has loaded it;
					// it is drawn with rounded corners of radius 80.
					if (babyIcons[position] != null) {
						ivBabyIcon.setImageBitmap(GetImageUtil.toRoundCorner(
								babyIcons[position], 80));
					}
					if (selectItem == position) {
						iv_icon_select.setVisibility(View.VISIBLE);
					} else {
						iv_icon_select.setVisibility(View.INVISIBLE);
					}

					tvBabyName.setText(baby.getName());
				}
			}

			return convertView;
		}

	}

	/**
	 * Shows group1Level as the top rows and the GroupItem lists in group2Level as their children.
	 */
	class MainGroupAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;

		public MainGroupAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_default_level2,
						null);
			}

			TextView tvLevel2Number = (TextView) convertView
					.findViewById(R.id.tv_item_level2_number);
			TextView tvLevel2Name = (TextView) convertView
					.findViewById(R.id.tv_item_level2_name);
			TextView tvLevel2EnName = (TextView) convertView
					.findViewById(R.id.tv_item_level2_en_name);

			// getChildrenCount returns zero for positions without a GroupItem, so this is only
			// reached for database groups.
			GroupItem item = group2Level.get(groupPosition);
			List<Group> groups = item.groups;
			Group group2 = groups.get(childPosition);
			tvLevel2Number.setText(group2.getCountContent() + "");
			// Level-2 names are formatted here each time the row is drawn, while level-1 names
			// were formatted once in operateData.
			String name = String
					.format(getResources().getString(
							R.string.info_content_title), group2.getName()
							.trim());
			tvLevel2Name.setText(name);
			tvLevel2EnName.setText(group2.getEnName());

			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			// Positions past the end of group2Level are the fixed entries appended in operateData,
			// so they have no children.
			if (group2Level != null && group2Level.size() > 0
					&& group2Level.size() > groupPosition) {
				GroupItem item = group2Level.get(groupPosition);
				size = item.groups.size();
			}
			return size;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object child = null;
			if (group2Level != null && group2Level.size() > 0) {
				GroupItem item = group2Level.get(groupPosition);
				child = item.groups.get(childPosition);

			}
			return child;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_default, null);
			}

			ImageView ivBackground = (ImageView) convertView
					.findViewById(R.id.iv_item_bg);
			TextView tvNumber = (TextView) convertView
					.findViewById(R.id.tv_item_number);
			TextView tvCnName = (TextView) convertView
					.findViewById(R.id.tv_item_cn_name);
			TextView tvEnName = (TextView) convertView
					.findViewById(R.id.tv_item_en_name);

			Group group = group1Level.get(groupPosition);

			tvCnName.setText(group.getName());
			tvEnName.setText(group.getEnName());
			tvNumber.setText(group.getCountContent() + "");
			int type = group.getType();
			// The fixed entries swap the count for an icon set as the background of the number
			// view; database groups show their count and clear that background with 0.
			if (type == TYPE_BABY_CASE) {
				ivBackground.setImageResource(R.drawable.bg_report_list_23);
				tvNumber.setText("");
				tvNumber.setBackgroundResource(R.drawable.icon_story);

			} else if (type == TYPE_REPORT) {
				ivBackground.setImageResource(R.drawable.bg_report_list);
				tvNumber.setText("");
				tvNumber.setBackgroundResource(R.drawable.icon_report);
			} else if (type == TYPE_ACTION_RECORD) {
				ivBackground.setImageResource(R.drawable.bg_experts_list);
				tvNumber.setText("");
				tvNumber.setBackgroundResource(R.drawable.ico_experts_icon);
			} else {
				ivBackground.setImageResource(R.drawable.bg_list_title);
				tvNumber.setBackgroundResource(0);
			}

			return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return DefaultActivity.this.group1Level != null ? DefaultActivity.this.group1Level
					.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return DefaultActivity.this.group1Level.get(groupPosition);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}

	/**
	 * Holds the level-2 groups of one level-1 group; groupId is the level-1 id sent to the next
	 * screens as group_1_id.
	 */
	class GroupItem {
		public Integer groupId;
		public List<Group> groups;
	}

	/**
	 * 
     *  接受自定义广播
     *
	 */
	class DefaultBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// The toast action reads its text from the msg extra; the baby actions reload data in
			// the background; a login change only refreshes the header.
			String action = intent.getAction();
			if ("com.zalsatia.evaluation.toast".equals(action)) {
				Bundle bundle = intent.getExtras();
				String msg = bundle.getString("msg");
				Toast.makeText(DefaultActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			} else if ("com.zalsatia.evaluation.delbaby".equals(action)
					|| "com.zalsatia.evaluation.addbaby".equals(action)
					|| "com.zalsatia.evaluation.updatebaby".equals(action)
					|| "com.zalsatia.evaluation.directbaby".equals(action)) {
				new updateBabyTask().execute(action);
			} else if ("com.zalsatia.evaluation.changeLoginState"
					.equals(action)) {
				changeLoginStatus();
			}
		}
	}

	/**
	 * Reloads every baby and its icon off the UI thread, then returns the action so onPostExecute
	 * can decide how to move the selection.
	 */
	class updateBabyTask extends AsyncTask<Object, Object, String> {
		@Override
		protected String doInBackground(Object... params) {
			String action = "";
			if (params == null) {
				action = "";
			} else {
				action = (String) params[0];
				BabyDao babyDao = new BabyDaoImpl(DefaultActivity.this);
				// Replaces babies and babyIcons as a matched pair of equal length, so adapter
				// positions stay in step with icons.
				babies = babyDao.getAllBabies();
				babyIcons = new Bitmap[babies.size()];
				for (int i = 0; i < babyIcons.length; i++) {
					Baby baby = babies.get(i);
					UserDao userDao = new UserDaoImpl(getApplicationContext());
					User user = userDao.findUserById(baby.getUid(),
							baby.getId());
					String icon = baby.getIconName();
					String path = user.getPath();
					String security = user.getSecurity();
					String uid = String.valueOf(baby.getUid());
					try {
						babyIcons[i] = GetImageUtil.getImage(icon, path,
								security, uid, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			return action;
		}

		@Override
		protected void onPostExecute(String action) {
			super.onPostExecute(action);
			// An empty action means no reload took place, so the selection and gallery are left as
			// they are.
			if (action != null && action.length() > 0) {
				Baby baby = null;
				if ("com.zalsatia.evaluation.delbaby".equals(action)) {
					Long curBid = UserState.getCurBabyId(DefaultActivity.this);
					// Finds where the stored current baby now sits; -1 means it was the one
					// deleted or none is stored.
					int index = curBid == null ? -1 : isContainBaby(curBid);
					// No babies left: the current id is set to 0 and the title falls back to the
					// app name; if the current baby is gone the first one becomes current,
					// otherwise only its new position is selected.
					if (babies.isEmpty()) {
						UserState.setCurBabyId(0L, DefaultActivity.this);
						tvTitle.setText(R.string.app_name);
					} else if (index == -1) {
						babyListAdapter.selectItem = 0;
						baby = babies.get(babyListAdapter.selectItem);
						UserState.setCurBabyId(baby.getId(),
								DefaultActivity.this);
						tvTitle.setText(baby.getName());
						gBabyList
								.setSelection(babyListAdapter.selectItem);
					} else {
						babyListAdapter.selectItem = index;
						
						gBabyList
								.setSelection(babyListAdapter.selectItem);
					}

				} else if ("com.zalsatia.evaluation.directbaby"
						.equals(action)
						|| "com.zalsatia.evaluation.addbaby".equals(action)
						|| "com.zalsatia.evaluation.updatebaby".equals(action)) {
					// A new baby is made current by createBaby; an edit may rename the current one.
					Long bid = UserState.getCurBabyId(DefaultActivity.this);
					// Moves the selection and title to the current baby; if no baby matches,
					// selectItem keeps its old value.
					for (int i = 0; i < babies.size(); i++) {
						baby = babies.get(i);
						if (baby.getId().equals(bid)) {
							babyListAdapter.selectItem = i;
							tvTitle.setText(baby.getName());
							gBabyList.setSelection(babyListAdapter.selectItem);
							break;
						}
					}
				}
				// Redraws the gallery in every case so added, removed or renamed babies show.
				if (babyListAdapter != null) {
					babyListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns the position in babies of the baby with this id, or -1 when none matches.
	 */
	public int isContainBaby(long bid) {
		int i = -1;
		for (i = 0; i < babies.size(); i++) {
			Baby baby = babies.get(i);
			if (baby.getId() == bid) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the baby icons in the background, then attaches the gallery adapter and click
	 * listener, so the gallery stays empty until the icons are ready.
	 */
	class findDataTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			findBabyHeadImage();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (gBabyList != null) {
				gBabyList.setAdapter(babyListAdapter);
				gBabyList.setOnItemClickListener(DefaultActivity.this);
			}
		}

	}

}
