/*
 * Stores and reads report rows in a per-user SQLite database, across the report_level1,
 * report_level2 and children tables. The constructor chooses the database file from the current
 * user id and keeps one helper. Every public method is synchronized on the DAO instance, takes a
 * database handle from that helper, runs parameterised SQL, and closes the cursor and the handle
 * in a finally block, so no handle is kept between calls. Reads copy each cursor row field by
 * field into ReportLevel1 or ReportLevel2 objects, and read failures are printed and swallowed.
 * Writes and deletes report success as a boolean, and deletes run table by table without a
 * transaction.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.ReportDao;
import com.zalsatia.evaluation.entity.report.ReportLevel1;
import com.zalsatia.evaluation.entity.report.ReportLevel2;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state but the helper, so an instance stays bound to the database file of the user id
 * read when it was constructed, even if the user changes later.
 */
public class ReportDaoImpl implements ReportDao{
	
	/**
	 * 封装好的数据库操作对象
	 */
	private DTSQLiteOpenHelper dbHelper;
	
	/**
	 * Builds the file name as the user id followed by "_database.db", so a user id of 42 gives
	 * "42_database.db" and each user's reports live in a separate file; every method of this
	 * instance uses the helper obtained here.
	 */
	public ReportDaoImpl(Context context){
		StringBuilder dbName = new StringBuilder();
		dbName.append(UserState.getUserId(context))
			  .append("_")
			  .append("database.db");
		dbHelper = DTSQLiteOpenHelper.getInstance(context,dbName.toString());
	}

	/**
	 * 不支持，始终返回 false。
	 */
	@Override
	public synchronized boolean addReportLevel1(ReportLevel1 report) {
		return false;
	}

	/**
	 * Writes one report_level2 row and returns true only when execSQL finishes without an
	 * SQLException. With SQLite's "insert or replace", a row that clashes on a unique or primary
	 * key is deleted before the new one is inserted, so saving the same key again overwrites
	 * instead of failing.
	 */
	@Override
	public synchronized  boolean addReportLevel2(ReportLevel2 report) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean flag = false;
		try {
			// The bind array must follow the column list position by position, so adding a column
			// means adding it at the same index in both places.
			db.execSQL("insert or replace into report_level2(result_id, group_id, bid, level, score, avg, type, percent, " +
					"action, createTime) values(?,?,?,?,?,?,?,?,?,?);",
					new Object[]{report.result_id, report.group_id, report.bid, report.level, report.score,
                            report.avg, report.type, report.percent, report.action, report.createTime});
			flag = true;
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}finally {
			if(db!=null){
				// The handle is closed on both the success and the failure path before the flag is
				// returned.
				db.close();
			}
		}
		return flag;
	}

	/**
	 * Returns the newest level-1 row for the given result, group and bid. When nothing matches or
	 * the query throws, it still returns the ReportLevel1 built on entry, with default field
	 * values and never null, so callers cannot use null to detect absence.
	 */
	@Override
	public synchronized  ReportLevel1 findReportLevel1(Integer result_id,
			Integer group_1_id, Long bid) {
		ReportLevel1 reportLevel1 = new ReportLevel1();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where result_id = ? and " +
							"group_id = ? and bid = ? and level = 1 order by createTime DESC limit 1;",
					new String[]{String.valueOf(result_id),String.valueOf(group_1_id),String.valueOf(bid)});

			// moveToFirst is false on an empty result, which skips the mapping; with limit 1 the
			// do-while body runs at most once.
			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel1.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel1.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel1.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel1.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel1.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel1.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel1.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel1.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel1.action = cursor.getString(cursor.getColumnIndex("action"));
					// goodness, defect, target, strategy and watch are copied only in this method;
					// the other level-1 readers leave these fields at their defaults.
					reportLevel1.goodness = cursor.getString(cursor.getColumnIndex("goodness"));
					reportLevel1.defect = cursor.getString(cursor.getColumnIndex("defect"));
					reportLevel1.target = cursor.getString(cursor.getColumnIndex("target"));
					reportLevel1.strategy = cursor.getString(cursor.getColumnIndex("strategy"));
					reportLevel1.watch = cursor.getString(cursor.getColumnIndex("watch"));
					reportLevel1.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, and fields set before the failure stay set
			// on the returned object.
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reportLevel1;
	}

	/**
	 * Returns the newest row with level 2 for the given result, group and bid, read from
	 * report_level1. Like findReportLevel1, it returns a default ReportLevel2 rather than null
	 * when nothing matches.
	 */
	@Override
	public synchronized ReportLevel2 findReportLevel2(Integer result_id,
			Integer group_2_id, Long bid) {
		ReportLevel2 reportLevel2 = new ReportLevel2();

		SQLiteDatabase db = null;
		try {
			// The helper is closed before a handle is requested; if either call throws, the error
			// is printed and db stays null.
			dbHelper.close();
			db = dbHelper.getReadableDatabase();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from report_level1 where result_id = ? and " +
							"group_id = ? and bid = ? and level=2 order by createTime DESC limit 1;",
                    new String[]{String.valueOf(result_id),String.valueOf(group_2_id),String.valueOf(bid)});

            if (null != cursor && cursor.moveToFirst()) {
                do {
                    // The object created for the row replaces the default one built on entry; with
                    // limit 1 there is at most one such row.
                    reportLevel2 = new ReportLevel2();
                    reportLevel2.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
                    reportLevel2.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
                    reportLevel2.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    reportLevel2.level = cursor.getInt(cursor.getColumnIndex("level"));
                    reportLevel2.score = cursor.getInt(cursor.getColumnIndex("score"));
                    reportLevel2.avg = cursor.getInt(cursor.getColumnIndex("avg"));
                    reportLevel2.type = cursor.getString(cursor.getColumnIndex("type"));
                    reportLevel2.percent = cursor.getString(cursor.getColumnIndex("percent"));
                    reportLevel2.action = cursor.getString(cursor.getColumnIndex("action"));
                    reportLevel2.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null!=cursor&&!cursor.isClosed()){
                cursor.close();
            }
            if(null != db){
                db.close();
            }
        }
		return reportLevel2;
	}

	/**
	 * Reads every level-2 row in report_level2 for the given result, group and bid, newest first,
	 * with no limit. Each row replaces the previous object, so the result holds the last row
	 * visited, which is the one with the smallest createTime: rows created at 300, 200 and 100 are
	 * visited in that order and the row at 100 is returned. Returns null when no row matches.
	 */
	@Override
	public synchronized ReportLevel2 findReportLevel2ForLevel1(Integer result_id,
			Integer group_2_id, Long bid) {
		ReportLevel2 reportLevel2 = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level2 where result_id = ? and " +
					"group_id = ? and bid = ? and level=2 order by createTime DESC;",
					new String[]{String.valueOf(result_id),String.valueOf(group_2_id),String.valueOf(bid)});

			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel2 = new ReportLevel2();
					reportLevel2.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel2.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel2.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel2.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel2.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel2.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel2.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel2.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel2.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel2.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reportLevel2;
	}

	/**
	 * Lists every report_level1 row for the bid, at any level and for any group, ordered by
	 * result_id descending. The list is empty, not null, when nothing matches or the query fails
	 * before the first row. isPlan is copied here as well.
	 */
	@Override
	public synchronized List<ReportLevel1> findAllReports(Long bid) {
		ReportLevel1 reportLevel1 = new ReportLevel1();
		List<ReportLevel1> reports = new ArrayList<ReportLevel1>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where bid = ? order by result_id DESC;",
					new String[]{String.valueOf(bid)});
			
			if (null != cursor && cursor.moveToFirst()) {
				do {
					// A new object per row is required, because reusing one instance would make
					// every list entry the same object holding the last row's values.
					reportLevel1 = new ReportLevel1();
					reportLevel1.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel1.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel1.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel1.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel1.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel1.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel1.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel1.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel1.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel1.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                    reportLevel1.isPlan = cursor.getInt(cursor.getColumnIndex("isPlan"));

					reports.add(reportLevel1);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reports;
	}

	/**
	 * Deletes every row for the bid from report_level1, then report_level2, then children. If a
	 * later statement throws, the earlier deletions stay in effect and false is returned. Matching
	 * zero rows is not an error and still returns true.
	 */
	@Override
	public synchronized boolean removeAllReports(Long bid){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean flag = true;
		
		try {
			db.execSQL("delete from report_level1 where bid = ?;"
					,new Object[]{bid});
			db.execSQL("delete from report_level2 where bid = ?;"
					,new Object[]{bid});
			db.execSQL("delete from children where bid = ?;"
					,new Object[]{bid});
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}finally {
			if(db!=null && db.isOpen())
				db.close();
		}
		return flag;
	}

	/**
	 * Removes one result's rows from report_level2 and children within the bid and leaves
	 * report_level1 untouched. It has the same step-by-step, true-when-nothing-matches behaviour
	 * as removeAllReports.
	 */
	@Override
	public synchronized boolean removeLevel2ReportsById(Integer result_id,Long bid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean flag = true;
		
		try {
			db.execSQL("delete from report_level2 where result_id = ? and bid = ?;"
					,new Object[]{result_id,bid});
			db.execSQL("delete from children where result_id = ? and bid = ?;",
					new Object[]{result_id,bid});
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}finally {
			if(db!=null && db.isOpen())
				db.close();
		}
		return flag;
	}

	/**
	 * Removes one result from all three tables for the bid, in the order report_level1,
	 * report_level2, children. Like findReportLevel2, it closes the helper before opening a
	 * handle.
	 */
	@Override
	public synchronized boolean removeLevel1ReportsById(Integer result_id,Long bid) {
		SQLiteDatabase db = null;
		try {
			dbHelper.close();
			db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean flag = true;  
		
		try {

			db.execSQL("delete from report_level1 where result_id = ? and bid = ?;"
					,new Object[]{result_id,bid});
			db.execSQL("delete from report_level2 where result_id = ? and bid = ?;"
					,new Object[]{result_id,bid});
			db.execSQL("delete from children where result_id = ? and bid = ?;"
					,new Object[]{result_id,bid});
		} catch (SQLException e) {
			flag = false;
			e.printStackTrace();
		}finally {
			if(db!=null && db.isOpen())
				db.close();
		}
		return flag;
	}

	/**
	 * Returns up to six report_level1 rows for the group and bid created at or before time, newest
	 * first, without filtering by level. With time 1000 and rows created at 1100, 1000 and 900,
	 * the row at 1100 is excluded and the list holds the row at 1000, then the row at 900.
	 */
	@Override
	public synchronized List<ReportLevel1> findReportLevel1List(
			Integer group_1_id, Long bid, Long time) {
		ReportLevel1 reportLevel1 = new ReportLevel1();
		List<ReportLevel1> reports = new ArrayList<ReportLevel1>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where bid = ? and group_id = ? and " +
					"createTime <= ? order by createTime DESC limit 6;",
					new String[]{String.valueOf(bid),String.valueOf(group_1_id),
							String.valueOf(time)});

			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel1 = new ReportLevel1();
					reportLevel1.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel1.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel1.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel1.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel1.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel1.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel1.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel1.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel1.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel1.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));

					reports.add(reportLevel1);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reports;
	}

	/**
	 * Runs the same report_level1 query with the same six-row limit as findReportLevel1List,
	 * taking the group id from group_2_id, and copies each row into a ReportLevel2 instead.
	 */
	@Override
	public synchronized List<ReportLevel2> findReportLevel2List(Integer group_2_id, Long bid, Long time) {
		ReportLevel2 reportLevel2 = new ReportLevel2();
		List<ReportLevel2> reports = new ArrayList<ReportLevel2>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where bid = ? and group_id = ? and " +
							"createTime <= ? order by createTime DESC limit 6;",
					new String[]{String.valueOf(bid),String.valueOf(group_2_id),
							String.valueOf(time)});

			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel2 = new ReportLevel2();
					reportLevel2.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel2.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel2.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel2.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel2.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel2.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel2.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel2.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel2.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel2.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));

					reports.add(reportLevel2);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reports;

	}

	/**
	 * Returns the newest row with level 2 in report_level1 for the group and bid, across all
	 * results. It returns null when nothing matches or when the query throws before a row is
	 * copied.
	 */
	@Override
	public synchronized ReportLevel2 findLatestReportLevel2(Integer group_2_id, Long bid) {
		ReportLevel2 reportLevel2 = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where group_id = ? and " +
							"bid = ? and level=2 order by createTime DESC limit 1;",
					new String[]{String.valueOf(group_2_id),String.valueOf(bid)});

			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel2 = new ReportLevel2();
					reportLevel2.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel2.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel2.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel2.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel2.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel2.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel2.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel2.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel2.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel2.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reportLevel2;
	}
	
	/**
	 * Returns the newest level-1 row for the group and bid across all results, including isPlan.
	 * Unlike findReportLevel1, it returns null when there is no such row, so callers can test for
	 * absence.
	 */
	@Override
	public synchronized ReportLevel1 findLatestReportLevel1(Integer group_1_id, Long bid) {
		ReportLevel1 reportLevel1 = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from report_level1 where group_id = ? and bid = ? and level=1 order by createTime DESC limit 1;",
					new String[]{String.valueOf(group_1_id),String.valueOf(bid)});

			if (null != cursor && cursor.moveToFirst()) {
				do {
					reportLevel1 = new ReportLevel1();
					reportLevel1.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
					reportLevel1.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					reportLevel1.bid = cursor.getInt(cursor.getColumnIndex("bid"));
					reportLevel1.level = cursor.getInt(cursor.getColumnIndex("level"));
					reportLevel1.score = cursor.getInt(cursor.getColumnIndex("score"));
					reportLevel1.avg = cursor.getInt(cursor.getColumnIndex("avg"));
					reportLevel1.type = cursor.getString(cursor.getColumnIndex("type"));
					reportLevel1.percent = cursor.getString(cursor.getColumnIndex("percent"));
					reportLevel1.action = cursor.getString(cursor.getColumnIndex("action"));
					reportLevel1.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                    reportLevel1.isPlan = cursor.getInt(cursor.getColumnIndex("isPlan"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(null!=cursor&&!cursor.isClosed()){
				cursor.close();
			}
			if(null != db){
				db.close();
			}
		}
		return reportLevel1;
	}

}
