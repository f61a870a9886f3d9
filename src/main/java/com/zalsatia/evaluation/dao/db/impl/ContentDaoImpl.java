/*
 * Loads the content rows of one group from the shared public database and turns each row into a
 * Content object through its setters. The query opens a readable database, walks the cursor from
 * first to last row, and closes the cursor and database in a finally block. Errors while querying
 * or reading rows are printed and swallowed, so such a failure returns an empty or partial list.
 * The method is synchronized on this instance, so calls through one object run one at a time.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.ContentDao;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.entity.Content;

import java.util.ArrayList;
import java.util.List;

public class ContentDaoImpl implements ContentDao {

    /**
     * Helper for the public database file, whose name does not depend on the logged-in user.
     */
    private DTSQLiteOpenHelperPublic dbHelper_db = null;

    public ContentDaoImpl(Context context) {
        dbHelper_db = DTSQLiteOpenHelperPublic.getInstance(context, "public_database.db");
    }

    @Override
    public synchronized List<Content> findContentByGid(Integer group) {
        List<Content> contents = new ArrayList<>();
        Cursor cursor = null;
        // Opened outside the try, so a failure to open reaches the caller.
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();//取得只可读的数据库连接对象，且根据group_id来进行过滤
        try {
            // No ORDER BY, so rows arrive in the order SQLite yields them; a null group is passed
            // as the text "null".
            cursor = db.rawQuery("select * from content where group_id = ?;", new String[]{String.valueOf(group)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Locals are declared inside the loop, so each row fills a fresh set
                        // before a new Content is built.
                        Integer content_id, group_id, is_mult;
                        String content, video_path, img_path, audio_path, code, act_type;
                        long updated;
                        content_id = cursor.getInt(cursor.getColumnIndex("content_id"));
                        content = cursor.getString(cursor.getColumnIndex("content"));
                        group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
                        video_path = cursor.getString(cursor.getColumnIndex("video_path"));
                        img_path = cursor.getString(cursor.getColumnIndex("img_path"));
                        audio_path = cursor.getString(cursor.getColumnIndex("audio_path"));
                        is_mult = cursor.getInt(cursor.getColumnIndex("is_mult"));
                        // The code_id column feeds the code property.
                        code = cursor.getString(cursor.getColumnIndex("code_id"));
                        updated = cursor.getLong(cursor.getColumnIndex("updated"));
                        act_type = cursor.getString(cursor.getColumnIndex("act_type"));
                        Content cont = new Content();
                        cont.setContentId(content_id);
                        cont.setContent(content);
                        cont.setGroupId(group_id);
                        cont.setVideoPath(video_path);
                        cont.setImgPath(img_path);
                        cont.setAudioPath(audio_path);
                        cont.setIsMult(is_mult);
                        cont.setCode(code);
                        cont.setUpdated(updated);
                        cont.setActType(act_type);
                        contents.add(cont);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // A failure mid-loop keeps the rows already added in the returned list.
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Closing here means the next call reopens the database through the helper.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return contents;
    }
}
