/*
 * Shows the advice screen for one evaluation result: a list of plans tied to the result id passed
 * in the intent, under a header with the current baby's name, rounded icon and upper-cased plan
 * types. onCreate builds the views, then a background task runs operateData to load plans, baby,
 * user and icon into fields. Its onPostExecute calls bindData on the UI thread to fill the views
 * and attach the adapter. bindData also posts a six-second delayed message whose handler hides the
 * tip banner, and tapping a row opens the detail screen with that row's plan id.
 */
package com.zalsatia.evaluation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.BabyDao;
import com.zalsatia.evaluation.dao.db.PlanDao;
import com.zalsatia.evaluation.dao.db.ReportPlanDao;
import com.zalsatia.evaluation.dao.db.UserDao;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.PlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportPlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.entity.report.ReportPlan;
import com.zalsatia.evaluation.ui.widget.AdviceIconView;
import com.zalsatia.evaluation.ui.widget.AdviceProgressView;
import com.zalsatia.evaluation.utils.GetImageUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 建议主界面Activity
 * 
 */
public class AdviceMainActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	LinearLayout llMainTop;
	ListView lvMainList; // 主列表
	ImageView ivBack;
	TextView tvAdviceBabyInfo, tvAdviceTipMess;
	RelativeLayout layoutAdviceMainTip;

	/**
	 * Upper-cased plan types, one per entry of reportPlans in the same order; null until
	 * operateData assigns it.
	 */
	String[] types = null;
	Baby baby = null;
	/**
	 * Stays null if image loading throws, or keeps the unscaled image if scaling throws; bindData
	 * skips it only when null.
	 */
	Bitmap babyIcon = null;

	List<AdviceItem> adviceList;
	List<ReportPlan> reportPlans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_advice_main);

		findView();

		// Database and image loading run off the UI thread, and the views are filled only after it
		// completes.
		new findDataTask().execute();

	}

	AdviceIconView aivRecord;

	private void findView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvAdviceTipMess = (TextView) findViewById(R.id.tv_advice_tip_mess);
		layoutAdviceMainTip = (RelativeLayout) findViewById(R.id.rl_advice_main_tip);
		layoutAdviceMainTip.setVisibility(View.VISIBLE);
		// The header is inflated on its own and added to the list, so its children are looked up
		// on llMainTop, not on the activity.
		llMainTop = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_advice_main_top, null);
		aivRecord = (AdviceIconView) llMainTop.findViewById(R.id.adviceIcon);

		tvAdviceBabyInfo = (TextView) llMainTop.findViewById(R.id.tv_baby_info);
		lvMainList = (ListView) findViewById(R.id.lv_advice_main);
		lvMainList.addHeaderView(llMainTop);

	}

	private void operateData() {
		adviceList = new ArrayList<AdviceItem>();// 重要！数据在此初始化
		Intent intent = getIntent();
		// Defaults to 0 when the caller passes no rid.
		int result_id = intent.getIntExtra("rid", 0);
		ReportPlanDao reportPlanDao = new ReportPlanDaoImpl(this);
		PlanDao planDao = new PlanDaoImpl(this);

		reportPlans = reportPlanDao.findReportPlan(result_id);
		// Sized to the plan count so index i stays aligned with adviceList.
		types = new String[reportPlans.size()];

		for (int i = 0; i < reportPlans.size(); i++) {
			ReportPlan reportPlan = reportPlans.get(i);
			int plan_id = reportPlan.plan_id;
			// One plan lookup per report plan: the titles come from the Plan, the type from the
			// ReportPlan.
			Plan plan = planDao.findPlan(plan_id);
			AdviceItem item = new AdviceItem();
			item.plan_id = plan_id;
			String type = reportPlan.type.toUpperCase();// 转为大写字母
			item.type = type;
			item.nameLevel3Cn = plan.title;
			item.nameLevel3En = plan.en_title;
			adviceList.add(item);
			types[i] = type;
		}

		BabyDao babyDao = new BabyDaoImpl(this);
		baby = babyDao.findBabyById(UserState.getCurBabyId(this));

		UserDao userDao = new UserDaoImpl(this);
		// The user is found from the baby's uid and id, and supplies the path and security values
		// the icon loader needs.
		User user = userDao.findUserById(baby.getUid(), baby.getId());

		String icon = baby.getIconName();
		String path = user.getPath();
		String security = user.getSecurity();
		String uid = String.valueOf(baby.getUid());

		try {
			babyIcon = GetImageUtil.getImage(icon, path, security, uid, true);
			// Square a third of the screen wide, e.g. 360 pixels on a 1080-pixel-wide screen.
			int iconSize = screenWidth() / 3;

			babyIcon = Bitmap.createScaledBitmap(babyIcon, iconSize, iconSize, true);
			babyIcon = GetImageUtil.toRoundCorner(babyIcon, 80);

		} catch (Exception e) {
			// Failures are only printed, so bindData must handle a null or partly processed icon.
			e.printStackTrace();
		}
	}

	private void bindData() {
		String reportDate = getIntent().getStringExtra("report_date");

		ivBack.setOnClickListener(this);

		// The report date from the intent is filled into the tip text.
		String tip = String.format(getResources().getString(R.string.str_advice_main_tip), reportDate);
		tvAdviceTipMess.setText(tip);

		if (baby != null) {
			String babyInfo = String.format(getResources().getString(R.string.str_advice_main_title), baby.getName());
			tvAdviceBabyInfo.setText(babyInfo);
		}

		if (types != null) {
			aivRecord.setText(types);
		}
		if (babyIcon != null) {
			aivRecord.setBitIcon(babyIcon);
		}
		// Redraws the header after its text and icon have changed.
		aivRecord.invalidate();

		AdviceListAdapter adapter = new AdviceListAdapter(this);
		lvMainList.setAdapter(adapter);
		lvMainList.setOnItemClickListener(this);

		// The timer starts only once data is shown, so the banner stays up six seconds after
		// loading.
		startTimer();

	}

	/**
	 * 延时隐藏提示的定时器
	 */
	private void startTimer() {
		handler.sendEmptyMessageDelayed(0, 6000);
	}

	/**
	 * 隐藏提示的 Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (layoutAdviceMainTip != null) {
				layoutAdviceMainTip.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:

			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Row taps are handled by the listener each row view gets in getView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	class findDataTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			operateData();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			bindData();
		}

	}

	class AdviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdviceListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 until operateData has built the list.
			return adviceList != null ? adviceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the AdviceItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field and the click listener are set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_advice_main, null);
			}
			AdviceProgressView tvIcon = (AdviceProgressView) convertView.findViewById(R.id.tv_advice_icon);
			TextView tvItemTitleCn = (TextView) convertView.findViewById(R.id.tv_item_report_title);
			TextView tvItemTitleEn = (TextView) convertView.findViewById(R.id.tv_item_report_en_title);
			// Positions here exclude the list header, so they index adviceList directly.
			AdviceItem item = adviceList.get(position);
			// Captured by the listener so the row opens the plan it currently shows.
			final int plan_id = item.plan_id;
			tvIcon.setText(item.type);
			tvItemTitleCn.setText(item.nameLevel3Cn);
			tvItemTitleEn.setText(item.nameLevel3En);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AdviceMainActivity.this, AdviceDetailActivity.class);
					intent.putExtra("plan_id", plan_id);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * One list row, built in operateData from a ReportPlan's type and its Plan's titles.
	 */
	class AdviceItem {
		public String nameLevel3Cn;
		public String nameLevel3En;
		public int plan_id;
		public String type;
	}
}
