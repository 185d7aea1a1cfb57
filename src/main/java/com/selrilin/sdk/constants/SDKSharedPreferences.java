/*
 * Keeps the SDK's stored IM port in a private SharedPreferences file. Each call looks the
 * preferences up anew through CMIMHelper's account manager context.
 */
package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrilin.sdk.manager.CMIMHelper;

/**
 * SDK自身的SharedPreferences存储（目前只存IM端口），Context取自CMAccountManager.init传入的应用Context
 */
public class SDKSharedPreferences {

	private static final String PREFERENCES_NAME = "cmchat_sdk_preferences";
	private static final String KEY_PORT = "port";

	private static SharedPreferences getPreferences() {
		// Depends on the account manager holding an application context at the moment of the call.
		Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 取已存储的端口，未存储时返回defaultPort
	 */
	public static int getPort(int defaultPort) {
		return getPreferences().getInt(KEY_PORT, defaultPort);
	}

	public static void setPort(int port) {
		// commit writes synchronously, so a getPort right after sees the new value.
		getPreferences().edit().putInt(KEY_PORT, port).commit();
	}

	public static void deletePort() {
		getPreferences().edit().remove(KEY_PORT).commit();
	}
}
