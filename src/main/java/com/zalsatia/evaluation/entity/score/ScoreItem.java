/*
 * Plain pair of a group id and its summed score.
 */
package com.zalsatia.evaluation.entity.score;

/**
 * 已一个小孩子的所有的内容项的统计
 */
public class ScoreItem {
    public int group_id;
    public int sum;
}
