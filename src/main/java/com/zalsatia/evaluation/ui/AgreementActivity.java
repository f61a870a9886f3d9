/*
 * Displays the agreement screen by loading the activity_agreement layout into a window without a
 * title bar, with no other logic.
 */
package com.zalsatia.evaluation.ui;

import android.os.Bundle;
import android.view.Window;

import com.zalsatia.evaluation.R;

/**
 * 协议展示界面
 * 
 * 
 */
public class AgreementActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);

	}

}
