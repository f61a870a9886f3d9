/*
 * Drives the baby manager, opened from the settings screen, for a signed-in user whose babies are
 * created through NetProtocol. openManagerWithTwoBabies sets up two babies, uploads only the
 * second one's picture and then deletes that picture locally, so the manager has to fetch it
 * again. delete long-presses a list row and confirms the latest alert dialog. Each test then
 * checks the database through BabyDaoImpl, the stored current baby through UserState, the main
 * screen's title, and the image cache through GetImageUtil.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.DownloadImage;
import com.zalsatia.evaluation.utils.GetImageUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class BabyManagerTest extends AppTestSupport {

	/** two babies: the first's picture only on the device, the second's only on the server */
	private BabyManagerActivity openManagerWithTwoBabies() throws Exception {
		signedIn("13800000002");
		NetProtocol np = new NetProtocol(app);
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The first picture is saved on the device, but createBaby is given null as its file, so
		// the server never receives it.
		DownloadImage.saveImage("pic1", picture);
		assertTrue(np.createBaby("大宝", 1300000000L, 1, null, "pic1"));
		// The second picture goes up with its baby and its local copy is deleted, so the manager
		// row has to download it; the test later finds pic2.jpg back under Evaluation/Camera.
		File second = DownloadImage.saveImage("pic2", picture);
		assertTrue(np.createBaby("二宝", 1400000000L, 2, second, "pic2"));
		assertTrue(second.delete());
		return openManager();
	}

	private BabyManagerActivity openManager() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				new Intent(app, SettingActivity.class)).setup().get();
		// The manager is reached the way a user reaches it, through the settings row, and next
		// picks up the activity that the click started.
		setting.findViewById(R.id.rl_baby_manager).performClick();
		return next(setting, BabyManagerActivity.class);
	}

	/** long-presses the manager's row and confirms its deletion */
	private static void delete(ListView list, int position) {
		// The row view is built straight from the adapter, and the position is also passed as the
		// id argument.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static View row(ListView list, int position) {
		// A null convertView builds a new row on every call, so a caller that fetches the row
		// again sees the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void babyEditedFromTheManager() throws Exception {
		BabyManagerActivity manager = openManagerWithTwoBabies();
		ListView list = (ListView) manager.findViewById(R.id.lv_baby_manager);
		View first = row(list, 0);
		View second = row(list, 1);
		// Both head images must be set before the cache is checked; the second one appears only
		// after it comes back from the server.
		until(() -> ((ImageView) first.findViewById(R.id.iv_item_head)).getDrawable() != null
				&& ((ImageView) second.findViewById(R.id.iv_item_head)).getDrawable() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Evaluation/Camera/pic2.jpg").exists());
		// The first baby was created with gender 1, and its row description begins with that
		// gender's label.
		assertEquals("男孩", ((TextView) first.findViewById(R.id.tv_item_descript_other)).getText().toString().substring(0, 2));

		shadowOf(list).performItemClick(1);
		Intent edit = started(manager, BabyEditActivity.class);
		// A row click starts BabyEditActivity with type 0 and the baby's id under bid, which the
		// lookup below reads back.
		assertEquals(0, edit.getIntExtra("type", -1));
		BabyEditActivity form = open(BabyEditActivity.class, edit);
		EditText name = (EditText) form.findViewById(R.id.et_user_name);
		assertEquals("二宝", name.getText().toString());
		name.setText("二宝贝");
		form.findViewById(R.id.tv_boy).performClick();
		form.findViewById(R.id.btn_complete).performClick();
		until(form::isFinishing);

		Baby edited = new BabyDaoImpl(app).findBabyById(edit.getLongExtra("bid", 0));
		assertEquals("二宝贝", edited.getName());
		// The form changed only the name and the gender, so the birthday keeps the value the baby
		// was created with.
		assertEquals(Integer.valueOf(1), edited.getGender());
		assertEquals(Long.valueOf(1400000000L), edited.getBirthday());
		// The manager list refreshes on its own; row 1 is rebuilt on each poll until it shows the
		// new name.
		until(() -> "二宝贝".equals(((TextView) row(list, 1).findViewById(R.id.tv_item_descript_name)).getText().toString()));
		// After a sync from the server the new name is still there, so the edit reached the server
		// as well as the local database.
		assertTrue(new NetProtocol(app).syncUserInfo());
		assertEquals("二宝贝", new BabyDaoImpl(app).findBabyById(edited.getId()).getName());
	}

	@Test
	public void currentOfTwoBabiesDeleted() throws Exception {
		BabyManagerActivity manager = openManagerWithTwoBabies();
		DefaultActivity main = mainScreen();
		TextView title = (TextView) main.findViewById(R.id.tv_default_title);
		// Of two babies, the one created last is current at the start, so the title shows the
		// second baby.
		assertEquals("二宝", title.getText().toString());
		ListView list = (ListView) manager.findViewById(R.id.lv_baby_manager);
		assertEquals(2, list.getAdapter().getCount());
		// Index 0 of getBabysByUid is the first baby, which is the one kept when row 1 is deleted.
		long kept = new BabyDaoImpl(app).getBabysByUid(uid).get(0).getId();

		delete(list, 1);
		until(() -> list.getAdapter().getCount() == 1);

		List<Baby> left = new BabyDaoImpl(app).getBabysByUid(uid);
		assertEquals(1, left.size());
		assertEquals(kept, left.get(0).getId().longValue());
		assertEquals("大宝", ((TextView) row(list, 0).findViewById(R.id.tv_item_descript_name)).getText().toString());
		// the main screen makes the baby left current
		until(() -> "大宝".equals(title.getText().toString()));
		assertEquals(Long.valueOf(kept), UserState.getCurBabyId(app));
	}

	/** With the only baby deleted the main screen stays up with no current baby, and a test then
	 * asks for a baby first. */
	@Test
	public void lastBabyDeleted() throws Exception {
		signedIn("13800000004");
		// No file and an empty picture name give a baby without a picture.
		assertTrue(new NetProtocol(app).createBaby("大宝", 1300000000L, 1, null, ""));
		DefaultActivity main = mainScreen();
		ListView list = (ListView) openManager().findViewById(R.id.lv_baby_manager);
		delete(list, 0);
		until(() -> list.getAdapter().getCount() == 0);
		until(() -> UserState.getCurBabyId(app) == null);
		assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.tv_default_title)).getText().toString());
		ExpandableListView tests = main.findViewById(R.id.lv_main_group);
		tests.expandGroup(0);
		// With no current baby, tapping the first test in the first group starts the baby form
		// with type 2 instead of the test.
		clickRow(tests, ExpandableListView.getPackedPositionForChild(0, 0));
		assertEquals(2, started(main, BabyEditActivity.class).getIntExtra("type", -1));
	}

	/** With no current baby stored, a deletion makes the baby left current. */
	@Test
	public void babyDeletedWithNoCurrentBaby() throws Exception {
		BabyManagerActivity manager = openManagerWithTwoBabies();
		UserState.setCurBabyId(0L, app); // the current baby cleared
		TextView title = mainScreen().findViewById(R.id.tv_default_title);
		// Row 1 is the second baby; after it is deleted, the title turns to the first baby, the
		// only one left.
		delete((ListView) manager.findViewById(R.id.lv_baby_manager), 1);
		until(() -> "大宝".equals(title.getText().toString()));
	}

	/** A picture on the server that does not decode is not cached, so the next lookup asks again. */
	@Test
	public void undecodablePictureIsNotCached() throws Exception {
		signedIn("13800000005");
		// as on a device, data that is no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File bad = new File(Environment.getExternalStorageDirectory(), "Evaluation/Camera/pic3.jpg");
		// Plain text is written as pic3.jpg and uploaded as the baby's picture, and the local file
		// is then removed so that the lookup goes to the server.
		Files.write(bad.toPath(), "not a picture".getBytes());
		assertTrue(new NetProtocol(app).createBaby("三宝", 1300000000L, 1, bad, "pic3"));
		assertTrue(bad.delete());
		User user = new UserDaoImpl(app).findUserById(uid);
		// The lookup fetches pic3 using the user's path and security values; decoding fails, so it
		// returns null, and the next line checks that no file was left behind.
		assertNull(GetImageUtil.getImage("pic3", user.getPath(), user.getSecurity(), String.valueOf(uid), true));
		assertFalse(bad.exists());
	}
}
