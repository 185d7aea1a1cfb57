/*
 * Carries a group's new name in both directions. toXML builds the rename element for sending, and
 * the nested Provider, registered in ExtentionProviders, rebuilds it from incoming stanzas.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群改名 &lt;x xmlns='set-natural-name'&gt;&lt;name&gt;新群名&lt;/name&gt;&lt;/x&gt;
 */
public class GroupChatSetName implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "set-natural-name";

	private String groupName;

	public GroupChatSetName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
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
		// A null name leaves the x element empty.
		xml.optElement("name", groupName);
		xml.closeElement(ELEMENT);
		return xml;
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String name = null;
			// Depth of the x start tag; the loop ends at the END_TAG with this depth.
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
					// nextText leaves the parser on name's own end tag, which is deeper than x, so
					// the loop keeps going. If several name children appear the last one wins, and
					// if there are none the name stays null.
					name = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				}
			}
			return new GroupChatSetName(name);
		}
	}
}
