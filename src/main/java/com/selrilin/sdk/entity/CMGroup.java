/*
 * Group record with id, name, mute flag and member list; getMembersString turns the members into
 * one display line.
 */
package com.selrilin.sdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 群实体：群ID、群名称、是否免打扰和成员列表
 */
public class CMGroup {

	private String groupId;
	private String groupName;
	private boolean mute;
	/**
	 * Starts as an empty list; setMembers may replace it with null, which getMembersString
	 * tolerates.
	 */
	private List<CMMember> members = new ArrayList<CMMember>();

	public CMGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public List<CMMember> getMembers() {
		return members;
	}

	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	/**
	 * 成员昵称（无昵称时用帐号）以separator连接，如"张三、李四"
	 */
	public String getMembersString(String separator) {
		// The separator goes only between entries. With separator "、", members ("a", nick "A") and
		// ("b", no nick) yield "A、b"; no members yields "".
		StringBuilder sb = new StringBuilder();
		if (members != null) {
			for (CMMember member : members) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				String nick = member.getMemberNick();
				// A null or empty nick falls back to the member id.
				sb.append(nick == null || nick.length() == 0 ? member.getMemberId() : nick);
			}
		}
		return sb.toString();
	}
}
