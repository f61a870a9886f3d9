package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.utils.UserState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BabyCreateTest extends BabyTestSupport {

	@Test
	public void babyCreatedWithAPictureFromTheGallery() throws Exception {
		signUp("13800000001");
		BabyEditActivity form = openForm();
		form.findViewById(R.id.btn_icon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		fill(form, "小明", false);
		form.findViewById(R.id.btn_complete).performClick();
		waitFor(form::isFinishing);

		List<Baby> babies = new BabyDaoImpl(context).getBabysByUid(uid);
		Baby baby = babies.get(0);
		assertEquals("小明", baby.getName());
		assertEquals(Integer.valueOf(2), baby.getGender());
		assertEquals(baby.getId(), UserState.getCurBabyId(context));
		assertTrue(baby.getIconName().length() > 0);
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ Integer.getInteger("server.port") + "/upload/" + uid + "/" + baby.getIconName())
				.openConnection(Proxy.NO_PROXY);
		try (InputStream in = get.getInputStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		assertEquals("com.zalsatia.evaluation.addbaby", shadowOf(context).getBroadcastIntents()
				.get(shadowOf(context).getBroadcastIntents().size() - 1).getAction());

		// the next form starts without that picture, and a baby without one is created too
		BabyEditActivity next = openForm();
		fill(next, "小红", true);
		next.findViewById(R.id.btn_complete).performClick();
		waitFor(next::isFinishing);
		Baby second = new BabyDaoImpl(context).getBabysByUid(uid).get(1);
		assertEquals("小红", second.getName());
		assertEquals("", second.getIconName());
	}

	/** the form as the main screen's "+" cell opens it */
	private BabyEditActivity openForm() {
		Intent intent = new Intent(context, BabyEditActivity.class).putExtra("type", 4);
		return Robolectric.buildActivity(BabyEditActivity.class, intent).setup().get();
	}

	private static void fill(BabyEditActivity form, String name, boolean boy) {
		((EditText) form.findViewById(R.id.et_user_name)).setText(name);
		form.findViewById(boy ? R.id.tv_boy : R.id.tv_girl).performClick();
		form.findViewById(R.id.right_tv_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2012, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
