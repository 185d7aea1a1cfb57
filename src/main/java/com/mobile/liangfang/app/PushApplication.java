/*
 * Application subclass that stores itself in a static field on create and initialises the SDK
 * account manager with APP_KEY. It holds one lazily built instance of each shared helper per
 * process. The preference helper and the six database objects are created on first call under the
 * application's lock, and the notification manager on first request. Callers reach all of them
 * through getInstance(), which returns null until onCreate has run.
 */
package com.mobile.liangfang.app;

import android.app.Application;
import android.app.NotificationManager;
import android.widget.RemoteViews;

import com.mobile.liangfang.R;
import com.mobile.liangfang.db.GroupsDB;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.MsgStateDB;
import com.mobile.liangfang.db.NotifyDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.selrilin.sdk.manager.CMIMHelper;

/**
 * 应用入口: 初始化IM SDK, 持有偏好设置和各数据库对象(首次使用时创建)
 */
public class PushApplication extends Application {
	private static final String APP_KEY = "100001lf";
	private static PushApplication mApplication;

	private SharePreferenceUtil mSpUtil;
	private UserDB mUserDB;
	private MessageGroupDB mMessageGroupDB;
	private RecentGroupDB mRecentGroupDB;
	private MsgStateDB mMsgStateDB;
	private NotifyDB mNotifyDB;
	private GroupsDB mGroupsDB;
	private NotificationManager mNotificationManager;

	public static PushApplication getInstance() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before SDK init, so getInstance() already works for anything that runs after this
		// line.
		mApplication = this;
		CMIMHelper.getCmAccountManager().init(this, APP_KEY);
	}

	public synchronized SharePreferenceUtil getSpUtil() {
		// synchronized on the application object, so concurrent first calls get the same instance.
		// All the DB getters share that one lock.
		if (mSpUtil == null)
			mSpUtil = new SharePreferenceUtil(this);
		return mSpUtil;
	}

	public synchronized UserDB getUserDB() {
		if (mUserDB == null)
			mUserDB = new UserDB(this);
		return mUserDB;
	}

	public synchronized MessageGroupDB getMessageGroupDB() {
		if (mMessageGroupDB == null)
			mMessageGroupDB = new MessageGroupDB(this);
		return mMessageGroupDB;
	}

	public synchronized RecentGroupDB getRecentGroupDB() {
		if (mRecentGroupDB == null)
			mRecentGroupDB = new RecentGroupDB(this);
		return mRecentGroupDB;
	}

	public synchronized MsgStateDB getMsgStateDB() {
		if (mMsgStateDB == null)
			mMsgStateDB = new MsgStateDB(this);
		return mMsgStateDB;
	}

	public synchronized NotifyDB getNotifyDB() {
		if (mNotifyDB == null)
			mNotifyDB = new NotifyDB(this);
		return mNotifyDB;
	}

	public synchronized GroupsDB getGroupsDB() {
		if (mGroupsDB == null)
			mGroupsDB = new GroupsDB(this);
		return mGroupsDB;
	}

	/** 网络是否可用 */
	public boolean isNetworkConnected() {
		return CommUtil.isNetConnected(this);
	}

	/** 通知栏展开后的视图(notification_icon, notification_title, notification_content), 每次新建 */
	public RemoteViews getRemoteViewsView() {
		return new RemoteViews(getPackageName(), R.layout.notification);
	}

	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		return mNotificationManager;
	}
}
