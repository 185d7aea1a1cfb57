/*
 * Drives the home screen, ActivityMain, through Robolectric against the running servers: the
 * weather for the default and a chosen city, the promo and zone links into LifeWeb, the 6995 group
 * check leading to Web6995, the drifting promo, one-key calling and double-back exit. start()
 * waits for the weather to load before a test acts. enterPhone fills the shared phone dialog,
 * which both the home screen and Web6995 open, and the rest of the private helpers read texts and
 * check the activities that get started.
 */
package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;
import com.mobile.liangfang.util.HttpRequest;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	/**
	 * The same toast answers both an empty number and a non-mobile one.
	 */
	private static final String REFUSED = "请输入正确的移动手机号码";

	@Before
	public void setUp() throws Exception {
		StandInRule.start();
	}

	@Test
	public void startShowsWeatherOfDefaultCity() throws Exception {
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final TextView temp = (TextView) main.findViewById(R.id.temp);
		// The weather loads asynchronously; the later asserts compare the fixed values the backend
		// returns for the default city.
		waitFor(() -> temp.getText().toString().endsWith("℃"));
		assertEquals("长春", ((TextView) main.findViewById(R.id.city)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.date)).getText().toString().contains("月"));
		assertEquals("9 ~ 22℃", temp.getText().toString());
		assertEquals("晴转多云", text(main, R.id.des_weather));
		assertTrue(text(main, R.id.date).matches("\\d\\d 月 \\d\\d 日 +星期[日一二三四五六]"));
		final ImageView icon = (ImageView) main.findViewById(R.id.image_weather);
		waitFor(() -> icon.getDrawable() != null);
		// Setting the system property "show" prints the visible texts of the home screen and the
		// icon drawable.
		if (Boolean.getBoolean("show")) { // mvn test -Dtest=ActivityMainTest#startShowsWeatherOfDefaultCity -Dshow=true
			StringBuilder seen = new StringBuilder("home screen:");
			show(main.getWindow().getDecorView(), seen);
			System.out.println(seen.append("\n  weather icon: ").append(icon.getDrawable()));
		}
	}

	@Test
	public void changeCityShowsItsWeather() throws Exception {
		ActivityMain main = start();
		main.findViewById(R.id.city).performClick();
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's items must match the cities array; item 1 is the second city.
		assertArrayEquals(main.getResources().getStringArray(R.array.cities), shadowOf(cities).getItems());
		shadowOf(cities).clickOnItem(1);
		waitFor(() -> text(main, R.id.city).equals("吉林"));
		assertEquals("8 ~ 20℃", text(main, R.id.temp));
		assertEquals("多云", text(main, R.id.des_weather));
	}

	@Test
	public void promoMobileAndEntertainmentOpenLifeWeb() throws Exception {
		ActivityMain main = start();
		main.findViewById(R.id.float_id).performClick();
		opensWeb(shadowOf(main).getNextStartedActivity(), "双重有礼",
				"http://203.0.113.16/shlf.mobile/pages/huodong/shuangchongyouli.html");
		main.findViewById(R.id.sy_moblie).performClick();
		opensWeb(shadowOf(main).getNextStartedActivity(), "移动专区", "http://203.0.113.34/cmcc/home/index.jsp");
		main.findViewById(R.id.sy_yl).performClick();
		LifeActivity life = Robolectric.buildActivity(LifeActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		shadowOf((ListView) life.findViewById(R.id.listView)).performItemClick(1);
		opensWeb(shadowOf(life).getNextStartedActivity(), "影视天地", "http://wap.portal.example/video");
	}

	@Test
	public void group6995ChecksPhoneThenOpensWeb6995() throws Exception {
		final ActivityMain main = start();
		enterPhone(main, R.id.sy_qunzu, "");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		enterPhone(main, R.id.sy_qunzu, "12345678901");
		// The second refusal has the same text as the first, so the toast count rather than the
		// text shows it was shown again.
		assertEquals(2, ShadowToast.shownToastCount());
		enterPhone(main, R.id.sy_qunzu, "13500000000"); // a mobile number, but no member: status "0"
		waitFor(() -> "该号码不是6995群组成员".equals(ShadowToast.getTextOfLatestToast()));
		// A number that is not a member starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		enterPhone(main, R.id.sy_qunzu, "13800000001");
		Web6995 web = web6995(main);
		final WebView view = (WebView) web.findViewById(R.id.webview);
		String first = shadowOf(view).getLastLoadedUrl();
		assertTrue(first.startsWith("http://203.0.113.20:8082/mutual_cms/external/login.html?queryParams="));
		// Fetches the loaded URL through HttpRequest, which goes through the proxy, and checks
		// that the page names the member's group.
		assertTrue(HttpRequest.getRequest(first).contains("农安县玉米种植合作社"));
		// the number is kept: the next tap goes straight to the group page
		main.findViewById(R.id.sy_qunzu).performClick();
		web6995(main);
		// Web6995's own button checks another number and reloads
		enterPhone(web, R.id.layRight4, "13900000001");
		// The reload happens after an asynchronous check, so the test waits for the last loaded
		// URL to change.
		waitFor(() -> !first.equals(shadowOf(view).getLastLoadedUrl()));
		assertTrue(HttpRequest.getRequest(shadowOf(view).getLastLoadedUrl()).contains("榆树市水稻种植合作社"));
	}

	@Test
	public void promoDriftsOnlyWhileHomeIsShown() throws Exception {
		ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
		View promo = home.get().findViewById(R.id.float_id);
		// A one-element array lets the lambda in the last wait read the position recorded after
		// the home screen was stopped.
		float[] x = { drift(promo) };
		assertTrue(x[0] > 0);
		home.pause().stop(); // another screen covers the home screen
		// The first drift after stopping lets steps already under way finish; the next must leave
		// the promo exactly where it was, with zero tolerance.
		x[0] = drift(promo); // the last steps end
		assertEquals(x[0], drift(promo), 0f);
		home.restart().resume();
		waitFor(() -> drift(promo) > x[0]);
	}

	/** Lets the promo's timer and animations run for 0.6 s and gives where the promo then is. */
	private static float drift(View promo) throws Exception {
		// Six rounds of a 100 ms real sleep plus 100 ms of main-looper time, so both wall-clock
		// timing and posted animation steps advance by 0.6 s in total.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return promo.getTranslationX();
	}

	@Test
	public void oneKeyCallAsksThenCalls() throws Exception {
		ActivityMain main = start();
		main.findViewById(R.id.sy_call).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// dail_bn2 closes the dialog without calling; dail_bn1, further down, starts ACTION_CALL
		// with the number from the phone_num string.
		dialog.findViewById(R.id.dail_bn2).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.sy_call).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确认是否一键呼叫吗？", ((TextView) dialog.findViewById(R.id.txtContent)).getText().toString());
		dialog.findViewById(R.id.dail_bn1).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + main.getString(R.string.phone_num), call.getDataString());
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() throws Exception {
		ActivityMain main = start();
		// The same ACTION_DOWN event is dispatched for every press.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals("再次点击退出程序", ShadowToast.getTextOfLatestToast());
		// 3.1 s is past the three-second window, so this press counts as a first press again and
		// shows a second toast. The press after it falls within the window, finishes the activity
		// and kills the process.
		Thread.sleep(3100); // too late: toasts again
		main.dispatchKeyEvent(back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private static ActivityMain start() throws Exception {
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Waiting for the ℃ text means the weather request has finished before the test acts.
		waitFor(() -> text(main, R.id.temp).endsWith("℃"));
		return main;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view, types the phone into the dialog that opens and confirms. */
	private static void enterPhone(android.app.Activity a, int tap, String phone) {
		a.findViewById(tap).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.groupName)).setText(phone);
		// dail_bn1 confirms the dialog with the number typed in.
		dialog.findViewById(R.id.dail_bn1).performClick();
	}

	private static Web6995 web6995(final ActivityMain main) throws Exception {
		// peek leaves the intent in place; the get on the next line then consumes it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Web6995.class.getName(), intent.getComponent().getClassName());
		assertNotNull(intent.getStringExtra("queryParams"));
		return Robolectric.buildActivity(Web6995.class, intent).setup().get();
	}

	private static void opensWeb(Intent intent, String name, String url) {
		assertEquals(LifeWeb.class.getName(), intent.getComponent().getClassName());
		LifeWeb web = Robolectric.buildActivity(LifeWeb.class, intent).setup().get();
		assertEquals(name, text(web, R.id.ivTitleName));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private static void show(View v, StringBuilder out) {
		// Collects, depth first, the text of every shown TextView that has text. The loop's
		// instanceof test stops at views that are not groups.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			out.append("\n  ").append(((TextView) v).getText());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			show(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
