/*
 * Drives one-to-one chat, voice messages and group chat under Robolectric, from the home screen
 * into ChatActivity. Each test seeds users in UserStore, opens peer XMPP connections that act as
 * the other parties, logs the app in as me, then checks three things: the chat's rows, the packets
 * the peers collect and what MessageGroupDB keeps. Work the app posts to the main looper runs only
 * when a helper idles it, so tab, rows and pull idle before reading views. Cross-thread results
 * are polled through waitFor rather than read once. me must be set before login and voice, which
 * both read it.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.befriend;
import static com.mobile.liangfang.StandInRule.jid;
import static com.mobile.liangfang.StandInRule.peer;
import static com.mobile.liangfang.StandInRule.sendChat;
import static com.mobile.liangfang.StandInRule.waitFor;
import static com.mobile.liangfang.activity.ActionActivityTest.clickItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.adapter.VoicePlayClickListener;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.UserStore;

/** One-to-one chat, voice messages and group chat, from the IM home through ChatActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Set by login; a test must call login before any step that reads it.
	 */
	private PushApplication app;
	/**
	 * Number of the logged-in user; voice addresses its packets to this user's jid.
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void oneToOneChat() throws Exception {
		me = "13917170001";
		String friend = "13917170002", other = "13917170003";
		UserStore.get().add(me, "冯二", "01");
		UserStore.get().add(friend, "陈三", "01");
		UserStore.get().add(other, "褚四", "01");
		XMPPTCPConnection peer = peer(friend), stranger = peer(other);
		befriend(me, peer, friend);
		// The collector is made before login so nothing the app sends is missed; it keeps only
		// Message packets, and body skips those without a body.
		PacketCollector atPeer = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		login();
		MessageGroupDB db = app.getMessageGroupDB();

		// 好友 tab → tap the friend → ChatActivity
		ActivityController<MsgFragActivity> home = home();
		home.get().findViewById(R.id.bn_friend).performClick();
		// The friend list fills after login on its own schedule, so the test waits for the single
		// friend before tapping row 0.
		waitFor(() -> tab(home).getAdapter().getCount() == 1);
		clickItem(tab(home), 0);
		// open pauses the home, builds the chat from the intent the tap started, then stops the
		// home.
		ActivityController<ChatActivity> chat = open(home);
		ChatActivity c = chat.get();
		assertEquals("陈三", text(c.findViewById(R.id.ivTitleName)));
		ListView msgs = (ListView) c.findViewById(R.id.msg_listView);

		// text + 发送: the bubble shows at once, the friend gets it, the database keeps it
		EditText et = (EditText) c.findViewById(R.id.msg_et);
		et.setText("今天下雨吗");
		c.findViewById(R.id.send_btn).performClick();
		// Sending clears the input; the bubble is already in the list when the click returns,
		// while the database row is only awaited.
		assertEquals("", et.getText().toString());
		assertEquals(1, rows(msgs));
		assertEquals("今天下雨吗", text(row(msgs, 0).findViewById(R.id.textView2)));
		assertEquals("今天下雨吗", body(atPeer).getBody());
		waitFor(() -> db.getCMMsg(friend, 0, me).size() == 1);
		// an empty text sends nothing
		c.findViewById(R.id.send_btn).performClick();
		assertEquals(1, rows(msgs));

		// the friend answers: it shows in the open chat, read
		sendChat(peer, me, "下午有雨");
		waitFor(() -> rows(msgs) == 2);
		View left = row(msgs, 1);
		assertEquals("下午有雨", text(left.findViewById(R.id.textView2)));
		assertEquals("陈三", text(left.findViewById(R.id.name)));
		// The chat is open, so the incoming text is stored as read and the unread count stays 0.
		assertEquals(0, db.getUnReadCMMsg(friend));
		assertEquals(2, db.getCMMsg(friend, 0, me).size());
		// someone else's message is saved but stays out of this chat
		sendChat(stranger, me, "借个农机");
		// Waiting for the stranger's row first keeps the next check from passing before that
		// message has even arrived.
		waitFor(() -> db.getCMMsg(other, 0, me).size() == 1);
		assertEquals(2, rows(msgs));

		// back to the home: the news tab lists the conversation with its last text
		c.findViewById(R.id.layLeft).performClick();
		assertTrue(c.isFinishing());
		// finish only marks the activity, so the test drives pause, stop and destroy itself before
		// bringing the home back.
		chat.pause().stop().destroy();
		home.restart().resume();
		home.get().findViewById(R.id.bn_news).performClick();
		// Two conversations exist; the stranger's arrived last and sits first, so the friend's is
		// at index 1.
		View news = row(tab(home), 1);
		assertEquals("下午有雨", text(news.findViewById(R.id.recent_list_item_msg)));

		// the app goes to the background; eleven messages arrive: saved unread, notified
		home.pause().stop();
		// Eleven messages go past the ten rows the chat later shows on one page, so the pull below
		// has an older page to load.
		for (int i = 1; i <= 11; i++) {
			sendChat(peer, me, "第" + i + "条");
		}
		waitFor(() -> db.getUnReadCMMsg(friend) == 11);
		List<Notification> shown = shadowOf(app.getNotificationManager()).getAllNotifications();
		// One notification for eleven messages: it is replaced each time, and its ticker is the
		// last text.
		assertEquals(1, shown.size());
		assertEquals("第11条", shown.get(0).tickerText.toString());
		home.restart().resume();
		news = row(tab(home), 0);
		assertEquals("第11条", text(news.findViewById(R.id.recent_list_item_msg)));
		assertEquals("11", text(news.findViewById(R.id.unreadmsg)));

		// the notification opens that chat: the count clears, the last page of the history shows
		home.pause().stop();
		// Sending the pending intent records the started activity on the application's shadow,
		// which is read next.
		shown.get(0).contentIntent.send();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		c = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals(0, db.getUnReadCMMsg(friend));
		assertEquals("陈三", text(c.findViewById(R.id.ivTitleName)));
		ListView again = (ListView) c.findViewById(R.id.msg_listView);
		// Only the latest 10 of the 13 stored messages show: 1 sent, 1 answer and 11 background
		// ones, with the eleventh at the bottom.
		assertEquals(10, rows(again));
		assertEquals("第11条", text(row(again, 9).findViewById(R.id.textView2)));
		// pulling down loads the older page
		pull(again);
		// The older page adds the remaining 3, so 10 + 3 = 13 and row 0 is the very first text
		// sent.
		assertEquals(13, rows(again));
		assertEquals("今天下雨吗", text(row(again, 0).findViewById(R.id.textView2)));
	}

	@Test
	public void voiceMessages() throws Exception {
		me = "13917170011";
		String friend = "13917170012";
		UserStore.get().add(me, "卫五", "01");
		UserStore.get().add(friend, "蒋六", "01");
		XMPPTCPConnection peer = peer(friend);
		befriend(me, peer, friend);
		PacketCollector atPeer = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with an SD card
		// With no path set, the incoming voice must still land under the app's cache directory, as
		// checked against getCacheDir below.
		ChatActivity.cachePath = null; // a fresh process: no chat screen has been opened yet
		login();
		MessageGroupDB db = app.getMessageGroupDB();

		// the friend's voice arrives in the background: downloaded into the cache, kept unread, notified
		byte[] sound = "#!AMR\n friend voice".getBytes("UTF-8");
		File mine = new File(app.getFilesDir(), "reply.amr");
		Files.write(mine.toPath(), sound);
		String im = System.getProperty("im.http");
		// Uploads the file through the IM server's HTTP endpoint, takes original_link from its
		// JSON reply and sends it as a 3-second voice packet.
		peer.sendPacket(voice(new JSONObject(HttpRequest.postRequestWithFile(im + "/file/upload", null, "reply.amr", mine))
				.getString("original_link"), "reply.amr", 3));
		waitFor(() -> db.getUnReadCMMsg(friend) == 1);
		File saved = new File(db.getCMMsg(friend, 0, me).get(0).getCMMsg_ORIGINAL_URI());
		assertTrue(saved.getPath(), saved.getPath().startsWith(app.getCacheDir().getPath()));
		assertTrue(Arrays.equals(sound, Files.readAllBytes(saved.toPath())));
		assertEquals("[语音消息]", shadowOf(app.getNotificationManager()).getAllNotifications().get(0).tickerText.toString());

		// the chat shows it; a tap plays it, the speak animation running
		ActivityController<MsgFragActivity> home = home();
		home.get().findViewById(R.id.bn_friend).performClick();
		waitFor(() -> tab(home).getAdapter().getCount() == 1);
		clickItem(tab(home), 0);
		ChatActivity c = open(home).get();
		ListView msgs = (ListView) c.findViewById(R.id.msg_listView);
		View got = row(msgs, 0);
		// Length shows as whole seconds with a double quote: duration 3 becomes 3".
		assertEquals("3\"", text(got.findViewById(R.id.tv_length)));
		// Registers a 3000 ms media entry for the saved path so the shadow player can play that
		// file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ImageView icon = (ImageView) got.findViewById(R.id.iv_voice);
		icon.performClick();
		assertTrue(VoicePlayClickListener.isPlaying);
		assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
		// Idling 4 seconds passes the 3000 ms duration, so playback completes and the flag clears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(VoicePlayClickListener.isPlaying);

		// holding the speak button records; under one second is refused with its toast
		c.findViewById(R.id.btn_set_mode_voice).performClick();
		View speak = c.findViewById(R.id.btn_press_to_speak), hint = c.findViewById(R.id.recording_hint);
		assertEquals(View.VISIBLE, speak.getVisibility());
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		// The recorder is a private field read by reflection; it is read again after the later
		// press rather than kept.
		ShadowMediaRecorder rec = shadowOf((MediaRecorder) field(c, "voiceRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
		assertEquals(View.VISIBLE, c.findViewById(R.id.recording_container).getVisibility());
		// Releasing at once is under one second, so it is refused with a toast instead of being
		// sent.
		touch(speak, MotionEvent.ACTION_UP, 10);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		// sliding up cancels
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		// y = -80 lies above the button; moving out of it switches the hint to release-to-cancel.
		touch(speak, MotionEvent.ACTION_MOVE, -80);
		assertEquals(c.getString(R.string.release_to_cancel), text(hint));
		// Real time passes beyond one second, so the only reason the release sends nothing is the
		// slide-up cancel.
		Thread.sleep(1100);
		touch(speak, MotionEvent.ACTION_UP, -80);
		assertEquals(View.INVISIBLE, c.findViewById(R.id.recording_container).getVisibility());
		// Still only the received voice: the cancelled recording added no row.
		assertEquals(1, rows(msgs));

		// held for a second: the recording is uploaded and its link sent
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		rec = shadowOf((MediaRecorder) field(c, "voiceRecorder"));
		assertFalse(rec.getOutputPath(), new File(rec.getOutputPath()).getName().contains(":")); // FAT takes no ':'
		byte[] recorded = "#!AMR\n my voice".getBytes("UTF-8");
		// Gives the upload real content to compare once it has been downloaded from the sent link.
		Files.write(Paths.get(rec.getOutputPath()), recorded); // what the recorder writes
		Thread.sleep(1100);
		touch(speak, MotionEvent.ACTION_UP, 10);
		// Releasing after more than a second stops and releases the recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertEquals(2, rows(msgs));
		// Held about 1.1 s, shown as 1".
		assertEquals("1\"", text(row(msgs, 1).findViewById(R.id.tv_length)));
		// The voice's metadata travels in this extension; fileType 2 marks voice and duration is
		// whole seconds.
		String x = body(atPeer).getExtension("x", "jabber:x:fileMessageExtention").toXML().toString();
		Matcher link = Pattern.compile("<original_link>(.*?)</original_link>").matcher(x);
		assertTrue(x, x.contains("<fileType>2</fileType>") && x.contains("<duration>1</duration>") && link.find());
		// Downloading the sent link returns the recorded bytes, which proves the upload succeeded.
		assertTrue(Arrays.equals(recorded, HttpRequest.getRequest(link.group(1)).getBytes("UTF-8")));
		waitFor(() -> db.getCMMsg(friend, 0, me).size() == 2);

		// a voice arriving while the chat is open shows there, downloaded
		peer.sendPacket(voice(link.group(1), "back.amr", 1));
		waitFor(() -> rows(msgs) == 3);
		// The download lands in the rec folder under cachePath with the packet's fileName.
		assertTrue(Arrays.equals(recorded, Files.readAllBytes(new File(ChatActivity.cachePath, "rec/back.amr").toPath())));
	}

	@Test
	public void groupChat() throws Exception {
		me = "13917170021";
		String a = "13917170022", b = "13917170023";
		UserStore.get().add(me, "韩七", "01");
		UserStore.get().add(a, "杨八", "01");
		UserStore.get().add(b, "朱九", "01");
		XMPPTCPConnection pa = peer(a), pb = peer(b);
		befriend(me, pa, a);
		PacketCollector atA = pa.createPacketCollector(new PacketTypeFilter(Message.class));
		PacketCollector atB = pb.createPacketCollector(new PacketTypeFilter(Message.class));
		login();
		// the group, made as AddGroupActivity makes it
		HashMap<String, String> members = new HashMap<String, String>();
		members.put(a, "杨八");
		members.put(b, "朱九");
		for (int i = 40; i < 58; i++) { // 18 more: 21 members, more than a page (20) of the member list
			UserStore.get().add("139171700" + i, "农户" + i, "01");
			members.put("139171700" + i, "农户" + i);
		}
		// Creating the group sends each member a message whose body is create group, checked at
		// both peers.
		String groupId = CMIMHelper.getCmGroupManager().createGroup("春耕互助群", "群描述...", "韩七", members).getGroupId();
		assertEquals("create group", body(atA).getBody());
		assertEquals("create group", body(atB).getBody());

		// 群组 tab → tap the group → its chat; a text reaches every member, once in the chat
		ActivityController<MsgFragActivity> home = home();
		home.get().findViewById(R.id.bn_qunzu).performClick();
		waitFor(() -> tab(home).getAdapter().getCount() == 1);
		clickItem(tab(home), 0);
		ChatActivity c = open(home).get();
		assertEquals("春耕互助群", text(c.findViewById(R.id.ivTitleName)));
		ListView msgs = (ListView) c.findViewById(R.id.msg_listView);
		((EditText) c.findViewById(R.id.msg_et)).setText("明早集合");
		c.findViewById(R.id.send_btn).performClick();
		assertEquals("明早集合", text(row(msgs, 0).findViewById(R.id.textView2)));
		assertEquals("明早集合", body(atA).getBody());
		assertEquals("明早集合", body(atB).getBody());
		MessageGroupDB db = app.getMessageGroupDB();
		waitFor(() -> db.getGroupCMMsg(groupId, 0, me).size() == 1);
		Thread.sleep(500); // the echo that proved delivery has reached the app's listener too
		// The room echoes the sent text back, yet the list and the database each hold it only
		// once.
		assertEquals(1, rows(msgs));
		assertEquals(1, db.getGroupCMMsg(groupId, 0, me).size());

		// a member's message shows with their nick
		Message m = new Message(groupId + "@conference.im.local", Message.Type.groupchat);
		m.setBody("收到，带上种子");
		pa.sendPacket(m);
		waitFor(() -> rows(msgs) == 2);
		View left = row(msgs, 1);
		assertEquals("收到，带上种子", text(left.findViewById(R.id.textView2)));
		assertEquals("杨八", text(left.findViewById(R.id.name)));
		assertEquals(0, db.getUnReadCMMsg(groupId));

		// the title button lists the members
		c.findViewById(R.id.layRight).performClick();
		Intent intent = shadowOf(c).getNextStartedActivity();
		assertEquals(GroupItemActivity.class.getName(), intent.getComponent().getClassName());
		File image = new File(ChatActivity.cachePath, "image");
		// The chat has already made the image folder; a file in it that is no avatar must not
		// break the member list.
		assertTrue(image.isDirectory() && new File(image, "notes.txt").createNewFile()); // no avatar
		GroupItemActivity items = Robolectric.buildActivity(GroupItemActivity.class, intent).setup().get();
		ListView list = (ListView) items.findViewById(R.id.listView);
		// the list's own count (header + 20 + footer) moves only when the adapter tells it
		waitFor(() -> list.getCount() == 22);
		// Adapter positions are header 0, members 1 to 20, footer 21; clicking the footer loads
		// the 21st member, so the count becomes 23.
		list.getAdapter().getView(21, null, list).performClick(); // the footer loads the next page
		waitFor(() -> list.getCount() == 23);
		Set<String> names = new HashSet<String>();
		// row skips the header, so indexes 0 to 20 are the 21 members.
		for (int i = 0; i < 21; i++) {
			names.add(text(row(list, i).findViewById(R.id.name)));
		}
		assertTrue(names.size() == 21 && names.containsAll(Arrays.asList("韩七", "杨八", "朱九")));
	}

	@Test
	public void chatOpensWithNoImageFolderOrOtherFilesInIt() throws Exception {
		me = "13917170031";
		UserStore.get().add(me, "秦十", "01");
		login();
		// Opened straight from an intent with these extras, with no home screen involved.
		Intent intent = new Intent().putExtra("key", "friendList").putExtra("userName", "13917170032");
		Robolectric.buildActivity(ChatActivity.class, intent).setup(); // a fresh install: no image folder yet
		File image = new File(ChatActivity.cachePath, "image");
		// mkdirs returns true only if it created the folder, which proves the first open left none
		// behind.
		assertTrue(image.mkdirs() && new File(image, "notes.txt").createNewFile()); // a file that is no avatar
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// The number has no user record, so the title falls back to the number itself.
		assertEquals("13917170032", text(c.findViewById(R.id.ivTitleName)));
	}

	// ---------------------------------------------------------------- helpers

	/** The returning user's background login, which registers the app's message callbacks. */
	private void login() throws Exception {
		// The process-wide application instance; MessageGroupDB and the notification manager are
		// read from it.
		app = PushApplication.getInstance();
		StandInRule.autoLogin(me);
	}

	/** 首页 聊天 → the IM home */
	private static ActivityController<MsgFragActivity> home() {
		// Builds the home screen and taps its chat button, then builds the activity the started
		// intent names.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_chat).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MsgFragActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MsgFragActivity.class, intent).setup();
	}

	/** The chat the home asked for, the home going to the back as it opens. */
	private static ActivityController<ChatActivity> open(ActivityController<MsgFragActivity> home) {
		// Pausing the home before the chat is set up, and stopping it only afterwards, follows the
		// order Android uses when one activity replaces another.
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		home.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		home.stop();
		return chat;
	}

	/** The next message with a body the collector gets (the app's main looper keeps running meanwhile). */
	private static Message body(PacketCollector collector) throws Exception {
		// A one-element array lets the polling lambda hand back its result.
		Message[] got = new Message[1];
		waitFor(() -> {
			// Drains queued packets until one has a body; bodyless packets are thrown away and are
			// gone from the collector.
			for (Packet p; got[0] == null && (p = collector.pollResult()) != null;) {
				got[0] = ((Message) p).getBody() != null ? (Message) p : null;
			}
			return got[0] != null;
		});
		return got[0];
	}

	private static ListView tab(ActivityController<MsgFragActivity> home) {
		// Runs posted adapter updates so the list is current when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) home.get().findViewById(R.id.frag_add).findViewById(R.id.list);
	}

	/** Data rows (the chat list has a pull header and a footer). */
	private static int rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		// The adapter counts the header and footer views, so they are subtracted to get the data
		// rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// Adapter positions include the headers; a null convertView makes a fresh row on every
		// call.
		int at = i + list.getHeaderViewsCount();
		return list.getAdapter().getView(at, null, list);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private Message voice(String link, String name, int seconds) {
		// Sent by a peer to me; the body text is fixed and the voice itself is described by the
		// extension.
		Message voice = new Message(jid(me), Message.Type.chat);
		voice.setBody("file msg");
		DefaultPacketExtension file = new DefaultPacketExtension("x", "jabber:x:fileMessageExtention");
		file.setValue("fileType", "2");
		file.setValue("fileName", name);
		file.setValue("duration", String.valueOf(seconds));
		file.setValue("original_link", link);
		voice.addExtension(file);
		return voice;
	}

	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// A single event at x = 10 with the given y, time stamped now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not at its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Drags the list down (it scrolls to its top, then the header stretches) and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 99 moves, y = 30 to 1990 in steps of 20, each stamped y ms after the down, pull the list
		// far past its top.
		for (int y = 30; y <= 2000; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 2000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
