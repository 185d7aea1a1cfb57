/*
 * Stores the recent-conversation list in the recentMsg table of CMMsg.db and reads it back for the
 * current login user. The constructor opens the database, creates the table if it is missing and
 * adds the isTop and isNotice columns, so it must run before any other method. saveRecent then
 * inserts a new row or updates the matching one, the update methods change single columns, and
 * getRecentList returns the current user's rows with pinned ones first. Several methods read the
 * current login user from PushApplication's stored user name, while saveRecent and
 * delRecent_UserName take it from their arguments. All methods share the one db handle, which
 * close() releases.
 */
package com.mobile.liangfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.entity.RecentMsgItem;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Keeps one row per recent conversation. Group rows are found by groupId, and one-to-one rows by
 * userName, each saved and listed under its loginUser. Each instance holds its own open connection
 * until close() is called.
 */
public class RecentGroupDB 
{
	/**
	 * Passed straight to openOrCreateDatabase, so every instance opens the same database file.
	 */
	public static final String DATABASE_NAME = "CMMsg.db";
	private static final String TABLE_NAME = "recentMsg";
	private SQLiteDatabase db;
	/**
	 * Schema version written after the isTop and isNotice columns are added; a stored version that
	 * differs from it makes the constructor run the ALTER statements.
	 */
	private int newVersion = 2 ;

	public RecentGroupDB(Context context)
	{
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets every construction run this statement; the table is created without
		// isTop and isNotice, which the version check below adds.
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "userName TEXT,"
				+ "nick TEXT,"
				+ "groupId TEXT,"
				+ "groupName TEXT,"
				+ "headImg TEXT,"
				+ "newsfrom TEXT,"
				+ "message TEXT,"
				+ "newNum TEXT,"
				+ "time TEXT,"
				+ "flag INTEGER,"
				+ "loginUser TEXT"
				+ " )");
		
		// 版本不一致时补充置顶和提醒字段
		int version = db.getVersion();
		// A newly created database reports version 0, so on the first open both columns are added
		// and the version is set to 2; later opens read 2 and skip the ALTER statements. Any other
		// stored value, for example 1, also runs them.
		if(version != newVersion){
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD "
			+ " isTop INTEGER default 0;");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD "
			+ " isNotice INTEGER default 1;");
		}
		// Written after the ALTER statements, so the next open finds 2 and does not add the
		// columns again.
		db.setVersion(newVersion);
	}

	/**
	 * 保存消息记录
	 */
	public void saveRecent(RecentMsgItem recentMsg)
	{
		// A non-empty groupId sends the item to the group branch whatever its flag; otherwise only
		// a one-to-one item is saved.
		if(!TextUtils.isEmpty(recentMsg.getGroupId())){
			//如果列表中存在，则更新消息内容
			if(isExist_GroupId(recentMsg.getGroupId(), recentMsg.getLoginUser())){
				// Every column is rewritten, including groupId and loginUser, which get the same
				// values used to match the row.
				ContentValues values = new ContentValues();			
				values.put("groupName", recentMsg.getGroupName());
				values.put("groupId", recentMsg.getGroupId());
				values.put("userName", recentMsg.getUserName());
				values.put("nick", recentMsg.getNick());
				values.put("newsfrom", recentMsg.getNewsfrom());
				values.put("headImg", recentMsg.getHeadImg());
				values.put("time", recentMsg.getTime());
				values.put("newNum", recentMsg.getNewNum());
				values.put("message", recentMsg.getMessage());
				values.put("flag", recentMsg.getFlag());
				values.put("loginUser", recentMsg.getLoginUser());
				values.put("isTop", recentMsg.getIsTop());
				values.put("isNotice", recentMsg.getIsNotice());
				// Matches groupId under this loginUser only, so other accounts' rows of the group stay.
				db.update(TABLE_NAME, values, "groupId=? and loginUser = ?", new String[] { recentMsg.getGroupId(), recentMsg.getLoginUser() });
			}
			else{
				// The column list and the argument array are in the same order; changing one means
				// changing the other.
				db.execSQL("insert into "
					+ TABLE_NAME
					+ " (groupId, groupName, userName, nick, newsfrom, headImg, message, time, newNum,  flag, loginUser, isTop, isNotice) "
					+ " values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[]
							{
						recentMsg.getGroupId(),
						recentMsg.getGroupName(),
						recentMsg.getUserName(),
						recentMsg.getNick(),
						recentMsg.getNewsfrom(),
						recentMsg.getHeadImg(),
						recentMsg.getMessage(),
						recentMsg.getTime(),
						recentMsg.getNewNum(),
						recentMsg.getFlag(),
						recentMsg.getLoginUser(),
						recentMsg.getIsTop(),
						recentMsg.getIsNotice()
					});
			}
		}else{
			// An item with no groupId is stored only when it has a userName and flag 0; for
			// example, an empty groupId with flag 1 is dropped without any write.
			if(!TextUtils.isEmpty(recentMsg.getUserName()) && recentMsg.getFlag() == 0){
				//如果列表中存在，则更新消息内容
				if(isExist_UserName(recentMsg.getUserName(), recentMsg.getLoginUser())){
					// userName, groupId, groupName and loginUser keep their stored values; only
					// the display fields, the counter, flag and the two settings change.
					ContentValues values = new ContentValues();
					values.put("nick", recentMsg.getNick());
					values.put("newsfrom", recentMsg.getNewsfrom());
					values.put("headImg", recentMsg.getHeadImg());
					values.put("time", recentMsg.getTime());
					values.put("newNum", recentMsg.getNewNum());
					values.put("message", recentMsg.getMessage());
					values.put("flag", recentMsg.getFlag());
					values.put("isTop", recentMsg.getIsTop());
					values.put("isNotice", recentMsg.getIsNotice());
					// Like the existence check, matches userName under this loginUser only.
					db.update(TABLE_NAME, values, "userName=? and loginUser = ?", new String[] { recentMsg.getUserName(), recentMsg.getLoginUser() });
				}
				else{//如果列表中不存在，则添加一下
					db.execSQL("insert into "
						+ TABLE_NAME
						+ " (userName, nick, groupId, groupName, newsfrom, headImg, time, newNum, message, flag, loginUser, isTop, isNotice ) "
						+ " values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]
								{
							recentMsg.getUserName(),
							recentMsg.getNick(),
							recentMsg.getGroupId(),
							recentMsg.getGroupName(),
							recentMsg.getNewsfrom(),
							recentMsg.getHeadImg(),
							recentMsg.getTime(),
							recentMsg.getNewNum(),
							recentMsg.getMessage(),
							recentMsg.getFlag(),
							recentMsg.getLoginUser(),
							recentMsg.getIsTop(),
							recentMsg.getIsNotice()
						});
				}
			}
		}
	}
	
	
	/**
	 * 更新置顶消息标志
	 * @param isTop
	 * @param id
	 * @param flag
	 */
	public void updateRecentIsTop(int isTop , String id , int flag){
		// The login user is read here rather than passed in by the caller.
		String username = PushApplication.getInstance().getSpUtil().getUserName();
		// flag decides how id is read: 0 means id is a userName, and any other value means it is a
		// groupId.
		if(flag == 0){
			//如果列表中存在，则更新置顶标志
			if(isExist_UserName(id, username)){
				ContentValues values = new ContentValues();

				values.put("isTop", isTop);
				db.update(TABLE_NAME, values, "userName=? and loginUser = ?", new String[] { id,username });
			}
		}else{
			//如果列表中存在，则更新置顶标志
			if(isExist_GroupId(id)){
				// The existence check above matches groupId alone, while this update also requires
				// the current login user, so it changes only that user's row of the group.
				ContentValues values = new ContentValues();
				values.put("isTop", isTop);
				db.update(TABLE_NAME, values, "groupId=? and loginUser = ?", new String[] { id,username });
			}
		}
	}
	
	/**
	 * 更新群组名称
	 * @param groupId
	 * @param groupName
	 */
	public void updateGroupName(String groupId, String groupName){
		//如果recentList列表中存在，则更新群组名称
		if(isExist_GroupId(groupId)){
			ContentValues values = new ContentValues();
			values.put("groupName", groupName);
			// Renames the group in every row with this groupId, under any login user.
			db.update(TABLE_NAME, values, "groupId = ? ", new String[] {groupId});
		}
	}
	
	/**
	 * 获得群组名称
	 * @param groupId
	 */
	public String getGroupName(String groupId){
		// Stays the empty string, and is returned as such, when no row has this groupId.
		String groupName = "";
		if(isExist_GroupId(groupId)){
			// Not limited to one loginUser; when several rows share the groupId, the first row the
			// cursor returns supplies the name.
			Cursor c = db.rawQuery("SELECT groupName FROM recentMsg WHERE groupId = ?  ", new String[] {groupId});
			if (c.moveToFirst()){
				groupName = c.getString(c.getColumnIndex("groupName"));
			}
			c.close();
		}
		return groupName;
	}
	
	/**
	 * 更新用户昵称
	 */
	public void updateUserNick(String username, String nick)
	{
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		//如果列表中存在，则更新昵称
		if(isExist_UserName(username, loginUser)){
			ContentValues values = new ContentValues();
			values.put("nick", nick);
			// The existence check uses the current login user, but this update matches userName
			// alone, so the nick changes in that contact's rows under every login user.
			db.update(TABLE_NAME, values, "userName = ? ", new String[] {username});
		}
	}
	
	/**
	 * 获得消息recentList列表的明细
	 */
	public LinkedList<RecentMsgItem> getRecentList()
	{
		// list1 collects pinned rows (isTop 1) and list2 unpinned rows (isTop 0); a row with any
		// other isTop value goes into neither list and is left out of the result.
		LinkedList<RecentMsgItem> list = new LinkedList<RecentMsgItem>();
		LinkedList<RecentMsgItem> list1 = new LinkedList<RecentMsgItem>();
		LinkedList<RecentMsgItem> list2 = new LinkedList<RecentMsgItem>();

		// Group rows (flag 1) and one-to-one rows (flag 0) are kept only for the current user, and
		// rows with any other flag are skipped.
		Cursor c = db.rawQuery("SELECT * from " + TABLE_NAME, null);

		while (c.moveToNext()) {
			int flag = c.getInt(c.getColumnIndex("flag"));
			if(flag == 1 && TextUtils.equals(c.getString(c.getColumnIndex("loginUser")),
					PushApplication.getInstance().getSpUtil().getUserName())){
				String groupId = c.getString(c.getColumnIndex("groupId"));
				String groupName = c.getString(c.getColumnIndex("groupName"));
				String userName = c.getString(c.getColumnIndex("userName"));
				String nick = c.getString(c.getColumnIndex("nick"));
				String newsfrom = c.getString(c.getColumnIndex("newsfrom"));
				String headImg = c.getString(c.getColumnIndex("headImg"));
				// time is declared TEXT but read as a long, relying on SQLite converting the
				// stored digits to a number.
				long time = c.getLong(c.getColumnIndex("time"));
				int newNum = c.getInt(c.getColumnIndex("newNum"));
				String message = c.getString(c.getColumnIndex("message"));
				String loginUser = c.getString(c.getColumnIndex("loginUser"));
				int isTop = c.getInt(c.getColumnIndex("isTop"));
				int isNotice = c.getInt(c.getColumnIndex("isNotice"));
				if(isTop == 1){
					RecentMsgItem recent = new RecentMsgItem(userName,nick,groupId,groupName, headImg,newsfrom, message, newNum,time,flag,loginUser, isTop , isNotice);
					list1.add(recent);
				}else if(isTop == 0){
					RecentMsgItem recent = new RecentMsgItem(userName,nick,groupId,groupName, headImg,newsfrom, message, newNum,time,flag,loginUser, isTop , isNotice);
					list2.add(recent);
				}
			}else if(flag == 0){
				String loginUser = c.getString(c.getColumnIndex("loginUser"));
				String username = PushApplication.getInstance().getSpUtil().getUserName();
				//筛选出当前用户的聊天记录
				if(loginUser.equals(username)){
					String groupId = c.getString(c.getColumnIndex("groupId"));
					String groupName = c.getString(c.getColumnIndex("groupName"));
					String userName = c.getString(c.getColumnIndex("userName"));
					String nick = c.getString(c.getColumnIndex("nick"));
					String newsfrom = c.getString(c.getColumnIndex("newsfrom"));
					String headImg = c.getString(c.getColumnIndex("headImg"));
					long time = c.getLong(c.getColumnIndex("time"));
					int newNum = c.getInt(c.getColumnIndex("newNum"));
					String message = c.getString(c.getColumnIndex("message"));
					int isTop = c.getInt(c.getColumnIndex("isTop"));
					int isNotice = c.getInt(c.getColumnIndex("isNotice"));
					if(isTop == 1){
						RecentMsgItem recent = new RecentMsgItem(userName,nick,groupId,groupName, headImg,newsfrom, message, newNum,time,flag,loginUser, isTop , isNotice);
						list1.add(recent);
					}else if(isTop == 0){
						RecentMsgItem recent = new RecentMsgItem(userName,nick,groupId,groupName, headImg,newsfrom, message, newNum,time,flag,loginUser, isTop , isNotice);
						list2.add(recent);
					}
				}
			}
		}
		c.close();
		// Each half is ordered by RecentMsgItem's own comparison, and then the pinned rows are
		// placed before the unpinned ones; for example, rows with isTop 1, 0, 1 give the two
		// pinned rows in sorted order, followed by the single unpinned row.
		Collections.sort(list1);
		Collections.sort(list2);
		
		list.addAll(list1);
		list.addAll(list2);
		return list;
	}

	/**
	 * 删除消息
	 * @param userName
	 * @param loginUser
	 */
	public void delRecent_UserName(String userName , String loginUser)
	{
		// There is no flag check, so any row, group or one-to-one, whose userName and loginUser
		// both match is removed.
		db.delete(TABLE_NAME, "userName= ? AND loginUser = ?", new String[] { userName,loginUser });
	}
	
	/**
	 * 删除消息
	 * @param groupId
	 */
	public void delRecent_groupId(String groupId)
	{
		String loginUser = PushApplication.getInstance().getSpUtil().getUserName();
		// Scoped to the current login user, unlike isExist_GroupId(groupId) and updateGroupName.
		db.delete(TABLE_NAME, "groupId=? AND loginUser = ? ", new String[] { groupId,loginUser });
	}
	
	/**
	 * 查询消息是否存在
	 * @param userName
	 * @param loginUser
	 * @return
	 */
	private boolean isExist_UserName(String userName, String loginUser)
	{
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE userName = ? AND loginUser = ? ", new String[] { userName,loginUser });
		// moveToFirst is true only when the query returned at least one row, which makes this an
		// existence test; the cursor is closed before the result is returned.
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
	/**
	 * 查询消息是否存在
	 * @param groupId
	 * @return
	 */
	private boolean isExist_GroupId(String groupId)
	{
		// Matches groupId under any login user; updateRecentIsTop, updateGroupName and
		// getGroupName use this form.
		Cursor c = db.rawQuery("SELECT * FROM recentMsg WHERE groupId = ?", new String[] { groupId });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	private boolean isExist_GroupId(String groupId, String loginUser)
	{
		// True when at least one row matches this group and login user.
		Cursor c = db.rawQuery("SELECT * FROM recentMsg WHERE groupId = ? AND loginUser = ?", new String[] { groupId, loginUser });
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
	
	/**
	 * 关闭数据库
	 */
	public void close()
	{
		// Only the connection is released; using this instance afterwards means using a closed
		// SQLiteDatabase, which throws IllegalStateException.
		if (db != null)
		{
			db.close();
		}
	}
}
