/*
 * Keeps one row per group id and login user in the groupsInfo table of CMMsg.db. The constructor
 * opens the file and creates the table if it is missing, so it works on a fresh install.
 * saveGroupsInfo writes with update-then-insert, and getGroupsItem reads back using the login user
 * from preferences.
 */
package com.mobile.liangfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.entity.Groups;

/**
 * 群组列表（群号、群名），按登录用户保存。
 * 与 RecentGroupDB、MsgStateDB 共用 CMMsg.db，直接打开文件，不改动数据库版本号
 * （版本号由 RecentGroupDB 管理）。
 */
public class GroupsDB {
	public static final String DATABASE_NAME = "CMMsg.db";
	private static final String TABLE_NAME = "groupsInfo";
	private SQLiteDatabase db;

	public GroupsDB(Context context) {
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT, groupName TEXT,"
				+ " demo1 TEXT, demo2 TEXT, loginUser TEXT)");
	}

	/**
	 * 保存群组信息：已存在（同一登录用户下的同一群号）则更新，否则插入
	 */
	public void saveGroupsInfo(Groups groups) {
		ContentValues values = new ContentValues();
		values.put("groupId", groups.getGroupId());
		values.put("groupName", groups.getGroupName());
		values.put("demo1", groups.getDemo1());
		values.put("demo2", groups.getDemo2());
		values.put("loginUser", groups.getLoginUser());
		// The update runs first, and rows counts the matches for this group and user, e.g. 1 for a
		// known group. Insert runs only when rows is 0, so this method never adds a second row for
		// the same pair.
		int rows = db.update(TABLE_NAME, values, "groupId = ? and loginUser = ?",
				new String[] { groups.getGroupId(), groups.getLoginUser() });
		if (rows == 0) {
			db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * 取当前登录用户的一个群组
	 * @return 不存在时返回空的Groups对象（字段为null），不返回null
	 */
	public Groups getGroupsItem(String groupId) {
		// The caller cannot choose the user: the current login name from preferences scopes the
		// lookup, so a group saved under another user is not found.
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		Groups groups = new Groups();
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE groupId = ? AND loginUser = ?",
				new String[] { groupId, loginUser });
		// Only the first match is read, which is the only one when saveGroupsInfo is the writer.
		if (c.moveToFirst()) {
			groups.setGroupId(c.getString(c.getColumnIndex("groupId")));
			groups.setGroupName(c.getString(c.getColumnIndex("groupName")));
			groups.setDemo1(c.getString(c.getColumnIndex("demo1")));
			groups.setDemo2(c.getString(c.getColumnIndex("demo2")));
			groups.setLoginUser(c.getString(c.getColumnIndex("loginUser")));
		}
		c.close();
		return groups;
	}
}
