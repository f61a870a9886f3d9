package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.entity.report.ReportLevel2;

import java.util.List;

/**
 * 报告内容数据访问接口
 *
 */
public interface ReportDao {
	
	/**
	 * <b>获得周期报告的列表</b><br>
	 * @param type
	 * 高瞻类目id
	 * @param babyId
	 * 宝宝id
	 * @param endDate
	 * 报告结束日期
	 * @return
	 * 周期报告列表
	 */
	public List<ReportLevel1> findReportLevel1List(Integer type,Long babyId,Long endDate);
	/**
	 * 
	 * @param type
	 * 高瞻类目
	 * @param babyId
	 * 宝宝id
	 * @param endDate
	 * 结束日期
	 * @return
	 * 日报告列表
	 */
	public List<ReportLevel2> findReportLevel2List(Integer type,Long babyId,Long endDate);
	
	/**
	 * <b>根据报告类型和时间周期来获得对应的报告</b><br>
	 * @param resultId
	 * 报告id
	 * @param type
	 * 高瞻类目id
	 * @param babyId
	 * 宝宝id
	 * @return
	 * <b>周期性报告</b><br>
	 * @see ReportLevel1
	 * 要查找的报告
	 */
	public ReportLevel1 findReportLevel1(Integer resultId,Integer type,Long babyId);
	
	/**
	 * 根据宝宝id，找到对应的周期报告
	 * @param babyId
	 * 宝宝id
	 * @return
	 * 周期报告列表
	 */
	public List<ReportLevel1> findAllReports(Long babyId);
	
	/**
	 * <b>根据报告类型和时间周期来获得对应日报告</b><br>
	 * @param resultId
	 * 报告id
	 * @param type
	 * 高瞻类目id
	 * @param babyId
	 * 宝宝id
	 * @return
	 * 日报告
	 */
	public ReportLevel2 findReportLevel2(Integer resultId,Integer type,Long babyId);
	
	/**
	 * <b>根据周期报告来找对应的当前类目下的日报告</b>
	 * @param resultId
	 * 报告id
	 * @param type
	 * 高瞻类目
	 * @param babyId
	 * 宝宝id
	 * @return
	 * 日报告
	 */
	public ReportLevel2 findReportLevel2ForLevel1(Integer resultId,Integer type,Long babyId);
	
	/**
	 * <b>根据高瞻类目找到最新一次的周期报告</b><br>
	 * @param type
	 * 高瞻类目id
	 * @param babyId
	 * 当前宝宝id
	 * @return
	 * 周期性报告
	 * @see ReportLevel1
	 * 本周的周期报告
	 */
	public ReportLevel1 findLatestReportLevel1(Integer type,Long babyId);
	
	/**
	 * <b>根据高瞻类目找到最新一次的日报告</b><br>
	 * @param type
	 * 高瞻类目id
	 * @param babyId
	 * 当前宝宝id
	 * @return
	 * 日期报告
	 * @see ReportLevel2
	 * 当天的日报告
	 */
	public ReportLevel2 findLatestReportLevel2(Integer type,Long babyId);
	
	/**
	 * 根据高瞻类目id和对应的宝宝id以及对应时间写入周期报告
	 * @param report_level1
	 * 周期报告
	 * @return
	 * 是否写入成功
	 */
	public boolean addReportLevel1(ReportLevel1 report_level1);
	
	/**
	 * 根据高瞻类目id、宝宝id与对应记录时间写入日报告
	 * @param report_level2
	 * 日报告
	 * @return
	 * 是否写入成功
	 */
	public boolean addReportLevel2(ReportLevel2 report_level2);
	/**
	 * 根据高瞻类目id删除所有的周期报告
	 * @param resultId
	 * @param babyId
	 * @return
	 */
	public boolean removeLevel1ReportsById(Integer resultId,Long babyId);
	
	/**
	 * 根据高瞻类目id删除所有的日报告
	 * @param resultId
	 * @param babyId
	 * @return
	 */
	public boolean removeLevel2ReportsById(Integer resultId,Long babyId);
	
	/**
	 * 根据宝宝id删除所有的报告
	 * @param babyId
	 * @return
	 */
	public boolean removeAllReports(Long babyId);
	
}
