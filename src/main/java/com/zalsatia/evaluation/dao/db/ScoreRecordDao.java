package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.score.ScoreRecord;

import java.util.List;

/**
 * 得分记录数据库访问接口
 * 
 */

public interface ScoreRecordDao {

	/**
	 * 添加得分记录
	 * 
	 * @param scoreRecord
	 *          得分记录
	 * @return
	 */
	public boolean addScoreRecord(ScoreRecord scoreRecord);

	/**
	 * 根据宝宝Id和类别查找对应宝宝的该类别的所有得分记录
	 * 
	 * @param baby_id
	 *          宝宝Id
	 * @param type
	 *          类别
	 * @return
	 * <b>得分记录列表</b>
	 * @see List<ScoreRecord>
	 *     得分记录列表
	 */
	public List<ScoreRecord> findScoreRecordById(Long baby_id, int type);

	/**
	 * 根据宝宝id和内容id查找对应的得分记录
	 * 
	 * @param babyId
	 *          宝宝id
	 * @param contentId
	 *          内容id
	 * @return
	 * <b>内容得分记录</b>
	 * @see ScoreRecord
	 *     得分记录
	 */
	public ScoreRecord findScoreRecordByCid(Long babyId, int contentId);

	/**
	 * 根据宝宝记录Id、类别和记录时间查找对应的所有得分记录
	 * 
	 * @param baby_id
	 * 宝宝id
	 * @param type
	 * 类别
	 * @param group2Id
	 * 第二级Group id
	 * @return
	 * <b>得分记录列表</b>
	 * @see List<ScoreRecord>
	 *     得分记录列表
	 */
	public List<ScoreRecord> findScoreRecordById(Long baby_id, int type, int group2Id);

	/**
	 * <b>根据宝宝id、记录类型、记录时间和评估完成情况删除记录</b><br>
	 * @param babyId
	 * 宝宝id
	 * @param type
	 * 记录类型
	 * @param group2Id
	 * 第二级Group id
	 * @param group3Id
	 * 第三级Group id
	 * @param contentId
	 * 内容id
	 */
	public boolean removeScoreRecord(Long babyId, Integer type, Integer group2Id,Integer group3Id,Long contentId);
	
	/**
	 * <b>根据宝宝id和类型来删除记录</b><br>
	 * @param babyId
	 * 宝宝id
	 * @param type
	 * 类型
	 */
	public boolean removeScoreRecord(Long babyId,Integer type);
	
	/**
	 * <b>根据宝宝id和类型来删除根据时间来删除记录</b><br>
	 * @param babyId
	 * 宝宝id
	 * @param type
	 * 记录类型
	 * @param group2Id
	 * 第二级Group id
	 */
	public boolean removeScoreRecord(Long babyId,Integer type,Integer group2Id);
	
	/**
	 * <b>删除所有得分记录</b><br>
	 * @return 
	 */
	public boolean removeAllScores();
	
	/**
	 * 修改得分记录 
	 * @param scoreRecord
	 * @return
	 */
	public boolean updateScoreRecord(ScoreRecord scoreRecord);
	
}
