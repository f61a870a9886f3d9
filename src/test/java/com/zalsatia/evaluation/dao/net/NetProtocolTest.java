/*
 * Drives NetProtocol calls end to end against a local EvaluationServer and checks each call's
 * return value together with what the app then holds in UserState and in the local DAOs. Each test
 * first signs up its own phone number with `signUp`, so users never collide between tests. A
 * server-side change reaches the local tables only through a later syncUserInfo, sync or syncStory
 * call, so every mutation is followed by one of these before a DAO is read. The catalogue test
 * replaces the shared `server` with a new instance in the middle of the test.
 */
package com.zalsatia.evaluation.dao.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ChildrenDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportPlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StoryDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.entity.score.Level1Item;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.UserState;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evaluationserver.EvaluationServer;

/** NetProtocol against the server replacement (stubs/), reached through the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class NetProtocolTest extends AppTestSupport {

	/**
	 * JUnit builds a new test instance for every test, so each test gets its own NetProtocol bound
	 * to the same `app`.
	 */
	private final NetProtocol net = new NetProtocol(app);

	@Test
	public void registerThenSignInAndAWrongPasswordIsToasted() {
		long uid = signUp(server, "13800000001", "secret");
		// The number was already put on the server by signUp, so registering it again is expected
		// to return false.
		assertFalse(net.register("13800000001", 2));
		// The stored user id is cleared first, so the check below proves that signin itself writes
		// the server's uid back.
		UserState.setUserId(0L, app);
		assertTrue(net.signin("13800000001", "secret"));
		assertEquals(Long.valueOf(uid), UserState.getUserId(app));
		assertEquals(UserState.OTHER_LOGIN, UserState.getStatus(app));

		// A failed sign-in returns false and also broadcasts a toast.
		assertFalse(net.signin("13800000001", "wrong"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The failed sign-in's broadcast is the newest one, so it is read from the end of the
		// list, past any earlier broadcasts.
		Intent toast = sent.get(sent.size() - 1);
		assertEquals(Constant.RECEIVER_TOAST, toast.getAction());
		assertEquals(app.getString(R.string.err_120), toast.getStringExtra("msg"));
	}

	@Test
	public void babyCreatedEditedAndDeletedReachesTheLocalDatabaseBySync() throws Exception {
		long uid = signUp(server, "13800000002", "secret");
		File icon = File.createTempFile("icon", ".jpg");
		Files.write(icon.toPath(), new byte[] { 1, 2, 3 });
		// On success, createBaby also makes the new baby the current one, which is where the id
		// below is read from.
		assertTrue(net.createBaby("小明", 1300000000L, 1, icon, "b1.jpg"));
		long bid = UserState.getCurBabyId(app);
		List<Baby> listed = net.getBabies();
		assertEquals(1, listed.size());
		assertEquals(Long.valueOf(bid), listed.get(0).getId());
		assertEquals("小明", listed.get(0).getName());
		// The user row exists locally only after syncUserInfo, which is why it runs before
		// UserDaoImpl is queried.
		assertTrue(net.syncUserInfo());
		User user = new UserDaoImpl(app).findUserById(uid);
		assertEquals(Long.valueOf(13800000002L), user.getTelNumber());
		// the avatar is served where the app downloads it from
		URL image = new URL(Constant.SERVER_ROOT + user.getPath() + "b1.jpg?u=" + uid + "&s="
				+ user.getSecurity());
		// The URL is built from SERVER_ROOT, the synced user path, the file name and the u and s
		// query values, and it is opened through the default proxy like the app's own downloads.
		// It must return exactly the three bytes that were uploaded.
		try (InputStream in = image.openStream()) {
			assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, in.readAllBytes()));
		}

		// A null icon edits the baby without sending a new picture, while the name "b1.jpg" is
		// kept.
		assertTrue(net.editBaby(bid, "小红", 1310000000L, 2, null, "b1.jpg"));
		assertTrue(net.syncUserInfo());
		Baby baby = new BabyDaoImpl(app).findBabyById(bid);
		assertEquals("小红", baby.getName());
		assertEquals(Integer.valueOf(2), baby.getGender());
		// The creator's permission for the baby, as synced, is 1.
		assertEquals(1, new UserDaoImpl(app).findUserById(uid, bid).getPermission());

		// After the delete and a sync, the local baby table must be empty again.
		assertTrue(net.deleteBaby(bid));
		assertTrue(net.syncUserInfo());
		assertTrue(new BabyDaoImpl(app).getAllBabies().isEmpty());
	}

	/** answers to the questions of level-2 group 11 (and 12 for the level-1 submit) */
	private static Level1Item answers(boolean both) {
		Level1Item item = new Level1Item();
		// Group 1 is the level-1 group, and 11 and 12 are the level-2 groups it contains. The maps
		// are copied into HashMaps because Map.of results are immutable, and the extra put below
		// would otherwise throw.
		item.group_id = 1;
		item.level2Item = new HashMap<>();
		item.level2Item.put(11, new HashMap<>(java.util.Map.of(111, 5, 112, 4)));
		item.eachContentScore = new HashMap<>(java.util.Map.of(1111, 3, 1112, 2, 1121, 4));
		if (both) {
			item.level2Item.put(12, new HashMap<>(java.util.Map.of(121, 6)));
			item.eachContentScore.put(1211, 6);
		}
		item.codeScore = new HashMap<>(java.util.Map.of("A", 15));
		return item;
	}

	@Test
	public void level2ThenLevel1PostStoreTheirReports() {
		signUp(server, "13800000003", "secret");
		assertTrue(net.createBaby("小明", 1300000000L, 1, null, ""));
		long bid = UserState.getCurBabyId(app);

		// For group 11, the stored level-2 score of 9 matches 5 + 4, the two answers given, and
		// the three content scores give the three child rows.
		int rid2 = net.submitLevel2Data(11, bid, answers(false));
		assertTrue(rid2 > 0);
		ReportDaoImpl reports = new ReportDaoImpl(app);
		assertEquals(9, reports.findLatestReportLevel2(11, bid).score);
		assertEquals(3, new ChildrenDaoImpl(app).findChildrenById(rid2, bid).size());

		int rid1 = net.submitLevel1Data(1, bid, answers(true));
		assertTrue(rid1 > 0);
		ReportLevel1 level1 = reports.findReportLevel1(rid1, 1, bid);
		// 15 is the value given under the code "A".
		assertEquals(15, level1.score);
		assertNotNull(level1.defect);
		// one level-2 part for every level-2 group of group 1, each with its dimensions
		assertEquals(6, reports.findReportLevel2ForLevel1(rid1, 12, bid).score);
		assertEquals(3, new ChildrenDaoImpl(app).findChildrenById(rid1, 12, bid).size());
		assertFalse(new ReportPlanDaoImpl(app).findReportPlan(rid1).isEmpty());
		// Both the level-2 submission and the level-1 submission are stored as reports for the
		// baby.
		assertEquals(2, reports.findAllReports(bid).size());
	}

	@Test
	public void temporaryUserRegistersAndPosts() {
		// tmpRegister creates a temporary user and baby from the device id, gender and birthday.
		// It also makes the temporary uid the current user id, and the baby gets the default name.
		assertTrue(net.tmpRegister("device-1", 2, 1300000000L));
		Long tmpUid = UserState.getTmp_uId(app);
		Long tmpBid = UserState.getTmp_bId(app);
		assertEquals(tmpUid, UserState.getUserId(app));
		assertEquals("宝宝", new BabyDaoImpl(app).findTempBaby(tmpBid).getName());

		int rid = net.tmpPostLevel2(11, tmpUid, tmpBid, answers(false));
		assertTrue(rid > 0);
		assertEquals(rid, new ReportDaoImpl(app).findReportLevel2(rid, 11, tmpBid).result_id);
		// a post for someone else's temporary baby is refused
		assertEquals(-1, net.tmpPostLevel2(11, tmpUid, tmpBid + 1, answers(false)));
	}

	@Test
	public void syncAndSyncStoryFillThePublicTables() throws Exception {
		// The server is restarted on a copy of the catalogue with one new group row and one new
		// story row appended, so sync has rows to pull that the local database lacks.
		server.stop();
		File catalogue = File.createTempFile("content", "");
		Files.write(catalogue.toPath(), (new String(Files.readAllBytes(CATALOGUE.toPath()), "UTF-8")
				+ "\nINSERT INTO eva_group (group_id, name, en_name, parent_id, define, flag, avg, level, updated, act_type, member) VALUES (3, '运动能力', 'Motor', 0, '新指标', 0, 0, 1, 2000000000, 'child', 0);"
				+ "\nINSERT INTO story (id, title, content, path, simage, cimage, bimage, time) VALUES (9, '新故事', '内容', '', '', '', '', 2000000000);\n")
				.getBytes("UTF-8"));
		server = new EvaluationServer(catalogue).start(PORT);
		// Group 3 must be missing locally before the sync, so that finding it afterwards proves
		// sync fetched it.
		assertNull(new GroupDaoImpl(app).findGroupById(3));

		assertTrue(net.sync());
		assertEquals("运动能力", new GroupDaoImpl(app).findGroupById(3).getName());
		// A successful sync also stores a positive bt in UserState.
		assertTrue(UserState.getBt(app) > 0);
		assertTrue(net.syncStory());
		assertEquals("新故事", new StoryDaoImpl(app).findStoryById(9L).getTitle());
	}
}
