/*
 * Public-field score row for one group; unlike ReportLevel1, it carries no nested list and no
 * target or strategy texts.
 */
package com.zalsatia.evaluation.entity.report;

/**
 * This is second level entity.
 */
public class ReportLevel2 {
    public int result_id;
    public int score;
    public int avg;
    public int level;
    public String action;
    public String percent;
    public int group_id;
    public int bid;
    public long createTime;
    public String type;
}
