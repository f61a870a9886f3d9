package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;

import com.zalsatia.evaluation.R;

import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.UserState;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import evaluationserver.EvaluationServer;

/** The server replacement, a signed-in user made through the app's own requests, and waiting. */
public abstract class BabyTestSupport {
	protected Application context;
	protected EvaluationServer server;
	protected long uid;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// UserState keeps the user and the current baby in static fields across tests
		UserState.cleanState(context);
		UserState.setCurBabyId(0L, context);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's picture folder (DownloadImage keeps the first test's path in a static field)
		new File(Environment.getExternalStorageDirectory(), "Evaluation/Camera").mkdirs();
		server = new EvaluationServer(new File("src/main/res/raw/content"))
				.start(Integer.getInteger("server.port"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** registers a mobile number as RegistFirst/Second/Third do, then syncs the user's rows */
	protected void signUp(String mobile) {
		NetProtocol np = new NetProtocol(context);
		assertTrue(np.register(mobile, 2));
		String sms = server.lastSms(mobile);
		np.regAuth(mobile, sms.substring(sms.length() - 4));
		assertTrue(np.setPassword(mobile, "abc123"));
		UserState.setStatus(UserState.OTHER_LOGIN, context);
		UserState.setBtSyncUser(0L, context);
		assertTrue(np.syncUserInfo());
		uid = UserState.getUserId(context);
	}

	/** the main screen as the splash opens it, once its data and baby strip are bound */
	protected DefaultActivity openMainScreen() throws InterruptedException {
		DefaultActivity main = Robolectric.buildActivity(DefaultActivity.class,
				new Intent(context, DefaultActivity.class)).setup().get();
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_baby_list);
		waitFor(() -> gallery.getAdapter() != null);
		return main;
	}

	/** types a name, taps a sex and picks a birthday in 2012 on the baby form */
	protected static void fill(BabyEditActivity form, String name, boolean boy) {
		((EditText) form.findViewById(R.id.et_user_name)).setText(name);
		form.findViewById(boy ? R.id.tv_boy : R.id.tv_girl).performClick();
		form.findViewById(R.id.right_tv_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2012, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds (AsyncTasks work on background threads) */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
