package com.zalsatia.evaluation.dao.db;

import com.zalsatia.evaluation.entity.Story;

import java.util.List;

/**
 * <b>库存的故事访问</b><br>
 */
public interface StoryDao {
	/**
	 * <b>查找所有库中的故事</b><br>
	 * @return
	 * <b>故事</b>
	 */
	public List<Story> findStories();
	/**
	 * <b>根据故事id来找对应的故事</b><br>
	 * @param storyId
	 * 要寻找的故事的id
	 * @return
	 * <b>找到的故事</b>
	 * @see Story
	 * 要找到的故事
	 */
	public Story findStoryById(Long storyId);
	/**
	 * 查询当前库中的故事数目
	 * @return
	 */
	public long findStoryCount();
}
