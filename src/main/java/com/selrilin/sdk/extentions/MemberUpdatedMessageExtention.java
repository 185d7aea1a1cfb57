/*
 * Serializes a group-membership change for sending: the change type, an optional group id and
 * name, and the affected members as a JSON array inside one text child. Callers construct it with
 * the type, set the rest through setters, then attach it; nothing here parses it.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMGroupManager;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群成员变动透传扩展 &lt;x xmlns='jabber:x:MemberUpdatedMessageExtention'&gt;：
 * member_updated_type、groupId、groupName、members（JSON数组[{memberId, memberNick}]）
 */
public class MemberUpdatedMessageExtention implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:MemberUpdatedMessageExtention";

	private CMGroupManager.Type type;
	private String groupId;
	private String groupName;
	private List<CMMember> members;

	public MemberUpdatedMessageExtention(CMGroupManager.Type type) {
		this.type = type;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngelBracket();
		// type must be non-null, since name() is called on it; the enum constant's name is what
		// goes on the wire.
		xml.element("member_updated_type", type.name());
		xml.optElement("groupId", groupId);
		xml.optElement("groupName", groupName);
		// A null list writes no members child, while an empty list writes a members child
		// containing [].
		if (members != null) {
			JSONArray array = new JSONArray();
			try {
				for (CMMember member : members) {
					JSONObject obj = new JSONObject();
					obj.put("memberId", member.getMemberId());
					// A null nick is sent as an empty string, so every object carries both keys;
					// for example, member u1 with no nick gets memberNick "".
					obj.put("memberNick", member.getMemberNick() == null ? "" : member.getMemberNick());
					array.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			xml.element("members", array.toString());
		}
		xml.closeElement(ELEMENT);
		return xml;
	}
}
