package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.Baby;

import java.util.List;

/**
 * Baby storage. The *TempBaby methods read and write the tmp_babys table, apart from the babies
 * handled by getAllBabies, addBaby and updateBaby.
 */
public interface BabyDao {
	
	/**
	 * <b>获取宝宝列表</b><br>
	 * @return
	 * 宝宝列表
	 */
	public List<Baby> getAllBabies();
	
	/**
	 * 添加宝宝
	 * @param baby
	 */
	public void addBaby(Baby baby);
	
	/**
	 * 更新baby
	 * @param baby
	 */
	public void updateBaby(Baby baby);
	
	/**
	 * <b>根据babyId找到对应的宝宝</b><br>
	 * @param babyId
	 * 当前宝宝id
	 * @return
	 */
	public Baby findBabyById(Long babyId);
	/**
	 * 添加tmp_babys表
	 * @param baby
	 * @return
	 */
	public boolean addTempBaby(Baby baby);
	/**
	 * 取出tmp_babys表中所有数据
	 * @return
	 */
	public List<Baby> findAllTempBaby();
	/**
	 * 查找tmp_babys表中对应的宝宝
	 * @param baby_id
	 */
	public Baby findTempBaby(Long baby_id);
	/**
	 * 删除tmp_babys表
	 * @param user_id
	 * @param baby_id
	 */
	public boolean deleteTempBaby(Long user_id, Long baby_id);

}
