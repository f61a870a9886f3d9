/*
 * Event name strings for analytics tracking; each value equals its field name without the "event_"
 * prefix.
 */
package com.zalsatia.evaluation.utils;

public class UmengConstants {
	// 用户在主页面登录
	public static final String event_mainLogin = "mainLogin";
	// 用户通过主页面添加新宝宝
	public static final String event_mainCreateBaby = "mainCreateBaby";
	/**
	 * The value is the only part of the event that is sent, so renaming it starts a separate event
	 * series.
	 */
	public static final String event_autoCreateDirectBaby = "autoCreateDirectBaby";
	public static final String event_directBabyCreateBaby = "directBabyCreateBaby";
	public static final String event_firstReportLogin = "firstReportLogin";
	// 从主页面到评测列表
	public static final String event_mainToReportList = "mainToReportList";
	// 二级评测列表返回到评测列表
	public static final String event_secondReportToReportList = "secondReportToReportList";
	// 用户在setting界面登录
	public static final String event_settingLogin = "settingLogin";
	// 用户在setting界面创建baby
	public static final String event_settingCreateBaby = "settingCreateBaby";
}
