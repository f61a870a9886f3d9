package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.report.ReportPlan;

import java.util.List;

/**
 * 功能目标获取数据库访问接口
 * 
 */
public interface ReportPlanDao {

	/**
	 * 获取报告计划
	 * 
	 * @param contentId
	 *          功能目标id
	 * @return <b>获取的报告计划</b>
	 * @see List<ReportPlan>
	 *      获取的报告计划
	 */
	public List<ReportPlan> findReportPlan(Integer contentId);
	
}
