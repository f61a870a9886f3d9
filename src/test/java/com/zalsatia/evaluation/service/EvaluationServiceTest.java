/*
 * Checks that EvaluationService, once created, uploads the action records still marked as not
 * uploaded and then flags them as uploaded. The baby is created through NetProtocol so that the
 * server knows it, and the records are written locally through ActionRecordDao. The test
 * synchronises with the service's own timer rather than sleeping, then reads the DAO again.
 */
package com.zalsatia.evaluation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.dao.db.ActionRecordDao;
import com.zalsatia.evaluation.dao.db.impl.ActionRecordDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.utils.UserState;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The service's upload of the action records (child_input, parent_input). */
@RunWith(RobolectricTestRunner.class)
public class EvaluationServiceTest extends AppTestSupport {

	@Test
	public void serviceUploadsTheRecordsNotSentAndMarksThemSent() throws Exception {
		// a signed-up user with a baby, who recorded one child action and one parent function
		NetProtocol net = new NetProtocol(app);
		signUp(server, "13800000087", "secret");
		assertTrue(net.createBaby("小明", 1300000000L, 1, null, ""));
		Long bid = UserState.getCurBabyId(app);
		ActionRecordDao dao = new ActionRecordDaoImpl(app);
		ChildRecord child = new ChildRecord();
		child.bid = bid;
		child.plan_id = 1;
		child.action_id = 1;
		child.counts = 6;
		child.date = "2014-05-13";
		dao.addChildRecord(child);
		ParentRecord parent = new ParentRecord();
		parent.bid = bid;
		parent.plan_id = 1;
		parent.function_id = 2;
		parent.counts = 3;
		parent.date = "2014-05-13";
		dao.addParentRecord(parent);
		// Only the child record is counted beforehand, but both record kinds are checked after the
		// upload.
		assertEquals(1, dao.findChildRecordsNotUpload(bid).size());

		// Only create() is called and no start command is sent, so the upload must be scheduled by
		// creation alone.
		ServiceController<EvaluationService> controller = Robolectric.buildService(EvaluationService.class).create();
		// the upload runs 10 ms after the start on the service's timer thread; a task queued
		// behind it tells when it is over
		CountDownLatch uploaded = new CountDownLatch(1);
		// A java.util.Timer runs its tasks on one thread in order of their times. A task at 100 ms
		// therefore runs only after the upload task scheduled at 10 ms has returned.
		controller.get().timer.schedule(new TimerTask() {
			@Override
			public void run() {
				uploaded.countDown();
			}
		}, 100);
		// The 20-second bound makes a hung upload fail the test instead of blocking it.
		assertTrue(uploaded.await(20, TimeUnit.SECONDS));
		// The service is destroyed only after the latch opens, so it is not torn down while the
		// upload is still running.
		controller.destroy();

		assertTrue(dao.findChildRecordsNotUpload(bid).isEmpty());
		assertTrue(dao.findParentRecordsNotUpload(bid).isEmpty());
	}
}
