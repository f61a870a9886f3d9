package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.zalsatia.evaluation.MainActivity;
import com.zalsatia.evaluation.R;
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
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server replacement, a fresh app state, and the steps the account jobs share. */
public abstract class AccountSupport {

	static final int PORT = Integer.getInteger("server.port", 18080);
	EvaluationServer server;

	@Before
	public void startServer() throws Exception {
		// UserState and the profile screen cache in static fields, which outlive one test here.
		for (Class<?> c : new Class<?>[] { UserState.class, RegistForthActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == int.class ? (Object) 0 : null);
				}
			}
		}
		// granted on install to an app targeting SDK 17 (the device id)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server = new EvaluationServer(new File("src/main/res/raw/content")).start(PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until cond holds: AsyncTasks finish on their own threads. */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the screen that from starts, and brings it up with the intent it was given. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		assertNotNull(a.findViewById(id));
		a.findViewById(id).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The app from its launcher screen: splash, then the main screen. */
	static DefaultActivity appStart() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup()
				.windowFocusChanged(true).get();
		// the splash waits for its animation's end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return mainScreen(splash);
	}

	/** The main screen that from opens, once it has listed the catalogue. */
	static DefaultActivity mainScreen(Activity from) {
		DefaultActivity main = next(from, DefaultActivity.class);
		ExpandableListView list = main.findViewById(R.id.lv_main_group);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		return main;
	}

	/** Signs in through the main screen's account icon and the sign-in screen. */
	static void signIn(DefaultActivity main, String mobile, String pwd) {
		click(main, R.id.iv_default_account);
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.et_login_name, mobile);
		type(login, R.id.et_login_pwd, pwd);
		click(login, R.id.btn_login);
		waitUntil(login::isFinishing);
		assertTrue(UserState.checkSignIn(login));
	}

	static SettingActivity settings(DefaultActivity main) {
		click(main, R.id.iv_default_setting);
		return next(main, SettingActivity.class);
	}

	/** The 4-digit code or 6-digit temporary password the server "sent" by SMS to mobile. */
	String sms(String mobile) {
		String text = server.lastSms(mobile);
		assertNotNull(text);
		return text.replaceAll(".*?(\\d+)$", "$1");
	}

	/** A user registered straight with the server (not through the app). */
	void registered(String mobile, String pwd) throws Exception {
		post("reg", "m=" + mobile + "&app_id=2");
		String vp = post("reg_auth", "m=" + mobile + "&p=" + sms(mobile)).replaceAll(".*\"vp\":(\\d+).*", "$1");
		post("setpwd", "m=" + mobile + "&pwd=" + pwd + "&vp=" + vp + "&d=seed");
	}

	static String post(String name, String form) throws Exception {
		URL url = new URL("http://127.0.0.1:" + PORT + "/index.php/evaluation/" + name);
		HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(body, true, body.contains("\"f\":1"));
		return body;
	}
}
