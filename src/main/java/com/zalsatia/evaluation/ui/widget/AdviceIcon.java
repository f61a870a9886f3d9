/*
 * Draws the drawable from the bitmap attribute over a disc split into two wedges of different
 * colours. The constructor reads that drawable from the AdviceIcon styled attributes and onDraw
 * hands off to drawIcon, which draws nothing while the drawable is null. Positions are fixed pixel
 * offsets from the view's top-left, not centred.
 */
package com.zalsatia.evaluation.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.utils.GetImageUtil;

/**
 * 自定义view模板
 */
public class AdviceIcon extends View {
	private final String COLOR_LEFT="#FFF0A472";//左侧阴影
	private final String COLOR_RIGHT="#FFECDA76";//右侧阴影
	private Paint paint;
	Drawable drawable = null;


	public AdviceIcon(Context context) {
		this(context, null);
	}

	public AdviceIcon(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdviceIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor comes here, so paint, which drawIcon needs, always exists.
		paint= new Paint();
		paint.setAntiAlias(true);//抗锯齿
		//使用自定义样式
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.AdviceIcon);
		int n = typeArray.getIndexCount();
		for(int i=0;i<n;i++){
			int attr = typeArray.getIndex(i);//获取样式里的属性，即attrs.xml中自定义的属性
			switch (attr) {
			case R.styleable.AdviceIcon_bitmap:
				drawable = typeArray.getDrawable(R.styleable.AdviceIcon_bitmap);
				break;
			default:
				break;
			}
		}
		typeArray.recycle();//释放资源
	}
	
	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawIcon(canvas);
	}
	
	
	/**
	 * 绘制图标，左侧半圆，右侧扇形
	 * 
	 * @param canvas
	 */
	private void drawIcon(Canvas canvas) {
		paint.setColor(Color.parseColor(COLOR_LEFT));
		paint.setStrokeWidth(1.0f);
		if (drawable != null) {
			int w,h;
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
			// The oval is offset px larger than the drawable each way and the image is inset by
			// offset / 2: a 100 x 80 drawable gives an oval from (150, 70) to (270, 170) and the
			// image at (160, 80).
			float offset = 20;//宽的左右偏移量
			float left = 150;
			float top = 70;
			float right = w+left+offset;
			float bottom = h+top+offset;
			paint.setColor(Color.parseColor(COLOR_LEFT));
			RectF rectL = new RectF(left, top, right, bottom);
			// Angles run clockwise from 3 o'clock: this wedge sweeps 120 to 300 and the next 300
			// round to 120, so the two fill the oval between them.
			canvas.drawArc(rectL, 120, 180, true, paint);
			paint.setColor(Color.parseColor(COLOR_RIGHT));
			RectF rectR = new RectF(left, top, right, bottom);
			canvas.drawArc(rectR, 300, 180, true, paint);
			// The drawable is converted again on every draw.
			Bitmap bit = GetImageUtil.drawableToBitmap(drawable);
			canvas.drawBitmap(bit,0+left+offset/2,0+top+offset/2, paint); 
		}

	}
	
	private void drawItem(Canvas canvas){
		
	}
}
