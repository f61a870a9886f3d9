/*
 * Plain record of one chosen option for a content item, with its three group ids, code, score and
 * upload status.
 */
package com.zalsatia.evaluation.entity.score;

/**
 * 每个内容项的选择记录
 */
public class ScoreRecord {
    public long bid;

    // 分组编号
    public int group1Id;
    public int group2Id;
    public int group3Id;
    public String code;
    public String option;
    public int score;
    // 内容id
    public int contentId;

    // 记录相关
    public int status = 0;// 0: not uploaded,  1: uploaded
}
