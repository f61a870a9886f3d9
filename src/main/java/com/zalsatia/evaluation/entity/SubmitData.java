/*
 * Holds one submission's progress: two group IDs, a status, a position counter and a map of
 * ContentResult keyed by Integer. The scalar fields change only through setters, while
 * contentResults is a public field that callers read and write directly.
 */
package com.zalsatia.evaluation.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Submission data entity
 */
public class SubmitData implements Serializable {
    /**
     * Fixed so serialized copies stay readable while the fields match; changing it makes earlier
     * serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 3859510259524577482L;

    private int level1GroupId; // Level1 group ID
    private int level2GroupId; // Level2 group ID
    /**
     * Starts empty for every instance; HashMap and ContentResult are both Serializable, so the map
     * serializes with the rest.
     */
    public Map<Integer, ContentResult> contentResults = new HashMap<Integer, ContentResult>(); //Content results
    /**
     * Starts at 0; the setter stores any int without a range check.
     */
    private int curContentPosition = 0; //Now content position
    private int status;// Submission status

    public int getLevel1GroupId() {
        return level1GroupId;
    }

    public void setLevel1GroupId(int level1GroupId) {
        this.level1GroupId = level1GroupId;
    }

    public int getLevel2GroupId() {
        return level2GroupId;
    }

    public void setLevel2GroupId(int level2GroupId) {
        this.level2GroupId = level2GroupId;
    }

    public int getCurContentPosition() {
        return curContentPosition;
    }

    public void setCurContentPosition(int curContentPosition) {
        this.curContentPosition = curContentPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
