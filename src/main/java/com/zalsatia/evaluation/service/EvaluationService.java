/*
 * Background service that, while it lives, runs a daily daemon timer task for the current child.
 * The task hands that child's records not yet uploaded to NetProtocol, child records first and
 * then parent records, and marks each kind as uploaded only when its call returns true. The timer
 * starts in onCreate and is cancelled in onDestroy, so the first run comes about 10 ms after
 * creation. SubmitDataTask repeats the same steps once on an AsyncTask background thread.
 */
package com.zalsatia.evaluation.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zalsatia.evaluation.dao.db.ActionRecordDao;
import com.zalsatia.evaluation.dao.db.impl.ActionRecordDaoImpl;
import com.zalsatia.evaluation.dao.net.NetProtocol;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.utils.DTLogger;
import com.zalsatia.evaluation.utils.DateUtil;
import com.zalsatia.evaluation.utils.UserState;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EvaluationService extends Service {

	/**
	 * Daemon timer created by startTimer; it stays null until then.
	 */
	Timer timer;

	@Override
    public IBinder onBind(Intent intent) {
	    // Returning null means clients cannot bind to this service.
	    return null;
    }

	@Override
	public void onCreate() {
		startTimer();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
		// redeliver the last intent; the intent itself is not read here.
		return START_REDELIVER_INTENT;
	}
	
	private void startTimer(){
		DTLogger.d("开始Evalution服务###################");
		if (timer == null) {
			// true makes the timer thread a daemon, so it does not keep the process alive.
			timer = new Timer(true);
			// First run after 10 ms, then once per DateUtil.MILLI_ONE_DAY; Timer.schedule is
			// fixed-delay, so a slow run pushes later runs back.
			timer.schedule(task, 10, DateUtil.MILLI_ONE_DAY);
		}
	}
	
	private void stopTimer(){
		DTLogger.d("停止Evalution服务###################");
		if (timer != null) {
			// Cancel stops future runs; a run already in progress still finishes.
			timer.cancel();
		}
	}
	
	/**
	 * Runs on the timer's own thread, so the database and network calls here do not block the main
	 * thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			DTLogger.d("开始一次数据提交###################");
			Long bid = UserState.getCurBabyId(EvaluationService.this);
			// With no current child selected, nothing is sent.
			if(bid != null){
				ActionRecordDao actionRecordDao = new ActionRecordDaoImpl(EvaluationService.this);
				
				List<ChildRecord> childRecords = actionRecordDao.findChildRecordsNotUpload(bid);
				// A null or empty result skips the network call.
				if(childRecords!=null&&childRecords.size()>0){
					boolean ischild = new NetProtocol(EvaluationService.this).childInput(childRecords);
					if(ischild){
						// Records are marked only after a true result, so a failed upload leaves
						// them for the next daily run.
						actionRecordDao.updateChildRecordStatus(bid);
					}
				}
				
				// Parent records are handled on their own; a failed child upload does not stop
				// this step.
				List<ParentRecord> parentRecords = actionRecordDao.findParentRecordsNotUpload(bid);
				if(parentRecords!=null&&parentRecords.size()>0){
					boolean isparent = new NetProtocol(EvaluationService.this).parentInput(parentRecords);
					if(isparent){
						actionRecordDao.updateParentRecordStatus(bid);
					}
				}
				
			}
		}
	};
	
	/**
	 * Same steps as task, run once off the main thread; the result is always null.
	 */
	class SubmitDataTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			Long bid = UserState.getCurBabyId(EvaluationService.this);
			if(bid != null){
				ActionRecordDao actionRecordDao = new ActionRecordDaoImpl(EvaluationService.this);
				
				List<ChildRecord> childRecords = actionRecordDao.findChildRecordsNotUpload(bid);
				if(childRecords!=null&&childRecords.size()>0){
					boolean ischild = new NetProtocol(EvaluationService.this).childInput(childRecords);
					if(ischild){
						actionRecordDao.updateChildRecordStatus(bid);
					}
				}
				
				List<ParentRecord> parentRecords = actionRecordDao.findParentRecordsNotUpload(bid);
				if(parentRecords!=null&&parentRecords.size()>0){
					boolean isparent = new NetProtocol(EvaluationService.this).parentInput(parentRecords);
					if(isparent){
						actionRecordDao.updateParentRecordStatus(bid);
					}
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Nothing further happens after the upload finishes.
			super.onPostExecute(result);
		}
		
	}
	
}
