/*
 * Keeps MsgService started: every onStartCommand and every repeat broadcast calls startService for
 * it. The receiver is registered from onCreate to onDestroy, and START_STICKY asks the system to
 * recreate this service after it is killed.
 */
package com.mobile.liangfang.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.mobile.liangfang.util.MyLog;

/**
 * 守护服务：由 Login.onPause 启动，负责拉起 MsgService（重新登录、注册消息监听），
 * 并接收 MsgService 设置的每3分钟一次的循环广播 "com.push.server.MsgService"，
 * 每次收到都再启动一次 MsgService，使后台消息服务保持运行。
 */
public class AlarmService extends Service {

	/** 与 MsgService 的循环广播同名 */
	private static final String ACTION_REPEAT = "com.push.server.MsgService";

	private BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.e("AlarmService", "收到循环广播，启动MsgService");
			startMsgService();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(repeatReceiver, new IntentFilter(ACTION_REPEAT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startMsgService();
		// After a kill the system may restart this service with a null intent. onStartCommand
		// ignores the intent, so that case still starts MsgService.
		return START_STICKY;
	}

	private void startMsgService() {
		// Starting an already running MsgService only delivers another onStartCommand to it, so
		// repeated calls do not create extra copies.
		startService(new Intent(this, MsgService.class));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(repeatReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
