/*
 * Shows one second-level group, picks the next step from its stored status and latest report, and
 * sends its scores to the server. findDataTask loads the status, report, group and sibling groups
 * in the background, and then changeStatus sets the tip text and the two buttons, whose tags tell
 * onClick which action to take. Submitting runs a level-2 task (the temp variant when not signed
 * in); on success it marks the group as done, and checkReportTask decides whether the whole
 * level-1 group must also be posted before gotoReport opens the report. The static ids and bid are
 * shared by every task and click handler.
 */
package com.zalsatia.evaluation.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.ReportDao;
import com.zalsatia.evaluation.dao.db.ScoreRecordDao;
import com.zalsatia.evaluation.dao.db.StatusDao;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ScoreRecordDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StatusDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.ReportLevel2;
import com.zalsatia.evaluation.entity.report.Status;
import com.zalsatia.evaluation.entity.score.Level1Item;
import com.zalsatia.evaluation.entity.score.ScoreRecord;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class StartContentActivity extends BasicActivity implements
		View.OnClickListener {
	/**
	 * Read from the launching intent in operateData and used by every task; being static, they are
	 * shared by all instances of this activity.
	 */
	static int group1Id;
	static int group2Id;
	/**
	 * Set from a successful level-2 submit result and passed on by gotoReport; stays 0 until then.
	 */
	static int resultIdFromServer = 0;
	/**
	 * Set by findDataTask; isSubmitLevel1Report and both level-1 success paths read it.
	 */
	static Long bid;
	Button btnLeft;
	Button btnRight;
	TextView tvCnTitle;
	TextView tvEnTitle;
	TextView tvDescription;
	TextView tvTipMessage;
	/**
	 * Read before saveStatus runs, so on a first visit it stays null even though a row was just
	 * stored; changeStatus handles null through reportLevel2.
	 */
	Status status;
	ReportLevel2 reportLevel2 = null;
	/**
	 * Second-level groups under group1Id, loaded by findDataTask; used to check, and later clear,
	 * each group's content flag.
	 */
	List<Group> group2Level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_content);
		// Views must be bound before operateData starts the task, because its onPostExecute writes
		// to them.
		findView();
		operateData();
		// Only a warning; loading still goes ahead with a null baby id.
		if (UserState.getCurBabyId(this) == null) {
			Toast.makeText(this, "请输入宝宝信息", Toast.LENGTH_SHORT).show();
		}
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btn_left_button);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btn_start_test);
		btnRight.setOnClickListener(this);
		ImageView ivDefault = (ImageView) findViewById(R.id.iv_start_content_main);
		ivDefault.setOnClickListener(this);
		tvCnTitle = (TextView) findViewById(R.id.tv_start_content_title);
		tvEnTitle = (TextView) findViewById(R.id.tv_start_content_en_title);
		tvDescription = (TextView) findViewById(R.id.tv_start_content_description);
		tvTipMessage = (TextView) findViewById(R.id.tv_tip_message);
	}

	private void operateData() {
		Intent intent = getIntent();
		group1Id = intent.getIntExtra("group_1_id", 0);
		group2Id = intent.getIntExtra("group_2_id", 0);
		// The id travels as params[0], which doInBackground unboxes.
		new findDataTask().execute(group2Id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_content_main:
			onBackPressed();
			break;
		case R.id.btn_left_button:
			// Tags are set only by changeStatus: 1 continues, 2 submits and 3 opens the report
			// list.
			int tag = (Integer) v.getTag();
			if (tag == 1) {
				// 继续测试
				Intent intent = new Intent(this, ContentActivity.class);
				intent.putExtra("group_1_id", group1Id);
				intent.putExtra("group_2_id", group2Id);
				if (status != null) {
					intent.putExtra("content_no", status.content_no);
				}
				startActivity(intent);
			} else if (tag == 2) {
				// 提交
				if (NetUtil.checkNet(this)) {
					if (!UserState.checkSignIn(this)) {
						// 未登陆
						new submitLevel2TempDataTask().execute();
					} else {
						new submitLevel2DataTask().execute();
					}
					// The dialog is shown after the task starts; the submit tasks or
					// checkReportTask dismiss it.
					pd.setMessage(getResources().getString(R.string.pd_loading));
					pd.show();
				} else {
					NetUtil.showToastNoNet(this);
				}
			} else if (tag == 3) {
				// 查看报告列表
				MobclickAgent.onEvent(StartContentActivity.this,
						"secondReportToReportList");
				Intent intent = new Intent(this, ReportResultListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_start_test:
			Intent intent = new Intent(this, ContentActivity.class);
			intent.putExtra("group_1_id", group1Id);
			intent.putExtra("group_2_id", group2Id);
			int tag1 = (Integer) v.getTag();
			// Restarting from status 1 or 2 first deletes this baby's records for the group pair
			// on the UI thread. The status is then reset to 0 from 1, or to 3 from 2, but only if
			// the removal returned true.
			if (tag1 == 1 || tag1 == 2) {
				Long bid = UserState.getCurBabyId(this);
				ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(this);
				boolean result = scoreDao.removeScoreRecord(bid, group1Id,
						group2Id);
				if (result) {
					if (tag1 == 1) {
						updateStatus(0);
					} else if (tag1 == 2) {
						updateStatus(3);
					}
				}
				// Every branch starts the content at index 0.
				intent.putExtra("content_no", 0);
			} else if (tag1 == 3) {
				intent.putExtra("content_no", 0);
			} else {
				intent.putExtra("content_no", 0);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Inserts a new status row; updateStatus instead changes the existing row keyed by group2Id
	 * and baby id.
	 */
	private void saveStatus(int state) {
		Status status = new Status();
		status.bid = UserState.getCurBabyId(this);
		status.group_id = group2Id;
		status.status = state;
		status.createTime = System.currentTimeMillis();
		StatusDao statusDao = new StatusDaoImpl(this);
		statusDao.addStatus(status);
	}

	private void updateStatus(int state) {
		StatusDao statusDao = new StatusDaoImpl(this);
		statusDao.updateStatus(state, group2Id, UserState.getCurBabyId(this));
	}

	/**
	 * Maps the status to a tip and buttons. A null status with no report acts like 0 and with a
	 * report like 3. 0 and unknown values show only the right button with tag 0; 1 gives
	 * continue/restart, 2 gives submit/restart and 3 gives report/start, and both buttons carry
	 * that same tag.
	 */
	private void changeStatus(String groupName) {
		String tipFormat = null;
		String left = null;
		String right = null;
		if (status == null) {
			if (reportLevel2 == null) {
				tipFormat = getResources().getString(
						R.string.status_start_content_1);
				right = getResources()
						.getString(R.string.status_start_content);
				btnLeft.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(0);
				btnRight.setText(right);
			} else {
				tipFormat = getResources().getString(
						R.string.status_start_content_4);
				left = getResources().getString(R.string.status_show_report);
				right = getResources()
						.getString(R.string.status_start_content);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setTag(3);
				btnLeft.setText(left);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(3);
				btnRight.setText(right);
			}
		} else {
			switch (status.status) {
			case 0:// 开始测评
				tipFormat = getResources().getString(
						R.string.status_start_content_1);
				right = getResources()
						.getString(R.string.status_start_content);
				btnLeft.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(0);
				btnRight.setText(right);
				break;
			case 1:// 继续测评
				tipFormat = getResources().getString(
						R.string.status_start_content_2);
				left = getResources()
						.getString(R.string.status_continue_content);
				right = getResources().getString(
						R.string.status_restart_content);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setTag(1);
				btnLeft.setText(left);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(1);
				btnRight.setText(right);
				break;
			case 2:// 提交测评
				tipFormat = getResources().getString(
						R.string.status_start_content_3);
				left = getResources()
						.getString(R.string.status_submit_report);
				right = getResources().getString(
						R.string.status_restart_content);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setTag(2);
				btnLeft.setText(left);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(2);
				btnRight.setText(right);
				break;
			case 3:// 查看报告
				tipFormat = getResources().getString(
						R.string.status_start_content_4);
				left = getResources().getString(R.string.status_show_report);
				right = getResources()
						.getString(R.string.status_start_content);
				btnLeft.setVisibility(View.VISIBLE);
				btnLeft.setTag(3);
				btnLeft.setText(left);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(3);
				btnRight.setText(right);
				break;
			default:// 开始测评
				tipFormat = getResources().getString(
						R.string.status_start_content_1);
				right = getResources()
						.getString(R.string.status_start_content);
				btnLeft.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setTag(0);
				btnRight.setText(right);
				break;
			}
		}
		// Both branches do the same thing: the format gets (date, groupName) when a report exists
		// and (groupName) alone otherwise.
		if (status != null && status.status == 3) {
			if (reportLevel2 != null) {
				Long time = reportLevel2.createTime;
				// A value longer than ten digits is divided by 1000, so a 13-digit value such as
				// 1400000000000 becomes 1400000000 before formatting.
				if (time.toString().length() > 10) {
					time = time / 1000;
				}
				String date = DateUtil.formatYYYYMMDDCN(time);
				tvTipMessage.setText(String.format(tipFormat, date, groupName));
			} else {
				tvTipMessage.setText(String.format(tipFormat, groupName));
			}
		} else {
			if (reportLevel2 != null) {
				Long time = reportLevel2.createTime;
				if (time.toString().length() > 10) {
					time = time / 1000;
				}
				String date = DateUtil.formatYYYYMMDDCN(time);
				tvTipMessage.setText(String.format(tipFormat, date, groupName));
			} else {
				tvTipMessage.setText(String.format(tipFormat, groupName));
			}
		}
	}

	private void gotoReport() {
		Intent intent = new Intent(this, ReportLevel2Activity.class);
		// Is 0 if no level-2 submit has succeeded while this class was loaded.
		intent.putExtra("result_id", resultIdFromServer);
		intent.putExtra("group_2_id", group2Id);
		intent.putExtra("from", Constant.TYPE_FROM_FINISH_CONTENT);
		startActivity(intent);
	}

	/**
	 * 判断是否所有的二级指标都已经提交到服务器
	 */
	private boolean isSubmitLevel1Report() {
		// A null or empty list gives true; otherwise the loop returns false at the first group
		// whose flag is unset. Flags are set true by a level-2 success and cleared by a level-1
		// success.
		if (group2Level != null) {
			for (int i = 0; i < group2Level.size(); i++) {
				int group2id = group2Level.get(i).getGroupId();
				boolean isFinish = UserState.getContentStatus(bid, group1Id,
						group2id, StartContentActivity.this);
				if (!isFinish) {
					return false;
				}
			}
		}
		return true;
	}

	/***
	 * 组织答案提交到服务器格式
	 */
	@SuppressLint("UseSparseArrays")
	private Level1Item sortScoreLevel1(List<ScoreRecord> scoreRecords) {
		// Builds the payload: score totals per code, group2 mapped to group3 totals, and one score
		// per contentId, where a repeated contentId keeps the last score. For example, records (g2
		// 5, g3 7, code a, 2) and (5, 7, a, 3) give codeScore {a=5} and level2Item {5={7=5}}. An
		// empty list gives empty maps, with only group_id set.
		Level1Item level1Item = new Level1Item();
		HashMap<String, Integer> codeScore = new HashMap<String, Integer>();
		HashMap<Integer, Integer> scoreItem = new HashMap<Integer, Integer>();
		HashMap<Integer, HashMap<Integer, Integer>> level2Item = new HashMap<Integer, HashMap<Integer, Integer>>();
		HashMap<Integer, Integer> eachContentScore = new HashMap<Integer, Integer>();
		int sum = 0;
		// Holds the previous record's group2 id, so scoreItem is swapped only when group2 changes.
		int tmp_level2 = 0;
		for (int i = 0; i < scoreRecords.size(); i++) {
			ScoreRecord scoreRecord = scoreRecords.get(i);
			int group2Id = scoreRecord.group2Id;
			int group3Id = scoreRecord.group3Id;
			int contentId = scoreRecord.contentId;
			int score = scoreRecord.score;
			String code = scoreRecord.code;
			eachContentScore.put(contentId, score);
			int codeScores;
			if (codeScore.containsKey(code)) {
				codeScores = codeScore.get(code) + score;
			} else {
				codeScores = score;
			}
			codeScore.put(code, codeScores);
			if (level2Item.containsKey(group2Id)) {
				if (tmp_level2 != group2Id) {
					scoreItem = level2Item.get(group2Id);
					tmp_level2 = group2Id;
				}
			} else {
				// A group2 not seen before gets a fresh map, unless it matches tmp_level2, which
				// can only happen for id 0 on the first record; the initial empty map then serves.
				if (tmp_level2 != group2Id) {
					scoreItem = new HashMap<Integer, Integer>();
				}
				tmp_level2 = group2Id;
			}
			// a group3 total is the sum of its records' scores, wherever they arrive
			if (scoreItem.containsKey(group3Id)) {
				sum = scoreItem.get(group3Id) + score;
			} else {
				sum = score;
			}
			scoreItem.put(group3Id, sum);
			// Re-put on every record so a newly created map is registered under its group2 id.
			level2Item.put(group2Id, scoreItem);
		}
		level1Item.group_id = group1Id;
		level1Item.codeScore = codeScore;
		level1Item.level2Item = level2Item;
		level1Item.eachContentScore = eachContentScore;
		return level1Item;
	}

	class findDataTask extends AsyncTask<Object, Object, Group> {

		@Override
		protected Group doInBackground(Object... params) {
			if (params == null) {
				return null;
			}
			int g2id = (Integer) params[0];
			StatusDao statusDao = new StatusDaoImpl(StartContentActivity.this);
			bid = UserState.getCurBabyId(StartContentActivity.this);
			// Read before any save so that first-visit detection below works.
			status = statusDao.findStatus(g2id, bid);
			ReportDao reportDao = new ReportDaoImpl(StartContentActivity.this);
			reportLevel2 = reportDao.findLatestReportLevel2(g2id, bid);
			if (status == null) {
				if (reportLevel2 != null) {
					// 提交过，显示查看报告即可
					saveStatus(3);
				} else {
					// 首次进入直接保存状态为开始测试
					saveStatus(0);
				}
			}
			GroupDao groupDao = new GroupDaoImpl(StartContentActivity.this);
			group2Level = groupDao.findGroup2Level1(group1Id);
			// A null result makes onPostExecute return before any view is filled.
			return groupDao.findGroupById(g2id);
		}

		@Override
		protected void onPostExecute(Group group) {
			super.onPostExecute(group);
			if (group == null) {
				return;
			}
			String groupName = group.getName();
			tvCnTitle.setText(groupName);
			tvEnTitle.setText(group.getEnName());
			// Count from UserState, formatted into the description string.
			Integer count = UserState.getCountContent(group2Id,
					StartContentActivity.this);
			String info = String.format(
					getResources().getString(R.string.info_start_content),
					count.toString());
			String desc = group.getDefine() + info;
			tvDescription.setText(desc);
			changeStatus(groupName);
		}
	}

	/**
	 * Runs only after a level-2 submit succeeds. If every sibling group is flagged, it posts level
	 * 1 and that task opens the report; otherwise it dismisses the dialog and opens the report
	 * itself.
	 */
	class checkReportTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			return isSubmitLevel1Report();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result is treated as not all done.
			if (result != null && result) {
				if (!UserState.checkSignIn(StartContentActivity.this)) {// 未登陆
					new submitLevel1TempDataTask().execute();
				} else {
					new submitLevel1DataTask().execute();
				}
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				gotoReport();
			}
		}
	}

	class updateStatusTask extends AsyncTask<Integer, Object, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			if (params != null) {
				updateStatus(params[0]);
			}
			return null;
		}
	}

	/**
	 * Does the same removal as restarting, off the UI thread, and returns the DAO's result.
	 */
	class removeScoreTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			Long bid = UserState.getCurBabyId(StartContentActivity.this);
			return scoreDao.removeScoreRecord(bid, group1Id, group2Id);
		}
	}

	/**
	 * Loads this group pair's records, builds the payload with sortScoreLevel1 and returns the
	 * server result, where -1 marks failure.
	 */
	class submitLevel2DataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long bid = UserState.getCurBabyId(StartContentActivity.this);
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(bid,
					group1Id, group2Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			// Unboxed to a primitive long for the protocol call.
			long curBabyId = UserState
					.getCurBabyId(StartContentActivity.this);
			return new NetProtocol(StartContentActivity.this).submitLevel2Data(
					group2Id, curBabyId, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// null or -1 means the submit failed. The status, the content flag and the level-1
			// check are then all left untouched, and only the loading dialog is dismissed.
			if (result == null || result == -1) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				return;
			}
			// The flag below is set synchronously before checkReportTask starts, so its check
			// already counts this group as finished.
			new updateStatusTask().execute(3);
			Long bid = UserState.getCurBabyId(StartContentActivity.this);
			UserState.setContentStatus(bid, group1Id, group2Id, true,
					StartContentActivity.this);
			new checkReportTask().execute();
			// Assigned before checkReportTask's onPostExecute can run, since both run on the UI
			// thread and this callback finishes first, so gotoReport sees the new id.
			StartContentActivity.resultIdFromServer = result.intValue();
		}
	}

	/**
	 * Posts all of group1's records. On success it clears every sibling flag and deletes group1's
	 * local records on the UI thread; whatever the result, it dismisses the dialog and opens the
	 * report.
	 */
	class submitLevel1DataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long bid = UserState.getCurBabyId(StartContentActivity.this);
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(bid,
					group1Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			long curBabyId = UserState
					.getCurBabyId(StartContentActivity.this);
			return new NetProtocol(StartContentActivity.this).submitLevel1Data(
					group1Id, curBabyId, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!(result == null || result == -1)) {
				if (group2Level != null) {
					for (int i = 0; i < group2Level.size(); i++) {
						int group2id = group2Level.get(i).getGroupId();
						// Uses the static bid set by findDataTask, not a fresh lookup.
						UserState.setContentStatus(bid, group1Id, group2id,
								false, StartContentActivity.this);
					}
				}
				ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
						StartContentActivity.this);
				scoreDao.removeScoreRecord(bid, group1Id);
			}
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			gotoReport();
		}
	}

	class delLocalScore extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			
			// Expects params in this order: baby id, then group1 id.
			Long bid = (Long) params[0];
			Integer group1Id = (Integer) params[1];
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			scoreDao.removeScoreRecord(bid, group1Id);
			
			return null;
		}
	}
	
	/**
	 * Variant for users who are not signed in: it posts with the user and baby ids, and deletes
	 * local records through delLocalScore instead of inline.
	 */
	class submitLevel1TempDataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long tmpbid = UserState.getCurBabyId(StartContentActivity.this);
			Long tmpuid = UserState.getUserId(StartContentActivity.this);
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(
					tmpbid, group1Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			return new NetProtocol(StartContentActivity.this)
					.tmpPostLevel1(group1Id, tmpuid, tmpbid, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (!(result == null || result == -1)) {
				if (group2Level != null) {
					for (int i = 0; i < group2Level.size(); i++) {
						int group2id = group2Level.get(i).getGroupId();
						UserState.setContentStatus(bid, group1Id, group2id,
								false, StartContentActivity.this);
					}
				}
				// The argument order must match delLocalScore's params.
				new delLocalScore().execute(bid, group1Id);
			}
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			gotoReport();
		}
	}
	
	/**
	 * Variant for users who are not signed in, mirroring submitLevel2DataTask, but the dialog is
	 * dismissed only on failure, since checkReportTask handles it on success.
	 */
	class submitLevel2TempDataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long tmpbid = UserState.getCurBabyId(StartContentActivity.this);
			Long tmpuid = UserState.getUserId(StartContentActivity.this);
			
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					StartContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(
					tmpbid, group1Id, group2Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			return new NetProtocol(StartContentActivity.this)
					.tmpPostLevel2(group2Id, tmpuid, tmpbid, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (!(result == null || result == -1)) {
				new updateStatusTask().execute(3);
				Long bid = UserState.getCurBabyId(StartContentActivity.this);
				UserState.setContentStatus(bid, group1Id, group2Id, true,
						StartContentActivity.this);
				new checkReportTask().execute();
				StartContentActivity.resultIdFromServer = result.intValue();
			} else if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

}
