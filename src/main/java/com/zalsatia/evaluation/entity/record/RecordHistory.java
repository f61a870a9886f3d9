package com.zalsatia.evaluation.entity.record;

/**
 * User history record data.
 */

public class RecordHistory{

    // table title : child, parent
    public String type;

    // title
    public String title;

    // title : en
    public String en_title;

    // The title id in each table
    public int plan_id;

    // the data id
    public long bid;

    // the plan flag
    public int isExec = 0;
}
