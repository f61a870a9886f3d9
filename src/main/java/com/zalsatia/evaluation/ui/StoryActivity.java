/*
 * Lists stories in one ListView and shows a single story in place by swapping the content view;
 * isShowContent tells onBackPressed which view is showing. StoryListTask loads the stories and
 * their small images off the UI thread and hands both to the adapter together, and
 * StoryContentTask loads one story by id with its content image. Going back rebuilds the list view
 * with a new adapter over the stories and icons already loaded, so nothing is read again.
 */
package com.zalsatia.evaluation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.StoryDao;
import com.zalsatia.evaluation.dao.db.impl.StoryDaoImpl;
import com.zalsatia.evaluation.entity.Story;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.GetImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 成长故事：同步到公共数据库的故事列表（最新的在前），点击后显示故事内容，可用邮件分享，返回键回到列表
 */
public class StoryActivity extends BasicActivity implements AdapterView.OnItemClickListener {
	private ListView lv_story_list;
	private StoryAdapter storyAdapter;
	/**
	 * Starts empty, so the adapter shows no rows until the task finishes.
	 */
	private List<Story> stories = new ArrayList<Story>();
	/**
	 * Parallel to stories: storyIcons[i] is the small image of stories.get(i), and both are
	 * replaced together in onPostExecute.
	 */
	private Bitmap[] storyIcons = new Bitmap[0];
	private boolean isShowContent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The list layout is set before the task starts, so the adapter exists when onPostExecute
		// notifies it.
		showList();
		pd.setMessage(getResources().getString(R.string.pd_loading));
		pd.show();
		new StoryListTask().execute();
	}

	private void showList() {
		setContentView(R.layout.activity_story);
		lv_story_list = (ListView) findViewById(R.id.lv_story_list);
		storyAdapter = new StoryAdapter(this);
		lv_story_list.setAdapter(storyAdapter);
		lv_story_list.setOnItemClickListener(this);
		isShowContent = false;
	}

	private void showContent(final Story story, Bitmap image) {
		// Replaces the whole layout; the list view and its adapter are dropped, and showList
		// rebuilds them on back.
		setContentView(R.layout.activity_story_content);
		findViewById(R.id.iv_story_shared).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StoryActivity.this, SendEmailActivity.class);
				intent.putExtra("title", story.getTitle());
				intent.putExtra("content", story.getContent());
				startActivity(intent);
			}
		});
		((TextView) findViewById(R.id.tv_story_title)).setText(story.getTitle());
		((TextView) findViewById(R.id.tv_story_date)).setText(DateUtil.formatYYYYMMDD(story.getTime()));
		((TextView) findViewById(R.id.tv_story_content)).setText(story.getContent());
		// With no image, the layout's own image stays.
		if (image != null) {
			((ImageView) findViewById(R.id.iv_story_content_image)).setImageBitmap(image);
		}
		isShowContent = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes stories directly, since no header is added to the list; the id goes to
		// the task, which reads the story again from the database.
		new StoryContentTask().execute(stories.get(position).getId());
	}

	@Override
	public void onBackPressed() {
		// Returns to the list without reloading, since stories and storyIcons are kept.
		if (isShowContent) {
			showList();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 读出故事和它们的小图
	 */
	class StoryListTask extends AsyncTask<Object, Object, List<Story>> {
		/**
		 * Filled on the worker thread and read in onPostExecute, which runs after doInBackground.
		 */
		private Bitmap[] icons;

		@Override
		protected List<Story> doInBackground(Object... params) {
			StoryDao storyDao = new StoryDaoImpl(StoryActivity.this);
			List<Story> list = storyDao.findStories();
			// The same length as the list so positions line up; an image that isn't found stays
			// null in its slot.
			icons = new Bitmap[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Story story = list.get(i);
				icons[i] = GetImageUtil.getImage(story.getPathImageSmall(), story.getPath(), null, null, false);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Story> result) {
			super.onPostExecute(result);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			stories = result;
			// Both are swapped before notifyDataSetChanged, so getView never sees more stories
			// than icons.
			storyIcons = icons;
			storyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 读出一个故事和它的内容图片
	 */
	class StoryContentTask extends AsyncTask<Long, Object, Story> {
		private Bitmap image;

		@Override
		protected Story doInBackground(Long... params) {
			// May be null when no row has this id; then the screen stays as it is.
			Story story = new StoryDaoImpl(StoryActivity.this).findStoryById(params[0]);
			if (story != null) {
				image = GetImageUtil.getImage(story.getPathImageContent(), story.getPath(), null, null, false);
			}
			return story;
		}

		@Override
		protected void onPostExecute(Story story) {
			super.onPostExecute(story);
			if (story != null) {
				showContent(story, image);
			}
		}
	}

	class StoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StoryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return stories.size();
		}

		@Override
		public Object getItem(int position) {
			return stories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; onItemClick uses the position, not this id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused: a layout is inflated only when convertView is missing, and every
			// field is set again so nothing from a previous story remains.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_story_list, null);
			}
			Story story = stories.get(position);
			ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_story_icon);
			// A null bitmap clears the reused row's old icon.
			ivIcon.setImageBitmap(storyIcons[position]);
			((TextView) convertView.findViewById(R.id.tv_item_story_name)).setText(story.getTitle());
			((TextView) convertView.findViewById(R.id.tv_item_story_time))
					.setText(DateUtil.formatYYYYMMDD(story.getTime()));
			return convertView;
		}
	}
}
