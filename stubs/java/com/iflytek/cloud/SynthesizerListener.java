/*
 * Stand-in for the iFlytek speech SDK (not available here): the callbacks of one utterance, run on the main thread.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
	void onSpeakBegin();

	void onSpeakPaused();

	void onSpeakResumed();

	/** 合成进度 */
	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	/** 播放进度 */
	void onSpeakProgress(int percent, int beginPos, int endPos);

	/** error 为 null 表示正常结束 */
	void onCompleted(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
