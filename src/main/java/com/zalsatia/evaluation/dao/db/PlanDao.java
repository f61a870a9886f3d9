package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.entity.report.PlanAction;
import com.zalsatia.evaluation.entity.report.PlanConcrete;
import com.zalsatia.evaluation.entity.report.PlanFunction;

import java.util.List;

/**
 * 报告中宝宝相关计划的数据库访问接口
 * 
 */
public interface PlanDao {

	/**
	 * 根据不同功能元素id来查找对应的计划
	 * 
	 * @param planId
	 *          计划id
	 * @return <b>计划</b>
	 * @see Plan
	 *      计划
	 */
	public Plan findPlan(Integer planId);

	/**
	 * 根据不同功能元素id来查找对应的动作计划
	 * 
	 * @param actionId
	 *          动作id
	 * @return <b>动作计划</b>
	 * @see PlanAction
	 *      动作计划
	 */
	public PlanAction findPlanAction(Integer actionId);

	/**
	 * 根据不同功能元素id来查找对应的功能
	 * 
	 * @param functionId
	 *          功能元素id
	 * @return <b>功能</b>
	 * @see PlanFunction
	 *      功能
	 */
	public PlanFunction findFunction(Integer functionId);

	/**
	 * 根据不同功能元素id来查找对应的具体计划列表
	 * 
	 * @param planId
	 *          计划id
	 * @return <b>具体计划列表</b>
	 * @see List<PlanConcrete>
	 *      具体计划列表
	 */
	public List<PlanConcrete> findConcretes(Integer planId);

}
