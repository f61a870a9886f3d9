/*
 * Reads group records from the eva_group table of a shared SQLite database and turns each row into
 * a Group, with lookups by id, all rows, top-level rows (parent_id 0), children of a given parent,
 * a count of content rows under a parent's children, and steps up or down the parent_id links.
 * Every query method is synchronized on this instance. Each one asks the helper for a readable
 * database, runs its query, and closes the cursor and then the database in a finally block.
 * Exceptions are caught and printed, so callers get whatever default or partial result was built
 * before the failure instead of an exception.
 */
package com.zalsatia.evaluation.dao.db.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsatia.evaluation.dao.db.DTSQLiteOpenHelperPublic;
import com.zalsatia.evaluation.dao.db.GroupDao;
import com.zalsatia.evaluation.entity.Group;
import com.zalsatia.evaluation.utils.DTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <ul>
 * 基于SQLite的用于Group对象操作的DAO实现类
 * </ul>
 *
 */
public class GroupDaoImpl implements GroupDao {
	/**
	 * 数据库操作帮助类
	 */
	private volatile DTSQLiteOpenHelperPublic dbHelper;

	/**
	 * Gets the helper through its getInstance factory for the public_database.db file. No database
	 * handle is kept between calls; every method fetches the database from this helper again.
	 */
	public GroupDaoImpl(Context context) {
		dbHelper = DTSQLiteOpenHelperPublic.getInstance(context,"public_database.db");
	}

	/**
	 * Returns null when no row has this group_id or when the query fails. If several rows match,
	 * each one overwrites group, so the last row the cursor returns wins.
	 */
	@Override
	synchronized public Group findGroupById(Integer gid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		Group group = null;
		try {
			// The id is bound as a string argument rather than concatenated into the SQL. A null
			// Integer becomes the text "null" through String.valueOf(Object).
			cursor = db.rawQuery("select * from eva_group where group_id = ?;", new String[] { String.valueOf(gid) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String en_name = cursor.getString(cursor.getColumnIndex("en_name"));
					int parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					int flag = cursor.getInt(cursor.getColumnIndex("flag"));
					int avg = cursor.getInt(cursor.getColumnIndex("avg"));
					int level = cursor.getInt(cursor.getColumnIndex("level"));
					long updated = cursor.getLong(cursor.getColumnIndex("updated"));
					String act_type = cursor.getString(cursor.getColumnIndex("act_type"));
					Long member = cursor.getLong(cursor.getColumnIndex("member"));
					group = new Group();
					group.setGroupId(groupId);
					group.setName(name);
					group.setEnName(en_name);
					group.setParentId(parent_id);
					group.setDefine(define);
					group.setFlag(flag);
					group.setAvg(avg);
					group.setLevel(level);
					group.setUpdated(updated);
					group.setActType(act_type);
					group.setMember(member);
					// Logs every mapped row at debug level before the method returns.
					DTLogger.d(group.toString());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed before the database it reads from, and each close is skipped if
			// already done, so the finally block also runs cleanly after an early exception.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return group;
	}

	/**
	 * The query has no ORDER BY, so the list order is whatever SQLite returns. Rows mapped before
	 * an exception stay in the returned list.
	 */
	synchronized public List<Group> findAllGroup() {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from eva_group;", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String en_name = cursor.getString(cursor.getColumnIndex("en_name"));
					int parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					int flag = cursor.getInt(cursor.getColumnIndex("flag"));
					int avg = cursor.getInt(cursor.getColumnIndex("avg"));
					int level = cursor.getInt(cursor.getColumnIndex("level"));
					long updated = cursor.getLong(cursor.getColumnIndex("updated"));
					String act_type = cursor.getString(cursor.getColumnIndex("act_type"));
					Long member = cursor.getLong(cursor.getColumnIndex("member"));
					Group group = new Group();
					group.setGroupId(groupId);
					group.setName(name);
					group.setEnName(en_name);
					group.setParentId(parent_id);
					group.setDefine(define);
					group.setFlag(flag);
					group.setAvg(avg);
					group.setLevel(level);
					group.setUpdated(updated);
					group.setActType(act_type);
					group.setMember(member);
					DTLogger.d(group.toString());
					groups.add(group);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return groups;
	}

	/**
	 * Top-level groups are the rows whose parent_id is 0. This is the only finder that also marks
	 * each result with type 0.
	 */
	synchronized public List<Group> findGroup1Level() {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Spins without sleeping while either lock check reports the database locked. The query
		// starts only once both checks return false.
		while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
			// busy-wait until the database is no longer locked
		}

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from eva_group where parent_id = 0;", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String en_name = cursor.getString(cursor.getColumnIndex("en_name"));
					int parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					int flag = cursor.getInt(cursor.getColumnIndex("flag"));
					int avg = cursor.getInt(cursor.getColumnIndex("avg"));
					int level = cursor.getInt(cursor.getColumnIndex("level"));
					long updated = cursor.getLong(cursor.getColumnIndex("updated"));
					String act_type = cursor.getString(cursor.getColumnIndex("act_type"));
					Long member = cursor.getLong(cursor.getColumnIndex("member"));
					Group group = new Group();
					group.setGroupId(groupId);
					group.setName(name);
					group.setEnName(en_name);
					group.setParentId(parent_id);
					group.setDefine(define);
					group.setFlag(flag);
					group.setAvg(avg);
					group.setLevel(level);
					group.setUpdated(updated);
					group.setActType(act_type);
					group.setMember(member);
					// Other finders leave type at whatever value a new Group starts with, so
					// callers can tell results from this method apart by type 0.
					group.setType(0);
					groups.add(group);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return groups;
	}

	/**
	 * Returns the direct children of groupId, sorted by ascending group_id. Passing 0 yields the
	 * same rows as findGroup1Level, but without type set.
	 */
	synchronized public List<Group> findGroup2Level1(Integer groupId) {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Same spin-wait as in findGroup1Level, run before the child query is issued.
		while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
			// busy-wait until the database is no longer locked
		}

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from eva_group where parent_id = ? order by group_id ASC;", new String[] { String.valueOf(groupId) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String en_name = cursor.getString(cursor.getColumnIndex("en_name"));
					int parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					int flag = cursor.getInt(cursor.getColumnIndex("flag"));
					int avg = cursor.getInt(cursor.getColumnIndex("avg"));
					int level = cursor.getInt(cursor.getColumnIndex("level"));
					long updated = cursor.getLong(cursor.getColumnIndex("updated"));
					String act_type = cursor.getString(cursor.getColumnIndex("act_type"));
					Long member = cursor.getLong(cursor.getColumnIndex("member"));
					Group group = new Group();
					group.setGroupId(group_id);
					group.setName(name);
					group.setEnName(en_name);
					group.setParentId(parent_id);
					group.setDefine(define);
					group.setFlag(flag);
					group.setAvg(avg);
					group.setLevel(level);
					group.setUpdated(updated);
					group.setActType(act_type);
					group.setMember(member);
					groups.add(group);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return groups;
	}

	/**
	 * Runs the same child query as findGroup2Level1 but without waiting on the database locks
	 * first. It returns an empty list when group2Id has no children.
	 */
	synchronized public List<Group> findGroup3Level2(Integer group2Id) {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from eva_group where parent_id = ? order by group_id ASC;",
					new String[] { String.valueOf(group2Id) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String en_name = cursor.getString(cursor.getColumnIndex("en_name"));
					int parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
					String define = cursor.getString(cursor.getColumnIndex("define"));
					int flag = cursor.getInt(cursor.getColumnIndex("flag"));
					int avg = cursor.getInt(cursor.getColumnIndex("avg"));
					int level = cursor.getInt(cursor.getColumnIndex("level"));
					long updated = cursor.getLong(cursor.getColumnIndex("updated"));
					String act_type = cursor.getString(cursor.getColumnIndex("act_type"));
					Long member = cursor.getLong(cursor.getColumnIndex("member"));
					Group group = new Group();
					group.setGroupId(group_id);
					group.setName(name);
					group.setEnName(en_name);
					group.setParentId(parent_id);
					group.setDefine(define);
					group.setFlag(flag);
					group.setAvg(avg);
					group.setLevel(level);
					group.setUpdated(updated);
					group.setActType(act_type);
					group.setMember(member);
					groups.add(group);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return groups;
	}

	/**
	 * Sums content rows over the direct children of group2Id only, not deeper descendants.
	 * Example: children 11 and 12 with 3 and 2 content rows give 5. With no children, or on
	 * failure before any count, the result is 0.
	 */
	synchronized public int countGroup2LevelById(final Integer group2Id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursorContent = null;
		Cursor cursorGroup = null;
		int counts = 0;
		try {
			cursorGroup = db.rawQuery("select group_id from eva_group where parent_id = ?;",
					new String[] { String.valueOf(group2Id) });
			if (cursorGroup != null && cursorGroup.moveToFirst()) {
				do {
					int group_id = cursorGroup.getInt(cursorGroup.getColumnIndex("group_id"));
					// A fresh content cursor is opened for each child and closed right after
					// counting, so at most one is open at a time. The finally block closes the
					// last one if an exception interrupts the loop.
					cursorContent = db.rawQuery("select content_id from content where group_id = ?;",
							new String[] { String.valueOf(group_id) });
					if (cursorContent != null) {
						// getCount returns the number of rows in the content result, so only the
						// row count is used and content_id is never read.
						int count = cursorContent.getCount();
						counts += count;
						cursorContent.close();
					}
				} while (cursorGroup.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorContent != null && !cursorContent.isClosed()) {
				cursorContent.close();
			}
			if (cursorGroup != null && !cursorGroup.isClosed()) {
				cursorGroup.close();
			}
			if (db != null && db.isOpen())
				db.close();
		}
		return counts;
	}

	/**
	 * Collects the ids of the direct children of groupId in cursor order, since there is no ORDER
	 * BY.
	 */
	synchronized public int[] findNextGroupIdById(Integer groupId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		int[] gIds = null;
		Vector<Integer> groupIds = new Vector<Integer>();
		try {
			cursor = db.rawQuery("select group_id from eva_group where parent_id = ?;",
					new String[] { String.valueOf(groupId) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
					groupIds.addElement(group_id);
				} while (cursor.moveToNext());
			}
			// The array is sized from the collected ids, so a group with no children gives an
			// empty array. Null is returned only if an exception occurs before this line.
			gIds = new int[groupIds.size()];
			for (int i = 0; i < groupIds.size(); i++) {
				gIds[i] = groupIds.get(i).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return gIds;
	}

	/**
	 * Returns the parent_id of groupId, or 0 when no row matches or the query fails. That 0 is the
	 * same value a top-level group holds, so callers cannot tell a missing group from a root one.
	 */
	synchronized public int findPrevGroupIdById(Integer groupId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		int parent_id = 0;
		try {
			cursor = db.rawQuery("select parent_id from eva_group where group_id = ?;",
					new String[] { String.valueOf(groupId) });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// If duplicate group_id rows exist, each pass overwrites parent_id and the
					// last row read decides the result.
					parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return parent_id;
	}

}
