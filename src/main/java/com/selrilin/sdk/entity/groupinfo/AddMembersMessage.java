/*
 * Group event listing the members invited into a group.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

/**
 * 邀请成员入群事件
 */
public class AddMembersMessage extends GroupInfo {

	private List<CMMember> members;

	/**
	 * Stores the given list as is; no copy is made.
	 */
	public AddMembersMessage(String groupId, List<CMMember> members) {
		super(groupId);
		this.members = members;
	}

	public List<CMMember> getMembers() {
		return members;
	}
}
