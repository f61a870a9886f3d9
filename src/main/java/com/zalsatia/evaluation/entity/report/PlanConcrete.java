/*
 * Ties a concrete entry to a plan_id; function_id is a String.
 */
package com.zalsatia.evaluation.entity.report;

public class PlanConcrete {
    public int concrete_id;
    public int plan_id;
    public String function_id;
    public String plan_title;
    public String define;
}
