/*
 * Packet extension that lists the user names mentioned in a group message, serialized as a single
 * names element.
 */
package com.selrilin.sdk.extentions;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 群@消息扩展 &lt;x xmlns='jabber:x:atMessageExtention'&gt;&lt;names&gt;a;b&lt;/names&gt;&lt;/x&gt;
 */
public class AtMessageExtention implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:atMessageExtention";

	/**
	 * Read only when toXML runs; the list is stored, not copied.
	 */
	private List<String> names;

	public AtMessageExtention(List<String> names) {
		this.names = names;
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
		// Joins the names with ';' and none at the ends: ["a","b"] gives "a;b", and an empty list
		// gives an empty names element.
		StringBuilder joined = new StringBuilder();
		for (String name : names) {
			if (joined.length() > 0) {
				joined.append(';');
			}
			joined.append(name);
		}
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngelBracket();
		xml.element("names", joined.toString());
		xml.closeElement(ELEMENT);
		return xml;
	}
}
