/*
 * Stores and reads a user's self-assessment history rows in the record_history table of a per-user
 * database file. Every public method is synchronized on the instance, and each opens a database
 * from the shared helper and closes it before returning. Writes report success as a boolean that
 * only turns false on SQLException. The delete and find methods first close the helper and then
 * reopen it. Deleting only removes rows whose isExec is still 0.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.RecordHistoryDao;
import com.zalsatia.evaluation.entity.record.RecordHistory;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 自我评估记录历史的Dao实现类
 */
public class RecordHistoryDaoImpl implements RecordHistoryDao {
	
	/**
	 * Helper for this user's database; every method takes its database from here.
	 */
	private volatile DTSQLiteOpenHelper dbHelper_db;
	
	public RecordHistoryDaoImpl(Context context) {
		// The file name comes from the user id read at construction, e.g. id 42 gives
		// "42_database.db"; a later change of user is not seen by this instance.
		dbHelper_db = DTSQLiteOpenHelper.getInstance(context, UserState.getUserId(context) + "_database.db");
	}
	
	@Override
	public synchronized boolean addRecordHistory(RecordHistory recordHistory) {
		boolean success = true;
		SQLiteDatabase db = dbHelper_db.getWritableDatabase();
		try {
			// "insert or replace" makes a row that breaks a unique constraint replace the stored
			// row instead of failing; the values array follows the column list order.
			String sql = "insert or replace into record_history(bid, plan_id, type, title, en_title, isExec) values(?,?,?,?,?,?);";
			Object[] values = { recordHistory.bid, recordHistory.plan_id, recordHistory.type, recordHistory.title, recordHistory.en_title, recordHistory.isExec };
			db.execSQL(sql, values);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		// Only SQLException sets false; other runtime exceptions reach the caller.
		return success;
	}

	@Override
	public synchronized boolean updateRecordHistory(Integer isExec, Long bid, Integer plan_id) {
		boolean success = true;
		SQLiteDatabase db = dbHelper_db.getWritableDatabase();
		try {
			String sql = "update record_history set isExec = ? where plan_id = ? and bid = ?;";
			// The array follows the placeholders (isExec, plan_id, bid), not the parameter order
			// (isExec, bid, plan_id).
			Object[] values = { isExec, plan_id, bid };
			db.execSQL(sql, values);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return success;
	}

	@Override
	public synchronized boolean deleteRecordHistory(Long bid)  {
		SQLiteDatabase db = null;
		// If closing or reopening fails, the error is only logged and db stays null for the
		// statement below.
		try { // 关闭之前的数据库连接，重新获取
			dbHelper_db.close();
			db = dbHelper_db.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean success = true;
		try {
			// Rows already marked as executed are kept. For example, a bid with rows of isExec 0
			// and 1 keeps only the row with 1.
			String sql = "delete from record_history where bid = ? and isExec = 0;";
			Object[] values = { bid };
			db.execSQL(sql, values);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return success;
	}

	@Override
	public synchronized RecordHistory findRecordHistory(Long bid, Integer plan_id) {
		SQLiteDatabase db = null;
		try { // 关闭之前的数据库连接，重新获取
			dbHelper_db.close();
			db = dbHelper_db.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Cursor cursor = null;
		RecordHistory recordHistory = null;
		try {
			// Each row overwrites recordHistory, so the last matching row is returned; type is not
			// copied here.
			String sql = "select * from record_history where bid = ? and plan_id = ? order by plan_id ASC;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(bid), String.valueOf(plan_id) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					recordHistory = new RecordHistory();
					recordHistory.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					recordHistory.plan_id = cursor.getInt(cursor.getColumnIndex("plan_id"));
					recordHistory.title = cursor.getString(cursor.getColumnIndex("title"));
					recordHistory.en_title = cursor.getString(cursor.getColumnIndex("en_title"));
					recordHistory.isExec = cursor.getInt(cursor.getColumnIndex("isExec"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return recordHistory;
	}

	@Override
	public synchronized List<RecordHistory> findRecordHistorys(Long bid) {
		SQLiteDatabase db = null;
		try { // 关闭之前的数据库连接，重新获取
			dbHelper_db.close();
			db = dbHelper_db.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Cursor cursor = null;
		List<RecordHistory> recordHistorys = new ArrayList<RecordHistory>();
		try {
			// Rows come back sorted by type in ascending order, and each becomes one entry.
			String sql = "select * from record_history where bid = ? order by type ASC;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(bid) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					RecordHistory recordHistory = new RecordHistory();
					recordHistory.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					recordHistory.plan_id = cursor.getInt(cursor.getColumnIndex("plan_id"));
					recordHistory.type = cursor.getString(cursor.getColumnIndex("type"));
					recordHistory.title = cursor.getString(cursor.getColumnIndex("title"));
					recordHistory.en_title = cursor.getString(cursor.getColumnIndex("en_title"));
					recordHistory.isExec = cursor.getInt(cursor.getColumnIndex("isExec"));
					recordHistorys.add(recordHistory);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// On failure the rows read so far are returned.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return recordHistorys;
	}

}
