package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
public class DirectBabyTest extends BabyTestSupport {

	@Test
	public void reportsMadeBeforeSigningInGoToTheChosenBaby() throws Exception {
		signUp("13800000003");
		NetProtocol np = new NetProtocol(context);
		assertTrue(np.createBaby("大宝", 1300000000L, 1, null, ""));
		assertTrue(np.createBaby("二宝", 1400000000L, 2, null, ""));
		long chosen = new BabyDaoImpl(context).getBabysByUid(uid).get(1).getId();
		UserState.cleanState(context);
		// signed out, the device's temporary user takes a test
		assertTrue(np.tmpRegister("device-1", 1, 1300000000L));
		Level1Item answers = new Level1Item();
		HashMap<Integer, Integer> sums = new HashMap<>();
		sums.put(111, 5);
		sums.put(112, 4);
		answers.level2Item = new HashMap<>();
		answers.level2Item.put(11, sums);
		int rid = np.tmpPostLevel2(11, UserState.getTmp_uId(context), UserState.getTmp_bId(context), answers);
		assertTrue(rid > 0);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(context, LoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.et_login_name)).setText("13800000003");
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(String.valueOf(rid), intent.getStringExtra("reportIds"));
		DirectBabyActivity activity = Robolectric.buildActivity(DirectBabyActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_direct_baby);
		list.getAdapter().getView(1, null, list).findViewById(R.id.rl_direct_baby).performClick();
		activity.findViewById(R.id.ib_confirm).performClick();
		waitFor(activity::isFinishing);

		assertEquals(Long.valueOf(chosen), UserState.getCurBabyId(context));
		List<ReportLevel1> reports = new ReportDaoImpl(context).findAllReports(chosen);
		assertEquals(1, reports.size());
		assertEquals(rid, reports.get(0).result_id);
		assertEquals("com.zalsatia.evaluation.directbaby", shadowOf(context).getBroadcastIntents()
				.get(shadowOf(context).getBroadcastIntents().size() - 1).getAction());
	}
}
