package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.ContentValue;

import java.util.List;

/**
 * 内容项（形容词）数据库访问接口
 *
 */
public interface ContentValueDao {
	/**
	 * 根据内容Id来查找对应内容的的所有内容项
	 * @param cId 内容Id
	 * @return
	 * <b>内容项列表</b>
	 * @see List<ContentValue>
	 * 内容项列表
	 */
	public List<ContentValue> findCValueByCId(Integer cId);
}
