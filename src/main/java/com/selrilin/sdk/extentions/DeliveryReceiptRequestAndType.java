/*
 * Builds the outgoing receipt request that asks the peer for a receipt of a given kind; the
 * element is only serialized here, never parsed.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 带回执类型的回执请求 &lt;request xmlns='urn:xmpp:receipts' type='arrive|read'/&gt;
 */
public class DeliveryReceiptRequestAndType implements PacketExtension {

	public static final String ELEMENT = "request";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private String type;

	public DeliveryReceiptRequestAndType(String type) {
		this.type = type;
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
		// optAttribute drops the type attribute when type is null, giving a bare request element
		// in urn:xmpp:receipts; with "read" the element carries type='read'.
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).optAttribute("type", type).closeEmptyElement();
		return xml;
	}
}
