/*
 * Login lifecycle states from not logged in through logged in to standby.
 */
package com.selrilin.sdk.entity;

/**
 * 登录状态：未登录、登录中、已登录、待机（连接断开后等待重连）
 */
public enum EnumLoginStatus {
	STATE_NONE, STATE_LOGINING, STATE_LOGINED, STATE_STANDBY
}
