/*
 * Base for Robolectric tests that drive the app's screens against a local EvaluationServer. Before
 * each test, freshState resets the app's static caches, permission and storage, and then a server
 * starts on PORT serving the catalogue directory; stopServer shuts it down afterwards. The waiting
 * helpers (started, next, bound, signIn) are built on until, which pumps the main looper. signUp
 * and signedIn go through NetProtocol directly, while registered and post speak HTTP to the server
 * themselves.
 */
package com.zalsatia.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.TextView;

import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.ui.DefaultActivity;
import com.zalsatia.evaluation.ui.LoginActivity;
import com.zalsatia.evaluation.ui.RegistForthActivity;
import com.zalsatia.evaluation.ui.SettingActivity;
import com.zalsatia.evaluation.utils.UserState;

import evaluationserver.EvaluationServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server replacement and a fresh app state for each test, and the steps the tests share:
 * waiting on the main looper, the next screen, the app's start, sign-up and sign-in. */
public abstract class AppTestSupport {

	/**
	 * Read from the server.port system property, with 18080 if it is unset. post builds its URLs
	 * on this port.
	 */
	public static final int PORT = Integer.getInteger("server.port", 18080);
	/**
	 * A relative path, so it resolves against the working directory the tests run in.
	 */
	public static final File CATALOGUE = new File("src/main/res/raw/content");
	protected final Application app = RuntimeEnvironment.getApplication();
	protected EvaluationServer server;
	/** the user that signedIn made */
	protected long uid;

	/**
	 * freshState runs before the server starts, so no static cache from an earlier test is seen.
	 * Each test gets its own server on the same port, which stopServer stops.
	 */
	@Before
	public void startServer() throws Exception {
		freshState();
		server = new EvaluationServer(CATALOGUE).start(PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The app as installed on a device with a card: no user, nothing cached. */
	public static void freshState() throws IllegalAccessException {
		// UserState and the profile screen cache in static fields, which outlive one test here.
		for (Class<?> c : new Class<?>[] { UserState.class, RegistForthActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					// Every non-final static is reset: primitives to the boxed 0, which Field.set
					// widens to the field's numeric type, and references to null.
					f.set(null, f.getType().isPrimitive() ? (Object) 0 : null);
				}
			}
		}
		// granted on install to an app targeting SDK 17 (the device id)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A mounted state makes PublicUtil.checkSDCard return true, as on a device with a card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's picture folder (DownloadImage keeps the first test's path in a static field)
		new File(Environment.getExternalStorageDirectory(), "Evaluation/Camera").mkdirs();
	}

	/** Runs the main looper until what brings something (not null, not false), and returns it:
	 * the app's AsyncTasks work on their own threads. */
	public static <T> T until(Supplier<T> what) {
		// Gives a 30-second deadline. On timeout the latest toast goes into the failure message,
		// since the app reports failures by toast.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs the main-thread work queued so far, including onPostExecute of tasks
			// whose background part has finished.
			shadowOf(Looper.getMainLooper()).idle();
			T got = what.get();
			// Both null and Boolean.FALSE mean "not yet", so the supplier can be either a boolean
			// condition or a lookup.
			if (got != null && !Boolean.FALSE.equals(got)) {
				return got;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + toast());
			}
			try {
				// The sleep gives background threads time between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the screen that from starts; the intent it was given. */
	public static Intent started(Activity from, Class<?> to) {
		// getNextStartedActivity yields null until the screen starts another and removes the
		// intent it returns, so each started intent is seen once.
		Intent intent = until(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup drives the screen through create, start, resume and visible, so it is laid out
		// when returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the screen that from starts, and brings it up with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(type, started(from, type));
	}

	/** Clicks the row of the main list at this packed position, as a finger would. */
	public static void clickRow(ExpandableListView list, long packed) {
		// The packed position becomes a flat index. The row is found by subtracting the first
		// visible position, because getChildAt counts only the rows on screen; until waits for
		// that row to be laid out.
		int flat = list.getFlatListPosition(packed);
		View row = until(() -> list.getChildAt(flat - list.getFirstVisiblePosition()));
		list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		// A wrong id fails here as an assertion rather than as a NullPointerException on the next
		// line.
		assertNotNull(a.findViewById(id));
		a.findViewById(id).performClick();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The texts shown in v, one a line. */
	public static void texts(View v, StringBuilder out) {
		// Writes only shown, non-empty TextViews. The recursion visits children depth-first, so
		// the lines follow layout order.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Taps the date field and picks this date in the dialog it shows. */
	public static void pickDate(Activity form, int field, int year, int month, int day) {
		form.findViewById(field).performClick();
		// The click must have made a DatePickerDialog the latest dialog, or the cast fails.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, as in Calendar and onDateSet.
		picker.updateDate(year, month, day);
		// Pressing the positive button fires the screen's OnDateSetListener, and the idle runs
		// whatever it posted.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes a picture from the gallery through the picture button, and crops it to cropped. */
	public static void pickPicture(Activity form, Bitmap cropped) {
		click(form, R.id.btn_icon);
		// Takes item 0 of the picture button's choice dialog; the assert below checks that it led
		// to ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery's reply carries a content Uri, so getCropImageIntent puts it on the crop
		// intent as data instead of passing a bitmap extra.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's reply carries the bitmap under data, in the form getCropImageIntent asks for.
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	/** The launcher's splash, once its animation has played (its frames take 1.2 s). */
	public static MainActivity splash() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup()
				.windowFocusChanged(true).get();
		// the splash waits for its animation's end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	/** The app from its launcher screen: splash, then the main screen. */
	public static DefaultActivity appStart() {
		return mainScreen(splash());
	}

	/** The main screen started on its own, once it is bound. */
	public static DefaultActivity mainScreen() {
		// Opened with a null intent, as when the screen is started on its own.
		return bound(open(DefaultActivity.class, null));
	}

	/** The main screen that from opens, once it is bound. */
	public static DefaultActivity mainScreen(Activity from) {
		return bound(next(from, DefaultActivity.class));
	}

	/** Waits for the main screen's catalogue list, then its baby strip (bound after the list). */
	private static DefaultActivity bound(DefaultActivity main) {
		Gallery gallery = main.findViewById(R.id.gallery_baby_list);
		// Polls, because binding completes after the screen's setup returns.
		until(() -> gallery.getAdapter() != null);
		return main;
	}

	/** The sign-in screen from the main screen's account icon. */
	public static LoginActivity signInScreen(DefaultActivity main) {
		click(main, R.id.iv_default_account);
		return next(main, LoginActivity.class);
	}

	/** Types the mobile and password on the sign-in screen and taps sign in. */
	public static void logIn(LoginActivity login, String mobile, String pwd) {
		type(login, R.id.et_login_name, mobile);
		type(login, R.id.et_login_pwd, pwd);
		click(login, R.id.btn_login);
	}

	/** Signs in through the main screen's account icon and the sign-in screen. */
	public static void signIn(DefaultActivity main, String mobile, String pwd) {
		LoginActivity login = signInScreen(main);
		logIn(login, mobile, pwd);
		// The sign-in screen finishes itself on success. Waiting for that and then checking
		// UserState makes a failed sign-in time out or fail the assertion.
		until(login::isFinishing);
		assertTrue(UserState.checkSignIn(login));
	}

	public static SettingActivity settings(DefaultActivity main) {
		click(main, R.id.iv_default_setting);
		return next(main, SettingActivity.class);
	}

	/** The 4-digit code or 6-digit temporary password the server "sent" by SMS to mobile. */
	public static String sms(EvaluationServer server, String mobile) {
		String text = server.lastSms(mobile);
		assertNotNull(text);
		// Keeps the final run of digits: a message ending in 4821 gives 4821, because the lazy
		// prefix leaves the whole last number to the group.
		return text.replaceAll(".*?(\\d+)$", "$1");
	}

	/** reg (the code comes by the SMS stand-in) -> reg_auth -> setpwd, through the app's own
	 * requests as RegistFirst/Second/Third make them; returns the user id */
	public static long signUp(EvaluationServer server, String mobile, String pwd) {
		Application app = RuntimeEnvironment.getApplication();
		NetProtocol net = new NetProtocol(app);
		// These calls return their result directly without the looper. 2 is the same app id that
		// registered sends as app_id.
		assertTrue(net.register(mobile, 2));
		String code = sms(server, mobile);
		// A length of 4 tells the sign-up code apart from the 6-digit temporary password.
		assertEquals(4, code.length());
		assertNotNull(net.regAuth(mobile, code));
		assertTrue(net.setPassword(mobile, pwd));
		// freshState left the id at 0, so any other value here was stored by these requests.
		return UserState.getUserId(app);
	}

	/** Signed up (password abc123) and signed in, with the user's rows synced; sets uid. */
	protected void signedIn(String mobile) {
		signUp(server, mobile, "abc123");
		// Setting the status and a zero sync stamp by hand replaces the sign-in screen before
		// syncUserInfo fetches the user's rows.
		UserState.setStatus(UserState.OTHER_LOGIN, app);
		UserState.setBtSyncUser(0L, app);
		assertTrue(new NetProtocol(app).syncUserInfo());
		uid = UserState.getUserId(app);
	}

	/** A user registered straight with the server (not through the app). */
	protected void registered(String mobile, String pwd) throws Exception {
		// Runs the same three steps as signUp, but as raw form posts that leave the app's
		// UserState untouched.
		post("reg", "m=" + mobile + "&app_id=2");
		String vp = post("reg_auth", "m=" + mobile + "&p=" + sms(server, mobile))
				.replaceAll(".*\"vp\":(\\d+).*", "$1");
		post("setpwd", "m=" + mobile + "&pwd=" + pwd + "&vp=" + vp + "&d=seed");
	}

	public static String post(String name, String form) throws Exception {
		URL url = new URL("http://127.0.0.1:" + PORT + "/index.php/evaluation/" + name);
		// NO_PROXY keeps a system proxy from taking requests meant for the local server.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Fails with the whole body as the message unless it contains "f":1.
		assertEquals(body, true, body.contains("\"f\":1"));
		return body;
	}
}
