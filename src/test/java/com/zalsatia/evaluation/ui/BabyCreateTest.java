package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class BabyCreateTest extends BabyTestSupport {

	@Test
	public void babyCreatedWithAPictureFromTheGallery() throws Exception {
		signUp("13800000001");
		DefaultActivity main = openMainScreen();
		main.findViewById(R.id.iv_default_account).performClick();
		BabyEditActivity form = openForm(main);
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
		TextView title = (TextView) main.findViewById(R.id.tv_default_title);
		waitFor(() -> "小明".equals(title.getText().toString()));

		// the next form starts without that picture, and a baby without one is created too
		BabyEditActivity next = openForm(main);
		fill(next, "小红", true);
		next.findViewById(R.id.btn_complete).performClick();
		waitFor(next::isFinishing);
		Baby second = new BabyDaoImpl(context).getBabysByUid(uid).get(1);
		assertEquals("小红", second.getName());
		assertEquals("", second.getIconName());
		waitFor(() -> "小红".equals(title.getText().toString()));
	}

	/** the form as the main screen's "+" cell (the strip's last) opens it */
	private BabyEditActivity openForm(DefaultActivity main) {
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_baby_list);
		int last = gallery.getAdapter().getCount() - 1;
		gallery.performItemClick(gallery.getAdapter().getView(last, null, gallery), last, last);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BabyEditActivity.class, intent).setup().get();
	}
}
