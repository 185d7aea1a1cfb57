/*
 * Installs the SDK's parsers for incoming extensions into Smack's global ProviderManager, at most
 * once per process. It also offers a shared helper that the parsers use to consume the rest of an
 * element they have finished reading.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * 注册SDK自定义扩展的解析器。先让Smack加载它自己的解析器，再用SDK的覆盖
 * （urn:xmpp:receipts的received和muc#user需要保留Smack丢掉的guid/type和actor nick）
 */
public class ExtentionProviders {

	/**
	 * Read and set only inside the synchronized register(), so concurrent callers still register
	 * only once.
	 */
	private static boolean registered = false;

	public static synchronized void register() {
		if (registered) {
			return;
		}
		// Touching SmackConfiguration forces its class initialization, which loads Smack's own
		// providers first. The registrations below then replace any Smack parser keyed by the same
		// element and namespace, instead of being overwritten by it later.
		SmackConfiguration.getVersion();
		ProviderManager.addExtensionProvider(InfoExtention.ELEMENT, InfoExtention.NAMESPACE, new InfoExtention.Provider());
		ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.ReceiptProvider());
		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUser.UserProvider());
		ProviderManager.addExtensionProvider(MUCNick.ELEMENT, MUCNick.NAMESPACE, new MUCNick.Provider());
		ProviderManager.addExtensionProvider(GroupChatSetName.ELEMENT, GroupChatSetName.NAMESPACE, new GroupChatSetName.Provider());
		ProviderManager.addExtensionProvider(OffinePushPull.ELEMENT, OffinePushPull.NAMESPACE, new OffinePushPull.Provider());
		registered = true;
	}

	/**
	 * 跳到当前元素的结束标签
	 */
	static void skipToEnd(XmlPullParser parser) throws Exception {
		// Depth is taken at the current START_TAG, and a pull parser reports the matching END_TAG
		// at that same depth. Nested children are therefore skipped, and the parser is left on the
		// element's own end tag, where a provider must leave it. For an empty element such as
		// info, the very next event ends the loop.
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}
}
