/*
 * Reads growth stories from a shared database file obtained through
 * DTSQLiteOpenHelperPublic.getInstance with the fixed name public_database.db, not from a per-user
 * file. Each of the three queries gets the database from the helper, runs one raw query on the
 * story table, maps rows onto Story objects by column name, and closes the cursor and the database
 * in a finally block. The methods are synchronized, so calls on one instance do not overlap and
 * one call's close cannot cut off another call's query on the same object. An SQLException is
 * printed and turns into an empty or default result instead of reaching the caller.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.dao.db.StoryDao;
import com.zalsatia.evaluation.entity.Story;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>成长故事数据层业务操作类</p>
 */
public class StoryDaoImpl implements StoryDao {
    // 数据库操作实体对象定义
    private DTSQLiteOpenHelperPublic dbHelper_db;

    public StoryDaoImpl(Context context) {
        dbHelper_db = DTSQLiteOpenHelperPublic.getInstance(context,
                "public_database.db");
    }

    @Override
    public synchronized long findStoryCount() {
        long count = 0;
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        Cursor c = null;
        try {
            // Only the id column is fetched, and the count is the cursor's row count, so 0 comes
            // back for an empty table or when the query fails.
            c = db.rawQuery("select id from story", null);
            count = c.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The cursor and the database are closed after every call, so each call fetches the
            // database again from the helper.
            if (null != c && !c.isClosed()) {
                c.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return count;
    }

    @Override
    public synchronized List<Story> findStories() {
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        List<Story> storyList = new ArrayList<Story>();
        Cursor c = null;
        try {
            // Rows are ordered by the time column descending, so the newest comes first. The list
            // is created before the query, so callers get an empty list, not null, when there are
            // no rows or an SQLException occurs.
            c = db.rawQuery("select * from story order by time DESC", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Story story = new Story();
                        story.setId(c.getLong(c.getColumnIndex("id")));
                        story.setTitle(c.getString(c.getColumnIndex("title")));
                        story.setContent(c.getString(c.getColumnIndex("content")));
                        story.setPath(c.getString(c.getColumnIndex("path")));
                        story.setPathImageSmall(c.getString(c.getColumnIndex("simage")));
                        story.setPathImageContent(c.getString(c.getColumnIndex("cimage")));
                        story.setPathImageBig(c.getString(c.getColumnIndex("bimage")));
                        story.setTime(c.getLong(c.getColumnIndex("time")));
                        storyList.add(story);
                    } while (c.moveToNext());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return storyList;
    }

    @Override
    public synchronized Story findStoryById(Long sid) {
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        Story story = null;
        Cursor c = null;
        try {
            // story stays null when no row matches or the query fails. If several rows share the
            // id, the loop overwrites story each time and returns the last one read.
            c = db.rawQuery("select * from story where id = ?", new String[]{String.valueOf(sid)});
            if (c != null && c.moveToFirst()) {
                do {
                    story = new Story();
                    story.setId(c.getLong(c.getColumnIndex("id")));
                    story.setTitle(c.getString(c.getColumnIndex("title")));
                    story.setContent(c.getString(c.getColumnIndex("content")));
                    story.setPath(c.getString(c.getColumnIndex("path")));
                    story.setPathImageSmall(c.getString(c.getColumnIndex("simage")));
                    story.setPathImageContent(c.getString(c.getColumnIndex("cimage")));
                    story.setPathImageBig(c.getString(c.getColumnIndex("bimage")));
                    story.setTime(c.getLong(c.getColumnIndex("time")));
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return story;
    }

}
