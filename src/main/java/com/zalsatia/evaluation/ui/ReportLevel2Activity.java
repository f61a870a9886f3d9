/*
 * Displays one level-2 evaluation report for the current baby, with basic details, overall level,
 * a score history chart and a progress row per level-3 dimension. onCreate binds the views and
 * starts findDataTask, which runs operateData off the UI thread to fill the shared fields from the
 * DAOs. onPostExecute then calls bindData, which reads those fields, so bindData must only run
 * after operateData has finished. The home image and back navigation can both return to
 * DefaultActivity with CLEAR_TOP.
 */
package com.zalsatia.evaluation.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.zalsatia.evaluation.dao.db.impl.BabyDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ChildrenDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.ReportDaoImpl;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.Children;
import com.zalsatia.evaluation.entity.report.ReportLevel2;
import com.zalsatia.evaluation.ui.widget.Chart;
import com.zalsatia.evaluation.ui.widget.LineChartView;
import com.zalsatia.evaluation.utils.Constant;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UnitTransfer;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;

/**
 * 二级报告展示
 */
public class ReportLevel2Activity extends BasicActivity implements android.view.View.OnClickListener{

	TextView tvTitle;
	ImageView ivDefaultMain;
	
	//基本信息
	TextView tvBabyName;
	TextView tvBabyGender;
	TextView tvBabyAge;
	TextView tvReportCreateTime;
	TextView tvGroupTitle;
	
	//总体发展水平
	TextView tvReportTypeValue;
	TextView tvReportCompare;
	TextView tvReportActionResult;
	
	// 成长曲线
	RelativeLayout layoutQuxian;
	ImageView ivReportLineQuxian;
	TextView tvQuxianTitle;
	LineChartView lineChartView;
	
	//三级维度报告：
	LinearLayout layoutLevel3Percent;
	
	
	/**
	 * History for the line chart, fetched in operateData; the chart is shown only when it holds
	 * more than one report.
	 */
	List<ReportLevel2> reportLevel2List = null;
	ReportLevel2 reportLevel2;  //二级报告
	Group group;  //二级指标组
	Baby baby;
	List<Children> children;  //三级维度报告
	/**
	 * Level-3 groups under the level-2 group; bindData matches each entry of children to one of
	 * these by group id for its title and end labels.
	 */
	List<Group> group3s;  //三级分类指标组
	
	/**
	 * Set from the "from" extra, which also defaults to -1; onBackPressed compares it with
	 * Constant.TYPE_FROM_FINISH_CONTENT.
	 */
	int typeFromActivity=-1; //上一界面标识，为1时返回后跳转首页
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏title
		setContentView(R.layout.activity_report_level2);
		
		findView();
		// The DAO queries run in the task's background thread, and the views are filled only
		// afterwards on the UI thread.
		new findDataTask().execute();
	}
	
	// 后台读取数据库数据
	class findDataTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			//从数据库中获取信息
			operateData();
			
			// The result is unused; operateData's work reaches bindData through the fields.
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			bindData();
		}
	}
	
	/**
	 * 初始化页面
	 */
	private void findView(){
		ivDefaultMain = (ImageView)findViewById(R.id.iv_start_content_main);
		tvTitle = (TextView) findViewById(R.id.tv_default_title);
		
		//基本信息界面显示
		tvBabyName = (TextView) findViewById(R.id.tv_baby_name);
		tvBabyGender = (TextView) findViewById(R.id.tv_baby_gender);
		tvBabyAge = (TextView) findViewById(R.id.tv_baby_age);
		tvReportCreateTime = (TextView) findViewById(R.id.tv_report_create_time);
		tvGroupTitle = (TextView) findViewById(R.id.tv_group_title);
		//总体发展水平
		tvReportTypeValue = (TextView) findViewById(R.id.tv_report_type_value);
		tvReportCompare = (TextView) findViewById(R.id.tv_report_compare);
		tvReportActionResult = (TextView) findViewById(R.id.tv_report_action_result);

		//成长曲线
		layoutQuxian = (RelativeLayout) findViewById(R.id.layout_chengzhang_quxian);
		ivReportLineQuxian = (ImageView) findViewById(R.id.iv_report_line_quxian);
		tvQuxianTitle = (TextView) layoutQuxian.findViewById(R.id.tv_cz_weidu_title);
		lineChartView = (LineChartView) layoutQuxian.findViewById(R.id.linechartView_1);
		
		//三级维度报告
		layoutLevel3Percent = (LinearLayout) findViewById(R.id.layout_level3_percent);
	}
	
	private void operateData() {
		Intent intent = getIntent();
		// Both ids default to -1 when the extra is absent.
		int group_2_id = intent.getIntExtra("group_2_id", -1);
		int result_id = intent.getIntExtra("result_id", -1);

		typeFromActivity = intent.getIntExtra("from", -1);			
		
		BabyDao babyDao = new BabyDaoImpl(this);
		ReportDao reportDao = new ReportDaoImpl(this);
		GroupDao groupDao = new GroupDaoImpl(this);
		ChildrenDao childrenDao = new ChildrenDaoImpl(this);
		
		long bid = UserState.getCurBabyId(this);
		
		// Signed-out users read the baby through findTempBaby, signed-in users through
		// findBabyById, both with the same current baby id.
		if (!(UserState.checkSignIn(this))) {
			baby = babyDao.findTempBaby(bid);
		}
		else{
			baby = babyDao.findBabyById(bid);
		}
		
		// The report must be found, because its result_id and createTime key the next queries.
		reportLevel2 = reportDao.findReportLevel2(result_id, group_2_id, bid); // 查询二级报告
		group = groupDao.findGroupById(group_2_id); // 查询二级指标组
		
		//查询三级维度分析报告
		children = childrenDao.findChildrenById(reportLevel2.result_id, bid);
		group3s = groupDao.findGroup3Level2(group_2_id);
		
		reportLevel2List = reportDao.findReportLevel2List(group_2_id,bid, reportLevel2.createTime);  //查询折线图数据
		
	}
	
	private void bindData() {
		ivDefaultMain.setOnClickListener(this);
		
		String groupName = group.getName();
		String title = String.format(getResources().getString(R.string.title_report), groupName);
		tvTitle.setText(title);
		
		tvBabyName.setText(baby.getName());
		
		String strGender;
		int gender = baby.getGender();
		// A gender of 1 means boy; any other value, 0 included, is shown as girl.
		if (gender == 1) {
			strGender = getResources().getString(R.string.gender_baby_boy);
		} else{
			strGender = getResources().getString(R.string.gender_baby_girl);
		}
		tvBabyGender.setText(strGender);
		
		// The current time is passed in seconds, the same unit as the converted report times
		// below.
		String strAge = DateUtil.formatAge(baby.getBirthday(),
				System.currentTimeMillis() / 1000);
		tvBabyAge.setText(strAge);
		
		// Values longer than 10 digits are taken as milliseconds, e.g. 1350000000123 becomes
		// 1350000000, so DateUtil always gets seconds.
		Long createTime = reportLevel2.createTime;  //create_time 是13位长度验证
		if(createTime.toString().length() > 10){
			createTime = createTime/1000;
		}
		tvReportCreateTime.setText(DateUtil.formatYYYYMMDD(createTime));
		tvGroupTitle.setText(groupName);
		
		//总体发展水平
		String type;
		// A null or blank type falls back to the info_report_type string.
		if (reportLevel2.type == null || (reportLevel2.type).trim().length() == 0) {
			type = getResources().getString(R.string.info_report_type);
		} else{
			type = (reportLevel2.type).trim().replace(" ", "-")+"型";  //先去二边空格，再替换中间空格为- 例：“普 通”改为“普-通型”
		}
		tvReportTypeValue.setText(type);
		
		String reportCompare = String.format(getResources().getString(R.string.info_report_compare),
				groupName, reportLevel2.percent);
		tvReportCompare.setText(reportCompare);
		tvReportActionResult.setText(reportLevel2.action);
		
		//折线图
		String quxianTitle = String.format(getResources().getString(R.string.info_report_level2_quxian), groupName);
		tvQuxianTitle.setText(quxianTitle);
		
		bindChartView();
		
		//三级维度报告
		String sumPercent = getResources().getString(R.string.info_sum_percent);
		LayoutInflater mInflater = getLayoutInflater();
		// Rows are added in the order of children; with a null or empty list the section stays
		// empty.
		if(children!=null&&children.size()>0){
			for(int i=0;i<children.size();i++){
				Children level3Report = children.get(i);
				//动态加载布局
				View  view = mInflater.inflate(R.layout.item_report_level3_percent, null);
				TextView tvLevel3Title = (TextView) view.findViewById(R.id.tv_level3_title);
				TextView tvLevel3Percent = (TextView) view.findViewById(R.id.tv_level3_percent);
				ProgressBar pbLevel3Percent = (ProgressBar) view.findViewById(R.id.pb_level3_percent);		
				TextView tvLevel3Left = (TextView) view.findViewById(R.id.tv_level3_left);
				TextView tvLevel3Right = (TextView) view.findViewById(R.id.tv_level3_right);
				
				int sum = level3Report.sum;
				int level3GroupId = level3Report.group_id;
				// A child with no matching group is still added, keeping the layout's default
				// texts; a second match would overwrite the first.
				for(int j=0;j<group3s.size();j++){
					Group group = group3s.get(j);
					if(group.getGroupId()==level3GroupId){
						String str = group.getName();
						// The name must contain ';', as splitStr[1] feeds the right-hand label.
						String[] splitStr = str.split(";");
						
						// The sum is scaled against 60 with integer division and clamped to
						// 0..100, e.g. sum 45 gives 4500/60 = 75 and sum 70 gives 116, shown as
						// 100.
						int num = sum*100/60;
						if(num <0){
							num = 0;
						}
						if(num>100){
							num = 100;
						}
						// Rows are numbered from 1 by their position in children, not by group id.
						tvLevel3Title.setText((i+1)+". "+str.replace(";", "-")+"维度");
						tvLevel3Percent.setText(String.format(sumPercent, num+""));
						pbLevel3Percent.setProgress(num);
						tvLevel3Left.setText(splitStr[0]);
						tvLevel3Right.setText(splitStr[1]);
					}
				}
				layoutLevel3Percent.addView(view);
			}	
		}
	}
	
	/**
	 * The plot starts 30dp from the top and spans the screen width, so its height is 300dp minus
	 * that offset.
	 */
	private void bindChartView(){
		//单折线图
		Chart chartLine = new Chart();
		chartLine.x = 0;
		chartLine.y = UnitTransfer.dip2px(this, 30);
		chartLine.width = screenWidth();
		chartLine.height = UnitTransfer.dip2px(this, 300) - chartLine.y;
		
		// cvValue remains the y scale when no score or average is above 0; the other two defaults
		// are replaced before the view gets them.
		int[] cvValue = new int[] {0, 30, 60, 90, 120, 150, 180};
		String[] chValue = new String[] {"2012;10-10"};
		int[][] cchartData = new int[][]  {{40,50}};
		
		if(reportLevel2List != null && reportLevel2List.size()>1){
			layoutQuxian.setVisibility(View.VISIBLE);
			ivReportLineQuxian.setVisibility(View.VISIBLE);
			
			//找出得分与平均分中的最大值
			int maxData = 0;
			int num = reportLevel2List.size(); //循环次数
			chValue = new String[num];
			cchartData = new int[num][2];
			
			for(int i = 0; i<num; i++){
				// Reads the list from its last element, so the last stored report becomes the
				// first point; each point holds the score and the average.
				ReportLevel2 level2 = reportLevel2List.get(num-1-i);
				cchartData[i][0] = level2.score;
				cchartData[i][1] = level2.avg;
				
				// maxData ends as the largest score or average, which getArray uses to size the y
				// axis.
				if(maxData <= level2.score){
					maxData = level2.score;
				}
				if(maxData <= level2.avg){
					maxData = level2.avg;
				}
				
				Long cTime = level2.createTime;			
				// Same seconds conversion as the creation time above.
				if(cTime.toString().length()>10){//13位长度转换为秒为单位
					cTime = cTime/1000;
				}
				chValue[i] = DateUtil.formatYYYY_MMDD(cTime);
			}
			
			cvValue = getArray(maxData, cvValue);
			lineChartView.setChart(chartLine);
			lineChartView.setvValue(cvValue);
			lineChartView.sethValue(chValue);
			lineChartView.setChartData(cchartData);
			lineChartView.invalidate();
		}else{
			layoutQuxian.setVisibility(View.GONE);
			ivReportLineQuxian.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 计算y轴每根线的刻度值并返回
	 */
	private int[] getArray(int maxData,int[] defaultData) {
		// Rounds maxData up to the next multiple of 100 strictly above it and splits that into six
		// evenly spaced ticks, e.g. 135 gives 200 and ticks 0, 40, 80, 120, 160, 200, and exactly
		// 200 gives 300 with steps of 60; since max is a multiple of 100 the division by 5 is
		// exact.
		int range = 6;
		int[] outIntArr = defaultData;
		if(maxData>0){
			outIntArr = new int[range];
			int max = 100; // 最大值向上取整到百位
			max = (maxData / max + 1) * max;
			int diff = max / (range - 1);
			for (int i = 0; i < range; i++) {
				outIntArr[i] = i * diff;
			}
		}
		return outIntArr;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_start_content_main:
			intent = new Intent(this, DefaultActivity.class);
			// With CLEAR_TOP, a DefaultActivity already in the task comes forward and the
			// activities above it, this one included, are finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes this screen first; when it was opened from the finish-content flow,
		// DefaultActivity is started so the user lands on the home screen instead of the previous
		// one.
		super.onBackPressed();
		if(typeFromActivity == Constant.TYPE_FROM_FINISH_CONTENT)
		{
			Intent intent = new Intent(this, DefaultActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
