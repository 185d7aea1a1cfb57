/*
 * Stand-in for the iFlytek speech SDK (not available here): an error reported to SynthesizerListener.onCompleted.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int mErrorCode;
	private final String mDescription;

	public SpeechError(int errorCode, String description) {
		super(description);
		mErrorCode = errorCode;
		mDescription = description;
	}

	/** withCode 为 true 时附带错误码 */
	public String getPlainDescription(boolean withCode) {
		return withCode ? mDescription + "(错误码:" + mErrorCode + ")" : mDescription;
	}
}
