package com.zalsatia.evaluation.entity.report;

/**
 * Test status of a group.
 */
public class Status {
    public int group_id;
    /**
     * status, createTime and content_no start at 0 explicitly; group_id and bid also start at 0.
     */
    public int status = 0;
    public long createTime = 0;
    public long bid;
    public int content_no = 0;
}
