/*
 * Base of the group events; carries only the id of the group concerned.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群消息所属的群，子类描述具体的群事件
 */
public class GroupInfo {

	private String groupId;

	public GroupInfo(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
