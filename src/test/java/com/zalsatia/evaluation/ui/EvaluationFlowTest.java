/*
 * Runs the app's evaluation screens under Robolectric against an EvaluationServer on a free port,
 * reached through a recorder HttpServer bound to the app's proxy port PORT. The recorder logs each
 * request into posts as its last path segment, a question mark and its body, then forwards it to
 * the server and relays the answer. A path that ends with the call named in refused gets a failure
 * body from the recorder instead. signedOut resets the app state, the log and refused before every
 * test, and the step helpers lower down walk the user's screens for each test.
 */
package com.zalsatia.evaluation.ui;

import static com.zalsatia.evaluation.AppTestSupport.CATALOGUE;
import static com.zalsatia.evaluation.AppTestSupport.PORT;
import static com.zalsatia.evaluation.AppTestSupport.freshState;
import static com.zalsatia.evaluation.AppTestSupport.mainScreen;
import static com.zalsatia.evaluation.AppTestSupport.next;
import static com.zalsatia.evaluation.AppTestSupport.signUp;
import static com.zalsatia.evaluation.AppTestSupport.text;
import static com.zalsatia.evaluation.AppTestSupport.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ScoreRecordDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.ui.widget.LineChartView;
import com.zalsatia.evaluation.utils.UserState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evaluationserver.EvaluationServer;

/**
 * The evaluation as a user takes it: main screen → a level-2 test's start screen → questions →
 * finish screen → report; the report list. Against the server replacement, through a recorder
 * on the app's proxy port that keeps the forms the app posts.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationFlowTest {
	private static EvaluationServer server;
	private static HttpServer recorder;
	/**
	 * The list is synchronized because the recorder's handler adds entries from its own thread
	 * while tests read them.
	 */
	private static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * This static counter gives each signedInWithBaby call its own mobile number during the
	 * class's run.
	 */
	private static int mobiles = 0;
	/** the call the recorder answers with a failure itself ("登录已失效"), if any */
	private static volatile String refused;
	/**
	 * The Robolectric application used by NetProtocol and the DAOs.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a free port for the server; the
		// recorder instead takes PORT, where the app sends its requests.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new EvaluationServer(CATALOGUE).start(port);
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		recorder.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			// For example, a POST to a path ending in /tmp_post with body a=1 is logged as
			// tmp_post?a=1; tests match entries with startsWith and read their fields with form.
			posts.add(path.substring(path.lastIndexOf('/') + 1) + "?" + new String(body, UTF_8));
			// This check runs before forwarding, so a refused call never reaches the server.
			if (path.endsWith("/" + refused)) {
				byte[] no = "{\"f\":0,\"m\":\"103\"}".getBytes(UTF_8);
				ex.sendResponseHeaders(200, no.length);
				ex.getResponseBody().write(no);
				ex.close();
				return;
			}
			HttpURLConnection to = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
					.openConnection(Proxy.NO_PROXY);
			to.setRequestMethod(ex.getRequestMethod());
			// The content type and the body are copied only when the app sent a body.
			if (body.length > 0) {
				to.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				to.setDoOutput(true);
				to.getOutputStream().write(body);
			}
			byte[] answer = to.getInputStream().readAllBytes();
			// The server's status code and body are passed back to the app unchanged.
			ex.sendResponseHeaders(to.getResponseCode(), answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		recorder.start();
	}

	@AfterClass
	public static void stopServer() {
		recorder.stop(0);
		server.stop();
	}

	@Before
	public void signedOut() throws Exception {
		freshState();
		posts.clear();
		// Clearing refused means the recorder forwards every call until a test names one.
		refused = null;
	}

	@Test
	public void levelTwoTestAnsweredAndSubmittedShowsItsReport() {
		temporaryUser();
		ReportLevel2Activity report = submit(answerTest(mainScreen(), 0, 1));
		assertEquals("情绪状态报告", text(report, R.id.tv_default_title));
		// A temporary user's level-2 result is uploaded as tmp_post.
		assertTrue(posts.get(posts.size() - 1).startsWith("tmp_post?"));
		// every answer "有时" (15 points): 2 questions a dimension, scaled by 60
		ViewGroup rows = report.findViewById(R.id.layout_level3_percent);
		assertEquals(3, rows.getChildCount());
		assertEquals("1. 抑郁-开心维度", text(rows.getChildAt(0), R.id.tv_level3_title));
		assertEquals("50%", text(rows.getChildAt(0), R.id.tv_level3_percent));
		assertEquals("3. 易怒-宽容维度", text(rows.getChildAt(2), R.id.tv_level3_title));
	}

	/** A baby five days (and an hour) old reads "5天" on the report. */
	@Test
	public void reportShowsTheAgeOfAFewDaysOldBaby() {
		long now = System.currentTimeMillis() / 1000;
		// The birthday is given in seconds: now minus 5 * 86400 + 3600, which is five days and an
		// hour.
		assertTrue(new NetProtocol(ctx).tmpRegister("device", 1, now - 5 * 86400 - 3600));
		assertEquals("5天", text(submit(answerTest(mainScreen(), 0, 1)), R.id.tv_baby_age));
	}

	@Test
	public void testLeftHalfDoneIsContinued() {
		temporaryUser();
		StartContentActivity start = openTest(mainScreen(), 0);
		start.findViewById(R.id.btn_start_test).performClick();
		ContentActivity content = next(start, ContentActivity.class);
		// Two questions are answered with option 1, and then the question screen's main-screen
		// icon leaves the test unfinished.
		answer(content, 1, 2);
		content.findViewById(R.id.iv_start_content_main).performClick();

		start = openTest(mainScreen(content), 0);
		Button left = start.findViewById(R.id.btn_left_button);
		// Because answers are stored for this test, the start screen's left button reads 继续测评.
		assertEquals("继续测评", left.getText().toString());
		left.performClick();
		content = next(start, ContentActivity.class);
		// A count of 0 taps nothing and only waits for the options; the progress then shows 3/6,
		// the question after the two already answered.
		answer(content, 1, 0);
		assertEquals("3/6", text(content, R.id.tv_progress));
		// Four more taps are allowed, but the helper stops once all six questions are answered and
		// the finish screen is started; six score records are then stored for the current baby
		// under 1 and 11.
		answer(content, 1, 4);
		assertEquals("6/6", text(next(content, FinishContentActivity.class), R.id.tv_progress));
		assertEquals(6, new ScoreRecordDaoImpl(ctx)
				.findScoreRecordById(UserState.getCurBabyId(ctx), 1, 11).size());
	}

	/** Three questions answered, the progress bar dragged back to question 1 opens question 1. */
	@Test
	public void progressBarDraggedBackOpensTheChosenQuestion() {
		temporaryUser();
		StartContentActivity start = openTest(mainScreen(), 0);
		start.findViewById(R.id.btn_start_test).performClick();
		ContentActivity content = next(start, ContentActivity.class);
		answer(content, 1, 3);
		SeekBar bar = content.findViewById(R.id.sb_content_progress);
		// The listener is called directly with fromUser true, as a drag would call it, and idling
		// the main looper runs whatever the listener posted.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/6", text(content, R.id.tv_progress));
	}

	/** Every test of the group answered with the best options: the level-1 report's dimension
	 * chart holds the eight dimensions' full sums, and every dimension bar is full. */
	@Test
	public void levelOneReportAfterAllLevelTwoTestsOfAGroup() {
		signedInWithBaby();
		// All three tests of the first group are answered with option 2 and submitted.
		for (int test = 0; test < 3; test++) {
			submit(answerTest(mainScreen(), test, 2));
		}
		// three level-2 results, then the level-1 result
		assertEquals(4, posts.stream().filter(p -> p.startsWith("post?")).count());
		ReportResultListActivity list = reportList(mainScreen());
		ListView rows = list.findViewById(R.id.lv_report_list);
		assertEquals(4, rows.getAdapter().getCount());
		// Each row is built fresh from the adapter, and only the one titled 社会情绪报告 is clicked.
		for (int i = 0; i < 4; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (text(row, R.id.tv_item_report_title).equals("社会情绪报告")) {
				rows.performItemClick(row, i, i);
			}
		}
		ReportLevel1Activity report = next(list, ReportLevel1Activity.class);
		until(() -> text(report, R.id.tv_default_title).length() > 0);
		assertEquals("社会情绪报告", text(report, R.id.tv_default_title));
		ViewGroup parts = report.findViewById(R.id.layout_level2_report);
		// each level-2 part is followed by a separator line
		assertEquals(6, parts.getChildCount());
		assertEquals("情绪状态", text(parts.getChildAt(0), R.id.tv_group_title));
		assertEquals("社会交往", text(parts.getChildAt(2), R.id.tv_group_title));
		assertEquals("2.1 孤僻-合群维度", text(parts.getChildAt(2), R.id.tv_level3_title));
		assertEquals("自我管理", text(parts.getChildAt(4), R.id.tv_group_title));
		// the bars, part by part, name the chart's eight dimensions in its order
		List<String> bars = new ArrayList<>();
		// Every second child is a separator, so the loop steps by two.
		for (int i = 0; i < parts.getChildCount(); i += 2) {
			ViewGroup part = parts.getChildAt(i).findViewById(R.id.layout_level3_percent);
			for (int j = 0; j < part.getChildCount(); j++) {
				assertEquals("100%", text(part.getChildAt(j), R.id.tv_level3_percent));
				bars.add(text(part.getChildAt(j), R.id.tv_level3_title)
						.replaceAll("^\\S+ |维度$", "").replace('-', ';'));
			}
		}
		LineChartView dimensions = report.findViewById(R.id.linechartView);
		assertEquals(Arrays.asList(dimensions.gethValue()), bars);
		assertEquals(8, dimensions.getChartData().length);
		for (int[] sums : dimensions.getChartData()) {
			// With every answer at the best option, the first sum of each of the eight dimensions
			// is 60.
			assertEquals(60, sums[0]);
		}
	}

	@Test
	public void reportIsDeletedFromTheList() {
		temporaryUser();
		submit(answerTest(mainScreen(), 0, 2));
		ReportResultListActivity list = reportList(mainScreen());
		ListView rows = list.findViewById(R.id.lv_report_list);
		assertEquals(1, rows.getAdapter().getCount());
		// The header delete icon switches the list into delete mode, which shows each row's delete
		// layout.
		list.findViewById(R.id.iv_delete_report).performClick();
		View row = rows.getAdapter().getView(0, null, rows);
		View delete = row.findViewById(R.id.layout_delete_report);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// With no reports left, the placeholder shows and the list is hidden; locally no report
		// remains, and del_report was the last call sent.
		until(() -> list.findViewById(R.id.tv_no_report).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, rows.getVisibility());
		assertEquals(0, new ReportDaoImpl(ctx).findAllReports(UserState.getCurBabyId(ctx)).size());
		assertTrue(posts.get(posts.size() - 1).startsWith("del_report?"));
	}

	/** A test whose report was deleted, while another report remains, opens with its tip. */
	@Test
	public void testWhoseReportWasDeletedOpensWithItsTip() {
		temporaryUser();
		submit(answerTest(mainScreen(), 0, 2));
		submit(answerTest(mainScreen(), 1, 2));
		ReportResultListActivity list = reportList(mainScreen());
		ListView rows = list.findViewById(R.id.lv_report_list);
		list.findViewById(R.id.iv_delete_report).performClick();
		// newest first: the first test's report is the second row
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_delete_report).performClick();
		until(() -> rows.getAdapter().getCount() == 1);
		StartContentActivity start = openTest(mainScreen(), 0);
		assertEquals("情绪状态：已完成测评，可以查看报告，也可以重新测评。",
				text(start, R.id.tv_tip_message));
	}

	/**
	 * The last test of the group is left on its finish screen and submitted from its start
	 * screen: the level-1 rows sent then hold each level-2 group's own level-3 sums.
	 */
	@Test
	public void levelOneRowsFromTheStartScreenKeepEachGroupsOwnSums() throws Exception {
		temporaryUser();
		submit(answerTest(mainScreen(), 0, 2));
		submit(answerTest(mainScreen(), 1, 1));
		// The third test, answered with option 0, is left on its finish screen without being
		// submitted.
		FinishContentActivity finish = answerTest(mainScreen(), 2, 0);
		finish.findViewById(R.id.iv_start_content_main).performClick();
		StartContentActivity start = openTest(mainScreen(finish), 2);
		Button submit = start.findViewById(R.id.btn_left_button);
		// Because that test is fully answered but unsubmitted, its start screen's left button
		// reads 提交测评.
		assertEquals("提交测评", submit.getText().toString());
		submit.performClick();
		report(next(start, ReportLevel2Activity.class));

		// The level-1 upload is the last post, sent after this test's level-2 upload.
		String level1 = posts.get(posts.size() - 1);
		assertTrue(level1.startsWith("tmp_post?"));
		// The rows field is URL-decoded from the logged form and parsed as JSON.
		JSONObject rows = new JSONObject(form(level1, "rows"));
		assertEquals(1, rows.getInt("group_id"));
		JSONArray second = rows.getJSONArray("second");
		assertEquals(3, second.length());
		for (int i = 0; i < 3; i++) {
			JSONObject part = second.getJSONObject(i);
			int g2 = part.getInt("group_id");
			// "经常" (30) for the 6 questions of 11, "有时" (15) for those of 12, "很少" (0) for 13
			assertEquals(g2 == 11 ? 180 : g2 == 12 ? 90 : 0, part.getInt("sum"));
			JSONArray children = part.getJSONArray("children");
			// Group 13 has two level-3 children and the other groups have three; a child's
			// group_id divided by 10 gives its level-2 group, for example 131 / 10 = 13.
			assertEquals(g2 == 13 ? 2 : 3, children.length());
			for (int j = 0; j < children.length(); j++) {
				assertEquals(g2, children.getJSONObject(j).getInt("group_id") / 10);
			}
		}
	}

	/** A level-2 upload the server refuses, from the finish screen and again from the start
	 * screen, leaves each screen usable: its loading dialog goes. */
	@Test
	public void refusedTemporaryUploadDismissesTheLoadingDialog() {
		temporaryUser();
		refusedUploads("tmp_post");
	}

	@Test
	public void refusedUploadOfASignedInUserDismissesTheLoadingDialog() {
		signedInWithBaby();
		refusedUploads("post");
	}

	// ------------------------------------------------------------------ the user's steps

	private void refusedUploads(String call) {
		// This is set before any upload, so the recorder answers this call itself with a failure.
		refused = call;
		FinishContentActivity finish = answerTest(mainScreen(), 0, 1);
		finish.findViewById(R.id.btn_submit_report).performClick();
		// First the upload from the finish screen is refused, then the one from the start screen's
		// left button.
		dismissed();
		finish.findViewById(R.id.iv_start_content_main).performClick();
		StartContentActivity start = openTest(mainScreen(finish), 0);
		start.findViewById(R.id.btn_left_button).performClick();
		dismissed();
	}

	private static void dismissed() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog must be showing right after the click and must close once the refused
		// answer has been handled.
		assertTrue(loading.isShowing());
		until(() -> !loading.isShowing());
	}

	private void temporaryUser() {
		assertTrue(new NetProtocol(ctx).tmpRegister("device", 1, 1300000000L));
	}

	/** Registered and signed in, with a baby made current, as after sign-in and "+". */
	private void signedInWithBaby() {
		NetProtocol net = new NetProtocol(ctx);
		// The first call in a run gives 13912345001; the counter is static, so the numbers stay
		// distinct across the tests of the class.
		String mobile = "1391234" + (5000 + ++mobiles);
		// The user is registered on the server, signed in, given a baby, and synced so that the
		// baby is stored locally.
		signUp(server, mobile, "abc123");
		assertTrue(net.signin(mobile, "abc123"));
		assertTrue(net.createBaby("乐乐", 1300000000L, 1, null, ""));
		assertTrue(net.syncUserInfo());
	}

	/** Taps level-2 group `child` of the first level-1 group on the main screen. */
	private StartContentActivity openTest(DefaultActivity main, int child) {
		ExpandableListView groups = main.findViewById(R.id.lv_main_group);
		groups.expandGroup(0);
		// The packed child position is turned into the flat position that the ListView row click
		// expects.
		tap(groups, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)));
		StartContentActivity start = next(main, StartContentActivity.class);
		// The start button becomes visible only once the screen has loaded, so waiting for it
		// keeps taps from landing early.
		until(() -> start.findViewById(R.id.btn_start_test).getVisibility() == View.VISIBLE);
		return start;
	}

	/** Main screen → start screen → every question answered with option `option` → finish screen. */
	private FinishContentActivity answerTest(DefaultActivity main, int child, int option) {
		StartContentActivity start = openTest(main, child);
		start.findViewById(R.id.btn_start_test).performClick();
		ContentActivity content = next(start, ContentActivity.class);
		// The count of 99 exceeds any test's questions, so answering stops only when the finish
		// screen starts.
		answer(content, option, 99);
		FinishContentActivity finish = next(content, FinishContentActivity.class);
		// The progress text is filled only once the finish screen has loaded.
		until(() -> text(finish, R.id.tv_progress).length() > 0);
		return finish;
	}

	/** Answers up to `count` questions, stopping at the finish screen. */
	private static void answer(ContentActivity content, int option, int count) {
		ListView options = content.findViewById(R.id.lv_content_value);
		until(() -> options.getAdapter() != null);
		// The loop stops as soon as the question screen has started another activity, so no taps
		// land after the last question.
		for (int i = 0; i < count && shadowOf(content).peekNextStartedActivity() == null; i++) {
			tap(options, option);
		}
	}

	private static ReportLevel2Activity submit(FinishContentActivity finish) {
		finish.findViewById(R.id.btn_submit_report).performClick();
		return report(next(finish, ReportLevel2Activity.class));
	}

	private static ReportLevel2Activity report(ReportLevel2Activity report) {
		until(() -> text(report, R.id.tv_default_title).length() > 0);
		return report;
	}

	/** The main screen's "report" row (after the level-1 group) opens the list. */
	private static ReportResultListActivity reportList(DefaultActivity main) {
		ExpandableListView groups = main.findViewById(R.id.lv_main_group);
		tap(groups, groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
		ReportResultListActivity list = next(main, ReportResultListActivity.class);
		until(() -> ((ListView) list.findViewById(R.id.lv_report_list)).getAdapter() != null);
		return list;
	}

	// ------------------------------------------------------------------ harness

	private static void tap(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Each tap passes the adapter's item id, then idles the main looper so that anything the
		// click posted runs before the caller continues.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String form(String post, String key) throws Exception {
		// The method reads a log entry past its question mark and URL-decodes the value of the
		// first pair that starts with key=; for example, form("post?a=1&rows=%7B%7D", "rows")
		// gives {}, and a missing key fails the test.
		for (String pair : post.substring(post.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(key + "=")) {
				return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
			}
		}
		throw new AssertionError("no " + key + " in " + post);
	}
}
