package com.zalsatia.evaluation.entity.record;

/**
 Record of action data
 */

public class ActionRecord{
    public int action_id;       // action title id
    public long bid;            // child data id
    public long uid;            // user id
    public String function;     // the function of the action
    public String action;       // the action
    public String date;         // date
    /**
     * Starts at 0; the other ints also start at 0 and the strings at null.
     */
    public int counts  = 0;      // action count

}
