/*
 * Packet filter that selects the replies to one sent message. It accepts an error packet whose id
 * equals packetId, or a packet whose receipt extension under the given element and namespace has
 * that id.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 只接受带有指定回执扩展且回执id等于packetId的包（发送方据此等待服务器回执），
 * 以及服务器对该消息的错误回复（id相同、带error），让发送方拿到recipient-unavailable等错误
 */
public class DeliveryReceiptFilter implements PacketFilter {

	private final String element;
	private final String namespace;
	private final String packetId;

	public DeliveryReceiptFilter(String element, String namespace, String packetId) {
		this.element = element;
		this.namespace = namespace;
		this.packetId = packetId;
	}

	@Override
	public boolean accept(Packet packet) {
		// Error replies reuse the sent packet's id, so they match without any receipt extension.
		if (packet.getError() != null && packetId != null && packetId.equals(packet.getPacketID())) {
			return true;
		}
		// The extension must be a Smack DeliveryReceipt (this SDK's subclass also counts); any
		// other extension type under the same name is rejected.
		PacketExtension extension = packet.getExtension(element, namespace);
		// A null packetId makes the filter reject everything.
		return extension instanceof org.jivesoftware.smackx.receipts.DeliveryReceipt
				&& packetId != null
				&& packetId.equals(((org.jivesoftware.smackx.receipts.DeliveryReceipt) extension).getId());
	}
}
