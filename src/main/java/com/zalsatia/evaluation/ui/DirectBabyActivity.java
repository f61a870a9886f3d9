/*
 * Lets the user choose which of their stored babies a set of reports belongs to, then sends that
 * choice to the server. The baby list is read from the local database before the views are bound.
 * The adapter draws the list and marks the row at curIndex; tapping a row or its check icon moves
 * curIndex and redraws. Confirm starts DirectBabyActivityTask, and on success that task chains
 * into SyncUserInfoTask, which makes the chosen baby current, sends a broadcast and closes the
 * screen. Creating a baby instead hands the report extras on to BabyEditActivity, and Back asks
 * before discarding.
 */
package com.zalsatia.evaluation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.UserDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.NetUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DirectBabyActivity extends BasicActivity implements View.OnClickListener{

    /**
     * Report ids exactly as received in the "reportIds" extra, passed unchanged to setReport and
     * to BabyEditActivity.
     */
    private String reportIds;
    /**
     * Read from the "reportMinCreateTime" extra and later stored through UserState.setBtSyncUser
     * just before the user info sync.
     */
    private long reportMinCreateTime;
    /**
     * Starts as an empty list and is replaced by the DAO result in setDataForBaby; the adapter and
     * the tasks still guard against null.
     */
    private List<Baby> babys = new ArrayList<Baby>();
    private Button btn_create_baby;
    /**
     * Index into babys of the chosen baby, 0 (the first baby) by default. It drives the row
     * highlight, the baby id sent by setReport and the baby made current after the sync.
     */
    private int curIndex = 0;
    private ImageButton ib_confirm;
    private ListView lv_direct_baby;
    private DirectBabyAdapter directBabyAdapter;
    /**
     * One Calendar shared by every getView call, reset from each baby's birthday before the age is
     * computed; it is created in findView.
     */
    Calendar calendar;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_direct_baby);
        // The list is loaded before findView attaches the adapter, so the first draw already sees
        // the user's babies.
        setDataForBaby();
        findView();
    }

    private void findView() {
        // Both extras are required here. They are forwarded to BabyEditActivity, and
        // reportMinCreateTime is also stored by SyncUserInfoTask before the sync.
        reportIds = getIntent().getExtras().getString("reportIds");
        reportMinCreateTime = getIntent().getExtras().getLong("reportMinCreateTime");
        ib_confirm = (ImageButton) findViewById(R.id.ib_confirm);
        ib_confirm.setOnClickListener(this);
        btn_create_baby = (Button) findViewById(R.id.btn_create_baby);
        btn_create_baby.setOnClickListener(this);
        lv_direct_baby = (ListView) findViewById(R.id.lv_direct_baby);
        directBabyAdapter = new DirectBabyAdapter(this);
        lv_direct_baby.setAdapter(directBabyAdapter);

        calendar = Calendar.getInstance();
    }

    /**
     * 设置宝宝列表数据
     * */
    private void setDataForBaby() {
        BabyDaoImpl bdi = new BabyDaoImpl(this);
        // Loads only the babies of the logged-in user id; the order of this list decides which
        // baby index 0, the default choice, refers to.
        babys = bdi.getBabysByUid(UserState.getUserId(getApplicationContext()));
    }

    /**
     * 按钮事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // Confirm runs DirectBabyActivityTask and then SyncUserInfoTask. The dialog shown here stays
        // up across both tasks and is dismissed only in their onPostExecute.
        case R.id.ib_confirm:
            if (NetUtil.checkNet(this)) {
                pd.setMessage(getResources().getString(R.string.pd_excuting));
                pd.show();
                DirectBabyActivityTask directBabyActivityTask = new DirectBabyActivityTask();
                directBabyActivityTask.execute();
            } else {
                NetUtil.showToastNoNet(this);
            }
            break;

        case R.id.btn_create_baby:
            Intent intent = new Intent(DirectBabyActivity.this, BabyEditActivity.class);
            intent.putExtra("type", BabyEditActivity.TYPE_NEW_BABY_DIRECT);
            intent.putExtra("reportIds", reportIds);
            intent.putExtra("reportMinCreateTime", reportMinCreateTime);
            startActivity(intent);
            // Finishing removes this screen, so leaving BabyEditActivity does not return here.
            finish();
            break;
        }
    }

    /**
     * 按键事件处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always asks for confirmation before leaving; the other keys keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDiscardDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示退出确认提示对话框
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setMessage(getResources().getString(R.string.discard_content));
        // Discard makes the first baby current, if the user has one. CLEAR_TOP removes the
        // activities above DefaultActivity.
        builder.setPositiveButton(getResources().getString(R.string.discard),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 若选退出，需初始化完，跳转到主页面
                        // 同时，应把默认信息中的默认baby选为自己的第一个baby
                        // 所以先设置此baby为默认baby
                        if (babys != null && babys.size() > 0) {
                            UserState.setCurBabyId(babys.get(0).getId(), DirectBabyActivity.this);
                        }
                        Intent intent = new Intent(DirectBabyActivity.this,
                                DefaultActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }
    /**
     * Second step, run only after setReport succeeds: it records reportMinCreateTime through
     * UserState, then syncs user info from the server off the UI thread.
     */
    class SyncUserInfoTask extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            UserState.setBtSyncUser(reportMinCreateTime,DirectBabyActivity.this);
            NetProtocol netProtocol = new NetProtocol(DirectBabyActivity.this);
            return netProtocol.syncUserInfo();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the dialog closes and the screen stays open with no message, so confirm
            // can be pressed again.
            if (!result) {
                pd.dismiss();
                return;
            }
            super.onPostExecute(result);
            pd.dismiss();
            Toast.makeText(DirectBabyActivity.this, R.string.direct_baby_success,
                    Toast.LENGTH_SHORT).show();
            // curIndex still points at the baby the reports were sent to, so that baby becomes
            // current before the broadcast goes out to listeners for this action.
            UserState.setCurBabyId(babys.get(curIndex).getId(),DirectBabyActivity.this);
            Intent itUpdate = new Intent("com.zalsatia.evaluation.directbaby");
            sendBroadcast(itUpdate);
            finish();
        }
    }

    /**
     * Sends the report ids, the chosen baby's id and the temporary user and baby ids kept in
     * UserState; the result decides whether the sync step runs.
     */
    public class DirectBabyActivityTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // With no baby there is none to take the reports: the direction fails.
            if (babys == null || babys.isEmpty()) {
                return false;
            }
            NetProtocol netProtocol = new NetProtocol(DirectBabyActivity.this);
            return netProtocol.setReport(reportIds,
                    babys.get(curIndex).getId(),
                    UserState.getTmp_uId(DirectBabyActivity.this),
                    UserState.getTmp_bId(DirectBabyActivity.this));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result and false are both treated as failure: the dialog closes and the
            // failure message is shown.
            if (result == null || !result) {
                pd.dismiss();
                Toast.makeText(DirectBabyActivity.this, R.string.direct_baby_fail,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The progress dialog stays shown here; SyncUserInfoTask dismisses it.
            SyncUserInfoTask syncUserInfoTask = new SyncUserInfoTask();
            syncUserInfoTask.execute();

        }
    }
    /**
     * Creates a baby on the server with the default name and the values in tempBabyBirthday and
     * tempBabySex. On success it reloads the local list and directs the reports to the last entry.
     */
    public class CreateBabyActivityTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            NetProtocol netProtocol = new NetProtocol(DirectBabyActivity.this);
            return netProtocol.createBaby(
                    DirectBabyActivity.this.getResources().getString(R.string.baby_default_name),
                    tempBabyBirthday, tempBabySex,
                    null,"");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null || !result) {
                pd.dismiss();
                Toast.makeText(DirectBabyActivity.this, R.string.create_baby_fail,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            setDataForBaby();
            // Points curIndex at the last baby of the reloaded list; with three babies it becomes
            // 2.
            curIndex = babys.size() - 1;
            // 开始定向
            new DirectBabyActivityTask().execute();
        }
    }
    // 当创建新的baby后，定向使用
    private Long tempBabyBirthday;
    private int tempBabySex;
    /**
     * Draws one row per baby in babys. getItem and getItemId both return the position, so callers
     * get indices rather than Baby objects.
     */
    class DirectBabyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        
        public DirectBabyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero rows, so getView is never asked for a row that does
            // not exist.
            if (babys != null && babys.size() > 0) {
                return babys.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so the listeners
            // below always belong to this row's own position.
            View view = mInflater.inflate(R.layout.item_direct_baby, null);
            if (babys != null && babys.size() > 0) {
                RelativeLayout rl_direct_baby = (RelativeLayout) view
                        .findViewById(R.id.rl_direct_baby);
                final ImageView iv_baby_choose = (ImageView) view.findViewById(R.id.iv_baby_choose);
                
                // Only the row at curIndex shows the chosen icon, so exactly one row is
                // highlighted after each redraw.
                if (position == curIndex) {
                    iv_baby_choose.setBackgroundResource(R.drawable.btn_babychoose_click);
                } else {
                    iv_baby_choose.setBackgroundResource(R.drawable.btn_babychoose_normal);
                }
                TextView tv_item_descript_name = (TextView) view
                        .findViewById(R.id.tv_item_descript_name);
                TextView tv_item_descript_other = (TextView) view
                        .findViewById(R.id.tv_item_descript_other);
                ImageView iv_item_head = (ImageView) view.findViewById(R.id.iv_item_head);
                Baby baby = babys.get(position);
                String name = baby.getName();

                Long birthday = baby.getBirthday();
                String iconName = baby.getIconName();
                Integer gender = baby.getGender();
                tv_item_descript_name.setText(name);
                String boy = DirectBabyActivity.this.getResources().getString(R.string.boy);
                String girl = DirectBabyActivity.this.getResources().getString(R.string.girl);
                StringBuffer desc = new StringBuffer();
                // Gender 1 shows the boy label; any other value shows the girl label.
                desc.append(gender == 1 ? boy : girl);
                // The birthday is treated as seconds and scaled to the milliseconds Calendar
                // expects, for example 1,000,000,000 s becomes 1,000,000,000,000 ms.
                calendar.setTimeInMillis(birthday * 1000);
                desc.append(BabyManagerActivity.getAge(calendar.getTime()) + "岁");
                // 是否整岁显示不同
                int month = BabyManagerActivity.getMonth(calendar.getTime());
                // An exact number of years adds 整; otherwise 零N个月 is added, so age 2 with month 3
                // reads 2岁零3个月 after the gender label.
                if (month == 0)
                    desc.append("整");
                else
                    desc.append("零" + month + "个月");
                tv_item_descript_other.setText(desc);
                UserDaoImpl udi = new UserDaoImpl(getApplicationContext());
                // The owning user record supplies the icon path and security value that
                // setViewIcon needs together with the icon name and uid.
                User user = udi.findUserById(baby.getUid(), baby.getId());
                setViewIcon(iv_item_head, iconName, user.getPath(),
                        user.getSecurity(), String.valueOf(baby.getUid()));
                
                rl_direct_baby.setOnClickListener(new View.OnClickListener() {//选整行
                    
                    @Override
                    public void onClick(View v) {
                      // Moves the selection and redraws the whole list so the row chosen before
                      // loses its highlight; this row's icon is also set here so it changes at
                      // once.
                      curIndex = position;
                      iv_baby_choose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_babychoose_click));
                      directBabyAdapter.notifyDataSetChanged();
                        
                    }
                });
                
                iv_baby_choose.setOnClickListener(new View.OnClickListener() {//选单个按钮
                    
                    @Override
                    public void onClick(View v) {
                        // Same selection step as the row click, for taps that land on the check
                        // icon itself.
                        curIndex = position;
                        iv_baby_choose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_babychoose_click));
                        directBabyAdapter.notifyDataSetChanged();
                    }
                });

            }
            return view;
        }
        
    }
}
