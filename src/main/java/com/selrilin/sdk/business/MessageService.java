/*
 * Singleton that, after login, sends one IQ of type set, addressed to the XMPP service name,
 * asking the server to turn on delivery receipts. It depends on
 * CMChatConfig.ServerConfig.xmppServiceName being set beforehand, which Login does during connect
 * and again after login.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/*
 * 消息服务：打开送达回执
 */
public class MessageService {
	private static MessageService sService;
	private static final String TAG = "MessageService";
	private MyLogger logger = MyLogger.getLogger("XXX");

	
	public static MessageService getService() {
		synchronized (MessageService.class) {
			if (sService == null) {
				sService = new MessageService();
			}
			return sService;
		}
	}
	
	
	public void destory() {
		sService = null;
	}

	private void releaseListener() {

	}
	
	/**
	 * If the connection is not connected, the error is printed and the request is dropped; the
	 * caller is not told.
	 */
	public void enableDeliverReceiptPacket() {
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		try {
			conn.sendPacket(new MessageDelivery());
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
	
	class MessageDelivery extends IQ {

        public static final String ELEMENT = "request"; // 元素名称
        public static final String NAMESPACE = "urn:cmcc:xmpp:receipts"; // 命名空间

        public MessageDelivery() {
			// Reads the service name when the packet is built, so the IQ goes to whatever server
			// the current connection reported.
			setTo(CMChatConfig.ServerConfig.xmppServiceName);

            setType(Type.SET);
        }

        @Override
        public CharSequence getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // Produces an empty element, <request xmlns='…'/>, with the namespace in NAMESPACE;
            // the request has no child data.
            buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'/>");

            return buf.toString();
        }
    }
	
}
