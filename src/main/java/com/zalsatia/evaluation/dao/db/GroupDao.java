package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.Group;

import java.util.List;

/**
 * 内容小组的数据库访问接口
 * 
 */
public interface GroupDao {
	/**
	 * 获取高瞻中所有的小组
	 * 
	 * @return <b>1-3层Group列表</b>
	 * @see List<Group>
	 *      1-3层Group列表
	 */
	public List<Group> findAllGroup();

	/**
	 * 获取一层group
	 * 
	 * @return <b>1层Group列表</b>
	 * @see List<Group>
	 *      1层Group列表
	 */
	public List<Group> findGroup1Level();

	/**
	 * 根据一级id获取二层Group
	 * 
	 * @param gId
	 *          第一级Group id
	 * @return <b>2层Group列表</b>
	 * @see List<Group>
	 *      2层Group列表
	 */
	public List<Group> findGroup2Level1(Integer gId);

	/**
	 * 根据二层group id获取三层的group
	 * 
	 * @param gId
	 *          第二级Group id
	 * @return <b>第3层Group列表</b>
	 * @see List<Group>
	 *      第3层Group列表
	 */
	public List<Group> findGroup3Level2(Integer gId);

	/**
	 * 根据组Id来查找一个组
	 * 
	 * @param gId
	 *          要查找的组Id
	 * @return <b>Group</b>
	 * @see Group
	 *      查找到的Group
	 */
	public Group findGroupById(Integer gId);
	
	/**
	 * 找到当前小组的下一个小组
	 * 根据升序排列
	 * @return
	 * <b>Menu--内容小组的id</b><br>
	 * Content--下一个小组的id<br>
	 */
	public int[] findNextGroupIdById(Integer id);
	/**
	 * 找到当前小组的上一个小组
	 * 根据升序排列
	 * @return
	 * <b>Menu--内容小组的id</b><br>
	 * Content--上一个小组的id<br>
	 */
	public int findPrevGroupIdById(Integer id);
	/**
	 * 查询同级内容数目
	 * @param id
	 * @return
	 */
	public int countGroup2LevelById(Integer id);
	
}
