/*
 * Stand-in for the iFlytek speech SDK's synthesizer (not available here). No sound is made: an utterance
 * is paced by its length and the speed parameter, and its begin, buffer/play progress and completion are
 * reported through the SynthesizerListener on the main thread (a Handler on the main Looper).
 */
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class SpeechSynthesizer {
	/** 语速 50 时每个字的播放时长 (毫秒) */
	private static final int MS_PER_CHAR = 200;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> mParams = new HashMap<String, String>();
	/** 当前合成的回调标记, 没有合成时为 null */
	private Object mToken;
	private SynthesizerListener mListener;

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		SpeechSynthesizer tts = new SpeechSynthesizer();
		if (listener != null) {
			tts.mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(ErrorCode.SUCCESS);
				}
			});
		}
		return tts;
	}

	/** PARAMS 设为 null 时清空全部参数 */
	public boolean setParameter(String key, String value) {
		if (SpeechConstant.PARAMS.equals(key) && value == null) {
			mParams.clear();
		} else {
			mParams.put(key, value);
		}
		return true;
	}

	public int startSpeaking(String text, final SynthesizerListener listener) {
		if (mListener != null) {
			// 新的合成打断当前合成
			final SynthesizerListener old = mListener;
			stopSpeaking();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					old.onCompleted(new SpeechError(ErrorCode.ERROR_INTERRUPT, "合成被打断"));
				}
			});
		}
		final int len = text == null ? 0 : text.length();
		int speed = 50;
		try {
			speed = Math.max(1, Math.min(100, Integer.parseInt(mParams.get(SpeechConstant.SPEED))));
		} catch (NumberFormatException e) {
			// 未设置语速, 用默认值
		}
		// Unlike the real synthesizer, whose timing follows the audio it produces, this stub
		// derives the timing from the text. For example, 10 characters at speed 50 take
		// 10*200*50/50 = 2000 ms, and at speed 100 they take 1000 ms. Buffer step i fires at
		// (i-1)/20 of that time and play step i at i/10.
		long duration = (long) Math.max(1, len) * MS_PER_CHAR * 50 / speed;
		final Object token = new Object();
		mToken = token;
		mListener = listener;
		long start = SystemClock.uptimeMillis();
		for (int i = 1; i <= 10; i++) {
			final int percent = i * 10, begin = len * (i - 1) / 10, end = len * i / 10;
			final boolean first = i == 1, last = i == 10;
			// 合成 (缓冲) 比播放快一倍
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					listener.onBufferProgress(percent, 0, end, null);
					if (first) {
						listener.onSpeakBegin();
					}
				}
			}, token, start + duration * (i - 1) / 20);
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					listener.onSpeakProgress(percent, begin, end);
					if (last) {
						mToken = null;
						mListener = null;
						listener.onCompleted(null);
					}
				}
			}, token, start + duration * i / 10);
		}
		return ErrorCode.SUCCESS;
	}

	public void stopSpeaking() {
		if (mToken != null) {
			mHandler.removeCallbacksAndMessages(mToken);
		}
		mToken = null;
		mListener = null;
	}

	public boolean destroy() {
		stopSpeaking();
		mParams.clear();
		return true;
	}
}
