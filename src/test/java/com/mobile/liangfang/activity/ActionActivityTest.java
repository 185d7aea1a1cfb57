/*
 * Drives the activity-zone, recommend and registration screens through Robolectric against the
 * running servers, reading SMS codes from the backend instead of a phone. The static helpers next,
 * clickItem and waitToast are also used by ArgActivityTest. tearDown undoes a login because the IM
 * session, the login flag and the cookie store are shared across the process.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.backend;
import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.manager.CMIMHelper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activity zone (recommend a friend) and registration. */
@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {
	@Before
	public void setUp() throws Exception {
		// Running start() before each test also restores the proxy port if an earlier offline()
		// changed it.
		StandInRule.start();
	}

	/** 登录过的话退出 (IM 连接、登录标志、会话 cookie 是进程内共用的) */
	@After
	public void tearDown() {
		// The cast assumes the default CookieHandler the app installed is a CookieManager;
		// clearing its store drops the session cookie.
		if (HttpRequest.isLogin) {
			CMIMHelper.getCmAccountManager().doLogOut();
			HttpRequest.isLogin = false;
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		}
	}

	/** Starts the activity the given one asked for, after checking it is the expected screen. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent, so the next call returns the activity
		// started after it. With none started, the intent is null and the assertion line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, so its views and
		// listeners are ready.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void clickItem(AdapterView<?> view, int position) {
		// Builds the item view through the adapter, with no view to recycle, and uses the position
		// as the id, so the grid's or list's item-click listener runs.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	static void waitToast(final String text) throws Exception {
		// Only the latest toast counts, so an older toast with the same text would end the wait at
		// once; offline() resets toasts for this reason.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void activityZoneLeadsToRegistrationAndRecommendsAfterLogin() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.sy_action).performClick();
		ActionActivity action = next(main, ActionActivity.class);
		GridView grid = (GridView) action.findViewById(R.id.gridView);
		// Grid cell 0 leads to the registration flow, and cell 1, further down, to recommending.
		clickItem(grid, 0);
		RegReceiveFlow flow = next(action, RegReceiveFlow.class);
		flow.findViewById(R.id.btnRegist).performClick();
		assertEquals(RegistorActivity.class.getName(),
				shadowOf(flow).getNextStartedActivity().getComponent().getClassName());

		clickItem(grid, 1);
		Recommend recommend = next(action, Recommend.class);
		EditText number = (EditText) recommend.findViewById(R.id.etRecommendPhone);
		number.setText("13900000071");
		recommend.findViewById(R.id.btnSubmit).performClick();
		// Checked without waiting: before login, the screen refuses on the spot and opens Login
		// with type "recommend".
		assertEquals("推荐需要登录", ShadowToast.getTextOfLatestToast());
		Login login = next(recommend, Login.class);
		assertEquals("recommend", login.getIntent().getStringExtra("type"));

		// 登录 (已注册的用户), 验证码从 stand-in 取 (代替短信)
		((EditText) login.findViewById(R.id.username)).setText("13800000002");
		login.findViewById(R.id.getCode).performClick();
		// The code request is asynchronous, so the test polls until the backend has stored a code
		// for the number.
		waitFor(() -> backend().getVerifyCode("13800000002") != null);
		((EditText) login.findViewById(R.id.checkCode)).setText(backend().getVerifyCode("13800000002"));
		login.findViewById(R.id.login).performClick();
		// Login finishes itself once it has logged in, which lets the test return to the
		// still-open Recommend screen.
		waitFor(login::isFinishing);

		// The first submit fails with the network error. The next one succeeds, the same number
		// again is refused, and an empty number is refused locally, so the last check needs no
		// wait.
		ArgActivityTest.offline(() -> recommend.findViewById(R.id.btnSubmit).performClick());
		recommend.findViewById(R.id.btnSubmit).performClick();
		waitToast("恭喜您，推荐成功");
		recommend.findViewById(R.id.btnSubmit).performClick();
		waitToast("该号码已被推荐过");
		number.setText("");
		recommend.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithSmsCode() throws Exception {
		ActivityController<RegistorActivity> screen = Robolectric.buildActivity(RegistorActivity.class).setup();
		RegistorActivity reg = screen.get();
		EditText phone = (EditText) reg.findViewById(R.id.phone);
		EditText code = (EditText) reg.findViewById(R.id.checkCode);
		Button getCode = (Button) reg.findViewById(R.id.getCode);
		// 空字段: 不发请求
		reg.findViewById(R.id.registor).performClick();
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		assertNotNull(phone.getError());
		assertNull(ShadowDialog.getLatestDialog());

		String no = "13900000081";
		phone.setText(no);
		getCode.performClick();
		waitFor(() -> backend().getVerifyCode(no) != null);
		// Two seconds of main-looper time let the countdown tick, so the button shows the
		// remaining seconds and cannot be clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(getCode.getText().toString().matches("剩余\\d+秒") && !getCode.isClickable());
		// the user leaves to read the SMS and comes back: the countdown goes on
		screen.pause().stop().restart().resume();
		// The text is compared with the text two looper-seconds later; a change proves the timer
		// kept running through pause, stop and resume.
		String left = getCode.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(!left.equals(getCode.getText().toString()) && !getCode.isClickable());

		((EditText) reg.findViewById(R.id.name)).setText("赵六");
		reg.findViewById(R.id.radio_female).performClick();
		// Picks a six-digit code that is never the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		code.setText("000000".equals(backend().getVerifyCode(no)) ? "111111" : "000000");
		reg.findViewById(R.id.registor).performClick();
		waitToast("验证码错误或已过期");

		StandInRule.smsReceived("10658203", "欢迎"); // too short to hold a code: the typed one stays
		// The pattern accepts either wrong code typed above, so the short SMS left the field
		// untouched.
		assertTrue(code.getText().toString().matches("0{6}|1{6}"));
		StandInRule.smsReceived("10658203", "您的验证码是" + backend().getVerifyCode(no) + "。");
		assertEquals(backend().getVerifyCode(no), code.getText().toString());
		assertEquals("获取验证码成功", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.registor).performClick();
		waitToast("注册成功");
		// A successful registration removes the number's code from the backend.
		assertNull(backend().getVerifyCode(no));
	}
}
