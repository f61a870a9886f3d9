package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.User;

/**
 * <b>用户数据操作</b><br>
 * 
 */
public interface UserDao {

	/**
	 * 根据用户id查找用户信息
	 * 
	 * @param user_id
	 *          user_id
	 * @return
	 */
	public User findUserById(Long user_id);

	/**
	 * 根据用户id、宝宝id查找用户信息
	 * 
	 * @param user_id
	 *          user_id
	 * @param baby_id
	 *          baby_id
	 * @return
	 */
	public User findUserById(Long user_id, Long baby_id);

	/**
	 * 更新用户信息
	 * 
	 * @param user
	 */
	public void updateUser(User user);

	/**
	 * 添加用户
	 * 
	 * @param user
	 */
	public void addUser(User user);

	/**
	 * 添加相关baby、user关系数据
	 * 
	 * @param user
	 * @param baby_id
	 */
	public void addUserRelation(User user, Long baby_id);

	/**
	 * 修改相关baby、user关系数据
	 * 
	 * @param user
	 * @param baby_id
	 */
	public void editUserRelation(User user, Long baby_id);

	/**
	 * 删除相关用户
	 * 
	 * @param user_id
	 * @param baby_id
	 */
	public void deleteUser(Long user_id, Long baby_id);
	
	/**
	 * 添加相关baby、user临时数据
	 * 
	 * @param user
	 */
	public boolean addTempUser(User user);
	
}
