package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.report.Children;

import java.util.List;

/**
 * 报告页面中儿童行为数据库访问接口
 *
 */
public interface ChildrenDao {

	/**
	 * 根据父母所关注的维度，查找对应的儿童行为记录
	 * @param parentId 当前关注的父母维度id
	 * @param group2Id 第二级Group id
	 * @param babyId 宝宝id
	 * @return
	 * 儿童行为列表
	 * @see List<Children>
	 * 儿童行为
	 */
	public List<Children> findChildrenById(Integer parentId,Integer group2Id,Long babyId);
	
	/**
	 * 根据父母所关注的维度，查找对应的儿童行为记录
	 * @param parentId 当前关注的父母维度id
	 * @param babyId 宝宝id
	 * @return
	 * 儿童行为列表
	 * @see List<Children>
	 * 儿童行为
	 */
	public List<Children> findChildrenById(Integer parentId,Long babyId);
	
}
