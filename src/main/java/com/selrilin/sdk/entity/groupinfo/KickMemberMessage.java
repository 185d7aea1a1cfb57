/*
 * Group event naming the member removed from a group.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

/**
 * 成员被移出群事件
 */
public class KickMemberMessage extends GroupInfo {

	private CMMember member;

	public KickMemberMessage(String groupId, CMMember member) {
		super(groupId);
		this.member = member;
	}

	public CMMember getMember() {
		return member;
	}
}
