/*
 * Holds one second-level group's id, a sum and its score items; the constructor starts the list
 * empty.
 */
package com.zalsatia.evaluation.entity.score;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级学习类型
 */
public class Level2Item {
    public List<ScoreItem> scoreItems;
    public int group_id;
    public int sum;

    public Level2Item() {
        this.scoreItems = new ArrayList<ScoreItem>();
    }
}
