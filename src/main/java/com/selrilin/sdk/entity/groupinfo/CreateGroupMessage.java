/*
 * Group event carrying the newly created group's details.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMGroup;

/**
 * 建群事件
 */
public class CreateGroupMessage extends GroupInfo {

	private CMGroup group;

	/**
	 * groupId is passed separately from the group object.
	 */
	public CreateGroupMessage(String groupId, CMGroup group) {
		super(groupId);
		this.group = group;
	}

	public CMGroup getGroup() {
		return group;
	}
}
