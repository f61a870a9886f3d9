package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.Content;

import java.util.List;

/**
 * 内容数据库访问接口
 * 
 */
public interface ContentDao {
	/**
	 * 根据内容小组id来查找所有该组内容数据
	 * 
	 * @param gId
	 *          内容小组id
	 * @return <b>内容列表</b>
	 * @see List<Content>
	 *      内容列表
	 */
	public List<Content> findContentByGid(Integer gId);
	
}
