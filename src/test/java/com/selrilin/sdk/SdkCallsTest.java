/*
 * Exercises the rest of the SDK's public calls against the server StandInRule starts: registration
 * with and without a verification code, phone and nick updates, connection events, group
 * management, media and @ messages, read receipts and history. setUp tees System.out into the
 * console buffer while still forwarding to the real stdout, so code can scan printed output for
 * verification codes; tearDown restores stdout before closing peers and logging out. Listener
 * records SDK callbacks into events and received, polled with waitFor since callbacks come on
 * other threads. Helpers build users and parameter maps and inspect the XML a plain client
 * receives.
 */
package com.selrilin.sdk;

import static com.mobile.liangfang.StandInRule.chat;
import static com.mobile.liangfang.StandInRule.jid;
import static com.mobile.liangfang.StandInRule.ok;
import static com.mobile.liangfang.StandInRule.peer;
import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mobile.liangfang.StandInRule;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.extentions.InfoExtention;
import com.selrilin.sdk.manager.CMAccountManager;
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.HistoryMessageManager;
import com.selrilin.sdk.utils.CMChatListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UserStore;

/** The SDK's public calls the app does not use against the IM stand-in; peers are plain Smack clients. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
	/**
	 * Namespace of the x extension that carries fileType, width, height and original_link on media
	 * messages; file reads it back.
	 */
	private static final String FILE_NS = "jabber:x:fileMessageExtention";
	/**
	 * Counter for freePhone, advanced only inside the static synchronized freePhone.
	 */
	private static int next = 0;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<CMMessage> received = Collections.synchronizedList(new ArrayList<CMMessage>());
	/**
	 * Everything printed during the test; guarded by its own monitor because printing happens on
	 * other threads while code reads it.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The real System.out, kept for forwarding and restored in tearDown.
	 */
	private PrintStream stdout;
	private Context context;

	@Before
	public void setUp() throws Exception {
		StandInRule.start();
		stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() { // the stand-in prints its verification codes
			// Each byte goes to the buffer and to the real stdout; the PrintStream flushes
			// automatically.
			public void write(int b) {
				synchronized (console) {
					console.write(b);
				}
				stdout.write(b);
			}
		}, true));
		context = RuntimeEnvironment.getApplication();
		CMIMHelper.getCmAccountManager().init(context, "100001lf");
		CMIMHelper.getCmAccountManager().doLogOut();
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		StandInRule.closePeers();
		CMIMHelper.getCmAccountManager().doLogOut();
	}

	/** Registration (one and two steps), phone and nick updates, connection events. */
	@Test
	public void account() throws Exception {
		CMAccountManager am = CMIMHelper.getCmAccountManager();
		String[] r = new String[1];
		String u1 = freePhone(), u2 = freePhone();
		// Single-step registration for u1, without a phone.
		am.createAccount(info(u1, null, "pw1234"), ok(r));
		waitFor(() -> r[0] != null);
		assertEquals("success", r[0]);
		// A user name containing '#' is refused before createAccount returns, so r is checked
		// without waitFor.
		am.createAccount(info("ab#12", null, "pw1234"), ok(r));
		assertEquals("failed:用户名不合法，请重新输入", r[0]);
		// Logging in proves the new account works.
		StandInRule.sdkLogin(u1, "pw1234");
		am.doLogOut();
		am = CMIMHelper.getCmAccountManager(); // logging out drops the manager

		// Two-step registration: with a phone in the map the server prints a code for u2, which
		// code reads from console.
		am.getConfigurationForm(info(u2, u2, "pw5678"), ok(r));
		waitFor(() -> r[0] != null);
		assertEquals("success", r[0]);
		String code = code(u2);
		// A wrong code fails and the real one then succeeds, so the code still works after a
		// failed attempt.
		am.createAccountWithCode(wrong(code), ok(r));
		waitFor(() -> r[0] != null);
		assertEquals("failed:验证码不正确，请重新输入！", r[0]);
		am.createAccountWithCode(code, ok(r));
		waitFor(() -> r[0] != null);
		assertEquals("success", r[0]);
		StandInRule.sdkLogin(u2, "pw5678");
		CMIMHelper.addListeners(new Listener(), new Listener());

		// phone and nick: the stand-in's search shows them, the contacts listed get a notice
		String b = newUser(), phone = freePhone();
		// phone is a number UserStore does not know, used as u2's new number.
		XMPPTCPConnection pb = peer(b);
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		// The request makes the server print a code for the new number; the update then takes that
		// code and the contacts to notify.
		am.requestUpdatePhoneNumber(phone, ok(r));
		assertEquals("success", r[0]);
		// code(phone) scans the buffer each time and takes the last match, so it returns the code
		// printed for this request.
		am.updatePhoneNumber(wrong(code(phone)), Arrays.asList(b), ok(r));
		assertEquals("failed:验证码不正确，请重新输入！", r[0]);
		am.updatePhoneNumber(code(phone), Arrays.asList(b), ok(r));
		assertEquals("success", r[0]);
		// b, the only listed contact, gets a contactInfoUpdated notice from u2 carrying attr and
		// value.
		assertEquals("phoneNumber=" + phone, infoUpdate(atB, u2));
		am.updateNickName("新名字", Arrays.asList(b), ok(r));
		assertEquals("success", r[0]);
		assertEquals("nickName=新名字", infoUpdate(atB, u2));
		List<CMContact> found = new ArrayList<CMContact>();
		// The search by the new phone must show u2 with the new nick and phone; an error becomes a
		// contact named after it so the assertion prints it.
		CMIMHelper.getCmContactManager().searchContactsFromServer(phone, new CMChatListener.OnContactListener() {
			public void onSuccess(List<CMContact> list) {
				found.addAll(list);
			}

			public void onFailed(String error) {
				found.add(new CMContact(error));
			}
		});
		assertEquals(u2 + "|新名字|" + phone, found.get(0).getUserName() + "|" + found.get(0).getName() + "|" + found.get(0).getPhoneNumber());
		// b sends u2 its own notice in the same extension format, and Listener records it as an
		// info event.
		Message note = new Message(jid(u2), Message.Type.normal);
		DefaultPacketExtension x = new DefaultPacketExtension("x", "jabber:x:contactInfoUpdated");
		x.setValue("attr", "nickName");
		x.setValue("value", "小B");
		note.addExtension(x);
		pb.sendPacket(note);
		waitFor(() -> events.contains("info:" + b + ":nickName:小B"));

		// connection listener (set twice, it is called once): a read timeout, an immediate reconnect, a second login elsewhere
		CMChatListener.OnConnectionListener listener = new CMChatListener.OnConnectionListener() {
			// Each callback appends a tag; the final list proves order and count.
			public void onReConnected() {
				events.add("reconnected");
			}

			public void onDisConnected() {
				events.add("disconnected");
			}

			public void onAccountDestroyed() {
				events.add("destroyed");
			}

			public void onAccountConflict() {
				events.add("conflict");
			}
		};
		// The same listener added twice; the final list shows each event only once.
		am.addConnectionListener(listener);
		am.addConnectionListener(listener);
		// Reflection reaches the private socket field of Smack's XMPPTCPConnection to cut its read
		// timeout to 1 ms.
		XMPPTCPConnection conn = (XMPPTCPConnection) XMPPConnectionManager.getInstance().getConnection();
		java.lang.reflect.Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(conn)).setSoTimeout(1); // the read after the next reply times out
		// A roster request gets a reply; the idle read after it times out and the SDK reports
		// disconnected.
		conn.sendPacket(new org.jivesoftware.smack.packet.RosterPacket());
		waitFor(() -> events.contains("disconnected"));
		// The reconnect is awaited only after resetAttempts, and the wait also requires the same
		// connection object to be authenticated again.
		CMIMHelper.resetAttempts();
		waitFor(() -> events.contains("reconnected") && conn.isAuthenticated());
		// A plain client logging in as u2 with the same password makes the SDK report conflict.
		StandInRule.client().login("100001lf_" + u2, "pw5678");
		waitFor(() -> events.contains("conflict"));
		// The exact list checks the order and that the twice-added listener fired once per event.
		assertEquals(Arrays.asList("info:" + b + ":nickName:小B", "disconnected", "reconnected", "conflict"), events);
	}

	/** Rename, own nick, mute, invite and kick change the group; members get the events. */
	@Test
	public void groups() throws Exception {
		String me = loggedIn(), b = newUser(), c = newUser(), d = newUser();
		XMPPTCPConnection pb = peer(b);
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		CMGroupManager gm = CMIMHelper.getCmGroupManager();
		try { // a member name the SDK refuses once the room is created: no room is left behind
			// A two-member map with one member named "ab"; if createGroup returns instead of
			// throwing, the AssertionError fails the test, and the later group list of size 1
			// shows no room was left.
			gm.createGroup("坏群", "", "我", map(b, "B", "ab", "X"));
			throw new AssertionError("created");
		} catch (IllegalArgumentException e) {
			// refused
		}
		// Members are given as user name to nick; the returned group id is used by every later
		// call.
		String id = gm.createGroup("老群名", "", "我", map(b, "B", c, "C")).getGroupId();

		// the SDK user acts; the stand-in changes and the plain member b gets each event
		gm.changeGroupName(id, "新群名");
		// getGroupNamefromServer returns the new name.
		assertEquals("新群名", gm.getGroupNamefromServer(id));
		// b's copy holds the name in a set-natural-name element; has normalises quotes before
		// matching.
		has(next(atB, "set-natural-name"), "<name>新群名</name>");
		gm.changeNickname(id, "新昵称");
		assertTrue(members(gm, id).contains(me + ":新昵称"));
		// The nick b sees is the user name, a space and the nick, the same form plain clients use
		// below.
		has(next(atB, "muc#changenick"), "nick='" + me + " 新昵称'");
		// The mute setting shows up later as isMute in the group list.
		gm.muteNotifications(id, true);
		List<CMGroup> groups = new ArrayList<CMGroup>();
		gm.getGroupListFromServer(new CMChatListener.OnGroupListener() {
			public void onSuccess(List<CMGroup> list) {
				groups.addAll(list);
			}

			public void onFailed(String error) {
				throw new AssertionError(error);
			}
		});
		assertEquals(1, groups.size());
		assertEquals(id + ":新群名:true", groups.get(0).getGroupId() + ":" + groups.get(0).getGroupName() + ":" + groups.get(0).isMute());
		// inviteMembersToGroup returns the added members with their nicks.
		List<CMMember> invited = gm.inviteMembersToGroup(id, map(d, "D"));
		assertEquals(d + ":D", invited.get(0).getMemberId() + ":" + invited.get(0).getMemberNick());
		assertTrue(members(gm, id).contains(d + ":D"));
		// b sees the new member's affiliation set to member.
		has(next(atB, "muc#user"), "affiliation='member'");
		gm.kickMemberFromGroup(id, c);
		assertFalse(members(gm, id).contains(c + ":C"));
		// The kick that b sees names me, by bare JID, as actor.
		has(next(atB, "muc#user"), "<actor jid='" + jid(me) + "'");

		// a plain client acts (b owns a room with me and c); the SDK user gets the events
		String room = "b" + System.currentTimeMillis();
		// The room name is made unique with the clock; occupant nicks and member entries use bare
		// JID, a slash, then user name, a space and the nick.
		MultiUserChat rb = new MultiUserChat(pb, room + "@conference.im.local");
		rb.create(b + " B");
		Form config = rb.getConfigurationForm().createAnswerForm();
		// me is added through the room configuration form, c through grantMembership.
		config.setAnswer("muc#roomconfig_roommembers", Arrays.asList(jid(me) + "/" + me + " 我"));
		rb.sendConfigurationForm(config);
		rb.grantMembership(jid(c) + "/" + c + " C");
		// Renaming uses a second configuration form; b's own nick change uses the registration
		// form.
		Form name = rb.getConfigurationForm().createAnswerForm();
		name.setAnswer("muc#roomconfig_roomname", "B的群");
		rb.sendConfigurationForm(name);
		Form nick = rb.getRegistrationForm().createAnswerForm();
		nick.setAnswer("muc#register_roomnick", b + " 小B");
		rb.sendRegistrationForm(nick);
		// Revoking c's membership is b's last action, so once its kick event arrives all four
		// events are in.
		rb.revokeMembership(jid(c));
		waitFor(() -> events.contains("kick:" + room + ":" + b + ":" + c + " C"));
		// Only c's grant appears as an add event; the list also fixes the order: add, name, nick,
		// kick.
		assertEquals(Arrays.asList("add:" + room + ":" + b + ":" + c + " C",
				"name:" + room + ":" + b + ":B的群", "nick:" + room + ":小B", "kick:" + room + ":" + b + ":" + c + " C"), events);
	}

	/** Image, video, file, location, rich text and @ messages both ways; read receipts. */
	@Test
	public void messages() throws Exception {
		// The PNG is 8x6 pixels and also serves as the location snapshot; the video and text files
		// hold a few bytes.
		String me = loggedIn(), b = newUser(), c = newUser();
		XMPPTCPConnection pb = peer(b);
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		File dir = Files.createTempDirectory("sdk").toFile();
		File png = new File(dir, "pic.png"), mp4 = new File(dir, "clip.mp4"), txt = new File(dir, "note.txt");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		Files.write(mp4.toPath(), "video bytes".getBytes("UTF-8"));
		Files.write(txt.toPath(), "文件内容".getBytes("UTF-8"));
		// The five bodies must give five distinct fileType values, since the peer's messages are
		// keyed by them below.
		MessageBody[] bodies = { new ImageMessageBody(png), new VideoMessageBody(mp4, 7), new FileMessageBody(txt),
				new LocationMessageBody(43.88, 125.35, "长春", png),
				new RichTextMessageBody("标题", "http://example.org/a", "摘要", "http://example.org/i.png") };
		List<CMMessage> sent = Collections.synchronizedList(new ArrayList<CMMessage>());
		// All sends start together; sent fills in completion order, not send order.
		for (MessageBody body : bodies) {
			CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(0, b, body), sent(sent));
		}
		waitFor(() -> sent.size() == bodies.length);
		Map<String, Message> atPeer = new HashMap<String, Message>();
		// Keying by fileType makes the checks independent of arrival order.
		while (atPeer.size() < bodies.length) {
			Message m = chat(atB);
			atPeer.put(file(m).getValue("fileType"), m);
		}
		// uploaded files are served at the links the peer got
		assertEquals("8x6", file(atPeer.get("1")).getValue("width") + "x" + file(atPeer.get("1")).getValue("height"));
		// The image message reports 8x6; keys "1", "4" and "6" belong to the PNG, video and text
		// files, and each original_link must serve exactly the bytes written.
		for (String[] t : new String[][] { { "1", png.getPath() }, { "4", mp4.getPath() }, { "6", txt.getPath() } }) {
			assertArrayEquals(Files.readAllBytes(new File(t[1]).toPath()), get(file(atPeer.get(t[0])).getValue("original_link")));
		}

		// b sends each back: the SDK user receives the same fields
		for (String type : new String[] { "1", "4", "6", "10", "13" }) {
			// b echoes each message with the same body and file extension; keys "10" and "13" are
			// the remaining two of the five.
			Message back = new Message(jid(me), Message.Type.chat);
			back.setBody(atPeer.get(type).getBody());
			back.addExtension(file(atPeer.get(type)));
			pb.sendPacket(back);
		}
		waitFor(() -> received.size() == bodies.length);
		for (CMMessage in : received) {
			assertEquals(b, in.getFrom());
			// Each received body must match the sent body of the same content type in every field
			// fields compares, so links, sizes and dimensions survive the round trip.
			assertEquals(fields(sentOf(sent, in.getContentType()).getMessageBody()), fields(in.getMessageBody()));
		}

		// @ message in a group, both ways
		String id = CMIMHelper.getCmGroupManager().createGroup("群", "", "我", map(b, "B", c, "C")).getGroupId();
		// The @ body lists the user names to mention; b gets them in the names attribute of the at
		// extension.
		CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(1, id, new AtTextMessageBody("@B 你好", Arrays.asList(b))),
				sent(sent));
		Message at = next(atB, "jabber:x:atMessageExtention");
		assertEquals("@B 你好|" + b, at.getBody() + "|"
				+ ((DefaultPacketExtension) at.getExtension("x", "jabber:x:atMessageExtention")).getValue("names"));
		// b's group message names me and c, separated by ';'; the SDK hands them back as a list.
		Message atMe = new Message(id + "@conference.im.local", Message.Type.groupchat);
		atMe.setBody("@我 收到");
		DefaultPacketExtension names = new DefaultPacketExtension("x", "jabber:x:atMessageExtention");
		names.setValue("names", me + ";" + c);
		atMe.addExtension(names);
		pb.sendPacket(atMe);
		waitFor(() -> received.size() == bodies.length + 1);
		// The @ message is the sixth received, after the five echoes, at index bodies.length.
		CMMessage in = received.get(bodies.length);
		assertEquals(11, in.getContentType());
		assertEquals(id + ":" + b + ":@我 收到:" + Arrays.asList(me, c), in.getGroupInfo().getGroupId() + ":" + in.getFrom() + ":"
				+ in.getMessageBody().getContent() + ":" + ((AtTextMessageBody) in.getMessageBody()).getAtUsernames());

		// read receipts: mine reaches b, b's reaches onReceivedAckMessage
		String[] r = new String[1];
		// An AckMessage for the first received guid reaches b as a readed receipt carrying that
		// guid.
		CMIMHelper.getCmMessageManager().sendMessage(new AckMessage(b, received.get(0).getGuid()), ok(r));
		has(next(atB, "readed"), "guid='" + received.get(0).getGuid() + "'");
		// b's receipt for my first sent message reaches onReceivedAckMessage with b as from and me
		// as to.
		pb.sendPacket(readed(me, sent.get(0).getGuid()));
		waitFor(() -> events.contains("ack:" + b + ":" + me + ":" + sent.get(0).getGuid()));
	}

	/** One-to-one and group history and read receipts from the history endpoints. */
	@Test
	public void history() throws Exception {
		String me = loggedIn(), b = newUser(), c = newUser();
		XMPPTCPConnection pb = peer(b);
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		List<CMMessage> sent = Collections.synchronizedList(new ArrayList<CMMessage>());
		// b sees both the one-to-one and the group traffic through atB.
		String id = CMIMHelper.getCmGroupManager().createGroup("群", "", "我", map(b, "B", c, "C")).getGroupId();
		CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(0, b, new TextMessageBody("一")), sent(sent));
		waitFor(() -> sent.size() == 1);
		CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(1, id, new TextMessageBody("群一")), sent(sent));
		// The group message's guid is read from b's copy.
		long groupOne = InfoExtention.getGuid(next(atB, "群一"));
		StandInRule.sendChat(pb, me, "二");
		Message groupTwo = new Message(id + "@conference.im.local", Message.Type.groupchat);
		groupTwo.setBody("群二");
		pb.sendPacket(groupTwo);
		// This receipt is what getAckMessages returns at the end.
		pb.sendPacket(readed(me, sent.get(0).getGuid()));
		// Both incoming messages and the single ack event must be in before history is read.
		waitFor(() -> received.size() == 2 && events.size() == 1);

		HistoryMessageManager hm = CMIMHelper.getHistoryMessageManager();
		// Room for 20 holds the whole chat, so "all" comes before the messages, oldest first;
		// sendOrRecv is 0 for mine and 1 for b's.
		assertEquals(Arrays.asList("all", "0:" + me + ":一:" + sent.get(0).getGuid(), "1:" + b + ":二:" + received.get(0).getGuid()),
				history(hm, 0, b, 20));
		assertEquals(Arrays.asList("0:" + me + ":一:" + sent.get(0).getGuid()), history(hm, 0, b, 1)); // a full page: more may follow
		// Only the last two entries are compared; the list may hold more before them.
		List<String> group = history(hm, 1, id, 20);
		assertEquals(Arrays.asList("0:" + me + ":群一:" + groupOne, "1:" + b + ":群二:" + received.get(1).getGuid()),
				group.subList(group.size() - 2, group.size()));
		List<Map<String, Long>> acks = new ArrayList<Map<String, Long>>();
		hm.getAckMessages(b, new HistoryMessageManager.AckMessageCallback() {
			public void Success(HashMap<String, Long> ackMessages) {
				acks.add(ackMessages);
			}

			public void Error(int errorCode, int responseCode) {
				throw new AssertionError(errorCode + "/" + responseCode);
			}
		});
		waitFor(() -> acks.size() == 1);
		// The map gives b the guid b acknowledged.
		assertEquals(Collections.singletonMap(b, sent.get(0).getGuid()), acks.get(0));
	}

	// ---------------------------------------------------------------- helpers

	private static synchronized String freePhone() {
		// Eleven-digit numbers with a fixed prefix: next=1 gives "13912340001"; numbers UserStore
		// already knows are skipped.
		String phone;
		do {
			phone = String.format("1391234%04d", ++next);
		} while (UserStore.get().find(phone) != null);
		return phone;
	}

	private static String newUser() {
		String phone = freePhone();
		// The name ends with the last four digits: substring(7) of "13912340001" is "0001".
		UserStore.get().add(phone, "用户" + phone.substring(7), "01");
		return phone;
	}

	private static HashMap<String, String> info(String user, String phone, String password) {
		// The same map serves both registration calls; password and confirmation are always equal
		// here.
		HashMap<String, String> m = map("userName", user, "nickName", "昵称", "passWord", password, "confirmPassWord", password);
		// A phone is added only for the two-step registration.
		if (phone != null) {
			m.put("phone", phone);
		}
		return m;
	}

	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		// Alternating key and value; an odd count throws ArrayIndexOutOfBoundsException at the
		// last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The last verification code the stand-in printed for this phone. */
	private String code(String phone) throws Exception {
		// Matches the printed line for this phone and captures its digits.
		Pattern p = Pattern.compile("verification code for " + phone + ": (\\d+)");
		String[] code = new String[1];
		waitFor(() -> {
			synchronized (console) {
				Matcher m = p.matcher(console.toString("UTF-8"));
				// Goes through every match so the last printed code wins; earlier codes for the
				// phone stay in the buffer.
				while (m.find()) {
					code[0] = m.group(1);
				}
			}
			// Polled until some code for the phone has been printed.
			return code[0] != null;
		});
		return code[0];
	}

	private static String wrong(String code) {
		// Always six digits and never equal to the real code.
		return code.equals("000000") ? "111111" : "000000";
	}

	private String loggedIn() throws Exception {
		String user = newUser();
		// Users from newUser log in with this password.
		StandInRule.sdkLogin(user, "lf123456");
		CMIMHelper.addListeners(new Listener(), new Listener());
		return user;
	}

	private static List<String> members(CMGroupManager gm, String id) {
		List<String> out = new ArrayList<String>();
		// Each member becomes "id:nick" so tests check membership with contains.
		for (CMMember m : gm.getGroupMembersfromServer(id)) {
			out.add(m.getMemberId() + ":" + m.getMemberNick());
		}
		return out;
	}

	private static void has(Message m, String part) {
		String xml = m.toXML().toString();
		// Double quotes become single so expected fragments can use single quotes whichever the
		// XML used; the full XML is the failure message.
		assertTrue(xml, xml.replace('"', '\'').contains(part));
	}

	/** The next message at a plain client whose XML holds the text. */
	private static Message next(PacketCollector collector, String text) {
		// Waits up to 10 seconds per packet and drops non-matching ones, so a message skipped here
		// cannot be awaited later.
		for (Packet p; (p = collector.nextResult(10000)) != null;) {
			if (p.toXML().toString().contains(text)) {
				return (Message) p;
			}
		}
		throw new AssertionError("no message with " + text);
	}

	/** "attr=value" of the next contact info notice from user. */
	private static String infoUpdate(PacketCollector collector, String user) {
		// The notice's sender, without resource, must be the user's JID.
		Message m = next(collector, "jabber:x:contactInfoUpdated");
		assertEquals(jid(user), m.getFrom().split("/")[0]);
		DefaultPacketExtension x = (DefaultPacketExtension) m.getExtension("x", "jabber:x:contactInfoUpdated");
		return x.getValue("attr") + "=" + x.getValue("value");
	}

	/** A read receipt from a plain client. */
	private static Message readed(String to, long guid) {
		// The anonymous extension writes the receipt XML directly, with the guid and type readed
		// as attributes.
		Message m = new Message(jid(to), Message.Type.chat);
		m.addExtension(new PacketExtension() {
			public String getElementName() {
				return "received";
			}

			public String getNamespace() {
				return "urn:xmpp:receipts";
			}

			public CharSequence toXML() {
				return "<received xmlns='urn:xmpp:receipts' guid='" + guid + "' type='readed'/>";
			}
		});
		return m;
	}

	private static DefaultPacketExtension file(Message m) {
		// Null when the message has no file extension.
		return (DefaultPacketExtension) m.getExtension("x", FILE_NS);
	}

	private static byte[] get(String url) throws Exception {
		// try-with-resources closes the stream; InputStream.readAllBytes needs Java 9 or later.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static CMMessage sentOf(List<CMMessage> sent, int type) {
		// First sent message of the content type; messages sends each type once.
		for (CMMessage m : sent) {
			if (m.getContentType() == type) {
				return m;
			}
		}
		throw new AssertionError("not sent: " + type);
	}

	/** The fields a message body carries over the wire. */
	private static String fields(MessageBody b) {
		// Starts with the class name so bodies of different types never compare equal; file fields
		// come first for any FileMessageBody, then the type's own fields.
		String s = b.getClass().getSimpleName();
		if (b instanceof FileMessageBody) {
			FileMessageBody f = (FileMessageBody) b;
			s += "|" + f.getFileName() + "|" + f.getFileLength() + "|" + f.getOriginalUri();
		}
		if (b instanceof ImageMessageBody) {
			ImageMessageBody i = (ImageMessageBody) b;
			s += "|" + i.getMiddleUri() + "|" + i.getSmallUri() + "|" + i.getWidth() + "x" + i.getHeight();
		} else if (b instanceof VideoMessageBody) {
			s += "|" + ((VideoMessageBody) b).getThumbnailUrl() + "|" + ((VideoMessageBody) b).getDuration();
		} else if (b instanceof LocationMessageBody) {
			LocationMessageBody l = (LocationMessageBody) b;
			s += "|" + l.getLatitude() + "|" + l.getLongitude() + "|" + l.getAddress() + "|" + l.getWidth() + "x" + l.getHeight();
		} else if (b instanceof RichTextMessageBody) {
			RichTextMessageBody t = (RichTextMessageBody) b;
			s += "|" + t.getTitle() + "|" + t.getWebSite() + "|" + t.getSummary() + "|" + t.getIconUrl();
		}
		return s;
	}

	/** history type 0 (one-to-one) or 1 (group): "sendOrRecv:from:text:guid" of each message, oldest first, after "all" when that is signalled. */
	private static List<String> history(HistoryMessageManager hm, int type, String target, int count) throws Exception {
		// Only text bodies are recorded; "all" lands at the point RequestedAll is called relative
		// to Success.
		List<String> out = new ArrayList<String>();
		boolean[] done = new boolean[1];
		HistoryMessageManager.HistoryMessageCallback cb = new HistoryMessageManager.HistoryMessageCallback() {
			public void Success(List<CMMessage> list) {
				for (CMMessage m : list) {
					if (m.getMessageBody() instanceof TextMessageBody) {
						out.add(m.getSendOrRecv() + ":" + m.getFrom() + ":" + m.getMessageBody().getContent() + ":" + m.getGuid());
					}
				}
				// Set after the batch is recorded, so the wait below sees the full list.
				done[0] = true;
			}

			public void RequestedAll() {
				out.add("all");
			}

			public void Error(int errorCode, int responseCode) {
				throw new AssertionError(errorCode + "/" + responseCode);
			}
		};
		if (type == 0) {
			hm.getChatMessages(new MessageHistory(target, count), cb);
		} else {
			hm.getGroupChatMessages(new MessageHistory(target, count), cb);
		}
		// Waits for the first Success only; a later batch would not be awaited.
		waitFor(() -> done[0]);
		return out;
	}

	/**
	 * Collects successful sends; a send error fails the test by throwing from the callback.
	 */
	private static CMChatListener.CMCallBack sent(List<CMMessage> sent) {
		return new CMChatListener.CMCallBack() {
			public void onSuccess(CMMessage m) {
				sent.add(m);
			}

			public void onProgress(CMMessage m, int progress) {
			}

			public void onError(CMMessage m, String error) {
				throw new AssertionError(error);
			}
		};
	}

	/**
	 * Incoming chats and group chats share received; info, ack and group events go to events with
	 * the group id and, where given, the sender.
	 */
	private class Listener extends StandInRule.SdkListener {
		public void onContactInfoUpdated(String user, String attr, String value) {
			events.add("info:" + user + ":" + attr + ":" + value);
		}

		public void onReceivedChatMessage(CMMessage msg) {
			received.add(msg);
		}

		public void onReceivedGroupChatMessage(CMMessage msg) {
			received.add(msg);
		}

		public void onReceivedAckMessage(AckMessage ack) {
			events.add("ack:" + ack.getFrom() + ":" + ack.getTo() + ":" + ack.getGuid());
		}

		public void onReceivedMemberNickChangedMessage(CMMessage msg, String groupId, String nick) {
			events.add("nick:" + groupId + ":" + nick);
		}

		public void onReceivedSetGroupNameMessage(CMMessage msg, String groupId, String name) {
			events.add("name:" + groupId + ":" + msg.getFrom() + ":" + name);
		}

		public void onReceivedAddMembersMessage(CMMessage msg, String groupId, List<CMMember> members) {
			for (CMMember m : members) {
				// One add event per added member, each with the group, the sender and "id nick".
				events.add("add:" + groupId + ":" + msg.getFrom() + ":" + m.getMemberId() + " " + m.getMemberNick());
			}
		}

		public void onReceivedKickMemberMessage(CMMessage msg, String groupId, CMMember member) {
			events.add("kick:" + groupId + ":" + msg.getFrom() + ":" + member.getMemberId() + " " + member.getMemberNick());
		}
	}
}
