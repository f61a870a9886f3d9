package com.zalsatia.evaluation.entity.record;

/**
 * Parent record data
 */

public class ParentRecord{
    public long uid;            // User ID
    public long bid;            // child data id
    public int plan_id;       //  the plan id
    public int function_id;  // parent action function's id
    public int counts = 0;        //  record counts
    /**
     * Starts as an empty string, not null; counts, milliTime and isupload start at 0.
     */
    public String date = "";
    public long milliTime = 0;  // the milltime of the record
    public int isupload = 0;    // upload flag

}
