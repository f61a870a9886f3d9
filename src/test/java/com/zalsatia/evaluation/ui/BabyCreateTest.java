/*
 * Creates babies through the form the main screen opens, then checks the outcome in the local
 * database, in UserState, on the server and on the main screen. The first pass picks a cropped
 * picture and fills in the name, sex and birthday, then checks the stored Baby, the current baby
 * id, the uploaded picture and the main screen's title. The second pass opens the form again
 * without a picture and checks that the earlier picture is not carried over.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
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
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabyCreateTest extends AppTestSupport {

	@Test
	public void babyCreatedWithAPictureFromTheGallery() throws Exception {
		// signedIn sets the `uid` that the DAO lookups below use.
		signedIn("13800000001");
		DefaultActivity main = mainScreen();
		main.findViewById(R.id.iv_default_account).performClick();
		BabyEditActivity form = openForm(main);
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// A plain red 200 by 200 bitmap stands for the cropped gallery picture.
		cropped.eraseColor(Color.RED);
		pickPicture(form, cropped);
		fill(form, "小明", false);
		form.findViewById(R.id.btn_complete).performClick();
		// The form finishes only after the creation has gone through, so the checks wait for that.
		until(form::isFinishing);

		List<Baby> babies = new BabyDaoImpl(app).getBabysByUid(uid);
		Baby baby = babies.get(0);
		assertEquals("小明", baby.getName());
		// Gender 2 follows from fill being given false, which taps the girl option.
		assertEquals(Integer.valueOf(2), baby.getGender());
		assertEquals(baby.getId(), UserState.getCurBabyId(app));
		assertTrue(baby.getIconName().length() > 0);
		// The picture is fetched straight from the local server at /upload/<uid>/<icon name> with
		// NO_PROXY, bypassing the JVM proxy.
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ PORT + "/upload/" + uid + "/" + baby.getIconName())
				.openConnection(Proxy.NO_PROXY);
		try (InputStream in = get.getInputStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		TextView title = (TextView) main.findViewById(R.id.tv_default_title);
		// The main screen's title switches to the new baby asynchronously, so the test polls for
		// it.
		until(() -> "小明".equals(title.getText().toString()));

		// the next form starts without that picture, and a baby without one is created too
		BabyEditActivity next = openForm(main);
		fill(next, "小红", true);
		next.findViewById(R.id.btn_complete).performClick();
		until(next::isFinishing);
		// The second baby is the second row for this user, and it has no icon name.
		Baby second = new BabyDaoImpl(app).getBabysByUid(uid).get(1);
		assertEquals("小红", second.getName());
		assertEquals("", second.getIconName());
		until(() -> "小红".equals(title.getText().toString()));
	}

	/** the form as the main screen's "+" cell (the strip's last) opens it */
	private BabyEditActivity openForm(DefaultActivity main) {
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_baby_list);
		// The "+" cell is the strip's last, and its index is passed as both position and id.
		int last = gallery.getAdapter().getCount() - 1;
		gallery.performItemClick(gallery.getAdapter().getView(last, null, gallery), last, last);
		return next(main, BabyEditActivity.class);
	}

	/** types a name, taps a sex and picks a birthday in 2012 on the baby form */
	private static void fill(BabyEditActivity form, String name, boolean boy) {
		((EditText) form.findViewById(R.id.et_user_name)).setText(name);
		form.findViewById(boy ? R.id.tv_boy : R.id.tv_girl).performClick();
		pickDate(form, R.id.right_tv_birthday, 2012, 4, 20);
	}
}
