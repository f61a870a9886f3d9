/*
 * Pre-fills the subject and body from the "title" and "content" extras, lets the user edit them
 * and type a recipient, then passes all three to a system chooser so the user can pick an email
 * app. When the chooser returns, whatever its result, the screen closes.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zalsatia.evaluation.R;

public class SendEmailActivity extends BasicActivity implements OnClickListener {

	private EditText mMailTo,mTitle,mMailContent;
	private Button mSend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_mail);

		findView();

	}

	private void findView() {
		mMailTo = (EditText) findViewById(R.id.mMailTo);
		mTitle = (EditText) findViewById(R.id.mTitle);
		mSend = (Button) findViewById(R.id.mSend);
		mSend.setOnClickListener(this);
		mMailContent = (EditText) findViewById(R.id.mMailContent);
		Intent intent = getIntent();
		// The starting intent must carry extras, since getExtras is used directly; a missing key
		// only leaves its field empty.
		String content = intent.getExtras().getString("content");
		String title = intent.getExtras().getString("title");
		mMailContent.setText(content);
		mTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mSend:
			sendEmail();
			break;

		default:
			break;
		}

	}

	private void sendEmail() {
		//接收人
		String[] receiver = new String[] { mMailTo.getText().toString() };
		String subject = mTitle.getText().toString();//邮件标题
		String content = mMailContent.getText().toString();//邮件内容

		// EXTRA_EMAIL takes an array, so the single typed address is wrapped in a one-element
		// array above.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.setType("plain/text");
		// 设置邮件默认地址
		email.putExtra(android.content.Intent.EXTRA_EMAIL, receiver);
		// 设置邮件默认标题
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// 设置要默认发送的内容
		email.putExtra(android.content.Intent.EXTRA_TEXT, content);
		// 调用系统的邮件系统
		//将返回已经执行强制关闭退出
		startActivityForResult(
				Intent.createChooser(email, "请选择邮件发送软件"), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, including a cancel, closes this screen, so the user goes back to the screen
		// that opened it.
		finish();
	}
}
