/*
 * Models the group nickname-change element, which holds a single jid/nick item. The nested
 * Provider, registered in ExtentionProviders, builds it from incoming stanzas, and toXML writes
 * the same shape back out. Callers read the change through getItem.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群成员改群内昵称事件
 * &lt;x xmlns='http://jabber.org/protocol/muc#changenick'&gt;&lt;item jid='成员jid' nick='id 新昵称'/&gt;&lt;/x&gt;
 */
public class MUCNick implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "http://jabber.org/protocol/muc#changenick";

	/**
	 * Null when the incoming element had no item child.
	 */
	private Item item;

	public MUCNick(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return item;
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
		// With no item, the element is written as an empty x.
		if (item != null) {
			xml.halfOpenElement("item").optAttribute("jid", item.jid).optAttribute("nick", item.nick).closeEmptyElement();
		}
		xml.closeElement(ELEMENT);
		return xml;
	}

	/**
	 * Holds the two attribute strings exactly as received; nick is kept verbatim and never split.
	 */
	public static class Item {
		private String jid;
		private String nick;

		public Item(String jid, String nick) {
			this.jid = jid;
			this.nick = nick;
		}

		public String getJid() {
			return jid;
		}

		public String getNick() {
			return nick;
		}
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			Item item = null;
			// Scans every event inside x until its own end tag. Only item start tags are read, the
			// last one wins, and a missing jid or nick attribute becomes null.
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					item = new Item(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "nick"));
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				}
			}
			return new MUCNick(item);
		}
	}
}
