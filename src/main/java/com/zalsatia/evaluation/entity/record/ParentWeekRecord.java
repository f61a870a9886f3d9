package com.zalsatia.evaluation.entity.record;

/**
 * Parent week record data
 */

public class ParentWeekRecord{
    public long uid;            // User ID
    public long bid;            // child data id
    public int function_id;       //  parent action function's id
    public int counts = 0;
    public int countsWeek = 0;  // count of each week
    /**
     * All three date strings start empty rather than null; the counters start at 0.
     */
    public String date = "";
    public String startDate = "";
    public String endDate = "";
    public long milliTime = 0;  // the milltime of the record
    public int isupload = 0;    // upload flag
}
