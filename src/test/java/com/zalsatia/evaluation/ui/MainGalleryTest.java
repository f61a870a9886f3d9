/*
 * Checks the main screen's baby strip for a user with two babies created through NetProtocol. The
 * account icon shows a Gallery whose cells are the babies followed by a create cell. Clicking the
 * first cell makes that baby current in UserState and retitles the screen, and the last cell
 * starts BabyEditActivity with type 4.
 */
package com.zalsatia.evaluation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.zalsatia.evaluation.AppTestSupport;
import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainGalleryTest extends AppTestSupport {

	@Test
	public void galleryMakesAnotherBabyCurrent() throws Exception {
		signedIn("13800000004");
		NetProtocol np = new NetProtocol(app);
		assertTrue(np.createBaby("大宝", 1300000000L, 1, null, ""));
		assertTrue(np.createBaby("二宝", 1400000000L, 2, null, ""));
		List<Baby> babies = new BabyDaoImpl(app).getBabysByUid(uid);
		DefaultActivity main = mainScreen();
		TextView title = (TextView) main.findViewById(R.id.tv_default_title);
		// Of the two babies, the one created last is current at first.
		assertEquals("二宝", title.getText().toString());

		main.findViewById(R.id.iv_default_account).performClick();
		View strip = main.findViewById(R.id.layout_baby_list);
		assertEquals(View.VISIBLE, strip.getVisibility());
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_baby_list);
		// The Gallery holds the two babies plus the create cell.
		assertEquals(3, gallery.getAdapter().getCount());
		// Cell 0 is the first baby in getBabysByUid's order, as the id check below relies on.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);

		assertEquals(babies.get(0).getId(), UserState.getCurBabyId(app));
		assertEquals("大宝", title.getText().toString());
		// the last cell is "+"
		View add = gallery.getAdapter().getView(2, null, gallery);
		assertEquals(main.getString(R.string.create_baby),
				((TextView) add.findViewById(R.id.tv_item_baby_name)).getText().toString());
		gallery.performItemClick(add, 2, 2);
		Intent next = started(main, BabyEditActivity.class);
		// The create cell starts the baby form with type 4.
		assertEquals(4, next.getIntExtra("type", -1));
	}
}
