/*
 * Looks up plan reference data in the shared "public_database.db" file and turns rows into report
 * entities: a plan by plan id, an action or a function by its id, and the list of concrete items
 * for a plan. Each method gets a database from the helper and runs one parameterized select. It
 * copies columns into the entity fields, then closes both the cursor and the database in a finally
 * block. Errors are printed and swallowed, so callers see null, or an empty or partial list,
 * instead of an exception.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.dao.db.PlanDao;
import com.zalsatia.evaluation.entity.report.Plan;
import com.zalsatia.evaluation.entity.report.PlanAction;
import com.zalsatia.evaluation.entity.report.PlanConcrete;
import com.zalsatia.evaluation.entity.report.PlanFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * PlanDao实现类
 */
public class PlanDaoImpl implements PlanDao {
	/**
	 * Helper for the public database, shared by all four lookups; each call asks it for a database
	 * and closes that database before returning.
	 */
	private volatile DTSQLiteOpenHelperPublic dbHelper_db;											// 数据库助手类
	
	public PlanDaoImpl(Context context) {
		// The file name has no user id in it, so these lookups read the same file whichever user
		// id the other DAOs use.
		dbHelper_db = DTSQLiteOpenHelperPublic.getInstance(context, "public_database.db");
	}

	@Override
	public Plan findPlan(Integer plan_id) {
		SQLiteDatabase db = dbHelper_db.getReadableDatabase();
		Cursor cursor = null;
		Plan plan = null;
		try {
			// The id is bound as a string argument; a null plan_id becomes the text "null" through
			// String.valueOf and is compared as such.
			String sql = "select * from plan where plan_id = ?;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(plan_id) });
			if (cursor != null && cursor.moveToFirst()) {
				// Every matching row is visited, but each pass replaces plan, so when several rows
				// share a plan_id the last one read is returned.
				do {
					int planId = cursor.getInt(cursor.getColumnIndex("plan_id"));
					int group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String en_title = cursor.getString(cursor.getColumnIndex("en_title"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					String why = cursor.getString(cursor.getColumnIndex("why"));
					String action_id = cursor.getString(cursor.getColumnIndex("action_id"));
					String function_id = cursor.getString(cursor.getColumnIndex("function_id"));
					plan = new Plan();
					plan.plan_id = planId;
					plan.group_id = group_id;
					plan.title = title;
					plan.en_title = en_title;
					plan.define = define;
					plan.why = why;
					plan.action_id = action_id;
					plan.function_id = function_id;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure, including a bad column read, is only logged; the caller gets null, or
			// the plan built from an earlier row.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// The database is closed after every lookup, so the next call has to get it from the
			// helper again.
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return plan;
	}
	
	@Override
	public PlanAction findPlanAction(Integer action_id) {
		SQLiteDatabase db = dbHelper_db.getReadableDatabase();
		Cursor cursor = null;
		PlanAction planAction = null;
		try {
			// Action rows are keyed by their own id column, which ends up in action_id on the
			// entity.
			String sql = "select * from plan_action where id = ?;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(action_id) });
			if (cursor != null && cursor.moveToFirst()) {
				// As in findPlan, each row overwrites planAction, so duplicates resolve to the
				// last row read.
				do {
					int actionId = cursor.getInt(cursor.getColumnIndex("id"));
					String action = cursor.getString(cursor.getColumnIndex("action"));
					String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
					planAction = new PlanAction();
					planAction.action_id = actionId;
					planAction.action = action;
					planAction.subtitle = subtitle;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return planAction;
	}

	@Override
	public List<PlanConcrete> findConcretes(Integer plan_id) {
		SQLiteDatabase db = dbHelper_db.getReadableDatabase();
		Cursor cursor = null;
		// The list is created before the query, so no matching rows or an early failure gives an
		// empty list rather than null.
		List<PlanConcrete> planConcretes = new ArrayList<PlanConcrete>();
		try {
			String sql = "select * from plan_concrete where plan_id = ?;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(plan_id) });
			if (cursor != null && cursor.moveToFirst()) {
				// Each matching row is appended in cursor order; the query has no ORDER BY, so the
				// order is whatever SQLite returns.
				do {
					int concrete_id = cursor.getInt(cursor.getColumnIndex("concrete_id"));
					int planId = cursor.getInt(cursor.getColumnIndex("plan_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					String plan_title = cursor.getString(cursor.getColumnIndex("plan_title"));
					String function_id = cursor.getString(cursor.getColumnIndex("function_id"));
					PlanConcrete planConcrete = new PlanConcrete();
					planConcrete.concrete_id = concrete_id;
					planConcrete.plan_id = planId;
					planConcrete.define = define;
					planConcrete.plan_title = plan_title;
					planConcrete.function_id = function_id;
					planConcretes.add(planConcrete);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Rows added before the failure stay in the returned list.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return planConcretes;
	}
	
	@Override
	public PlanFunction findFunction(Integer function_id) {
		SQLiteDatabase db = dbHelper_db.getReadableDatabase();
		Cursor cursor = null;
		PlanFunction planFunction = null;
		try {
			// Function rows are keyed by id; the value is copied into function_id.
			String sql = "select * from plan_function where id = ?;";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(function_id) });
			if (cursor != null && cursor.moveToFirst()) {
				// The last matching row wins, and null is returned when nothing matches.
				do {
					int functionId = cursor.getInt(cursor.getColumnIndex("id"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					planFunction = new PlanFunction();
					planFunction.function_id = functionId;
					planFunction.title = title;
					planFunction.subtitle = subtitle;
					planFunction.content = content;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return planFunction;
	}

}
