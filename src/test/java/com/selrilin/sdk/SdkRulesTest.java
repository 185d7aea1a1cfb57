/*
 * Checks rules the SDK applies before it talks to the server (app key, user names, group names)
 * and how it turns stored stanzas and system pushes into objects, running under Robolectric. setUp
 * points the SDK's static state (app key, own JID, service names) at a fixed test account.
 * tearDown sets the key back to 100001lf and restores the saved statics, so one test's changes
 * don't leak into the next. The stanza test builds raw message XML through parse, which always
 * appends an info element with guid 7 and timestamp 1700000000000. Many getters are joined into
 * one string per assertion, so a single failure shows every field at once.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selrilin.sdk.entity.CMMember;
import com.mobile.liangfang.StandInRule;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.CMPacketListener;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the SDK applies before it calls the server, and how it reads stored stanzas (history) back. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	/**
	 * ROOM's local part g1 is what the tests expect back as the group id, and its domain matches
	 * the conference service name set in setUp.
	 */
	private static final String ME = "13900000001", B = "13900000002", ROOM = "g1@conference.im.local";
	/**
	 * Captured when the instance is built, before setUp changes these statics. JUnit creates a
	 * fresh instance for each test method, so each test saves the values current at that point and
	 * tearDown puts them back.
	 */
	private final String[] saved = { SdkUtils.myJid, CMChatConfig.ServerConfig.xmppServiceName,
			CMChatConfig.ServerConfig.xmppConferenceServiceName };
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// A valid key that later steps rely on: the JIDs below carry it as the 100001lf_ prefix,
		// and the key test expects a rejected init to leave exactly this value in place.
		CMIMHelper.getCmAccountManager().init(context, "100001lf");
		CMIMHelper.getHistoryMessageManager(); // as for history: the SDK's extension providers are registered
		// Own JID with the key prefix and the /Smack resource; parse addresses every stanza to
		// this user.
		SdkUtils.myJid = "100001lf_" + ME + "@im.local/Smack";
		CMChatConfig.ServerConfig.xmppServiceName = "im.local";
		CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference.im.local";
	}

	@After
	public void tearDown() {
		// The key is reset explicitly because appKeyIsCheckedAndNamesTheUsersJid leaves 200002ab
		// installed and the key is not among the saved values.
		CMIMHelper.getCmAccountManager().init(context, "100001lf");
		SdkUtils.myJid = saved[0];
		CMChatConfig.ServerConfig.xmppServiceName = saved[1];
		CMChatConfig.ServerConfig.xmppConferenceServiceName = saved[2];
	}

	@Test
	public void appKeyIsCheckedAndNamesTheUsersJid() {
		// Every entry must throw a RuntimeException and leave the setUp key unchanged. The cases
		// are null, wrong lengths (10001lf, 100001l, 100001lfx), a digit 1 in place of the letter
		// l (1000011f), and an underscore.
		for (String bad : new String[] { null, "10001lf", "100001l", "1000011f", "100001lfx", "100001_lf" }) {
			try {
				CMIMHelper.getCmAccountManager().init(context, bad);
				// fail throws AssertionError, an Error rather than a RuntimeException, so an
				// accepted key escapes the catch below and fails the test.
				fail(bad);
			} catch (RuntimeException e) {
				assertEquals("100001lf", CMChatConfig.appKey);
			}
		}
		// The expected JIDs show that surrounding spaces are dropped and the letters are
		// lower-cased: " 200002AB " becomes the prefix 200002ab_.
		CMIMHelper.getCmAccountManager().init(context, " 200002AB ");
		// With false the result is a bare JID with no resource, as the expected string shows.
		assertEquals("200002ab_" + B + "@im.local", SdkUtils.getJidWithServiceName(B, false));
		// The reverse mapping: the key prefix, the domain and the /Smack resource are stripped,
		// leaving the phone number.
		assertEquals(B, SdkUtils.getUserNameFromUserId("200002ab_" + B + "@im.local/Smack"));
		// For a room address everything after the first slash comes back, including the spaces
		// inside the nick.
		assertEquals(B + " 张 三", SdkUtils.getAddressFromString(ROOM + "/" + B + " 张 三", false));
	}

	@Test
	public void namesAreCheckedBeforeTheServerIsCalled() {
		// Twenty-four characters, the longest name the test accepts; max + "E" (25 characters)
		// must be refused.
		String max = "abcdefghij0123456789ABCD";
		assertTrue(SdkUtils.checkUserName("abc123") && SdkUtils.checkUserName(max));
		// Refused: null, five characters, 25 characters, an underscore, a space and six non-ASCII
		// characters. Together with the accepted cases above, these bound names to 6–24 ASCII
		// letters and digits.
		for (String bad : new String[] { null, "abc12", max + "E", "abc_123", "abc 123", "张三丰一二三" }) {
			assertFalse(bad, SdkUtils.checkUserName(bad));
		}
		// A null list is refused and an empty list passes. A single bad entry ("ab", too short)
		// fails the whole list even though ME is valid.
		assertFalse(SdkUtils.checkUserNameList(null));
		assertTrue(SdkUtils.checkUserNameList(Collections.<String>emptyList()));
		assertFalse(SdkUtils.checkUserNameList(Arrays.asList(ME, "ab")));
		// Unlike the user-name checks, this returns the trimmed name instead of a boolean.
		assertEquals("春耕群", SdkUtils.checkGroupName("  春耕群 "));
		// Fifty zeros, the longest group name accepted; one more character must throw.
		String fifty = String.format("%050d", 0);
		assertEquals(fifty, SdkUtils.checkGroupName(fifty));
		// null, a name that is blank after trimming, and 51 characters must all throw
		// IllegalArgumentException. The AssertionError from fail is not caught by this catch.
		for (String bad : new String[] { null, "   ", fifty + "1" }) {
			try {
				SdkUtils.checkGroupName(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// refused before any packet
			}
		}
	}

	@Test
	public void storedStanzasResolveAsTheyWereSent() {
		// a member's image in the group: "<id> <nick>" splits at the first space
		CMMessage m = parse("groupchat", ROOM + "/" + B + " 张 三", "file msg", "<x xmlns='jabber:x:fileMessageExtention'>"
				+ "<fileType>1</fileType><fileName>a.jpg</fileName><fileLength>2048</fileLength><original_link>http://h/o</original_link>"
				+ "<middle_link>http://h/m</middle_link><small_link>http://h/s</small_link><width>640</width></x>");
		// The cast itself checks that fileType 1 yields an image body.
		ImageMessageBody img = (ImageMessageBody) m.getMessageBody();
		// Expected fields in order: received (1); group chat (1); content type 1; sender B, taken
		// before the first space of the resource; the nick after that space, which keeps its inner
		// space; group id g1; then guid and time from parse's info element.
		assertEquals("1:1:1:" + B + ":张 三:g1:7:1700000000000", m.getSendOrRecv() + ":" + m.getChatType() + ":" + m.getContentType()
				+ ":" + m.getFrom() + ":" + m.getFromNick() + ":" + m.getGroupInfo().getGroupId() + ":" + m.getGuid() + ":" + m.getTime());
		// The stanza has width 640 but no height element, yet 100 is expected, so the height comes
		// from the parser and not from the XML.
		assertEquals("a.jpg|2048|http://h/o|http://h/m|http://h/s|640x100", img.getFileName() + "|" + img.getFileLength() + "|"
				+ img.getOriginalUri() + "|" + img.getMiddleUri() + "|" + img.getSmallUri() + "|" + img.getWidth() + "x" + img.getHeight());

		// a voice message in a one-to-one chat
		m = parse("chat", "100001lf_" + B + "@im.local/Smack", "file msg", "<x xmlns='jabber:x:fileMessageExtention'><fileType>2</fileType>"
				+ "<fileName>v.amr</fileName><fileLength>900</fileLength><original_link>http://h/v</original_link><duration>3</duration></x>");
		// fileType 2 yields an audio body; its duration of 3 is read from the duration element.
		AudioMessageBody voice = (AudioMessageBody) m.getMessageBody();
		// Chat type 0 marks one-to-one chat and content type 2 marks voice. The sender is the
		// phone number between the 100001lf_ prefix and the domain.
		assertEquals("1:0:2:" + B + ":v.amr|900|http://h/v|3", m.getSendOrRecv() + ":" + m.getChatType() + ":" + m.getContentType() + ":"
				+ m.getFrom() + ":" + voice.getFileName() + "|" + voice.getFileLength() + "|" + voice.getOriginalUri() + "|" + voice.getDuration());

		// body-less group events: rename, kick (another actor), leave (the member is the actor)
		m = parse("groupchat", ROOM + "/" + B + " 张 三", null, "<x xmlns='set-natural-name'><name>新群名</name></x>");
		// A rename yields content type 5 and a generated text: the sender's nick followed by the
		// quoted new name.
		assertEquals("1:5:g1:新群名:张 三修改群名字为\"新群名\"", m.getChatType() + ":" + m.getContentType() + ":" + m.getGroupInfo().getGroupId()
				+ ":" + ((SetNameMessage) m.getGroupInfo()).getGroupName() + ":" + m.getMessageBody().getContent());
		// Actor B removes member 13900000003. The group info is a KickMemberMessage whose member
		// id and nick are split from the item's nick attribute, while the message sender stays B.
		m = parse("groupchat", ROOM + "/" + B + " 张 三", null, memberLeft("13900000003", "13900000003 小C", B, B + " 张 三"));
		CMMember kicked = ((KickMemberMessage) m.getGroupInfo()).getMember();
		assertEquals("13900000003:小C:" + B + ":张 三将小C移除了该群", kicked.getMemberId() + ":" + kicked.getMemberNick() + ":"
				+ m.getFrom() + ":" + m.getMessageBody().getContent());
		// Member and actor are the same user here, and the test expects an ExitGroupMessage
		// instead of a kick.
		m = parse("groupchat", ROOM + "/" + B + " 张 三", null, memberLeft(B, B + " 张 三", B, B + " 张 三"));
		assertTrue(m.getGroupInfo() instanceof ExitGroupMessage);
		assertEquals("张 三退出了该群", m.getMessageBody().getContent());
		// an instruction is no message, nor is a body-less group stanza without an event
		assertNull(parse("normal", "im.local", null, "<Instruction xmlns='http://jabber.org/protocol/Instruction'/>"));
		assertNull(parse("groupchat", ROOM + "/" + B + " 张 三", null, ""));
	}

	@Test
	public void systemMessagesWithoutContentArriveEmpty() throws Exception {
		// Synchronized because the listener adds entries on the worker threads below while the
		// test thread reads the list.
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		// Only onReceivedSystemMessage is overridden. Each system message delivered becomes one
		// "from:type:title:content" string, so any other callback leaves no trace in got.
		CMPacketListener listener = new CMPacketListener(new StandInRule.SdkListener() {
			public void onReceivedSystemMessage(SystemMessage m) {
				got.add(m.getFrom() + ":" + m.getType() + ":" + m.getTitle() + ":" + m.getContent());
			}
		});
		// no msg_content; a developer push whose content holds no content element; one in plain text
		String push = "<msgbiztype>DEVELOPER_CENTER_PUSH</msgbiztype><msg_content>";
		// In the second case msg_content holds escaped markup, so the parser sees the text
		// <title>标题</title> inside it.
		for (String body : new String[] { "<msgbiztype>NOTICE</msgbiztype>", push + "&lt;title&gt;标题&lt;/title&gt;</msg_content>",
				push + "通知</msg_content>" }) {
			// Addressed to this user's bare JID with the app-key prefix.
			Message m = new Message("100001lf_" + ME + "@im.local", Message.Type.normal);
			m.setFrom("sys@pubacct.im.local");
			m.setPacketID(Packet.ID_NOT_AVAILABLE); // no receipt to send
			m.setBody("<msg>" + body + "</msg>");
			// processPacket runs on its own thread, so a call that never returns is caught by the
			// join timeout instead of hanging the test. An exception is recorded in got, where it
			// breaks the final list comparison.
			Thread t = new Thread(() -> {
				try {
					listener.processPacket(m);
				} catch (Exception e) {
					got.add(e.toString());
				}
			});
			// A daemon thread, so one stuck in processPacket does not keep the JVM alive after the
			// assertion fails.
			t.setDaemon(true);
			t.start();
			t.join(5000);
			// If the thread is still alive after 5 s, processPacket did not return for this body.
			assertFalse(body, t.isAlive());
		}
		// Order follows the loop order. The sender reduces to the local part sys, and title and
		// content are null when the stanza lacks them; the plain-text push yields neither.
		assertEquals(Arrays.asList("sys:NOTICE:null:null", "sys:DEVELOPER_CENTER_PUSH:标题:null", "sys:DEVELOPER_CENTER_PUSH:null:null"), got);
	}

	/**
	 * Builds a MUC user extension with affiliation and role none. The member and actor JIDs get
	 * the 100001lf_ prefix and the im.local domain, and both nicks use the "<id> <nick>" form the
	 * parser splits.
	 */
	private static String memberLeft(String member, String nick, String actor, String actorNick) {
		return "<x xmlns='http://jabber.org/protocol/muc#user'><item affiliation='none' role='none' jid='100001lf_" + member
				+ "@im.local' nick='" + nick + "'><actor jid='100001lf_" + actor + "@im.local' nick='" + actorNick + "'/></item></x>";
	}

	/** A stanza as the history endpoints return it, through resovleMessageXML. */
	private static CMMessage parse(String type, String from, String body, String x) {
		// The body element is added only when body is non-null, so body-less event stanzas can be
		// built. The info element with guid 7 and timestamp 1700000000000 is always appended after
		// the extension.
		return MessageParserUtils.resovleMessageXML("<message xmlns='jabber:client' id='p1' type='" + type + "' from='" + from
				+ "' to='100001lf_" + ME + "@im.local'>" + (body == null ? "" : "<body>" + body + "</body>") + x
				+ "<info xmlns='urn:cmcc:xmpp:info' guid='7' timestamp='1700000000000'/></message>");
	}
}
