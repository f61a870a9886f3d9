/*
 * Action record whose two text fields start empty rather than null.
 */
package com.zalsatia.evaluation.entity.report;

public class PlanAction {
    public int action_id;
    public String action = "";
    public String subtitle = "";
}
