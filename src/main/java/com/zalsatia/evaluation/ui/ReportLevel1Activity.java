/*
 * Shows a stored level-1 evaluation report for the current baby. Database reads run on a
 * background task and the results go into activity fields; the widgets are then filled on the UI
 * thread. The group's level-2 reports are inflated as sections, each with per-dimension percentage
 * bars. Three charts are drawn: a bar chart of level-2 score against average, a line chart of
 * dimension sums, and a growth line across earlier level-1 reports. The home image and the back
 * key can both return to DefaultActivity.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.BabyDao;
import com.zalsatia.evaluation.dao.db.ChildrenDao;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.ReportDao;
import com.zalsatia.evaluation.dao.db.ReportPlanDao;
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ChildrenDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportPlanDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.Children;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.entity.report.ReportLevel2;
import com.zalsatia.evaluation.entity.report.ReportPlan;
import com.zalsatia.evaluation.ui.widget.Chart;
import com.zalsatia.evaluation.ui.widget.ChartView;
import com.zalsatia.evaluation.ui.widget.LineChartView;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UnitTransfer;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 第一级别（一级报告）
 * */
public class ReportLevel1Activity extends BasicActivity implements
        OnClickListener {
    TextView tvBabyName, tvBabyGender, tvBabyAge, tvReportCreateTime,
            tvShitiNo;
    LinearLayout layoutLevel2Report, layoutReportSuggest;
    ImageView ivReportLineQuxian, ivDefaultMain;
    TextView tvYoushi, tvLieshi, tvMubiaoDescription, tvCelvDescription,
            tvGuanchaDescription, tvReportInfoSuggest,tvTitle,tvQuxianTitle;
    ReportLevel1 reportLevel1;
    List<Group> group2s;
    /**
     * One list of level-3 groups per kept level-2 group, in the same order as group2s.
     */
    List<List<Group>> groups_3 = new ArrayList<List<Group>>();
    /**
     * Per kept level-2 group, the children rows whose sum values drive that section's percentage
     * bars.
     */
    List<List<Children>> children = new ArrayList<List<Children>>();
    /**
     * Rows for the whole result, not per group; their sum and avg values feed the dimension line
     * chart.
     */
    List<Children> childrenLevel3 = new ArrayList<Children>();
    List<ReportLevel1> reportLevel1List;// 根据group1Id查询的List<ReportLevel1>对象
    Baby baby;
    ChartView cvChartView;
    LineChartView lcvWeidu,lcvQuxian;
    RelativeLayout layoutQuxian;
    Group group;
    /**
     * Holds the "from" extra; -1 when the extra is absent. onBackPressed compares it with
     * Constant.TYPE_FROM_FINISH_CONTENT.
     */
    int typeFromActivity = -1;
    /**
     * Item count for the group read from UserState; bindData shows 80 instead when this is 0.
     */
    int count = 0;
    List<ReportPlan> reportPlans;
    /**
     * Horizontal labels for the bar chart, one name per kept level-2 group.
     */
    String[] hValue_CV = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_level1);
        // Views must be looked up before the task starts, because onPostExecute writes into them.
        findView();
        // operateData runs off the main thread and bindData runs after it, so every field bindData
        // reads is already set.
        new findDataTask().execute();
    }

    private void findView() {
        ivDefaultMain= (ImageView) findViewById(R.id.iv_start_content_main);
        tvTitle=(TextView) findViewById(R.id.tv_default_title);
        
        tvBabyName = (TextView) findViewById(R.id.tv_baby_name);
        tvBabyGender = (TextView) findViewById(R.id.tv_baby_gender);
        tvBabyAge = (TextView) findViewById(R.id.tv_baby_age);
        tvReportCreateTime = (TextView) findViewById(R.id.tv_report_create_time);
        tvShitiNo = (TextView) findViewById(R.id.tv_result_title_1);

        cvChartView = (ChartView) findViewById(R.id.chartView);
        lcvWeidu = (LineChartView) findViewById(R.id.linechartView);
        lcvQuxian=(LineChartView) findViewById(R.id.linechartView_1);
        layoutQuxian=(RelativeLayout) findViewById(R.id.layout_chengzhang_zhexian);
        ivReportLineQuxian=(ImageView) findViewById(R.id.iv_report_line4);
        tvQuxianTitle=(TextView) findViewById(R.id.tv_cz_weidu_title);
        
        layoutLevel2Report = (LinearLayout) findViewById(R.id.layout_level2_report);
        layoutReportSuggest = (LinearLayout) findViewById(R.id.layout_report_suggest);
        tvReportInfoSuggest=(TextView) findViewById(R.id.tv_report_info_suggest);
        tvYoushi = (TextView) findViewById(R.id.tv_youshi);
        tvLieshi = (TextView) findViewById(R.id.tv_lieshi);
        tvMubiaoDescription = (TextView) findViewById(R.id.tv_mubiao_description);
        tvCelvDescription = (TextView) findViewById(R.id.tv_celv_description);
        tvGuanchaDescription = (TextView) findViewById(R.id.tv_guancha_description);
    }

    private void operateData() {
        Intent intent = getIntent();
        // Missing extras default to -1 and are passed on to the DAO queries unchanged.
        int result_id = intent.getIntExtra("result_id", -1);
        int group_1_id = intent.getIntExtra("group_1_id", -1);
        typeFromActivity = intent.getIntExtra("from", -1);
        BabyDao babyDao = new BabyDaoImpl(this);
        GroupDao groupDao = new GroupDaoImpl(this);
        ReportDao reportDao = new ReportDaoImpl(this);
        ChildrenDao childrenDao = new ChildrenDaoImpl(this);
        long bid = UserState.getCurBabyId(this);
        // Signed-out users get their baby from the temporary store, signed-in users from the
        // regular baby table; both use the same current baby id.
        if (!UserState.checkSignIn(this))
            baby = babyDao.findTempBaby(bid);
        else
            baby = babyDao.findBabyById(bid);
        group = groupDao.findGroupById(group_1_id);
        reportLevel1 = reportDao.findReportLevel1(result_id, group_1_id, bid);
        group2s = groupDao.findGroup2Level1(group_1_id);
        hValue_CV=new String[group2s.size()];
        // hValue_CV, groups_3 and children are filled at the same index as group2s and
        // reportLevel2s. bindData relies on index i lining up across these lists.
        for (int i = 0; i < group2s.size(); i++) {
            Group group2 = group2s.get(i);
            int group_id = group2.getGroupId();
            String name=group2.getName();
            // The name is written before the null check. If the group is dropped, the next group
            // revisits this index and overwrites it. Example: A, B and C where B has no report.
            // B's name lands at index 1, is removed, and C then writes index 1, giving [A, C].
            hValue_CV[i]=name;
            ReportLevel2 reportLevel2 = reportDao.findReportLevel2ForLevel1(
                    result_id, group_id, bid);
            // A level-2 group without a stored level-2 report is left out of group2s and of
            // every list below, so the next group takes its index.
            if (reportLevel2 == null) {
                // The decrement makes the next pass read the element that shifted into this slot,
                // so no group is skipped.
                group2s.remove(i--);
                continue;
            }
            List<Group> group3s = groupDao.findGroup3Level2(group_id);
            groups_3.add(group3s);
            if (reportLevel2 != null)
                reportLevel1.reportLevel2s.add(reportLevel2);
            children.add(childrenDao.findChildrenById(result_id, group_id, bid));
        }
        // Trims the unused tail so the label count equals the number of kept level-2 reports,
        // which the bar chart's data also has.
        hValue_CV = Arrays.copyOf(hValue_CV, group2s.size());
        childrenLevel3 = childrenDao.findChildrenById(result_id, bid);
        // Loads the group's level-1 reports up to this report's creation time, the source for the
        // growth chart.
        reportLevel1List = reportDao.findReportLevel1List(group_1_id, bid,
                reportLevel1.createTime);
        count = UserState.getCountContent(group_1_id, this);
        ReportPlanDao reportPlanDao = new ReportPlanDaoImpl(this);
        reportPlans = reportPlanDao.findReportPlan(result_id);
    }

    private void bindData() {
        String groupName=group.getName();
        ivDefaultMain.setOnClickListener(this);
        String name = String.format(this.getResources().getString(
                R.string.title_report),groupName);
        tvTitle.setText(name);
        String babyName=baby.getName();
        tvBabyName.setText(babyName);
        String sgender;
        int gender = baby.getGender();
        if (gender == 1)
            sgender = this.getResources().getString(R.string.gender_baby_boy);
        else
            sgender = this.getResources().getString(R.string.gender_baby_girl);
        tvBabyGender.setText(sgender);
        tvBabyAge.setText(DateUtil.formatAge(baby.getBirthday(),
                System.currentTimeMillis() / 1000));
        Long time = reportLevel1.createTime;
        // A value longer than 11 digits is taken as milliseconds. For example 1500000000000 (13
        // digits) becomes 1500000000 seconds before formatting.
        if (time.toString().length() > 11)
            time = time/1000;
        tvReportCreateTime.setText(DateUtil.formatYYYYMMDD(time));
        tvQuxianTitle.setText(String.format(this.getResources().getString(R.string.info_report_level2_quxian), groupName));
        count = (count == 0) ? 80 : count;
        tvShitiNo.setText(String.format(this.getResources().getString(
                R.string.info_report_result_level1), String.valueOf(count)));
        // Charts are bound before the sections are inflated. They read the lists that operateData
        // aligned.
        bindChartView();
        LayoutInflater layoutInflater = getLayoutInflater();
        if (reportLevel1 != null) {
            if (reportLevel1.reportLevel2s != null) {
                // Padding in pixels for the divider lines, converted from 5dp.
                int leftright=UnitTransfer.dip2px(this, 5);
                List<ReportLevel2> level2 = reportLevel1.reportLevel2s;
                for (int i = 0; i < level2.size(); i++) {
                    ReportLevel2 reportLevel2 = level2.get(i);
                    View viewLevel2 = layoutInflater.inflate(
                            R.layout.layout_report_level2, null);
                    TextView tvGroupTitle = (TextView) viewLevel2
                            .findViewById(R.id.tv_group_title);
                    TextView tvReportTypeValue = (TextView) viewLevel2
                            .findViewById(R.id.tv_report_type_value);
                    TextView tvReportCompare = (TextView) viewLevel2
                            .findViewById(R.id.tv_report_compare);
                    TextView tvReportActionResult = (TextView) viewLevel2
                            .findViewById(R.id.tv_report_action_result);
                    LinearLayout layoutLevel3Percent = (LinearLayout) viewLevel2
                            .findViewById(R.id.layout_level3_percent);
                    // Index i selects this report's group name here and its children and level-3
                    // groups below. This relies on operateData dropping the same indexes from all
                    // of them.
                    tvGroupTitle.setText(group2s.get(i).getName());
                    String type ;
                    // A null or blank type shows the generic type string. Otherwise the inner
                    // spaces become hyphens, so "a b" becomes "a-b", before it goes into the
                    // baby-type template.
                    if(reportLevel2.type==null || reportLevel2.type.trim().length()==0)
                        type=this.getResources().getString(R.string.info_report_type);
                    else{
                        type=reportLevel2.type;
                        type=type.trim().replace(" ", "-");
                        type=String.format(this.getResources().getString(R.string.info_report_baby_type),type);
                    }
                    tvReportTypeValue.setText(type);
                    String reportCompare = String.format(this.getResources()
                            .getString(R.string.info_report_compare),
                            this.group.getName(), reportLevel2.percent);
                    tvReportCompare.setText(reportCompare);
                    tvReportActionResult.setText(reportLevel2.action);
                    String sumPercent = getResources().getString(
                            R.string.info_sum_percent);
                    // A group with no children rows keeps an empty percentage area but still gets
                    // its section and divider.
                    List<Children> childs = children.get(i);
                    if (childs != null && childs.size() > 0) {
                        for (int j = 0; j < childs.size(); j++) {
                            View level3Report = layoutInflater
                                    .inflate(
                                            R.layout.item_report_level3_percent,
                                            null);
                            TextView tvTitle = (TextView) level3Report
                                    .findViewById(R.id.tv_level3_title);
                            TextView tvPercent = (TextView) level3Report
                                    .findViewById(R.id.tv_level3_percent);
                            ProgressBar pbPercent = (ProgressBar) level3Report
                                    .findViewById(R.id.pb_level3_percent);
                            TextView tvLeft=(TextView) level3Report.findViewById(R.id.tv_level3_left);
                            TextView tvRight=(TextView) level3Report.findViewById(R.id.tv_level3_right);
                            int sum = childs.get(j).sum;
                            int group_id = childs.get(j).group_id;
                            List<Group> group3s = groups_3.get(i);
                            for (int k2 = 0; k2 < group3s.size(); k2++) {
                                Group group3 = group3s.get(k2);
                                // Each child row is matched to its level-3 group by id. A row with
                                // no matching group keeps the layout's default texts but is still
                                // added.
                                if (group3.getGroupId() == group_id) {
                                    String title = group3.getName();
                                    String []titles=title.split(";");
                                    // Integer division truncates and the value is clamped to
                                    // 0..100. Example: sum 45 gives 75, sum 72 gives 120 then 100,
                                    // sum -3 gives 0.
                                    int dPercent = sum * 100 / 60;// 用固定总分60分计算各个因子的百分比
                                    dPercent = dPercent < 0 ? 0
                                            : (dPercent > 100 ? 100 : dPercent);
                                    // Produces numbering such as "2.3 " for the third level-3
                                    // group of the second section, with ";" in the name shown as
                                    // "-".
                                    tvTitle.setText(new StringBuilder().append(
                                            i + 1).append(".").append(k2 + 1).append(" ")
                                            .append(title.replace(";", "-"))
                                            .append("维度").toString());
                                    tvPercent
                                            .setText(String.format(sumPercent, dPercent
                                                    + ""));
                                    pbPercent.setProgress(dPercent);
                                    // The part before ";" is the left label and the part after it
                                    // the right label, so the level-3 name needs a ";" for
                                    // titles[1] to exist.
                                    tvLeft.setText(titles[0]);
                                    tvRight.setText(titles[1]);
                                }
                            }
                            layoutLevel3Percent.addView(level3Report);
                        }
                    }
                    layoutLevel2Report.addView(viewLevel2);
                    //行分割的线
                    ImageView ivReportLine=new ImageView(this);
                    ivReportLine.setImageResource(R.drawable.ico_report_line);
                    ivReportLine.setPadding(leftright, leftright, leftright, leftright);
                    layoutLevel2Report.addView(ivReportLine);
                    
                }
            }
        }
        tvYoushi.setText(reportLevel1.goodness);
        tvLieshi.setText(reportLevel1.defect);
        tvMubiaoDescription.setText(reportLevel1.target);
        tvCelvDescription.setText(reportLevel1.strategy);
        tvGuanchaDescription.setText(reportLevel1.watch);
        // The suggestion block stays in its layout state unless at least five report plans exist
        // for the result.
        if (reportPlans != null && reportPlans.size() >= 5) {
            String suggest=String.format(this.getResources()
                    .getString(R.string.info_report_suggest),babyName);
            tvReportInfoSuggest.setText(suggest);
            layoutReportSuggest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化化柱形图及折线图
     * */
    private void bindChartView() {
        // Fixed vertical scale for the bar chart: 0 to 180 in steps of 30.
        int []vValue_CV=new int[]{0, 30, 60, 90, 120, 150, 180};
        // One row per kept level-2 report, holding [score, avg]. Its length equals hValue_CV's
        // after the trim in operateData.
        int [][]chartData=new int[reportLevel1.reportLevel2s.size()][2];
        for(int i=0;i<chartData.length;i++){
            ReportLevel2 reportLevel2=reportLevel1.reportLevel2s.get(i);
            int score=reportLevel2.score;
            int avg=reportLevel2.avg;
            chartData[i][0]=score;
            chartData[i][1]=avg;
        }
        Chart chart = new Chart();
        chart.x = 0;
        // The bar chart starts 22dp down and fills the screen width. Its height is 300dp minus
        // that offset.
        chart.y = UnitTransfer.dip2px(this, 22);
        chart.width = screenWidth();
        chart.height = UnitTransfer.dip2px(this, 300) - chart.y;// 300时画布的高度，y值正上为负值
        if(hValue_CV!=null && chartData!=null){
            cvChartView.setChart(chart);
            cvChartView.setvValue(vValue_CV);
            cvChartView.sethValue(hValue_CV);
            cvChartView.setChartData(chartData);
            cvChartView.invalidate();
        }
        Chart chartLine = new Chart();
        chartLine.x = 0;
        chartLine.y = UnitTransfer.dip2px(this, 30);
        chartLine.width = screenWidth();
        chartLine.height = UnitTransfer.dip2px(this, 300) - chartLine.y;// 300时画布的高度，y值正上为负值
        int[] svValue = new int[] { 0, 20, 40, 60, 80, 100 };
        String[] shValue = new String[] { "抑郁;开心", "焦虑;安全感", "易怒;宽容", "孤僻;合群",
                "好斗;淡定", "自我中心;乐于助人", "对抗;懂事", "依赖;自主" };// 维度名称
        int[][] schartData = new int[][] { { 70, 50 }, { 80, 60 }, { 90, 80 },
                { 70, 60 }, { 80, 50 }, { 90, 80 }, { 70, 60 }, { 80, 50 }, };// 每個维度的分数，这里指总分和平均分
        int sizeLevel3=childrenLevel3.size();
        // Replaces the sample rows with one [sum, avg] row per level-3 children entry. The eight
        // shValue labels stay as the horizontal axis.
        schartData = new int[sizeLevel3][2];
        int tmpMax=0;
        for (int i = 0; i < sizeLevel3; i++) {
            Children children = childrenLevel3.get(i);
            schartData[i][0] = children.sum;
            schartData[i][1] = children.avg;
            // Tracks the largest sum or avg, which getArray uses to size the vertical axis.
            tmpMax=(tmpMax>children.sum)?tmpMax:children.sum;
            tmpMax=(tmpMax>children.avg)?tmpMax:children.avg;
        }
        svValue=getArray(tmpMax, svValue);
        lcvWeidu.setChart(chartLine);
        lcvWeidu.setvValue(svValue);
        lcvWeidu.sethValue(shValue);
        lcvWeidu.setChartData(schartData);
        lcvWeidu.invalidate();
        //成长走势折线图
        int [] cvValue=new int[]{0, 100, 200, 300, 400, 500};
        String []chValue=new String[]{"2012;10-10"};
        int[][]cchartData=new int[][]{{40, 50}};
        // The growth chart needs at least two reports. With one or none, its layout and divider
        // line are hidden.
        if(reportLevel1List!=null && reportLevel1List.size()>1){
            chValue=new String[reportLevel1List.size()];
            cchartData=new int[reportLevel1List.size()][2];
            int maxData=0;
            for(int i = 0; i < cchartData.length; i++){
                // Fills the chart from the last list element to the first, so chart point 0 is the
                // list's final report. This local shadows the field reportLevel1.
                ReportLevel1 reportLevel1 = reportLevel1List.get(cchartData.length-1-i);
                cchartData[i][0] = reportLevel1.score;
                cchartData[i][1] = reportLevel1.avg;
                maxData=(maxData>reportLevel1.score)?maxData:reportLevel1.score;
                maxData=(maxData>reportLevel1.avg)?maxData:reportLevel1.avg;
                Long time = reportLevel1.createTime;
                // Here more than 10 digits counts as milliseconds and is divided by 1000 before
                // the date label is made.
                time = time.toString().length() > 10 ? time / 1000 : time;
                chValue[i] = DateUtil.formatYYYY_MMDD(time);
            }
            cvValue=getArray(maxData, cvValue);
            // Reuses the dimension chart's geometry, with the same 30dp offset and 300dp canvas.
            lcvQuxian.setChart(chartLine);
            lcvQuxian.setvValue(cvValue);
            lcvQuxian.sethValue(chValue);
            lcvQuxian.setChartData(cchartData);
            lcvQuxian.invalidate();
        }else{
            layoutQuxian.setVisibility(View.GONE);
            ivReportLineQuxian.setVisibility(View.GONE);
        }
    }

    /**
     * Builds six evenly spaced axis ticks. It rounds max up to the next hundred above it, then
     * divides by five for the step. Example: max 230 gives 300/5 = 60 and ticks 0, 60 ... 300. Max
     * 300 gives 400 with step 80, and max 50 gives 0 ... 100 with step 20. A max of zero or less
     * returns defaultValue unchanged.
     */
    private int[] getArray(int max, int[] defaultValue) {
        if (max > 0) {
            int length = 6;
            int []value=new int[length];
            int key = ((max / 100 + 1) * 100) / (length - 1);
            for (int i = 0; i < length; i++)
                value[i] = i * key;
            return value;
        }
        return defaultValue;
    }

    /**
     * Runs operateData in doInBackground and bindData in onPostExecute, which AsyncTask calls on
     * the UI thread once loading returns.
     */
    class findDataTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            operateData();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            bindData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_start_content_main:
                Intent intent=new Intent(ReportLevel1Activity.this,DefaultActivity.class);
                // CLEAR_TOP brings back an existing DefaultActivity in the task and removes the
                // activities above it, including this report.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity first. After that, a report opened from the
        // finish-content flow also returns to DefaultActivity with CLEAR_TOP.
        super.onBackPressed();
        if (typeFromActivity == Constant.TYPE_FROM_FINISH_CONTENT) {
            Intent intent = new Intent(this, DefaultActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
