/*
 * Draws a two-series line chart of score and average across columns, where each column is labelled
 * with a pair of words. Drawing happens in onDraw in this order: the legend, then the banded grid
 * with its labels, then the lines and points. The steps share one Paint and the layout in chart
 * and never restore the paint settings, so each step relies on what the one before it left.
 * drawChart measures the top tick label at the 16 px size drawAxis set, which gives it the same
 * left padding the grid used. getPosition maps a value between 0 and the last vValue entry onto
 * the plot height and places row i at the centre of column i.
 */
package com.zalsatia.evaluation.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalsatia.evaluation.utils.UnitTransfer;

/**
 * 显示得分与平均分的折线图
 */
public class LineChartView extends View {
    /**
     * The line and point colours are full-alpha ARGB, and the legend squares use the same values.
     */
    private final int COLOR_TOTAL_SCORE = 0xff2babd0;	//总分的列的颜色
    private final int COLOR_AVG_SCORE = 0xffec4492;		//平均分的列的颜色
    /**
     * This half-transparent tint is laid over every odd column to band the grid.
     */
    private final String COLOR_ALPHA = "#7FE4F7FA";
   
    Context context;
    private Chart chart;
    private Paint paint;

    private int[] vValue = new int[]{0,20,40,60,80,100};	//竖轴标签
    /**
     * Every entry must contain a ';', because drawAxis splits on it and draws both halves as two
     * lines under the column.
     */
    private String[] hValue = new String[]{"抑郁;开心","焦虑;安全感","易怒;宽容","孤僻;合群","好斗;淡定","自我中心;乐于助人","对抗;懂事","依赖;自主"};//横轴标签
    private String[] sDesc = new String[]{"得分","平均分"};
    /**
     * There is one row per plotted column: the score at index 0 and the average at index 1, with
     * row i drawn at column i.
     */
    private int[][] chartData = new int[][]{{30,40},{40,30}};
    
    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        if (chart == null)
            chart = new Chart();
        // A 30 dp top margin is kept for the legend. chart.height is taken as dp, converted and
        // reduced by that margin, so the plot still ends at the same bottom edge.
        chart.y = UnitTransfer.dip2px(context, 30);
        chart.height = UnitTransfer.dip2px(context, chart.height) - chart.y;

        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public int[] getvValue() {
        return vValue;
    }

    public void setvValue(int[] vValue) {
        this.vValue = vValue;
    }

    public String[] gethValue() {
        return hValue;
    }

    public void sethValue(String[] hValue) {
        this.hValue = hValue;
    }

    public int[][] getChartData() {
        return chartData;
    }

    public void setChartData(int[][] chartData) {
        this.chartData = chartData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        drawDescription(canvas);
        drawAxis(canvas);
        drawChart(canvas);
    }

    /**
     * No text size is set here, so the labels use whatever the paint holds: the default size on
     * the first draw, and 16 once drawAxis has run.
     */
    public void drawDescription(Canvas canvas) {
        // 画第一个点
        paint.setColor(COLOR_TOTAL_SCORE);
        // The legend uses the same layout as the bar chart: text width plus 140 px measured back
        // from chart.width, at y = 0, with squares 80 px apart.
        float len = paint.measureText(sDesc[0] + sDesc[1]) + 110 + 30;
        float x = chart.width - len;
        float y = chart.y - chart.y;
        canvas.drawRect(x, y, x + 30, y + 30, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(sDesc[0], x + 30, y + 20, paint);
        // 画第二个点
        x += 80;
        paint.setColor(COLOR_AVG_SCORE);
        canvas.drawRect(x, y, x + 30, y + 30, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(sDesc[1], x + 30, y + 20, paint);
    }
   
    public void drawAxis(Canvas canvas) {
        // 画坐标系
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        int len = vValue.length;
        int height = chart.height / len;
        // 画纵轴
        paint.setTextSize(16);
        // The left padding fits the widest tick label, the top value, plus 8 px; for example, a 20
        // px wide "100" gives 28 px.
        float textMaxValueLen = paint.measureText(String.valueOf(vValue[len - 1]));
        float leftPadding = textMaxValueLen + 8;	//These are empty places
        float rightPadding = 20;	//These are empty places
        int lens = hValue.length;
        // rightPadding is in dp and gets converted here. width is one column, and comWidth is the
        // whole span shared by all columns.
        float width = (chart.width - UnitTransfer.dip2px(context, rightPadding) - leftPadding) / lens;
        float comWidth = (chart.width - UnitTransfer.dip2px(context, rightPadding) - leftPadding);
        canvas.drawRect(chart.x + leftPadding, chart.y,
        		comWidth, chart.height - height, paint);
        // The rows alternate light blue and white from the top. Row len - 1 is skipped, so the
        // bottom band stays free for the two-line labels.
        for (int i = 0; i < len; i++) {
            int y = chart.y + ((chart.height * i) / len);
            if(i % 2 == 0) {
            	paint.setColor(0xffc3dfed);
            } else {
            	paint.setColor(Color.WHITE);
            }
            if(i != len - 1){	//最顶上一行不用绘制了
            	//绘制坐标系的小单元格背景色
            	canvas.drawRect(chart.x + leftPadding, chart.y + (height * i),
            			chart.x + leftPadding + comWidth, chart.y + (height * (i+1)), paint);
            }
            
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            // 最底部的刻度值vValue[0]不画
            if (i != len - 1)
                canvas.drawText(vValue[len - i - 1] + "", chart.x + 3, y + 15,
                        paint);
        }
        // Even columns are painted with a transparent colour, which leaves the rows showing
        // through. Odd columns get the COLOR_ALPHA tint over the full height, including the label
        // band.
        for (int j = 0; j < lens; j++) {
            if(j % 2 == 0){
            	paint.setColor(Color.TRANSPARENT);	//gone掉交替的一行背景
            } else {
            	paint.setColor(Color.parseColor(COLOR_ALPHA));
            }
            canvas.drawRect(chart.x + leftPadding + (j * width), chart.y,
            		chart.x + leftPadding + ((j + 1) * width), chart.y + chart.height, paint);	//画表格背景
            paint.setColor(Color.BLACK);
            String[] desc;
            if(j >= hValue.length){
            	desc = new String[]{"",""};
            } else {
            	desc = hValue[j].split(";");
            }
            
            //绘制表格底部文字时处于表格中间位置
            float len1 = paint.measureText(desc[0]);
            float len2 = paint.measureText(desc[1]);
            // The wider of the two lines sets the centring, so both lines start at the same x.
            len1 = len1 >= len2 ? len1 : len2;
            float x = chart.x + leftPadding + (j * width) + (width - len1)/2;
            // Both baselines fall inside the bottom band, at three quarters and at one half of a
            // band above the bottom edge.
            float y1 = chart.y + chart.height - ((height * 3) / 4);
            float y2 = chart.y + chart.height - (height / 2);
            
            canvas.drawText(desc[0] + "", x, y1, paint);	//绘制出下面的两行字
            canvas.drawText(desc[1] + "", x, y2, paint);
        }
    }
    
    public void drawChart(Canvas canvas) {
        int lenH = vValue.length;
        int height = chart.height / lenH;
        
        // 画折线图
        int lens = hValue.length;
        // measureText uses the text size drawAxis left behind (16), so leftPadding and width match
        // the grid only when drawAxis runs first, as it does in onDraw.
        float textMaxValueLen = paint.measureText(String.valueOf(vValue[lenH - 1]));
        float leftPadding = textMaxValueLen + 8;
        float rightPadding = 20;
        float width = (chart.width - UnitTransfer.dip2px(context, rightPadding) - leftPadding) / lens;
        float[] tmpTotalPosition = null;
        float[] tmpAvgPosition = null;
        int len = chartData.length;
        for (int i = 0; i < len; i++) {
            int[] data = chartData[i];
            int data1 = data[0];
            int data2 = data[1];
            float[] totalPosition = getPosition(i,data1, leftPadding, width, height);
            float[] avgPosition = getPosition(i,data2, leftPadding, width, height);
            // x坐标应该保持一致
            if(i > 0 && tmpTotalPosition != null && tmpAvgPosition != null){
	            drawLine(canvas, COLOR_TOTAL_SCORE, tmpTotalPosition,totalPosition);
	            drawLine(canvas, COLOR_AVG_SCORE, tmpAvgPosition, avgPosition);
            }
            tmpTotalPosition = totalPosition;
            tmpAvgPosition = avgPosition;
        }
        // The points are drawn in a second pass so their rings sit on top of the joints between
        // lines.
        for (int j = 0; j < len; j++) {
        	int[] data = chartData[j];
        	int data1 = data[0];
            int data2 = data[1];
        	float[] totalPosition = getPosition(j,data1, leftPadding, width, height);
            float[] avgPosition = getPosition(j,data2, leftPadding, width, height);
            // 结束后再画点
            drawTotalPoint(canvas,totalPosition[0], totalPosition[1]);
            drawAvgPoint(canvas,avgPosition[0], avgPosition[1]);
        }
    }
    
    /**
     * 根据配置取到数据位置
     */
    private float[] getPosition(int index , int data, float leftPadding,
    		float width, int height) {
    	// The plot spans chart.height minus the bottom label band. A value of 0 sits at its bottom
    	// edge and vmax sits at chart.y.
    	float chartHeight = chart.height - height;
    	int vmax = vValue[vValue.length - 1];
        int realData = data > vmax ? vmax : data;
        // Example: chart.height 600 with six ticks gives height 100 and chartHeight 500, so with
        // vmax 100 a value of 40 lands at chart.y + 500 - 200 = chart.y + 300. Values above vmax
        // are clamped first.
        float y = chart.y + chartHeight - ((realData * chartHeight) / vmax);
        // x is the centre of column index, measured from leftPadding.
        float x = (width / 2) + leftPadding + (index * width);
        return new float[]{x,y};
	}

    private void drawLine(Canvas canvas,int color, float[] start, float[] stop) {
    	paint.setColor(color);
        // The stroke width of 5 stays on the paint after this call, and the point helpers set it
        // back to 1.
        paint.setStrokeWidth(5);
    	canvas.drawLine(start[0], start[1], stop[0], stop[1], paint);
    }
    
    private void drawTotalPoint(Canvas canvas, float x, float y){
    	paint.setColor(COLOR_TOTAL_SCORE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        // A 12 px disc in the series colour with an 8 px white disc on top shows as a ring 4 px
        // wide.
        canvas.drawCircle(x, y, 12, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 8, paint);
    }
    
    private void drawAvgPoint(Canvas canvas, float x, float y){
    	paint.setColor(COLOR_AVG_SCORE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        canvas.drawCircle(x, y, 12, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 8, paint);
    }
}
