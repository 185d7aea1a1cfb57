/*
 * Keeps per-conversation notification (isNotice) and pinned (isTop) states in the MsgState table
 * of CMMsg.db, with rows tied to a login user so each account on the device keeps its own states.
 * A conversation is keyed by groupId when one is set, otherwise by userName with flag 0.
 * saveMsgState first asks isExist_State_GroupId or isExist_State_UserName whether a row exists and
 * then updates or inserts. The read and delete methods take the login user from PushApplication's
 * saved user name, not from the caller. One connection, opened in the constructor, serves every
 * method until close().
 */
package com.mobile.liangfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.entity.RecentMsgItem;

import java.util.LinkedList;

/**
 * 用于存储消息是否免打扰与置顶的状态
 */
public class MsgStateDB {
	public static final String DATABASE_NAME = "CMMsg.db";

	private static final String TABLE_NAME = "MsgState";
	/**
	 * Opened once in the constructor and used by every query below, so no method may run after
	 * close().
	 */
	private SQLiteDatabase db;
	
	/**
	 * openOrCreateDatabase creates the file if it is missing, and CREATE IF NOT EXISTS leaves an
	 * existing table and its rows alone, so building several instances is harmless. The schema has
	 * no unique key on groupId, userName or loginUser, so one row per conversation is kept only by
	 * the existence checks in saveMsgState.
	 */
	public MsgStateDB(Context context) {
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,
				null);
		
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, userName TEXT, groupId TEXT, "
				+ "   flag INTEGER, loginUser TEXT , isTop INTEGER, isNotice INTEGER)");
	}

	/**
	 * 首先判断有没有存过，没有存，进行存；有存过，更新
	 * 
	 * @param msgStateItem
	 */
	public void saveMsgState(RecentMsgItem msgStateItem) {
		// A non-empty groupId always wins, whatever the flag. The userName path runs only when
		// groupId is null or "" and flag is 0. An item with neither, or with an empty groupId and
		// flag 1, is silently not stored.
		if (!TextUtils.isEmpty(msgStateItem.getGroupId())) {
			// 1.判断有没有存过
			if (isExist_State_GroupId(msgStateItem.getGroupId(), msgStateItem.getLoginUser())) {
				// 2.更新
				ContentValues values = new ContentValues();
				// The group update rewrites every column, including userName and flag. It applies
				// to all rows matching groupId and loginUser.
				values.put("groupId", msgStateItem.getGroupId());
				values.put("userName", msgStateItem.getUserName());
				values.put("flag", msgStateItem.getFlag());
				values.put("loginUser", msgStateItem.getLoginUser());
				values.put("isTop", msgStateItem.getIsTop());
				values.put("isNotice", msgStateItem.getIsNotice());

				db.update(TABLE_NAME, values, "groupId=? and loginUser = ?", new String[] {
						msgStateItem.getGroupId(), msgStateItem.getLoginUser() });
			} else {
				// 3.存
				db.execSQL(
						"insert into " + TABLE_NAME
								+ " (groupId, userName,  flag, loginUser, isTop, isNotice)  values( ?, ?, ?, ?, ?, ? )",
						new Object[] { msgStateItem.getGroupId(),
								msgStateItem.getUserName(),
								msgStateItem.getFlag(),
								msgStateItem.getLoginUser(),
								msgStateItem.getIsTop(),
								msgStateItem.getIsNotice()});
			}
		} else if (!TextUtils.isEmpty(msgStateItem.getUserName()) && msgStateItem.getFlag() == 0) {
			// One-to-one conversations are matched on userName plus loginUser. The same login user
			// can therefore hold separate state rows for different peers.
			if (isExist_State_UserName(msgStateItem.getUserName(), msgStateItem.getLoginUser())) {
				// 2.更新
				ContentValues values = new ContentValues();
				// Only flag and the two state columns change here. userName and loginUser are the
				// match key, and groupId keeps its stored value.
				values.put("flag", msgStateItem.getFlag());
				values.put("isTop", msgStateItem.getIsTop());
				values.put("isNotice", msgStateItem.getIsNotice());

				db.update(TABLE_NAME, values, "userName = ? and loginUser = ?",
						new String[] { msgStateItem.getUserName(), msgStateItem.getLoginUser() });
			} else {
				// 3.存
				db.execSQL("insert into " + TABLE_NAME
								+ " (userName, groupId,  flag, loginUser, isTop, isNotice )  values( ?, ?, ?, ?, ?, ? )",
						new Object[] { msgStateItem.getUserName(),
								msgStateItem.getGroupId(),
								msgStateItem.getFlag(),
								msgStateItem.getLoginUser(),
								msgStateItem.getIsTop(),
								msgStateItem.getIsNotice() });
			}
		}
	}

	public void saveStateIsTop() {

	}

	/**
	 * 得到列表数据, 只查自己的数据
	 * 
	 * @return
	 */
	public LinkedList<RecentMsgItem> getMsgStateList() {
		
		// Only rows stored under the currently saved login user are returned. Rows written for
		// other accounts stay in the table but are not listed.
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		LinkedList<RecentMsgItem> datas = new LinkedList<RecentMsgItem>();
		Cursor cursor = db.rawQuery(" SELECT * from " + TABLE_NAME + " where loginUser = ? ", new String[]{loginUser});
		while (cursor.moveToNext()) {
			// Rows whose flag is neither 1 nor 0 are skipped. Both branches build the same item
			// from the same columns, so group and user rows end up in one list in cursor order.
			int flag = cursor.getInt(cursor.getColumnIndex("flag"));
			if (flag == 1) {
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);			
				datas.add(itemState);
			} else if (flag == 0) {
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);			
				datas.add(itemState);
			}
		}
		cursor.close();
		return datas;
	}

	public LinkedList<RecentMsgItem> getMsgStateIsTop() {
		// This works like getMsgStateList but only returns pinned rows (isTop = 1) of the current
		// login user. It also skips any flag other than 0 or 1.
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		LinkedList<RecentMsgItem> datas = new LinkedList<RecentMsgItem>();
		Cursor cursor = db.rawQuery("SELECT * from " + TABLE_NAME
				+ " where isTop = 1 and loginUser = ? ", new String[]{loginUser});
		while (cursor.moveToNext()) {
			int flag = cursor.getInt(cursor.getColumnIndex("flag"));
			if (flag == 1) {
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);
				datas.add(itemState);
			} else if (flag == 0) {
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);
				datas.add(itemState);
			}
		}
		cursor.close();
		return datas;
	}

	/**
	 * 未屏蔽的消息
	 * 
	 * @return
	 */
	public LinkedList<RecentMsgItem> getMsgStateIsNotice() {
		
		// Only rows with isNotice = 1 are returned, meaning conversations whose notifications are
		// not blocked, for the current login user.
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		LinkedList<RecentMsgItem> datas = new LinkedList<RecentMsgItem>();
		Cursor cursor = db.rawQuery("SELECT * from " + TABLE_NAME
				+ " where isNotice = 1  and loginUser = ?",new String[]{loginUser});
		
		
		while (cursor.moveToNext()) {
			int flag = cursor.getInt(cursor.getColumnIndex("flag"));
			if (flag == 1) {
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);
				datas.add(itemState);
			} else if (flag == 0) {
				String loginUserTemp = cursor.getString(cursor.getColumnIndex("loginUser"));
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String userName = cursor.getString(cursor.getColumnIndex("userName"));
				int isTop = cursor.getInt(cursor.getColumnIndex("isTop"));
				int isNotice = cursor.getInt(cursor.getColumnIndex("isNotice"));
				RecentMsgItem itemState = new RecentMsgItem(userName, groupId, flag, loginUserTemp, isTop, isNotice);
				datas.add(itemState);
			}
		}
		cursor.close();
		return datas;
	}

	/**
	 * 取得单个消息的状态
	 * @param id flag为1时是群组id, flag为0时是用户名
	 * @param flag
	 * @return 需要加空值判断
	 */
	public RecentMsgItem getStateItem(String id, int flag) {
		// The id is read as a groupId when flag is 1 and as a userName when flag is 0. The result
		// is null when no matching row exists. For any other flag the empty item built on the next
		// line comes back unchanged, so callers still need a null check and a check for that case.
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		RecentMsgItem item = new RecentMsgItem();
		if (flag == 1) {
			if (isExist_State_GroupId(id, loginUser)) {
				// This runs after the existence check as a second query. If several rows match,
				// moveToFirst reads only the first one.
				Cursor cursor = db.rawQuery("SELECT * from " + TABLE_NAME
						+ " where groupId = ?  and loginUser = ?",
						new String[]{id, loginUser});
				if (cursor.moveToFirst()) {
					item.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					item.setGroupId(cursor.getString(cursor
							.getColumnIndex("groupId")));			
					item.setLoginUser(cursor.getString(cursor.getColumnIndex("loginUser")));
					item.setFlag(cursor.getInt(cursor
							.getColumnIndex("flag")));
					item.setIsTop(cursor.getInt(cursor
							.getColumnIndex("isTop")));
					item.setIsNotice(cursor.getInt(cursor
							.getColumnIndex("isNotice")));
				} else {
					// This covers a row that disappears between the existence check and this
					// query.
					item = null;
				}
				cursor.close();
			} else {
				item = null;
			}
		} else if (flag == 0) {
			if (isExist_State_UserName(id, loginUser)) {
				Cursor cursor = db.rawQuery("SELECT * from " + TABLE_NAME
						+ " where userName = ?  and loginUser = ?",
						new String[]{id, loginUser});
				if (cursor.moveToFirst()) {
					item.setUserName(cursor.getString(cursor
							.getColumnIndex("userName")));
					item.setGroupId(cursor.getString(cursor
							.getColumnIndex("groupId")));
					item.setLoginUser(cursor.getString(cursor.getColumnIndex("loginUser")));
					item.setFlag(cursor.getInt(cursor
							.getColumnIndex("flag")));
					item.setIsTop(cursor.getInt(cursor
							.getColumnIndex("isTop")));
					item.setIsNotice(cursor.getInt(cursor
							.getColumnIndex("isNotice")));
				} else {
					item = null;
				}
				cursor.close();
			} else {
				item = null;
			}
		}
		return item;
	}

	/**
	 * 点对点
	 * 
	 * @param userName 唯一标识
	 */
	public void delMsgState_UserName(String userName) {
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		// Any row whose userName matches is deleted. Group rows also store a userName, so a group
		// row with this userName under the same login user is removed too.
		db.delete(TABLE_NAME, "userName= ? AND loginUser = ?", new String[]{userName, loginUser});
	}

	/**
	 * @param groupId 群组唯一标识
	 */
	public void delMsgState_groupId(String groupId) {
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		// Removes the state rows of this group for the current login user only.
		db.delete(TABLE_NAME, "groupId=? and loginUser = ? ", new String[]{groupId, loginUser});
	}
   
	/**
	 * 判断指定用户的状态在表中是否存在
	 * 
	 * @param userName
	 * @return
	 */
	public boolean isExist_State_UserName(String userName, String loginUser) {
		// moveToFirst is true when at least one row matches, so duplicates still count as
		// existing. The login user is passed in by the caller here, unlike the read methods.
		Cursor c = db.rawQuery("SELECT * FROM MsgState WHERE userName = ? AND loginUser = ? ",
				new String[] { userName, loginUser });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * This is the group counterpart of isExist_State_UserName and is used by saveMsgState and
	 * getStateItem.
	 */
	public boolean isExist_State_GroupId(String groupId, String loginUser) {
		Cursor c = db.rawQuery("SELECT * FROM MsgState WHERE groupId = ? and loginUser = ? ",
				new String[] { groupId, loginUser });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * The null check only guards a missing connection. Calling any query method after this will
	 * fail on the closed database.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
	}

}
