/*
 * Stand-in for the iFlytek speech SDK (not available here): the parameter names and values the app sets.
 */
package com.iflytek.cloud;

public class SpeechConstant {
	/** 以 null 设置时清空全部参数 */
	public static final String PARAMS = "params";
	public static final String ENGINE_TYPE = "engine_type";
	public static final String TYPE_CLOUD = "cloud";
	public static final String VOICE_NAME = "voice_name";
	/** 语速 0-100, 默认 50 */
	public static final String SPEED = "speed";
	public static final String PITCH = "pitch";
	public static final String VOLUME = "volume";
	public static final String STREAM_TYPE = "stream_type";
}
