/*
 * Starts a BackendServer and an ImServer once per JVM, sends the app's HTTP traffic to the backend
 * by making it the JVM's HTTP proxy, and publishes the IM host and ports as system properties; the
 * rest are helpers built on that shared setup. start() must run before client(), because client()
 * reads im.port. Tests log in through autoLogin or sdkLogin and drive other users with plain Smack
 * connections from client or peer. Those connections sit in a static list until closePeers or
 * settle disconnects them. settle and startLoggedOut clear the SDK and MsgService state that
 * outlives a test, and waitFor is the shared polling loop that pumps the Robolectric main looper.
 */
package com.mobile.liangfang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.ImServer;

/** Starts the stand-ins once per test JVM and points the app and the SDK at them. */
public final class StandInRule {
	/**
	 * Created lazily by start() and then reused by every later test in the JVM; both stay null
	 * when the servers were started outside the JVM, so backend() then returns null.
	 */
	private static BackendServer backend;
	private static ImServer im;
	/**
	 * Holds every connection client() made, including those from peer and befriend. closePeers can
	 * then disconnect all of them, even ones already disconnected by befriend.
	 */
	private static final List<XMPPTCPConnection> peers = new ArrayList<XMPPTCPConnection>();

	private StandInRule() {
	}

	/**
	 * Synchronized so two callers cannot start two pairs of servers. Port 0 lets each server take
	 * a free port, read back through getPort. offline() calls this again to restore the proxy port
	 * it changed.
	 */
	public static synchronized void start() throws Exception {
		// When the servers already run outside this JVM, they are reached on fixed ports, and
		// nothing is started here.
		if (Boolean.getBoolean("standins.running")) { // those that standin.StandIns started (README)
			point(8089, 5222, 8090);
			return;
		}
		if (backend == null) {
			backend = BackendServer.start(0);
			im = ImServer.start(0, 0);
		}
		point(backend.getPort(), im.getPort(), im.getHttpPort());
	}

	/**
	 * http.proxyHost and http.proxyPort are the JDK's own proxy properties, so plain HTTP requests
	 * to any host reach the backend. The im.* properties are read back by client() and by code
	 * outside this class.
	 */
	private static void point(int backendPort, int xmppPort, int imHttpPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backendPort));
		System.setProperty("im.host", "127.0.0.1");
		System.setProperty("im.port", String.valueOf(xmppPort));
		System.setProperty("im.http", "http://127.0.0.1:" + imHttpPort);
	}

	/** The running backend stand-in (e.g. getVerifyCode, since no SMS is sent). */
	public static BackendServer backend() {
		return backend;
	}

	/** start(), with no IM session, login flag or IM listeners an earlier test left (SDK state is process-wide). */
	public static void startLoggedOut() throws Exception {
		start();
		// Logging out and clearing both MsgService lists drops the session and the listeners that
		// screens from earlier tests registered.
		CMIMHelper.getCmAccountManager().doLogOut();
		HttpRequest.isLogin = false;
		MsgService.TestCMMsgList.clear();
		MsgService.TestCMNotify.clear();
	}

	/**
	 * Ends a test's IM session: closes its peers, lets the app's own worker threads (avatar loads, downloads) finish and
	 * their results reach the screens while this test's databases are open, then logs out.
	 */
	public static void settle() throws Exception {
		// Peers close first so no more IM traffic arrives while the app's threads are being waited
		// on.
		closePeers();
		MsgService.TestCMNotify.clear(); // screens this test left open stop hearing IM events
		MsgService.TestCMMsgList.clear();
		// Two rounds, so that threads started by callbacks the first idle() ran are joined as
		// well.
		for (int round = 0; round < 2; round++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads whose own class is declared in the app's packages match, so a plain
				// Thread running an app Runnable is not waited for. Each join gives up after 20 s.
				if (t.getClass().getName().startsWith("com.mobile.liangfang.")) {
					t.join(20000);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		CMIMHelper.getCmAccountManager().doLogOut();
		HttpRequest.isLogin = false;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once. Each failed check idles the main looper, then sleeps 20 ms to let background
		// threads progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The returning user's background login (MsgService's auto-login), which registers the app's message callbacks. */
	public static void autoLogin(String phone) throws Exception {
		// A stored user name and "not first login" make MsgService take its auto-login path;
		// startCommand gets flags 0 and start id 1.
		PushApplication app = PushApplication.getInstance();
		app.getSpUtil().setUserName(phone);
		app.getSpUtil().setIsFirstLogin(false);
		Robolectric.buildService(MsgService.class).create().startCommand(0, 1);
		// After isLogin turns true, one more idle delivers what the login posted to the main
		// thread.
		waitFor(() -> HttpRequest.isLogin);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the SDK in (CMIMHelper) and checks that it succeeded. */
	public static void sdkLogin(String user, String password) throws Exception {
		// A one-element array works as a holder that both the lambda and the listener can write.
		// ok() clears it, so only this login's answer ends the wait.
		String[] result = new String[1];
		CMIMHelper.getCmAccountManager().doLogin(user, password, ok(result));
		waitFor(() -> result[0] != null);
		assertEquals("success", result[0]);
	}

	/** Puts "success" or "failed:<error>" into result[0] (cleared now) when the SDK answers. */
	public static CMChatListener.OnCMListener ok(String[] result) {
		// Cleared before the listener is handed out, so a reused array cannot satisfy waitFor with
		// an earlier answer.
		result[0] = null;
		return new CMChatListener.OnCMListener() {
			public void onSuccess() {
				result[0] = "success";
			}

			public void onFailed(String error) {
				result[0] = "failed:" + error;
			}
		};
	}

	public static String jid(String phone) {
		// Must stay in step with the account name peer() logs in with, since messages and roster
		// entries are addressed with it.
		return "100001lf_" + phone + "@im.local";
	}

	/** A plain Smack client connected to the IM stand-in, not logged in yet; closePeers() (or settle()) closes it. */
	public static XMPPTCPConnection client() throws Exception {
		// If start() has not run, Integer.getInteger gives null and unboxing it throws a
		// NullPointerException. Security mode is disabled so the connection stays plain TCP.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("im.port"));
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection conn = new XMPPTCPConnection(config);
		// Added before connect(), so a connection whose connect fails is still disconnected by
		// closePeers.
		peers.add(conn);
		conn.connect();
		return conn;
	}

	/** Another user's client (plain Smack) logged in; its roster is left alone, so nothing answers requests. */
	public static XMPPTCPConnection peer(String phone) throws Exception {
		XMPPTCPConnection conn = client();
		// Every peer logs in with the same password and the resource "peer".
		conn.login("100001lf_" + phone, "lf123456", "peer");
		return conn;
	}

	/** A peer whose roster (made on first use in Smack 4.0.7; the SDK makes manual the default) answers requests so. */
	public static XMPPTCPConnection peer(String phone, Roster.SubscriptionMode mode) throws Exception {
		XMPPTCPConnection conn = peer(phone);
		// The mode is set after login, on the roster the connection made.
		conn.getRoster().setSubscriptionMode(mode);
		return conn;
	}

	public static void closePeers() throws Exception {
		for (XMPPTCPConnection conn : peers) {
			conn.disconnect();
		}
		peers.clear();
	}

	/** me (connected for this only) and the friend's client become friends both ways, each side saying yes. */
	public static void befriend(String me, XMPPTCPConnection friend, String friendPhone) throws Exception {
		// The user's side is a separate plain client, set to accept_all like the friend, so both
		// subscription requests are accepted without a screen.
		XMPPTCPConnection mine = peer(me, Roster.SubscriptionMode.accept_all);
		friend.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		// Each side asks for the other's presence. Once the entry reaches type both, the helper
		// client disconnects and the friend's connection stays open.
		mine.getRoster().createEntry(jid(friendPhone), null, null);
		friend.getRoster().createEntry(jid(me), null, null);
		waitFor(() -> {
			RosterEntry e = mine.getRoster().getEntry(jid(friendPhone));
			return e != null && e.getType() == RosterPacket.ItemType.both;
		});
		mine.disconnect();
	}

	/** A chat message with this text from a plain client to the user. */
	public static void sendChat(XMPPConnection from, String to, String text) throws Exception {
		// Addressed to the user's jid as a chat message; from can be any connected client.
		Message m = new Message(jid(to), Message.Type.chat);
		m.setBody(text);
		from.sendPacket(m);
	}

	/** The next message with a body a plain client gets, waiting at most 10 s. */
	public static Message chat(PacketCollector collector) {
		// nextResult returns null on timeout, which ends the loop. Messages without a body are
		// skipped, and the cast assumes the collector only yields Message packets.
		for (Packet p; (p = collector.nextResult(10000)) != null;) {
			if (((Message) p).getBody() != null) {
				return (Message) p;
			}
		}
		throw new AssertionError("no message");
	}

	/** An SMS from sender reaches the app as an ordered broadcast: a 3GPP SMS-DELIVER pdu (UCS-2 text), as the radio hands it over. */
	public static void smsReceived(String sender, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 4, (byte) sender.length(), (byte) 0x81 });
		// An odd-length number gets an F so the digits pair up into whole bytes.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is stored with its digits swapped: "10658203" becomes 0x01, 0x56, 0x28,
			// 0x30. A character that is not a hex digit throws NumberFormatException.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// UTF-16BE uses two bytes per character, so "欢迎" gives a length byte of 4. Bodies longer
		// than 127 characters wrap the (byte) cast.
		byte[] text = body.getBytes("UTF-16BE");
		pdu.write(new byte[] { 0, 8, 0x51, 0x01, 0x10, 0x21, 0x43, 0x65, 0x23, (byte) text.length });
		pdu.write(text);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		// Ordered, with no receiver permission. The idle runs the receivers before this method
		// returns.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** SDK contact and message listener that ignores every event; tests override the ones they record. */
	public static class SdkListener implements CMContactListener, CMChatListener.CMMessageReceivedCallBack {
		public void onContactAgreed(String user) {
		}

		public void onContactAdded(String user) {
		}

		public void onContactDeleted(String user) {
		}

		public void onContactInfoUpdated(String user, String attr, String value) {
		}

		public void onContactInvited(String user, String reason) {
		}

		public void onContactRefused(String user) {
		}

		public void onReceivedChatMessage(CMMessage msg) {
		}

		public void onReceivedGroupChatMessage(CMMessage msg) {
		}

		public void onReceivedAckMessage(AckMessage ack) {
		}

		public void onReceivedCreateGroupMessage(CMMessage msg, CMGroup group) {
		}

		public void onReceivedExitGroupMessage(CMMessage msg, String groupId) {
		}

		public void onReceivedMemberNickChangedMessage(CMMessage msg, String groupId, String nick) {
		}

		public void onReceivedSetGroupNameMessage(CMMessage msg, String groupId, String name) {
		}

		public void onReceivedSystemMessage(SystemMessage msg) {
		}

		public void onReceivedToPullMessages(CMMessage msg, int count) {
		}

		public void onReceivedAddMembersMessage(CMMessage msg, String groupId, List<CMMember> members) {
		}

		public void onReceivedKickMemberMessage(CMMessage msg, String groupId, CMMember member) {
		}
	}
}
