/*
 * Receipt extension that adds guid and type attributes to the standard receipt element.
 * ReceiptProvider parses incoming receipts into this class, and DeliveryReceiptFilter matches them
 * by id. Server receipts carry id and guid; read receipts carry guid and type.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 带guid和回执类型的回执 &lt;received xmlns='urn:xmpp:receipts' id='..' guid='..' type='readed'/&gt;。
 * 服务器回执带id（被确认的消息id）和guid；已读回执带guid和type='readed'，不带id。
 * 继承Smack的DeliveryReceipt，Smack自己的回执处理照常可用
 */
public class DeliveryReceipt extends org.jivesoftware.smackx.receipts.DeliveryReceipt {

	/**
	 * Kept as text; the public constructor converts the number, e.g. 42 becomes "42".
	 */
	private String guid;
	private String receiptType;

	public DeliveryReceipt(String receiptType, long guid, String id) {
		super(id);
		this.guid = String.valueOf(guid);
		this.receiptType = receiptType;
	}

	/**
	 * Used only by ReceiptProvider, which sets the fields directly after parsing.
	 */
	private DeliveryReceipt(String id) {
		super(id);
	}

	public String getGuid() {
		return guid;
	}

	public String getReceiptType() {
		return receiptType;
	}

	@Override
	public String toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		// optAttribute leaves out attributes whose value is null, so a read receipt without an id
		// has no id attribute.
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).optAttribute("id", getId());
		xml.optAttribute("guid", guid).optAttribute("type", receiptType).closeEmptyElement();
		return xml.toString();
	}

	/**
	 * 取代Smack自带的urn:xmpp:receipts回执解析器，保留guid和type
	 */
	public static class ReceiptProvider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Attributes are read while the parser sits on the start tag; a missing attribute
			// yields null.
			DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
			receipt.guid = parser.getAttributeValue("", "guid");
			receipt.receiptType = parser.getAttributeValue("", "type");
			// Called after the attributes are read, since moving the parser first would lose them.
			ExtentionProviders.skipToEnd(parser);
			return receipt;
		}
	}
}
