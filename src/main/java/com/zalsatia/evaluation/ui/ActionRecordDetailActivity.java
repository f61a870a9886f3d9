/*
 * Shows a plan's daily and weekly record counts for the current baby as charts, and lets the user
 * enter today's counts for each child action and parent function with seek bars. onCreate builds
 * the views, then a background task loads plan items and records from the local DAOs, and the UI
 * thread binds them; bindData reads the filled lists, so it must run after that load. A menu picks
 * one of four views (child or parent, by day or by week); each pick reloads data relative to now
 * and redraws through bindChart, which reads the list for type_shown. Horizontal flings on the
 * ViewSwitcher step cur_date forward or back by a day, a week or four weeks, reload the matching
 * list, flip the switcher and redraw on the incoming page. Entries are written to the database
 * when a seek bar is released.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.ActionRecordDao;
import com.zalsatia.evaluation.dao.db.PlanDao;
import com.zalsatia.evaluation.dao.db.RecordHistoryDao;
import com.zalsatia.evaluation.dao.db.impl.ActionRecordDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.PlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.RecordHistoryDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ChildWeekRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.entity.record.ParentWeekRecord;
import com.zalsatia.evaluation.entity.report.PlanAction;
import com.zalsatia.evaluation.entity.report.PlanFunction;
import com.zalsatia.evaluation.service.EvaluationService;
import com.zalsatia.evaluation.ui.widget.ActionRecordView;
import com.zalsatia.evaluation.ui.widget.Chart;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UnitTransfer;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the back button, the record-type button and the top item, and
 * as the gesture listener for touches on the ViewSwitcher.
 */
public class ActionRecordDetailActivity extends BasicActivity implements
		OnClickListener, OnGestureListener {

	ImageView ivBack;
	ImageView ivRecordType;
	TextView tvTitle;
	RelativeLayout layoutTopItem;
	ImageView ivTopTab;
	TextView tvMainTopTime;
	TextView tvMainTopTime2;
	TextView tvMainTopTime3;
	TextView tvMainTopTime4;
	LinearLayout layoutTopRight;
	/**
	 * Receives every touch on viewSwitcher; the callbacks it reaches are this activity's onDown
	 * and onFling.
	 */
	GestureDetector detector;
	ViewSwitcher viewSwitcher;
	LinearLayout layoutRecordTitle;
	LinearLayout layoutContent;
	LinearLayout layoutRecordContent;
	LinearLayout layoutRecordContent2;
	RelativeLayout layoutBottom;
	GestureDetector detectorBottom;

	/**
	 * Check box of the menu row now selected; each row's click unchecks it and takes its place, so
	 * one row stays checked at a time.
	 */
	CheckBox cbChecked;
	/**
	 * Text colours for the selected and unselected tab; the tab click handlers swap them between
	 * the count and unit labels of both tabs.
	 */
	int textColorSel = Color.parseColor("#00ADF1");
	int textColorUnsel = Color.parseColor("#000000");

	/**
	 * Set in operateData from the Intent and the user state, then read by the reload methods, the
	 * save listeners and the fling bounds.
	 */
	static String action_id;
	static String function_id;
	static int plan_id;
	static String plan_name;
	static Long bid;
	View viewLeftTitle;
	View viewLeftContentBottom;
	View viewRightTitle;
	View viewRightContentBottom;
	/**
	 * Detail row now open and its arrow, shared by the child and parent lists so opening any row
	 * closes the one opened last.
	 */
	View curView = null;
	ImageView curImageView = null;

	/**
	 * Milliseconds in one day; every date step adds or subtracts whole multiples of this, so a day
	 * is taken as exactly 24 hours.
	 */
	private static final long LONG_ONE_DAY_TIME = 86400000;
	/**
	 * These values are stored in type_shown and switched on by bindChart and onFling; bindChart
	 * ignores any other value.
	 */
	private static final int TYPE_PARENT_DAY = 1;
	private static final int TYPE_PARENT_WEEK = 3;
	private static final int TYPE_CHILD_DAY = 0;
	private static final int TYPE_CHILD_WEEK = 2;
	/**
	 * Last type passed to bindChart; onFling reads it to choose which list to reload and how far
	 * to step.
	 */
	private int type_shown = TYPE_CHILD_DAY;
	List<PlanAction> planActions = new ArrayList<PlanAction>(); //儿童行为
	List<PlanFunction> planFunctions = new ArrayList<PlanFunction>(); //家长教育功能
	List<List<ChildRecord>> childRecordsMap = new ArrayList<List<ChildRecord>>();
	/**
	 * Record per action for the shown day, in the same order as the ids in action_id; an entry is
	 * null when the DAO found none.
	 */
	List<ChildRecord> childRecords = new ArrayList<ChildRecord>();
	/**
	 * Record per function for the shown day, in the same order as function_id; null entries mean
	 * no record.
	 */
	List<ParentRecord> parentRecords = new ArrayList<ParentRecord>();
	/**
	 * Four week windows, oldest first; each inner list holds one record per action, with
	 * zero-count placeholders so no entry is null.
	 */
	List<List<ChildWeekRecord>> childWeekRecordsByWeek= new ArrayList<List<ChildWeekRecord>>();
	/**
	 * One entry per function for the shown Monday-to-Sunday week; null where the DAO found none.
	 */
	List<ParentWeekRecord> parentRecordWeeks= new ArrayList<ParentWeekRecord>();
	
	/**
	 * Compared with a record's date in bindChart so today's records get a special label.
	 */
	static String todayDate="";
	/**
	 * Child-week page offset from the page built from now: 0 is that page, -1 the four weeks
	 * before it, -2 the block before that; onFling moves it.
	 */
	int sel_index = 0;
	/**
	 * Reference time in milliseconds of the shown page; 0 means unset, and each reader then takes
	 * the current time.
	 */
	long cur_date = 0;
	/**
	 * Weekday of the page-0 origin, 1 for Monday to 7 for Sunday, used to size the step between
	 * the partial-week page and the full-week pages.
	 */
	int cur_week = 0;
	/**
	 * Plan totals for the baby, shown in the two tab titles.
	 */
	int childCounts = 0;
	int parentCounts = 0;
	/**
	 * Count c and progress p convert as p = c*100/15 and c = p*15/100, both with integer division.
	 */
	private static final int PROGRESS_MAX_VALUE = 15; //进度条最大值
	int offset  = 0;
	
	/**
	 * Minimum horizontal travel in pixels for a swipe to page; with the velocity minimum at 0, any
	 * nonzero horizontal speed passes.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
    private static final int FLING_MIN_VELOCITY = 0;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_action_record_detail);
		findView();
		// findView has already run, so the views exist when bindData is called from onPostExecute.
		new findDataTask().execute();
	}

	/**
	 * Loads data off the UI thread, then binds views on it; doInBackground returns nothing and
	 * onPostExecute ignores the result.
	 */
	class findDataTask extends AsyncTask<Object, Object, Object>{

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
	/**
	 * Clears cur_date and sel_index and reloads the records of now, so the next chart starts from
	 * now; called whenever the record type changes.
	 */
	private void initData(){

		cur_date = 0;
		sel_index = 0;
		long milliTime = System.currentTimeMillis();
		// The day loaders take a date formatted from seconds, while the week loaders take
		// milliseconds; the child weeks start again from the partial current week, as in the first
		// load.
		nextChildData(DateUtil.formatYYYYMMDD(milliTime/1000));
		nextParentData(DateUtil.formatYYYYMMDD(milliTime/1000));
		nextChildWeekData(milliTime, false);
		nextParentWeekData(milliTime);
	}
    private void findView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivRecordType = (ImageView) findViewById(R.id.iv_record_type);
		tvTitle = (TextView) findViewById(R.id.tv_default_title);
		tvMainTopTime=(TextView) findViewById(R.id.tv_main_top_time);
		tvMainTopTime2=(TextView) findViewById(R.id.tv_main_top_time_2);
		tvMainTopTime3=(TextView) findViewById(R.id.tv_main_top_time_3);
		tvMainTopTime4=(TextView) findViewById(R.id.tv_main_top_time_4);
		layoutTopItem = (RelativeLayout) findViewById(R.id.layout_top_item);
		ivTopTab = (ImageView) findViewById(R.id.iv_record_top_arrow);
		layoutTopRight = (LinearLayout) findViewById(R.id.layout_main_top_right);
		// The activity itself is the gesture listener, so onDown and onFling below receive the
		// switcher's touches.
		detector = new GestureDetector(this);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.vs_record_date);
		viewSwitcher.setDisplayedChild(0);
		viewSwitcher.setOnTouchListener(new OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event){			
                    // Returning the detector's result lets onDown's true claim the gesture, so the
                    // later move and up events arrive and onFling can fire.
                    return detector.onTouchEvent(event);
			}
	    });
		// Only the page shown at start gets an empty chart here; bindChart later sizes the page it
		// draws on the same way.
		LinearLayout viewDate = (LinearLayout) viewSwitcher.getCurrentView();
		ActionRecordView arvDate = (ActionRecordView) viewDate.findViewById(R.id.arv_record_blow);
		Chart chart = new Chart();
		chart.width = screenWidth();
		// The chart gets the screen height minus 145dp, left for the rest of the layout.
		chart.height = screenHeight() - UnitTransfer.dip2px(this, 145);
		arvDate.setChart(chart);
		arvDate.invalidate();
	    
	    layoutRecordTitle = (LinearLayout) findViewById(R.id.layout_record_title);
	    layoutContent = (LinearLayout) findViewById(R.id.layout_content);
	    layoutRecordContent = (LinearLayout) findViewById(R.id.layout_record_content);
	    layoutRecordContent2 = (LinearLayout) findViewById(R.id.layout_record_content2);
	    layoutBottom = (RelativeLayout) findViewById(R.id.layout_main_bottom);
	    LayoutParams params = (LayoutParams) layoutBottom.getLayoutParams();
	    // The bottom panel starts halfway down the screen; a tab click later moves it to 100dp
	    // from the top.
	    params.topMargin = screenHeight()/2;
	    layoutBottom.setLayoutParams(params);
	}
    /**
     * Extra date labels for the second to fourth windows of the child-week chart; only the
     * child-week menu row shows them.
     */
    private void showOtherDate(){
       tvMainTopTime2.setVisibility(View.VISIBLE);
       tvMainTopTime3.setVisibility(View.VISIBLE);
       tvMainTopTime4.setVisibility(View.VISIBLE);
    	
    }
    private void hideOtherDate(){
       tvMainTopTime2.setVisibility(View.GONE);
       tvMainTopTime3.setVisibility(View.GONE);
       tvMainTopTime4.setVisibility(View.GONE);
    }
	/**
	 * operate the data from db
	 */
	private void operateData() {
		// Runs on the background thread. Expects plan_id, plan_name and comma-separated integer
		// lists in action_id and function_id; Integer.valueOf throws NumberFormatException on any
		// entry that is not an integer.
		Intent intent = this.getIntent();
		plan_id = intent.getIntExtra("plan_id", 0);
		plan_name = intent.getStringExtra("plan_name");
		action_id = intent.getStringExtra("action_id");
		function_id = intent.getStringExtra("function_id");
		bid = UserState.getCurBabyId(this);
		RecordHistoryDao  recordHistoryDao = new RecordHistoryDaoImpl(this);
		// Updates the record history for this baby and plan before any records are read.
		recordHistoryDao.updateRecordHistory(1, bid, plan_id);
		String[] actionId = action_id.split(",");
		PlanDao planDao = new PlanDaoImpl(this);
		// Each action id adds one plan action and one record, null or not, so index i matches
		// between planActions and childRecords in bindData and bindChart.
		for(int i = 0; i < actionId.length; i++){
			int actId = Integer.valueOf(actionId[i]);
			PlanAction planAction = planDao.findPlanAction(actId);
			planActions.add(planAction);
			
			
			ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
		    String date = DateUtil.formatYYYYMMDD(System.currentTimeMillis()/1000);
			ChildRecord childRecord = actionRecordDao.findChildRecordsByDate(bid, actId, date);
			childRecords.add(childRecord);
		}
		// Same pairing for the parent side: planFunctions and parentRecords grow together, one
		// entry per function id.
		String[] functionId = function_id.split(",");
		for(int i = 0; i < functionId.length; i++){
			int funcId = Integer.valueOf(functionId[i]);
			PlanFunction planFunction = planDao.findFunction(funcId);
			planFunctions.add(planFunction);
			
			ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
		    String date = DateUtil.formatYYYYMMDD(System.currentTimeMillis()/1000);
			ParentRecord parentRecord = actionRecordDao.findParentRecordsByDate(bid, funcId, date);
			parentRecords.add(parentRecord);
		}
		
		// Four week windows for the child-week chart; the loop walks vdate from its end so the
		// list ends up oldest first.
		long milliTime = System.currentTimeMillis();
		Vector<String[]> vdate = getMonthDate(milliTime, false);
		for(int i = vdate.size()-1; i >= 0; i--){
			String[] date = vdate.get(i);
			List<ChildWeekRecord> childRecordWeeks= new ArrayList<ChildWeekRecord>();
			for(int j = 0; j < actionId.length; j++){
				int actId = Integer.valueOf(actionId[j]);
				ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
				ChildWeekRecord childRecord = actionRecordDao.findChildRecordsByWeek(bid, actId, date[0], date[1]);
				// A zero placeholder keeps every window's list as long as the action list, so
				// bindChart can sum it without gaps.
				if(childRecord == null){
					childRecord = new ChildWeekRecord();
					childRecord.countsWeek = 0;
				}
				
				childRecord.startDate = date[0];
				childRecord.endDate = date[1];
				childRecordWeeks.add(childRecord);
			}
			childWeekRecordsByWeek.add(childRecordWeeks);
		}
		// The parent week is the Monday-to-Sunday week holding today; unlike the child weeks,
		// missing records stay null.
		String[] date = getStartEndDate(milliTime);
		String startDate = date[0];
		String endDate = date[1];
		ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
		for(int i = 0; i < functionId.length; i++){
			int funcId = Integer.valueOf(functionId[i]);
			
			ParentWeekRecord parentRecord = actionRecordDao.findParentRecordsByWeek(bid, funcId, startDate, endDate);
			if(parentRecord!=null){
				parentRecord.startDate = startDate;
				parentRecord.endDate = endDate;
			}
			parentRecordWeeks.add(parentRecord);
		}
		
		// Totals over the whole plan, not only today, for the tab titles.
		childCounts = actionRecordDao.findChildRecordCounts(bid, plan_id);
		parentCounts = actionRecordDao.findParentRecordCounts(bid, plan_id);
	}
	/**
	 * Returns the formatted Monday and Sunday of the week holding milliTime. Example: for a
	 * Wednesday, week is 3, offsetDay is 4, so endDate is the coming Sunday and startDate six days
	 * before it; a Sunday gives offsetDay 0, the same as 7 - 7.
	 */
	private String[] getStartEndDate(long milliTime){
		int week = getWeekOfDate(milliTime);
		int offsetDay = 0;
		if(week == 7){
			offsetDay = 0;
		}else{
			offsetDay = 7 - week;
		}
		milliTime = milliTime + offsetDay*LONG_ONE_DAY_TIME;
		String endDate = DateUtil.formatYYYYMMDD(milliTime / 1000);
		String startDate = DateUtil.formatYYYYMMDD((milliTime - 6 * LONG_ONE_DAY_TIME) / 1000);
		return new String[]{startDate, endDate};
	}
	/**
	 * Builds four 7-day windows, newest first. With isfullWeek false, the first runs from this
	 * week's Monday to milliTime itself, e.g. Monday to Wednesday on a Wednesday; with true, it is
	 * the seven days ending at milliTime.
	 */
	@SuppressWarnings("unchecked")
	private Vector<String[]> getMonthDate(long milliTime, boolean isfullWeek){

		Vector<String[]> vector=new Vector();
		// Six days, because both ends of a window are inclusive dates: Monday plus six days is
		// Sunday.
		long per_date = 6*LONG_ONE_DAY_TIME;
		long endTime = 0;
		long startTime = 0;
		if(!isfullWeek){
			int week = getWeekOfDate(milliTime);
			startTime = milliTime -(week-1)*LONG_ONE_DAY_TIME;
			endTime = milliTime;
		}else{
			startTime = milliTime - per_date;
			endTime = milliTime;
		}
		for(int i = 0; i < 4; i++){
			if(i!=0){
				// Each later window starts seven days before the previous start and ends six days
				// after its own start, so the windows touch without overlap, e.g. last Monday to
				// last Sunday.
				startTime -= 7*LONG_ONE_DAY_TIME;
				endTime = startTime + per_date;
			}
			String stime = DateUtil.formatYYYYMMDD(startTime / 1000);
			String etime = DateUtil.formatYYYYMMDD(endTime / 1000);
			String[] date = {stime, etime};
			vector.addElement(date);
		}
		
	    return vector;
	}
	
	/**
	 * Turns Calendar's Sunday-first DAY_OF_WEEK (1 to 7) into a Monday-first 1 to 7, in the
	 * default time zone; Monday gives 2 - 1 = 1.
	 */
	public static int getWeekOfDate(long milliTime) {
        Calendar cal=Calendar.getInstance();     
        Date curDate=new Date(milliTime);
        cal.setTime(curDate); 
        int w=cal.get(Calendar.DAY_OF_WEEK)-1; 
        if(w == 0){
            // Sunday counts as the 7th day of the week
            w = 7;
        }
        return w;     
   }
	
	/**
	 * Runs on the UI thread after operateData. Resets the paging state to today, draws the
	 * child-day chart, builds the four-row type menu and both record-entry lists, and attaches
	 * every listener; views are added, not replaced, so a second call would add a second set.
	 */
	private void bindData(){
		todayDate = DateUtil.formatYYYYMMDD(System.currentTimeMillis()/1000);
		cur_week = getWeekOfDate(System.currentTimeMillis());
		ivBack.setOnClickListener(this);
		ivRecordType.setOnClickListener(this);
		tvTitle.setText(String.format(getResources().getString(R.string.str_solve), plan_name));
		cur_date = System.currentTimeMillis();
		bindChart(TYPE_CHILD_DAY);
		layoutTopItem.setOnClickListener(this);
		// The arrow toggles the top item on release; showing it closes the entry panel and the
		// type menu so one overlay is open at a time. Returning true consumes every touch on the
		// arrow.
		ivTopTab.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:{
					if(layoutTopItem.getVisibility() == View.VISIBLE){
						layoutTopItem.setVisibility(View.GONE);
					}else{
						layoutTopItem.setVisibility(View.VISIBLE);
						layoutContent.setVisibility(View.GONE);
						layoutTopRight.setVisibility(View.GONE);
						ivRecordType.setImageResource(R.drawable.ico_m_normal);
						ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
					}
					break;
				}
				default:
					break;
				}
				return true;
			}
		});
		// Menu row for the child-day view; checked at start because bindData first draws that
		// type.
		final View view = getLayoutInflater().inflate(R.layout.item_record_top_right, null);
		final CheckBox cbCheck1 = (CheckBox) view.findViewById(R.id.cb_record_type);
		cbChecked = cbCheck1;
		cbCheck1.setChecked(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// initData runs first so cur_date and sel_index are reset and the chart uses data
				// reloaded from now, whatever page the user had flung to.
				initData();
				if(cbChecked!=null){
					cbChecked.setChecked(false);
				}
				cbCheck1.setChecked(true);
				cbChecked = cbCheck1;
				hideOtherDate();
				bindChart(TYPE_CHILD_DAY);
				layoutTopRight.setVisibility(View.GONE);
				ivRecordType.setImageResource(R.drawable.ico_m_normal);
				ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
			}
		});
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_record_type_name);
		tvMessage.setText(getResources().getString(R.string.str_child_record_day));
		layoutTopRight.addView(view);

		ImageView ivLine1 = new ImageView(this);
		ivLine1.setBackgroundResource(R.drawable.ling_record_top_right);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ivLine1.setLayoutParams(layoutParams);
		layoutTopRight.addView(ivLine1);
		// Parent-day row; same steps as the first row, drawing TYPE_PARENT_DAY.
		final View view2 = getLayoutInflater().inflate(R.layout.item_record_top_right, null);
		final CheckBox cbCheck2 = (CheckBox) view2.findViewById(R.id.cb_record_type);
		view2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
				if(cbChecked!=null){
					cbChecked.setChecked(false);
				}
				cbCheck2.setChecked(true);
				cbChecked = cbCheck2;
				hideOtherDate();
				bindChart(TYPE_PARENT_DAY);
				layoutTopRight.setVisibility(View.GONE);
				ivRecordType.setImageResource(R.drawable.ico_m_normal);
				ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
			}
		});
		TextView tvMessage2 = (TextView) view2.findViewById(R.id.tv_record_type_name);
		tvMessage2.setText(getResources().getString(R.string.str_child_education_day));
		layoutTopRight.addView(view2);
		

		ImageView ivLine2 = new ImageView(this);
		ivLine2.setBackgroundResource(R.drawable.ling_record_top_right);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ivLine2.setLayoutParams(layoutParams2);
		layoutTopRight.addView(ivLine2);
		// Child-week row; the only one that shows the three extra date labels, since its chart has
		// four windows.
		final View view3 = getLayoutInflater().inflate(R.layout.item_record_top_right, null);
		final CheckBox cbCheck3 = (CheckBox) view3.findViewById(R.id.cb_record_type);
		view3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
				if(cbChecked!=null){
					cbChecked.setChecked(false);
				}
				cbCheck3.setChecked(true);
				cbChecked = cbCheck3;
				// The four labels are filled by bindChart, one per week window.
				showOtherDate();
				bindChart(TYPE_CHILD_WEEK);
				layoutTopRight.setVisibility(View.GONE);
				ivRecordType.setImageResource(R.drawable.ico_m_normal);
				ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
			}
		});
		TextView tvMessage3 = (TextView) view3.findViewById(R.id.tv_record_type_name);
		tvMessage3.setText(getResources().getString(R.string.str_child_record_week));
		layoutTopRight.addView(view3);
		

		ImageView ivLine3 = new ImageView(this);
		ivLine3.setBackgroundResource(R.drawable.ling_record_top_right);
		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ivLine3.setLayoutParams(layoutParams3);
		layoutTopRight.addView(ivLine3);
		// Parent-week row; one week, so the extra labels are hidden.
		final View view4 = getLayoutInflater().inflate(R.layout.item_record_top_right, null);
		final CheckBox cbCheck4 = (CheckBox) view4.findViewById(R.id.cb_record_type);
		view4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
				if(cbChecked!=null){
					cbChecked.setChecked(false);
				}
				cbCheck4.setChecked(true);
				cbChecked = cbCheck4;
				hideOtherDate();
				bindChart(TYPE_PARENT_WEEK);
				layoutTopRight.setVisibility(View.GONE);
				ivRecordType.setImageResource(R.drawable.ico_m_normal);
				ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
			}
		});
		TextView tvMessage4 = (TextView) view4.findViewById(R.id.tv_record_type_name);
		tvMessage4.setText(getResources().getString(R.string.str_child_education_week));
		layoutTopRight.addView(view4);
		

		// The left tab is the child side and the right tab the parent side; each has a title with
		// a count and a bottom bar with save and roll-up controls.
		viewLeftTitle = getLayoutInflater().inflate(R.layout.tablist_record_title, null);
		viewLeftContentBottom = getLayoutInflater().inflate(R.layout.layout_record_bottom, null);
		final TextView tvCountLeft = (TextView) viewLeftTitle.findViewById(R.id.tv_day_number);
		final TextView tvUnitLeft = (TextView) viewLeftTitle.findViewById(R.id.tv_item_title_time);
		viewRightTitle = getLayoutInflater().inflate(R.layout.tablist_record_title2, null);
		viewRightContentBottom = getLayoutInflater().inflate(R.layout.layout_record_bottom, null);
		final TextView tvCountRight = (TextView) viewRightTitle.findViewById(R.id.tv_day_number);
		final TextView tvUnitRight = (TextView) viewRightTitle.findViewById(R.id.tv_item_title_time);
		// Plan totals formatted by formatCount, so they show at least two digits and are capped at
		// "99+".
		tvCountLeft.setText(formatCount(childCounts));
		tvCountRight.setText(formatCount(parentCounts));
		viewLeftTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the entry panel closes the top item and the type menu, as the other
				// overlay toggles do.
				if(layoutContent.getVisibility() == View.GONE){
					layoutContent.setVisibility(View.VISIBLE);
					layoutTopItem.setVisibility(View.GONE);
					layoutTopRight.setVisibility(View.GONE);
					ivRecordType.setImageResource(R.drawable.ico_m_normal);
					ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
				}
				
				tvCountLeft.setTextColor(textColorSel);
				tvUnitLeft.setTextColor(textColorSel);
				tvCountRight.setTextColor(textColorUnsel);
				tvUnitRight.setTextColor(textColorUnsel);
				layoutRecordContent.setVisibility(View.VISIBLE);
				layoutRecordContent2.setVisibility(View.GONE);
				showLeftTab();
				// Moves the bottom panel from its initial half-screen margin to 100dp from the
				// top.
				LayoutParams params = (LayoutParams) layoutBottom.getLayoutParams();
			    params.topMargin = UnitTransfer.dip2px(ActionRecordDetailActivity.this, 100);
			    layoutBottom.setLayoutParams(params);
			}
		});
		viewRightTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(layoutContent.getVisibility() == View.GONE){
					layoutContent.setVisibility(View.VISIBLE);
					layoutTopItem.setVisibility(View.GONE);
					layoutTopRight.setVisibility(View.GONE);
					ivRecordType.setImageResource(R.drawable.ico_m_normal);
					ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
				}
				
				tvCountRight.setTextColor(textColorSel);
				tvUnitRight.setTextColor(textColorSel);
				tvCountLeft.setTextColor(textColorUnsel);
				tvUnitLeft.setTextColor(textColorUnsel);
				layoutRecordContent2.setVisibility(View.VISIBLE);
				layoutRecordContent.setVisibility(View.GONE);
				showRightTab();
				LayoutParams params = (LayoutParams) layoutBottom.getLayoutParams();
			    params.topMargin = UnitTransfer.dip2px(ActionRecordDetailActivity.this, 100);
			    layoutBottom.setLayoutParams(params);
			}
		});
		
		LinearLayout leftLayoutTitle = (LinearLayout) layoutRecordTitle.findViewById(R.id.layout_record_left_title);
		leftLayoutTitle.addView(viewLeftTitle);
		LinearLayout rightLayoutTitle = (LinearLayout) layoutRecordTitle.findViewById(R.id.layout_record_right_title);
		rightLayoutTitle.addView(viewRightTitle);
		
		// Today's date heads the child list, even when the chart shows another day.
		View  layoutCurDate = getLayoutInflater().inflate(R.layout.layout_record_cur_date, null);
		TextView tvDate = (TextView) layoutCurDate.findViewById(R.id.tv_cur_date);
		tvDate.setText(DateUtil.formatYYYYMMDDCN(System.currentTimeMillis()/1000));
		layoutRecordContent.addView(layoutCurDate);
		// Adds a header row and a hidden detail row per action, in that order, so the list reads
		// header, detail, header, detail.
		for(int i = 0; i < planActions.size(); i++){
			final PlanAction planAction = planActions.get(i);
			final View viewGroup = getLayoutInflater().inflate(R.layout.item_record_count_item, null);
			final ImageView ivItemArrow = (ImageView) viewGroup.findViewById(R.id.iv_item_level2_arrow);
			final View viewChild = getLayoutInflater().inflate(R.layout.item_record_count, null);
			viewChild.setVisibility(View.GONE);
			viewGroup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening closes the row last opened, in either list; closing only hides this
					// row and turns its arrow down.
					if(viewChild.getVisibility() == View.GONE){
						if(curView != null){
							curView.setVisibility(View.GONE);
							if(curImageView != null){
								curImageView.setImageResource(R.drawable.bg_arrow_down);
							}
						}
						curView = viewChild;
						curImageView = ivItemArrow;
						viewChild.setVisibility(View.VISIBLE);
						ivItemArrow.setImageResource(R.drawable.bg_arrow_up);
					}else{
						viewChild.setVisibility(View.GONE);
						ivItemArrow.setImageResource(R.drawable.bg_arrow_down);
					}
				}
			});
			TextView tvItemNumber = (TextView) viewGroup.findViewById(R.id.tv_item_number);
			TextView tvItemName = (TextView) viewGroup.findViewById(R.id.tv_item_name);
			// Rows are numbered from 1 with two digits, e.g. "01".
			tvItemNumber.setText(formatCount(i+1));
			tvItemName.setText(planAction.action);
			final int actionId = planAction.action_id;
			final TextView tvCount = (TextView) viewChild.findViewById(R.id.tv_record_count);
			final SeekBar sbProgress = (SeekBar) viewChild.findViewById(R.id.seekBar1);
			// Index i lines up because childRecords was filled in the same order as planActions; a
			// null record leaves the bar and count at their layout defaults.
			if(childRecords !=null && childRecords.size() >0){
				ChildRecord childRecord = childRecords.get(i);
				if(childRecord != null){
				    // Example: 3 stored counts give progress 3*100/15 = 20.
				    int progress = childRecord.counts*100/PROGRESS_MAX_VALUE;
				    sbProgress.setProgress(progress);
				    tvCount.setText(formatCount(childRecord.counts));
				}
			}
			// count starts at 0 and changes only on user drags; each release writes a new
			// ChildRecord stamped with the current time and today's date, whatever day the chart
			// shows.
			sbProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				int count = 0;
				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
					ActionRecordDao actionRecordDao = new ActionRecordDaoImpl(ActionRecordDetailActivity.this);
					ChildRecord record = new ChildRecord();
					record.uid = UserState.getUserId(ActionRecordDetailActivity.this);
					record.bid = UserState.getCurBabyId(ActionRecordDetailActivity.this);
					record.plan_id = plan_id;
					record.action_id = actionId;
					record.counts = count;
					record.milliTime = System.currentTimeMillis();
					record.date = DateUtil.formatYYYYMMDD(record.milliTime/1000);
					actionRecordDao.addChildRecord(record);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress,boolean fromUser) {
					if(fromUser){
						// Example: progress 50 gives 750/100 = 7, and 46 gives 6, because integer
						// division drops the fraction.
						count = progress*PROGRESS_MAX_VALUE/100;
					    tvCount.setText(formatCount(count));
					}	
				}
			});
			layoutRecordContent.addView(viewGroup);
			layoutRecordContent.addView(viewChild);
		}
		final Button btnLeftSave = (Button) viewLeftContentBottom.findViewById(R.id.btn_save);
		// Save closes the panel and starts EvaluationService; the records were already written on
		// each seek-bar release.
		btnLeftSave.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.GONE);
				Intent intent = new Intent(ActionRecordDetailActivity.this, EvaluationService.class);
				startService(intent);
			}
		});
		final TextView tvLeftRollUp = (TextView) viewLeftContentBottom.findViewById(R.id.tv_roll_up);
		// Roll-up only closes the panel.
		tvLeftRollUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.GONE);
			}
		});
		layoutRecordContent.addView(viewLeftContentBottom);
		View layoutFuncCurDate = getLayoutInflater().inflate(R.layout.layout_record_cur_date, null);
		TextView tvFuncDate = (TextView) layoutFuncCurDate.findViewById(R.id.tv_cur_date);
		tvFuncDate.setText(DateUtil.formatYYYYMMDDCN(System.currentTimeMillis()/1000));
		layoutRecordContent2.addView(layoutFuncCurDate);
		// Parent list, built the same way from planFunctions and parentRecords.
		for(int i = 0; i < planFunctions.size(); i++){
			final PlanFunction planFunction = planFunctions.get(i);
			final View viewGroup = getLayoutInflater().inflate(R.layout.item_record_count_item, null);
			final ImageView ivItemArrow = (ImageView) viewGroup.findViewById(R.id.iv_item_level2_arrow);
			final View viewChild = getLayoutInflater().inflate(R.layout.item_record_count, null);
			viewChild.setVisibility(View.GONE);
			viewGroup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(viewChild.getVisibility() == View.GONE){
						if(curView != null){
							curView.setVisibility(View.GONE);
							if(curImageView != null){
								curImageView.setImageResource(R.drawable.bg_arrow_down);
							}
						}
						curView = viewChild;
						curImageView = ivItemArrow;
						viewChild.setVisibility(View.VISIBLE);
						ivItemArrow.setImageResource(R.drawable.bg_arrow_up);
					}else{
						viewChild.setVisibility(View.GONE);
						ivItemArrow.setImageResource(R.drawable.bg_arrow_down);
					}
				}
			});
			TextView tvItemNumber = (TextView) viewGroup.findViewById(R.id.tv_item_number);
			TextView tvItemName = (TextView) viewGroup.findViewById(R.id.tv_item_name);
			tvItemNumber.setText(formatCount(i+1));
			tvItemName.setText(planFunction.title);
			final int functionId = planFunction.function_id;
			final TextView tvCount = (TextView) viewChild.findViewById(R.id.tv_record_count);
			final SeekBar sbProgress = (SeekBar) viewChild.findViewById(R.id.seekBar1);
			if(parentRecords !=null && parentRecords.size() >0){
				ParentRecord parentRecord = parentRecords.get(i);
				if(parentRecord != null){
				    int progress = parentRecord.counts*100/PROGRESS_MAX_VALUE;
				    sbProgress.setProgress(progress);
				    tvCount.setText(formatCount(parentRecord.counts));
				}
			}
			// Same release behaviour as the child bars, writing a ParentRecord keyed by
			// function_id.
			sbProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				int count = 0;
				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
					ActionRecordDao actionRecordDao = new ActionRecordDaoImpl(ActionRecordDetailActivity.this);
					ParentRecord record = new ParentRecord();
					record.uid = UserState.getUserId(ActionRecordDetailActivity.this);
					record.bid = UserState.getCurBabyId(ActionRecordDetailActivity.this);
					record.plan_id = plan_id;
					record.function_id = functionId;
					record.counts = count;
					record.milliTime = System.currentTimeMillis();
					record.date = DateUtil.formatYYYYMMDD(record.milliTime/1000);
					actionRecordDao.addParentRecord(record);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress,boolean fromUser) {
					if(fromUser){
						count = progress*PROGRESS_MAX_VALUE/100;
					    tvCount.setText(formatCount(count));
					}	
				}
			});
			layoutRecordContent2.addView(viewGroup);
			layoutRecordContent2.addView(viewChild);
		}
		final Button btnSave = (Button) viewRightContentBottom.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.GONE);
				Intent intent = new Intent(ActionRecordDetailActivity.this, EvaluationService.class);
				startService(intent);
			}
		});
		final TextView tvRollUp = (TextView) viewRightContentBottom.findViewById(R.id.tv_roll_up);
		tvRollUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutContent.setVisibility(View.GONE);
			}
		});
		layoutRecordContent2.addView(viewRightContentBottom);
	}
	/**
	 * Marks the left tab as pressed; padding is set again after each background change because
	 * setBackgroundResource takes the drawable's padding.
	 */
	private void showLeftTab(){
		viewLeftTitle.setBackgroundResource(R.drawable.btn_record_child_click);
		int padding = UnitTransfer.dip2px(this, 6);
		viewLeftTitle.setPadding(padding, padding, padding, padding);
		viewRightTitle.setBackgroundResource(R.drawable.btn_record_parents_normal);
		viewRightTitle.setPadding(padding, padding, padding, padding);
	}
	private void showRightTab(){
		viewLeftTitle.setBackgroundResource(R.drawable.btn_record_child_normal);
		int padding = UnitTransfer.dip2px(this, 6);
		viewLeftTitle.setPadding(padding, padding, padding, padding);
		viewRightTitle.setBackgroundResource(R.drawable.btn_record_parents_click);
		viewRightTitle.setPadding(padding, padding, padding, padding);
	}
	/**
	 * Pads 0 to 9 to two digits and caps above 99, e.g. 7 gives "07", 42 gives "42" and 150 gives
	 * "99+".
	 */
	private String formatCount(int number){
		if(number< 10){
			return "0"+ number;
		}else if(number > 99){
			return "99+";
		}else{
			return number + "";
		}
	}
	private void updateData(){
		
	}
	/**
	 * Stores type in type_shown, then draws it into the ActionRecordView of the current switcher
	 * page, which after showNext in onFling is the incoming page. Labels and count strings are
	 * built as parallel arrays; an unknown type leaves both empty.
	 */
	private void bindChart(int type){
		type_shown = type;
		LinearLayout viewDate = (LinearLayout) viewSwitcher.getCurrentView();
		ActionRecordView arvDate = null;
		if(viewDate!=null){
			// The two switcher pages are told apart by id, and each holds its own chart view.
			if(viewDate.getId() == R.id.layout_first_page){
				arvDate = (ActionRecordView) viewDate.findViewById(R.id.arv_record_blow);
			}else if(viewDate.getId() == R.id.layout_second_page){
				arvDate = (ActionRecordView) viewDate.findViewById(R.id.arv_record_blow_second);
			}
			else{
				arvDate = (ActionRecordView) viewDate.findViewById(R.id.arv_record_blow);
			}
			Chart chart = new Chart();
			chart.width = screenWidth();
			chart.height = screenHeight() - UnitTransfer.dip2px(this, 145);
			arvDate.setChart(chart);
			String[] values = new String[0];
			String[] counts = new String[0];
			String mainTime = "";
			switch (type) {
			case TYPE_CHILD_DAY:
				arvDate.setDaysType(ActionRecordView.TYPE_DAY);
				// mainTime ends as the date of the last non-null record; with none, the date of
				// cur_date is shown instead.
				int actionChildSize = planActions.size();
				String[] value = new String[actionChildSize];
				String[] count = new String[actionChildSize];
				if(actionChildSize>0){
					for(int i =0;i<actionChildSize;i++){
						value[i] = planActions.get(i).subtitle.trim();
						if(childRecords !=null && childRecords.size() >0){
							ChildRecord childRecord = childRecords.get(i);
							if(childRecord != null){
								count[i] = formatCount(childRecord.counts);
								mainTime = childRecord.date;
							}else{
								count[i] = "00";
							}
						}else{
							count[i] = "00";
						}
					}
				}
				if(mainTime == null || mainTime.length() == 0){
					if(cur_date == 0){
						cur_date = System.currentTimeMillis();
					}
					mainTime = DateUtil.formatYYYYMMDD(cur_date/1000);
				}else{
					// Only a date taken from a record is swapped for "Today"; the fallback from
					// cur_date is shown as a date.
					if(mainTime.equals(todayDate)){
						mainTime = "Today";
					}
				}
				tvMainTopTime.setText(mainTime);
				values = value;
				counts = count;
				break;
			case TYPE_PARENT_DAY:
				arvDate.setDaysType(ActionRecordView.TYPE_DAY);
				int actionParentSize = planFunctions.size();
				String[] value1 = new String[actionParentSize];
				String[] count1 = new String[actionParentSize];
				if(actionParentSize>0){
					for(int i =0;i<actionParentSize;i++){
						value1[i] = planFunctions.get(i).subtitle.trim();
						if(parentRecords !=null && parentRecords.size() >0){
							ParentRecord parentRecord = parentRecords.get(i);
							if(parentRecord != null){
								count1[i] = formatCount(parentRecord.counts);
								mainTime = parentRecord.date;
							}else{
								count1[i] = "00";
							}
						}else{
							count1[i] = "00";
						}
					}
				}
				if(mainTime == null || mainTime.length() == 0){
					if(cur_date == 0){
						cur_date = System.currentTimeMillis();
					}
					mainTime = DateUtil.formatYYYYMMDD(cur_date/1000);
				}else{
					if(mainTime.equals(todayDate)){
						mainTime = "Today";
					}
				}
				tvMainTopTime.setText(mainTime);
				values = value1;
				counts = count1;
				break;
			case TYPE_CHILD_WEEK:
				arvDate.setDaysType(ActionRecordView.TYPE_WEEK);
				// One bar per window, oldest first; each bar's count is the sum over actions, e.g.
				// actions with 2 and 5 in a week show "07".
				int weekCount = childWeekRecordsByWeek.size();
				String[] value2 = new String[weekCount];
				String[] count2 = new String[weekCount];
				if(weekCount>0){
					for(int i =0;i<weekCount;i++){
						
						value2[i] = "行为次数";
						if(childWeekRecordsByWeek !=null && childWeekRecordsByWeek.size() >0){
							List<ChildWeekRecord> childRecordWeeks = childWeekRecordsByWeek.get(i);
							ChildWeekRecord childWeekRecord = null;
							if(childRecordWeeks.size()>0){
								// The fresh record starts at countsWeek 0 and takes the window's
								// dates from the entries; with no actions it stays null and the
								// bar shows "00".
								childWeekRecord = new ChildWeekRecord();
							}
							for(int j =0; j<childRecordWeeks.size(); j++){
								ChildWeekRecord childWeek = childRecordWeeks.get(j);
								if(childWeek != null){
									childWeekRecord.action_id = childWeek.action_id;
									childWeekRecord.bid = childWeek.bid;
									childWeekRecord.startDate = childWeek.startDate;
									childWeekRecord.endDate = childWeek.endDate;
									childWeekRecord.countsWeek += childWeek.countsWeek;
								}
							}
							if(childWeekRecord != null){
								count2[i] = formatCount(childWeekRecord.countsWeek);
								mainTime = childWeekRecord.startDate+"\n"+ childWeekRecord.endDate;
							}else{
								count2[i] = "00";
							}
						}else{
							count2[i] = "00";
						}
						
						// Window i's dates go to label i, so tvMainTopTime holds the oldest window
						// and tvMainTopTime4 the newest.
						switch (i) {
						case 0:
							tvMainTopTime.setText(mainTime);
							break;
						case 1:
							tvMainTopTime2.setText(mainTime);
							break;
						case 2:
							tvMainTopTime3.setText(mainTime);
							break;
						case 3:
							tvMainTopTime4.setText(mainTime);
							break;
						default:
							break;
						}
					}
				}
				values = value2;
				counts = count2;
				break;
			case TYPE_PARENT_WEEK:
				arvDate.setDaysType(ActionRecordView.TYPE_WEEK);
				// One bar per function for a single week; the heading uses the dates on the last
				// non-null record.
				int actionParentSizeW = planFunctions.size();
				String[] value3 = new String[actionParentSizeW];
				String[] count3 = new String[actionParentSizeW];
				if(actionParentSizeW>0){
					for(int i =0;i<actionParentSizeW;i++){
						value3[i] = planFunctions.get(i).subtitle.trim();
						if(parentRecordWeeks !=null && parentRecordWeeks.size() >0){
							ParentWeekRecord parentRecord = parentRecordWeeks.get(i);
							if(parentRecord != null){
								count3[i] = formatCount(parentRecord.countsWeek);
								mainTime = parentRecord.startDate+ " ~ " +parentRecord.endDate;
							}else{
								count3[i] = "00";
							}
						}else{
							count3[i] = "00";
						}
					}
				}
				if(mainTime == null || mainTime.length() == 0){
					if(cur_date == 0){
						cur_date = System.currentTimeMillis();
					}
					// With no records, the heading falls back to the week holding cur_date, joined
					// without spaces.
					String[] date = getStartEndDate(cur_date);
					mainTime = date[0]+"~"+date[1];
				}
				tvMainTopTime.setText(mainTime);
				values = value3;
				counts = count3;
				break;
			default:
				break;
			}
			arvDate.setValues(values);
			arvDate.setCounts(counts);
			arvDate.invalidate();
		}
	}
	/**
	 * Handles only the views registered with this activity as listener: back, the type button and
	 * the top item.
	 */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_record_type:
                // The type button toggles the menu; opening it closes the top item and entry panel
                // and switches the button to its pressed look.
                if(layoutTopRight.getVisibility() == View.VISIBLE){
                	layoutTopRight.setVisibility(View.GONE);
    		    	ivRecordType.setImageResource(R.drawable.ico_m_normal);
    		    	ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
                }else{
                	layoutTopRight.setVisibility(View.VISIBLE);
                	layoutTopItem.setVisibility(View.GONE);
                	layoutContent.setVisibility(View.GONE);
    		    	ivRecordType.setImageResource(R.drawable.ico_m_click);
    		    	ivRecordType.setBackgroundResource(R.drawable.pb_record_item);
                }
                break;
                
            case R.id.layout_top_item:
            	// Opens the advice screen for the same plan.
            	Intent intent = new Intent(this, AdviceDetailActivity.class);
            	intent.putExtra("plan_id", plan_id);
        		startActivity(intent);
            	break;
            
            default:
                break;
        }

	}
	/**
	 * Replaces childRecords with a new list for the given formatted date, one entry per action id
	 * in order, null where none exists; with action_id null the old list stays.
	 */
	private void nextChildData(String date){
		if(action_id!=null){
			String[] actionId = action_id.split(",");
			childRecords = new ArrayList<ChildRecord>();
			for(int i = 0; i < actionId.length; i++){
				int actId = Integer.valueOf(actionId[i]);
			    ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
			    ChildRecord childRecord = actionRecordDao.findChildRecordsByDate(bid, actId, date);
			    childRecords.add(childRecord);
		    }
		}
	}
	/**
	 * Same as nextChildData for parentRecords and function_id.
	 */
	private void nextParentData(String date){
		if(function_id!=null){	
			String[] functionId = function_id.split(",");
			parentRecords = new ArrayList<ParentRecord>();
			for(int i = 0; i < functionId.length; i++){
				int funcId = Integer.valueOf(functionId[i]);
			    ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
			    ParentRecord parentRecord = actionRecordDao.findParentRecordsByDate(bid, funcId, date);
			    parentRecords.add(parentRecord);
		    }
	    }
	}
	
	/**
	 * Rebuilds childWeekRecordsByWeek as operateData does, with the windows from
	 * getMonthDate(milliTime, isfullWeek), oldest first.
	 */
	private void nextChildWeekData(long milliTime, boolean isfullWeek){
		 if(action_id!=null){
			String[] actionId = action_id.split(",");    
	        childWeekRecordsByWeek= new ArrayList<List<ChildWeekRecord>>();
	        Vector<String[]> vdate = getMonthDate(milliTime, isfullWeek);
	        for(int i = vdate.size()-1; i >= 0; i--){
			   String[] date = vdate.get(i);
		       List<ChildWeekRecord> childRecordWeeks= new ArrayList<ChildWeekRecord>();
		       for(int j = 0; j < actionId.length; j++){
				   int actId = Integer.valueOf(actionId[j]);
				   ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
				   ChildWeekRecord childRecord = actionRecordDao.findChildRecordsByWeek(bid, actId, date[0], date[1]);
				   if(childRecord == null){
					  childRecord = new ChildWeekRecord();
					  childRecord.countsWeek = 0;
				   }
				
				   childRecord.startDate = date[0];
				   childRecord.endDate = date[1];
				   childRecordWeeks.add(childRecord);
			    }
			    childWeekRecordsByWeek.add(childRecordWeeks);
		    }
		 }
	}
	
	/**
	 * Rebuilds parentRecordWeeks for the Monday-to-Sunday week holding milliTime; missing records
	 * stay null.
	 */
	private void nextParentWeekData(long milliTime){
		 String[] date = getStartEndDate(milliTime);
		 String startDate = date[0];
		 String endDate = date[1];
		 if(function_id!=null){
			String[] functionId = function_id.split(",");
			parentRecordWeeks= new ArrayList<ParentWeekRecord>();
			ActionRecordDao actionRecordDao= new ActionRecordDaoImpl(this);
			for(int i = 0; i < functionId.length; i++){
				int funcId = Integer.valueOf(functionId[i]);
				ParentWeekRecord parentRecord = actionRecordDao.findParentRecordsByWeek(bid, funcId, startDate, endDate);
				if(parentRecord!=null){
					parentRecord.startDate = startDate;
					parentRecord.endDate = endDate;
				}
				parentRecordWeeks.add(parentRecord);
			}
		 }
	}
	/**
	 * Any touch on the chart closes every overlay and resets the type button. Returning true
	 * claims the gesture, which the switcher's touch listener passes on so the fling events
	 * arrive.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		layoutContent.setVisibility(View.GONE);
		layoutTopItem.setVisibility(View.GONE);
		layoutTopRight.setVisibility(View.GONE);
    	ivRecordType.setImageResource(R.drawable.ico_m_normal);
    	ivRecordType.setBackgroundResource(R.drawable.btn_global_right);
		return true;
	}
	/**
	 * A leftward swipe moves toward the present, a rightward swipe toward the past. Each branch
	 * steps cur_date, reloads only the list for type_shown, calls showNext so the other page
	 * slides in, and bindChart draws on it. Returns false in every case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
			long time = 0;
			String date = "";
			switch (type_shown) {
			case TYPE_CHILD_DAY:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
				// Example: with cur_date at today, time is tomorrow in seconds, which exceeds now,
				// so forward paging stops at today with a toast.
				time = (cur_date + LONG_ONE_DAY_TIME)/1000;
				if(time > System.currentTimeMillis()/1000){
					Toast.makeText(this, "没有数据了", Toast.LENGTH_SHORT).show();
					break;
				}
				cur_date = time*1000;
				date = DateUtil.formatYYYYMMDD(time);
		        nextChildData(date);
		        // The list is non-empty whenever action_id holds at least one id.
		        if(childRecords.size()>0){
		        	viewSwitcher.showNext();
		        	bindChart(TYPE_CHILD_DAY);
				}
				break;
			case TYPE_PARENT_DAY:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
				time = (cur_date + LONG_ONE_DAY_TIME)/1000;
				if(time > System.currentTimeMillis()/1000){
					Toast.makeText(this, "没有数据了", Toast.LENGTH_SHORT).show();
					break;
				}
				cur_date = time*1000;
				date = DateUtil.formatYYYYMMDD(time);
				nextParentData(date);
				if(parentRecords.size()>0){
					viewSwitcher.showNext();
					bindChart(TYPE_PARENT_DAY);
				}
				break;
			case TYPE_CHILD_WEEK:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
				// sel_index is raised before the range check and lowered again if the target lies
				// past now.
				sel_index++;
				long	milliTime = 0;
				// Returning to page 0 undoes the step taken when leaving it, which went back
				// cur_week + 21 days; for any weekday both branches give cur_week + 21.
				if(sel_index == 0){
					if(cur_week == 7){
						milliTime = cur_date + LONG_ONE_DAY_TIME * (7 + 21);
					}else{
						milliTime = cur_date + LONG_ONE_DAY_TIME * (cur_week+21);
					}
				}else{
					// Between full-week pages the step is one whole four-week block.
					milliTime = cur_date + LONG_ONE_DAY_TIME * 7 *4;
				}
				long max_time = System.currentTimeMillis();
				if(milliTime > max_time){
					sel_index --;
					Toast.makeText(this, "没有数据了", Toast.LENGTH_SHORT).show();
					break;
				}else{
					// The first page shows the partial current week. It is rebuilt from now, even
					// when days have passed since it was left.
					if(sel_index == 0){
						// Page 0 takes the current time and weekday again, so cur_week matches the
						// partial week it shows.
						if(milliTime < max_time){
							long offset = max_time - milliTime;
							if(offset > 0){
								cur_date = max_time;
								cur_week = getWeekOfDate(max_time);
								nextChildWeekData(cur_date, false);
								viewSwitcher.showNext();
								bindChart(TYPE_CHILD_WEEK);
							}
							break;
						}
					}
				}
				cur_date = milliTime;
					
				// Full-week pages are four windows ending at cur_date.
				nextChildWeekData(cur_date, true);
				viewSwitcher.showNext();
				bindChart(TYPE_CHILD_WEEK);
				break;
			case TYPE_PARENT_WEEK:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
				// Example: from today, a week ahead is past now, so forward paging only moves
				// after paging back.
				milliTime = cur_date + LONG_ONE_DAY_TIME * 7;
				if(milliTime > System.currentTimeMillis()){
					Toast.makeText(this, "没有数据了", Toast.LENGTH_SHORT).show();
					break;
				}else{
					cur_date = milliTime;
					nextParentWeekData(milliTime);
					if(parentRecordWeeks.size()>0){
						viewSwitcher.showNext();
						bindChart(TYPE_PARENT_WEEK);
					}
				}
				break;
			default:
				break;
			}
        }else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY){
        	viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
    		viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
    		long time = 0;
    		String date = "";
			switch (type_shown) {
			case TYPE_CHILD_DAY:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
				time = (cur_date - LONG_ONE_DAY_TIME)/1000;
				// The target is checked against the plan time from UserState through
				// DateUtil.isBig before cur_date changes; when it returns true the page and data
				// stay as they were, with no message.
				if(DateUtil.isBig(time * 1000, UserState.getPlanTime(bid, plan_id, this))){
					break;
				}else{
					cur_date = time*1000 ;
					date = DateUtil.formatYYYYMMDD(time);
					nextChildData(date);
            		viewSwitcher.showNext();
            		bindChart(TYPE_CHILD_DAY);
				}
				break;
			case TYPE_PARENT_DAY:
				if(cur_date == 0){
					cur_date = System.currentTimeMillis();
				}
			    time = (cur_date - LONG_ONE_DAY_TIME)/1000;
			    if(DateUtil.isBig(time * 1000, UserState.getPlanTime(bid, plan_id, this))){
			    	break;
				}else{
					cur_date = time * 1000;
					date = DateUtil.formatYYYYMMDD(time);
					nextParentData(date);
                    viewSwitcher.showNext();
                    bindChart(TYPE_PARENT_DAY);
				}
				break;
			case TYPE_CHILD_WEEK:
				 if(cur_date == 0){
						cur_date = System.currentTimeMillis();
				 }
				 sel_index--;
			     long milliTime = 0;
			     // Leaving page 0 goes back cur_week + 21 days. Example on a Wednesday (cur_week
			     // 3): 24 days back is the Sunday ending the fourth week before this one, so the
			     // new page covers the four full weeks just older than page 0's three full weeks
			     // and partial week.
			     if(sel_index == -1){
			   	     milliTime = cur_date - LONG_ONE_DAY_TIME * (cur_week+21);
			   	 }else{
			   		// Further pages move a whole four-week block back.
			   		milliTime = cur_date - LONG_ONE_DAY_TIME * 7 *4;
			     }
				 if(DateUtil.isBig(milliTime, UserState.getPlanTime(bid, plan_id, this))){
					break;
				 }else{
					cur_date = milliTime;
					
					nextChildWeekData(milliTime, true);
					viewSwitcher.showNext();
					bindChart(TYPE_CHILD_WEEK);
				 }
				break;
			case TYPE_PARENT_WEEK:
				 if(cur_date == 0){
						cur_date = System.currentTimeMillis();
				 }
				 // One week back; the loaded week is the Monday-to-Sunday week holding the new
				 // cur_date.
				 milliTime = cur_date - LONG_ONE_DAY_TIME * 7;
				 if(DateUtil.isBig(milliTime, UserState.getPlanTime(bid, plan_id, this))){
						break;
				 }else{
					cur_date = milliTime;
					nextParentWeekData(milliTime);
					viewSwitcher.showNext();
					bindChart(TYPE_PARENT_WEEK);
				 }
			break;
			default:
				break;
			}	
        }
		return false;
	}
	/**
	 * The remaining gesture callbacks do nothing; onDown and onFling alone drive this screen.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	} 
	
	// data upload
	class SubmitChildDataTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			return new NetProtocol(ActionRecordDetailActivity.this).childInput(childRecords);
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Same as SubmitChildDataTask for parentRecords through parentInput.
	 */
	class SubmitParentDataTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			return new NetProtocol(ActionRecordDetailActivity.this).parentInput(parentRecords);
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
}
