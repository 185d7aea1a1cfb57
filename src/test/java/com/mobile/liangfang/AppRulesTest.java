/*
 * Drives the real PushApplication databases, the news adapter, TimeUtil and DataBeanHelper under
 * Robolectric. The tests act as different accounts on one phone by changing the user name stored
 * through SpUtil between saves and queries.
 */
package com.mobile.liangfang;

import static org.junit.Assert.assertEquals;

import com.mobile.liangfang.adapter.NewsMsgAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.server.MsgApi;
import com.mobile.liangfang.util.DataBeanHelper;
import com.mobile.liangfang.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the chat screens rest on: whose messages a conversation shows and counts, how message times read, and beans filled from maps. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	@Test
	public void conversationRecordsBelongToTheirLoginUser() {
		PushApplication app = PushApplication.getInstance();
		MessageGroupDB db = app.getMessageGroupDB();
		String a = "13900000001", b = "13900000002", peer = "13900000003";
		// Changing the stored user name is how these tests switch accounts; the queries below
		// follow whichever name is current.
		app.getSpUtil().setUserName(a);
		save(db, peer, "a1", 1000L);
		save(db, peer, "a2", 1000L); // same time as a1: shown after it
		app.getSpUtil().setUserName(b); // b logs in on the same phone
		save(db, peer, "b1", 2000L);
		// Only b1 counts, because a's two unread messages from the same peer are not visible to b.
		assertEquals(1, db.getUnReadCMMsg(peer));
		db.clearUnReadCMMsg(peer); // b opens the chat
		assertEquals(0, db.getUnReadCMMsg(peer));
		assertEquals("[b1]", texts(db.getCMMsg(peer, 0, b)));

		app.getSpUtil().setUserName(a);
		// b's clear touched only b's record, so a's two messages are still unread.
		assertEquals(2, db.getUnReadCMMsg(peer));
		assertEquals("[a1, a2]", texts(db.getCMMsg(peer, 0, a)));
		db.delUserNameCMMsg(peer); // a clears the chat: b's record stays
		assertEquals("[]", texts(db.getCMMsg(peer, 0, a)));
		assertEquals("[b1]", texts(db.getCMMsg(peer, 0, b)));
	}

	@Test
	public void recentConversationsBelongToTheirLoginUser() {
		PushApplication app = PushApplication.getInstance();
		RecentGroupDB db = app.getRecentGroupDB();
		String a = "13900000011", b = "13900000012";
		app.getSpUtil().setUserName(a);
		db.saveRecent(recent(a, "peer", 0, "a1", 1));
		db.saveRecent(recent(a, "g1", 1, "ag", 2));
		app.getSpUtil().setUserName(b); // b logs in on the same phone, with the same peer and group
		db.saveRecent(recent(b, "peer", 0, "b1", 3));
		db.saveRecent(recent(b, "g1", 1, "bg", 4));
		db.saveRecent(recent(b, "peer", 0, "b2", 5));
		// Each user has one entry per peer or group, newest first: b2 replaced b1, and peer (time
		// 5) sorts above g1 (time 4).
		assertEquals("[peer b2, g1 bg]", shown(db.getRecentList()));
		app.getSpUtil().setUserName(a);
		// a's entries survived b's saves for the same peer and group, and g1 (time 2) sorts above
		// peer (time 1).
		assertEquals("[g1 ag, peer a1]", shown(db.getRecentList()));
	}

	@Test
	public void newsListKeepsPinnedConversationsOnTop() {
		LinkedList<RecentMsgItem> data = new LinkedList<RecentMsgItem>();
		// a and b start pinned with isTop 1; c does not.
		data.add(recent("", "a", 0, "", 1, 1));
		data.add(recent("", "b", 0, "", 1, 1));
		data.add(recent("", "c", 0, "", 1, 0));
		NewsMsgAdapter news = new NewsMsgAdapter(RuntimeEnvironment.getApplication(), data);
		news.addData(recent("", "c", 0, "", 2, 0)); // c writes again
		news.addData(recent("", "a", 0, "", 3, 0)); // a was unpinned
		news.addData(recent("", "d", 0, "", 4, 1)); // a new pinned conversation
		news.addData(recent("", "e", 0, "", 5, 0));
		// Pinned items lead, with the most recently added pinned one first, and unpinned items
		// follow, newest first. A re-added item replaces its old entry, so a drops out of the
		// pinned block. The space after each id comes from the empty message text.
		assertEquals("[d , b , e , a , c ]", shown(data));
	}

	@Test
	public void messageTimesReadByCalendarDay() {
		Calendar day = Calendar.getInstance();
		int year = day.get(Calendar.YEAR);
		assertEquals("", TimeUtil.getChatTime(null));
		// at moves the shared calendar each time, so it stays on today here, then steps to
		// yesterday, then to the day before yesterday.
		assertEquals("00:00", TimeUtil.getChatTime(at(day, 0, 0, 0)));
		long yesterday = at(day, -1, 23, 59);
		assertEquals("昨天 23:59", TimeUtil.getChatTime(yesterday));
		// day already points at yesterday after the previous call, so offset 0 gives 00:01
		// yesterday; the label follows the calendar day, not the elapsed hours.
		assertEquals("昨天 00:01", TimeUtil.getChatTime(at(day, 0, 0, 1))); // more than 24 hours ago
		long before = at(day, -1, 23, 59); // the day before yesterday, less than 48 hours ago
		// The expected date omits the year unless the day before yesterday falls in an earlier
		// year, as when the test runs on the first days of January.
		String date = (day.get(Calendar.YEAR) == year ? "" : day.get(Calendar.YEAR) + "-")
				+ String.format("%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		assertEquals(date + " 23:59", TimeUtil.getChatTime(before));
		day.set(year - 1, 11, 31);
		// Any day in an earlier year shows the full year-month-day.
		assertEquals((year - 1) + "-12-31 23:59", TimeUtil.getChatTime(at(day, 0, 23, 59)));
		// the news tab: the day only, once it is not today
		assertEquals("昨天|" + date + "|" + (year - 1) + "-12-31", TimeUtil.getMinTime(yesterday) + "|"
				+ TimeUtil.getMinTime(before) + "|" + TimeUtil.getMinTime(at(day, 0, 8, 0)));
	}

	@Test
	public void stringMapFillsNumberFieldsOfBean() throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		row.put("nick", "张三");
		row.put("newNum", "3");
		row.put("time", "1700000000000");
		RecentMsgItem item = new RecentMsgItem();
		DataBeanHelper.Map2Bean(row, item);
		// Map2Bean converts the string values into the bean's number fields, so the getters give
		// back 3 and 1700000000000.
		assertEquals("张三|3|1700000000000", item.getNick() + "|" + item.getNewNum() + "|" + item.getTime());
	}

	/** hour:minute on the day `days` after the one c holds; c is moved to that day. */
	private static long at(Calendar c, int days, int hour, int minute) {
		// This changes c itself, which the time test relies on to step back one day at a time.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** An unread text from peer, saved as MsgService saves it. */
	private static void save(MessageGroupDB db, String peer, String text, long time) {
		db.saveCMMsg(new MsgApi(text, "p-" + text, 0, 0, 0, "", 1, 1, peer, "", 0, time, 0, "", "", "", ""), peer);
	}

	/** A recent conversation of loginUser with a peer (flag 0) or a group (flag 1); isTop is given or 0. */
	private static RecentMsgItem recent(String loginUser, String id, int flag, String text, long time, int... isTop) {
		// id goes into the user name slot for flag 0 and into the group id slot for flag 1, which
		// is what shown reads back.
		return new RecentMsgItem(flag == 0 ? id : "", "", flag == 1 ? id : "", "", "", "", text, 0, time, flag,
				loginUser, isTop.length > 0 ? isTop[0] : 0, 1);
	}

	private static String shown(List<RecentMsgItem> items) {
		List<String> t = new ArrayList<String>();
		for (RecentMsgItem r : items) {
			// Each row is labelled by its group id or user name according to flag, followed by its
			// message text.
			t.add((r.getFlag() == 1 ? r.getGroupId() : r.getUserName()) + " " + r.getMessage());
		}
		return t.toString();
	}

	private static String texts(List<MsgApi> msgs) {
		List<String> t = new ArrayList<String>();
		for (MsgApi m : msgs) {
			t.add(m.getCMMsg_CONTENT());
		}
		return t.toString();
	}
}
