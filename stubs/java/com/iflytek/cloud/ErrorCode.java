/*
 * Stand-in for the iFlytek speech SDK (not available here): the error codes the app compares against.
 */
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
	/** 合成被新的合成打断 */
	public static final int ERROR_INTERRUPT = 20017;
	public static final int ERROR_COMPONENT_NOT_INSTALLED = 21002;
}
