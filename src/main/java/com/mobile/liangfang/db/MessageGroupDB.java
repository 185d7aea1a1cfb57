/*
 * Stores chat messages in the CMMsg table of CMMsg.db, one row per message. Each row is tagged
 * with a conversation id, a chat type (0 single, 1 group) and the login user. saveCMMsg copies
 * every MsgApi field into a row, query pages back the newest rows as MsgApi objects, and the
 * unread helpers count and clear rows whose CMMsg_READ is 1. Every method filters on the login
 * user, so accounts sharing a device see only their own rows. Reads take the user as a parameter,
 * while writes, counts and deletes take it from preferences.
 */
package com.mobile.liangfang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.server.MsgApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会话消息记录（单聊和群聊）。每条消息记在一个会话下：单聊为对方用户名，群聊为群号，
 * 并按登录用户区分。CMMsg_READ 为 1 表示未读。
 * 与 RecentGroupDB 共用 CMMsg.db：这里直接打开文件，不读不写版本号，
 * RecentGroupDB 补字段的 ALTER 因此不会被重复执行。
 */
public class MessageGroupDB {
	public static final String DATABASE_NAME = "CMMsg.db";
	private static final String TABLE_NAME = "CMMsg";
	/** 每页条数，ChatActivity 每下拉一次多取一页 */
	private static final int PAGE_SIZE = 10;
	private SQLiteDatabase db;

	public MessageGroupDB(Context context) {
		// Opens the file directly and creates the table if it is missing, so this class works even
		// before any other class has touched CMMsg.db.
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, convId TEXT, loginUser TEXT,"
				+ " CMMsg_CONTENT TEXT, CMMsg_PACKET_ID TEXT, CMMsg_CONTENT_TYPE INTEGER,"
				+ " CMMsg_CHAT_TYPE INTEGER, CMMsg_CONVERSATION_ID INTEGER, CMMsg_GROUP_ID TEXT,"
				+ " CMMsg_READ INTEGER, CMMsg_SEND_RECV INTEGER, CMMsg_FROM TEXT, CMMsg_TO TEXT,"
				+ " CMMsg_STATUS INTEGER, CMMsg_TIME INTEGER, CMMsg_DURATION INTEGER,"
				+ " CMMsg_FILENAME TEXT, CMMsg_ORIGINAL_URI TEXT, CMMsg_MIDDLE_URI TEXT,"
				+ " CMMsg_SMALL_URI TEXT, CMMsg_Nick TEXT)");
	}

	/**
	 * Read on every call, so a change of login user takes effect without rebuilding this object.
	 */
	private String loginUser() {
		return PushApplication.getInstance().getSpUtil().getUserName();
	}

	/**
	 * 保存一条消息
	 * @param msg 消息
	 * @param convId 会话标识：单聊为对方用户名，群聊为群号
	 */
	public void saveCMMsg(MsgApi msg, String convId) {
		ContentValues values = new ContentValues();
		// convId is passed separately from the message, and all queries filter on it. The stored
		// chat type comes from the message itself, so the two must agree for getCMMsg or
		// getGroupCMMsg to find the row.
		values.put("convId", convId);
		values.put("loginUser", loginUser());
		values.put("CMMsg_CONTENT", msg.getCMMsg_CONTENT());
		values.put("CMMsg_PACKET_ID", msg.getCMMsg_PACKET_ID());
		values.put("CMMsg_CONTENT_TYPE", msg.getCMMsg_CONTENT_TYPE());
		values.put("CMMsg_CHAT_TYPE", msg.getCMMsg_CHAT_TYPE());
		values.put("CMMsg_CONVERSATION_ID", msg.getCMMsg_CONVERSATION_ID());
		values.put("CMMsg_GROUP_ID", msg.getCMMsg_GROUP_ID());
		values.put("CMMsg_READ", msg.getCMMsg_READ());
		values.put("CMMsg_SEND_RECV", msg.getCMMsg_SEND_RECV());
		values.put("CMMsg_FROM", msg.getCMMsg_FROM());
		values.put("CMMsg_TO", msg.getCMMsg_TO());
		values.put("CMMsg_STATUS", msg.getCMMsg_STATUS());
		values.put("CMMsg_TIME", msg.getCMMsg_TIME());
		values.put("CMMsg_DURATION", msg.getCMMsg_DURATION());
		values.put("CMMsg_FILENAME", msg.getCMMsg_FILENAME());
		values.put("CMMsg_ORIGINAL_URI", msg.getCMMsg_ORIGINAL_URI());
		values.put("CMMsg_MIDDLE_URI", msg.getCMMsg_MIDDLE_URI());
		values.put("CMMsg_SMALL_URI", msg.getCMMsg_SMALL_URI());
		values.put("CMMsg_Nick", msg.getCMMsg_Nick());
		// Always inserts, so saving the same packet twice stores two rows.
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * 单聊记录：最新的 (page+1)*PAGE_SIZE 条，按时间从旧到新
	 */
	public List<MsgApi> getCMMsg(String userName, int page, String loginUser) {
		return query(userName, 0, page, loginUser);
	}

	/**
	 * 群聊记录：最新的 (page+1)*PAGE_SIZE 条，按时间从旧到新
	 */
	public List<MsgApi> getGroupCMMsg(String groupId, int page, String loginUser) {
		return query(groupId, 1, page, loginUser);
	}

	private List<MsgApi> query(String convId, int chatType, int page, String loginUser) {
		List<MsgApi> list = new ArrayList<MsgApi>();
		// Each page widens the window rather than offsetting it: page 0 gives 10 rows, page 2
		// gives 30, and a negative page counts as 0.
		int limit = (Math.max(page, 0) + 1) * PAGE_SIZE;
		Cursor c = db.query(TABLE_NAME, null, "convId = ? AND CMMsg_CHAT_TYPE = ? AND loginUser = ?",
				new String[] { convId, String.valueOf(chatType), loginUser }, null, null,
				"CMMsg_TIME DESC, _id DESC", String.valueOf(limit));
		while (c.moveToNext()) {
			// Columns are read by name, so column order in the table does not matter. The nick is
			// set afterwards because the constructor takes no nick parameter.
			MsgApi msg = new MsgApi(c.getString(c.getColumnIndex("CMMsg_CONTENT")),
					c.getString(c.getColumnIndex("CMMsg_PACKET_ID")),
					c.getInt(c.getColumnIndex("CMMsg_CONTENT_TYPE")),
					c.getInt(c.getColumnIndex("CMMsg_CHAT_TYPE")),
					c.getInt(c.getColumnIndex("CMMsg_CONVERSATION_ID")),
					c.getString(c.getColumnIndex("CMMsg_GROUP_ID")),
					c.getInt(c.getColumnIndex("CMMsg_READ")),
					c.getInt(c.getColumnIndex("CMMsg_SEND_RECV")),
					c.getString(c.getColumnIndex("CMMsg_FROM")),
					c.getString(c.getColumnIndex("CMMsg_TO")),
					c.getInt(c.getColumnIndex("CMMsg_STATUS")),
					c.getLong(c.getColumnIndex("CMMsg_TIME")),
					c.getInt(c.getColumnIndex("CMMsg_DURATION")),
					c.getString(c.getColumnIndex("CMMsg_FILENAME")),
					c.getString(c.getColumnIndex("CMMsg_ORIGINAL_URI")),
					c.getString(c.getColumnIndex("CMMsg_MIDDLE_URI")),
					c.getString(c.getColumnIndex("CMMsg_SMALL_URI")));
			msg.setCMMsg_Nick(c.getString(c.getColumnIndex("CMMsg_Nick")));
			list.add(msg);
		}
		c.close();
		// 查询按新到旧取，显示按旧到新
		Collections.reverse(list);
		return list;
	}

	/**
	 * 会话未读消息数
	 * @param id 单聊为对方用户名，群聊为群号
	 */
	public int getUnReadCMMsg(String id) {
		// No chat-type filter here, so a user name and a group id that are the same string are
		// counted together.
		Cursor c = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME
				+ " WHERE convId = ? AND loginUser = ? AND CMMsg_READ = 1",
				new String[] { id, loginUser() });
		// Stays 0 when the conversation has no unread rows.
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * 会话消息全部置为已读
	 */
	public void clearUnReadCMMsg(String id) {
		ContentValues values = new ContentValues();
		values.put("CMMsg_READ", 0);
		// Only rows not already 0 are updated, and, as with the count, every chat type under this
		// convId is cleared.
		db.update(TABLE_NAME, values, "convId = ? AND loginUser = ? AND CMMsg_READ <> 0",
				new String[] { id, loginUser() });
	}

	/**
	 * 删除群聊记录
	 */
	public void delGroupCMMsg(String groupId) {
		// The chat type limits the delete to group rows, so single-chat rows with the same convId
		// remain.
		db.delete(TABLE_NAME, "convId = ? AND CMMsg_CHAT_TYPE = 1 AND loginUser = ?",
				new String[] { groupId, loginUser() });
	}

	/**
	 * 删除单聊记录
	 */
	public void delUserNameCMMsg(String userName) {
		db.delete(TABLE_NAME, "convId = ? AND CMMsg_CHAT_TYPE = 0 AND loginUser = ?",
				new String[] { userName, loginUser() });
	}
}
