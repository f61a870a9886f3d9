/*
 * Reads and writes rows of the status_record table, which its queries address by group id and bid,
 * in a per-user database file named the same way as the score DAO's. Every method gets a writable
 * database from the helper, runs one statement, and closes the database in a finally block;
 * methods are synchronized on the instance. createTime is set by this class at insert time, and
 * updates change only status and content_no.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.StatusDao;
import com.zalsatia.evaluation.entity.report.Status;
import com.zalsatia.evaluation.utils.UserState;

public class StatusDaoImpl implements StatusDao {

    /**
     * Resolved once from the user id at construction with the same file name as the score DAO, so
     * both use one file for the same user.
     */
    private DTSQLiteOpenHelper dbHelper;


    public StatusDaoImpl(Context context) {
        String dbName = UserState.getUserId(context) + "_database.db";
        dbHelper = DTSQLiteOpenHelper.getInstance(context,dbName);
    }

    /**
     * Returns null when no row matches; if several rows match, the last row read wins.
     */
    @Override
    public synchronized Status findStatus(Integer group_id, Long bid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Status status = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from status_record where " +
                    "group_id = ? and bid = ?;", new String[]{String.valueOf(group_id), String.valueOf(bid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            status = new Status();
                            // bid and createTime are read as longs, and the other numeric columns
                            // as ints.
                            status.bid = cursor.getLong(cursor.getColumnIndex("bid"));
                            status.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
                            status.status = cursor.getInt(cursor.getColumnIndex("status"));
                            status.content_no = cursor.getInt(cursor.getColumnIndex("content_no"));
                            status.createTime= cursor.getLong(cursor.getColumnIndex("createTime"));
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // Only an SQLException is caught here. It stops the loop and leaves
                            // status filled only as far as it got.
                            break;
                        }

                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }
        return status;
    }

    @Override
    public synchronized boolean addStatus(Status status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            // createTime comes from the clock here, not from the passed Status, so any value the
            // caller set is ignored and a replaced row gets the new time.
            db.execSQL("insert or replace into status_record(" +
                            "bid, group_id, status, createTime, content_no" +
                            ") values(?,?,?,?,?);",
                    new Object[]{
                            status.bid,
                            status.group_id,
                            status.status,
                            System.currentTimeMillis(),
                            status.content_no
                    });
            // True means only that no SQLException was thrown.
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean updateStatus(Status status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            // createTime is left alone, so an updated row keeps the time of its last insert. When
            // no row matches, nothing changes and the method still returns true.
            db.execSQL("update status_record set " +
                            "status=?,content_no=? where group_id = ? and bid = ?;",
                    new Object[]{
                            status.status,
                            status.content_no,
                            status.group_id,
                            status.bid
                    });
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean updateStatus(Integer status, Integer group_id, Long bid) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // busy-wait until the database is no longer locked
        while(db.isDbLockedByCurrentThread()||db.isDbLockedByOtherThreads());
        try {
            // Changes only the status column, leaving content_no and createTime as stored.
            db.execSQL("update status_record set status=? where group_id = ? and bid = ?;",
                    new Object[]{status, group_id,bid});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean removeStatus(Long bid) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // busy-wait until the database is no longer locked
        while(db.isDbLockedByCurrentThread()||db.isDbLockedByOtherThreads());
        try {
            // Removes the status rows of every group under this bid in one statement.
            db.execSQL("delete from status_record where bid = ?;", new Object[]{bid});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }
}
