/*
 * Drives the SDK's account, contact and one-to-one message calls through CMIMHelper on a
 * Robolectric application, against the server StandInRule starts, with peers connected as plain
 * Smack clients that watch and answer. Each test starts that server, initialises the account
 * manager with the application context and a key, and logs out first; tearDown closes the peers
 * and logs out again. SDK callbacks reach the tests through the inner Listener, which appends
 * tagged strings to events or incoming messages to received. Callbacks arrive on other threads, so
 * the tests poll these shared synchronized lists with waitFor instead of reading them once.
 */
package com.selrilin.sdk;

import static com.mobile.liangfang.StandInRule.chat;
import static com.mobile.liangfang.StandInRule.jid;
import static com.mobile.liangfang.StandInRule.ok;
import static com.mobile.liangfang.StandInRule.peer;
import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.extentions.InfoExtention;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UserStore;

/** The SDK's login, contacts and one-to-one chat through CMIMHelper against the IM stand-in; peers are plain Smack clients. */
@RunWith(RobolectricTestRunner.class)
public class ImSdkTest {
	/**
	 * Counter behind newUser's phone numbers; static, so numbers keep rising across tests in the
	 * same run, and only changed inside the static synchronized newUser.
	 */
	private static int next = 0;
	/**
	 * Tagged strings such as "agreed:" plus a user, appended by Listener while the test reads
	 * them, hence the synchronized wrapper.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Incoming one-to-one messages from Listener.onReceivedChatMessage, in arrival order.
	 */
	private final List<CMMessage> received = Collections.synchronizedList(new ArrayList<CMMessage>());
	private Context context;

	@Before
	public void setUp() throws Exception {
		// The server must be running before init and the logout below, and before any peer
		// connects.
		StandInRule.start();
		context = RuntimeEnvironment.getApplication();
		// The key given to init becomes the prefix of every account name: login asserts the bare
		// JID starts with it plus an underscore.
		CMIMHelper.getCmAccountManager().init(context, "100001lf");
		CMIMHelper.getCmAccountManager().doLogOut(); // no session left by an earlier test
	}

	@After
	public void tearDown() throws Exception {
		// Closes the Smack clients opened by peer during the test.
		StandInRule.closePeers();
		CMIMHelper.getCmAccountManager().doLogOut();
	}

	@Test
	public void login() throws Exception {
		String user = newUser();
		String[] result = new String[1];
		// An empty user name fails at once: the result is checked without waitFor and no
		// connection object is created.
		login("", "lf123456", result);
		assertEquals("failed:用户名不能为空！", result[0]);
		assertNull(XMPPConnectionManager.getInstance().getConnection());
		login(user, "wrong99", result);
		waitFor(() -> result[0] != null);
		assertEquals("failed:用户名或密码错误，请重新填写", result[0]);
		// The right password comes from the app's string resources, the same one loggedIn uses.
		login(user, context.getString(R.string.password), result);
		waitFor(() -> result[0] != null);
		assertEquals("success", result[0]);
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		assertTrue(conn.isAuthenticated());
		// The bare JID is the key, an underscore and the user name at the server's domain; split
		// drops the resource part.
		assertEquals("100001lf_" + user + "@im.local", conn.getUser().split("/")[0]);
		// Logout both disconnects the connection held in conn and clears the manager's reference
		// to it.
		CMIMHelper.getCmAccountManager().doLogOut();
		assertFalse(conn.isConnected());
		assertNull(XMPPConnectionManager.getInstance().getConnection());
	}

	@Test
	public void contacts() throws Exception {
		// me logs in through the SDK with Listener registered; b and c exist only in UserStore
		// until peer connects them.
		String me = loggedIn(), b = newUser(), c = newUser();
		XMPPTCPConnection pb = peer(b), pc = peer(c);
		// Collectors are made before any request so no presence sent to b or c can be missed.
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Presence.class));
		PacketCollector atC = pc.createPacketCollector(new PacketTypeFilter(Presence.class));
		// A server search by b's phone number returns b first.
		List<CMContact> found = contacts(true, b);
		assertEquals(b, found.get(0).getUserName());

		// I ask b; b gets the reason and agrees
		String[] r = new String[1];
		CMIMHelper.getCmContactManager().addContact(b, "我是" + me, ok(r));
		assertEquals("success", r[0]);
		// The reason given to addContact travels as the status of the subscribe presence.
		Presence p = next(atB, Presence.Type.subscribe);
		assertEquals("我是" + me, p.getStatus());
		// b accepts with subscribed and then subscribes back; only after this exchange is the
		// agreed event for b awaited.
		send(pb, Presence.Type.subscribed, me, null);
		send(pb, Presence.Type.subscribe, me, null);
		waitFor(() -> events.contains("agreed:" + b));

		// c asks me with a reason; I refuse, then c asks again and I agree: both are friends
		send(pc, Presence.Type.subscribe, me, "加我");
		// count rather than contains, because c's second request must raise a second, separate
		// invited event with the same text.
		waitFor(() -> count("invited:" + c + ":加我") == 1);
		// Refusing sends unsubscribed to c, which the next line waits for.
		CMIMHelper.getCmContactManager().dealWithInvitation(c, false, ok(r));
		assertEquals("success", r[0]);
		next(atC, Presence.Type.unsubscribed);
		send(pc, Presence.Type.subscribe, me, "加我");
		waitFor(() -> count("invited:" + c + ":加我") == 2);
		// Agreeing sends subscribed and then the SDK's own subscribe, in that order, and c
		// completes it with subscribed.
		CMIMHelper.getCmContactManager().dealWithInvitation(c, true, ok(r));
		assertEquals("success", r[0]);
		next(atC, Presence.Type.subscribed);
		next(atC, Presence.Type.subscribe);
		send(pc, Presence.Type.subscribed, me, null);
		// Polled because the roster catches up asynchronously; two friends means b and c.
		waitFor(() -> contacts(false, null).size() == 2);
		// c's first roster item, as the server keeps it, must show a two-way subscription.
		RosterPacket roster = (RosterPacket) pc.createPacketCollectorAndSend(new RosterPacket()).nextResultOrThrow();
		assertEquals(RosterPacket.ItemType.both, roster.getRosterItems().iterator().next().getItemType());

		// I delete b
		CMIMHelper.getCmContactManager().deleteContact(b, "删除好友", ok(r));
		// contacts returns the list synchronously, so b's removal is visible right after
		// deleteContact succeeds, while the deleted event is awaited separately.
		assertEquals("success", r[0]);
		List<CMContact> friends = contacts(false, null);
		assertEquals(1, friends.size());
		assertEquals(c, friends.get(0).getUserName());
		waitFor(() -> events.contains("deleted:" + b));

		// I ask d and d refuses
		String d = newUser();
		// d gets the request with "你好" as status and answers with unsubscribed, which the SDK
		// reports as refused.
		XMPPTCPConnection pd = peer(d);
		PacketCollector atD = pd.createPacketCollector(new PacketTypeFilter(Presence.class));
		CMIMHelper.getCmContactManager().addContact(d, "你好", ok(r));
		assertEquals("success", r[0]);
		assertEquals("你好", next(atD, Presence.Type.subscribe).getStatus());
		send(pd, Presence.Type.unsubscribed, me, null);
		waitFor(() -> events.contains("refused:" + d));
		// Accepting c's invitation and c's subscribed raised no agreed event for c.
		assertFalse(events.contains("agreed:" + c));
	}

	@Test
	public void oneToOne() throws Exception {
		String me = loggedIn(), b = newUser(), c = newUser();
		XMPPTCPConnection pb = peer(b);
		// Made before sending so b's copy of the first message is collected.
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		List<CMMessage> sent = Collections.synchronizedList(new ArrayList<CMMessage>());
		// Successful sends go to sent; failures become error events, so the final events.isEmpty
		// check also covers send errors.
		CMChatListener.CMCallBack cb = new CMChatListener.CMCallBack() {
			public void onSuccess(CMMessage m) {
				sent.add(m);
			}

			public void onProgress(CMMessage m, int progress) {
			}

			public void onError(CMMessage m, String error) {
				events.add("error:" + error);
			}
		};
		CMIMHelper.addListeners(new Listener(), new Listener()); // as a restarted message service: its callback replaces the first
		CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(0, b, new TextMessageBody("你好")), cb);
		Message got = chat(atB);
		assertEquals("你好", got.getBody());
		// The sender's local part is the 9-character prefix "100001lf_" followed by me, so
		// substring(9) leaves the user name.
		assertEquals(me, got.getFrom().split("@")[0].substring(9));
		// Each outgoing message carries a positive guid and time stamp, read back through
		// InfoExtention.
		assertTrue(InfoExtention.getGuid(got) > 0 && InfoExtention.getTimeStamp(got) > 0);
		waitFor(() -> sent.size() == 1);
		// The message handed to onSuccess has the same guid as the one on the wire.
		assertEquals(InfoExtention.getGuid(got), sent.get(0).getGuid());

		// b answers
		StandInRule.sendChat(pb, me, "收到");
		waitFor(() -> received.size() == 1);
		CMMessage in = received.get(0);
		assertEquals(b, in.getFrom());
		assertEquals("收到", in.getMessageBody().getContent());
		// An incoming message gets a positive guid and a time within a minute of now.
		assertTrue(in.getGuid() > 0 && Math.abs(in.getTime() - System.currentTimeMillis()) < 60000);

		// c is offline: the message waits until c logs in
		CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(0, c, new TextMessageBody("留言")), cb);
		// The send to c, who is not connected, still succeeds; the server delivers it when c logs
		// in.
		waitFor(() -> sent.size() == 2);
		XMPPTCPConnection pc = StandInRule.client();
		// The collector exists before login so the held message delivered on login is caught.
		PacketCollector atC = pc.createPacketCollector(new PacketTypeFilter(Message.class));
		pc.login("100001lf_" + c, "lf123456");
		assertEquals("留言", chat(atC).getBody());
		// No send error occurred and no incoming message other than b's answer arrived.
		assertTrue(events.isEmpty());
		assertEquals(1, received.size());
	}

	// ---------------------------------------------------------------- helpers

	private static synchronized String newUser() {
		// Eleven-digit numbers with a fixed prefix: next=1 gives "13712340001"; whenever
		// UserStore.add returns null the next number is tried.
		String phone;
		do {
			phone = String.format("1371234%04d", ++next);
		} while (UserStore.get().add(phone, "用户" + next, "01") == null);
		return phone;
	}

	private void login(String user, String password, String[] result) {
		// ok(result) fills result[0] with "success" or "failed:" plus the error text, as the
		// assertions show.
		CMIMHelper.getCmAccountManager().doLogin(user, password, ok(result));
	}

	/** A fresh user logged in through the SDK with the listeners MsgService registers. */
	private String loggedIn() throws Exception {
		// Listeners are added after the SDK login; Listener feeds events and received.
		String user = newUser();
		StandInRule.sdkLogin(user, context.getString(R.string.password));
		CMIMHelper.addListeners(new Listener(), new Listener());
		return user;
	}

	private static void send(XMPPConnection from, Presence.Type type, String to, String status) throws Exception {
		// status is null for plain replies and holds the reason for requests.
		Presence p = new Presence(type);
		p.setTo(jid(to));
		p.setStatus(status);
		from.sendPacket(p);
	}

	private int count(String event) {
		synchronized (events) {
			// Counting iterates the list, so it holds the list's own lock to keep Listener threads
			// from appending mid-count.
			return Collections.frequency(events, event);
		}
	}

	private static Presence next(PacketCollector collector, Presence.Type type) {
		// Skips presences of other types, waiting up to 10 seconds for each packet; a null result
		// means none came and the test fails.
		for (Packet p; (p = collector.nextResult(10000)) != null;) {
			if (((Presence) p).getType() == type) {
				return (Presence) p;
			}
		}
		throw new AssertionError("no presence " + type);
	}

	/** loadAllContacts (friends) or searchContactsFromServer(key); the result is there when the call returns. */
	private static List<CMContact> contacts(boolean search, String key) {
		// get(0) below needs onSuccess to have run before the manager call returned, and throws
		// IndexOutOfBoundsException otherwise.
		List<List<CMContact>> out = new ArrayList<List<CMContact>>();
		CMChatListener.OnContactListener l = new CMChatListener.OnContactListener() {
			public void onSuccess(List<CMContact> list) {
				out.add(list);
			}

			public void onFailed(String error) {
				// A failure is thrown as an assertion error from inside the callback.
				throw new AssertionError(error);
			}
		};
		if (search) {
			CMIMHelper.getCmContactManager().searchContactsFromServer(key, l);
		} else {
			CMIMHelper.getCmContactManager().loadAllContacts(l);
		}
		return out.get(0);
	}

	/**
	 * Overrides only the callbacks these tests check, each recording a tagged string or the
	 * message itself.
	 */
	private class Listener extends StandInRule.SdkListener {
		public void onContactAgreed(String user) {
			events.add("agreed:" + user);
		}

		public void onContactDeleted(String user) {
			events.add("deleted:" + user);
		}

		public void onContactInvited(String user, String reason) {
			events.add("invited:" + user + ":" + reason);
		}

		public void onContactRefused(String user) {
			events.add("refused:" + user);
		}

		public void onReceivedChatMessage(CMMessage msg) {
			received.add(msg);
		}
	}
}
