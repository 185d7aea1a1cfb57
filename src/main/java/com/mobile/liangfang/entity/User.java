/*
 * Plain holder for one friend row, with five string fields matching user_tab's columns apart from
 * _id. It is filled either through the empty constructor and setters or through the full
 * constructor.
 */
package com.mobile.liangfang.entity;

/**
 * 好友信息（对应 user_tab 表的一行）
 */
public class User {
	private String phoneNo;// 手机号
	private String memo;// 签名
	private String nick;// 昵称
	private String demo1;// 备用字段
	private String demo2;// 备用字段

	public User() {
	}

	public User(String phoneNo, String memo, String nick, String demo1, String demo2) {
		this.phoneNo = phoneNo;
		this.memo = memo;
		this.nick = nick;
		this.demo1 = demo1;
		this.demo2 = demo2;
	}

	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getDemo1() {
		return demo1;
	}
	public void setDemo1(String demo1) {
		this.demo1 = demo1;
	}
	public String getDemo2() {
		return demo2;
	}
	public void setDemo2(String demo2) {
		this.demo2 = demo2;
	}
}
