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
		if (backend == null) {
			backend = BackendServer.start(0);
			im = ImServer.start(0, 0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		System.setProperty("im.host", "127.0.0.1");
		System.setProperty("im.port", String.valueOf(im.getPort()));
		System.setProperty("im.http", "http://127.0.0.1:" + im.getHttpPort());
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
