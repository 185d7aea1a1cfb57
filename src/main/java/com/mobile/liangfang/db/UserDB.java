/*
 * Keeps contact records in user_tab, looked up by phoneNo, and converts rows to and from User
 * objects. Reads go through selectInfo, which returns null on no match, or through the two getUser
 * overloads; writes go through addUser, update, updateUser and the two delete methods.
 * addUser(User) calls selectInfo and then either update or an insert, and updateUser calls delete
 * and then addUser(list). These nested calls re-enter the same monitor, which Java's synchronized
 * allows.
 */
package com.mobile.liangfang.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.liangfang.entity.User;

import java.util.LinkedList;
import java.util.List;

/**
 * Every method opens the helper's database and closes it before returning, so no connection stays
 * open between calls; the methods are synchronized so that one thread's close cannot cut off another's query.
 */
public class UserDB {
	/**
	 * Source of every connection; each method asks it for a database and closes that database
	 * itself.
	 */
	private UserDBHelper helper;
	
	public UserDB(Context context){
		helper= new UserDBHelper(context);
	}
	
	
	/**
	 * 获取用户对象
	 * @param phoneNo 编号
	 * @return 不存在时返回null
	 */
	public synchronized User selectInfo(String phoneNo){
		// Set to null when no row matches, so callers must check the result for null.
		User u = new User() ;
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor c = db.rawQuery("select * from user_tab where phoneNo = ? ", new String[] {
				phoneNo}) ;
		
		// If several rows share the phone number, only the first one is read.
		if (c.moveToFirst()) {
			u.setPhoneNo(c.getString(c.getColumnIndex("phoneNo")));
			u.setMemo(c.getString(c.getColumnIndex("memo")));
			u.setNick(c.getString(c.getColumnIndex("nick")));
			u.setDemo1(c.getString(c.getColumnIndex("demo1")));
			u.setDemo2(c.getString(c.getColumnIndex("demo2")));
		}else{
			u = null;
		}
		
		c.close();
		db.close();
		return u;
	}
	
	
	/**
	 * 添加用户数据
	 * @param list 用户列表
	 */
	public synchronized void addUser(List<User> list){
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Plain inserts with no existence check, unlike addUser(User); an empty list opens and
		// closes the database without writing anything.
		for (User u : list) {
			db.execSQL("insert into user_tab (phoneNo,memo,nick,demo1,demo2) values(?,?,?,?,?)",
					new Object[]{u.getPhoneNo(), u.getMemo(), u.getNick(), u.getDemo1(), u.getDemo2()});
		}
		
		db.close();
	}
	
	/**
	 * 添加用户数据，已存在则更新
	 * @param u 用户对象
	 */
	public synchronized void addUser(User u){
		// selectInfo opens and closes its own connection, so the insert below opens a fresh one.
		if (selectInfo(u.getPhoneNo()) != null) {//存在记录
			update(u);
		}else{
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("insert into user_tab (phoneNo,memo,nick,demo1,demo2) values(?,?,?,?,?)",
					new Object[]{u.getPhoneNo(), u.getMemo(), u.getNick(), u.getDemo1(), u.getDemo2()});
			db.close();
		}
		
	}
	
	public synchronized void update(User u){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("update user_tab set memo=?,nick=?, demo1=?, demo2=? where phoneNo=?",
				new Object[]{u.getMemo(), u.getNick(), u.getDemo1(), u.getDemo2(), u.getPhoneNo()});
		db.close();
	}
	/**
	 * Unlike selectInfo, a phone number with no row gives back a User with no fields set rather
	 * than null.
	 */
	public synchronized User getUser(String phone){
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Cursor c = db.rawQuery("select * from user_tab where phoneNo = ? ", new String[] {phone});
		User u = new User();
		if (c.moveToNext()) {
			u.setPhoneNo(c.getString(c.getColumnIndex("phoneNo")));
			u.setMemo(c.getString(c.getColumnIndex("memo")));
			u.setNick(c.getString(c.getColumnIndex("nick")));
			u.setDemo1(c.getString(c.getColumnIndex("demo1")));
			u.setDemo2(c.getString(c.getColumnIndex("demo2")));
		}
		
		c.close();
		db.close();
		return u;
	}
	
	/**
	 * 更新好友信息，先删除原有的数据再插入新数据
	 * @param list
	 */
	public synchronized void updateUser(List<User> list){
		// An empty list leaves the table as it is; otherwise every row is deleted and then the
		// list is inserted, as two steps that each open and close the database.
		if (list.size() > 0) {
			delete();
			addUser(list);
		}
	}
	
	/**
	 * 获取所有用户
	 * @return 用户列表
	 */
	public synchronized List<User> getUser(){
		SQLiteDatabase db = helper.getWritableDatabase();
		List<User> list = new LinkedList<User>();
		
		Cursor c = db.rawQuery("select * from user_tab", null);
		while (c.moveToNext()) {
			User u = new User();
			
			u.setPhoneNo(c.getString(c.getColumnIndex("phoneNo")));
			u.setMemo(c.getString(c.getColumnIndex("memo")));
			u.setNick(c.getString(c.getColumnIndex("nick")));
			u.setDemo1(c.getString(c.getColumnIndex("demo1")));
			u.setDemo2(c.getString(c.getColumnIndex("demo2")));
			
			list.add(u);
		}
		
		c.close();
		db.close();
		return list;
	}
	
	/**
	 * 删除单个用户数据
	 * @param u 用户对象
	 */
	public synchronized void delUser(User u){
		SQLiteDatabase db = helper.getWritableDatabase();
			// Removes every row with this phoneNo, not only the first.
			db.execSQL("delete from user_tab where phoneNo=?",
					new Object[]{u.getPhoneNo()});
			
		db.close();
		
	}

	/**
	 * 删除所有用户数据
	 */
	public synchronized void delete(){
		SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("delete from user_tab");
		db.close();
	}

}
