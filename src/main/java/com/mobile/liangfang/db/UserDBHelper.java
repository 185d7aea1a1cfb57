/*
 * SQLiteOpenHelper for user.db that creates user_tab on first open and rebuilds it when DB_VERSION
 * rises.
 */
package com.mobile.liangfang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 好友信息库（user.db），表 user_tab 保存好友的手机号、签名和昵称。
 */
public class UserDBHelper extends SQLiteOpenHelper {

	public static final String USER_DBNAME = "user.db";
	public static final int DB_VERSION = 1;
	public static final String TABLE_NAME = "user_tab";

	public UserDBHelper(Context context) {
		super(context, USER_DBNAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE table IF NOT EXISTS "
				+ TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, phoneNo TEXT, memo TEXT,"
				+ " nick TEXT, demo1 TEXT, demo2 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table and all its rows on any version increase, so raising DB_VERSION empties
		// the stored friends.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
