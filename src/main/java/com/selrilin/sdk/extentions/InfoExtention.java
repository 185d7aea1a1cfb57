/*
 * Represents the server's per-message info element, holding guid and timestamp as raw strings. The
 * Provider fills it from the element's attributes when Smack parses a stanza. The static helpers
 * read it back from any Packet and turn the strings into numbers, with fallbacks.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 服务器投递的每条消息都带有 &lt;info xmlns='urn:cmcc:xmpp:info' guid='..' timestamp='..'/&gt;，
 * guid为服务器消息序号，timestamp为服务器时间（毫秒）。getGuid/getTimeStamp代替原Message上的同名方法
 */
public class InfoExtention implements PacketExtension {

	public static final String ELEMENT = "info";
	public static final String NAMESPACE = "urn:cmcc:xmpp:info";

	/**
	 * Kept as strings exactly as received; conversion happens only in the static getters.
	 */
	private String guid;
	private String timestamp;

	public InfoExtention(String guid, String timestamp) {
		this.guid = guid;
		this.timestamp = timestamp;
	}

	/**
	 * 消息的guid，没有info或guid不是数字时为0
	 */
	public static long getGuid(Packet packet) {
		// A packet without the extension yields null here, and the exception on dereference lands
		// in the catch together with parse failures. For example, guid='42' gives 42 and
		// guid='abc' gives 0.
		InfoExtention info = (InfoExtention) packet.getExtension(ELEMENT, NAMESPACE);
		try {
			return Long.parseLong(info.guid);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 消息的服务器时间，没有info或时间不是数字时取本机当前时间
	 */
	public static long getTimeStamp(Packet packet) {
		// Follows the same path as getGuid, but any failure falls back to the local clock, so a
		// missing or malformed timestamp looks like a message received now.
		InfoExtention info = (InfoExtention) packet.getExtension(ELEMENT, NAMESPACE);
		try {
			return Long.parseLong(info.timestamp);
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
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
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE);
		xml.optAttribute("guid", guid).optAttribute("timestamp", timestamp).closeEmptyElement();
		return xml;
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Attributes must be read while the parser still sits on the info start tag; skipToEnd
			// then moves past the element.
			InfoExtention info = new InfoExtention(parser.getAttributeValue("", "guid"),
					parser.getAttributeValue("", "timestamp"));
			ExtentionProviders.skipToEnd(parser);
			return info;
		}
	}
}
