package com.mobile.liangfang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
