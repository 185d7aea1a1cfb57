/*
 * Contact record holding account name, nickname and phone number, all immutable after
 * construction.
 */
package com.selrilin.sdk.entity;

/**
 * 联系人：帐号（userName）、昵称（name）、电话号码
 */
public class CMContact {

	private String userName;
	private String name;
	private String phoneNumber;

	/**
	 * Leaves name and phoneNumber null; callers must handle a contact that has only its account
	 * name.
	 */
	public CMContact(String userName) {
		this.userName = userName;
	}

	public CMContact(String userName, String name, String phoneNumber) {
		this.userName = userName;
		this.name = name;
		this.phoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
