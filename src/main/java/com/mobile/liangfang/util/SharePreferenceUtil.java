package com.mobile.liangfang.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录用户信息的偏好设置
 */
public class SharePreferenceUtil {
	private static final String FILE_NAME = "liangfang_sp";
	private SharedPreferences sp;

	public SharePreferenceUtil(Context context) {
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	// 登录用户名(手机号)
	public String getUserName() {
		return sp.getString("userName", "");
	}

	public void setUserName(String userName) {
		sp.edit().putString("userName", userName).commit();
	}

	// 昵称
	public String getNick() {
		return sp.getString("nick", "");
	}

	public void setNick(String nick) {
		sp.edit().putString("nick", nick).commit();
	}

	// 是否还没有登录过(未登录过或已退出时为true)
	public boolean getIsFirstLogin() {
		return sp.getBoolean("isFirstLogin", true);
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		sp.edit().putBoolean("isFirstLogin", isFirstLogin).commit();
	}

	// 是否记住用户
	public boolean getIsRem() {
		return sp.getBoolean("isRem", false);
	}

	public void setIsRem(boolean isRem) {
		sp.edit().putBoolean("isRem", isRem).commit();
	}

	// 6995群组查询的手机号
	public String get6995PhoneNo() {
		return sp.getString("phoneNo6995", "");
	}

	public void set6995PhoneNo(String phoneNo) {
		sp.edit().putString("phoneNo6995", phoneNo).commit();
	}
}
