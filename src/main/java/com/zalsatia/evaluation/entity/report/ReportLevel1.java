package com.zalsatia.evaluation.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * This is first level entity.
 * reportLevel2s holds the level2 entities of this level1 group.
 */
public class ReportLevel1 {
    public int result_id;
    public int score;
    public int avg;
    public int level;
    public String action;
    public String percent;
    public int group_id;
    public int bid;
    public String type;
    public String target;
    public String goodness;
    public String defect;
    public String watch;
    public String strategy;
    public long createTime;

    /**
     * Starts at 0; the other ints also start at 0.
     */
    public int isPlan = 0;

    /**
     * Starts as an empty list and is null only if reassigned; entries are added to it directly.
     */
    public List<ReportLevel2> reportLevel2s = new ArrayList<ReportLevel2>();
}
