/*
 * Stores and reads user records in a database file named after the current user id, using three
 * tables. The users table holds profile fields, babyUser links a uid to a bid with a relate text
 * and a permission value, and path holds a path and a security value per uid. addUser, updateUser
 * and the relation methods check their arguments and throw RuntimeException before any database is
 * opened; after that, SQL failures are only printed. Read methods build each User from several
 * queries run one after another on one database handle. Every synchronized method closes its
 * cursors and the database before returning, so each call opens the database again.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.UserDao;
import com.zalsatia.evaluation.entity.User;
import com.zalsatia.evaluation.utils.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>用户信息表数据层业务操作类</p>
 */
public class UserDaoImpl implements UserDao {
    // 数据库操作实体对象定义
    private DTSQLiteOpenHelper dbHelper_db;

    public UserDaoImpl(Context context) {
        // The file name is the user id followed by "_database.db", so id 42 gives 42_database.db.
        // The helper is bound to the user id read when this object is built, so after the user
        // changes, a new instance is needed to reach the other file.
        String uid = UserState.getUserId(context) + "";
        dbHelper_db = DTSQLiteOpenHelper.getInstance(context, uid + "_database.db");
    }

    @Override
    public synchronized void addUser(User user) {
        // Both checks run before the database is opened, so a rejected user leaves nothing to
        // close.
        if (user == null) {
            throw new RuntimeException("user == null");
        }
        if (user.getId() == null) {
            throw new RuntimeException("user id == null");
        }
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        try {
            // The eight values are bound in the order of the column list. A failed insert is only
            // printed, so the caller cannot tell it from success.
            db.execSQL("insert into users(uid,telNumber,name,realName,gender,email,iconName,CreateTime) values(?,?,?,?,?,?,?,?);",
                    new Object[]{user.getId(), user.getTelNumber(), user.getName(),
                    user.getRealName(), user.getGender(), user.getEmail(), user.getIconName(), user.getCreateTime()});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    @Override
    public boolean addTempUser(User user) {
        return false;
    }

    @Override
    public synchronized void updateUser(User user) {
        // user itself is not checked here, so a null user fails with a NullPointerException on
        // this line.
        if (user.getId() == null) {
            throw new RuntimeException("user id == null");
        }
        // These six fields are exactly the ones updateSql can put in the SET list, and createTime
        // is never changed by an update.
        if (user.getIconName() == null && user.getTelNumber() == null && user.getRealName() == null
                && user.getGender() == null && user.getEmail() == null && user.getName() == null) {
            throw new RuntimeException("user all fields is null");
        }
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        // updateSql returns a two-element array holding the statement text and its bind arguments,
        // in matching order.
        Object[] params = updateSql(user);
        try {
            db.execSQL((String) params[0], (Object[]) params[1]);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

    }

    @Override
    public synchronized void deleteUser(Long uid, Long bid) {
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        try {
            // Only the link between user and bid is removed, and only when its permission is not
            // 1. A link with permission 1 stays, and the users row is never touched.
            db.execSQL("delete from babyUser where uid = ? and bid = ? and permission != 1;", new Object[]{uid, bid});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
    }

    @Override
    public synchronized User findUserById(Long uid) {
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();
        User user = null;
        Cursor userCursor = null;
        Cursor pcursor = null;
        try {
            // The uid is bound as text, and the profile comes from the first matching users row;
            // without one, user stays null.
            userCursor = db.rawQuery("select * from users where uid =?;", new String[]{uid + ""});
            if (userCursor.moveToFirst()) {
                user = new User(uid, userCursor.getLong(userCursor.getColumnIndex("telNumber")),
                        userCursor.getString(userCursor.getColumnIndex("name")),
                        userCursor.getString(userCursor.getColumnIndex("realName")),
                        userCursor.getInt(userCursor.getColumnIndex("gender")),
                        userCursor.getString(userCursor.getColumnIndex("email")),
                        userCursor.getString(userCursor.getColumnIndex("iconName")),
                        userCursor.getLong(userCursor.getColumnIndex("createTime")));
                // The path query runs only when the users row exists. Its first row supplies path
                // and security, and with no path row those two stay unset.
                pcursor = db.rawQuery("select * from path where uid = ?;", new String[]{uid + ""});
                if (pcursor.moveToNext()) {
                    user.setPath(pcursor.getString(pcursor.getColumnIndex("path")));
                    user.setSecurity(pcursor.getString(pcursor.getColumnIndex("security")));
                }
                // Closing here, and checking isClosed in finally, keeps the cursor from being
                // closed twice while still covering the exception path.
                pcursor.close();
            }
        } catch (Exception e) {
            // Every Exception is caught, so a failure after the User was built returns that partly
            // filled user instead of null.
            e.printStackTrace();
        } finally {
            if (null != pcursor && !pcursor.isClosed()) {
                pcursor.close();
                pcursor = null;
            }
            if (null != userCursor && !userCursor.isClosed()) {
                userCursor.close();
                userCursor = null;
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

        return user;
    }

    @Override
    public synchronized User findUserById(Long uid, Long bid) {
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();
        User user = null;
        Cursor userCursor = null;
        Cursor burCursor = null;
        Cursor pcursor = null;
        try {
            userCursor = db.rawQuery("select * from users where uid =?;", new String[]{uid + ""});
            // Returns null when the uid has no users row. Otherwise three queries run in turn: the
            // profile first, then the bid relation (permission and relate), then the path data.
            if (null != userCursor && userCursor.moveToFirst()) {
                user = new User(uid, userCursor.getLong(userCursor.getColumnIndex("telNumber")),
                        userCursor.getString(userCursor.getColumnIndex("name")),
                        userCursor.getString(userCursor.getColumnIndex("realName")),
                        userCursor.getInt(userCursor.getColumnIndex("gender")),
                        userCursor.getString(userCursor.getColumnIndex("email")),
                        userCursor.getString(userCursor.getColumnIndex("iconName")),
                        userCursor.getLong(userCursor.getColumnIndex("createTime")));
                // Each cursor is closed as soon as its row is read, before the next query starts,
                // and the isClosed checks in finally then skip it.
                userCursor.close();
                burCursor = db.rawQuery("select * from babyUser where uid=? and bid = ?;", new String[]{uid + "", bid + ""});
                // With no babyUser row for this uid and bid, permission and relate stay unset on
                // the returned user.
                if (null != burCursor && burCursor.moveToFirst()) {
                    user.setPermission(burCursor.getInt(burCursor.getColumnIndex("permission")));
                    user.setRelate(burCursor.getString(burCursor.getColumnIndex("relate")));
                }
                burCursor.close();
                pcursor = db.rawQuery("select * from path where uid = ?;", new String[]{uid + ""});
                if (pcursor.moveToNext()) {
                    user.setPath(pcursor.getString(pcursor.getColumnIndex("path")));
                    user.setSecurity(pcursor.getString(pcursor.getColumnIndex("security")));
                }
                pcursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != pcursor && !pcursor.isClosed()) {
                pcursor.close();
                pcursor = null;
            }
            if (null != burCursor && !burCursor.isClosed()) {
                burCursor.close();
                burCursor = null;
            }
            if (null != userCursor && !userCursor.isClosed()) {
                userCursor.close();
                userCursor = null;
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return user;
    }

    public synchronized ArrayList<User> findUsersByBid(Long bid) {
        SQLiteDatabase db = dbHelper_db.getReadableDatabase();
        ArrayList<User> babyUsers = new ArrayList<User>();
        Cursor userCursor = null;
        Cursor burCursor = null;
        Cursor pcursor = null;
        User user = null;
        try {
            // Walks every babyUser row for the bid and builds one User per row, taking id,
            // permission and relate from the link row.
            burCursor = db.rawQuery("select * from babyUser where bid = ?;", new String[]{bid + ""});
            if (null != burCursor && burCursor.moveToFirst()) {
                do {
                    user = new User();
                    user.setId(burCursor.getLong(burCursor.getColumnIndex("uid")));
                    user.setPermission(burCursor.getInt(burCursor.getColumnIndex("permission")));
                    user.setRelate(burCursor.getString(burCursor.getColumnIndex("relate")));
                    // userCursor is reassigned on every row, so both branches below close it
                    // before the next iteration opens a new one. Only a cursor left open by an
                    // exception reaches the finally block.
                    userCursor = db.rawQuery("select * from users where uid =?;", new String[]{user.getId() + ""});
                    if (null != userCursor && userCursor.moveToFirst()) {
                        user.setTelNumber(userCursor.getLong(userCursor.getColumnIndex("telNumber")));
                        user.setName(userCursor.getString(userCursor.getColumnIndex("name")));
                        user.setRealName(userCursor.getString(userCursor.getColumnIndex("realName")));
                        user.setGender(userCursor.getInt(userCursor.getColumnIndex("gender")));
                        user.setEmail(userCursor.getString(userCursor.getColumnIndex("email")));
                        user.setIconName(userCursor.getString(userCursor.getColumnIndex("iconName")));
                        user.setCreateTime(userCursor.getLong(userCursor.getColumnIndex("createTime")));
                        if (null != userCursor) {
                            userCursor.close();
                        }
                        pcursor = db.rawQuery("select * from path where uid = ?;", new String[]{user.getId() + ""});
                        if (pcursor.moveToNext()) {
                            user.setPath(pcursor.getString(pcursor.getColumnIndex("path")));
                            user.setSecurity(pcursor.getString(pcursor.getColumnIndex("security")));
                        }
                        pcursor.close();
                    } else if (null != userCursor) {
                        userCursor.close();
                    }

                    // Users are added in the order of the babyUser rows. If an exception occurs
                    // partway through, it is printed and the list built so far is returned.
                    babyUsers.add(user);
                } while (burCursor.moveToNext());
            }
            burCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != pcursor && !pcursor.isClosed()) {
                pcursor.close();
                pcursor = null;
            }
            if (null != burCursor && !burCursor.isClosed()) {
                burCursor.close();
                burCursor = null;
            }
            if (null != userCursor && !userCursor.isClosed()) {
                userCursor.close();
                userCursor = null;
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return babyUsers;
    }

    @Override
    public synchronized void addUserRelation(User user, Long bid) {
        // All three checks throw before the database opens. Permission is not checked and is bound
        // as the User returns it.
        if (user == null || bid == null) {
            throw new RuntimeException("user or bid == null");
        }
        if (user.getId() == null) {
            throw new RuntimeException("user id == null");
        }
        if (user.getRelate() == null) {
            throw new RuntimeException("user relate == null");
        }
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        try {
            // Inserts a new link row rather than replacing an existing one; editUserRelation is
            // the method that changes an existing row.
            db.execSQL("insert into babyUser(bid,uid,relate,permission) values(?,?,?,?);",
                    new Object[]{bid, user.getId(), user.getRelate(), user.getPermission()});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
    }

    @Override
    public synchronized void editUserRelation(User user, Long bid) {
        if (user == null || bid == null) {
            throw new RuntimeException("user or bid == null");
        }
        if (user.getId() == null) {
            throw new RuntimeException("user id == null");
        }
        if (user.getRelate() == null) {
            throw new RuntimeException("user relate == null");
        }
        SQLiteDatabase db = dbHelper_db.getWritableDatabase();
        try {
            // Both relate and permission are overwritten on the row matching bid and uid. When no
            // such row exists, the statement changes nothing and raises no error.
            db.execSQL("update babyUser set relate = ?, permission = ? where bid = ? and uid = ? ",
                    new Object[]{user.getRelate(), user.getPermission(), bid, user.getId()});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

    }

    /**
     * 更新User的Sql
     */
    private Object[] updateSql(User user) {
        // Builds an UPDATE with one SET clause per non-null field, adding each value to params in
        // the same step so placeholders and values stay in order. For example, with name "Ann" and
        // email "x" set, the result is "update users set name = ?, email = ? where uid = ? " with
        // params [Ann, x, id].
        String sql = "update users set ";
        List<Object> params = new ArrayList<Object>();
        if (user.getTelNumber() != null) {
            params.add(user.getTelNumber());
            sql += "telNumber = ?, ";
        }
        if (user.getName() != null) {
            params.add(user.getName());
            sql += "name = ?, ";
        }
        if (user.getRealName() != null) {
            params.add(user.getRealName());
            sql += "realName = ?, ";
        }
        if (user.getGender() != null) {
            params.add(user.getGender());
            sql += "gender = ?, ";
        }
        if (user.getEmail() != null) {
            params.add(user.getEmail());
            sql += "email = ?, ";
        }
        if (user.getIconName() != null) {
            params.add(user.getIconName());
            sql += "iconName = ?, ";
        }
        // Every added clause ends with ", ", so cutting at the last comma leaves a valid SET list.
        // With no non-null field there is no comma, lastIndexOf gives -1 and substring would
        // throw StringIndexOutOfBoundsException; updateUser refuses such a user before this runs.
        sql = sql.substring(0, sql.lastIndexOf(","));
        // The uid comes last in both the SQL and params, matching the final placeholder.
        sql += " where uid = ? ";
        params.add(user.getId());

        // updateUser casts element 0 to String and element 1 to Object[], so this order must be
        // kept.
        return new Object[]{sql, params.toArray()};
    }

}
