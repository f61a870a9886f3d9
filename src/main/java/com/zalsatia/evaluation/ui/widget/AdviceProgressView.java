/*
 * Draws a ring bitmap from the bitmapBg attribute at the top-left. When isFill is set it adds the
 * optional shadow bitmap and an arc showing progress as a percentage, then draws bold text centred
 * on the ring. Without isFill the text is grey and no arc is drawn. Nothing is drawn while the
 * bitmapBg drawable is null, and the setters only store values.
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
public class AdviceProgressView extends View {
	private final String COLOR_PROGRESS="#FF46D2F6";//进度条
	private Paint paint;
	Drawable drawable = null;
	Drawable drawableShadow = null;
	int width;
	int height;
	/**
	 * A percentage; drawIcon raises a negative value to 0 and stores it back.
	 */
	private int progress = 90;//进度条, 默认90%
	private String text = "G";
	private boolean isFill = false;


	public AdviceProgressView(Context context) {
		this(context, null);
	}

	public AdviceProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdviceProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint= new Paint();
		paint.setAntiAlias(true);//抗锯齿
		// This runs before layout, so both are 0; drawIcon takes its sizes from the drawable
		// instead.
		width = this.getWidth();
		height = this.getHeight();
		//使用自定义样式
		TypedArray typeArray = context.obtainStyledAttributes(attrs,R.styleable.AdviceProgressView);
		int n = typeArray.getIndexCount();
		for(int i=0;i<n;i++){
			int attr = typeArray.getIndex(i);//获取样式里的属性，即attrs.xml中自定义的属性
			switch (attr) {
			case R.styleable.AdviceProgressView_bitmapBg:
				drawable = typeArray.getDrawable(R.styleable.AdviceProgressView_bitmapBg);
				break;
			case R.styleable.AdviceProgressView_bitmapShadow:
				drawableShadow = typeArray.getDrawable(R.styleable.AdviceProgressView_bitmapShadow);
				break;
			default:
				break;
			}
		}
		typeArray.recycle();//释放资源
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	public Drawable getDrawable() {
		return drawable;
	}
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	
	public boolean isFill() {
		return isFill;
	}

	public void setFill(boolean isFill) {
		this.isFill = isFill;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawIcon(canvas);
	}
	
	
	/**
	 * 绘制图标、圆形进度条和文字
	 * 
	 * @param canvas
	 */
	private void drawIcon(Canvas canvas) {
		if (drawable != null) {
			int w,h;
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
			Bitmap bit = GetImageUtil.drawableToBitmap(drawable);
			// Converted again on every draw and placed at the view's origin.
			canvas.drawBitmap(bit,0,0, paint);//外环
			if(isFill){
				if(drawableShadow != null){//填充阴影
					canvas.drawBitmap(GetImageUtil.drawableToBitmap(drawableShadow),0,0, paint);
				}
			}
			
			if(isFill){
				paint.setColor(Color.parseColor(COLOR_PROGRESS));
				paint.setStrokeWidth(12);
				paint.setStyle(Paint.Style.STROKE);	
				// Inset by half the 12 px stroke, so the stroke's outer edge meets the w x h
				// bitmap bounds.
				RectF rectR = new RectF(6, 6, w-6, h-6);
				if(progress<0){
					progress=0;
				}
				// This is int arithmetic before widening: 90 gives 324° and 33 gives 118°. The arc
				// starts at 270, which is 12 o'clock, and runs clockwise.
				float sweepAngle = progress*360/100;
				canvas.drawArc(rectR, 270, sweepAngle, false, paint);//圆形进度条
			}else{
				paint.setColor(Color.GRAY);
			}
			float fontSize = 35.0f;
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);	
			paint.setFakeBoldText(true);//字体粗体
			paint.setTextSize(fontSize);
			if (text == null || text.length() <= 0) {
				text ="";
			}
			float fontW = paint.measureText(text);
			int fontH = getFontHeight(fontSize, paint);
			// Centred horizontally; with h 200 and fontH 40 the baseline is (20 + 200) / 2 = 110,
			// just below the middle.
			canvas.drawText(text, (w-fontW)/2, (fontH/2+h)/2, paint);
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



}
