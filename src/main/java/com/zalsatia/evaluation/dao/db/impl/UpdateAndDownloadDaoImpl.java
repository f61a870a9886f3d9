package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelper;
import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.utils.UserState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes what the server answers into the two databases: results, users and babies into the
 * signed-in user's "<uid>_database.db", content and stories into "public_database.db".
 * The JSON shapes are the server's (README, section Stand-ins).
 */
public class UpdateAndDownloadDaoImpl {

	/** sync's keys and their public tables with the columns a row may carry */
	private static final String[][] PUBLIC_TABLES = {
			{ "eva_group", "eva_group", "group_id", "name", "en_name", "parent_id",
					"define", "flag", "avg", "level", "updated", "act_type", "member" },
			{ "content", "content", "content_id", "content", "group_id",
					"video_path", "img_path", "audio_path", "is_mult", "code_id",
					"updated", "act_type" },
			{ "content_value", "contentValue", "content_id", "option", "value",
					"op_name", "is_wrong", "updated", "act_type" },
			{ "plan", "plan", "plan_id", "group_id", "title", "en_title", "define",
					"why", "action_id", "function_id" },
			{ "plan_action", "plan_action", "id", "action", "subtitle" },
			{ "plan_concrete", "plan_concrete", "concrete_id", "plan_id", "define",
					"plan_title", "function_id" },
			{ "plan_function", "plan_function", "id", "title", "subtitle", "content" } };

	private static final String[] STORY_COLUMNS = { "id", "title", "content",
			"path", "simage", "cimage", "bimage", "time" };

	private Context context;

	public UpdateAndDownloadDaoImpl(Context context) {
		this.context = context;
	}

	private SQLiteDatabase userDb() {
		return DTSQLiteOpenHelper.getInstance(context,
				UserState.getUserId(context) + "_database.db")
				.getWritableDatabase();
	}

	private SQLiteDatabase publicDb() {
		return DTSQLiteOpenHelperPublic.getInstance(context,
				"public_database.db").getWritableDatabase();
	}

	/** A level-2 result: post or tmp_post for one level-2 group. */
	public synchronized void jsonSubmitLevel2Data(Integer group2Id, Long bid,
			JSONObject back) throws JSONException {
		SQLiteDatabase db = userDb();
		try {
			db.beginTransaction();
			writeLevel2(db, group2Id, bid, back);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** A level-1 result with its level-2 parts, their children and the plans. */
	public synchronized void jsonSubmitData(Integer group1Id, Long bid,
			JSONObject back) throws JSONException {
		SQLiteDatabase db = userDb();
		try {
			db.beginTransaction();
			writeLevel1(db, group1Id, bid, back);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** sync: changed catalogue rows, table by table. */
	public synchronized void download(JSONObject rs) throws JSONException {
		SQLiteDatabase db = publicDb();
		try {
			db.beginTransaction();
			for (String[] table : PUBLIC_TABLES) {
				JSONArray rows = rs.optJSONArray(table[0]);
				for (int i = 0; rows != null && i < rows.length(); i++) {
					insertRow(db, table[1], table, 2, rows.getJSONObject(i));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** sync_story: the whole response; its "rs" holds the stories. */
	public synchronized void syncStory(JSONObject back) throws JSONException {
		SQLiteDatabase db = publicDb();
		try {
			db.beginTransaction();
			JSONArray rows = back.optJSONArray("rs");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				insertRow(db, "story", STORY_COLUMNS, 0, rows.getJSONObject(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * sync_user_info: users with their image path and security, the complete list of the
	 * user's babies (the rest is removed) with the relations, and the reports.
	 */
	public synchronized void syncUserInfo(JSONObject rs) throws JSONException {
		Long uid = UserState.getUserId(context);
		SQLiteDatabase db = userDb();
		try {
			db.beginTransaction();
			JSONArray users = rs.optJSONArray("user");
			for (int i = 0; users != null && i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				db.execSQL("insert or replace into users(uid, telNumber, name, realName, gender, email, iconName, createTime) values(?,?,?,?,?,?,?,?)",
						new Object[] { u.getLong("uid"), u.optLong("mobile"),
								u.optString("name"), u.optString("fullname"),
								u.optInt("gender"), u.optString("email"),
								u.optString("avatar"), u.optLong("created") });
				db.execSQL("insert or replace into path(uid, path, security) values(?,?,?)",
						new Object[] { u.getLong("uid"), u.optString("path"),
								u.optString("security") });
			}
			JSONArray babies = rs.optJSONArray("baby");
			if (babies != null) {
				List<Object> kept = new ArrayList<Object>();
				for (int i = 0; i < babies.length(); i++) {
					JSONObject b = babies.getJSONObject(i);
					long bid = b.getLong("bid");
					kept.add(bid);
					db.execSQL("insert or replace into babys(bid, name, gender, birthday, iconName, uid, createTime, attention) values(?,?,?,?,?,?,?,?)",
							new Object[] { bid, b.optString("name"),
									b.optInt("gender"), b.optLong("birthday"),
									b.optString("avatar"), b.optLong("uid"),
									b.optLong("created"), b.optInt("attention") });
					db.execSQL("insert or replace into babyUser(bid, uid, relate, permission) values(?,?,?,?)",
							new Object[] { bid, uid, b.optString("relate"),
									b.optInt("permission") });
				}
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < kept.size(); i++) {
					marks.append(i == 0 ? "?" : ",?");
				}
				String notKept = kept.isEmpty() ? "" : " where bid not in (" + marks + ")";
				db.execSQL("delete from babys" + notKept, kept.toArray());
				db.execSQL("delete from babyUser" + notKept, kept.toArray());
			}
			JSONArray reports = rs.optJSONArray("report");
			for (int i = 0; reports != null && i < reports.length(); i++) {
				JSONObject r = reports.getJSONObject(i);
				if (r.getInt("level") == 1) {
					writeLevel1(db, r.getInt("group_id"), r.getLong("bid"), r);
				} else {
					writeLevel2(db, r.getInt("group_id"), r.getLong("bid"), r);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private static long created(JSONObject back) {
		return back.optLong("created", System.currentTimeMillis() / 1000L);
	}

	/** Level-2 results are report_level1 rows with level 2, plus their children. */
	private void writeLevel2(SQLiteDatabase db, Integer group2Id, Long bid,
			JSONObject back) throws JSONException {
		int rid = back.getInt("result_id");
		long created = created(back);
		db.execSQL("insert or replace into report_level1(result_id, group_id, bid, level, score, avg, type, percent, action, createTime, isPlan) values(?,?,?,2,?,?,?,?,?,?,0)",
				new Object[] { rid, group2Id, bid, back.optInt("score"),
						back.optInt("avg"), back.optString("type"),
						back.optString("percent"), back.optString("action"),
						created });
		writeChildren(db, rid, group2Id, bid, back.optJSONArray("children"), created);
	}

	private void writeLevel1(SQLiteDatabase db, Integer group1Id, Long bid,
			JSONObject back) throws JSONException {
		int rid = back.getInt("result_id");
		long created = created(back);
		JSONArray plans = back.optJSONArray("plans");
		int isPlan = plans != null && plans.length() > 0 ? 1 : 0;
		db.execSQL("insert or replace into report_level1(result_id, group_id, bid, level, score, avg, type, percent, action, goodness, defect, target, strategy, watch, createTime, isPlan) values(?,?,?,1,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { rid, group1Id, bid, back.optInt("score"),
						back.optInt("avg"), back.optString("type"),
						back.optString("percent"), back.optString("action"),
						back.optString("goodness"), back.optString("defect"),
						back.optString("target"), back.optString("strategy"),
						back.optString("watch"), created, isPlan });
		JSONArray second = back.optJSONArray("second");
		for (int i = 0; second != null && i < second.length(); i++) {
			JSONObject s = second.getJSONObject(i);
			int group2Id = s.getInt("group_id");
			db.execSQL("insert or replace into report_level2(result_id, group_id, bid, level, score, avg, type, percent, action, createTime) values(?,?,?,2,?,?,?,?,?,?)",
					new Object[] { rid, group2Id, bid, s.optInt("score"),
							s.optInt("avg"), s.optString("type"),
							s.optString("percent"), s.optString("action"),
							created });
			writeChildren(db, rid, group2Id, bid, s.optJSONArray("children"), created);
		}
		for (int i = 0; plans != null && i < plans.length(); i++) {
			JSONObject p = plans.getJSONObject(i);
			db.execSQL("insert or replace into report_plan(rid, bid, type, plan_id) values(?,?,?,?)",
					new Object[] { rid, bid, p.optString("type"), p.getInt("plan_id") });
		}
	}

	private void writeChildren(SQLiteDatabase db, int rid, Integer group2Id,
			Long bid, JSONArray children, long created) throws JSONException {
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject c = children.getJSONObject(i);
			db.execSQL("insert or replace into children(result_id, group_2_id, group_3_id, bid, sum, avg, createTime) values(?,?,?,?,?,?,?)",
					new Object[] { rid, group2Id, c.getInt("group_id"), bid,
							c.optInt("sum"), c.optInt("avg"), created });
		}
	}

	/** insert or replace of the row's known columns (columns[from..]) into table */
	private void insertRow(SQLiteDatabase db, String table, String[] columns,
			int from, JSONObject row) {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (int i = from; i < columns.length; i++) {
			if (!row.has(columns[i])) {
				continue;
			}
			names.append(values.isEmpty() ? "" : ",").append(columns[i]);
			marks.append(values.isEmpty() ? "?" : ",?");
			Object value = row.opt(columns[i]);
			values.add(value == JSONObject.NULL ? null : value);
		}
		if (!values.isEmpty()) {
			db.execSQL("insert or replace into " + table + "(" + names
					+ ") values(" + marks + ")", values.toArray());
		}
	}
}
