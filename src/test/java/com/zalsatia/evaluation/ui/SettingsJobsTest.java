/*
 * Exercises the account and app jobs reached from the settings screen: personal information,
 * mobile change, push switch, feedback and about. Each test builds its state from a fresh app
 * start through the AppTestSupport helpers. It then checks both the screen that opens and what
 * lasts afterwards: the values in a reopened screen, the flag in UserState, or a later sign-in.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.utils.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account and software jobs that the settings screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestSupport {

	@Test
	public void personalInformationIsEditedAndShownAgain() throws Exception {
		registered("13800138000", "abc123");
		DefaultActivity main = appStart();
		signIn(main, "13800138000", "abc123");
		SettingActivity settings = settings(main);
		click(settings, R.id.rl_modify_personal_inform);
		RegistForthActivity edit = next(settings, RegistForthActivity.class);
		assertEquals("13800138000", text(edit, R.id.tv_tel_num));
		type(edit, R.id.et_user_name, "小红");
		type(edit, R.id.et_user_email, "hong@example.com");
		// The chosen sex is visible only as a background drawable, which the reopened screen is
		// checked for.
		click(edit, R.id.tv_man);
		click(edit, R.id.btn_register_forth_complete);
		// Waiting for the editor to finish before reading the toast ensures the save has
		// completed.
		until(edit::isFinishing);
		assertEquals(app.getString(R.string.complete_user_inform_success), toast());

		// Reopening from settings builds a new RegistForthActivity, so its prefilled fields show
		// the edit was stored and not just left in the old views.
		click(settings, R.id.rl_modify_personal_inform);
		RegistForthActivity again = next(settings, RegistForthActivity.class);
		assertEquals("小红", text(again, R.id.et_user_name));
		assertEquals("hong@example.com", text(again, R.id.et_user_email));
		assertEquals(R.drawable.btn_select_man_click, shadowOf(again.findViewById(R.id.tv_man).getBackground())
				.getCreatedFromResId());
	}

	@Test
	public void mobileIsChangedAndSignInWorksWithTheNewNumber() throws Exception {
		registered("13800138000", "abc123");
		DefaultActivity main = appStart();
		signIn(main, "13800138000", "abc123");
		SettingActivity settings = settings(main);
		click(settings, R.id.rl_change_mobile);
		ChangMobileActivity change = next(settings, ChangMobileActivity.class);
		type(change, R.id.et_mobile, "13900139000");
		type(change, R.id.et_pwd, "abc123");
		click(change, R.id.btn_register_second_next);
		until(change::isFinishing);
		assertEquals(app.getString(R.string.change_mobile_success), toast());

		// Signing out and in again with the new number checks that the change lasts beyond the
		// finished screen.
		click(settings, R.id.btn_exit_login);
		signIn(main, "13900139000", "abc123");
	}

	/** Off, on, then on tapped again: the screen and the flag follow the value sent each time. */
	@Test
	public void pushMessagesAreSwitchedOffThenOn() {
		PushMessageSettingActivity push = next(settingsClick(R.id.rl_push_message_setting),
				PushMessageSettingActivity.class);
		TextView off = push.findViewById(R.id.tv_off);
		TextView on = push.findViewById(R.id.tv_on);
		// Selection is read from background resources: btn_select_lady_click marks on as chosen,
		// and btn_select_man_click marks off as chosen.
		assertEquals(R.drawable.btn_select_lady_click, shadowOf(on.getBackground()).getCreatedFromResId());

		off.performClick();
		until(() -> app.getString(R.string.push_message_setting_success).equals(toast()));
		assertEquals(R.drawable.btn_select_man_click, shadowOf(off.getBackground()).getCreatedFromResId());
		// Switching off stores 1 in getSystemMsg and switching on stores 0, so the flag runs
		// opposite to the button names.
		assertEquals(Long.valueOf(1), UserState.getSystemMsg(app));

		on.performClick();
		until(() -> UserState.getSystemMsg(app) == 0);
		assertEquals(R.drawable.btn_select_lady_click, shadowOf(on.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_select_man_mormal, shadowOf(off.getBackground()).getCreatedFromResId());

		// Tapping on while it is already on still gives a toast, and the rising toast count is the
		// only sign that the request finished; the flag and background must then be unchanged.
		int shown = ShadowToast.shownToastCount();
		on.performClick();
		until(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(Long.valueOf(0), UserState.getSystemMsg(app));
		assertEquals(R.drawable.btn_select_lady_click, shadowOf(on.getBackground()).getCreatedFromResId());
	}

	@Test
	public void feedbackIsSent() {
		FeedBackActivity feedback = next(settingsClick(R.id.rl_feedback), FeedBackActivity.class);
		// The counter starts at 300 and drops by one per character: the nine-character text leaves
		// 291.
		assertEquals("300", text(feedback, R.id.tv_font_num_mid));
		type(feedback, R.id.et_feedback, "报告很有帮助，谢谢");
		assertEquals("291", text(feedback, R.id.tv_font_num_mid));
		click(feedback, R.id.btn_complete);
		until(feedback::isFinishing);
		assertEquals(app.getString(R.string.feedback_success), toast());
	}

	@Test
	public void aboutUsOpensTheAgreement() {
		AboutUsActivity about = next(settingsClick(R.id.rl_about_us), AboutUsActivity.class);
		click(about, R.id.btn_agreement);
		AgreementActivity agreement = next(about, AgreementActivity.class);
		StringBuilder shown = new StringBuilder();
		// The agreement text is searched across every view under the content root, so the test
		// holds whichever view shows it.
		android.view.ViewGroup root = agreement.findViewById(android.R.id.content);
		texts(root, shown);
		assertTrue(shown.toString().contains(app.getString(R.string.agreement_description)));
	}

	/**
	 * Starts the app without signing in, opens settings and clicks the given row. It returns the
	 * settings screen so the caller can pick up the activity that was started.
	 */
	private SettingActivity settingsClick(int row) {
		SettingActivity settings = settings(appStart());
		click(settings, row);
		return settings;
	}
}
