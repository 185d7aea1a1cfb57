/*
 * Carries the server's offline-message count as an attribute. The Provider, registered in
 * ExtentionProviders, reads it from incoming stanzas, and toXML writes the same empty element.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 离线消息拉取计数 &lt;x xmlns='cmcc:offline:pushpull:count' count='N'/&gt;
 */
public class OffinePushPull implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "cmcc:offline:pushpull:count";

	private int count;

	public OffinePushPull(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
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
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).attribute("count", String.valueOf(count)).closeEmptyElement();
		return xml;
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Starts at 0, which is kept when the attribute is missing or not an integer.
			// count='5' gives 5, while a missing attribute makes parseInt throw and leaves 0.
			int count = 0;
			try {
				count = Integer.parseInt(parser.getAttributeValue("", "count"));
			} catch (Exception e) {
			}
			// Runs after the attribute is read, so the parser ends on this element's end tag.
			ExtentionProviders.skipToEnd(parser);
			return new OffinePushPull(count);
		}
	}
}
