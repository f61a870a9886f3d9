package com.zalsatia.evaluation.dao.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.utils.UserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void babySavedIsReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		UserState.setUserId(42L, context);
		BabyDao dao = new BabyDaoImpl(context);
		dao.addBaby(new Baby(7L, "小明", 1300000000L, "icon", 42L, 1, 1400000000L, 0));
		Baby baby = dao.findBabyById(7L);
		assertEquals("小明", baby.getName());
		assertEquals(Long.valueOf(1300000000L), baby.getBirthday());
	}
}
