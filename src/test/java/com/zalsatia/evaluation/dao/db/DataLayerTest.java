/*
 * Robolectric tests of the DAO implementations on the app's own database. Each test builds DAOs on
 * the application context and checks that written rows read back, or that the bundled catalogue
 * reads as expected. The catalogue tests depend on the exact content shipped with the app, while
 * the write tests set user 42 in UserState first and use baby 7 throughout.
 */
package com.zalsatia.evaluation.dao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ContentDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ContentValueDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.PlanDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ScoreRecordDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StatusDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.StoryDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.Content;
import com.zalsatia.evaluation.entity.ContentValue;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.entity.report.PlanConcrete;
import com.zalsatia.evaluation.entity.report.ReportLevel2;
import com.zalsatia.evaluation.entity.report.Status;
import com.zalsatia.evaluation.entity.score.ScoreRecord;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void babySavedIsReadBack() {
		// Sets user 42 in UserState, the same id the Baby row carries as its fifth argument.
		UserState.setUserId(42L, context);
		BabyDao dao = new BabyDaoImpl(context);
		dao.addBaby(new Baby(7L, "小明", 1300000000L, "icon", 42L, 1, 1400000000L, 0));
		Baby baby = dao.findBabyById(7L);
		assertEquals("小明", baby.getName());
		// getBirthday returns a Long, so the expected value is boxed for assertEquals(Object,
		// Object).
		assertEquals(Long.valueOf(1300000000L), baby.getBirthday());
	}

	/** The main list (DefaultActivity): level-1 groups, their level-2 groups and question counts. */
	@Test
	public void mainListReadsTheWholeCatalogue() {
		GroupDao groupDao = new GroupDaoImpl(context);
		// These counts pin down the bundled catalogue: one level-1 group with three level-2 groups
		// and 16 questions in all, 6 of them in group 11.
		List<Group> level1 = groupDao.findGroup1Level();
		assertEquals(1, level1.size());
		int questions = 0;
		for (Group g1 : level1) {
			List<Group> level2 = groupDao.findGroup2Level1(g1.getGroupId());
			assertEquals(3, level2.size());
			for (Group g2 : level2) {
				questions += groupDao.countGroup2LevelById(g2.getGroupId());
			}
		}
		assertEquals(6, groupDao.countGroup2LevelById(11));
		assertEquals(16, questions);
		// the stories are the file's last lines: the whole file was run
		assertEquals(2, new StoryDaoImpl(context).findStoryCount());
	}

	/** The questions of a level-2 group with their options, as ContentActivity loads them. */
	@Test
	public void groupQuestionsComeWithTheirOptions() {
		GroupDao groupDao = new GroupDaoImpl(context);
		assertEquals("情绪状态", groupDao.findGroupById(11).getName());
		List<Group> level3 = groupDao.findGroup2Level1(11);
		assertEquals(111, level3.get(0).getGroupId());
		// Level-3 names hold ;-separated parts, and the second part is the one checked.
		assertEquals("开心", level3.get(0).getName().split(";")[1]);
		List<Content> contents = new ContentDaoImpl(context).findContentByGid(111);
		assertEquals(2, contents.size());
		Content first = contents.get(0);
		assertEquals(111, first.getGroupId());
		assertEquals("A", first.getCode());
		List<ContentValue> values = new ContentValueDaoImpl(context).findCValueByCId(first.getContentId());
		assertEquals(3, values.size());
		assertEquals("a", values.get(0).getOption());
		// Options come back in order: the first is a, and the third is worth 30.
		assertEquals(30, values.get(2).getValue());
	}

	/** A plan with its group, concrete steps, actions and functions (advice and action record). */
	@Test
	public void planComesWithItsActionsAndFunctions() {
		PlanDao planDao = new PlanDaoImpl(context);
		Plan plan = planDao.findPlan(1);
		assertEquals("快乐方案", plan.title);
		assertEquals("抑郁;开心", new GroupDaoImpl(context).findGroupById(plan.group_id).getName());
		// action_id and function_id are comma-separated lists, and every id in them must resolve
		// to a row with a subtitle.
		for (String id : plan.action_id.split(",")) {
			assertNotNull(planDao.findPlanAction(Integer.valueOf(id)).subtitle);
		}
		for (String id : plan.function_id.split(",")) {
			assertNotNull(planDao.findFunction(Integer.valueOf(id)).subtitle);
		}
		List<PlanConcrete> concretes = planDao.findConcretes(1);
		assertEquals(1, concretes.size());
		// A concrete step's function_id is also a comma-separated list, and its first id names the
		// function checked.
		assertEquals("积极回应", planDao.findFunction(Integer.valueOf(concretes.get(0).function_id.split(",")[0])).title);
	}

	/** An answer saved, then changed, and the test's status moved on (Start/ContentActivity). */
	@Test
	public void scoreRecordSavedAndStatusUpdated() {
		UserState.setUserId(42L, context);
		Status status = new Status();
		status.bid = 7L;
		status.group_id = 11;
		new StatusDaoImpl(context).addStatus(status);

		ScoreRecord score = new ScoreRecord();
		score.bid = 7L;
		score.group1Id = 1;
		score.group2Id = 11;
		score.group3Id = 111;
		score.contentId = 1111;
		score.option = "a";
		score.score = 1;
		score.code = "A";
		ScoreRecordDao scoreDao = new ScoreRecordDaoImpl(context);
		assertTrue(scoreDao.addScoreRecord(score));
		// findScoreRecordById is called both with (baby, group1, group2) here and with (baby,
		// group1) below; each finds the saved row.
		assertEquals(1, scoreDao.findScoreRecordById(7L, 1, 11).size());
		ScoreRecord saved = scoreDao.findScoreRecordByCid(7L, 1111);
		saved.option = "c";
		saved.score = 5;
		scoreDao.updateScoreRecord(saved);
		// After the update, the first row for baby 7 and group 1 reads c instead of a.
		assertEquals("c", scoreDao.findScoreRecordById(7L, 1).get(0).option);
		// After removeAllScores, nothing is left for baby 7.
		assertTrue(scoreDao.removeAllScores());
		assertTrue(scoreDao.findScoreRecordById(7L, 1).isEmpty());

		status.status = 1;
		status.content_no = 1;
		StatusDao statusDao = new StatusDaoImpl(context);
		// The two updates run in order: the full-row update sets content_no to 1, and the (status,
		// group, baby) overload then sets status to 2. The read therefore shows status 2 with
		// content_no 1.
		statusDao.updateStatus(status);
		statusDao.updateStatus(2, 11, 7L);
		Status read = statusDao.findStatus(11, 7L);
		assertEquals(2, read.status);
		assertEquals(1, read.content_no);
	}

	/** A level-2 report saved is found, and deleted, by its result, group and baby. */
	@Test
	public void level2ReportFoundAndRemovedByGroupAndBaby() {
		UserState.setUserId(42L, context);
		ReportLevel2 report = new ReportLevel2();
		report.result_id = 5;
		report.group_id = 11;
		report.bid = 7;
		report.level = 2;
		report.score = 9;
		report.createTime = 1400000000L;
		ReportDao dao = new ReportDaoImpl(context);
		assertTrue(dao.addReportLevel2(report));
		// Looked up by result 5, group 11 and baby 7, matching the saved fields.
		assertEquals(1400000000L, dao.findReportLevel2ForLevel1(5, 11, 7L).createTime);
		// Removal takes only the result id and the baby, without the group.
		assertTrue(dao.removeLevel2ReportsById(5, 7L));
		assertNull(dao.findReportLevel2ForLevel1(5, 11, 7L));
	}

	/** A user without id, or a baby link without relation, is refused and nothing is written. */
	@Test
	public void userRowsWithoutKeyAreRefused() {
		UserState.setUserId(42L, context);
		UserDaoImpl dao = new UserDaoImpl(context);
		User user = new User();
		user.setName("小红");
		// Both add and update throw while the user has no id. addUserRelation throws even after
		// the id is set, and the empty lookup by baby shows that no link was written.
		assertThrows(RuntimeException.class, () -> dao.addUser(user));
		assertThrows(RuntimeException.class, () -> dao.updateUser(user));
		user.setId(42L);
		assertThrows(RuntimeException.class, () -> dao.addUserRelation(user, 7L));
		assertTrue(dao.findUsersByBid(7L).isEmpty());
	}
}
