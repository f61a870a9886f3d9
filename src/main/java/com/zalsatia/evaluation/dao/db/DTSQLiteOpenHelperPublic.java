package com.zalsatia.evaluation.dao.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalsatia.evaluation.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <b>负责初始化数据库</b><br>
 * 创建数据库，更新数据库表
 * 
 */
public class DTSQLiteOpenHelperPublic extends SQLiteOpenHelper {

	private String updateSQL; // 更新数据库表
	private final Context context; // 上下文对象
	private final String dbName; // 数据库名

	/**
	 * 创建/更新数据库表
	 * 
	 * @param context
	 *          上下文对象
	 * @param name
	 *          数据库名
	 * @param factory
	 *          游标工厂
	 * @param version
	 *          版本号
	 */
	public DTSQLiteOpenHelperPublic(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		// The "public_" prefix keeps this name apart from the per-user helper names;
		// SQLiteOpenHelper still opens name itself.
		dbName = "public_" + name;
	}

	/**
	 * 创建/更新数据库表
	 * 
	 * @param context
	 *          上下文对象
	 * @param name
	 *          数据库名
	 */
	public DTSQLiteOpenHelperPublic(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		dbName = "public_" + name;
	}

	private static DTSQLiteOpenHelperPublic instance_public_db = null;
	

	/**
	 * 获取数据库DBHelper实例
	 * @param context
	 * @param name
	 * @return
	 */
	public static DTSQLiteOpenHelperPublic getInstance(Context context, String name) {
		// Only names ending in "database.db" are served. The helper is kept in instance_public_db,
		// separate from the per-user instance_db, and any other name yields null.
		if (name.endsWith("database.db")) {
			if (instance_public_db == null || !instance_public_db.dbName.equals(name)) {
				instance_public_db = new DTSQLiteOpenHelperPublic(context, name);
			}
			return instance_public_db;
		} else {
			new RuntimeException("database not found");
			return null;
		}
	}

	/**
	 * 创建/更新数据库表
	 * 
	 * @param context
	 *          上下文对象
	 * @param name
	 *          数据库名称
	 * @param version
	 *          数据库版本
	 * @param updateSQL
	 *          升级时执行的SQL
	 */
	public DTSQLiteOpenHelperPublic(Context context, String name, int version, String updateSQL) {
		super(context, name, null, version);
		this.updateSQL = updateSQL;
		this.context = context;
		dbName = "public_" + name;
	}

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

		// Fills the tables from R.raw.content, one statement per non-empty line. The first
		// SQLException is thrown on, so the load is rolled back and tried again on the next open;
		// an IOException ends the load silently and leaves the earlier lines applied.
		try {
			is = context.getResources().openRawResource(R.raw.content);
			bufferedReader = new BufferedReader(new InputStreamReader(is));
			String sqlUpdate = null;
			while ((sqlUpdate = bufferedReader.readLine()) != null) {
				if (!TextUtils.isEmpty(sqlUpdate)) {
					db.execSQL(sqlUpdate);
				}
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (IOException ex) {
		} finally {
			// Reader and stream are closed separately so that a failure closing one still lets the
			// other close.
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

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// updateSQL comes only from the four-argument constructor and must be one statement, since
		// execSQL runs a single statement.
		db.execSQL(updateSQL);
	}

	//关闭数据库
	public static void closeDB(){
		// Requires an instance created by getInstance; clearing it makes the next getInstance open
		// a fresh helper.
		instance_public_db.close();
		instance_public_db = null;
	}	
	
}
