/*
 * Runs a question-by-question assessment screen for one second-level group. A background task
 * loads every content item under that group's child groups, with its options, into a flat list;
 * the screen then shows one item at a time, with a seek bar showing progress. Tapping an option
 * either inserts a new score record or, in edit mode, overwrites the stored one, then moves to the
 * next item; answering the last item saves status 2 and opens the finish screen. Dragging the seek
 * bar back switches to edit mode, and the static selContentNo caps how far forward it may go. The
 * in-memory scoreRecord list mirrors stored answers and decides which option the adapter
 * highlights.
 */
package com.zalsatia.evaluation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.ContentDao;
import com.zalsatia.evaluation.dao.db.ContentValueDao;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.ScoreRecordDao;
import com.zalsatia.evaluation.dao.db.StatusDao;
import com.zalsatia.evaluation.dao.db.impl.ContentDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ContentValueDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ScoreRecordDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StatusDaoImpl;
import com.zalsatia.evaluation.entity.Content;
import com.zalsatia.evaluation.entity.ContentValue;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.Status;
import com.zalsatia.evaluation.entity.score.ScoreRecord;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 评测主界面
 */
public class ContentActivity extends BasicActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

	ImageView ivDefaultMain;
	TextView tvGroupTitle;
	TextView tvContentEnTitle;
	TextView tvProgressNumber;
	TextView tvContentTitle;
	ListView lvContentValue;
	TextView tvProgress;
	SeekBar sbContentProgress;

	/**
	 * Both ids come from the launching intent and are copied into every new score record, status
	 * update and finish-screen intent.
	 */
	int group1Id;
	int group2Id;

	Group group2;
	ContentValueAdapter contentValueAdapter;
	/**
	 * All content items under the child groups of group2, in the order the DAOs return them;
	 * idxContent indexes into this list.
	 */
	List<ContentItem> contentItems = new ArrayList<ContentItem>();
	/**
	 * In-memory answers for the current baby; saveData appends to it, updateData replaces entries,
	 * and the adapter reads it to highlight the chosen option.
	 */
	List<ScoreRecord> scoreRecord = new ArrayList<ScoreRecord>();

	/**
	 * Static, so its value is shared by every instance of this activity and outlives any one of
	 * them.
	 */
	private static int selContentNo = 0;// 临时存储当前题目序号，在向前拖动时使用
	private int idxContent = 0;// 第几个评测内容
	static Long bid;
	/**
	 * When true, a tapped option updates the stored record instead of inserting a new one; the
	 * seek bar listener and onActivityResult set it.
	 */
	static boolean isEdit = false;

	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_content);
		findView();
		// operateData runs off the main thread and bindData runs in onPostExecute, so the widgets
		// are filled only after the lists are loaded.
		new findDataTask().execute();
	}

	/**
	 * 查找View
	 */
	private void findView() {
		ivDefaultMain = (ImageView) findViewById(R.id.iv_start_content_main);
		tvGroupTitle = (TextView) findViewById(R.id.tv_start_content_title);
		tvContentEnTitle = (TextView) findViewById(R.id.tv_start_content_en_title);
		tvProgressNumber = (TextView) findViewById(R.id.tv_progress_number);
		tvContentTitle = (TextView) findViewById(R.id.tv_content_title);
		lvContentValue = (ListView) findViewById(R.id.lv_content_value);
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		sbContentProgress = (SeekBar) findViewById(R.id.sb_content_progress);
		sbContentProgress.setOnSeekBarChangeListener(this);
	}

	/**
	 * 存储每个评测内容的信息
	 */
	class ContentItem {
		public Content content;
		public List<ContentValue> contentValue;
	}

	/**
	 * 从数据库中读取分组信息、评测内容和选项信息
	 */
	private void operateData() {
		// Called from doInBackground, so it must not touch views; it only fills fields that
		// bindData later reads on the main thread.
		selContentNo = 0;
		bid = UserState.getCurBabyId(ContentActivity.this);

		// 获取初始数据
		Intent intent = getIntent();
		group1Id = intent.getIntExtra("group_1_id", 0);
		group2Id = intent.getIntExtra("group_2_id", 0);
		idxContent = intent.getIntExtra("content_no", 0);
		selContentNo = idxContent;
		// Stored answers are loaded only when resuming mid-group; a fresh start at 0 keeps the
		// list as it is, empty at first.
		if (idxContent > 0) {
			findData();
		}

		contentItems.clear();

		GroupDao groupDao = new GroupDaoImpl(ContentActivity.this);
		ContentDao contentDao = new ContentDaoImpl(ContentActivity.this);
		ContentValueDao contentValueDao = new ContentValueDaoImpl(
				ContentActivity.this);

		// 获取分组
		group2 = groupDao.findGroupById(group2Id);
		// The flat item list is built from these child groups, not from group2 itself.
		List<Group> group3s = groupDao.findGroup2Level1(group2Id);

		// 遍历当前分组对应的评测内容
		for (int i = 0; i < group3s.size(); i++) {
			Group group = group3s.get(i);
			List<Content> cons = contentDao.findContentByGid(group.getGroupId());
			// 遍历当前内容对应的选项
			for (int j = 0; j < cons.size(); j++) {
				Content content = cons.get(j);
				ContentItem contentItem = new ContentItem();
				contentItem.content = content;
				int contentId = content.getContentId();
				List<ContentValue> cValues = contentValueDao
						.findCValueByCId(contentId);
				contentItem.contentValue = cValues;
				contentItems.add(contentItem);
			}
		}
	}

	/**
	 * 显示页面数据
	 */
	private void bindData() {
		ivDefaultMain.setOnClickListener(this);
		tvGroupTitle.setText(group2.getName());
		tvContentEnTitle.setText(group2.getEnName());

		// Progress is shown 1-based against a seek bar whose max is the item count; for 10 items
		// at index 3 the text reads "4/10" and the bar sits at 4.
		tvProgress.setText((idxContent + 1) + "/" + contentItems.size());
		sbContentProgress.setMax(contentItems.size());
		tvProgressNumber.setText("" + (idxContent + 1));
		sbContentProgress.setProgress(idxContent + 1);

		// Needs a non-empty list and an idxContent within range, or get throws.
		ContentItem contentItem = contentItems.get(idxContent);
		tvContentTitle.setText(contentItem.content.getContent());

		// One adapter serves every item; it reads idxContent on each call, so later moves only
		// need notifyDataSetChanged.
		contentValueAdapter = new ContentValueAdapter(this);
		lvContentValue.setAdapter(contentValueAdapter);
		lvContentValue.setOnItemClickListener(this);

	}

	/**
	 * 重新显示页面数据
	 */
	private void reBind() {
		tvProgress.setText((idxContent + 1) + "/" + contentItems.size());
		tvProgressNumber.setText("" + (idxContent + 1));
		sbContentProgress.setProgress(idxContent + 1);

		ContentItem contentItem = contentItems.get(idxContent);
		tvContentTitle.setText(contentItem.content.getContent());
	}

	/**
	 * 更新评测进度
	 */
	private void updateStatus(int state) {
		// Nothing is saved while on the first item (idxContent 0).
		if ((idxContent + 1) != 1) {
			Status status = new Status();
			status.bid = UserState.getCurBabyId(ContentActivity.this);
			status.group_id = group2Id;
			status.status = state;
			status.content_no = idxContent;
			// Moves the seek bar's forward limit to the index being saved.
			selContentNo = idxContent;
			StatusDao statusDao = new StatusDaoImpl(ContentActivity.this);
			statusDao.updateStatus(status);
		}
	}

	/**
	 * 上一题
	 */
	public void prevContent() {
		// Lower bound only; at the first item the index stays at 0.
		idxContent--;
		if (idxContent < 0) {
			idxContent = 0;
		}
		if (contentValueAdapter != null) {
			contentValueAdapter.notifyDataSetChanged();
		}
		reBind();
	}

	/**
	 * 下一题
	 */
	private void nextContent() {
		idxContent++;
		// Example with 10 items: answering index 9 makes idxContent 10, which equals the size, so
		// status 2 is saved in the background and the finish screen opens with percent 10.
		if (idxContent == contentItems.size()) {
			// 当前项目评测完毕,保存当前项目的评测结果
			new updateStatusTask().execute(2);
			Intent intent = new Intent(ContentActivity.this,
					FinishContentActivity.class);
			intent.putExtra("group_1_id", group1Id);
			intent.putExtra("group_2_id", group2Id);
			intent.putExtra("percent", contentItems.size());
			startActivityForResult(intent, Constant.TYPE_ACTIVITY_REQUEST_CODE);
		}
		// Pulls an index past the end back to the last item so reBind and the adapter never read
		// beyond the list.
		if (idxContent >= (contentItems.size() - 1)) {
			idxContent = contentItems.size() - 1;
		}
		if (contentValueAdapter != null) {
			contentValueAdapter.notifyDataSetChanged();
		}
		reBind();
	}

	/**
	 * 找到当前题目
	 * 
	 * @param indexContent
	 */
	private void findContent(int indexContent) {
		// Only the upper bound is clamped; callers pass values the seek bar listener has already
		// floored at 0.
		idxContent = indexContent;
		if (idxContent >= (contentItems.size() - 1)) {
			idxContent = contentItems.size() - 1;
		}
		if (contentValueAdapter != null) {
			contentValueAdapter.notifyDataSetChanged();
		}
		reBind();
	}

	// onCreate运行完毕后立即装载数据
	class findDataTask extends AsyncTask<Object, Object, Group> {
		@Override
		protected Group doInBackground(Object... params) {
			ContentActivity.this.operateData();
			return null;
		}

		@Override
		protected void onPostExecute(Group result) {
			super.onPostExecute(result);
			ContentActivity.this.bindData();
		}
	}

	// 当进度（progress）改变时触发回调
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		DTLogger.d("[SeekBar-onProgressChanged]" + fromUser + ":progress="
				+ progress + ":selContentNo=" + selContentNo);
		// reBind's setProgress also lands here with fromUser false, so isEdit and selContentNo are
		// recomputed after every move. Only user drags navigate. A value past selContentNo is
		// capped to it and leaves edit mode. Anything at or below it enters edit mode, and the
		// 1-based value becomes the content index (0 stays 0).
		if (progress > selContentNo) {

			progress = selContentNo;
			selContentNo = idxContent;
			isEdit = false;
		} else {
			progress = Math.max(progress - 1, 0);
			isEdit = true;
		}
		// Example with selContentNo 5: a drag to 3 sends index 2 in edit mode; a drag to 8 is
		// capped to 5, selContentNo becomes idxContent and edit mode is cleared.
		if (fromUser) {
			handler.sendEmptyMessage(progress);
		}
	}

	// 当按下时触发回调
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	// 当松开时触发回调
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * msg.what carries the target index; going through the Handler runs findContent later on this
	 * handler's looper, not inside the seek bar callback.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			int index = msg.what;
			findContent(index);
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_start_content_main:// 返回到首页
			// Status 1 is saved in the background while the home screen is brought forward with
			// CLEAR_TOP.
			new updateStatusTask().execute(1);
			Intent intent = new Intent(ContentActivity.this,
					DefaultActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}

	class updateStatusTask extends AsyncTask<Integer, Object, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			// Only the first argument is used as the status value.
			if (params != null) {
				ContentActivity.this.updateStatus(params[0]);
			}
			return null;
		}
	}

	/**
	 * 响应点击选项的行为，同时进入下一题
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		DTLogger.d("当前是否是编辑模式：" + isEdit + " : " + selContentNo);
		// The choice between update and insert depends only on the static flag, not on whether
		// this item already has a record.
		if (isEdit) {
			updateData(position);
		} else {
			saveData(position);
		}
		// Advances after every tap, in both modes.
		nextContent();
	}

	private void saveData(int position) {
		ContentItem contentItem = contentItems.get(idxContent);
		Content content = contentItem.content;
		List<ContentValue> contentValues = contentItem.contentValue;
		// position is the list row, which matches the option index because getView draws row n
		// from contentValue n.
		ContentValue contentValue = contentValues.get(position);

		ScoreRecord score = new ScoreRecord();
		score.bid = bid;
		score.group1Id = group1Id;
		score.group2Id = group2Id;
		score.group3Id = content.getGroupId();
		score.contentId = content.getContentId();
		score.option = contentValue.getOption();
		score.score = contentValue.getValue();

		score.code = content.getCode();
		score.status = 0;
		// Adding to the in-memory list first lets the adapter highlight this answer if the user
		// returns to the item.
		scoreRecord.add(score);
		ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(ContentActivity.this);
		scoreDao.addScoreRecord(score);
	}

	private void findData() {
		ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(ContentActivity.this);
		Long bid = UserState.getCurBabyId(ContentActivity.this);
		// Loads records for this baby under both group ids; a null result is replaced by an empty
		// list so later loops and the adapter can iterate safely.
		scoreRecord = scoreDao.findScoreRecordById(bid, group1Id, group2Id);

		if (scoreRecord == null) {
			scoreRecord = new ArrayList<ScoreRecord>();
		}
	}

	private void updateData(int position) {
		ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(ContentActivity.this);
		ContentItem contentItem = contentItems.get(idxContent);
		Content content = contentItem.content;
		List<ContentValue> contentValues = contentItem.contentValue;
		ContentValue contentValue = contentValues.get(position);

		int content_id = content.getContentId();
		// Looks up the stored record by baby and content id, then overwrites only its option and
		// score.
		ScoreRecord score = scoreDao.findScoreRecordByCid(bid, content_id);
		score.option = contentValue.getOption();
		score.score = contentValue.getValue();

		// Only the first in-memory entry with this content id is replaced.
		for (int i = 0; i < scoreRecord.size(); i++) {
			ScoreRecord record = scoreRecord.get(i);
			if (record.contentId == content_id) {
				scoreRecord.set(i, score);
				break;
			}
		}

		scoreDao.updateScoreRecord(score);
	}

	// 屏蔽返回键
	@Override
	public void onBackPressed() {
	}

	/**
	 * 评测选项列表适配器
	 */
	class ContentValueAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ContentValueAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count is the option count of whichever item is current, so it changes with
			// idxContent.
			return contentItems.get(idxContent).contentValue.size();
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

			// Recycled rows are reused and restyled below; only new rows are inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_content_value,
						null);
			}

			LinearLayout layoutContentValue = (LinearLayout) convertView
					.findViewById(R.id.layout_content_value);
			TextView tvContentNo = (TextView) convertView
					.findViewById(R.id.tv_content_value_number);
			TextView tvContentDesc = (TextView) convertView
					.findViewById(R.id.tv_content_value_desc);
			ContentItem contentItem = contentItems.get(idxContent);
			Content content = contentItem.content;
			List<ContentValue> contentValues = contentItem.contentValue;
			ContentValue contentValue = contentValues.get(position);
			tvContentNo.setText(contentValue.getOption().toUpperCase() + ".");
			tvContentDesc.setText(contentValue.getOpName());

			// A row is highlighted when any record matches both this content and this option; the
			// loop stops on the first match, and otherwise the last pass leaves the default style.
			if (scoreRecord != null && scoreRecord.size() > 0) {
				for (int i = 0; i < scoreRecord.size(); i++) {
					ScoreRecord score = scoreRecord.get(i);
					if (score.contentId == content.getContentId()
							&& score.option.equals(contentValue.getOption())) {
						layoutContentValue
								.setBackgroundResource(R.drawable.btn_progressbg_click);
						tvContentNo.setTextColor(Color.WHITE);
						tvContentDesc.setTextColor(Color.WHITE);
						break;
					} else {
						layoutContentValue
								.setBackgroundResource(R.drawable.btn_content_value);
						tvContentNo.setTextColor(Color.BLACK);
						tvContentDesc.setTextColor(Color.BLACK);
					}
				}

			}

			return convertView;
		}
	}

	// 接收FinishContentActivity的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DTLogger.d("For Result: " + requestCode + ":" + resultCode);
		// The result code is compared against the same constant used as the request code, and only
		// then is edit mode taken from the returned intent, defaulting to false.
		if (resultCode == Constant.TYPE_ACTIVITY_REQUEST_CODE && data != null) {
			isEdit = data.getBooleanExtra("isEdit", false);
		}
	}
}
