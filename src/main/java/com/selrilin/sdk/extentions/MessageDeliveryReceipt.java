/*
 * Builds the acknowledgement a client sends to the server for a received message, naming that
 * message by its id.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 客户端收到消息后回给服务器的送达确认 &lt;received xmlns='urn:cmcc:xmpp:receipts' id='收到的消息id'/&gt;
 */
public class MessageDeliveryReceipt implements PacketExtension {

	public static final String ELEMENT = "received";
	/**
	 * A separate namespace from urn:xmpp:receipts, so this ack is told apart from standard
	 * receipts.
	 */
	public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

	private String packetId;

	public MessageDeliveryReceipt(String packetId) {
		this.packetId = packetId;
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
		// Uses attribute, not optAttribute, so the id attribute is always emitted; the constructor
		// should receive the received message's id.
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).attribute("id", packetId).closeEmptyElement();
		return xml;
	}
}
