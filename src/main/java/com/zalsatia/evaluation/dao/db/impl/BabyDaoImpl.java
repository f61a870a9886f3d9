/*
 * Stores and reads child records in a SQLite database chosen per user, covering the babys table,
 * the attention column of recordBaby and a separate tmp_babys table. The constructor gets a helper
 * for that user's database file, and every public method works through it. Each method is
 * synchronized on the instance and opens a readable or writable database. It runs one or two
 * statements, prints any SQL error instead of rethrowing it, and closes the cursor and database in
 * a finally block, so no connection stays open between calls. Reads map each row into the
 * eight-argument Baby constructor. updateBaby hands SQL building to updateSql, which puts only the
 * non-null fields into the SET clause.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.BabyDao;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.entity.Baby;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/*
 * 孩子DAO实现类
 * 
 */
public class BabyDaoImpl implements BabyDao {

    /**
     * Helper that every method uses to open its database and then closes before returning.
     */
    private DTSQLiteOpenHelper dbHelper;

    private static String Lock = "dblock";

    public BabyDaoImpl(Context ctx) {
        // The file name is the user id read from UserState followed by "_database.db", so user 42
        // gets "42_database.db". The user is fixed when this object is built, not on each call.
        this.dbHelper = DTSQLiteOpenHelper
                .getInstance(ctx, UserState.getUserId(ctx) + "_database.db");

    }

    /*
     * 创建孩子
     * 
     * @see com.zalsatia.evaluation.dao.db.BabyDao#addBaby(com.zalsatia.
     * evaluation.entity.Baby)
     */
    @Override
    public synchronized void addBaby(Baby baby) {
        // The insert lists seven columns and leaves attention out. A SQLException is printed and
        // swallowed, so the caller cannot tell that the insert failed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL(
                    "insert into babys(bid,name,gender,birthday,iconName,uid,CreateTime) values(?,?,?,?,?,?,?);",
                    new Object[] { baby.getId(), baby.getName(),
                            baby.getGender(), baby.getBirthday(),
                            baby.getIconName(), baby.getUid(),
                            baby.getCreateTime() });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

    }

    /*
     * 修改孩子信息
     * 
     * @see
     * com.zalsatia.evaluation.dao.db.BabyDao#updateBaby(com.zalsatia.evaluation
     * .entity.Baby)
     */
    @Override
    public synchronized void updateBaby(Baby baby) {
        // Preconditions: the id must be non-null, and at least one of birthday, gender, iconName
        // and name must be set, or a RuntimeException is thrown before the database is opened.
        // Attention alone does not count, so a Baby carrying only an id and an attention value is
        // rejected here.
        if (baby.getId() == null) {
            throw new RuntimeException("baby Id == null");
        } else if (baby.getBirthday() == null && baby.getGender() == null
                && baby.getIconName() == null && baby.getName() == null) {
            throw new RuntimeException("baby all fields is null");
        }
        // Element 0 is the SQL text and element 1 is the parameter array, in the shape updateSql
        // returns.
        Object[] updateSql = updateSql(baby);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Loops with an empty body until neither lock check on this database reports true, and
        // only then runs the update.
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
        }
        try {
            // The casts depend on updateSql returning a String at index 0 and an Object[] at index
            // 1.
            db.execSQL((String) updateSql[0], (Object[]) updateSql[1]);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }

    }

    /*
     * 根据孩子的Id 查这个孩子
     * 
     * @see
     * com.zalsatia.evaluation.dao.db.BabyDao#findBabyById(java.lang.Long)
     */
    @Override
    public synchronized Baby findBabyById(Long bid) {
        // Stays null when no row matches or the query throws, so callers get null in both cases.
        Baby baby = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The id is turned into text by concatenation, so a null bid becomes the string "null"
            // as the bound argument.
            cursor = db.rawQuery("select * from babys where bid =?;",
                    new String[] { bid + "" });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is used. The id comes from the argument rather
                    // than the column, and the arguments follow the constructor order: id, name,
                    // birthday, iconName, uid, gender, createTime, attention.
                    baby = new Baby(
                            bid,
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getLong(cursor.getColumnIndex("birthday")),
                            cursor.getString(cursor.getColumnIndex("iconName")),
                            cursor.getLong(cursor.getColumnIndex("uid")),
                            cursor.getInt(cursor.getColumnIndex("gender")),
                            cursor.getLong(cursor.getColumnIndex("createTime")),
                            cursor.getInt(cursor.getColumnIndex("attention")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database that produced it.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
        }
        return baby;
    }

    /*
     * 查询所有的孩子
     * 
     * @see com.zalsatia.evaluation.dao.db.BabyDao#getAllBabies()
     */
    @Override
    public synchronized List<Baby> getAllBabies() {
        // Starts empty, so a table with no rows gives an empty list rather than null.
        List<Baby> babys = new ArrayList<Baby>();
        Baby baby = new Baby();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from babys;", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        baby = new Baby(
                                cursor.getLong(cursor.getColumnIndex("bid")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getLong(cursor.getColumnIndex("birthday")),
                                cursor.getString(cursor
                                        .getColumnIndex("iconName")), cursor
                                        .getLong(cursor.getColumnIndex("uid")),
                                cursor.getInt(cursor.getColumnIndex("gender")),
                                cursor.getLong(cursor
                                        .getColumnIndex("createTime")),
                                cursor.getInt(cursor
                                        .getColumnIndex("attention")));
                        if (babys == null) {
                            babys = new ArrayList<Baby>();
                        }
                        babys.add(baby);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
        }
        // If mapping a row throws, the rows already added are still returned.
        return babys;
    }

    /*
     * 根据用户Uid查找所创建的孩子
     */
    public synchronized ArrayList<Baby> getBabysByUid(Long uid) {
        // Created only when the first row is read, so a uid with no children returns null, not an
        // empty list, unlike getAllBabies.
        ArrayList<Baby> babys = null;
        Baby baby = new Baby();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The join with users drops children whose uid has no users row, and results are
            // ordered by createTime ascending. String.valueOf on a null Long gives "null".
            cursor = db.rawQuery(
                    "select b.bid,b.name,b.gender,b.birthday,b.iconName,b.uid,b.createTime,b.attention from babys b,users us where b.uid = us.uid and us.uid = ? order by b.createTime;",
                    new String[] { String.valueOf(uid) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        baby = new Baby(
                                cursor.getLong(cursor.getColumnIndex("bid")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getLong(cursor.getColumnIndex("birthday")),
                                cursor.getString(cursor
                                        .getColumnIndex("iconName")), cursor
                                        .getLong(cursor.getColumnIndex("uid")),
                                cursor.getInt(cursor.getColumnIndex("gender")),
                                cursor.getLong(cursor
                                        .getColumnIndex("createTime")),
                                cursor.getInt(cursor
                                        .getColumnIndex("attention")));

                        if (babys == null) {
                            babys = new ArrayList<Baby>();
                        }
                        babys.add(baby);
                    } while (cursor.moveToNext());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
        }
        return babys;
    }

    /*
     * 选中/取消 关注孩子
     */
    public synchronized boolean updateAttention(Long bid, int attention) {
        // Becomes true only when both updates finish without a SQLException.
        boolean result = false;
        List<Object> babyParams = null;
        String updateSQL = "update babys set attention = ? where bid = ?;";
        babyParams = new ArrayList<Object>();
        // The same two values, attention then bid, fill the placeholders of both statements.
        babyParams.add(attention);
        babyParams.add(bid);
        String updateRecordBabySQL = "update recordBaby set attention = ? where bid = ?;";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // The two statements run one after the other without a transaction. If the second one
            // fails, the babys change stays in place and the method returns false.
            db.execSQL(updateSQL, babyParams.toArray());
            db.execSQL(updateRecordBabySQL, babyParams.toArray());
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return result;
    }

    /*
     * 根据用户Uid查找关联的孩子
     */
    public synchronized ArrayList<Baby> findBabysByUid(Long uid) {
        // Stays null when nothing matches, so callers must check for null before iterating.
        ArrayList<Baby> babys = null;
        Baby baby = new Baby();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The query links through babyuser instead of babys.uid and keeps only rows whose
            // attention is 0. With no ORDER BY, the order is whatever SQLite returns.
            cursor = db.rawQuery(
                    "select b.bid,b.name,b.birthday,b.iconName,b.uid,b.gender,b.createTime,b.attention from babys b,babyuser bu where b.bid = bu.bid and bu.uid = ? and b.attention=0;",
                    new String[] { String.valueOf(uid) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        baby = new Baby(
                                cursor.getLong(cursor.getColumnIndex("bid")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getLong(cursor.getColumnIndex("birthday")),
                                cursor.getString(cursor
                                        .getColumnIndex("iconName")), cursor
                                        .getLong(cursor.getColumnIndex("uid")),
                                cursor.getInt(cursor.getColumnIndex("gender")),
                                cursor.getLong(cursor
                                        .getColumnIndex("createTime")),
                                cursor.getInt(cursor
                                        .getColumnIndex("attention")));

                        if (babys == null) {
                            babys = new ArrayList<Baby>();
                        }
                        babys.add(baby);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
        }
        return babys;
    }

    /*
     * 根据孩子的姓名查詢這個孩子
     */
    public synchronized Baby findBabyByName(String babyname) {
        // Starts as a Baby from the no-argument constructor, so a name with no match returns that
        // object instead of null, unlike findBabyById. If several rows share the name, only the
        // first is returned.
        Baby baby = new Baby();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from babys where name = ?;",
                    new String[] { String.valueOf(babyname) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    baby = new Baby(
                            cursor.getLong(cursor.getColumnIndex("bid")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getLong(cursor.getColumnIndex("birthday")),
                            cursor.getString(cursor.getColumnIndex("iconName")),
                            cursor.getLong(cursor.getColumnIndex("uid")),
                            cursor.getInt(cursor.getColumnIndex("gender")),
                            cursor.getLong(cursor.getColumnIndex("createTime")),
                            cursor.getInt(cursor.getColumnIndex("attention")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            // Only null is checked here before closing, unlike the other methods, which also check
            // isOpen.
            if (db != null)
                db.close();
        }
        return baby;
    }

    /*
     * 封装修改孩子信息的SQL语句
     */
    private Object[] updateSql(final Baby baby) {
        List<Object> babyParams = null;
        String updateSQL = "update babys set ";
        babyParams = new ArrayList<Object>();
        // Each non-null field appends "column = ?, " and its value in the same step, in the order
        // name, birthday, iconName, gender, attention, so placeholders and parameters stay
        // aligned.
        if (baby.getName() != null) {
            babyParams.add(baby.getName());
            updateSQL = updateSQL + "name = ?, ";
        }
        if (baby.getBirthday() != null) {
            babyParams.add(baby.getBirthday());
            updateSQL = updateSQL + "birthday = ?, ";
        }
        if (baby.getIconName() != null) {
            babyParams.add(baby.getIconName());
            updateSQL = updateSQL + "iconName = ?, ";
        }
        if (baby.getGender() != null) {
            babyParams.add(baby.getGender());
            updateSQL = updateSQL + "gender = ?, ";
        }
        if (baby.getAttention() != null) {
            babyParams.add(baby.getAttention());
            updateSQL = updateSQL + "attention = ?, ";
        }
        // Cuts the text at the last comma to drop the trailing ", ". For example, with name and
        // gender set, "update babys set name = ?, gender = ?, " becomes "update babys set name =
        // ?, gender = ?". A comma exists only if at least one field was appended, which
        // updateBaby's precondition ensures.
        updateSQL = updateSQL.substring(0, updateSQL.lastIndexOf(","));
        updateSQL = updateSQL + " where bid = ? ";
        // The id goes last to fill the where placeholder, so the params for the example are [name,
        // gender, id].
        babyParams.add(baby.getId());
        return new Object[] { updateSQL, babyParams.toArray() };
    }

    @Override
    public synchronized boolean addTempBaby(Baby baby) {
        // Reports success as a boolean, unlike addBaby, which returns nothing.
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // tmp_babys has its own column names (tmp_bid, tmp_name, tmp_uid, created), and
            // iconName and attention are not stored.
            db.execSQL(
                    "insert into tmp_babys(tmp_bid,tmp_name,birthday,gender,tmp_uid,created) values(?,?,?,?,?,?);",
                    new Object[] { baby.getId(), baby.getName(),baby.getBirthday(),
                            baby.getGender(), baby.getUid(),baby.getCreateTime()});
            result = true;
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return result;
    }

    /**
     * 删除临时孩子
     */
    @Override
    public synchronized boolean deleteTempBaby(Long tmp_uid, Long tmp_bid) {
        // A delete that matches no row still returns true, because execSQL reports no row count.
        // Only rows matching both ids are removed.
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("delete from tmp_babys where tmp_uid = ? and tmp_bid = ?;",
                    new Object[] { tmp_uid, tmp_bid});
            result = true;
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return result;
    }
   
    /*
     * 根据Id 查找临时孩子
     */
    @Override
    public synchronized Baby findTempBaby(Long tmp_bid) {
        // Null when no temporary child has this id or the query fails.
        Baby baby = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from tmp_babys where tmp_bid =?;",
                    new String[] { tmp_bid + "" });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // iconName is filled with "" and attention with 0 because tmp_babys does not
                    // hold them. The id comes from the argument.
                    baby = new Baby(
                            tmp_bid,
                            cursor.getString(cursor.getColumnIndex("tmp_name")),
                            cursor.getLong(cursor.getColumnIndex("birthday")),
                            "",
                            cursor.getLong(cursor.getColumnIndex("tmp_uid")),
                            cursor.getInt(cursor.getColumnIndex("gender")),
                            cursor.getLong(cursor.getColumnIndex("created")),
                            0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null && db.isOpen())
                db.close();
        }
        return baby;
    }

    @Override
    public synchronized List<Baby> findAllTempBaby() {
        // Empty rather than null when tmp_babys has no rows.
        List<Baby> babys = new ArrayList<Baby>();
        Baby baby = new Baby();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from tmp_babys;", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        baby = new Baby(
                                cursor.getLong(cursor
                                        .getColumnIndex("tmp_bid")),
                                cursor.getString(cursor
                                        .getColumnIndex("tmp_name")),
                                cursor.getLong(cursor
                                        .getColumnIndex("birthday")),
                                "",
                                cursor.getLong(cursor
                                        .getColumnIndex("tmp_uid")),
                                cursor.getInt(cursor.getColumnIndex("gender")),
                                cursor.getLong(cursor.getColumnIndex("created")),
                                0);
                        babys.add(baby);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            // Like findBabyByName, only null is checked before closing.
            if (db != null)
                db.close();
        }
        return babys;
    }
}
