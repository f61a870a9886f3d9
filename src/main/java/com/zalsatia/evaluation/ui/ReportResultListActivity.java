/*
 * Lists the current baby's saved evaluation reports and lets the user open a report, open its
 * advice or delete it. onCreate shows the progress dialog and starts findDataTask, which loads the
 * reports off the main thread and then binds the list. The reports list is shared by the adapter,
 * the item click handler and the delete tasks. Deleting runs as a chain: delReportTask asks the
 * server first; on success it prunes the in-memory list and starts delLocalReportTask; when no
 * reports remain, that task starts removeStatusTask, which rebinds the screen. The isDelete flag
 * switches every row between its date and its delete control.
 */
package com.zalsatia.evaluation.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.ReportDao;
import com.zalsatia.evaluation.dao.db.StatusDao;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StatusDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UnitTransfer;
import com.zalsatia.evaluation.utils.UserState;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 评估结果列表
 *
 */
public class ReportResultListActivity extends BasicActivity implements
		OnItemClickListener, OnClickListener {

	ImageView ivMain, ivDeleteReport;
	ListView lvReportList;
	ReportListAdapter adapterReportList;
	TextView tvNoReport;

	/**
	 * Filled by operateData on a background thread and read by the adapter and click handlers;
	 * delReportTask removes entries from it in place.
	 */
	List<ReportLevel1> reports;
	/**
	 * When true, rows show the delete control instead of the date; the delete icon toggles it.
	 */
	boolean isDelete = false;
	/**
	 * Overwritten by getView for every row it binds, so it holds the group of the last row drawn.
	 */
	Group group;
	int margin = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_result_list);
		findView();
		// The progress dialog may be absent, so it is shown only when present; findDataTask
		// dismisses it when loading ends.
		if (pd != null) {
			pd.setMessage(getResources().getString(R.string.pd_loading));
			pd.show();
		}
		new findDataTask().execute();
	}

	
	private void findView() {
		ivMain = (ImageView) findViewById(R.id.iv_start_content_main);
		ivMain.setOnClickListener(this);
		ivDeleteReport = (ImageView) findViewById(R.id.iv_delete_report);
		ivDeleteReport.setOnClickListener(this);
		lvReportList = (ListView) findViewById(R.id.lv_report_list);
		tvNoReport = (TextView) findViewById(R.id.tv_no_report);
	}

	/**
	 * Runs on findDataTask's background thread and only stores the current baby's reports, so
	 * bindData must follow on the main thread.
	 */
	private void operateData() {
		ReportDao reportDao = new ReportDaoImpl(this);
		Long bid = UserState.getCurBabyId(this);
		reports = reportDao.findAllReports(bid);
		
	}

	/**
	 * A null or empty list hides the list view and shows the no-report text; otherwise a new
	 * adapter is set on every call.
	 */
	private void bindData() {
		// 90 dp converted to pixels for the screen density.
		margin=UnitTransfer.dip2px(this, 90);
		if (reports != null && reports.size() > 0) {
			lvReportList.setVisibility(View.VISIBLE);
			tvNoReport.setVisibility(View.GONE);
			adapterReportList = new ReportListAdapter(this);
			lvReportList.setAdapter(adapterReportList);
			lvReportList.setOnItemClickListener(this);
		}
		// 没有任何报告
		else {
			lvReportList.setVisibility(View.GONE);
			tvNoReport.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 列表
	 * */
	class ReportListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ReportListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return reports != null ? reports.size() : 0;
		}

		/**
		 * Returns the position itself, not the report; the click handlers index reports directly.
		 */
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

			// Rows are recycled, so every visibility and listener below is set again on each call
			// to clear state left by an earlier row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_report_list, null);
			}
			TextView tvReportDate = (TextView) convertView
					.findViewById(R.id.tv_report_date);
			TextView tvReportTime = (TextView) convertView
					.findViewById(R.id.tv_report_time);
			TextView tvReportTitle = (TextView) convertView
					.findViewById(R.id.tv_item_report_title);
			TextView tvReportEnTitle = (TextView) convertView
					.findViewById(R.id.tv_item_report_en_title);
			LinearLayout layoutReportDate = (LinearLayout) convertView
					.findViewById(R.id.layout_report_date);
			LinearLayout layoutDeleteReport = (LinearLayout) convertView
					.findViewById(R.id.layout_delete_report);
			LinearLayout layoutAdvice = (LinearLayout) convertView
					.findViewById(R.id.layout_advice);
			TextView tvTempLeft = (TextView) convertView
					.findViewById(R.id.tv_temp_left);
			TextView tvTempRight = (TextView) convertView
					.findViewById(R.id.tv_temp_right);
			if (isDelete) {
				tvTempLeft.setVisibility(View.GONE);
				tvTempRight.setVisibility(View.VISIBLE);
				layoutReportDate.setVisibility(View.GONE);
				layoutDeleteReport.setVisibility(View.VISIBLE);
			} else {
				tvTempLeft.setVisibility(View.VISIBLE);
				tvTempRight.setVisibility(View.GONE);
				layoutReportDate.setVisibility(View.VISIBLE);
				layoutDeleteReport.setVisibility(View.GONE);
			}
			if (reports != null) {
				ReportLevel1 report = reports.get(position);
				final int resultId = report.result_id;
				GroupDao groupDao = new GroupDaoImpl(
						ReportResultListActivity.this);
				// Looked up on every bind; a group must exist for the id, because its names are
				// read below.
				group = groupDao.findGroupById(report.group_id);
				Long time = report.createTime;
				// createTime may be in seconds or milliseconds; more than 10 digits counts as
				// milliseconds, e.g. 1500000000000 becomes 1500000000 before formatting.
				if (time.toString().length() > 10) {
					time = time / 1000;
				}
				String date = DateUtil.formatYYYYMMDDDotted(time);
				tvReportDate.setText(date);
				tvReportTime.setText(DateUtil.formatHHMM(time));
				String name = String.format(
						getResources().getString(R.string.title_report),
						group.getName());
				tvReportTitle.setText(name);
				tvReportEnTitle.setText(group.getEnName());
				// Uses the handler to show the progress dialog, then starts the server delete with
				// this row's result id.
				layoutDeleteReport.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						handler.sendEmptyMessage(0);
						new delReportTask().execute(resultId);
					}

				});
				DTLogger.d("专家建议的状态：" + report.isPlan);
				// Only isPlan equal to 1 shows the advice entry; any other value hides it.
				if (report.isPlan==1) {
					layoutAdvice.setVisibility(View.VISIBLE);
				}else{
					layoutAdvice.setVisibility(View.GONE);
				}
				// Copied into a final local so the listener can capture the formatted date.
				final String reportDate=date;
				layoutAdvice.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent=new Intent(ReportResultListActivity.this, AdviceMainActivity.class);
						intent.putExtra("rid", resultId);
						intent.putExtra("report_date", reportDate);
						startActivity(intent);
					}
				});

			}
			return convertView;
		}
	}

	/**
	 * Returns null; only the side effects of operateData and bindData matter.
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
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Level 1 and level 2 reports open different detail screens and pass the group id under
		// different extra keys.
		if (reports != null && reports.size() > 0) {
			ReportLevel1 report = reports.get(position);
			int level = report.level;
			Intent intent = new Intent();
			if (level == 1) {
				// 若没有登录，弹出对话框提示用户去登录
				if (!UserState.checkSignIn(this)) {
					// The positive button logs an analytics event and opens login; the negative
					// button only closes the dialog.
					Dialog dialog = new AlertDialog.Builder(this)
							.setTitle("")
							.setMessage(R.string.info_report_no_login_explain)
							.setPositiveButton(R.string.login,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {

											MobclickAgent.onEvent(
													ReportResultListActivity.this,
													"firstReportLogin");
											Intent intent = new Intent(
													ReportResultListActivity.this,
													LoginActivity.class);
											startActivity(intent);
										}
									})
							.setNegativeButton(R.string.cancel, null).create();
					dialog.show();
					// Stops here so no report screen opens for a user who is not signed in.
					return;
				}
				intent.setClass(this, ReportLevel1Activity.class);
				intent.putExtra("result_id", report.result_id);
				intent.putExtra("group_1_id", report.group_id);
				intent.putExtra("from", Constant.TYPE_FROM_REPORT_LIST);
			} else if (level == 2) {
				intent.setClass(this, ReportLevel2Activity.class);
				intent.putExtra("result_id", report.result_id);
				intent.putExtra("group_2_id", report.group_id);
				intent.putExtra("from", Constant.TYPE_FROM_REPORT_LIST);
			}
			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_content_main:
			onBackPressed();
			break;
		case R.id.iv_delete_report:
			// Redrawing after the toggle makes every visible row switch between date and delete
			// control.
			isDelete = !isDelete;
			if (adapterReportList != null) {
				adapterReportList.notifyDataSetChanged();
			}
			break;
		}

	}

	// 操作从服务器端删除
	class delReportTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Set from params[0] in doInBackground and read in onPostExecute to find the entry to
		 * remove.
		 */
		Integer rid = 0;

		@Override
		protected Boolean doInBackground(Object... params) {

			// Only one of uid and tmp_uid receives the stored user id, depending on sign-in; the
			// other stays 0, and isTmpUser tells the server which one applies.
			Long uid = 0l;
			Long tmp_uid = 0l;
			boolean isTmpUser = false;
			if (UserState.checkSignIn(ReportResultListActivity.this)) {
				isTmpUser = false;
				uid = UserState.getUserId(ReportResultListActivity.this);
			} else {
				isTmpUser = true;
				tmp_uid = UserState.getUserId(ReportResultListActivity.this);
			}
			// params[0] must be an Integer result id, or the cast fails.
			rid = (Integer) params[0];
			NetProtocol net = new NetProtocol(ReportResultListActivity.this);
			return net.delReport(rid, uid, tmp_uid, isTmpUser);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Dismisses the dialog shown through the handler whether or not the delete succeeded.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// On failure nothing is removed from memory or the database.
			if (result) {// 网络操作完成之后才能删除本地
				if (reports != null && reports.size() > 0) {
					// Removes only the first entry whose result_id matches rid.
					for (int i = 0; i < reports.size(); i++) {
						ReportLevel1 level1 = reports.get(i);
						if (level1.result_id == rid) {
							reports.remove(i);
							break;
						}
					}
				}
				// 删除本地
				new delLocalReportTask().execute(rid);
			}

		}
	}

	/**
	 * Deletes the rid report for the current baby from the database. On success it refreshes the
	 * list, and when no reports remain it starts removeStatusTask with the same baby id.
	 */
	class delLocalReportTask extends AsyncTask<Object, Object, Boolean> {
		Integer rid = 0;
		Long bid = 0L;

		@Override
		protected Boolean doInBackground(Object... params) {
			rid = (Integer) params[0];
			ReportDao reportDao = new ReportDaoImpl(ReportResultListActivity.this);
			 bid=UserState.getCurBabyId(ReportResultListActivity.this);
			return reportDao.removeLevel1ReportsById(rid,bid);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (adapterReportList != null) {
					adapterReportList.notifyDataSetChanged();
				}
				// delReportTask has already pruned the list, so an empty list here means the last
				// report was just deleted.
				if (reports == null || reports.size() <= 0) {
					new removeStatusTask().execute(bid);
				}
			}
		}

	}
	/**
	 * Removes the stored status for the baby id in params[0], then always rebinds, which shows the
	 * no-report text once the list is empty.
	 */
	class removeStatusTask extends AsyncTask<Object, Object, Boolean>{

		@Override
		protected Boolean doInBackground(Object... params) {
			// Only a null params array is caught; execute(bid) always passes an array.
			if(params==null){
				return false;
			}else{
			Long bid=(Long) params[0];
			StatusDao statusDao=new StatusDaoImpl(ReportResultListActivity.this);
			return statusDao.removeStatus(bid);}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			bindData();
		}
		
	}

	/**
	 * Created as a field, so it handles messages on the main thread. Every message shows the
	 * progress dialog with the loading text. It is used so that a delete click shows the dialog
	 * before the server task starts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.setMessage(getResources().getString(R.string.pd_loading));

				pd.show();
			}
		}
	};
}
