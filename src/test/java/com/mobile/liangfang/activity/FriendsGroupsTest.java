/*
 * Exercises friend, group and conversation management through the app's screens, driven by peer
 * XMPP connections. Friend tests cover search and add, phone-contact invites, incoming requests
 * and deletion. Group tests cover creation from friends and leaving as a member. Conversation
 * tests cover pinning, muting, clearing and deleting. Each peer's roster subscription mode decides
 * what happens to a request: manual leaves it pending, accept_all accepts it. Database and list
 * changes land on other threads or through posted work, so assertions idle the main looper or poll
 * with waitFor. login, list and text are package-visible so other tests in the package can share
 * them.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.befriend;
import static com.mobile.liangfang.StandInRule.jid;
import static com.mobile.liangfang.StandInRule.peer;
import static com.mobile.liangfang.StandInRule.waitFor;
import static org.jivesoftware.smack.Roster.SubscriptionMode.accept_all;
import static org.jivesoftware.smack.Roster.SubscriptionMode.manual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.entity.Notify;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.UserStore;

/** Friends (search, requests, contacts, delete), groups (create, notice, leave), conversations. */
@RunWith(RobolectricTestRunner.class)
public class FriendsGroupsTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void friendsSearchRequestsContactsAndDelete() throws Exception {
		// The stranger number is never added to UserStore, so it acts as an unregistered phone
		// contact.
		String me = "13914140201", friend = "13914140202", p = "13914140203", t = "13914140204", q = "13914140205",
				r = "13914140206", stranger = "13914149999";
		String[] names = { "甲", "乙", "丙", "丁", "戊", "己" };
		for (int i = 0; i < 6; i++) {
			// Registers the six numbers ending 1 to 6 with their names; all share the prefix
			// searched below.
			UserStore.get().add("1391414020" + (i + 1), names[i], "01");
		}
		// requests to p and t stay pending, q and r accept theirs
		XMPPTCPConnection f = peer(friend), pp = peer(p, manual), tt = peer(t, manual), qq = peer(q, accept_all),
				rr = peer(r, accept_all);
		befriend(me, f, friend);
		PushApplication app = PushApplication.getInstance();
		MsgFragActivity home = login(me);
		// The friend's message creates a conversation, which must vanish when the friend is
		// deleted.
		say(f, me, "地里见", () -> app.getRecentGroupDB().getRecentList().size() == 1);

		// search: the friend shows 已添加, I cannot add myself, the other one gets a request (and an SMS)
		home.findViewById(R.id.layRight3).performClick();
		// The title's add button opens a popup; its add1 entry starts the friend search screen.
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add1).performClick();
		AddFrieActivity add = Robolectric.buildActivity(AddFrieActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.editor)).setText("1391414020");
		add.findViewById(R.id.search).performClick();
		ListView found = (ListView) add.findViewById(R.id.listView);
		waitFor(() -> found.getAdapter().getCount() == 6);
		// Made before the add click so p's request presence is caught.
		PacketCollector toP = pp.createPacketCollector(new PacketTypeFilter(Presence.class));
		View row = null;
		for (int i = 0; i < 6; i++) {
			row = found.getAdapter().getView(i, row, found); // each row drawn into the one before
			String who = text(row, R.id.phone);
			assertEquals(who.equals(friend) ? "已添加" : "添加", text(row, R.id.addtext));
			if (who.equals(friend)) {
				// An existing friend's add control cannot be clicked.
				assertFalse(row.findViewById(R.id.addlay).isClickable());
			} else if (who.equals(me)) {
				row.findViewById(R.id.addlay).performClick();
				assertEquals("不能添加自己为好友", ShadowToast.getTextOfLatestToast());
			} else if (who.equals(p)) {
				row.findViewById(R.id.addlay).performClick();
				assertEquals("发送请求成功，等待对方验证", ShadowToast.getTextOfLatestToast());
			}
		}
		// Waits up to 5000 ms for the subscribe presence; the status carries the request text.
		assertEquals("您好，" + me + "用户请求添加您为好友！", ((Presence) toP.nextResultOrThrow(5000)).getStatus());
		// The add also sends p an SMS.
		assertEquals(p, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// invite from phone contacts: a registered number gets a request, an unregistered one an SMS
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PacketCollector toT = tt.createPacketCollector(new PacketTypeFilter(Presence.class));
		// Contact 1's number, once its spaces are ignored, is t's, so a request goes out.
		pickContact(add, 1);
		assertEquals("发送请求成功，等待对方验证", ShadowToast.getTextOfLatestToast());
		// The contact path's request text has no greeting prefix, unlike the search path's.
		assertEquals(me + "用户请求添加您为好友！", ((Presence) toT.nextResultOrThrow(5000)).getStatus());
		pickContact(add, 2);
		assertEquals("李四未开通十户联防账户，已经发送短信邀请加入", ShadowToast.getTextOfLatestToast());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(stranger, sms.getDestinationAddress());
		assertEquals("您的好友" + me + add.getString(R.string.phone_message), sms.getText());
		pickContact(add, 3);
		// Contact 3 reports no phone number, so no confirm dialog opens and only a toast appears.
		assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());

		// requests received: one accepted, one refused
		home.findViewById(R.id.bn_notify).performClick();
		NotifyAddActivity notify = Robolectric.buildActivity(NotifyAddActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		ListView requests = (ListView) notify.findViewById(R.id.listView);
		PacketCollector toR = rr.createPacketCollector(new PacketTypeFilter(Presence.class));
		// Sends q's request and then r's, waiting after each, so q is row 0 and r is row 1.
		for (XMPPTCPConnection from : new XMPPTCPConnection[] { qq, rr }) {
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(jid(me));
			from.sendPacket(subscribe);
			// Computed per pass so the lambda gets an effectively final value.
			int n = from == qq ? 1 : 2;
			waitFor(() -> requests.getAdapter().getCount() == n);
		}
		View rowQ = requests.getAdapter().getView(0, null, requests);
		assertEquals(q, text(rowQ, R.id.fromUserName));
		assertEquals("请求添加好友", text(rowQ, R.id.content));
		rowQ.findViewById(R.id.agree).performClick();
		assertEquals("已添加", text(rowQ, R.id.done_agree));
		assertEquals("处理好友请求成功！", ShadowToast.getTextOfLatestToast());
		View rowR = requests.getAdapter().getView(1, rowQ, requests); // Q's row drawn again for R
		// The reused row must show the refuse button again rather than keep Q's handled state.
		assertEquals(View.VISIBLE, rowR.findViewById(R.id.disagree).getVisibility());
		rowR.findViewById(R.id.disagree).performClick();
		assertEquals("已拒绝", text(rowR, R.id.done_agree));
		// Accepting makes the subscription mutual on q's side, shown as type both.
		waitFor(() -> {
			RosterEntry e = qq.getRoster().getEntry(jid(me));
			return e != null && e.getType() == RosterPacket.ItemType.both;
		});
		Presence refused;
		// Other presence packets may reach r first, so they are skipped until the refusal arrives.
		do {
			refused = (Presence) toR.nextResultOrThrow(5000);
		} while (refused.getType() != Presence.Type.unsubscribed);
		String outcome = "";
		// selectAll's order is not fixed, so both orders are accepted.
		for (Notify n : app.getNotifyDB().selectAll()) { // saved: the screen shows the same when opened again
			outcome += n.getFormUserName().equals(q) ? "Q" + n.getMemo2() : "R" + n.getMemo2();
		}
		assertTrue(outcome.equals("Q已添加R已拒绝") || outcome.equals("R已拒绝Q已添加"));

		// my friends list agrees: the old friend and the accepted one
		home.findViewById(R.id.bn_friend).performClick();
		ListView friends = list(home);
		// Sorted names: the original friend and q; p and t are still pending, and refused r is
		// absent.
		waitFor(() -> names(friends).equals("[乙, 戊]"));

		// long-press deletes the friend with its messages and conversation
		int at = "乙".equals(((Map<?, ?>) friends.getAdapter().getItem(0)).get("name")) ? 0 : 1;
		// The listener is called directly; a null view is enough for it.
		friends.getOnItemLongClickListener().onItemLongClick(friends, null, at, at);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确认是否删除好友乙 ？", ((TextView) confirm.findViewById(R.id.txtContent)).getText().toString());
		confirm.findViewById(R.id.dail_bn1).performClick();
		assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
		waitFor(() -> names(friends).equals("[戊]"));
		// Deleting a friend also removes their messages and the conversation made earlier.
		assertTrue(app.getMessageGroupDB().getCMMsg(friend, 0, me).isEmpty());
		assertTrue(app.getRecentGroupDB().getRecentList().isEmpty());
	}

	@Test
	public void groupCreatedFromFriendsReachesMembersWhoCanLeave() throws Exception {
		String a = "13914140211", b = "13914140212", c = "13914140213";
		UserStore.get().add(a, "庚", "01");
		UserStore.get().add(b, "辛", "01");
		UserStore.get().add(c, "壬", "01");
		XMPPTCPConnection cc = peer(c), bb = peer(b);
		befriend(a, cc, c);
		befriend(a, bb, b);
		// Frees b's account so the app can log in as b later.
		bb.disconnect(); // b comes back as the app
		PushApplication app = PushApplication.getInstance();
		MsgFragActivity home = login(a);

		// pick friends: fewer than two is refused, select-all takes both, a name is needed
		home.findViewById(R.id.layRight3).performClick();
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add2).performClick();
		AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView friends = (ListView) add.findViewById(R.id.listView);
		waitFor(() -> friends.getAdapter().getCount() == 2);
		// Nothing is selected, so creation is refused.
		add.findViewById(R.id.bn2).performClick();
		assertEquals("请选择至少两个以上的用户！", ShadowToast.getTextOfLatestToast());
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		add.findViewById(R.id.bn2).performClick();
		// A second toast shows that one selection is still refused.
		assertEquals(2, ShadowToast.shownToastCount());
		// Select-all checks every friend and flips its own label.
		add.findViewById(R.id.bn1).performClick();
		assertEquals("取消全选", ((TextView) add.findViewById(R.id.bn1)).getText().toString());
		assertTrue(((CheckBox) friends.getAdapter().getView(1, null, friends)
				.findViewById(R.id.checkBox)).isChecked());
		add.findViewById(R.id.bn2).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty name is refused.
		name.findViewById(R.id.dail_bn1).performClick();
		assertEquals("群组名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) name.findViewById(R.id.groupName)).setText("玉米合作群");
		name.findViewById(R.id.dail_bn1).performClick();
		// The success toast is posted, so the looper is run first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("群组创建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		Intent groupsTab = shadowOf(add).getNextStartedActivity();
		// The finished screen opens the home with addGroup set, which shows the groups tab.
		assertTrue(groupsTab.getBooleanExtra("addGroup", false));
		MsgFragActivity mine = Robolectric.buildActivity(MsgFragActivity.class, groupsTab).setup().get();
		ListView groups = list(mine);
		waitFor(() -> list(mine).getAdapter().getCount() == 1);
		Map<?, ?> group = (Map<?, ?>) groups.getAdapter().getItem(0);
		assertEquals("玉米合作群", group.get("groupName"));
		String groupId = (String) group.get("groupId");
		// A member speaks in the new room now, before b logs in; b's copy is checked after its
		// login.
		Message talk = new Message(groupId + "@conference.im.local", Message.Type.groupchat);
		talk.setBody("明早开会");
		cc.sendPacket(talk);

		// a member (the app logged in as b) gets the creation notice, the group and its message
		CMIMHelper.getCmAccountManager().doLogOut();
		HttpRequest.isLogin = false;
		home = login(b);
		waitFor(() -> app.getMessageGroupDB().getGroupCMMsg(groupId, 0, b).size() == 1);
		home.findViewById(R.id.bn_notify).performClick();
		NotifyAddActivity notify = Robolectric.buildActivity(NotifyAddActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		ListView notices = (ListView) notify.findViewById(R.id.listView);
		assertEquals(1, notices.getAdapter().getCount());
		assertEquals("创建新群组玉米合作群,邀你加入", text(notices.getAdapter().getView(0, null, notices), R.id.content));
		home.findViewById(R.id.bn_qunzu).performClick();
		// An effectively final copy for the lambdas, since home was reassigned.
		MsgFragActivity memberHome = home;
		waitFor(() -> list(memberHome).getAdapter().getCount() == 1);
		ListView memberGroups = list(home);
		assertEquals("玉米合作群", text(memberGroups.getAdapter().getView(0, null, memberGroups), R.id.name));

		// leaving fails while the connection is down: the group's messages stay
		XMPPTCPConnection conn = (XMPPTCPConnection) XMPPConnectionManager.getInstance().getConnection();
		conn.disconnect();
		memberGroups.getOnItemLongClickListener().onItemLongClick(memberGroups, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dail_bn1).performClick();
		// The failed leave kept the group's single message.
		assertEquals(1, app.getMessageGroupDB().getGroupCMMsg(groupId, 0, b).size());
		conn.connect(); // logs in again

		// long-press leaves the group: gone from the list (the server's), with its messages and conversation
		memberGroups.getOnItemLongClickListener().onItemLongClick(memberGroups, null, 0, 0);
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确认是否退出玉米合作群 ？", ((TextView) leave.findViewById(R.id.txtContent)).getText().toString());
		leave.findViewById(R.id.dail_bn1).performClick();
		// The list reloads from the server, so it empties only once the leave has gone through.
		waitFor(() -> list(memberHome).getAdapter().getCount() == 0);
		assertTrue(app.getMessageGroupDB().getGroupCMMsg(groupId, 0, b).isEmpty());
		assertTrue(app.getRecentGroupDB().getRecentList().isEmpty());
	}

	@Test
	public void conversationsPinMuteClearAndDelete() throws Exception {
		String me = "13914140221", one = "13914140222", two = "13914140223";
		UserStore.get().add(me, "癸", "01");
		UserStore.get().add(one, "子", "01");
		UserStore.get().add(two, "丑", "01");
		XMPPTCPConnection p1 = peer(one), p2 = peer(two);
		befriend(me, p1, one);
		befriend(me, p2, two);
		PushApplication app = PushApplication.getInstance();
		MsgFragActivity home = login(me);
		say(p1, me, "一号消息", () -> app.getRecentGroupDB().getRecentList().size() == 1);
		// Five milliseconds apart, so the second message is newer and lists first as [丑, 子].
		Thread.sleep(5);
		say(p2, me, "二号消息", () -> app.getRecentGroupDB().getRecentList().size() == 2);
		assertEquals("[丑, 子]", newsNames(home));

		// the chat's settings: pin it (top of the news tab) and mute it
		ListView news = list(home);
		// Index 1 is the older conversation, the one pinned and muted below.
		news.performItemClick(news.getAdapter().getView(1, null, news), 1, 1);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(
				ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// The title button opens the chat's settings screen.
		chat.get().findViewById(R.id.layRight5).performClick();
		Intent settings = shadowOf(chat.get()).getNextStartedActivity();
		chat.pause().stop();
		SetChatStateActivity state = Robolectric.buildActivity(SetChatStateActivity.class, settings).setup().get();
		assertEquals("子", ((TextView) state.findViewById(R.id.ivTitleName)).getText().toString());
		// Switch 1 toggles pinning and switch 2 toggles notices; each reports its new state in a
		// toast.
		state.findViewById(R.id.slipSwitch1).performClick();
		assertEquals("开启消息顶置", ShadowToast.getTextOfLatestToast());
		state.findViewById(R.id.slipSwitch2).performClick();
		assertEquals("关闭消息提示", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.bn_news).performClick();
		// Pinned now, the older conversation sits above the newer one.
		assertEquals("[子, 丑]", newsNames(home));

		// with no screen open: the muted chat's message makes no notification, the other one does
		home.findViewById(R.id.bn_friend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = app.getNotificationManager();
		// A muted chat gives no notification to wait for, so the stored message count is awaited
		// instead.
		say(p1, me, "静音消息", () -> app.getMessageGroupDB().getCMMsg(one, 0, me).size() == 2);
		assertEquals(0, shadowOf(nm).size());
		say(p2, me, "提醒消息", () -> shadowOf(nm).size() == 1);
		assertEquals("提醒消息", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		home.findViewById(R.id.bn_news).performClick();
		assertEquals("[子, 丑]", newsNames(home));
		// with the news tab open: the unpinned chat's message stays below the pinned one
		say(p1, me, "置顶消息", () -> app.getMessageGroupDB().getCMMsg(one, 0, me).size() == 3);
		// sending in the pinned chat keeps it pinned
		chat.start().resume();
		((EditText) chat.get().findViewById(R.id.msg_et)).setText("我的消息");
		chat.get().findViewById(R.id.send_btn).performClick();
		// The pinned conversation stays at index 0 with the sent text as its last message.
		waitFor(() -> "我的消息".equals(app.getRecentGroupDB().getRecentList().get(0).getMessage()));
		chat.pause().stop();
		home.findViewById(R.id.bn_news).performClick();
		say(p2, me, "普通消息", () -> app.getMessageGroupDB().getCMMsg(two, 0, me).size() == 3);
		assertEquals("[子, 丑]", newsNames(home));

		// clear the chat's history
		state.findViewById(R.id.set_news_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getMessageGroupDB().getCMMsg(one, 0, me).isEmpty());
		home.findViewById(R.id.bn_news).performClick();
		// With its history cleared, the conversation leaves the news tab.
		assertEquals("[丑]", newsNames(home));

		// long-press deletes a conversation and its messages
		news = list(home);
		// Position 0 is now the only conversation left.
		news.getOnItemLongClickListener().onItemLongClick(news, null, 0, 0);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(home).getAdapter().getCount());
		assertTrue(app.getRecentGroupDB().getRecentList().isEmpty());
		assertTrue(app.getMessageGroupDB().getCMMsg(two, 0, me).isEmpty());
	}

	private static void say(XMPPTCPConnection from, String to, String text, Callable<Boolean> arrived)
			throws Exception {
		// Sends the text, then waits for the caller's condition, since delivery is asynchronous.
		StandInRule.sendChat(from, to, text);
		waitFor(arrived);
	}

	/** The names in the news tab, top first. */
	private static String newsNames(MsgFragActivity home) {
		// Unsorted, unlike names, because these checks depend on the order.
		ListView news = list(home);
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < news.getAdapter().getCount(); i++) {
			n.add(text(news.getAdapter().getView(i, null, news), R.id.recent_list_item_name));
		}
		return n.toString();
	}

	/** Contacts of the phone: 1 张三 (the registered user 丁), 2 李四 (no account), 3 王五 (no number). */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Contact lookups by id return one row: the name follows the id, and only id 3 reports
			// no number.
			if (uri.getPath().startsWith("/contacts/")) {
				String id = uri.getLastPathSegment();
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { id, id.equals("1") ? "张三" : id.equals("2") ? "李四" : "王五", id.equals("3") ? 0 : 1 });
				return c;
			}
			// Phone queries return one mobile number (type 2); a selection ending =1 means contact
			// 1, anything else gets the unregistered number.
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.DATA2 });
			c.addRow(new Object[] { selection.endsWith("=1") ? "139 1414 0204" : "139 1414 9999", "2" });
			return c;
		}

		/**
		 * Only queries are used; the other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** 从手机联系人添加: the dialog, the contact picker, then the confirm dialog. */
	private static void pickContact(AddFrieActivity add, int id) {
		// The contact button asks first; confirming starts a pick intent, whose result is fed back
		// with the contact's URI.
		add.findViewById(R.id.getcontact).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.findViewById(R.id.dail_bn1).performClick();
		ShadowActivity shadow = shadowOf(add);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadow.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id)));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		if (confirm != ask) { // none for a contact without a number
			confirm.findViewById(R.id.dail_bn1).performClick();
		}
	}

	/** The app's own background login (MsgService), then the IM home from the home screen's 聊天 button. */
	static MsgFragActivity login(String me) throws Exception {
		// Logs in, then opens the home from the home screen's chat button, as a user would.
		StandInRule.autoLogin(me);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_chat).performClick();
		return Robolectric.buildActivity(MsgFragActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static ListView list(MsgFragActivity home) {
		// Idles first so the tab's list holds the latest data.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) home.findViewById(R.id.frag_add).findViewById(R.id.list);
	}

	/**
	 * Sorted so the check does not depend on the adapter's order.
	 */
	@SuppressWarnings("unchecked")
	private static String names(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			n.add(String.valueOf(((Map<String, Object>) list.getAdapter().getItem(i)).get("name")));
		}
		Collections.sort(n);
		return n.toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
