/*
 * Loads the rows of the contentValue table that belong to one content id, mapping each row to a
 * ContentValue through its setters. The query opens a readable database from the public file,
 * walks every row, and closes the cursor and database in a finally block. Errors while querying or
 * reading are printed and swallowed, leaving an empty or partial list. The method is synchronized
 * on this instance.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.ContentValueDao;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.entity.ContentValue;

import java.util.ArrayList;
import java.util.List;

public class ContentValueDaoImpl implements ContentValueDao {

    /**
     * Uses the same public database file name as the content lookups, so both read from one file.
     */
    private DTSQLiteOpenHelperPublic dbHelper_db = null;

    public ContentValueDaoImpl(Context context) {
        dbHelper_db = DTSQLiteOpenHelperPublic.getInstance(context, "public_database.db");
    }

    @Override
    public synchronized List<ContentValue> findCValueByCId(Integer id) {
        List<ContentValue> contentValues = new ArrayList<>();
        Cursor cursor = null;
        // Opened outside the try, so an open failure propagates to the caller.
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();//取得只可读的数据库连接对象，且根据content_id来进行过滤
        try {
            // Unordered, so rows arrive in whatever order SQLite returns them; a null id is passed
            // as the text "null".
            cursor = db.rawQuery("select * from contentValue where content_id = ?;", new String[]{String.valueOf(id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Integer content_id, value, is_wrong;
                        String option, op_name, act_type;
                        long updated;
                        content_id = cursor.getInt(cursor.getColumnIndex("content_id"));
                        option = cursor.getString(cursor.getColumnIndex("option"));
                        value = cursor.getInt(cursor.getColumnIndex("value"));
                        op_name = cursor.getString(cursor.getColumnIndex("op_name"));
                        is_wrong = cursor.getInt(cursor.getColumnIndex("is_wrong"));
                        updated = cursor.getLong(cursor.getColumnIndex("updated"));
                        act_type = cursor.getString(cursor.getColumnIndex("act_type"));
                        ContentValue cv = new ContentValue();
                        cv.setContentId(content_id);
                        cv.setOption(option);
                        cv.setValue(value);
                        cv.setOpName(op_name);
                        cv.setIsWrong(is_wrong);
                        cv.setUpdated(updated);
                        cv.setActType(act_type);
                        contentValues.add(cv);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Rows read before the error remain in the returned list.
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The database is closed after every call; the next call reopens it through the
            // helper.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return contentValues;
    }
}
