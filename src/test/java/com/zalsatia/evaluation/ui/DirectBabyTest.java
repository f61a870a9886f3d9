/*
 * Covers the screen that gives a report, made by a signed-out device's temporary user, to a baby
 * after a later sign-in. testTakenSignedOut registers the temporary user, posts one level-2 result
 * and returns its report id. signInAgain then logs in through LoginActivity and returns the Intent
 * that starts DirectBabyActivity with that id under reportIds. The tests choose an existing baby,
 * create a new one from that screen, or back out, and then check ReportDaoImpl, the current baby
 * in UserState, and the broadcast or toast that follows.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.entity.score.Level1Item;
import com.zalsatia.evaluation.utils.UserState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectBabyTest extends AppTestSupport {

	@Test
	public void reportsMadeBeforeSigningInGoToTheChosenBaby() throws Exception {
		signedIn("13800000003");
		NetProtocol np = new NetProtocol(app);
		assertTrue(np.createBaby("大宝", 1300000000L, 1, null, ""));
		assertTrue(np.createBaby("二宝", 1400000000L, 2, null, ""));
		// Index 1 is the second baby, which is later chosen by clicking its row.
		long chosen = new BabyDaoImpl(app).getBabysByUid(uid).get(1).getId();
		// Clearing the state signs the user out, so the test below is taken as a temporary user.
		UserState.cleanState(app);
		int rid = testTakenSignedOut("device-1");
		Intent intent = signInAgain("13800000003");
		// Only one report was made, so reportIds holds just its id, as a string.
		assertEquals(String.valueOf(rid), intent.getStringExtra("reportIds"));
		DirectBabyActivity activity = open(DirectBabyActivity.class, intent);
		ListView list = (ListView) activity.findViewById(R.id.lv_direct_baby);
		// The row is built from the adapter and its inner layout is clicked to choose that baby
		// before confirming.
		list.getAdapter().getView(1, null, list).findViewById(R.id.rl_direct_baby).performClick();
		activity.findViewById(R.id.ib_confirm).performClick();
		until(activity::isFinishing);

		assertEquals(Long.valueOf(chosen), UserState.getCurBabyId(app));
		List<ReportLevel1> reports = new ReportDaoImpl(app).findAllReports(chosen);
		assertEquals(1, reports.size());
		assertEquals(rid, reports.get(0).result_id);
		// The last broadcast sent carries the direct-baby action.
		assertEquals("com.zalsatia.evaluation.directbaby", shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	/** Signed out, the device's temporary user takes a test; its report's id. */
	private int testTakenSignedOut(String device) {
		NetProtocol np = new NetProtocol(app);
		assertTrue(np.tmpRegister(device, 1, 1300000000L));
		Level1Item answers = new Level1Item();
		answers.level2Item = new HashMap<>();
		// Group 11's answers are 5 for question 111 and 4 for question 112, held in a mutable
		// HashMap copy of the immutable Map.of result.
		answers.level2Item.put(11, new HashMap<>(Map.of(111, 5, 112, 4)));
		// The temporary user and baby ids are read from UserState after tmpRegister; a positive
		// return value is the new report's id.
		int rid = np.tmpPostLevel2(11, UserState.getTmp_uId(app), UserState.getTmp_bId(app), answers);
		assertTrue(rid > 0);
		return rid;
	}

	/** A sign-in after that test: the screen that asks whose the test's report is. */
	private Intent signInAgain(String mobile) throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		logIn(login, mobile, "abc123");
		// The login screen finishes and starts DirectBabyActivity because a report made while
		// signed out is waiting.
		until(login::isFinishing);
		return started(login, DirectBabyActivity.class);
	}

	/** A test taken signed out, then a sign-in as a user with no baby. */
	private Intent reportOfAUserWithNoBaby() throws Exception {
		// This user is registered but never given a baby, so the direct-baby screen has no row to
		// choose.
		registered("13800000005", "abc123");
		testTakenSignedOut("device-2");
		return signInAgain("13800000005");
	}

	@Test
	public void userWithNoBabyCreatesOneForTheReport() throws Exception {
		DirectBabyActivity direct = open(DirectBabyActivity.class, reportOfAUserWithNoBaby());
		click(direct, R.id.btn_create_baby);
		BabyEditActivity form = next(direct, BabyEditActivity.class);
		// The baby form needs a name and a birthday before it is completed.
		type(form, R.id.et_user_name, "小明");
		pickDate(form, R.id.right_tv_birthday, 2012, 4, 20);
		click(form, R.id.btn_complete);
		until(form::isFinishing);
		// the form closes once the report is the new baby's
		assertEquals(app.getString(R.string.direct_baby_success), toast());
		// The current baby is now the newly created one, and it holds the single report.
		assertEquals(1, new ReportDaoImpl(app).findAllReports(UserState.getCurBabyId(app)).size());
	}

	@Test
	public void userWithNoBabyDiscardsTheReport() throws Exception {
		DirectBabyActivity direct = open(DirectBabyActivity.class, reportOfAUserWithNoBaby());
		click(direct, R.id.ib_confirm); // no baby to choose: the direction fails, the screen stays
		until(() -> app.getString(R.string.direct_baby_fail).equals(toast()));
		direct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back raises a confirmation dialog; confirming it leaves for the main screen without
		// assigning the report.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(direct, DefaultActivity.class);
		// No baby exists, so none becomes current.
		assertEquals(null, UserState.getCurBabyId(app));
	}
}
