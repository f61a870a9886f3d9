/*
 * Public-field record linking a bid to a result, two group IDs, sum, avg and created.
 */
package com.zalsatia.evaluation.entity.report;

/**
 * This is child entity.
 */
public class Children {
    public int bid;
    public int result_id;
    public int group_2_id;
    public int group_id;
    public int sum;
    public int avg;
    public long created;
}
