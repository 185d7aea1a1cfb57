/*
 * Group event with a member's new in-group nickname.
 */
package com.selrilin.sdk.entity.groupinfo;

/**
 * 群成员修改群内昵称事件
 */
public class NickChangedMessage extends GroupInfo {

	private String nick;

	/**
	 * Only the new nick is kept, not the member it belongs to.
	 */
	public NickChangedMessage(String groupId, String nick) {
		super(groupId);
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}
}
