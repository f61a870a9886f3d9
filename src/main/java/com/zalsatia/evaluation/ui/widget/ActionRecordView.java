/*
 * Draws a column chart: one column per entry in values, each a background strip with a bar whose
 * height grows with the matching number in counts, labelled with the wrapped value and that
 * number. The Chart object gives the origin and size; the constructor sets its height from 450dp
 * and the bar floor from 110dp. drawAxis, called from onDraw, uses changeLine and getFontHeight,
 * which both change the shared paint's text size, so their order sets the size text is drawn at.
 */
package com.zalsatia.evaluation.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalsatia.evaluation.utils.UnitTransfer;

import java.util.Vector;

public class ActionRecordView extends View {

	Context context;

	private Chart chart;
	private Paint paint;
	/**
	 * values and counts are read by the same index: counts needs an entry for every value, each a
	 * decimal integer for Integer.valueOf.
	 */
	private String[] values = new String[] { "换位;思考" };
	private String[] counts = new String[] { "00" };
	public static final int TYPE_DAY = 0;
	public static final int TYPE_WEEK = 1;
	public static final int TYPE_MONTH = 2;
	/**
	 * Picks the divisor for bar height: 16 for TYPE_DAY, 106 for TYPE_WEEK, 15 for any other
	 * value.
	 */
	private int daysType = 0;
	private int h_lowest = 150;
	float fontSize = 18.0f;

	/**
	 * Column i takes entry i % 8 of each palette, so a ninth column reuses the first column's
	 * colours.
	 */
	private String[] bgColors = new String[] { "#FF4DB3CC", "#FFB7E0E8",
			"#FFFAF6B8", "#FFFDE168", "#FFF8AE84", "#FF5BBBBA", "#FFEAAFC1",
			"#FFFF9C9C", };
	private String[] progressColors = new String[] { "#FF59D0EE", "#FF96D9E9",
			"#FFFADC8B", "#FFFDDB53", "#FFE49576", "#FF49A1AB", "#FFD697B2",
			"#FFFE6263" };

	private String[] charColors = new String[] { "#FFFFFFFF", "#FF4C8BAA",
			"#FFFFAE00", "#FFCF8400", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF",
			"#FFFFFFFF" };

	public ActionRecordView(Context context) {
		this(context, null);
	}

	public ActionRecordView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Every constructor comes here: chart and paint are created here, and drawAxis uses both.
		h_lowest = UnitTransfer.dip2px(context, 110);
		if (this.chart == null) {
			chart = new Chart();
		}
		chart.height = UnitTransfer.dip2px(context, 450) - chart.y;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public Chart getChart() {
		return chart;
	}

	public void setChart(Chart chart) {
		this.chart = chart;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String[] getCounts() {
		return counts;
	}

	public void setCounts(String[] counts) {
		this.counts = counts;
	}

	public int getDaysType() {
		return daysType;
	}

	public void setDaysType(int daysType) {
		this.daysType = daysType;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		drawAxis(canvas);
	}

	/**
	 * 绘制表格<br>
	 * 从Y轴坐标~宽度chart.height<br>
	 * 
	 * @param canvas
	 */
	public void drawAxis(Canvas canvas) {
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1.0f);
		int count = values.length;
		float width = 0.0f;
		// This is integer division: 480 px over 7 values gives 68 px columns and leaves 4 px
		// unused. With no values both loops are skipped, so nothing divides by zero.
		if (count == 0) {
			width = chart.width;
		} else {
			width = chart.width / count;
		}
		float height = chart.height - chart.y;

		for (int i = 0; i < count; i++) {
			int color = Color.parseColor(bgColors[0]);
			if (i < 8) {
				color = Color.parseColor(bgColors[i]);
			} else {
				color = Color.parseColor(bgColors[i % 8]);
			}
			paint.setColor(color);
			canvas.drawRect(i * width + chart.x, chart.y, width
					* (i + 1) + chart.x, height, paint);
		}// end for

		if (count > 0) {// 画进度和数量
			for (int i = 0; i < count; i++) {
				int color = Color.parseColor(progressColors[0]);
				if (i < 8) {
					color = Color.parseColor(progressColors[i]);
				} else {
					color = Color.parseColor(progressColors[i % 8]);
				}
				// A nonzero count scales from a floor h_lowest above the bottom; a zero count uses
				// the full height, so charH is 0 and the bar is flat when chart.y is 0.
				float progress = height - h_lowest;
				int recordCount = Integer.valueOf(counts[i]);
				if (recordCount == 0) {
					progress = height;
				}
				int maxCount = 0;
				if(daysType==ActionRecordView.TYPE_DAY){
					maxCount = 16;
				}else if(daysType==ActionRecordView.TYPE_WEEK){
					maxCount = 106;
				}else{
					maxCount = 15;
				}
				// With progress 500, TYPE_DAY and a count of 8, charH = 8 * 500 / 16 = 250 px
				// above progress - chart.y.
				float charH = (recordCount * progress) / maxCount;
				paint.setColor(color);
				canvas.drawRect(i * width + chart.x, progress
						- chart.y - charH, width * (i + 1) + chart.x, height, paint);// 进度条

				color = Color.parseColor(charColors[0]);
				if (i < 8) {
					color = Color.parseColor(charColors[i]);
				} else {
					color = Color.parseColor(charColors[i % 8]);
				}
				paint.setColor(color);
				// getFontHeight leaves the paint at fontSize and changeLine restores that size, so
				// labels draw at fontSize; width - 20 keeps them inside the column.
				int wordHeight = getFontHeight(fontSize, paint);
				String[] texts = changeLine(values[i], fontSize, width - 20,
						paint);
				for (int j = 0; j < texts.length; j++) {
					String txt = texts[j];
					float fontw = paint.measureText(txt);
					canvas.drawText(texts[j],
							chart.x + (width - fontw) / 2 + i * width,
							progress - chart.y - charH + (j + 1)
									* wordHeight, paint);
				}
				// The number sits one line below the last label line; the next column's
				// getFontHeight call resets the size.
				paint.setTextSize(26);
				float fontw = paint.measureText(counts[i]);
				canvas.drawText(counts[i],
						chart.x + (width - fontw) / 2 + i * width,
						progress - chart.y - charH + (texts.length + 1)
								* wordHeight, paint);
			}
		}
	}

	/**
	 * 获取字体高度
	 * 
	 * @param fontSize
	 * @param paint
	 * @return
	 */
	public int getFontHeight(float fontSize, Paint paint) {
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * 自动换行处理
	 * 
	 * @param text
	 * @param fontSize
	 * @param width
	 * @param paint
	 * @return text 拆分后的字符串
	 */
	private String[] changeLine(String text, float fontSize, float width,
			Paint paint) {
		// Null or empty text still yields one empty line to draw.
		if (text == null || text.length() == 0) {
			return new String[] { "" };
		}
		float sourceSize = paint.getTextSize();
		paint.setTextSize(fontSize);
		int len = text.length();
		Vector<String> vector = new Vector<String>();
		StringBuilder sbText = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// The buffer is measured before c is added, so a line breaks only once it has reached
			// width: if seven characters measure 140 px against width 140, the eighth starts the
			// next line.
			float charLen = paint.measureText(sbText.toString());
			if (charLen >= width) {
				vector.addElement(sbText.toString());
				sbText = new StringBuilder();
				sbText.append(c);
			} else {
				sbText.append(c);
			}
		}// end for
		vector.addElement(sbText.toString());
		String[] texts = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			texts[i] = vector.get(i);
		}
		paint.setTextSize(sourceSize);
		return texts;
	}

}
