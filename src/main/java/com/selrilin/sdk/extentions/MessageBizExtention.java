/*
 * Builds an outgoing marker that tags a message with a single biztype string; it is only
 * serialized here, never parsed.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 消息业务类型扩展 &lt;x xmlns='jabber:x:MessageBizExtention'&gt;&lt;biztype&gt;sms|voicemail&lt;/biztype&gt;&lt;/x&gt;
 */
public class MessageBizExtention implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "jabber:x:MessageBizExtention";

	private String bizType;

	public MessageBizExtention(String bizType) {
		this.bizType = bizType;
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
		// Written with element rather than optElement, so the biztype child is always present.
		xml.element("biztype", bizType);
		xml.closeElement(ELEMENT);
		return xml;
	}
}
