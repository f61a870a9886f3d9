package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectBabyTest extends AppTestSupport {

	@Test
	public void reportsMadeBeforeSigningInGoToTheChosenBaby() throws Exception {
		signedIn("13800000003");
		NetProtocol np = new NetProtocol(app);
		assertTrue(np.createBaby("大宝", 1300000000L, 1, null, ""));
		assertTrue(np.createBaby("二宝", 1400000000L, 2, null, ""));
		long chosen = new BabyDaoImpl(app).getBabysByUid(uid).get(1).getId();
		UserState.cleanState(app);
		// signed out, the device's temporary user takes a test
		assertTrue(np.tmpRegister("device-1", 1, 1300000000L));
		Level1Item answers = new Level1Item();
		HashMap<Integer, Integer> sums = new HashMap<>();
		sums.put(111, 5);
		sums.put(112, 4);
		answers.level2Item = new HashMap<>();
		answers.level2Item.put(11, sums);
		int rid = np.tmpPostLevel2(11, UserState.getTmp_uId(app), UserState.getTmp_bId(app), answers);
		assertTrue(rid > 0);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class)).setup().get();
		logIn(login, "13800000003", "abc123");
		until(login::isFinishing);
		Intent intent = started(login, DirectBabyActivity.class);
		assertEquals(String.valueOf(rid), intent.getStringExtra("reportIds"));
		DirectBabyActivity activity = open(DirectBabyActivity.class, intent);
		ListView list = (ListView) activity.findViewById(R.id.lv_direct_baby);
		list.getAdapter().getView(1, null, list).findViewById(R.id.rl_direct_baby).performClick();
		activity.findViewById(R.id.ib_confirm).performClick();
		until(activity::isFinishing);

		assertEquals(Long.valueOf(chosen), UserState.getCurBabyId(app));
		List<ReportLevel1> reports = new ReportDaoImpl(app).findAllReports(chosen);
		assertEquals(1, reports.size());
		assertEquals(rid, reports.get(0).result_id);
		assertEquals("com.zalsatia.evaluation.directbaby", shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}
}
