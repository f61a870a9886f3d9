/*
 * Stores and reads per-user check-in records in two SQLite tables: record_child, whose rows are
 * keyed by action_id, and record_parent, whose rows are keyed by function_id. Each row also
 * carries bid, plan_id, counts, a date string and an isupload flag. Every method is synchronized
 * on this instance, gets the database from the helper, runs one statement and closes the database
 * before returning, so no connection stays open between calls. The not-upload queries return a
 * bid's rows whose isupload is still 0, and the status updates later set all of those rows to 1.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.ActionRecordDao;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.entity.record.ActionRecord;
import com.zalsatia.evaluation.entity.record.ChildRecord;
import com.zalsatia.evaluation.entity.record.ChildWeekRecord;
import com.zalsatia.evaluation.entity.record.ParentRecord;
import com.zalsatia.evaluation.entity.record.ParentWeekRecord;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 打卡记录
 */
public class ActionRecordDaoImpl implements ActionRecordDao {

    //打开数据库操作
    private DTSQLiteOpenHelper dbHelper;

    /**
     * The helper is looked up by a file name built from the current user id, so each user id maps
     * to its own database file; a user id of 42 would give "42_database.db".
     */
    public ActionRecordDaoImpl(Context context) {
        dbHelper = DTSQLiteOpenHelper.getInstance(context, UserState.getUserId(context) + "_database.db");
    }

    /**
     * "insert or replace" deletes any existing row that clashes with the new one on a unique or
     * primary key of record_child and then inserts the new row, so it does not fail. The table
     * schema decides which columns form that key. Returns true unless execSQL throws SQLException.
     */
    @Override
    public synchronized boolean addChildRecord(ChildRecord actionRecord) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("insert or replace into record_child(bid, plan_id, action_id, counts, date,isupload) values(?,?,?,?,?,?);",
                    new Object[]{actionRecord.bid, actionRecord.plan_id, actionRecord.action_id, actionRecord.counts, actionRecord.date, actionRecord.isupload});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            // The database is closed on both the success and the failure path, so the next call
            // reopens it through the helper.
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Changes only counts, matching the row on bid, date and action_id; plan_id and isupload keep
     * their stored values. When no row matches, nothing changes and the method still returns true,
     * because execSQL reports no affected-row count.
     */
    @Override
    public synchronized boolean updateChildRecord(ChildRecord actionRecord) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("update record_child set counts=? where bid = ? " +
                            "and date = ? and action_id = ?;",
                    new Object[]{actionRecord.counts, actionRecord.bid, actionRecord.date, actionRecord.action_id});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Flips every pending row of this bid from 0 to 1 in one statement. Rows already at 1 are
     * excluded by the where clause, so a repeated call changes nothing further. The method returns
     * true even when no row was pending.
     */
    @Override
    public synchronized boolean updateChildRecordStatus(Long bid) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("update record_child set isupload=1 where isupload=0 and bid = ?;",
                    new Object[]{bid});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Parent counterpart of addChildRecord. It writes to record_parent with function_id in place
     * of action_id and uses the same replace-on-conflict behaviour.
     */
    @Override
    public synchronized boolean addParentRecord(ParentRecord actionRecord) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("insert or replace into record_parent(bid, plan_id, function_id, counts, date, isupload) values(?,?,?,?,?,?);",
                    new Object[]{actionRecord.bid, actionRecord.plan_id, actionRecord.function_id, actionRecord.counts, actionRecord.date, actionRecord.isupload});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Parent counterpart of updateChildRecord. Only counts is rewritten, on the row that matches
     * bid, date and function_id.
     */
    @Override
    public synchronized boolean updateParentRecord(ParentRecord actionRecord) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("update record_parent set counts=? where bid = ? " +
                            "and date = ? and function_id = ?;",
                    new Object[]{actionRecord.counts, actionRecord.bid, actionRecord.date, actionRecord.function_id});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Parent counterpart of updateChildRecordStatus. It marks each record_parent row of this bid
     * that has isupload 0 as uploaded.
     */
    @Override
    public synchronized boolean updateParentRecordStatus(Long bid) {
        boolean success = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("update record_parent set isupload=1 where isupload=0 and bid = ?;",
                    new Object[]{bid});
        } catch (SQLException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return success;
    }

    /**
     * Builds one ChildRecord per matching row, newest date first. Only bid, action_id, counts and
     * date are copied, so plan_id and isupload keep ChildRecord's default values. Returns an empty
     * list when nothing matches or when the query throws.
     */
    @Override
    public synchronized List<ChildRecord> findChildRecords(Long bid, Integer action_id) {
        SQLiteDatabase db = null;
        List<ChildRecord> childRecords = new ArrayList<ChildRecord>();
        // This initial object is replaced by a fresh one for every row before that row is added,
        // so the list never holds the same instance twice.
        ChildRecord childRecord = new ChildRecord();
        Cursor cursor = null;

        try {
            // Closing the helper first drops any database object it still holds, so
            // getReadableDatabase opens a new one for this query.
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The loop has no body, so it re-checks both lock flags continuously and moves on only
        // when no thread holds the database lock.
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            // Arguments are bound as strings through String.valueOf, so a null bid or action_id is
            // bound as the text "null".
            cursor = db.rawQuery("select * from record_child where bid = ? and action_id = ? order by date DESC;", new String[]{String.valueOf(bid), String.valueOf(action_id)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    childRecord = new ChildRecord();
                    childRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    childRecord.action_id = cursor.getInt(cursor.getColumnIndex("action_id"));
                    childRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    childRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    childRecords.add(childRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            // Closing here undoes the open above on every path, including after a caught
            // exception.
            if (db != null) db.close();
        }
        return childRecords;
    }

    /**
     * Folds every row whose date lies between startDate and endDate, inclusive, into one
     * ChildWeekRecord, and returns null when no row matches. countsWeek adds up counts, starting
     * from the value a new ChildWeekRecord holds. bid, action_id, counts and date are overwritten
     * on each row, so they end up holding the last row visited, which under descending order is
     * the earliest date. For example, with three rows in descending date order holding counts 2, 5
     * and 1, and countsWeek starting at 0, the result has countsWeek 8 and counts 1.
     */
    @Override
    public synchronized ChildWeekRecord findChildRecordsByWeek(Long bid, Integer action_id, String startDate, String endDate) {
        SQLiteDatabase db = null;
        ChildWeekRecord childRecord = null;
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            // The bounds are compared against the stored date values, so startDate and endDate
            // must use the same format as the stored dates for the range to select the intended
            // rows.
            cursor = db.rawQuery("select * from record_child where bid = ? and action_id = ? and " +
                    "date >= ? and date <= ? order by date DESC;", new String[]{String.valueOf(bid), String.valueOf(action_id), startDate, endDate});
            if (cursor != null && cursor.moveToFirst()) {
                childRecord = new ChildWeekRecord();
                do {
                    childRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    childRecord.action_id = cursor.getInt(cursor.getColumnIndex("action_id"));
                    childRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    childRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    childRecord.countsWeek = childRecord.countsWeek + childRecord.counts;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return childRecord;
    }

    /**
     * Looks up the row for one exact date and returns null if there is none. When several rows
     * share that date, each iteration replaces childRecord, so the row the cursor visits last is
     * returned. Sorting by date does not fix the order among rows with equal dates.
     */
    @Override
    public synchronized ChildRecord findChildRecordsByDate(Long bid, Integer action_id, String date) {
        SQLiteDatabase db = null;
        ChildRecord childRecord = null;
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_child where bid = ? and action_id = ? and date = ? order by date DESC;"
                    , new String[]{String.valueOf(bid), String.valueOf(action_id), date});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    childRecord = new ChildRecord();
                    childRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    childRecord.action_id = cursor.getInt(cursor.getColumnIndex("action_id"));
                    childRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    childRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return childRecord;
    }

    /**
     * Lists this bid's rows still marked isupload = 0 across all actions, newest first. Unlike
     * findChildRecords, it also copies isupload, which is always 0 here. plan_id is not copied.
     */
    @Override
    public synchronized List<ChildRecord> findChildRecordsNotUpload(Long bid) {
        SQLiteDatabase db = null;
        List<ChildRecord> childRecords = new ArrayList<ChildRecord>();
        ChildRecord childRecord = null;
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_child where bid = ? and isupload = 0 order by date DESC;", new String[]{String.valueOf(bid)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    childRecord = new ChildRecord();
                    childRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    childRecord.action_id = cursor.getInt(cursor.getColumnIndex("action_id"));
                    childRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    childRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    childRecord.isupload = cursor.getInt(cursor.getColumnIndex("isupload"));
                    childRecords.add(childRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return childRecords;
    }

    /**
     * Parent counterpart of findChildRecordsNotUpload. It copies bid, function_id, counts and date
     * only, so isupload and plan_id keep ParentRecord's default values.
     */
    @Override
    public synchronized List<ParentRecord> findParentRecordsNotUpload(Long bid) {
        SQLiteDatabase db = null;
        List<ParentRecord> parentRecords = new ArrayList<ParentRecord>();
        ParentRecord parentRecord = new ParentRecord();
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_parent where bid = ? and isupload = 0 order by date DESC;", new String[]{String.valueOf(bid)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    parentRecord = new ParentRecord();
                    parentRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    parentRecord.function_id = cursor.getInt(cursor.getColumnIndex("function_id"));
                    parentRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    parentRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    parentRecords.add(parentRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return parentRecords;
    }

    /**
     * Lists every record_parent row for the bid and function_id, newest date first, as separate
     * ParentRecord objects. Returns an empty list when nothing matches or on failure.
     */
    @Override
    public synchronized List<ParentRecord> findParentRecords(Long bid, Integer function_id) {
        SQLiteDatabase db = null;
        List<ParentRecord> parentRecords = new ArrayList<ParentRecord>();
        ParentRecord parentRecord = new ParentRecord();
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_parent where bid = ? and function_id = ? order by date DESC;", new String[]{String.valueOf(bid), String.valueOf(function_id)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    parentRecord = new ParentRecord();
                    parentRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    parentRecord.function_id = cursor.getInt(cursor.getColumnIndex("function_id"));
                    parentRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    parentRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    parentRecords.add(parentRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return parentRecords;
    }

    /**
     * Parent counterpart of findChildRecordsByWeek. countsWeek sums counts over the inclusive date
     * range, the other fields hold the last row visited, and the result is null when the range
     * holds no rows.
     */
    @Override
    public synchronized ParentWeekRecord findParentRecordsByWeek(Long bid, Integer function_id, String startDate, String endDate) {
        SQLiteDatabase db = null;
        ParentWeekRecord parentRecord = null;
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_parent where bid = ? and function_id = ? and date >= ? and date <= ? order by date DESC;", new String[]{String.valueOf(bid), String.valueOf(function_id), startDate, endDate});
            if (cursor != null && cursor.moveToFirst()) {
                parentRecord = new ParentWeekRecord();
                do {
                    parentRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    parentRecord.function_id = cursor.getInt(cursor.getColumnIndex("function_id"));
                    parentRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    parentRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    parentRecord.countsWeek = parentRecord.countsWeek + parentRecord.counts;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return parentRecord;
    }

    /**
     * Returns the record_parent row for the exact date, or null if there is none. When several
     * rows share the date, the last one visited wins. The ascending sort makes no difference to
     * which row that is, because every matching row has the same date.
     */
    @Override
    public synchronized ParentRecord findParentRecordsByDate(Long bid, Integer function_id, String date) {
        SQLiteDatabase db = null;
        ParentRecord parentRecord = null;
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select * from record_parent where bid = ? and function_id = ? and date = ? order by date ASC;", new String[]{String.valueOf(bid), String.valueOf(function_id), date});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    parentRecord = new ParentRecord();
                    parentRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    parentRecord.function_id = cursor.getInt(cursor.getColumnIndex("function_id"));
                    parentRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    parentRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return parentRecord;
    }

    /**
     * Selects only bid, action_id, counts and date, and wraps each row in an ActionRecord instead
     * of a ChildRecord. It returns every matching row newest first and does not group or sum rows
     * by date.
     */
    @Override
    public synchronized List<ActionRecord> findChildRecordsByDay(Long bid, Integer action_id) {
        SQLiteDatabase db = null;
        List<ActionRecord> childRecords = new ArrayList<ActionRecord>();
        ActionRecord childRecord = new ActionRecord();
        Cursor cursor = null;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select bid,action_id,counts,date from record_child where bid = ? and action_id = ? order by date DESC;", new String[]{String.valueOf(bid), String.valueOf(action_id)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    childRecord = new ActionRecord();
                    childRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                    childRecord.action_id = cursor.getInt(cursor.getColumnIndex("action_id"));
                    childRecord.counts = cursor.getInt(cursor.getColumnIndex("counts"));
                    childRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                    childRecords.add(childRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return childRecords;
    }

    /**
     * Counts the distinct date values among record_child rows for the bid and plan_id, which is
     * the number of dates with at least one row, whatever the action. For example, rows dated A, A
     * and B give 2. Returns 0 when nothing matches or the query fails.
     */
    @Override
    public synchronized int findChildRecordCounts(Long bid, Integer plan_id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int counts = 0;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select distinct date from record_child where bid = ? and plan_id = ? order by date DESC;",
                    new String[]{String.valueOf(bid), String.valueOf(plan_id)});
            // getCount steps through the whole result to count it. The sort order has no effect on
            // the number returned.
            if (cursor != null) counts = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return counts;
    }

    /**
     * Parent counterpart of findChildRecordCounts. It counts the distinct dates of record_parent
     * rows for the bid and plan_id, returning 0 on no rows or on failure.
     */
    @Override
    public synchronized int findParentRecordCounts(Long bid, Integer plan_id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int counts = 0;

        try {
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }

        try {
            cursor = db.rawQuery("select distinct date from record_parent where bid = ? and plan_id = ? order by date DESC;",
                    new String[]{String.valueOf(bid), String.valueOf(plan_id)});
            if (cursor != null) counts = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null) db.close();
        }
        return counts;
    }
}
