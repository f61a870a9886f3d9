package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.report.Status;

/**
 * 功能目标完成情况数据访问
 *
 */
public interface StatusDao {

	/**
	 * <b>根据宝宝id和高瞻类目来找到对应的宝宝得分情况</b><br>
	 * @param typeId
	 * 高瞻类目id
	 * @param babyId
	 * 宝宝id
	 * @return
	 * 得分状态周期
	 */
	public Status findStatus(Integer typeId,Long babyId);
	
	/**
	 * <b>添加对应的宝宝得分情况</b><br>
	 * @param parentStatus
	 * 
	 */
	public boolean addStatus(Status parentStatus);
	
	/**
	 * <b>修改对应的宝宝、对应类目的测评情况</b><br>
	 * @param status
	 * 
	 */
	public boolean updateStatus(Status status);
	
	/**
	 * <b>修改对应的宝宝、对应类目的测评状态</b><br>
	 * @param typeId
	 * 高瞻类目id
	 * @param status
	 * 测评状态
	 * @param babyId
	 * 宝宝id
	 */
	public boolean updateStatus(Integer status,Integer typeId,Long babyId);
	
	/**
	 * <b>根据该宝宝id删除所有的得分记录</b><br>
	 * @param babyId
	 * 宝宝id
	 */
	public boolean removeStatus(Long babyId);
	
}
