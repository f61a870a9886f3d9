/*
 * Reads the plans linked to one report result from the report_plan table of the user's database.
 * Rows whose rid matches are returned in ascending type order, each copied into a new ReportPlan.
 * The cursor and database are closed in finally, and errors leave an empty or partial list.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.ReportPlanDao;
import com.zalsatia.evaluation.entity.report.ReportPlan;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * report关联Plan的DaoImpl实现类
 */
public class ReportPlanDaoImpl implements ReportPlanDao {
	
	/**
	 * Points at the same per-user database file, named after the user id read at construction.
	 */
	private DTSQLiteOpenHelper dbHelper_db;

	public ReportPlanDaoImpl(Context context) {
		dbHelper_db = DTSQLiteOpenHelper.getInstance(context, UserState.getUserId(context) + "_database.db"); 
	}
	
	@Override
	public List<ReportPlan> findReportPlan(Integer result_id) {
		ReportPlan reportPlan = new ReportPlan();
		List<ReportPlan> reportPlans = new ArrayList<ReportPlan>();
		SQLiteDatabase db = dbHelper_db.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Sorting by type groups a result's plans by type in the returned list.
			String sql = "select * from report_plan where rid = ? order by type ASC;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(result_id) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					reportPlan = new ReportPlan();
					// The rid column is exposed to callers as result_id.
					reportPlan.result_id = cursor.getInt(cursor.getColumnIndex("rid"));
					reportPlan.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportPlan.type = cursor.getString(cursor.getColumnIndex("type"));
					reportPlan.plan_id = cursor.getInt(cursor.getColumnIndex("plan_id"));
					reportPlans.add(reportPlan);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Only logged, so a failed read looks like a result with fewer or no plans.
			e.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			if (db != null) {
				db.close();
			}	
		}
		return reportPlans;
	}

}
