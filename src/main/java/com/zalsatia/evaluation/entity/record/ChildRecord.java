package com.zalsatia.evaluation.entity.record;

/**
 * Child record data
 */

public class ChildRecord{
    public long uid;            // User ID
    public long bid;            // child data id
    public int action_id;       // action title id
    public int plan_id;         //  the plan id
    public int counts = 0;
    /**
     * Starts as an empty string rather than null, unlike the strings in ActionRecord.
     */
    public String date = "";
    public long milliTime = 0;  // the milltime of the record
    /**
     * An int flag starting at 0; nothing here limits its values.
     */
    public int isupload = 0;    // upload flag
}
