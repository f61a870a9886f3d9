/*
 * Function record; its three String fields stay null until assigned.
 */
package com.zalsatia.evaluation.entity.report;

public class PlanFunction {
    public int function_id;
    public String title;
    public String subtitle;
    public String content;
}
