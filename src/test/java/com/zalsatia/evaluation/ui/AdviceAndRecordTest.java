/*
 * UI tests of the advice screens and the action-record screens, run without a server. storeReport
 * passes JSON shaped like the server's answers to UpdateAndDownloadDaoImpl, which leaves a user, a
 * baby and a level-1 result with plans 1 and 5 in the database and in UserState. Each test then
 * builds activities with Robolectric, uses `until` to wait for asynchronous loads to fill adapters
 * or views, clicks rows and reads the next started intent, and reopens screens to see saved state.
 * Every test uses its own uid and bid so their rows stay apart. The drag and swipe helpers fake
 * gestures by calling the seek-bar listener and onFling directly.
 */
package com.zalsatia.evaluation.ui;

import static com.zalsatia.evaluation.AppTestSupport.clickRow;
import static com.zalsatia.evaluation.AppTestSupport.freshState;
import static com.zalsatia.evaluation.AppTestSupport.mainScreen;
import static com.zalsatia.evaluation.AppTestSupport.next;
import static com.zalsatia.evaluation.AppTestSupport.open;
import static com.zalsatia.evaluation.AppTestSupport.started;
import static com.zalsatia.evaluation.AppTestSupport.text;
import static com.zalsatia.evaluation.AppTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.RecordHistoryDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UpdateAndDownloadDaoImpl;
import com.zalsatia.evaluation.service.EvaluationService;
import com.zalsatia.evaluation.ui.widget.ActionRecordView;
import com.zalsatia.evaluation.ui.widget.AdviceIconView;
import com.zalsatia.evaluation.utils.UserState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A report's advice, and a plan's action records with their charts. */
@RunWith(RobolectricTestRunner.class)
public class AdviceAndRecordTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A signed-in user with a baby (sync_user_info) and a level-1 result with plans 1 (a) and
	 * 5 (b) (post), stored as the app stores the server's answers. Each test takes its own user,
	 * so that its database is its own.
	 */
	static void storeReport(Context context, long uid, long bid) throws Exception {
		// UserState is set before anything is stored, so the screens opened later read this user
		// and this baby.
		UserState.setUserId(uid, context);
		UserState.setCurBabyId(bid, context);
		UpdateAndDownloadDaoImpl dao = new UpdateAndDownloadDaoImpl(context);
		dao.syncUserInfo(new JSONObject("{\"user\":[{\"uid\":" + uid + ",\"name\":\"妈妈\",\"path\":\"/upload/\"}],"
				+ "\"baby\":[{\"bid\":" + bid + ",\"uid\":" + uid + ",\"name\":\"小明\",\"gender\":1,\"avatar\":\"\",\"permission\":1}]}"));
		// The plan types a and b are the ones that show up as the header icons "A" and "B".
		dao.jsonSubmitData(1, bid, new JSONObject("{\"result_id\":500,\"level\":1,\"created\":1400000000,"
				+ "\"plans\":[{\"plan_id\":1,\"type\":\"a\"},{\"plan_id\":5,\"type\":\"b\"}]}"));
	}

	@Test
	public void reportAdviceListsItsPlansAndOpensOneWithItsStepsAndFunctions() throws Exception {
		storeReport(context, 801L, 901L);
		Intent intent = new Intent(context, AdviceMainActivity.class)
				.putExtra("rid", 500).putExtra("report_date", "2014-05-13");
		AdviceMainActivity main = Robolectric.buildActivity(AdviceMainActivity.class, intent).setup().get();
		ListView list = main.findViewById(R.id.lv_advice_main);
		// The adapter is attached once the data has loaded, so the test polls for it instead of
		// reading it straight away.
		until(() -> list.getAdapter() != null);

		assertEquals("以下方案依据2014-05-13的评测报告制定", text(main.getWindow().getDecorView(), R.id.tv_advice_tip_mess));
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("小明的专家建议", text(header, R.id.tv_baby_info));
		assertArrayEquals(new String[] { "A", "B" }, ((AdviceIconView) header.findViewById(R.id.adviceIcon)).getText());
		// Three rows are the header plus the two plans: row 1 is plan 1 and row 2 is plan 5.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("淡定方案", text(list.getAdapter().getView(2, null, list), R.id.tv_item_report_title));

		list.getAdapter().getView(1, null, list).performClick();
		Intent next = started(main, AdviceDetailActivity.class);
		assertEquals(1, next.getIntExtra("plan_id", 0));

		AdviceDetailActivity detail = open(AdviceDetailActivity.class, next);
		LinearLayout steps = detail.findViewById(R.id.layout_class);
		// The steps are added to the layout asynchronously, so the test waits for the first child
		// view.
		until(() -> steps.getChildCount() > 0);
		assertEquals("什么是抑郁？", text(detail.getWindow().getDecorView(), R.id.tv_advice_what));
		assertEquals("快乐方案：家长这样做", text(steps, R.id.tv_item_name));
		View sub = steps.findViewById(R.id.layout_sub_class_type);
		// A step's sub-layout stays hidden until its title is tapped, and the tap toggles it to
		// visible.
		assertEquals(View.GONE, sub.getVisibility());
		steps.findViewById(R.id.layout_advice_title).performClick();
		assertEquals(View.VISIBLE, sub.getVisibility());
		ViewGroup functions = sub.findViewById(R.id.ll_functions);
		assertEquals(2, functions.getChildCount());
		assertEquals("1. 积极回应", text(functions.getChildAt(0), R.id.tv_intervene_1_title));
	}

	/** storeReport's user and report, on a fresh device; the screen that the main screen's row
	 * `group` opens. */
	private <T extends Activity> T fromMainScreen(long uid, long bid, int group, Class<T> screen) throws Exception {
		freshState();
		storeReport(context, uid, bid);
		DefaultActivity main = mainScreen();
		// Rows are addressed by the packed position ExpandableListView uses for a group. Row 1
		// leads to the report list and row 3 to the action records.
		clickRow(main.findViewById(R.id.lv_main_group), ExpandableListView.getPackedPositionForGroup(group));
		return next(main, screen);
	}

	/** The report list shows the advice entry on a level-1 report with plans; it opens the advice. */
	@Test
	public void adviceEntryOfTheReportListOpensTheReportsAdvice() throws Exception {
		ReportResultListActivity reports = fromMainScreen(804L, 904L, 1, ReportResultListActivity.class);
		ListView list = reports.findViewById(R.id.lv_report_list);
		until(() -> list.getAdapter() != null);
		// Row 0 is result 500, a level-1 report that has plans, which is the case where the advice
		// entry is shown.
		View advice = list.getAdapter().getView(0, null, list).findViewById(R.id.layout_advice);
		assertEquals(View.VISIBLE, advice.getVisibility());
		advice.performClick();
		Intent intent = started(reports, AdviceMainActivity.class);
		assertEquals(500, intent.getIntExtra("rid", 0));
		ListView plans = open(AdviceMainActivity.class, intent).findViewById(R.id.lv_advice_main);
		until(() -> plans.getAdapter() != null);
		assertEquals(3, plans.getAdapter().getCount());
	}

	/** The main screen's action-record row opens the plans under way. */
	@Test
	public void actionRecordRowOfTheMainScreenOpensThePlans() throws Exception {
		ListView list = fromMainScreen(805L, 905L, 3, ActionRecordMainActivity.class)
				.findViewById(R.id.lv_advice_main);
		until(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
	}

	/**
	 * Every call builds a new ActionRecordMainActivity and waits for its adapter. The restart test
	 * reads the plan start times only after such an opening.
	 */
	private ListView openPlans() throws InterruptedException {
		ActionRecordMainActivity plans = Robolectric.buildActivity(ActionRecordMainActivity.class).setup().get();
		ListView list = plans.findViewById(R.id.lv_advice_main);
		until(() -> list.getAdapter() != null);
		return list;
	}

	/** A new result's plans restart the times of the plans not begun; a plan under way goes on. */
	@Test
	public void newResultRestartsThePlansNotBegunOnly() throws Exception {
		storeReport(context, 803L, 903L);
		openPlans();
		long planOneStart = UserState.getPlanTime(903L, 1, context);
		// The second plan's start lies in the future because it begins only after the first plan's
		// days have run.
		assertTrue(UserState.getPlanTime(903L, 5, context) > System.currentTimeMillis());
		// Recording plan 1 as opened makes it count as begun.
		new RecordHistoryDaoImpl(context).updateRecordHistory(1, 903L, 1); // plan 1 opened

		// Result 501 brings plans 1 and 7. The list then holds plans 1, 5 and 7, plan 1 keeps its
		// start time, and plan 5, not yet begun, is restarted at or before now.
		new UpdateAndDownloadDaoImpl(context).jsonSubmitData(2, 903L, new JSONObject("{\"result_id\":501,"
				+ "\"plans\":[{\"plan_id\":1,\"type\":\"a\"},{\"plan_id\":7,\"type\":\"c\"}]}"));
		assertEquals(3, openPlans().getAdapter().getCount());
		assertEquals(planOneStart, (long) UserState.getPlanTime(903L, 1, context));
		assertTrue(UserState.getPlanTime(903L, 5, context) <= System.currentTimeMillis());
	}

	/** Drags a count row's bar to progress and lets go, as a finger would. */
	private static void drag(View countRow, int progress) {
		SeekBar bar = countRow.findViewById(R.id.seekBar1);
		// setProgress alone is not a touch, so the listener is called in the order a finger
		// produces: start tracking, a change with fromUser true, then stop tracking.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void planRecordsAreSavedAndShownInItsCharts() throws Exception {
		storeReport(context, 802L, 902L);
		ListView list = openPlans();
		ActionRecordMainActivity plans = (ActionRecordMainActivity) list.getContext();
		assertEquals(2, list.getAdapter().getCount());
		// the second plan starts once the first has had its 30 days: a tap shows why
		View later = list.getAdapter().getView(1, null, list);
		later.performClick();
		assertEquals(View.VISIBLE, later.findViewById(R.id.layout_advice_explain).getVisibility());
		assertEquals(null, shadowOf(plans).getNextStartedActivity());

		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = started(plans, ActionRecordDetailActivity.class);
		// Plan 1's action ids arrive as one comma-separated string.
		assertEquals("1,3", intent.getStringExtra("action_id"));
		ActionRecordDetailActivity detail = open(ActionRecordDetailActivity.class, intent);
		until(() -> text(detail.getWindow().getDecorView(), R.id.tv_default_title).length() > 0);
		assertEquals("行动方案：快乐方案", text(detail.getWindow().getDecorView(), R.id.tv_default_title));

		// child tab: first action "对着镜子做笑脸" 6 times (40% of 15)
		((ViewGroup) detail.findViewById(R.id.layout_record_left_title)).getChildAt(0).performClick();
		ViewGroup childRows = detail.findViewById(R.id.layout_record_content);
		// Row 1 is the first action, and tapping it makes row 2 its count row.
		childRows.getChildAt(1).performClick();
		assertEquals("对着镜子做笑脸", text(childRows.getChildAt(1), R.id.tv_item_name));
		drag(childRows.getChildAt(2), 40);
		// parent tab: first function "积极回应" 3 times
		((ViewGroup) detail.findViewById(R.id.layout_record_right_title)).getChildAt(0).performClick();
		ViewGroup parentRows = detail.findViewById(R.id.layout_record_content2);
		parentRows.getChildAt(1).performClick();
		drag(parentRows.getChildAt(2), 20);
		// The save button sits in the last row, and saving starts EvaluationService.
		parentRows.getChildAt(parentRows.getChildCount() - 1).findViewById(R.id.btn_save).performClick();
		assertEquals(EvaluationService.class.getName(),
				shadowOf(detail).getNextStartedService().getComponent().getClassName());

		// opened again, the plan's charts show today's counts
		ActionRecordDetailActivity again = open(ActionRecordDetailActivity.class, intent);
		ActionRecordView chart = again.findViewById(R.id.arv_record_blow);
		// The "Today" label appears only after the reopened screen has loaded its records, so the
		// chart is read after it.
		until(() -> text(again.getWindow().getDecorView(), R.id.tv_main_top_time).equals("Today"));
		// Each chart value is a two-digit string: 6 for the first action, 0 for the second.
		assertArrayEquals(new String[] { "06", "00" }, chart.getCounts());
		// Plan 1 began today, so the day counter shows its first day.
		assertEquals("01", text(again.findViewById(R.id.layout_record_left_title), R.id.tv_day_number));
		ViewGroup menu = again.findViewById(R.id.layout_main_top_right);
		again.findViewById(R.id.iv_record_type).performClick();
		menu.getChildAt(2).performClick(); // parent, day
		assertArrayEquals(new String[] { "03", "00" }, chart.getCounts());
		menu.getChildAt(4).performClick(); // child, week: four weeks, this one last
		// Index 3 is the last of the four week columns, the current week, which holds today's 6.
		assertEquals("06", chart.getCounts()[3]);
	}

	/** A swipe of the chart from x to toX, as the page's gesture detector reports it. */
	private static void swipe(ActionRecordDetailActivity detail, float x, float toX) {
		// The two events are 100 ms apart at the same height. A finishing x larger than the
		// starting x is a swipe to the right, which moves the chart back in time.
		detail.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0), 1000, 0);
	}

	/** A tip names the plan of the row before, however the rows are bound; a type picked in the
	 * menu starts from now, whatever day or weeks the chart was swiped back to. */
	@Test
	public void planTipAndChartsAfterSwipingBackAndPickingAType() throws Exception {
		storeReport(context, 806L, 906L);
		ListView list = openPlans();
		// Binding row 1 twice checks that the tip still names the row before it when a row is
		// rebound.
		list.getAdapter().getView(1, null, list);
		View later = list.getAdapter().getView(1, null, list);
		assertEquals(context.getString(R.string.str_plan_tip, "快乐方案", "淡定方案"),
				text(later, R.id.tv_advice_explain_text));

		// 200 days in milliseconds puts the plan's start far enough back that swiping to earlier
		// days and weeks has somewhere to go.
		UserState.setPlanTime(906L, 1, System.currentTimeMillis() - 200 * 86400000L, context); // begun long ago
		list.getAdapter().getView(0, null, list).performClick();
		ActionRecordDetailActivity detail = open(ActionRecordDetailActivity.class,
				started((Activity) list.getContext(), ActionRecordDetailActivity.class));
		until(() -> text(detail.getWindow().getDecorView(), R.id.tv_default_title).length() > 0);
		((ViewGroup) detail.findViewById(R.id.layout_record_left_title)).getChildAt(0).performClick();
		drag(((ViewGroup) detail.findViewById(R.id.layout_record_content)).getChildAt(2), 40);
		ViewSwitcher pages = detail.findViewById(R.id.vs_record_date);
		ViewGroup menu = detail.findViewById(R.id.layout_main_top_right);

		swipe(detail, 100, 300); // yesterday
		// Picking child and day after a swipe to yesterday jumps back to today, which shows the 6
		// just dragged.
		menu.getChildAt(0).performClick(); // child, day: today again
		assertEquals("Today", text(detail, R.id.tv_main_top_time));
		assertArrayEquals(new String[] { "06", "00" },
				((ActionRecordView) ((ViewGroup) pages.getCurrentView()).getChildAt(0)).getCounts());

		menu.getChildAt(4).performClick(); // child, week
		swipe(detail, 100, 300); // the four weeks before
		// This is the label of the newest column after one swipe back from the current weeks.
		String newestBefore = text(detail, R.id.tv_main_top_time_4);
		menu.getChildAt(0).performClick();
		menu.getChildAt(4).performClick();
		swipe(detail, 100, 300);
		// Picking day and then week again, followed by one swipe, must give the same label, so the
		// week view restarts from now and not from the earlier swipe position.
		assertEquals(newestBefore, text(detail, R.id.tv_main_top_time_4));
	}
}
