package com.zalsatia.evaluation.entity.report;

/**
 * Plan of a report result.
 */
public class ReportPlan {
    public int result_id;
    public int plan_id;
    /**
     * A long here, while Children and the report level classes use int.
     */
    public long bid;
    public String type;
}
