/*
 * Walks a first login from the home screen's chat button through the Login screen. The code
 * request is checked first with an empty number and then with a rejected one, before a real number
 * makes the backend record a code. Login is then tried with no code, with a wrong code, and with
 * the code filled in by simulated SMS broadcasts. Success must open MsgFragActivity, set isLogin
 * and the nick, and authenticate the shared IM connection, and pausing Login starts AlarmService
 * and then MsgService so a chat can be received. The second test points im.port at a closed port
 * so that only the IM step fails.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.server.AlarmService;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.HttpRequest;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.UserStore;

/** First login from the home screen's 聊天 button, SMS code filled in, HTTP login then IM login. */
@RunWith(RobolectricTestRunner.class)
public class ImLoginTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.startLoggedOut();
	}

	@After
	public void tearDown() throws Exception {
		StandInRule.settle();
	}

	@Test
	public void smsCodeLoginOpensImHome() throws Exception {
		// The second account is the sender of the chat at the end of the test.
		String phone = "13914140001", other = "13914140007";
		UserStore.get().add(phone, "赵六", "01");
		UserStore.get().add(other, "冯二", "01");
		ActivityController<Login> screen = openLogin();
		Login login = screen.get();
		EditText name = (EditText) login.findViewById(R.id.username), code = (EditText) login.findViewById(R.id.checkCode);
		login.findViewById(R.id.getCode).performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		// This number draws a different toast from the empty field, so the screen checks more than
		// non-emptiness before requesting a code.
		name.setText("13012345678");
		login.findViewById(R.id.getCode).performClick();
		assertEquals("请输入移动手机号码", ShadowToast.getTextOfLatestToast());
		name.setText(phone);
		login.findViewById(R.id.getCode).performClick();
		// The code is produced on another thread, so the test waits until the backend has recorded
		// one for this phone.
		waitFor(() -> StandInRule.backend().getVerifyCode(phone) != null);
		String sent = StandInRule.backend().getVerifyCode(phone);

		login.findViewById(R.id.login).performClick();
		// With the code field empty, the click sets the required-field error on it rather than
		// sending anything.
		assertEquals(login.getString(R.string.error_field_required), code.getError().toString());
		// This yields a code that surely differs from the sent one. If "000000" was sent, "111111"
		// is typed, otherwise "000000".
		code.setText(sent.equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));

		// the operator's SMS arrives as an ordered broadcast and fills the code in; other senders are ignored
		code.setText("");
		StandInRule.smsReceived("10086", "您的验证码是123456。");
		StandInRule.smsReceived("10650000", "欢迎"); // too short to hold a code
		// Neither broadcast so far changed the field.
		assertEquals("", code.getText().toString());
		StandInRule.smsReceived("10650000", "您的验证码是" + sent + "。");
		assertEquals(sent, code.getText().toString());
		assertEquals("获取验证码成功", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.login).performClick();
		// The wait is needed because isFinishing turns true on the SDK thread, not on the test
		// thread.
		waitFor(() -> login.isFinishing()); // the SDK's login thread opens the IM home, then finishes the screen
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MsgFragActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, next.getStringExtra("username"));
		assertTrue(HttpRequest.isLogin);
		assertEquals("赵六", PushApplication.getInstance().getSpUtil().getNick());
		// Besides the HTTP flag and the nick, the shared connection manager's connection must be
		// authenticated.
		assertTrue(com.selrilin.sdk.XMPPConnectionManager.getInstance().getConnection().isAuthenticated());

		// leaving the login screen starts AlarmService, which starts MsgService: it registers the SDK listeners
		screen.pause();
		// Pausing the screen, not finishing it, is what starts AlarmService here.
		Intent alarm = shadowOf(login).getNextStartedService();
		assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
		Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
		// MsgService is built from the next queued start intent. Once it runs, a chat from the
		// other account must be stored in the message database.
		Robolectric.buildService(MsgService.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
		StandInRule.sendChat(StandInRule.peer(other), phone, "你好");
		waitFor(() -> PushApplication.getInstance().getMessageGroupDB().getCMMsg(other, 0, phone).size() == 1);
	}

	@Test
	public void imFailureShowsItsToast() throws Exception {
		// The old port is saved so that the finally block can restore it for later tests.
		String phone = "13914140002", port = System.getProperty("im.port");
		UserStore.get().add(phone, "钱七", "01");
		// Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
		// so the IM connection to it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("im.port", String.valueOf(closed.getLocalPort()));
		try {
			Login login = openLogin().get();
			((EditText) login.findViewById(R.id.username)).setText(phone);
			login.findViewById(R.id.getCode).performClick();
			waitFor(() -> StandInRule.backend().getVerifyCode(phone) != null);
			((EditText) login.findViewById(R.id.checkCode)).setText(StandInRule.backend().getVerifyCode(phone));
			login.findViewById(R.id.login).performClick();
			waitFor(() -> "无法连接到服务器，请检查你的网络或稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			// After the failure toast, no activity was started, isLogin stays false and Login is
			// still open.
			assertEquals(null, shadowOf(login).getNextStartedActivity());
			assertTrue(!HttpRequest.isLogin && !login.isFinishing());
		} finally {
			System.setProperty("im.port", port);
		}
	}

	/**
	 * Opens a fresh home screen. With no login stored, the chat tap must start Login. The
	 * controller is returned, not the activity, so callers can pause the screen.
	 */
	private static ActivityController<Login> openLogin() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_chat).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Login.class, intent).setup();
	}
}
