/*
 * Walks the share path from the story list into SendEmailActivity under Robolectric. It checks
 * that the chosen story's title and text fill the email fields, and that send starts an
 * ACTION_CHOOSER wrapping an ACTION_SEND intent with the typed recipient, subject and body. A
 * cancelled chooser result then closes the screen.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertArrayEquals;
import static com.zalsatia.evaluation.AppTestSupport.next;
import static com.zalsatia.evaluation.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsatia.evaluation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A story's share button opens SendEmailActivity with the story; its send hands an ACTION_SEND
 * chooser on. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	@Test
	public void sharedStoryIsHandedToAChooserAndTheScreenClosesOnReturn() {
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		ListView list = story.findViewById(R.id.lv_story_list);
		// The click at position 1 needs both rows in the adapter, so their arrival is awaited
		// before clicking.
		until(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		// The share icon is looked up only after the story opens, so it is awaited before it is
		// clicked.
		until(() -> (View) story.findViewById(R.id.iv_story_shared)).performClick();
		SendEmailActivity activity = next(story, SendEmailActivity.class);
		assertEquals("小熊学分享", ((EditText) activity.findViewById(R.id.mTitle)).getText().toString());
		assertEquals("小熊有一篮苹果，它和朋友们一起分享，大家都很开心。",
				((EditText) activity.findViewById(R.id.mMailContent)).getText().toString());
		((EditText) activity.findViewById(R.id.mMailTo)).setText("mum@example.com");

		activity.findViewById(R.id.mSend).performClick();

		// The chooser is started for a result, so it is read from the for-result record that
		// receiveResult later answers.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("plain/text", send.getType());
		assertArrayEquals(new String[] { "mum@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("小熊学分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the start of the body is compared, so the test still holds whatever follows the
		// story text.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("小熊有一篮苹果"));

		// A cancelled result with no data is handed back; isFinishing shows the screen closes even
		// when nothing was sent.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
