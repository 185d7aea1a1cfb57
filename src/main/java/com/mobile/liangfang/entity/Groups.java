/*
 * Plain holder for one group row, the object GroupsDB writes and reads. The empty constructor lets
 * GroupsDB return an object whose fields stay null when no row matches.
 */
package com.mobile.liangfang.entity;

/**
 * 群组信息，按登录用户保存在本地（GroupsDB）。
 */
public class Groups {
	private String groupId;
	private String groupName;
	private String demo1;// 备用字段
	private String demo2;// 备用字段
	private String loginUser;

	public Groups() {
	}

	public Groups(String groupId, String groupName, String demo1, String demo2, String loginUser) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.demo1 = demo1;
		this.demo2 = demo2;
		this.loginUser = loginUser;
	}

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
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
	public String getLoginUser() {
		return loginUser;
	}
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}
}
