/*
 * Draws a grouped bar chart that sets a score beside an average for each category. Drawing happens
 * in onDraw in three steps: the legend, then the grid with its labels, then the bars. All three
 * steps share one Paint and the layout held in chart. Each step saves the paint text size and puts
 * it back, so every step starts from the same state. The scale comes from vValue, the labels from
 * hValue and the bar values from chartData, and each can be replaced through its setter before the
 * next draw.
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
 *	显示得分与平均分的柱状图
 */
public class ChartView extends View {
	/**
	 * Both colours are full-alpha ARGB ints, and the legend squares reuse them so each bar matches
	 * its legend entry.
	 */
	private final int COLOR_TOTAL_SCORE = 0xffbcf2fc;	//总分的列的颜色
	private final int COLOR_AVG_SCORE = 0xfffdbcda;		//平均分的列的颜色
	
	Context context;
    private Chart chart;
    private Paint paint;
    
    /**
     * Tick values run from bottom to top. drawChart takes its step from the first two entries and
     * clamps bars at the last one, so the entries must start at 0 and rise in equal steps.
     */
    private int[] vValue = new int[]{0,20,40,60,80,100};	//竖轴标签
    private String[] hValue = new String[]{"情绪状态","与同伴交往","与成人交往"};	//横轴标签
    private String[] sDesc = new String[]{"得分","平均分"};
    /**
     * There is one row per category, and each row needs at least two entries: the score at index 0
     * and the average at index 1.
     */
    private int[][] chartData = new int[][]{{10,10},{10,10},{10,10}};	//画图的数据，每项对应一个横轴标签，依次为得分和平均分
    
    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        if (chart == null)
            chart = new Chart();
        // The top margin leaves room for the legend. chart.height is then taken as a dp value,
        // converted and shrunk by that margin, so the plot still ends at the same bottom edge.
        chart.y = UnitTransfer.dip2px(context, 22);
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
        drawDescription(canvas);	//画柱状图说明
        drawAxis(canvas);	//画坐标系
        drawChart(canvas);	//画矩形条
    }

    /**
     * 画柱状图说明（直方图）
     */
    public void drawDescription(Canvas canvas) {
        float textSize = paint.getTextSize();
        paint.setTextSize(16);
        // 画第一个点
        paint.setColor(COLOR_TOTAL_SCORE);
        // The legend width is both labels plus 110 px for the squares and gaps plus 30 px slack;
        // for example, 60 px of text places the legend at chart.width - 200.
        float len = paint.measureText(sDesc[0] + sDesc[1]) + 110 + 30;
        float x = chart.width - len;
        // This is always 0, so the legend sits at the very top, inside the margin above chart.y.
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
        paint.setTextSize(textSize);
    }
   
    /**
     * 结果分析中画纵横坐标系
     */
    public void drawAxis(Canvas canvas) {
        float textSize = paint.getTextSize();
        
        // 画坐标系
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        int len = vValue.length;
        // Each band is chart.height / len px tall. The white background stops one band above the
        // bottom and leaves that band for the category labels.
        int height = chart.height / len;
        canvas.drawRect(chart.x, chart.y, chart.width, chart.height - height
                + chart.y, paint);
        // 画纵轴
        for (int i = 0; i < len; i++) {
            // Line i from the top is labelled vValue[len - i - 1], so the top line shows the
            // largest value and line len - 1 is the zero line the bars stand on.
            int y = chart.y + (chart.height * i) / len;
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            // 最底部的刻度值vValue[0]不画
            if (i != len - 1)
                canvas.drawText(vValue[len - i - 1] + "", chart.x + 3, y + 15,
                        paint);
            paint.setColor(Color.GRAY);
            canvas.drawLine(chart.x, y, chart.width, y, paint);
        }
        // 画横轴
        int lens = hValue.length;
        // The columns share the width less 40 px of margins. The first label gets a fixed 15 px
        // offset, and the others are centred in column j.
        int columnW = (chart.width - 20 - 20) / lens;
        paint.setColor(Color.BLACK);
        paint.setTextSize(22);
        for (int j = 0; j < lens; j++) {
            int x;
            float charLen = paint.measureText(hValue[j]);
            if (j == 0) {
                x = (int) ((columnW - charLen) / 2) + 15;
            } else {
                x = ((int) ((columnW - charLen) / 2)) + (columnW * j);
            }
            canvas.drawText(hValue[j] + "", x, chart.height - 30 + chart.y,
                    paint);
        }
        paint.setTextSize(textSize);
    }
    
    /**
     * 结果分析中画矩形条
     */
    public void drawChart(Canvas canvas) {
    	float textSize = paint.getTextSize();
        paint.setStrokeWidth(1);
        paint.setTextSize(18);
        // 画矩形
        int lens = vValue.length;
        // chart.height / lens is integer division, so k is a whole number of px per tick step.
        float k = chart.height / lens;	//在直方图中，纵坐标轴上每个小格的高度
        int x_marginTextToRect = 10;		//分数文字距离矩形左边的间隔为10
        int y_marginTextToRect = 20;	//分数距离柱状图顶部的距离
        int y_start_top = 2;	//矩形顶部向上多画的距离
        int space_2Rects = UnitTransfer.px2dip(context, 40);	//两个矩形之间的间隔
        int len = chartData.length;
        int single_TwoRectWidth = (chart.width - 40 - 40) / len;	//每对矩形的宽度
        for (int i = 0; i < len; i++) {
            int[] data = chartData[i];
            int data1 = data[0];	//每次都取出两个数据，一个是用户测试分数，一个是平均分数
            int data2 = data[1];
            
            paint.setColor(COLOR_TOTAL_SCORE);	//设置浅蓝色
            float x1 = chart.x + 40 + i * single_TwoRectWidth;
            // keyT is the value step between ticks, and a score becomes px as data * k / keyT.
            // Example: chart.height 600 with six ticks gives k = 100 and keyT = 20, so a score of
            // 50 gives y1 = 600 - 100 - 250 = 250, plus chart.y.
            int keyT = vValue[1] - vValue[0];
            // A score above the top tick is clamped so the bar never rises past the grid, and the
            // clamped value is also the number printed.
            if(data1 > vValue[vValue.length - 1])	data1 = vValue[vValue.length - 1];
            float y1 = chart.height - k - data1 * k / keyT;
            y1 += chart.y;
            // Each category gets (chart.width - 80) / len px. Its two bars split what is left
            // after space_2Rects, and the second bar starts 4 px after the first.
            int width1 = (single_TwoRectWidth - space_2Rects) / 2;
            // f is the zero line, one band above the bottom, which matches the last grid line
            // drawn in drawAxis.
            float f = chart.height - k;
            // 得分
            canvas.drawRect(x1, y1 - y_start_top, x1 + width1, f + chart.y, paint);	//x1为矩形左边的x坐标，y1为实际分数矩形上面的y坐标，f为最小单元格的纵坐标
            paint.setColor(Color.BLACK);
            // The score is printed inside the bar, with its baseline 20 px below the bar top.
            canvas.drawText(data1 + "", x1 + x_marginTextToRect, y1 + y_marginTextToRect, paint);
            
            float x2 = x1 + width1 + 4;
            if(data2 > vValue[vValue.length - 1])	data2 = vValue[vValue.length - 1];
            float y2 = chart.height - k - data2 * k / keyT;
            y2 += chart.y;
            paint.setColor(COLOR_AVG_SCORE);	//设置浅粉色
            // 平均分
            canvas.drawRect(x2, y2 - y_start_top, x2 + width1, chart.height - k + chart.y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(data2 + "", x2 + x_marginTextToRect, y2 + y_marginTextToRect, paint);
        }
        paint.setTextSize(textSize);
    }
}
