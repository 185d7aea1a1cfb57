/*
 * Plain holder for one notification with eight string fields. They are set together by the full
 * constructor or one by one through setters.
 */
package com.mobile.liangfang.entity;

/**
 * 通知消息（好友请求、同意、拒绝、建群、退群），对应 notify_tab 表的一行。
 * memo1 存通知类型，memo2 存处理结果。
 */
public class Notify {
	private String fromUserName;// 发起人
	private String describe;// 描述
	private String groupName;
	private String groupId;
	private String time;
	private String reason;// 附言
	private String memo1;// 通知类型
	private String memo2;// 处理结果

	public Notify() {
	}

	public Notify(String fromUserName, String describe, String groupName, String groupId,
			String time, String reason, String memo1, String memo2) {
		this.fromUserName = fromUserName;
		this.describe = describe;
		this.groupName = groupName;
		this.groupId = groupId;
		this.time = time;
		this.reason = reason;
		this.memo1 = memo1;
		this.memo2 = memo2;
	}

	/**
	 * Accessor for fromUserName under the name getFormUserName; setFormUserName is its setter.
	 */
	public String getFormUserName() {
		return fromUserName;
	}
	public void setFormUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	public String getDescribe() {
		return describe;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	/**
	 * reason has no setter, so it is filled only through the eight-argument constructor.
	 */
	public String getReason() {
		return reason;
	}
	public String getMemo1() {
		return memo1;
	}
	public void setMemo1(String memo1) {
		this.memo1 = memo1;
	}
	public String getMemo2() {
		return memo2;
	}
	public void setMemo2(String memo2) {
		this.memo2 = memo2;
	}
}
