/*
 * Draws a central icon on a disc whose left half is one colour and whose right half is split into
 * coloured wedges, with a line from the disc's centre to each entry of text, ending in an optional
 * small bitmap and the label. The constructor turns the bitmap and bitmapSub attributes of the
 * AdviceIcon styleable into bitmaps once. drawIcon then centres the layout from the view's current
 * size and the number of labels, and draws nothing while bitIcon is null.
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
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.GetImageUtil;

/**
 * 自定义view模板
 */
public class AdviceIconView extends View {
	private final String COLOR_LEFT="#FFF0A472";//左侧阴影
	private final String COLOR_RIGHT="#FFECDA76";//右侧阴影
	private String[] progressColors = new String[]{"#FFFDDB53",
			"#FFE49576", "#FFECDA76", "#FF59D0EE", "#FF96D9E9","#FF49A1AB", "#FFD697B2", "#FFFE6263"};
	private Paint paint;
	Drawable drawable = null;
    Drawable drawableBackground = null;
    Drawable drawableSub = null;
    
    Bitmap bitIcon = null;
    Bitmap bitSub = null;
    private String[] text = new String[]{ "A", "B", "C", "D"  };


	public AdviceIconView(Context context) {
		this(context, null);
	}

	public AdviceIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdviceIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint= new Paint();
		paint.setAntiAlias(true);//抗锯齿
		//使用自定义样式
		TypedArray typeArray = context.obtainStyledAttributes(attrs,R.styleable.AdviceIcon);
		int n = typeArray.getIndexCount();
		for(int i=0;i<n;i++){
			int attr = typeArray.getIndex(i);//获取样式里的属性，即attrs.xml中自定义的属性
			switch (attr) {
			case R.styleable.AdviceIcon_bitmap:
				drawable = typeArray.getDrawable(R.styleable.AdviceIcon_bitmap);
				bitIcon = GetImageUtil.drawableToBitmap(drawable);
				break;
		    case R.styleable.AdviceIcon_bitmapBackground:
				drawableBackground = typeArray.getDrawable(R.styleable.AdviceIcon_bitmapBackground);
				break;
			case R.styleable.AdviceIcon_bitmapSub:
				drawableSub = typeArray.getDrawable(R.styleable.AdviceIcon_bitmapSub);
				bitSub = GetImageUtil.drawableToBitmap(drawableSub);
				break;
			default:
				break;
			}
		}
		typeArray.recycle();//释放资源
	}
	
	public Bitmap getBitIcon() {
		return bitIcon;
	}

	public void setBitIcon(Bitmap bitIcon) {
		this.bitIcon = bitIcon;
	}
	
	public String[] getText() {
		return text;
	}

	public void setText(String[] text) {
		this.text = text;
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
		if (bitIcon != null) {
			int w,h;//中间的icon部分
			w = bitIcon.getWidth();
			h = bitIcon.getHeight();
			// Without a bitmapSub attribute bitSub is null: it then takes no room and is not drawn.
			int subw = bitSub == null ? 0 : bitSub.getWidth();//周围布局部分
			int subh = bitSub == null ? 0 : bitSub.getHeight();
			int width  = this.getWidth();
			int height = this.getHeight();
			float offset = 20;//宽的左右偏移量
			
			/**计算icon居中的左、上边界**/
			float left = (width-w-subw)/2;
			float top = (height-h-subh)/2;
			float right = w+left+offset;
			float bottom = h+top+offset;
			
			paint.setStrokeWidth(5.0f);//设置画笔粗细
			paint.setAntiAlias(true);//边缘抗锯齿
			
			/**计算间隔小图标绘制点坐标和文本的坐标**/
			float radius = (w+offset)/2;//半径
			float lineLength = radius+subw+10;
			float x = 0.0f, y = 0;
			int num = text.length;
			int[] arc = new int[num];
			// Angles here run counter-clockwise from 3 o'clock, since y is subtracted below. For 4
			// labels they are 32, -28, -88 and -148; a single label takes only the i == 0 branch,
			// so num - 1 never divides by zero.
			if(num==2){//如果小图标的数量是2个，则放在左右两边，线和小图标水平居中
				arc[0]=32;
				arc[1]=212;
			}else{//否则从32度开始按等分角度计算线的方向
				for(int i=0;i<num;i++){
					if(i==0){
						arc[0]=32;
					}else{
						arc[i]=32-(180*i)/(num-1);
					}
				}
			}
			
			/**绘制连接icon和小图标的线**/
			for(int i=0;i<arc.length;i++){
				int angle = arc[i];
				
				if(i==0){
					paint.setColor(Color.parseColor(COLOR_LEFT));
				}else{
					// Line i uses progressColors[(i + 1) % 8], the same colour as wedge i - 1,
					// which takes index (i - 1 + 2) % 8.
					paint.setColor(Color.parseColor(progressColors[(i+1)%8]));
				}
				float centerX = left+radius;
				float centerY = top+radius;
				/**计算连接线的终点坐标**/
				x = (float) Math.cos(Math.PI*angle/180)*lineLength;
				y = (float) Math.sin(Math.PI*angle/180)*lineLength;
				x=centerX+x;
				y = centerY-y;
				// Lines are drawn before the disc, so the disc covers their inner part and only
				// the stretch beyond its edge shows; the icon is drawn last, on top of both.
				canvas.drawLine(centerX, centerY, x, y, paint);
				
				if (bitSub != null) {
					canvas.drawBitmap(bitSub, x-subw/2, y-subh/2, paint);
				}
				paint.setColor(Color.GRAY);
				float fontSize = 25.0f;
				paint.setTextSize(fontSize);
				String mess = text[i];
				if (mess == null || mess.length() <= 0) {
					mess ="";
				}
				float fontW = paint.measureText(mess);
				int fontH = getFontHeight(fontSize, paint);
				// The label starts a third of its width left of the line's end, with its baseline
				// a third of a line height below it; fontH / 3 is integer division.
				canvas.drawText(mess, x-fontW/3, fontH/3+y, paint);
			}
			
			/**绘制左侧半圆**/
			paint.setColor(Color.parseColor(COLOR_LEFT));
			RectF rectL = new RectF(left, top, right, bottom);
			// With no labels or one, the left colour fills the whole circle and no wedges are
			// drawn.
			if(num==0||num==1){
				canvas.drawArc(rectL, 150, 360, true, paint);
			}else{
				canvas.drawArc(rectL, 150, 180, true, paint);
			}
			
			
			/**绘制右侧扇形**/
			if(num==0||num==1){
				
			}else if(num==2){
				paint.setColor(Color.parseColor(COLOR_RIGHT));
				RectF rectR = new RectF(left, top, right, bottom);
				canvas.drawArc(rectR, 330, 180, true, paint);
			}else{
				// Wedges run clockwise from 330, so they cover 330 round to 150, where the left
				// half begins. eachAngle is an int: with 4 labels it is 60, but with 8 it is 25
				// and the seven wedges span 175°, ending 5° short of 150.
				int eachAngle = 180/(num-1);
				for(int i=0;i<num-1;i++){
					int index = (i+2)%8;
					DTLogger.d("颜色索引： "+index);
					paint.setColor(Color.parseColor(progressColors[index]));
					RectF rectR = new RectF(left, top, right, bottom);
					int start = (eachAngle*i)+330;
					if(i!=0&&(eachAngle*i)+330 >=360){
						start= (eachAngle*i)+330-360;
					}
					DTLogger.d("开始的角度："+start);
					canvas.drawArc(rectR, start, eachAngle, true, paint);
				}
			}
			
			
			/**绘制中间的icon图片**/
			canvas.drawBitmap(bitIcon,0+left+offset/2,0+top+offset/2, paint); 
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
		// Also leaves the paint at fontSize.
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}



}
