/*
 * Walks the four-step registration and the forgotten-password path from the app's start screen
 * through LoginActivity, reading each SMS code from the test server with sms. firstStep opens the
 * first step from either the register button or the forgotten-password link. newPasswordStep
 * registers an account and carries the reset through to the new-password screen. The tests assert
 * the signed-in state in UserState, the stored User, the uploaded picture served back by the
 * server, the toasts for refused input, and the dialog and screen left behind when the server is
 * stopped.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.UserState;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Registration and the forgotten password, from the main screen through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {

	private RegistFirstActivity firstStep(DefaultActivity main, int button) {
		LoginActivity login = signInScreen(main);
		click(login, button);
		return next(login, RegistFirstActivity.class);
	}

	@Test
	public void registerByMobileThenProfileLandsSignedInOnTheMainScreen() throws Exception {
		RegistFirstActivity first = firstStep(appStart(), R.id.btn_register);
		// The number is typed with a country code and dashes; the next step shows it reduced to
		// its eleven digits.
		type(first, R.id.et_register_name, "+86138-0013-8000");
		click(first, R.id.btn_register_first_next);

		RegistSecondActivity second = next(first, RegistSecondActivity.class);
		assertEquals("13800138000", ((TextView) second.findViewById(R.id.tv_tel_num)).getText().toString());
		type(second, R.id.et_temp_pwd, sms(server, "13800138000"));
		click(second, R.id.btn_register_second_next);

		RegistThirdActivity third = next(second, RegistThirdActivity.class);
		type(third, R.id.et_new_pwd, "abc123");
		click(third, R.id.btn_register_second_next);

		RegistForthActivity forth = next(third, RegistForthActivity.class);
		// The account is already signed in by the time the profile step opens.
		assertTrue(UserState.checkSignIn(forth));
		// a picture from the gallery, cropped
		pickPicture(forth, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		type(forth, R.id.et_user_name, "小明");
		type(forth, R.id.et_user_email, "ming@example.com");
		click(forth, R.id.tv_woman);
		click(forth, R.id.btn_register_forth_complete);

		mainScreen(forth);
		// Once the profile is completed, UserState holds status 2.
		assertEquals(2, UserState.getStatus(app));
		User user = new UserDaoImpl(app).findUserById(UserState.getUserId(app));
		assertEquals("小明", user.getRealName());
		assertEquals("ming@example.com", user.getEmail());
		assertEquals(Integer.valueOf(2), user.getGender());
		// The picture is fetched from upload/<user id>/<icon name> without a proxy, and a 200
		// response shows that the upload reached the server.
		URL picture = new URL("http://127.0.0.1:" + PORT + "/upload/" + user.getId() + "/" + user.getIconName());
		assertEquals(200, ((HttpURLConnection) picture.openConnection(Proxy.NO_PROXY)).getResponseCode());
	}

	/** A registered account's forgotten password: its mobile, then the temporary password sent
	 * by SMS, bring up the step that sets a new password. */
	private RegistThirdActivity newPasswordStep(String mobile) throws Exception {
		registered(mobile, "oldpw1");
		RegistFirstActivity first = firstStep(appStart(), R.id.tv_forget_pwd);
		type(first, R.id.et_register_name, mobile);
		click(first, R.id.btn_register_first_next);

		RegistSecondActivity second = next(first, RegistSecondActivity.class);
		type(second, R.id.et_temp_pwd, sms(server, mobile));
		click(second, R.id.btn_register_second_next);
		return next(second, RegistThirdActivity.class);
	}

	@Test
	public void forgottenPasswordSignsInWithTheTemporaryOneAndSetsANewOne() throws Exception {
		RegistThirdActivity third = newPasswordStep("13900139000");
		type(third, R.id.et_new_pwd, "newpw2");
		click(third, R.id.btn_register_second_next);

		mainScreen(third);
		assertTrue(UserState.checkSignIn(app));
		// The server then accepts a sign-in with the new password.
		post("signin", "m=13900139000&p=newpw2&d=x");
	}

	@Test
	public void wrongInputIsRefusedWithTheCodesMessages() throws Exception {
		RegistFirstActivity first = firstStep(appStart(), R.id.btn_register);
		// A ten-digit number is refused with a toast, and no next step starts.
		type(first, R.id.et_register_name, "1380013800");
		click(first, R.id.btn_register_first_next);
		assertEquals(app.getString(R.string.input_eleven_phone_num), toast());
		assertNull(shadowOf(first).getNextStartedActivity());

		type(first, R.id.et_register_name, "13800138000");
		click(first, R.id.btn_register_first_next);
		RegistSecondActivity second = next(first, RegistSecondActivity.class);
		// The code must differ from the real one while staying four digits: for example, 0420
		// becomes 0421, and 9999 wraps to 0000.
		String wrong = String.format("%04d", (Integer.parseInt(sms(server, "13800138000")) + 1) % 10000);
		type(second, R.id.et_temp_pwd, wrong);
		click(second, R.id.btn_register_second_next);
		// the server's error code, told through the main screen
		until(() -> app.getString(R.string.err_107).equals(toast()));
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	/** The new password not set, the server out of reach: the wait ends with a message. */
	@Test
	public void forgottenPasswordNotChangedWhenTheServerIsOutOfReach() throws Exception {
		RegistThirdActivity third = newPasswordStep("13900139001");
		// The server is stopped only after this step is reached, so only the new-password request
		// fails.
		server.stop();
		type(third, R.id.et_new_pwd, "newpw2");
		click(third, R.id.btn_register_second_next);
		until(() -> app.getString(R.string.toast_failed).equals(toast()));
		// The waiting dialog is gone and the step stays open, so the user can try again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(third.isFinishing());
	}
}
