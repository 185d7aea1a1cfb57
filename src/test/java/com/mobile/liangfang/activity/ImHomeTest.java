/*
 * Builds an IM account with two friends and one group, then checks what MsgFragActivity shows on
 * its recent, friend and group tabs. One friend is given a signature and an 8x8 JPEG avatar in
 * UserStore, and the other has neither. Both are befriended through their own peer connections,
 * and the first friend creates a MultiUserChat room that names the user as a member. After
 * autoLogin and one incoming chat, the chat tap opens the home. Each tab's list is then read
 * through its adapter's getView, and the notify button must open NotifyAddActivity.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.jid;
import static com.mobile.liangfang.StandInRule.waitFor;
import static com.mobile.liangfang.activity.FriendsGroupsTest.list;
import static com.mobile.liangfang.activity.FriendsGroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.app.PushApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.UserStore;

/** The IM home lists recent conversations, friends (name, signature, avatar) and groups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImHomeTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void homeListsConversationsFriendsAndGroups() throws Exception {
		String me = "13914140005", friend = "13914140006", plain = "13914140007";
		UserStore.get().add(me, "吴十", "01");
		UserStore.get().add(plain, "王二", "01"); // a friend with no avatar or signature
		UserStore.User f = UserStore.get().add(friend, "郑一", "02");
		f.memo = "种粮能手";
		// An 8x8 RGB image is encoded as JPEG bytes by ImageIO, so the friend has a non-empty
		// avatar to download.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		f.pic = jpg.toByteArray();

		// the friend and I become friends (both ways) and the friend makes a group with me in it
		XMPPTCPConnection peer = StandInRule.peer(friend);
		StandInRule.befriend(me, peer, friend);
		StandInRule.befriend(me, StandInRule.peer(plain), plain);
		// The current time in milliseconds gives each run a new room address, so an earlier room
		// cannot be picked up.
		MultiUserChat muc = new MultiUserChat(peer, "a" + System.currentTimeMillis() + "123@conference.im.local");
		muc.create(friend + " 郑一");
		// The room name answered here is the text the group tab must show later.
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", "种植交流群");
		muc.sendConfigurationForm(form);
		// Membership is granted to the user's JID, with a resource made of the phone and nick, so
		// the user's account belongs to the room.
		muc.grantMembership(jid(me) + "/" + me + " 吴十");

		// I come back (MsgService's auto-login) and the friend's message arrives
		PushApplication app = PushApplication.getInstance();
		// Logging in before the chat is sent lets the user's session receive it.
		StandInRule.autoLogin(me);
		StandInRule.sendChat(peer, me, "来看看新品种");
		waitFor(() -> app.getRecentGroupDB().getRecentList().size() == 1);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_chat).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MsgFragActivity.class.getName(), intent.getComponent().getClassName());
		MsgFragActivity home = Robolectric.buildActivity(MsgFragActivity.class, intent).setup().get();
		View row = row(home, 0);
		assertEquals("消息", ((TextView) home.findViewById(R.id.ivTitleName)).getText().toString());
		assertEquals("来看看新品种", text(row, R.id.recent_list_item_msg));
		// The single incoming message counts as one unread.
		assertEquals("1", text(row, R.id.unreadmsg));
		// The avatar loads asynchronously, so the row is built again once getImageList holds a uri
		// for the friend.
		waitFor(() -> hasAvatar(friend));
		assertEquals("郑一", text(row(home, 0), R.id.recent_list_item_name));

		home.findViewById(R.id.bn_friend).performClick();
		waitFor(() -> list(home).getAdapter().getCount() == 2);
		// Adapter items are maps, and the order of friends is not fixed. If item 0's "name" equals
		// the friend's nick, at is 0, otherwise 1.
		int at = "郑一".equals(((Map<?, ?>) list(home).getAdapter().getItem(0)).get("name")) ? 0 : 1;
		row = row(home, at);
		assertEquals("郑一", text(row, R.id.name));
		assertEquals("种粮能手", text(row, R.id.content));
		// The cached avatar file is named updateTime_phone.jpg in fileTempPath, and a non-zero
		// length shows the bytes were written.
		File avatar = new File(MsgFragActivity.fileTempPath, f.updateTime + "_" + friend + ".jpg");
		assertTrue(avatar.length() > 0);
		assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
		ListView friends = list(home);
		// The avatar row is passed as convertView, so the empty signature and null drawable
		// asserted next show that a recycled row is cleared for a friend without them.
		row = friends.getAdapter().getView(1 - at, row, friends); // the plain friend drawn into that row
		assertEquals("王二", text(row, R.id.name));
		assertEquals("", text(row, R.id.content));
		assertNull(((ImageView) row.findViewById(R.id.image)).getDrawable());

		home.findViewById(R.id.bn_qunzu).performClick();
		// The wait is needed because the group list fills asynchronously. One entry means only the
		// created room is listed.
		waitFor(() -> list(home).getAdapter().getCount() == 1);
		assertEquals("种植交流群", text(row(home, 0), R.id.name));

		home.findViewById(R.id.bn_notify).performClick();
		Intent notify = shadowOf(home).getNextStartedActivity();
		assertEquals(NotifyAddActivity.class.getName(), notify.getComponent().getClassName());
		// The screen is only built, so the check is that it opens from this intent without
		// throwing.
		Robolectric.buildActivity(NotifyAddActivity.class, notify).setup();
	}

	/**
	 * Scans the static getImageList for an entry whose phoneNo matches and whose uri is set. It
	 * returns false if there is none, including while the list is empty.
	 */
	private static boolean hasAvatar(String phone) {
		for (Map<String, Object> m : MsgFragActivity.getImageList) {
			if (phone.equals(m.get("phoneNo")) && m.get("uri") != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passing null as convertView makes the adapter build a new row for that position on each
	 * call.
	 */
	private static View row(MsgFragActivity home, int position) {
		ListView list = list(home);
		return list.getAdapter().getView(position, null, list);
	}
}
