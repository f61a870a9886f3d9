/*
 * Shows a plan's details. The plan id comes from the launching intent, and findDataTask loads the
 * plan, its group, its concrete items and each item's functions in the background. bindData then
 * builds the views on the main thread: the what and why texts use the first ';'-separated part of
 * the group name and the plan's HTML texts. Each concrete item becomes a numbered header with a
 * collapsible panel listing its functions, and layoutSubClassTemp and ivArrowTemp keep at most one
 * panel open. The top-right image toggles the explanation block.
 */
package com.zalsatia.evaluation.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.dao.db.PlanDao;
import com.zalsatia.evaluation.dao.db.impl.GroupDaoImpl;
import com.zalsatia.evaluation.dao.db.impl.PlanDaoImpl;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.entity.report.PlanConcrete;
import com.zalsatia.evaluation.entity.report.PlanFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示具体的成长报告详情
 */
public class AdviceDetailActivity extends BasicActivity implements OnClickListener {

	ImageView ivBack;
	ImageView ivMain;

	TextView tvTitle;

	TextView tvAdviceWhat;
	TextView tvWhatExplain;

	TextView tvAdviceWhy;
	TextView tvWhyExplain;

	LinearLayout layoutExplain;// 说明
	LinearLayout layoutClass;

	// 当前显示的层
	LinearLayout layoutSubClassTemp;
	/**
	 * Arrow of the open panel, switched back to the stretch image when another panel opens.
	 */
	ImageView ivArrowTemp;

	Group group;
	Plan plan;
	List<PlanConcrete> planConcretes;
	/**
	 * Functions per concrete_id, filled in operateData and read in bindData.
	 */
	Map<Integer, List<PlanFunction>> functions = new HashMap<Integer, List<PlanFunction>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 不要标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_advice_solution);

		findView();
		new findDataTask().execute();
	}

	private void findView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivMain = (ImageView) findViewById(R.id.iv_main);

		tvTitle = (TextView) findViewById(R.id.tv_default_title);

		tvAdviceWhat = (TextView) findViewById(R.id.tv_advice_what);
		tvWhatExplain = (TextView) findViewById(R.id.tv_what_explain);

		tvAdviceWhy = (TextView) findViewById(R.id.tv_advice_why);
		tvWhyExplain = (TextView) findViewById(R.id.tv_why_explain);

		layoutExplain = (LinearLayout) findViewById(R.id.layout_explain);
		layoutClass = (LinearLayout) findViewById(R.id.layout_class);
	}

	private void operateData() {
		// 0 when the extra is missing.
		int plan_id = getIntent().getIntExtra("plan_id", 0);

		PlanDao planDao = new PlanDaoImpl(this);
		GroupDao groupDao = new GroupDaoImpl(this);

		plan = planDao.findPlan(plan_id);
		group = groupDao.findGroupById(plan.group_id);
		planConcretes = planDao.findConcretes(plan_id);

		for (int i = 0; i < planConcretes.size(); i++) {
			PlanConcrete planConcrete = planConcretes.get(i);

			// function_id holds comma-separated ids; for example, "3,7" yields functions 3 and 7.
			// Ids with no function found are skipped, but an id that is not a plain number makes
			// Integer.valueOf throw.
			String[] functionIds = planConcrete.function_id.split(",");
			List<PlanFunction> planFunctions = new ArrayList<PlanFunction>();
			for (int j = 0; j < functionIds.length; j++) {
				String fid = functionIds[j];
				PlanFunction function = planDao.findFunction(Integer.valueOf(fid));
				if (function != null) {
					planFunctions.add(function);
				}
			}
			// A repeated concrete_id replaces the earlier list.
			functions.put(planConcrete.concrete_id, planFunctions);
		}
	}

	private void bindData() {
		ivBack.setOnClickListener(this);
		ivMain.setOnClickListener(this);

		// Uses the same images that onClick sets when the explanation is shown.
		ivMain.setImageResource(R.drawable.bg_experts_help_click);
		ivMain.setBackgroundResource(R.drawable.pb_record_item);

		// Only the part before the first ';' is used; for example, "A;B" gives "A", and a name
		// without ';' is used whole.
		String[] groupName = group.getName().split(";");
		String what = String.format(getResources().getString(R.string.str_advice_what),
				groupName[0]);

		String why = String.format(getResources().getString(R.string.str_advice_why), groupName[0]);

		tvAdviceWhat.setText(what);
		tvAdviceWhy.setText(why);
		// define and why hold HTML, which Html.fromHtml renders as styled text.
		tvWhatExplain.setText(Html.fromHtml(plan.define));
		tvWhyExplain.setText(Html.fromHtml(plan.why));

		// Earlier rows are cleared so that a second bind does not add duplicates.
		layoutClass.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();

		for (int i = 0; i < planConcretes.size(); i++) {
			PlanConcrete planConcrete = planConcretes.get(i);

			// 引入子项调整后的view
			LinearLayout groupView = (LinearLayout) inflater.inflate(
					R.layout.item_advice_group_item, null);
			final ImageView ivArrow = (ImageView) groupView.findViewById(R.id.iv_item_level2_arrow);
			View view = groupView.findViewById(R.id.layout_advice_title);

			// 点击的layout
			final LinearLayout layoutSubClass = (LinearLayout) groupView
					.findViewById(R.id.layout_sub_class_type);
			// Tapping a header collapses its panel if it is open; otherwise it first closes the
			// panel opened before, then opens this one.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (layoutSubClass.getVisibility() == View.VISIBLE) {
						layoutSubClass.setVisibility(View.GONE);
						ivArrow.setImageResource(R.drawable.bg_stretch);
					} else {
						// ivArrowTemp is always set together with layoutSubClassTemp, so it is
						// non-null here.
						if (layoutSubClassTemp != null) {
							layoutSubClassTemp.setVisibility(View.GONE);
							ivArrowTemp.setImageResource(R.drawable.bg_stretch);
						}
						layoutSubClassTemp = layoutSubClass;
						ivArrowTemp = ivArrow;
						layoutSubClass.setVisibility(View.VISIBLE);
						ivArrow.setImageResource(R.drawable.bg_shrink);
					}
				}
			});

			// 类型说明的view
			LinearLayout typeSolution = (LinearLayout) inflater.inflate(
					R.layout.item_advice_type_solution, null);

			// An item with no entry in functions still gets a panel, but this code fills none of
			// its texts.
			if (functions.containsKey(planConcrete.concrete_id)) {
				List<PlanFunction> planFunctions = functions.get(planConcrete.concrete_id);

				TextView tvTypeExplain = (TextView) typeSolution.findViewById(R.id.tv_type_explain);
				TextView tvInterveneTitle = (TextView) typeSolution
						.findViewById(R.id.tv_intervene_title);
				LinearLayout layoutFunction = (LinearLayout) typeSolution.findViewById(R.id.ll_functions);
				layoutFunction.removeAllViews();

				tvTypeExplain.setText(planConcrete.define);

				String title = String.format(
						getResources().getString(R.string.str_advice_item_explain), groupName[0]);
				tvInterveneTitle.setText(title);

				for (int k = 0; k < planFunctions.size(); k++) {
					PlanFunction function = planFunctions.get(k);

					LinearLayout solution = (LinearLayout) inflater.inflate(
							R.layout.item_advice_solution, null);

					TextView tvIntervene1Title = (TextView) solution
							.findViewById(R.id.tv_intervene_1_title);
					TextView tvIntervene1Content = (TextView) solution
							.findViewById(R.id.tv_intervene_1_content);

					// Functions are numbered from 1 within each item.
					tvIntervene1Title.setText((k + 1) + ". " + function.title);

					tvIntervene1Content.setText(function.content);
					layoutFunction.addView(solution);
				}
			}
			layoutSubClass.addView(typeSolution);

			TextView tvNumber = (TextView) groupView.findViewById(R.id.tv_item_number);
			TextView tvName = (TextView) groupView.findViewById(R.id.tv_item_name);
			// Headers are numbered from 1, and getNumber pads them to two digits.
			tvNumber.setText(getNumber(i + 1));
			tvName.setText(planConcrete.plan_title);
			layoutClass.addView(groupView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.iv_main:
			// Toggles the explanation block and swaps the image and background to match its new
			// state.
			if (layoutExplain.getVisibility() == View.VISIBLE) {
				layoutExplain.setVisibility(View.GONE);
				ivMain.setImageResource(R.drawable.bg_experts_help_normal);
				ivMain.setBackgroundResource(R.drawable.btn_global_right);
			} else {
				layoutExplain.setVisibility(View.VISIBLE);
				ivMain.setImageResource(R.drawable.bg_experts_help_click);
				ivMain.setBackgroundResource(R.drawable.pb_record_item);
			}
			break;

		default:
			break;
		}
	}

	class findDataTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			operateData();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			bindData();
		}

	}

	/**
	 * Adds a leading zero below 10; for example, 3 gives "03" and 12 gives "12".
	 */
	private String getNumber(int number) {
		return number < 10 ? "0" + number : number + "";
	}

}
