package com.mobile.liangfang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.HttpRequest;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.concurrent.Callable;

import standin.BackendServer;
import standin.ImServer;

/** Starts the stand-ins once per test JVM and points the app and the SDK at them. */
public final class StandInRule {
	private static BackendServer backend;
	private static ImServer im;

	private StandInRule() {
	}

	public static synchronized void start() throws Exception {
		if (Boolean.getBoolean("standins.running")) { // those that standin.StandIns started (README)
			point(8089, 5222, 8090);
			return;
		}
		if (backend == null) {
			backend = BackendServer.start(0);
			im = ImServer.start(0, 0);
		}
		point(backend.getPort(), im.getPort(), im.getHttpPort());
	}

	private static void point(int backendPort, int xmppPort, int imHttpPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backendPort));
		System.setProperty("im.host", "127.0.0.1");
		System.setProperty("im.port", String.valueOf(xmppPort));
		System.setProperty("im.http", "http://127.0.0.1:" + imHttpPort);
	}

	/** The running backend stand-in (e.g. getVerifyCode, since no SMS is sent). */
	public static BackendServer backend() {
		return backend;
	}

	/**
	 * Ends a test's IM session: lets the app's own worker threads (avatar loads, downloads) finish and
	 * their results reach the screens while this test's databases are open, then logs out.
	 */
	public static void settle() throws Exception {
		MsgService.TestCMNotify.clear(); // screens this test left open stop hearing IM events
		MsgService.TestCMMsgList.clear();
		for (int round = 0; round < 2; round++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith("com.mobile.liangfang.")) {
					t.join(20000);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		CMIMHelper.getCmAccountManager().doLogOut();
		HttpRequest.isLogin = false;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
