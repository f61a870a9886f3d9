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
	 * @param typeId
	 * @param user_id
	 * @param status
	 */
	public boolean updateRecordHistory(Integer typeId, Long user_id, Integer status);
	/**
	 * 按状态查找亲子记录历史记录
	 * @param user_id
	 * @param status
	 * @return
	 */
	public RecordHistory findRecordHistory(Long user_id, Integer status);
	/**
	 * 删除亲子记录历史
	 * @param user_id
	 * @return
	 */
	public boolean deleteRecordHistory(Long user_id);
	
	/**
	 *  查找所有的亲子记录历史记录
	 * @return
	 */
	public List<RecordHistory> findRecordHistorys(Long user_id);
	
}
