/*
 * Reads rows of the per-user children table into Children objects, filtered by result_id and bid
 * and optionally by group_2_id, sorted by group_3_id ascending. Both lookups open a readable
 * database from the helper built in the constructor. They map each row column by column, then
 * close the cursor and database in a finally block before returning. Errors raised while querying
 * or reading rows are printed and swallowed, so such a failure yields an empty or partial list.
 * Both methods are synchronized on this instance, so calls through one DAO object run one at a
 * time.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.ChildrenDao;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.entity.report.Children;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * 评估内容子类实现类
 */
public class ChildrenDaoImpl implements ChildrenDao {

    /**
     * Helper for this user's own database file; set once in the constructor and reused by every
     * query.
     */
    private DTSQLiteOpenHelper dbHelper_db = null;

    public ChildrenDaoImpl(Context context) {
        // The file name is built from the current user id, e.g. user id 42 gives "42_database.db",
        // so each user reads a separate children table.
        dbHelper_db = DTSQLiteOpenHelper.getInstance(context, UserState.getUserId(context) + "_database.db");
    }

    /**
     * 通过母父id 和 小孩的Id 去条出相应的评估子类内容
     */
    @Override
    public synchronized List<Children> findChildrenById(Integer result_id, Long bid) {
        List<Children> childrenList = new ArrayList<>();
        Cursor cursor = null;
        // Opened outside the try, so an error while opening propagates to the caller instead of
        // being swallowed.
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();//取得只可读的数据库连接对象，且根据result_id 进行过滤
        try {
            // Placeholders bind in SQL order, result_id then bid; a null result_id is passed as
            // the text "null" through String.valueOf.
            cursor = db.rawQuery("select * from children where result_id = ? and bid = ? order by group_3_id ASC;", new String[]{String.valueOf(result_id), String.valueOf(bid)});
            if (cursor != null) {
                // On an empty result moveToFirst returns false and the loop is skipped, leaving
                // the list empty.
                if (cursor.moveToFirst()) {
                    do {
                        Children children = new Children();
                        children.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
                        children.group_2_id = cursor.getInt(cursor.getColumnIndex("group_2_id"));
                        // The group_3_id column is stored in the group_id field and is also the
                        // query's sort key.
                        children.group_id = cursor.getInt(cursor.getColumnIndex("group_3_id"));
                        children.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                        children.avg = cursor.getInt(cursor.getColumnIndex("avg"));
                        children.sum = cursor.getInt(cursor.getColumnIndex("sum"));
                        children.created = cursor.getLong(cursor.getColumnIndex("createTime"));
                        childrenList.add(children);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Rows already added stay in the list; an error on the third row returns the first
            // two.
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The database is closed after each call, so the next call reopens it through the
            // helper.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return childrenList;
    }

    /**
     * Same row mapping as the two-filter overload, narrowed further to one group_2_id.
     */
    @Override
    public synchronized List<Children> findChildrenById(Integer result_id, Integer group_2_id, Long bid) {
        List<Children> childrenList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();//取得只可读的数据库连接对象，且根据result_id 进行过滤
        try {
            // The argument array follows the placeholder order result_id, bid, group_2_id, not the
            // parameter order; swapping entries would filter on the wrong columns.
            cursor = db.rawQuery("select * from children where result_id = ? and bid = ? and group_2_id = ? order by group_3_id ASC;", new String[]{String.valueOf(result_id), String.valueOf(bid), String.valueOf(group_2_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Children children = new Children();
                        children.result_id = cursor.getInt(cursor.getColumnIndex("result_id"));
                        children.group_2_id = cursor.getInt(cursor.getColumnIndex("group_2_id"));
                        children.group_id = cursor.getInt(cursor.getColumnIndex("group_3_id"));
                        children.bid = cursor.getInt(cursor.getColumnIndex("bid"));
                        children.avg = cursor.getInt(cursor.getColumnIndex("avg"));
                        children.sum = cursor.getInt(cursor.getColumnIndex("sum"));
                        children.created = cursor.getLong(cursor.getColumnIndex("createTime"));
                        childrenList.add(children);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Here the database is closed whenever it is non-null, with no isOpen check.
            if (db != null) {
                db.close();
            }
        }
        return childrenList;
    }
}
