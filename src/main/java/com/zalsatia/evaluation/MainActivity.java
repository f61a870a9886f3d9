/*
 * Shows a splash animation, sends the device token and then opens DefaultActivity. onCreate wraps
 * the logo's frame animation in a LogoAnimationDrawable, starts SyncTask and starts
 * EvaluationService. The animation starts whenever the window gains focus and stops when it loses
 * it. Each frame callback moves the circle, title and logo views by 2dp. SyncTask waits in the
 * background and then, on the main thread, polls isAnimationEnd before it leaves the screen, so
 * the splash ends only once both the wait and the animation are done.
 */
package com.zalsatia.evaluation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.service.EvaluationService;
import com.zalsatia.evaluation.ui.DefaultActivity;
import com.zalsatia.evaluation.utils.UnitTransfer;
import com.zalsatia.evaluation.utils.UserState;

/**
 * 应用程序启动时的动画activity
 */
public class MainActivity extends Activity {
	private ImageView iv_logo,iv_title, iv_circle;
	private LogoAnimationDrawable logoAnimation;
	
	/**
	 * Set by onAnimationEnd and read by SyncTask.onPostExecute, both on the main thread, so no
	 * locking is used.
	 */
	private boolean isAnimationEnd = false;
	/**
	 * Counts frame callbacks across every start. Calls 1 to 5 push the views down, and every later
	 * call pulls them up.
	 */
	private int frameCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制为竖屏
		setContentView(R.layout.activity_main);
		
		findView();
		// Runs the token upload and a 3-second wait off the UI thread, while the animation plays
		// on it.
		new SyncTask().execute();
		startServices();
	}
	
	/**
	 * 启动EvaluationService
	 */
	private void startServices(){
		Intent i = new Intent(this, EvaluationService.class);
		startService(i);
	}
	
	/**
	 * 设置需要的图片，播放周期动画
	 */
	private void findView(){
		iv_circle = (ImageView) findViewById(R.id.iv_circle);
		iv_title = (ImageView) findViewById(R.id.iv_title);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setBackgroundResource(R.drawable.animal_list);
		// The anonymous subclass closes over frameCount and isAnimationEnd, tying the drawable's
		// timing to this activity's state.
		logoAnimation = new LogoAnimationDrawable((AnimationDrawable) iv_logo.getBackground()) {
			@Override
			void onAnimationOneFrame() {
				frameCount++;
				// Worked example: if the drawable has ten frames, frames 1 to 5 each add 2dp to
				// every top margin (10dp in all), and frames 6 to 10 each take 2dp away, so the
				// views end where they started.
				if(frameCount <= 5){
					iv_circle.getLayoutParams();
					RelativeLayout.LayoutParams lppCircle = (RelativeLayout.LayoutParams) iv_circle.getLayoutParams();
					lppCircle.setMargins(lppCircle.leftMargin, lppCircle.topMargin + UnitTransfer.dip2px(MainActivity.this, 2), lppCircle.rightMargin, lppCircle.bottomMargin);  
					iv_circle.setLayoutParams(lppCircle);
	
					RelativeLayout.LayoutParams lppTitle = (RelativeLayout.LayoutParams) iv_title.getLayoutParams();
					lppTitle.setMargins(lppTitle.leftMargin, lppTitle.topMargin + UnitTransfer.dip2px(MainActivity.this, 2), lppTitle.rightMargin, lppTitle.bottomMargin);  
					iv_title.setLayoutParams(lppTitle);
	
					RelativeLayout.LayoutParams lppRabbit = (RelativeLayout.LayoutParams) iv_logo.getLayoutParams();
					lppRabbit.setMargins(lppRabbit.leftMargin, lppRabbit.topMargin + UnitTransfer.dip2px(MainActivity.this, 2), lppRabbit.rightMargin, lppRabbit.bottomMargin);  
					iv_logo.setLayoutParams(lppRabbit);
				}else{
					iv_circle.getLayoutParams();
					RelativeLayout.LayoutParams lppCircle = (RelativeLayout.LayoutParams) iv_circle.getLayoutParams();
					lppCircle.setMargins(lppCircle.leftMargin, lppCircle.topMargin - UnitTransfer.dip2px(MainActivity.this, 2), lppCircle.rightMargin, lppCircle.bottomMargin);  
					iv_circle.setLayoutParams(lppCircle);
	
					RelativeLayout.LayoutParams lppTitle = (RelativeLayout.LayoutParams) iv_title.getLayoutParams();
					lppTitle.setMargins(lppTitle.leftMargin, lppTitle.topMargin - UnitTransfer.dip2px(MainActivity.this, 2), lppTitle.rightMargin, lppTitle.bottomMargin);  
					iv_title.setLayoutParams(lppTitle);
	
					RelativeLayout.LayoutParams lppRabbit = (RelativeLayout.LayoutParams) iv_logo.getLayoutParams();
					lppRabbit.setMargins(lppRabbit.leftMargin, lppRabbit.topMargin - UnitTransfer.dip2px(MainActivity.this, 2), lppRabbit.rightMargin, lppRabbit.bottomMargin);  
					iv_logo.setLayoutParams(lppRabbit);
				}
				
			}
			
			@Override
			void onAnimationEnd() {
				isAnimationEnd = true;
			}
		};
		// Replaces the background with the wrapper, so logoAnimation.start() animates the drawable that is
		// actually shown.
		iv_logo.setBackgroundDrawable(logoAnimation);
	}
	
	/**
	 * Returning true consumes every key, including Back, so the user cannot leave the splash
	 * early.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//不执行任何操作
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each gain of focus calls start() again, which posts a fresh set of frame and end
		// callbacks.
		if(hasFocus){
			logoAnimation.start();
		}else{
			logoAnimation.stop();
		}
	}
	
	/**
	 * 用来控制动画播放
	 *
	 */
	public abstract class LogoAnimationDrawable extends AnimationDrawable{
		/**
		 * Created in start() on the calling thread, so the posted callbacks run on that thread's
		 * looper.
		 */
		Handler finishHandler;
		public LogoAnimationDrawable(AnimationDrawable ad) {
			// Copies each frame and its duration, in order, from the drawable inflated from
			// R.drawable.animal_list.
			for(int i=0;i<ad.getNumberOfFrames();i++){
				addFrame(ad.getFrame(i), ad.getDuration(i));
			}
		}
		
		/**
		 * Example: durations of 100, 150 and 200 ms give frame callbacks at 100, 250 and 450 ms
		 * and the end callback at 450 ms.
		 */
		public void start(){
			super.start();
			finishHandler = new Handler();
			finishHandler.postDelayed(new Runnable() {
				public void run() {
					onAnimationEnd();
				}
			}, getFramesDuration());
			int durationTime = 0;
			for(int i=0;i<getNumberOfFrames();i++){
				durationTime += getDuration(i);
				finishHandler.postDelayed(new Runnable() {
					public void run() {
						onAnimationOneFrame();
					}
				}, durationTime);
			}
			
		}
				
		/**
		 * Sums every frame's duration, and gives 0 for a drawable with no frames.
		 */
		public int getFramesDuration() {
		    int iDuration = 0;
		    for (int i = 0; i < this.getNumberOfFrames(); i++) {
		        iDuration += this.getDuration(i);
		    }
		    return iDuration;
		}
		
		/**
		 * AnimationDrawable动画播放完成后执行该方法
		 */
		abstract void onAnimationEnd();
		/**
		 * AnimationDrawable动画播放的每一帧后执行该方法
		 */
		abstract void onAnimationOneFrame();
	}
	
	/**
	 * 发送设备信息，动画结束后进入主页面
	 *
	 */
	class SyncTask extends AsyncTask<Object, Object, Object>{
		@Override
		protected Object doInBackground(Object... params) {
			//发送设备信息
			new NetProtocol(MainActivity.this).setDeviceToken(UserState.getEquipmentId(MainActivity.this));
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			// Re-invokes onPostExecute itself every 100 ms until the flag is set. If the animation
			// never ends, for example because focus never arrives, the polling continues.
			if(!isAnimationEnd){
				// the animation's end callback runs on this thread: look again once it has had its turn
				new Handler().postDelayed(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				}, 100);
				return;
			}
			// Reached only after both the 3-second task and the animation have finished.
			Intent it = new Intent(MainActivity.this, DefaultActivity.class);
			startActivity(it);
			MainActivity.this.finish();
		}
		
	}
	
}
