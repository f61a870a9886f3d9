/*
 * Covers the app's first screens under Robolectric: the splash handing over to the main screen and
 * its four-group catalogue list, then temporary registration, sign-in and sign-out, a settings
 * entry and the story list. The tests share AppTestSupport's app context, server and helpers. Most
 * of them wait with until for work that finishes after a click, so assertions run only once the
 * screen or the stored UserState has changed.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.MainActivity;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.utils.UserState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, main screen, and the screens it opens first (temporary registration,
 * sign-in, settings, stories), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/** The launcher's splash plays its animation, then the main screen lists the catalogue.
	 * Also the README's way to see the started app: it prints the main screen's texts. */
	@Test
	public void splashOpensTheMainScreenListingTheCatalogue() throws Exception {
		MainActivity splash = splash();
		DefaultActivity main = mainScreen(splash);
		// The splash has handed over by now, so it must be finishing rather than staying under the
		// main screen.
		assertTrue(splash.isFinishing());

		ExpandableListAdapter groups = ((ExpandableListView) main.findViewById(R.id.lv_main_group))
				.getExpandableListAdapter();
		// Group 0 has three children; the temporary registration test below opens its child 1.
		assertEquals(4, groups.getGroupCount());
		assertEquals("社会情绪测评", ((Group) groups.getGroup(0)).getName());
		assertEquals("测评报告", ((Group) groups.getGroup(1)).getName());
		assertEquals("成长故事", ((Group) groups.getGroup(2)).getName());
		assertEquals("亲子行动记录", ((Group) groups.getGroup(3)).getName());
		assertEquals(3, groups.getChildrenCount(0));

		// Advancing the main looper by 100 ms runs posted UI work, so the collected texts match
		// what is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StringBuilder shown = new StringBuilder();
		texts(main.getWindow().getDecorView(), shown);
		System.out.print("---- main screen ----\n" + shown);
		// The expected string shows entries separated by newlines, with the story group's name
		// directly followed by its English label.
		assertTrue(shown.toString().contains("成长故事\nStories\n"));
	}

	/** The device-token call and its wait end before the splash's window gains focus: the splash
	 * waits for its animation without holding the main thread, then opens the main screen. */
	@Test
	public void splashFocusedLateStillOpensTheMainScreen() throws Exception {
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		// The sleep runs in wall-clock time so work on other threads can finish; idle then runs
		// whatever it posted to the main looper before focus arrives.
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).idle();
		splash.windowFocusChanged(true);
		// Two seconds of main-looper time are advanced after focus so the splash can finish and
		// hand over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mainScreen(splash.get());
	}

	/** Not signed in, a test opens the temporary registration; sex and birthday register a
	 * temporary user and baby, then the test's start screen opens. */
	@Test
	public void temporaryRegistrationOpensTheTestStartScreen() throws Exception {
		DefaultActivity main = mainScreen();
		ExpandableListView list = main.findViewById(R.id.lv_main_group);
		list.expandGroup(0);
		// Group 0 is expanded first so that its child has a row; the child's place is packed into
		// the long position the click expects.
		clickRow(list, ExpandableListView.getPackedPositionForChild(0, 1));
		Intent intent = started(main, TempRegisterActivity.class);

		TempRegisterActivity temp = open(TempRegisterActivity.class, intent);
		temp.findViewById(R.id.tv_girl).performClick();
		pickDate(temp, R.id.right_tv_birthday, 2022, 5, 1);
		temp.findViewById(R.id.btn_complete).performClick();

		Intent start = started(temp, StartContentActivity.class);
		// The extras carry the group ids 1 and 12 of the chosen test, not the list positions 0 and
		// 1 that were clicked.
		assertEquals(1, start.getIntExtra("group_1_id", 0));
		assertEquals(12, start.getIntExtra("group_2_id", 0));
		assertTrue(temp.isFinishing());
		// After temporary registration the current user id is the temporary one, so later calls
		// act as that user.
		assertEquals(UserState.getTmp_uId(app), UserState.getUserId(app));
		// tv_girl was chosen above, and it is stored as gender 2.
		assertEquals(Integer.valueOf(2), new BabyDaoImpl(app).findAllTempBaby().get(0).getGender());
	}

	/** The main screen's account icon opens the sign-in; a wrong password is refused, the right
	 * one signs in and the main screen shows it with the account's baby. (A temporary user's
	 * reports: DirectBabyTest.) */
	@Test
	public void signInWithARegisteredAccount() throws Exception {
		String mobile = "13800000011";
		signUp(server, mobile, "secret1");
		assertTrue(new NetProtocol(app).createBaby("小明", 1300000000L, 1, null, ""));
		// The account and baby exist only on the server. Wiping local state and the current baby
		// makes the screen start signed out, so the baby must come in with the sign-in.
		UserState.cleanState(app);
		UserState.setCurBabyId(0L, app);
		DefaultActivity main = mainScreen();
		LoginActivity login = signInScreen(main);

		logIn(login, mobile, "wrong1");
		// A wrong password shows only as the login_fail toast, which is awaited; the screen stays
		// open and the state stays signed out.
		until(() -> app.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(UserState.checkSignIn(app));

		logIn(login, mobile, "secret1");
		until(() -> login.isFinishing());
		assertTrue(UserState.checkSignIn(app));
		// icon_global_01_19 is the signed-in account icon; after sign-out the next test expects
		// icon_global_01_18.
		until(() -> shadowOf(((ImageView) main.findViewById(R.id.iv_default_account)).getDrawable())
				.getCreatedFromResId() == R.drawable.icon_global_01_19);
		until(() -> "小明".equals(((TextView) main.findViewById(R.id.tv_default_title)).getText().toString()));
		assertEquals(2, ((Gallery) main.findViewById(R.id.gallery_baby_list)).getAdapter().getCount());
	}

	/** Signed in: a settings entry opens its screen; signing out returns the main screen to its
	 * signed-out state (icon, title, no baby strip). */
	@Test
	public void settingsEntryOpensItsScreenAndSignOutResetsTheMainScreen() throws Exception {
		signUp(server, "13800000012", "secret1");
		// The status, the created baby and the synced user info are all set before the main screen
		// opens, so it starts in the signed-in state checked below.
		UserState.setStatus(UserState.OTHER_LOGIN, app);
		NetProtocol net = new NetProtocol(app);
		assertTrue(net.createBaby("小明", 1300000000L, 1, null, ""));
		assertTrue(net.syncUserInfo());
		DefaultActivity main = mainScreen();
		TextView title = main.findViewById(R.id.tv_default_title);
		View babies = main.findViewById(R.id.layout_baby_list);
		assertEquals("小明", title.getText().toString());
		// While signed in, tapping the account icon shows the baby strip instead of opening the
		// sign-in.
		main.findViewById(R.id.iv_default_account).performClick();
		assertEquals(View.VISIBLE, babies.getVisibility());

		main.findViewById(R.id.iv_default_setting).performClick();
		SettingActivity setting = open(SettingActivity.class, started(main, SettingActivity.class));
		// ib_login is hidden while signed in and becomes visible again after the sign-out below.
		assertEquals(View.GONE, setting.findViewById(R.id.ib_login).getVisibility());
		setting.findViewById(R.id.rl_feedback).performClick();
		started(setting, FeedBackActivity.class);

		setting.findViewById(R.id.btn_exit_login).performClick();
		assertFalse(UserState.checkSignIn(app));
		assertEquals(View.VISIBLE, setting.findViewById(R.id.ib_login).getVisibility());
		// The main screen reacts to sign-out later, so the baby strip is awaited before the title
		// and icon are checked.
		until(() -> babies.getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.app_name), title.getText().toString());
		assertEquals(R.drawable.icon_global_01_18, shadowOf(
				((ImageView) main.findViewById(R.id.iv_default_account)).getDrawable())
				.getCreatedFromResId());
	}

	/** The main list's story entry lists the synced stories, newest first; one opens to its
	 * title and text, and Back returns to the list. */
	@Test
	public void storyListShowsTheStoriesAndOneOpens() throws Exception {
		DefaultActivity main = mainScreen();
		// Clicking the group row itself, not a child row, opens the stories.
		clickRow(main.findViewById(R.id.lv_main_group), ExpandableListView.getPackedPositionForGroup(2));
		StoryActivity story = open(StoryActivity.class, started(main, StoryActivity.class));

		ListView list = story.findViewById(R.id.lv_story_list);
		until(() -> list.getAdapter().getCount() == 2);
		// Row views exist only after the list lays out the filled adapter, so the first one is
		// awaited.
		View row = until(() -> list.getChildAt(0));
		assertEquals("会说话的星星", ((TextView) row.findViewById(R.id.tv_item_story_name)).getText().toString());
		list.performItemClick(row, 0, 0);

		// The detail replaces the list inside the same activity, so its title view exists only
		// after the click.
		TextView title = until(() -> story.findViewById(R.id.tv_story_title));
		assertEquals("会说话的星星", title.getText().toString());
		assertTrue(((TextView) story.findViewById(R.id.tv_story_content)).getText().toString()
				.startsWith("每天晚上"));
		// Back from the detail brings the list back in place instead of finishing the activity.
		story.onBackPressed();
		assertNotNull(story.findViewById(R.id.lv_story_list));
		assertFalse(story.isFinishing());
	}
}
