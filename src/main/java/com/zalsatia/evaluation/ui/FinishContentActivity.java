/*
 * Shows the summary page after one second-level item of an assessment has been scored, and lets
 * the user upload its scores. On creation a background task reads the group ids and count from the
 * launching intent and loads the groups from the database; the title, description and progress bar
 * are filled in afterwards on the main thread. Submitting gathers the locally stored score
 * records, folds them with sortScoreLevel1 into one Level1Item, and posts it through the signed-in
 * or the temporary upload, depending on sign-in state. After a second-level upload succeeds,
 * checkReportTask checks whether every sibling second-level item is done. If so, the whole
 * first-level item is uploaded and its local progress cleared; either way the flow ends in the
 * second-level report.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.ScoreRecordDao;
import com.zalsatia.evaluation.dao.db.StatusDao;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ScoreRecordDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StatusDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.score.Level1Item;
import com.zalsatia.evaluation.entity.score.ScoreRecord;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.HashMap;
import java.util.List;

/**
 * @ClassName FinishContentActivity
 * @Description 提交二级项目结果页
 * 
 */
public class FinishContentActivity extends BasicActivity implements
		View.OnClickListener {
	ImageView ivDefaultMain;
	TextView tvContentCnTitle;
	TextView tvContentEnTitle;
	TextView tvContentDescription;
	SeekBar sbContentProgress;
	TextView tvProgress;
	int group1Id;// 一级项目
	int group2Id;// 响应的二级项目

	Group group2;// 二级项目数据
	List<Group> group2Level;// 拥有多个二级项目的一级项目的所有二级项目数据

	/**
	 * Read from the "percent" extra, defaulting to 0; bindData uses it as both the bar's maximum
	 * and its progress.
	 */
	int contentCount = 0;
	/**
	 * Static, so one value is shared by all instances of this activity and outlives any one of
	 * them; written by a successful second-level upload and read by gotoReport.
	 */
	static int resultIdFromServer = 0;// 从网络取回的保存结果后得到的resultId
	/**
	 * Static and set in operateData; isSubmitLevel1Report and the first-level cleanup read it,
	 * while the upload tasks look the id up again.
	 */
	static Long bid;// 辅助进行提交一级项目报告

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_finish_content);
		findView();
		// operateData reads the database, so it runs off the main thread; bindData must wait for
		// it, since it dereferences group2.
		new findDataTask().execute();

	}

	private void findView() {
		ivDefaultMain = (ImageView) findViewById(R.id.iv_start_content_main);
		ivDefaultMain.setOnClickListener(this);
		tvContentCnTitle = (TextView) findViewById(R.id.tv_start_content_title);
		tvContentEnTitle = (TextView) findViewById(R.id.tv_start_content_en_title);
		tvContentDescription = (TextView) findViewById(R.id.tv_start_content_description);
		sbContentProgress = (SeekBar) findViewById(R.id.sb_content_progress);
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		Button btnSubmitReport = (Button) findViewById(R.id.btn_submit_report);
		btnSubmitReport.setOnClickListener(this);
		Button btnReturnEdit = (Button) findViewById(R.id.btn_return_edit);
		btnReturnEdit.setOnClickListener(this);
	}

	private void operateData() {
		Intent intent = getIntent();
		// A missing id extra becomes -1, which is then passed as-is to the database lookups.
		group1Id = intent.getIntExtra("group_1_id", -1);
		group2Id = intent.getIntExtra("group_2_id", -1);
		contentCount = intent.getIntExtra("percent", 0);
		bid = UserState.getCurBabyId(FinishContentActivity.this);
		GroupDao groupDao = new GroupDaoImpl(FinishContentActivity.this);
		group2 = groupDao.findGroupById(group2Id);
		group2Level = groupDao.findGroup2Level1(group1Id);
	}

	private void bindData() {
		// contentCount is both the maximum and the progress, so the bar always reads full, e.g. 8 gives
		// "8/8".
		tvProgress.setText(contentCount + "/" + contentCount);
		sbContentProgress.setMax(contentCount);
		sbContentProgress.setProgress(contentCount);
		String cnName = group2.getName();
		tvContentCnTitle.setText(cnName);
		tvContentEnTitle.setText(group2.getEnName());

		String info = getResources().getString(R.string.info_finish_content);
		// The resource string is used as a format pattern, and the Chinese name is its first
		// argument.
		tvContentDescription.setText(String.format(info, cnName));
	}

	/**
	 * 更新状态:是否已经完成二级项目的评估
	 */
	private void updateStatus(int state) {
		StatusDao statusDao = new StatusDaoImpl(FinishContentActivity.this);
		statusDao.updateStatus(state, group2Id,
				UserState.getCurBabyId(FinishContentActivity.this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_content_main:
			Intent intent = new Intent(FinishContentActivity.this,
					DefaultActivity.class);
			// With CLEAR_TOP, an existing DefaultActivity in the task is brought forward and the
			// activities above it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.btn_submit_report:
			// Without a network only a toast is shown; the dialog is never opened, so nothing
			// needs dismissing.
			if (NetUtil.checkNet(FinishContentActivity.this)) {
				pd.setMessage(getResources().getString(R.string.pd_loading));
				pd.show();
				// A user who is not signed in goes through the temporary upload, which also sends
				// the user id along with the baby id.
				if (!UserState.checkSignIn(FinishContentActivity.this)) {// 用户未登录
					// 提交评估的数据到服务器,并成功进行的评估标志
					new submitLevel2TempDataTask().execute();
				} else {
					// 提交评估的数据到服务器,并成功进行的评估标志
					new submitLevel2DataTask().execute();
				}
			} else {
				NetUtil.showToastNoNet(FinishContentActivity.this);
			}
			break;
		case R.id.btn_return_edit:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Reusing the launching intent hands the caller its original extras back, with "isEdit"
		// added as true.
		Intent intent = getIntent();
		intent.putExtra("isEdit", true);
		setResult(Constant.TYPE_ACTIVITY_REQUEST_CODE, intent);
		super.onBackPressed();
	}

	/**
	 * 跳转到二级项目评估报告
	 * 
	 */
	private void gotoReport() {
		Intent intent = new Intent(this, ReportLevel2Activity.class);
		intent.putExtra("result_id", resultIdFromServer);
		intent.putExtra("group_2_id", group2Id);
		intent.putExtra("from", Constant.TYPE_FROM_FINISH_CONTENT);// 从评估页面跳转而得的请求
		startActivity(intent);
	}

	/**
	 * 判断是否进行完所有的本地二级项目
	 */
	private boolean isSubmitLevel1Report() {
		// A null or empty list returns true, so the first-level upload goes ahead. Otherwise the
		// result is true only when the stored status of every sibling is true, and the first false
		// one ends the loop.
		if (group2Level != null) {
			for (int i = 0; i < group2Level.size(); i++) {
				int group2id = group2Level.get(i).getGroupId();
				boolean isFinish = UserState.getContentStatus(bid, group1Id,
						group2id, this);
				DTLogger.d("存储状态：" + group2id + ":" + isFinish + "bid=" + bid
						+ " group1Id=" + group1Id);
				if (!isFinish) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 将本地的评分记录整理为一级项目的评分数据
	 */
	@SuppressLint("UseSparseArrays")
	private Level1Item sortScoreLevel1(List<ScoreRecord> scoreRecords) {
		// Folds flat score records into maps: code to the summed score, second-level id to
		// (third-level id to the summed score), and content id to score. An empty list yields
		// empty maps with group_id set.
		Level1Item level1Item = new Level1Item();
		// 每个编码的得分情况
		HashMap<String, Integer> codeScore = new HashMap<String, Integer>();
		// 每个二级项目中各个三级项目的评分情况
		HashMap<Integer, Integer> scoreItem = new HashMap<Integer, Integer>();
		// 每个二级项目的三级项目评分情况,key=二级项目id value=该二级项目的三级项目评分情况
		HashMap<Integer, HashMap<Integer, Integer>> level2Item = new HashMap<Integer, HashMap<Integer, Integer>>();
		// 每个内容的评分情况
		HashMap<Integer, Integer> eachContentScore = new HashMap<Integer, Integer>();
		int sum = 0;
		int tmp_level2 = 0;
		// Trace of (g2, g3, score) records (5,1,2), (5,1,3), (6,2,1), (5,1,1): group 5's map goes
		// {1:2}, then {1:5}; group 6 gets a new map {2:1}; the fourth record fetches group 5's map
		// back, giving {1:6}.
		for (int i = 0; i < scoreRecords.size(); i++) {

			ScoreRecord scoreRecord = scoreRecords.get(i);

			int group2Id = scoreRecord.group2Id;
			int group3Id = scoreRecord.group3Id;
			int score = scoreRecord.score;
			String code = scoreRecord.code;
			int contentId = scoreRecord.contentId;
			// A later record with the same content id overwrites the earlier score, so the last
			// one wins instead of being summed.
			eachContentScore.put(contentId, score);
			int codeScores;
			if (codeScore.containsKey(code)) {// 累加每个编码的得分
				codeScores = codeScore.get(code) + score;
			} else {
				codeScores = score;
			}
			codeScore.put(code, codeScores);

			// A second-level id seen before gets its own map back, so its records add to the map
			// built from its earlier records.
			if (level2Item.containsKey(group2Id)) {// 二级项目已存在且与上一个不同时,取回它的三级项目记录
				// While records keep the same second-level id, the current map is reused without a
				// lookup.
				if (tmp_level2 != group2Id) {
					scoreItem = level2Item.get(group2Id);
					tmp_level2 = group2Id;
				}
			} else {// 新增一个二级项目,三级项目的记录一并归零
				// tmp_level2 starts at 0, so a first record with second-level id 0 keeps the empty
				// map made at its declaration instead of a new one.
				if (tmp_level2 != group2Id) {
					scoreItem = new HashMap<Integer, Integer>();
				}
				tmp_level2 = group2Id;
			}

			// Records for the same third-level item add up, so scores 2 then 3 store 5; a new
			// third-level item starts from its own score.
			if (scoreItem.containsKey(group3Id)) {// 同一三级项目的分数累加
				sum = scoreItem.get(group3Id) + score;
			} else {
				sum = score;
			}
			scoreItem.put(group3Id, sum);
			level2Item.put(group2Id, scoreItem);
		}
		level1Item.group_id = group1Id;
		level1Item.codeScore = codeScore;
		level1Item.level2Item = level2Item;
		level1Item.eachContentScore = eachContentScore;

		return level1Item;

	}

	/**
	 * 判断一级项目下的二级项目是否都已完成,完成则提交一级项目评估,否则跳转到报告页
	 * 
	 */
	class checkReportTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			// Reading the stored statuses happens here, off the main thread.
			return isSubmitLevel1Report();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When the first-level upload follows, the dialog stays open and that task dismisses
			// it; it is closed here only when going straight to the report.
			if (result != null && result) {
				if (!UserState.checkSignIn(FinishContentActivity.this)) {// 用户未登录
					new submitLevel1TempDataTask().execute();
				} else {
					// 提交评估的数据到服务器,并成功进行的评估标志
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

	/**
	 * 发起获取数据的操作
	 * 
	 */
	class findDataTask extends AsyncTask<Object, Object, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			operateData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			bindData();
		}

	}

	/**
	 * 上传的数据
	 * 
	 */
	class submitLevel1DataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long bid = UserState.getCurBabyId(FinishContentActivity.this);
			// 访问保存在手机端的本地数据,进行解析操作
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					FinishContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(bid,
					group1Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			long curBabyId = UserState.getCurBabyId(FinishContentActivity.this);
			// NetProtocol gives back an Integer; onPostExecute takes -1 or null as failure.
			return new NetProtocol(FinishContentActivity.this)
					.submitLevel1Data(group1Id, curBabyId, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Whether or not the upload worked, the dialog is dismissed and the report opened;
			// only success clears local progress.
			if (result != null && result != -1) {

				// 整个一级项目评估完成后,重置一级项目下的所有二级项目的完成情况
				if (group2Level != null) {
					for (int i = 0; i < group2Level.size(); i++) {
						int group2id = group2Level.get(i).getGroupId();
						// Marking every sibling not done means isSubmitLevel1Report returns false
						// until each item is scored again.
						UserState.setContentStatus(bid, group1Id, group2id,
								false, FinishContentActivity.this);
					}
				}
				// 删除本次评估中保存在DB的完成的评估数据
				ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
						FinishContentActivity.this);
				// Removes this baby's stored records for the whole first-level item, which the
				// next assessment then starts without.
				scoreDao.removeScoreRecord(bid, group1Id);
			}

			// 卸载等待框
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			gotoReport();
		}

	}

	/**
	 * 上传的数据
	 * 
	 */
	class submitLevel1TempDataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long tmpbid = UserState.getCurBabyId(FinishContentActivity.this);
			Long tmpuid = UserState.getUserId(FinishContentActivity.this);
			// 访问保存在手机端的本地数据,进行解析操作
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					FinishContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(
					tmpbid, group1Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			return new NetProtocol(FinishContentActivity.this).tmpPostLevel1(
					group1Id, tmpuid, tmpbid, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Same success rule and cleanup as the signed-in first-level task, keyed by the static
			// bid.
			if (result != null && result != -1) {

				// 整个一级项目评估完成后,重置一级项目下的所有二级项目的完成情况
				if (group2Level != null) {
					for (int i = 0; i < group2Level.size(); i++) {
						int group2id = group2Level.get(i).getGroupId();
						UserState.setContentStatus(bid, group1Id, group2id,
								false, FinishContentActivity.this);
					}
				}
				// 删除本次评估中保存在DB的完成的评估数据
				ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
						FinishContentActivity.this);
				scoreDao.removeScoreRecord(bid, group1Id);
			}

			// 卸载等待框
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			gotoReport();
		}

	}

	/**
	 * 上传二级项目评估数据
	 * 
	 */
	class submitLevel2DataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {

			Long bid = UserState.getCurBabyId(FinishContentActivity.this);
			// 访问保存在手机端的本地数据,进行解析操作
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					FinishContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(bid,
					group1Id, group2Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			// Only records for this one second-level item were loaded, so the Level1Item holds
			// just that item.
			return new NetProtocol(FinishContentActivity.this)
					.submitLevel2Data(group2Id, bid, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != null && result != -1) {
				// Writes state 3 for this second-level item through updateStatus, off the main
				// thread.
				new updateStatusTask()
						.execute(3);
				Long bid = UserState.getCurBabyId(FinishContentActivity.this);
				// 设置该二级项目已经进行评估
				UserState.setContentStatus(bid, group1Id, group2Id, true,
						FinishContentActivity.this);

				new checkReportTask().execute();
				// Though this comes after execute, it still happens before gotoReport reads it,
				// because checkReportTask's onPostExecute runs later on this same main thread.
				resultIdFromServer = result;
				//若是最后一个二级项目评估结束,会提交一级项目评估,在得到反馈执行的操作是删除本次评估中保存在DB的完成的评估数据
			} else if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// 该数据若是无效,用户体验为点击按钮无任何反应
		}

	}

	/**
	 * 上传二级项目评估数据
	 * 
	 */
	class submitLevel2TempDataTask extends AsyncTask<Object, Object, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			Long tmpbid = UserState.getCurBabyId(FinishContentActivity.this);
			Long tmpuid = UserState.getUserId(FinishContentActivity.this);
			// 访问保存在手机端的本地数据,进行解析操作
			ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(
					FinishContentActivity.this);
			List<ScoreRecord> scoreRecords = scoreDao.findScoreRecordById(
					tmpbid, group1Id, group2Id);
			Level1Item level1Item = sortScoreLevel1(scoreRecords);
			// The temporary upload also carries the user id; the success handling matches the
			// signed-in second-level task.
			return new NetProtocol(FinishContentActivity.this).tmpPostLevel2(
					group2Id, tmpuid, tmpbid, level1Item);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != null && result != -1) {
				new updateStatusTask()
						.execute(3);
				Long bid = UserState.getCurBabyId(FinishContentActivity.this);
				// 设置该二级项目已经进行评估
				UserState.setContentStatus(bid, group1Id, group2Id, true,
						FinishContentActivity.this);

				new checkReportTask().execute();
				// As in the signed-in path, this assignment takes effect before checkReportTask's
				// onPostExecute opens the report.
				resultIdFromServer = result;
			} else if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// 该数据若是无效,用户体验为点击按钮无任何反应
		}

	}

	/**
	 * 更新数据库状态
	 * 
	 */
	class updateStatusTask extends AsyncTask<Integer, Object, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// Only the first parameter is used; execute(3) passes the state value.
			if (params != null) {
				updateStatus(params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
