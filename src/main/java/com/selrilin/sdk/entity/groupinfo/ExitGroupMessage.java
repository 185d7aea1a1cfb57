/*
 * Group event for a member leaving a group.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 成员主动退群事件
 */
public class ExitGroupMessage extends GroupInfo {

	public ExitGroupMessage(String groupId) {
		super(groupId);
	}
}
