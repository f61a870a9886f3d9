/*
 * Lists the current child's action-record plans. findDataTask runs operateData off the main
 * thread, which reads the record histories and their plans into adviceList and stores each plan's
 * start time in UserState. bindData then, on the main thread, either attaches AdviceListAdapter or
 * shows the no-record text. Each row draws a 30-day progress ring from the stored start time.
 * Tapping a row whose start is still in the future toggles a tip, with layoutTipTemp keeping at
 * most one tip open; tapping any other row opens ActionRecordDetailActivity with the plan's ids
 * and name.
 */
package com.zalsatia.evaluation.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.PlanDao;
import com.zalsatia.evaluation.dao.db.RecordHistoryDao;
import com.zalsatia.evaluation.dao.db.impl.PlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.RecordHistoryDaoImpl;
import com.zalsatia.evaluation.entity.record.RecordHistory;
import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.ui.widget.AdviceProgressView;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 行动记录列表
 */
public class ActionRecordMainActivity extends BasicActivity implements OnClickListener,
		OnItemClickListener {

	ImageView ivBack;
	TextView tvTitle;

	ListView lvMainList;
	LinearLayout llMainBottom;

	/**
	 * 三级分类
	 */
	List<AdviceItem> adviceList;
	/**
	 * The tip layout currently shown, kept so that opening another row's tip can hide this one
	 * first.
	 */
	RelativeLayout layoutTipTemp;

	TextView tvNoRecord;

	/**
	 * Set in operateData; getView reloads it if it is still null.
	 */
	Long bid;// 宝宝id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 不要标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_advice_main);

		findView();
		// Data loads on a background thread, and the views are filled only afterwards, in
		// onPostExecute.
		new findDataTask().execute();
	}

	private void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_default_title);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		
		lvMainList = (ListView) findViewById(R.id.lv_advice_main);
		tvNoRecord = (TextView) findViewById(R.id.tv_no_advice);
	}

	private void operateData() {
		// A fresh list on each load; bindData reads it only after the task ends.
		adviceList = new ArrayList<ActionRecordMainActivity.AdviceItem>();

		bid = UserState.getCurBabyId(this);
		RecordHistoryDao recordHistoryDao = new RecordHistoryDaoImpl(this);
		List<RecordHistory> recordHistorys = recordHistoryDao.findRecordHistorys(bid);

		PlanDao planDao = new PlanDaoImpl(this);

		// 记录正在执行的数目
		int recordingCount = 0;
		// recordingCount counts the executing plans seen so far, including the current one, and is
		// passed on as countRecording.
		for (int i = 0; i < recordHistorys.size(); i++) {
			RecordHistory recordHistory = recordHistorys.get(i);
			int plan_id = recordHistory.plan_id;
			Plan plan = planDao.findPlan(plan_id);

			AdviceItem item = new AdviceItem();
			item.plan_id = plan_id;

			// Upper-cased because it is shown as the ring label in getView.
			item.type = recordHistory.type.toUpperCase();
			item.nameLevel3Cn = plan.title;
			item.nameLevel3En = plan.en_title;
			item.action_id = plan.action_id;
			item.function_id = plan.function_id;
			adviceList.add(item);

			// Only executing entries (isExec == 1) raise the count.
			if (recordHistory.isExec == 1) {
				recordingCount++;
			}

			// When the record status flag is set, each non-executing plan's time is reset to 0
			// here, so savePlanTime below assigns it a new start time.
			if (UserState.getRecordStatus(bid, this) && recordHistory.isExec == 0) {
				// 放弃旧的计划
				UserState.setPlanTime(bid, plan_id, 0L, this);
			}

			// 保存方案的时间
			savePlanTime(plan_id, i, recordingCount);
		}
		
		// The flag is cleared after the loop, so the reset above applies only on the first load
		// after the flag is set.
		UserState.setRecordStatus(bid, false, this);
	}

	/**
	 * 保存方案时间, 每个方案顺延30天
	 *
	 * @param plan_id
	 * @param index_plan
	 *        本质是 该方案是多少个正在执行的方案中的第多少个, 从0开始
	 * @param countRecording
	 */
	private void savePlanTime(int plan_id, int index_plan, int countRecording) {
		// A plan gets a time only while its stored time is 0, so existing start times are kept.
		// The offset is (index_plan - countRecording) spans of 30 days. For example, entries
		// [exec, exec, wait, wait] give counts 1, 2, 2, 2 and offsets -1, -1, 0, +1. Executing
		// plans therefore start 30 days back, and waiting plans start now and then 30 days apart.
		if (UserState.getPlanTime(bid, plan_id, this) == 0) {
			UserState.setPlanTime(bid, plan_id, System.currentTimeMillis() + ((index_plan - countRecording) * DateUtil.MILLI_30_DAY), this);
		}
	}

	/**
	 * Runs on the main thread after the task has finished; the list is shown only when adviceList
	 * has entries, otherwise the no-record text is shown.
	 */
	private void bindData() {
		tvTitle.setText(getResources().getString(R.string.str_action_record_cn));
		ivBack.setOnClickListener(this);

		if (adviceList.size() > 0) {
			lvMainList.setAdapter(new AdviceListAdapter(this));
			lvMainList.setOnItemClickListener(this);
		} else {
			lvMainList.setVisibility(View.GONE);
			tvNoRecord.setVisibility(View.VISIBLE);
		}

	}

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
	 * Left empty; row taps go to the listener that getView sets on each row view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * One list row: the plan's names, its type label, and the ids passed on to the detail screen.
	 */
	class AdviceItem {
		// 名字列表
		public String nameLevel3Cn;
		public String nameLevel3En;
		public int plan_id;
		public String type;

		// 获得方案详情的id
		public String action_id;
		public String function_id;
	}

	class AdviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdviceListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Zero while the list has not been loaded yet.
			return adviceList != null ? adviceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the item; rows read adviceList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; every view below is set again on each call, so no
			// data from an earlier row stays visible.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_advice_main, null);
			}

			AdviceProgressView tvAdviceIcon = (AdviceProgressView) convertView
					.findViewById(R.id.tv_advice_icon);

			TextView tvItemTitleCn = (TextView) convertView.findViewById(R.id.tv_item_report_title);
			TextView tvItemTitleEn = (TextView) convertView
					.findViewById(R.id.tv_item_report_en_title);

			final RelativeLayout layoutTip = (RelativeLayout) convertView
					.findViewById(R.id.layout_advice_explain);
			TextView tvAdviceExplainText = (TextView) convertView
					.findViewById(R.id.tv_advice_explain_text);

			AdviceItem item = adviceList.get(position);
			final int plan_id = item.plan_id;
			final String plan_name = item.nameLevel3Cn;

			// 设置提示: the tip names the plan of the row before, none on the first row
			String tip = String.format(
					getResources().getString(R.string.str_plan_tip),
					position > 0 ? adviceList.get(position - 1).nameLevel3Cn : "",
					plan_name);
			tvAdviceExplainText.setText(tip);
			// The tip starts hidden on every bind, including on recycled views.
			layoutTip.setVisibility(View.GONE);

			// bid is normally set by operateData; this covers the case where it is still null.
			if (bid == null) {
				bid = UserState.getCurBabyId(ActionRecordMainActivity.this);
			}
			
			// Start time written by savePlanTime; it may lie in the future for plans that are
			// still waiting.
			final long recordStartTime = UserState.getPlanTime(bid, plan_id, ActionRecordMainActivity.this);

			// 进度按30天计算
			if (System.currentTimeMillis() - recordStartTime > 0 && System.currentTimeMillis() - recordStartTime <= DateUtil.MILLI_30_DAY) {
				// Whole days since the start. For example, 12 days gives progress 12*100/30 = 40,
				// and 30 days gives 100.
				int day = (int) Math.abs((System.currentTimeMillis() - recordStartTime) / DateUtil.MILLI_ONE_DAY);
				if(day<=30&&day>=0){
					int progress = day*100/30;
					tvAdviceIcon.setProgress(progress);
				}else{
					tvAdviceIcon.setProgress(100);
				}
				tvAdviceIcon.setFill(true);
			} else if(System.currentTimeMillis() - recordStartTime > DateUtil.MILLI_30_DAY) {
				// More than 30 days since the start shows a full ring.
				tvAdviceIcon.setProgress(100);
				tvAdviceIcon.setFill(true);
			}else{
				// A start time not yet reached leaves the ring unfilled.
				tvAdviceIcon.setFill(false);
			}

			tvAdviceIcon.setText(item.type);
			tvItemTitleCn.setText(plan_name);
			tvItemTitleEn.setText(item.nameLevel3En);

			final String action_id = item.action_id;
			final String function_id = item.function_id;
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// A plan that has not started toggles its own tip and first hides any other
					// open tip; a plan that has started opens the detail screen.
					if (System.currentTimeMillis() - recordStartTime < 0) {
						if (layoutTip.getVisibility() == View.GONE) {
							if (layoutTipTemp != null) {
								layoutTipTemp.setVisibility(View.GONE);
							}
							// Remembered so that a later tap on another row can close this tip.
							layoutTipTemp = layoutTip;
							layoutTip.setVisibility(View.VISIBLE);
						} else {
							layoutTip.setVisibility(View.GONE);
						}
					} else {
						Intent intent = new Intent(ActionRecordMainActivity.this,
								ActionRecordDetailActivity.class);
						// The plan id, action id, function id and name travel as intent extras
						// under these keys.
						intent.putExtra("plan_id", plan_id);
						intent.putExtra("action_id", action_id);
						intent.putExtra("function_id", function_id);
						intent.putExtra("plan_name", plan_name);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Loads data through operateData in the background, then binds the views in onPostExecute on
	 * the main thread.
	 */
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
}
