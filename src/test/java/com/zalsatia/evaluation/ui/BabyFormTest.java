/*
 * Checks that the baby form, opened as the main screen's "+" cell opens it, refuses a birthday two
 * days in the future. The refusal must show the birthday error toast, keep the form open and store
 * no baby for the user.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BabyFormTest extends AppTestSupport {

	@Test
	public void birthdayInTheFutureIsRefused() {
		signedIn("13800000005");
		// as the main screen's "+" cell starts it
		Intent intent = new Intent(app, BabyEditActivity.class).putExtra("type", 4);
		BabyEditActivity activity = Robolectric.buildActivity(BabyEditActivity.class, intent).setup().get();

		((EditText) activity.findViewById(R.id.et_user_name)).setText("小明");
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 2);
		// The birthday is set two days ahead of today's date.
		pickDate(activity, R.id.right_btn_birthday, next.get(Calendar.YEAR), next.get(Calendar.MONTH),
				next.get(Calendar.DATE));
		activity.findViewById(R.id.btn_complete).performClick();
		// Idling the main looper lets the toast, which is posted, be shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.baby_birth_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// No baby row exists for the user, so the lookup returns null.
		assertNull(new BabyDaoImpl(app).getBabysByUid(uid));
	}
}
