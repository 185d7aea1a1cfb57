/*
 * Drives a returning user through the home screen's chat button and checks that MsgService brings
 * the IM session back and keeps itself running. The user is seeded in UserStore and stored in
 * SpUtil as not on first login, so the tap shows a toast and starts MsgService instead of opening
 * Login. The test builds that service from the captured intent, waits for HttpRequest.isLogin, and
 * checks an incoming chat in the message database, the recent list and the notification manager.
 * It then checks the repeating alarm, AlarmService, and a destroy and restart cycle, each of which
 * must start MsgService again or arm the three-minute interval again.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.server.AlarmService;
import com.mobile.liangfang.server.MsgApi;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.HttpRequest;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.UserStore;

/** A returning user's 聊天 tap starts MsgService, whose auto-login brings the IM session back. */
@RunWith(RobolectricTestRunner.class)
public class ImBackgroundTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
		Field armed = MsgService.class.getDeclaredField("pendingIntent"); // process-wide, reset per test
		// setAccessible is needed because the field is private. set(null, null) works only because
		// the field is static, so no receiver object is given.
		armed.setAccessible(true);
		armed.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void returningUserIsLoggedInAndReceivesMessages() throws Exception {
		String me = "13914140003", friend = "13914140004";
		UserStore.get().add(me, "孙八", "01");
		UserStore.get().add(friend, "周九", "01");
		PushApplication app = PushApplication.getInstance();
		// A stored user name and a false first-login flag lead the chat tap down the auto-login
		// path checked below, where ImLoginTest, with neither set, sees Login open.
		app.getSpUtil().setUserName(me);
		app.getSpUtil().setIsFirstLogin(false);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_chat).performClick();
		assertEquals("正在登陆中...", ShadowToast.getTextOfLatestToast());
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(MsgService.class.getName(), start.getComponent().getClassName());
		// The controller is kept so that the service can be destroyed at the end. startCommand
		// passes flags 0 and start id 1.
		ServiceController<MsgService> service = Robolectric.buildService(MsgService.class, start).create().startCommand(0, 1);
		waitFor(() -> HttpRequest.isLogin);
		shadowOf(Looper.getMainLooper()).idle(); // GET_MSG: the SDK listeners are registered
		assertEquals("孙八", app.getSpUtil().getNick());

		// a message from another user reaches the app: stored, listed, notified
		StandInRule.sendChat(StandInRule.peer(friend), me, "明天打药");
		// The same query reads the message back on the next line, so the wait ensures exactly one
		// stored message from the friend to the user.
		waitFor(() -> app.getMessageGroupDB().getCMMsg(friend, 0, me).size() == 1);
		MsgApi saved = app.getMessageGroupDB().getCMMsg(friend, 0, me).get(0);
		assertEquals("明天打药", saved.getCMMsg_CONTENT());
		assertEquals("明天打药", app.getRecentGroupDB().getRecentList().get(0).getMessage());
		List<Notification> shown = shadowOf(app.getNotificationManager()).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("明天打药", shown.get(0).tickerText.toString());

		// the 3-minute alarm MsgService arms reaches AlarmService, which starts MsgService again
		Application ctx = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// The interval is 3 * 60 * 1000 = 180000 ms.
		assertEquals(3 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		assertEquals(MsgService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
		// Sending the armed PendingIntent and idling the main looper lets its delivery run before
		// the next started service is read.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MsgService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());

		// the next tap opens the IM home
		main.findViewById(R.id.sy_chat).performClick();
		// Now that the auto-login has set isLogin, the same tap opens the IM home and passes the
		// user name as an extra, where before it showed a toast.
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(MsgFragActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(me, home.getStringExtra("username"));

		// destroyed (the alarm is cancelled) and started again, the service arms the alarm again
		service.destroy();
		// This is a fresh service built without the start intent. The peek must again show a
		// 180000 ms interval after the previous service's alarm was cancelled.
		Robolectric.buildService(MsgService.class).create().startCommand(0, 1);
		assertEquals(3 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
	}
}
