/*
 * Group member as account id plus optional in-group nickname.
 */
package com.selrilin.sdk.entity;

/**
 * 群成员：成员帐号和群内昵称
 */
public class CMMember {

	private String memberId;
	private String memberNick;

	/**
	 * memberNick stays null; CMGroup.getMembersString then shows the id.
	 */
	public CMMember(String memberId) {
		this.memberId = memberId;
	}

	public CMMember(String memberId, String memberNick) {
		this.memberId = memberId;
		this.memberNick = memberNick;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberNick() {
		return memberNick;
	}
}
