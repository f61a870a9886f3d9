/*
 * Opens per-app SQLite databases and builds their tables from the raw resource R.raw.create on
 * first creation. getInstance keeps one helper in a static field and replaces it when the field is
 * empty or its dbName differs from the requested name. It returns null for names not ending in
 * "database.db". An upgrade runs the single updateSQL statement, and closeDB closes and discards
 * the cached helper.
 */
package com.zalsatia.evaluation.dao.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalsatia.evaluation.R;
import com.zalsatia.evaluation.utils.UserState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <b>负责初始化数据库</b><br>
 * 创建数据库，更新数据库表 使用TextUtils.isEmpty(sql)来判断sql不为空且sql的长度不为0
 * 
 */
public class DTSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Set only by the four-argument constructor. The other constructors leave it null.
	 */
	private String updateSQL;
	private final Context context;
	private final String dbName;

	public DTSQLiteOpenHelper(Context context, String name,
	    SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		// Example: user id 42 and name "database.db" give "42_database.db". The base class still
		// opens the file under the unprefixed name.
		dbName = UserState.getUserId(context) + "_" + name;
	}

	public DTSQLiteOpenHelper(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		dbName = UserState.getUserId(context) + "_" + name;
	}

	private static DTSQLiteOpenHelper instance_db = null;
	

	/**
	 * Callers must check for null, since any name not ending in "database.db" returns null.
	 */
	public static DTSQLiteOpenHelper getInstance(Context context, String name) {
		if (name.endsWith("database.db")) {
			if (instance_db == null || !instance_db.dbName.equals(name)) {
				instance_db = new DTSQLiteOpenHelper(context, name);
			}
			return instance_db;
		} else {
			new RuntimeException("database not found");
			return null;
		}
	}

	public DTSQLiteOpenHelper(Context context, String name, int version,
	    String updateSQL) {
		super(context, name, null, version);
		this.updateSQL = updateSQL;
		this.context = context;
		dbName = UserState.getUserId(context) + "_" + name;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateSQL(db);
	}

	/**
	 * 创建数据库表
	 * 
	 * @param db
	 */
	private void CreateSQL(SQLiteDatabase db) {
		InputStream is = null;
		BufferedReader bufferedReader = null;

		// Runs R.raw.create line by line, one statement per non-empty line, so a statement must
		// not span lines. An SQLException is thrown on, so the creation is rolled back and tried
		// again on the next open; an IOException silently skips the rest.
		try {
			is = context.getResources().openRawResource(R.raw.create);
			bufferedReader = new BufferedReader(new InputStreamReader(is));
			String sqlUpdate = null;
			while ((sqlUpdate = bufferedReader.readLine()) != null) {
				if (!TextUtils.isEmpty(sqlUpdate))
					db.execSQL(sqlUpdate);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (IOException ex) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Runs one statement whatever oldVersion and newVersion are. Helpers built with version 1
	 * never reach this.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(updateSQL);
	}
	
	//关闭数据库
	public static void closeDB(){
		// Requires a live helper from getInstance. Clearing the field makes the next getInstance
		// build a new helper.
		instance_db.close();
		instance_db = null;
	}

}
