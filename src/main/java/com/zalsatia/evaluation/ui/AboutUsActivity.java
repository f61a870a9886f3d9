/*
 * Shows the about-us screen without a title bar; the back button closes it, and the agreement
 * button opens AgreementActivity on top of it.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.zalsatia.evaluation.R;

/**
 * 关于我们 
 *
 */
public class AboutUsActivity extends BasicActivity implements OnClickListener {

	private ImageButton ib_back;
	private Button btn_agreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 不要标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature is requested before setContentView, because window features must be
		// requested before any content is added.
		setContentView(R.layout.activity_about_us);

		// Views are looked up only after setContentView has inflated the layout; earlier,
		// findViewById would find nothing.
		findView();
	}

	private void findView() {
		this.ib_back = (ImageButton) findViewById(R.id.ib_back);
		// The activity handles both buttons itself, and onClick tells them apart by view id.
		this.ib_back.setOnClickListener(this);
		
		this.btn_agreement = (Button) findViewById(R.id.btn_agreement);
		this.btn_agreement.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		// Only Back is consumed here, and it closes the screen; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;// 关闭活动
		case R.id.btn_agreement:
			// Opens the agreement screen on top; this screen stays in the back stack, so Back
			// returns here.
			Intent intent = new Intent(this,AgreementActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
