/*
 * Collects free-text feedback, with a length limit while typing and a minimum length before
 * sending. A TextWatcher keeps the remaining-character label current and cuts any character that
 * pushes the text past maxLength. The complete button checks the text, and when the device is
 * online it shows the progress dialog and runs FeedBackActivityTask. That task posts the text
 * through NetProtocol.feedBack and closes the screen on success.
 */
package com.zalsatia.evaluation.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.utils.DTUtils;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.PublicUtil;

/**
 * @Description 意见反馈页面
 */
public class FeedBackActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Screen for sending feedback. Input is capped at maxLength characters and must pass a minimum
     * length before it is sent.
     */
    private ImageButton ib_back;
    private TextView tv_font_num_mid;
    private EditText et_feedback;
    private Button btn_complete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        findView();
    }

    private void findView() {
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_font_num_mid = (TextView) findViewById(R.id.tv_font_num_mid);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
        // Keeps the remaining-count label in step with the text and cuts input that goes past maxLength.
        et_feedback.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            // Latest text seen in onTextChanged; afterTextChanged uses its length to decide
            // whether to cut.
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count can briefly go negative: 301 characters shows -1 before the cut, and
                // the setText below fires the watcher again, which then shows 0.
                int number = maxLength - s.length();
                tv_font_num_mid.setText("" + number);
                selectionStart = et_feedback.getSelectionStart();
                selectionEnd = et_feedback.getSelectionEnd();
                // Only text longer than maxLength is cut; at exactly 300 characters nothing is
                // removed.
                if (temp.length() > maxLength) {
                    // 超出字数上限时删除光标前刚输入的字符
                    s.delete(selectionStart - 1, selectionEnd);
                    // The cursor position is saved first because setText moves the cursor: where
                    // the cut character was, within the shortened text.
                    int tempSelection = Math.min(selectionStart - 1, s.length());
                    et_feedback.setText(s);
                    et_feedback.setSelection(tempSelection);
                }
            }
        });
        btn_complete = (Button) findViewById(R.id.btn_complete);
        btn_complete.setOnClickListener(this);
    }

    /**
     * 按键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 按钮处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_back:
            finish();
            break;
        case R.id.btn_complete:
            String msg = et_feedback.getText().toString();
            // The minimum is measured with PublicUtil.getCharLength, not String.length; a result
            // below 6 shakes the button and shows the minimum-length message.
            if (msg == null || msg.isEmpty() || PublicUtil.getCharLength(msg) < 6) {
                DTUtils.startAnimationErr(this, v);
                Toast.makeText(this, R.string.min_input_msg, Toast.LENGTH_SHORT).show();
            } else if (msg.length() > 0) {
                // The network is checked before the dialog appears, so with no connection only the
                // no-network toast is shown and nothing is sent.
                if (NetUtil.checkNet(this)) {
                    pd.setMessage(getResources().getString(R.string.pd_excuting));
                    pd.show();
                    FeedBackActivityTask feedBackActivityTask = new FeedBackActivityTask();
                    feedBackActivityTask.execute();
                } else {
                    NetUtil.showToastNoNet(this);
                }
            } else {
                DTUtils.startAnimationErr(this, v);
            }

            break;
        default:
            break;
        }
    }

    /**
     * 提交反馈的后台任务
     */
    class FeedBackActivityTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // 与服务器进行交互
            NetProtocol netProtocol = new NetProtocol(FeedBackActivity.this);
            // The text is read again from the field at send time, not taken from the msg checked
            // in onClick.
            return netProtocol.feedBack(et_feedback.getText().toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and failure.
            pd.dismiss();
            super.onPostExecute(result);
            // The result is the Boolean that feedBack returned, unboxed here.
            boolean res = (Boolean) result;
            if (res) {
                Toast.makeText(FeedBackActivity.this,
                        FeedBackActivity.this.getResources().getString(R.string.feedback_success),
                        Toast.LENGTH_SHORT).show();
                // Only success closes the screen; on failure the typed text stays in place for
                // another try.
                finish();
            } else {
                Toast.makeText(FeedBackActivity.this,
                        FeedBackActivity.this.getResources().getString(R.string.feedback_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An instance field, so it is already 300 when onCreate attaches the watcher that reads it.
     */
    private int maxLength = 300;
}
