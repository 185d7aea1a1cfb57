/*
 * Stand-in for the iFlytek speech SDK (not available here): the init callback of SpeechSynthesizer.
 */
package com.iflytek.cloud;

public interface InitListener {
	/** code 为 ErrorCode.SUCCESS 表示初始化成功 */
	void onInit(int code);
}
