/*
 * Plain holder for one top-level group's scores, kept as nested maps keyed by group, content and
 * code.
 */
package com.zalsatia.evaluation.entity.score;

import java.util.HashMap;

/**
 * 一级学习类型
 */
public class Level1Item {
    public int group_id;

    // 二级
    public HashMap<Integer, HashMap<Integer,Integer>> level2Item;

    // 总体的测验分数 <内容分组id, 总分>
    public HashMap<Integer, Integer> eachContentScore;

    // 整个大类的测验分数
    public HashMap<String, Integer> codeScore;
}
