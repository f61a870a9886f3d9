package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalsatia.evaluation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SendEmailActivity has no caller: started by intent, its send hands an ACTION_SEND chooser on. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	@Test
	public void sendHandsTheMailToAChooserAndClosesOnReturn() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class)
				.putExtra("title", "宝宝的故事").putExtra("content", "从前有座山");
		SendEmailActivity activity = Robolectric.buildActivity(SendEmailActivity.class, start).setup().get();
		assertEquals("宝宝的故事", ((EditText) activity.findViewById(R.id.mTitle)).getText().toString());
		((EditText) activity.findViewById(R.id.mMailTo)).setText("mum@example.com");

		activity.findViewById(R.id.mSend).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("plain/text", send.getType());
		assertArrayEquals(new String[] { "mum@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("宝宝的故事", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("从前有座山", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
