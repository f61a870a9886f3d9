package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.record.RecordHistory;

import java.util.List;

/**
 * 亲子记录类别历史类目数据访问接口
 *
 */
public interface RecordHistoryDao {

	/**
	 * 添加亲子记录类别历史类目
	 * @param recordHistory
	 */
	public boolean addRecordHistory(RecordHistory recordHistory);
	/**
	 * 更新对应类别的状态
	 * @param isExec
	 * @param bid
	 * @param plan_id
	 */
	public boolean updateRecordHistory(Integer isExec, Long bid, Integer plan_id);
	/**
	 * 按状态查找亲子记录历史记录
	 * @param bid
	 * @param plan_id
	 * @return
	 */
	public RecordHistory findRecordHistory(Long bid, Integer plan_id);
	/**
	 * 删除亲子记录历史
	 * @param bid
	 * @return
	 */
	public boolean deleteRecordHistory(Long bid);
	
	/**
	 *  查找所有的亲子记录历史记录
	 * @return
	 */
	public List<RecordHistory> findRecordHistorys(Long bid);
	
}
