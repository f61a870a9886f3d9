package com.zalsatia.evaluation.entity.record;

/**
 * Child week record data
 */

public class ChildWeekRecord{
    public long uid;            // User ID
    public long bid;            // child data id
    public int action_id;       // action title id
    public int counts = 0;
    public int countsWeek = 0;  // counts of each week
    /**
     * All three date strings start empty rather than null, so they can be compared without a null
     * check.
     */
    public String date = "";
    public String startDate = "";
    public String endDate = "";
    public long milliTime = 0;  // the milltime of the record
    public int isupload = 0;    // upload flag
}
