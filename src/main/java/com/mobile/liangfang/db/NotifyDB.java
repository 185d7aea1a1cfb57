/*
 * Reads and writes notification records in notify_tab through NotifyDBHelper. Each write method
 * gets a fresh database from the helper, runs one statement, and closes it. Rows are matched by
 * combinations of their text columns rather than by _id, so the caller's Notify must carry the
 * same values that were stored.
 */
package com.mobile.liangfang.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.liangfang.entity.Notify;

import java.util.ArrayList;
import java.util.List;

public class NotifyDB {
	
	private NotifyDBHelper notifyDBHelper;
	
	public NotifyDB(Context context){
		notifyDBHelper = new NotifyDBHelper(context);
	}
	
	public List<Notify> selectAll(){
		List<Notify> list = new ArrayList<Notify>();
		SQLiteDatabase db = notifyDBHelper.getReadableDatabase();
		// time is a TEXT column, so the descending sort compares strings character by character.
		// It follows real time only when all time strings share one fixed format. The reason
		// column is stored by addNotify but not read back here.
		Cursor cursor = db.rawQuery(" select * from " + NotifyDBHelper.TABLE_NAME + " order by time desc", null);
		while(cursor.moveToNext()) {
			Notify notify = new Notify();
			notify.setFormUserName(cursor.getString(cursor.getColumnIndex("fromUserName")));
			notify.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
			notify.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
			notify.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
			notify.setTime(cursor.getString(cursor.getColumnIndex("time")));
			notify.setMemo1(cursor.getString(cursor.getColumnIndex("memo1")));
			notify.setMemo2(cursor.getString(cursor.getColumnIndex("memo2")));
			list.add(notify);
		}
		cursor.close();
		db.close();
		return list;
		
	}
	
	/**
	 * Returns how many rows share both fromUserName and describe, 0 when none, rather than a
	 * boolean. In SQL a null in either value never equals anything, so it yields 0.
	 */
	public int isExist(Notify u) {
		SQLiteDatabase db = notifyDBHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(" select * from " + NotifyDBHelper.TABLE_NAME + " where fromUserName= ? and describe=?",
				new String[] { u.getFormUserName(), u.getDescribe()});
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * A null argument is ignored and nothing is written. No duplicate check is made, so pair this
	 * with isExist if repeats matter.
	 */
	public void addNotify(Notify u) {
		if (u != null) {
			SQLiteDatabase db = notifyDBHelper.getWritableDatabase();
			db.execSQL("insert into "
					+ NotifyDBHelper.TABLE_NAME + " (fromUserName, describe, groupName, groupId, reason, time, memo1, memo2) values ( ?,?,?,?,?,?,?,? )",
					new Object[] {
							u.getFormUserName(), u.getDescribe(),
							u.getGroupName(), u.getGroupId(), u.getReason(), u.getTime(),
							u.getMemo1(), u.getMemo2() });
			db.close();
		}
	}
	
	/**
	 * Only memo2 is changed, on every row matching fromUserName, memo1 and time. Rows with a null
	 * in any of those columns never match.
	 */
	public void updateNotify(Notify u) {
		SQLiteDatabase db = notifyDBHelper.getWritableDatabase();

		db.execSQL(
				"update " + NotifyDBHelper.TABLE_NAME + " set memo2=? where fromUserName=? and memo1=? and time=? ",
				new Object[] { u.getMemo2(), u.getFormUserName(), u.getMemo1(),u.getTime() });
		db.close();
	}
	
	/**
	 * Deletion needs all five values to match the stored row exactly. Because "= NULL" is never
	 * true in SQL, a notification saved with a null groupId, memo1 or describe cannot be removed
	 * this way, only by delete().
	 */
	public void delNotify(Notify u) {
		SQLiteDatabase db = notifyDBHelper.getWritableDatabase();
		db.execSQL(
				" delete from  "	+ NotifyDBHelper.TABLE_NAME + " where fromUserName=? and groupId =? and time =? and memo1=? and describe=? ",
				new Object[] { u.getFormUserName(), u.getGroupId(), u.getTime(), u.getMemo1(), u.getDescribe() });
		db.close();
	}
	
	/**
	 * Empties the whole table without dropping it.
	 */
	public void delete() {
		SQLiteDatabase db = notifyDBHelper.getWritableDatabase();
		db.execSQL("delete from " + NotifyDBHelper.TABLE_NAME);
		db.close();
	}

}
