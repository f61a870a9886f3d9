/*
 * Holds a chart's origin and size as plain public fields.
 */
package com.zalsatia.evaluation.ui.widget;

/**
 * 图表的位置和尺寸
 */
public class Chart {
	//图表在父布局中的坐标
	public int x = 0;
	public int y = 0;
	//图表的宽高
	public int width = 480;
	public int height = 300;
	
}
