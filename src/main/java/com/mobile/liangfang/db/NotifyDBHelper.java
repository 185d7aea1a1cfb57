/*
 * Defines the notify.db file and its notify_tab table for NotifyDB, creating the table on first
 * open.
 */
package com.mobile.liangfang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotifyDBHelper extends SQLiteOpenHelper {
	
	public static final String NOTIFY_DBNAME = "notify.db";
	/**
	 * Raising this version triggers onUpgrade on the next open.
	 */
	public static final int DB_VERSION = 1;
	public static final String TABLE_NAME = "notify_tab";
	
	public NotifyDBHelper(Context context) {
		super(context, NOTIFY_DBNAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, fromUserName TEXT, describe TEXT,"
				+ " groupName TEXT, groupId TEXT, reason TEXT,"
				+ " time TEXT, memo1 TEXT, memo2 TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and rebuilds it empty, so every stored notification is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
