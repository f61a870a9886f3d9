/*
 * Public-field plan record; here action_id and function_id are Strings, while group_id is an int.
 */
package com.zalsatia.evaluation.entity.report;

/**
 * The plan.
 */
public class Plan {
    public int plan_id;
    public String action_id;
    public String function_id;
    public String define;
    public String title;
    public String en_title;
    public int group_id;
    public String why;
}
