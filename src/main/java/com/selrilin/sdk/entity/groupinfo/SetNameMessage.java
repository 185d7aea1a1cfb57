/*
 * Group event carrying a group's new name.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群名称修改事件
 */
public class SetNameMessage extends GroupInfo {

	private String groupName;

	public SetNameMessage(String groupId, String groupName) {
		super(groupId);
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
