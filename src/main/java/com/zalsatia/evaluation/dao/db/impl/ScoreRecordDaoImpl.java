/*
 * Stores score rows in the score_record SQLite table, in a database file named after the current
 * user and reached through a helper looked up once per instance. Each method opens a database from
 * the helper, runs one SQL statement, and closes it in a finally block, so no connection is held
 * between calls. Methods are synchronized on the DAO instance, so calls made through one instance
 * run one at a time. Write methods report only whether SQLite threw, and reads turn each matching
 * row into a new ScoreRecord.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.ScoreRecordDao;
import com.zalsatia.evaluation.entity.score.ScoreRecord;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 传统的dbhelper+SqliDataBase的方式，完成数据库的操作
 *
 */
public class ScoreRecordDaoImpl implements ScoreRecordDao {

    /**
     * Set once in the constructor; every method gets and closes its own database through this
     * helper rather than keeping one open.
     */
    private volatile DTSQLiteOpenHelper dbHelper;

    public ScoreRecordDaoImpl(Context context) {
        // The file name is the user id plus a fixed suffix, so user id 42 maps to 42_database.db.
        // The name is fixed at construction, so a DAO made before the user changes keeps using the
        // earlier user's file.
        String dbName = UserState.getUserId(context) + "_database.db";
        dbHelper = DTSQLiteOpenHelper.getInstance(context,dbName);
    }

    @Override
    public synchronized boolean addScoreRecord(ScoreRecord scoreRecord) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            // With insert or replace, a new row that clashes with an existing one on a unique or
            // primary key makes SQLite delete the old row and insert this one, so saving a
            // clashing record twice leaves one row. The nine values bind in the order of the
            // column list.
            db.execSQL("insert or replace into score_record(bid, " +
                            "group_1_id, group_2_id,group_3_id,content_id,option,score,code,status" +
                            ") values(?,?,?,?,?,?,?,?,?);",
                    new Object[]{
                            scoreRecord.bid,
                            scoreRecord.group1Id,
                            scoreRecord.group2Id,
                            scoreRecord.group3Id,
                            scoreRecord.contentId,
                            scoreRecord.option,
                            scoreRecord.score,
                            scoreRecord.code,
                            scoreRecord.status
                    });
            // Reached only when execSQL did not throw, so true says the statement ran, not that a
            // row changed.
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Because the database is closed here, the next call opens it again through the
            // helper.
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean updateScoreRecord(ScoreRecord scoreRecord) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        try {
            // Rows are matched by content_id and bid only, so the group ids of an existing row
            // stay as they were. A record with no matching row changes nothing, and the method
            // still returns true.
            db.execSQL("update score_record set " +
                            "option=?,score=?,code=?,status=? where content_id = ? and bid = ?;",
                    new Object[]{
                            scoreRecord.option,
                            scoreRecord.score,
                            scoreRecord.code,
                            scoreRecord.status,
                            scoreRecord.contentId,
                            scoreRecord.bid,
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
    public synchronized boolean removeScoreRecord(Long bid, Integer group_1_id,
                                                  Integer group_2_id, Integer group_3_id,
                                                  Long content_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        try {
            // Deletes the single row identified by all five keys. The two overloads below drop
            // keys and so remove whole groups.
            db.execSQL("delete from score_record where " +
                    "bid = ? and group_1_id = ? and group_2_id = ? and group_3_id = ? and content_id = ?;",
                    new Object[]{
                            bid,
                            group_1_id,
                            group_2_id,
                            group_3_id,
                            content_id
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
    public synchronized boolean removeScoreRecord(Long bid, Integer group_1_id, Integer group_2_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        try {
            // Leaving out group_3_id removes every row under one second-level group, whatever its
            // third-level id.
            db.execSQL("delete from score_record where " +
                    "bid = ? and group_1_id = ? and group_2_id = ?;", new Object[]{bid, group_1_id, group_2_id});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean removeScoreRecord(Long bid, Integer group_1_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        try {
            // Removes every row under a first-level group for this bid, across all its second- and
            // third-level groups.
            db.execSQL("delete from score_record where " +
                    "bid = ? and group_1_id = ?;", new Object[]{bid, group_1_id});
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }

    @Override
    public synchronized boolean removeAllScores() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        try {
            // Clears the table for every bid; the table and the database file stay.
            db.execSQL("delete from score_record;");
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
        return result;
    }


    /**
     * Returns the rows of one second-level group sorted by group_3_id, or an empty list when none
     * match or the query throws.
     */
    @Override
    public synchronized List<ScoreRecord> findScoreRecordById(Long bid, int group_1_id, int group_2_id) {
        List<ScoreRecord> scoreRecords = new ArrayList<ScoreRecord>();
        ScoreRecord scoreRecord = new ScoreRecord();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from score_record where " +
                    "bid = ? and group_1_id = ? and group_2_id = ? order by group_3_id ASC;", new String[]{String.valueOf(bid), String.valueOf(group_1_id), String.valueOf(group_2_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // A fresh object is made for each row, so each list entry is distinct;
                            // the one made before the query is never added.
                            scoreRecord = new ScoreRecord();
                            // Columns are found by name on each row, so the column order of select
                            // * does not matter.
                            scoreRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                            scoreRecord.group1Id = cursor.getInt(cursor.getColumnIndex("group_1_id"));
                            scoreRecord.group2Id = cursor.getInt(cursor.getColumnIndex("group_2_id"));
                            scoreRecord.group3Id = cursor.getInt(cursor.getColumnIndex("group_3_id"));
                            scoreRecord.contentId = cursor.getInt(cursor.getColumnIndex("content_id"));
                            scoreRecord.option = cursor.getString(cursor.getColumnIndex("option"));
                            scoreRecord.score = cursor.getInt(cursor.getColumnIndex("score"));
                            scoreRecord.code = cursor.getString(cursor.getColumnIndex("code"));
                            scoreRecord.status = cursor.getInt(cursor.getColumnIndex("status"));
                            scoreRecords.add(scoreRecord);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A row that fails to read stops the loop, but rows already added
                            // stay. With three rows and a failure on the second, the list holds
                            // only the first.
                            break;
                        }

                    } while (cursor.moveToNext());
                }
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

        // Empty, not null, when nothing matched.
        return scoreRecords;
    }

    /**
     * Works like the three-key lookup but spans all second-level groups of one first-level group.
     * Sorting is by group_3_id alone, so rows from different second-level groups that share a
     * group_3_id come back next to each other in no set order.
     */
    @Override
    public synchronized List<ScoreRecord> findScoreRecordById(Long bid, int group_1_id) {
        List<ScoreRecord> scoreRecords = new ArrayList<ScoreRecord>();
        ScoreRecord scoreRecord = new ScoreRecord();
        SQLiteDatabase db=null;
        try{
            // The helper is closed before a readable database is requested, so the database used
            // below is opened by this call rather than left over from an earlier one.
            dbHelper.close();
            db = dbHelper.getReadableDatabase();
        }catch (Exception e){
            e.printStackTrace();
        }

        // busy-wait until the database is no longer locked
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from score_record where " +
                    "bid = ? and group_1_id = ? order by group_3_id ASC;", new String[]{String.valueOf(bid), String.valueOf(group_1_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            scoreRecord = new ScoreRecord();
                            scoreRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                            scoreRecord.group1Id = cursor.getInt(cursor.getColumnIndex("group_1_id"));
                            scoreRecord.group2Id = cursor.getInt(cursor.getColumnIndex("group_2_id"));
                            scoreRecord.group3Id = cursor.getInt(cursor.getColumnIndex("group_3_id"));
                            scoreRecord.contentId = cursor.getInt(cursor.getColumnIndex("content_id"));
                            scoreRecord.option = cursor.getString(cursor.getColumnIndex("option"));
                            scoreRecord.score = cursor.getInt(cursor.getColumnIndex("score"));
                            scoreRecord.code = cursor.getString(cursor.getColumnIndex("code"));
                            scoreRecord.status = cursor.getInt(cursor.getColumnIndex("status"));
                            scoreRecords.add(scoreRecord);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                    } while (cursor.moveToNext());
                }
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

        return scoreRecords;
    }

    /**
     * Returns the row for one content item under a bid. When several rows match, each later row
     * overwrites the earlier one, so the last row read is returned. When none match, the caller
     * gets an empty new ScoreRecord rather than null.
     */
    @Override
    public synchronized ScoreRecord findScoreRecordByCid(Long bid, int content_id) {
        ScoreRecord scoreRecord = new ScoreRecord();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from score_record where " +
                    "bid = ? and content_id = ?;", new String[]{String.valueOf(bid), String.valueOf(content_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // This object is not collected anywhere, so only the last assignment
                            // survives the loop.
                            scoreRecord = new ScoreRecord();
                            scoreRecord.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                            scoreRecord.group1Id = cursor.getInt(cursor.getColumnIndex("group_1_id"));
                            scoreRecord.group2Id = cursor.getInt(cursor.getColumnIndex("group_2_id"));
                            scoreRecord.group3Id = cursor.getInt(cursor.getColumnIndex("group_3_id"));
                            scoreRecord.contentId = cursor.getInt(cursor.getColumnIndex("content_id"));
                            scoreRecord.option = cursor.getString(cursor.getColumnIndex("option"));
                            scoreRecord.score = cursor.getInt(cursor.getColumnIndex("score"));
                            scoreRecord.code = cursor.getString(cursor.getColumnIndex("code"));
                            scoreRecord.status = cursor.getInt(cursor.getColumnIndex("status"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On a read failure the loop stops, and the record being built is
                            // returned, possibly only partly filled.
                            break;
                        }

                    } while (cursor.moveToNext());
                }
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

        return scoreRecord;
    }
}
