/*
 * Extends Smack's multi-user-chat user extension so that the nick on an actor element survives
 * parsing. UserProvider copies the incoming x element into a string while noting the actor nick,
 * then hands that copy to Smack's own MUCUserProvider. It moves the results into an SDK MUCUser,
 * whose getItem later swaps Smack's item for an SDK Item carrying that nick.
 */
package com.selrilin.sdk.extentions;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Smack的MUCUser，item另外保留 &lt;actor jid='..' nick='..'/&gt; 中的nick（getActorNick）。
 * 仍是Smack的MUCUser子类，Smack的MultiUserChat照常可用
 */
public class MUCUser extends org.jivesoftware.smackx.muc.packet.MUCUser {

	/**
	 * Set only by UserProvider; it waits here until getItem wraps the item.
	 */
	private String actorNick;

	@Override
	public Item getItem() {
		org.jivesoftware.smackx.muc.packet.MUCUser.Item item = super.getItem();
		// An item that is already wrapped, or a missing one, is returned as is. After the first
		// wrap the stored item is an SDK Item, so later calls take this branch and return the same
		// object.
		if (item == null || item instanceof Item) {
			return (Item) item;
		}
		Item withNick = new Item(item, actorNick);
		setItem(withNick);
		return withNick;
	}

	public static class Item extends org.jivesoftware.smackx.muc.packet.MUCUser.Item {

		private String actorNick;

		private Item(org.jivesoftware.smackx.muc.packet.MUCUser.Item item, String actorNick) {
			// Copies each field of Smack's item onto the new one; any field of Smack's Item not
			// copied here would be lost after wrapping.
			super(item.getAffiliation(), item.getRole());
			setActor(item.getActor());
			setReason(item.getReason());
			setJid(item.getJid());
			setNick(item.getNick());
			this.actorNick = actorNick;
		}

		public String getActorNick() {
			return actorNick;
		}
	}

	/**
	 * 取代Smack的muc#user解析器：先把整个x元素读成字符串并记下actor的nick，再交给Smack的MUCUserProvider解析
	 */
	public static class UserProvider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String namespace = parser.getNamespace();
			String actorNick = null;
			StringBuilder xml = new StringBuilder();
			int depth = parser.getDepth();
			int event = parser.getEventType();
			while (true) {
				if (event == XmlPullParser.START_TAG) {
					xml.append('<').append(parser.getName());
					// The root always gets its xmlns, while a child gets one only when its
					// namespace differs from the root's; otherwise it inherits the root's in the
					// copy. This keeps elements in the namespaces Smack's parser matches on.
					if (parser.getDepth() == depth || !namespace.equals(parser.getNamespace())) {
						xml.append(" xmlns='").append(StringUtils.escapeForXML(parser.getNamespace())).append('\'');
					}
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Attribute values, and text below, are escaped again because the parser
						// returned them unescaped; without this, a value containing an apostrophe
						// or < would break the copied XML.
						xml.append(' ').append(parser.getAttributeName(i)).append("='")
								.append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('\'');
					}
					xml.append('>');
					// Any element named actor, at any depth, sets the nick. The last one seen
					// wins, and an actor without a nick attribute leaves null.
					if ("actor".equals(parser.getName())) {
						actorNick = parser.getAttributeValue("", "nick");
					}
				} else if (event == XmlPullParser.TEXT) {
					xml.append(StringUtils.escapeForXML(parser.getText()));
				} else if (event == XmlPullParser.END_TAG) {
					xml.append("</").append(parser.getName()).append('>');
					// Stops on the root's own end tag, leaving the original parser there as Smack
					// requires of a provider.
					if (parser.getDepth() == depth) {
						break;
					}
				}
				event = parser.next();
			}

			XmlPullParser copy = XmlPullParserFactory.newInstance().newPullParser();
			// Namespace processing lets the copy report the xmlns values written above. nextTag
			// then places the copy on the root start tag, the position MUCUserProvider expects.
			copy.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			copy.setInput(new StringReader(xml.toString()));
			copy.nextTag();
			org.jivesoftware.smackx.muc.packet.MUCUser parsed =
					(org.jivesoftware.smackx.muc.packet.MUCUser) new MUCUserProvider().parseExtension(copy);

			// Fields are copied one by one into the SDK subclass; actorNick is assigned directly
			// because there is no setter for it.
			MUCUser mucUser = new MUCUser();
			mucUser.actorNick = actorNick;
			mucUser.setInvite(parsed.getInvite());
			mucUser.setDecline(parsed.getDecline());
			mucUser.setItem(parsed.getItem());
			mucUser.setPassword(parsed.getPassword());
			mucUser.setStatus(parsed.getStatus());
			mucUser.setDestroy(parsed.getDestroy());
			return mucUser;
		}
	}
}
