/*
 * Runs as a sticky background service that logs the user in to the app server and then to the chat
 * SDK. It listens for chat, group and contact events and either hands them to in-process receivers
 * or stores them and raises a status-bar notification. onStartCommand starts the chain:
 * UserAutoLoginTask posts to the server, its success calls LoginXiaoXi, and that login's success
 * sends GET_MSG so mHandler registers the SDK listeners. SDK callbacks pass text messages to
 * mHandler and start a FileDownLoadThread for audio, which posts back once the file is saved, so
 * all storage and notifications run on the handler's thread. The static TestCMMsgList and
 * TestCMNotify lists decide the route: when any receiver is registered, events go only to them and
 * nothing is stored.
 */
package com.mobile.liangfang.server;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;
import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.ChatActivity;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.GroupsDB;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.MsgStateDB;
import com.mobile.liangfang.db.NotifyDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.entity.Groups;
import com.mobile.liangfang.entity.Notify;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.entity.User;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.HttpReqImg;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.MyLog;
import com.mobile.liangfang.util.SharePreferenceUtil;

import gaf.mobile.util.crypto.SMS4;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class MsgService extends Service {

    private SharePreferenceUtil sPerferences;
    private UserDB mUserDB;
    private GroupsDB mGroupDB;
    private NotifyDB mNotifyDB;

    private Handler mHandler;
    private PushApplication pushApplication;

    private String mName;
    private String mPassword;
    private Boolean netState;
    private MsgApi msgApi;
    /**
     * What codes for mHandler; each value selects one case in handleMessage, so a new code must
     * not reuse any of these values.
     */
    private static final int MSG_LOGIN_ERR = 110;
    
    private static final int XIAO_LOGIN = 111;
    private static final int GET_MSG = 112;
    private static final int LOAD_TEXT_SUCCESS = 113;
    private static final int LOAD_FILE = 114;
    private static final int LOAD_AUDIO_SUCCESS = 115;
    
    /**
     * One fixed notification id, so each new message replaces the previous notification instead of
     * adding another.
     */
    public static final int NOTIFY_ID = 1;

    /**
     * Action of the repeating broadcast; setBroadcastRepeat and cancelBroadcast must build intents
     * with this same action for the cancel to match the armed PendingIntent.
     */
    private static String actionName = "com.push.server.MsgService";
    
    /**
     * Non-null while the alarm is armed; setBroadcastRepeat checks it, so repeated start commands
     * arm the alarm only once until cancelBroadcast clears it.
     */
    private static PendingIntent pendingIntent;
    /**
     * Formats the time stored in each Notify row as year, month and day followed by 24-hour time.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    
    /**
     * Type tags written into each Notify row so that rows in NotifyDB for friend requests, replies
     * and group events can be told apart.
     */
    private static String ADDFRIE = "CMFriend";
    private static String ADDAGREE = "ADDAGREE";
    private static String ADDDISAGREE = "ADDDISAGREE";
    private static String CREATEGROUP = "CREATEGROUP";
    private static String EXITGROUP = "EXITGROUP";
    
    /**
     * Result of the last LoginXiaoXi callback: "sucess" after success, otherwise the SDK's failure
     * text; it is set from the callback, not returned by LoginXiaoXi.
     */
    private String login;
    
    /**
     * Unread count of the conversation behind the latest notification, recomputed in
     * showNotification and shown in its title.
     */
    public static int mNewNum = 0;
    
    /**
     * Set to true by FileDownLoadThread once an audio file has been saved.
     */
    public static boolean loadFile = false;
    
    /**
     * Packet id of the last event of each kind; a callback whose id equals the stored one is
     * dropped as a repeat. Only one id per kind is kept, so ids A, A, B are handled as A, B, but
     * A, B, A handles A twice.
     */
    private static String lastChatPacketId = "";
    private static String lastGroupChatPacketId = "";
    private static String lastCreateGroupPacketId = "";  
    private static String lastExitGroupPacketId = "";
    
   //循环调度触发时间 
    private static long time_delay = 3 * 60 * 1000;
    
    /**
     * While at least one receiver is registered here, mHandler passes every finished message to
     * all of them and skips storing and notifying.
     */
    public static ArrayList<TestMsgHandler> TestCMMsgList = new ArrayList<TestMsgHandler>();
    /**
     * While non-empty, contact and group callbacks forward to these receivers instead of writing
     * Notify rows.
     */
    public static ArrayList<TestNotifyHandler> TestCMNotify = new ArrayList<TestNotifyHandler>();
    
    /**
     * Receives each message already wrapped as MsgApi, called on mHandler's thread.
     */
    public interface TestMsgHandler{
    	public void getCMsg(MsgApi msg);
    }
    
    /**
     * Each method mirrors one SDK callback in cmContactListener or cmMessageReceivedCallBack and
     * is called with the same arguments.
     */
    public interface TestNotifyHandler{
    	public void onCMsgFriend(String username,String message);
    	
    	public void onCMsgNotify(String from, String content);
    	
    	public void onCMsgGroup(CMMessage message, CMGroup msg);
    	
    	public void agreeFriend(String username);
    	
    	public void disagreeFriend(String username);
    	
    	public void delCMsgFriend(String userName);
    	
    	public void quitCMsgGroup(CMMessage message,String groupId);
    }
    
    @SuppressLint("HandlerLeak") 
	@Override
    public void onCreate() {
        super.onCreate();
        // Caches the application's shared stores; the user name comes from preferences but the
        // password comes from a string resource.
        pushApplication = PushApplication.getInstance();
        sPerferences = pushApplication.getSpUtil();
        mUserDB = pushApplication.getUserDB();
        mGroupDB = pushApplication.getGroupsDB();
        mNotifyDB = pushApplication.getNotifyDB();
        
        mName = sPerferences.getUserName();
		mPassword = getResources().getString(
				R.string.password);
        
        // Created without a Looper argument, so it binds to the thread running onCreate, the
        // service's main thread; SDK callbacks and the download thread post here so storage and
        // notifications happen on one thread.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                	case MSG_LOGIN_ERR:
                		Log.d("===MsgService=", "==登陆失败==");
                	break;
                	case XIAO_LOGIN:
                		LoginXiaoXi();
                		if(!TextUtils.isEmpty(login) && login.equalsIgnoreCase("sucess")){
                			Log.d("MsgService==", "====小西登陆成功===");
                		}else {
							Log.d("MsgService==", "====小西登陆失败结果==="+login);
							return;
						}
                	break;
                	// Sent by LoginXiaoXi on success, so both SDK listeners are registered only
                	// after the chat login has completed.
                	case GET_MSG:
				      	SdkUtils.addListeners(cmContactListener, cmMessageReceivedCallBack);
                	break;
                	case LOAD_TEXT_SUCCESS:
                		// Posted by both text callbacks; obj is the raw CMMessage.
                		final CMMessage CM_msg = (CMMessage) msg.obj;
                		// With receivers present, each gets the same MsgApi and the message is
                		// neither stored nor notified.
                		if(TestCMMsgList.size() > 0){
                			final MsgApi mes = new MsgApi(CM_msg,1);
                			for(int i = 0;i < TestCMMsgList.size(); i++){
                				TestCMMsgList.get(i).getCMsg(mes);
                			}
                			return;
                		}else{
                			MsgApi entity = new MsgApi(CM_msg, 1);
                			// Chat type 0 is one-to-one: the sender's name keys storage, the state
                			// lookup (type 0) and the recent-list row.
                			if(CM_msg.getChatType() == 0){
                				pushApplication.getMessageGroupDB().saveCMMsg(entity, CM_msg.getFrom());
                				
                				MsgStateDB mMsgStateDB = pushApplication.getMsgStateDB();
                				// Defaults used when no state row exists: not pinned,
                				// notifications on.
                				int isTop = 0;
                				int isNotice = 1;
                				String userName = CM_msg.getFrom();
                				RecentMsgItem item = mMsgStateDB.getStateItem(userName, 0);
                				if(item != null){
                					isTop = item.getIsTop();
                					isNotice = item.getIsNotice();
                				}
                				
                				// Recent row for a one-to-one chat: sender and nick fill the first
                				// two slots, the group slot stays empty, and chat type 0 and the
                				// logged-in user are recorded.
                				RecentMsgItem mRecentMsg = new RecentMsgItem(entity.getCMMsg_FROM(),
                        				entity.getCMMsg_Nick(),
                								"", "", "","",entity.getCMMsg_CONTENT(),
                								0,entity.getCMMsg_TIME(),0,sPerferences.getUserName(),isTop,isNotice);
                				RecentGroupDB mRecentGroupDB = pushApplication.getRecentGroupDB();
                				mRecentGroupDB.saveRecent(mRecentMsg);
                				
                				// The notification is skipped when the conversation's state row
                				// turns notifications off; the message and recent row are stored
                				// either way.
                				if(isNotice ==1){
                					showNotification(entity);
                				}
                				
                				
                			}else if(CM_msg.getChatType() == 1){
                				// Chat type 1 is a group: storage, the state lookup (type 1) and
                				// the recent row are all keyed by the group id, and the sender's
                				// name is also recorded in the row.
                				Log.d("==get groupId ===","=="+CM_msg.getGroupInfo().getGroupId());
                				PushApplication.getInstance().getMessageGroupDB().saveCMMsg(entity, CM_msg.getGroupInfo().getGroupId());
                				
                				MsgStateDB mMsgStateDB = pushApplication.getMsgStateDB();
                				int isTop = 0;
                				int isNotice = 1;
                				String groupId = CM_msg.getGroupInfo().getGroupId();
                				RecentMsgItem item = mMsgStateDB.getStateItem(groupId, 1);
                				if(item != null){
                					isTop = item.getIsTop();
                					isNotice = item.getIsNotice();
                				}
                				
                				RecentMsgItem mRecentMsg = new RecentMsgItem("", "", entity.getCMMsg_GROUP_ID(),
                                		"","", entity.getCMMsg_FROM(),entity.getCMMsg_CONTENT(),
                                		0, entity.getCMMsg_TIME(),1,sPerferences.getUserName(),isTop,isNotice);
                					RecentGroupDB mRecentGroupDB = pushApplication.getRecentGroupDB();
                					mRecentGroupDB.saveRecent(mRecentMsg);
                					if(isNotice ==1){
                						showNotification(entity);
                					}
                			}
                		}
                	break;
                	case LOAD_AUDIO_SUCCESS:
                	    // Posted by FileDownLoadThread after the file is saved; obj is a MsgApi
                	    // whose URI already points at the local copy.
                	    MsgApi msg_load = (MsgApi) msg.obj;
                    	if(TestCMMsgList.size() > 0){
                    		// The read field is set to 1 in both branches before the message is
                    		// dispatched or stored.
                    		msg_load.setCMMsg_READ(1);
                    		for(int i = 0;i < TestCMMsgList.size(); i++){
                				TestCMMsgList.get(i).getCMsg(msg_load);
                			}
                			return;
                    	}else{
                    		Log.d("==没有监听","==显示showNotify==");
                    		
                    		msg_load.setCMMsg_READ(1);
                    		PushApplication pa = PushApplication.getInstance();
                    		SharePreferenceUtil mSpUtil = PushApplication.getInstance().getSpUtil();
                    		
                    		if(msg_load.getCMMsg_CHAT_TYPE() == 0){//单聊
                    			pa.getMessageGroupDB().saveCMMsg(msg_load, msg_load.getCMMsg_FROM());
                    			
                    			MsgStateDB mMsgStateDB = pa.getMsgStateDB();
                				int isTop = 0;
                				int isNotice = 1;
                				String userName = msg_load.getCMMsg_FROM();
                				RecentMsgItem item = mMsgStateDB.getStateItem(userName, 0);
                				if(item != null){
                					isTop = item.getIsTop();
                					isNotice = item.getIsNotice();
                				}
                				
                				// The recent list shows a fixed audio label instead of content,
                				// the same text showNotification uses for content type 2.
                				String CMMsg_CONTENT = "[语音消息]";
                    			RecentMsgItem mRecentMsg = new RecentMsgItem(msg_load.getCMMsg_FROM(),
                                 		msg_load.getCMMsg_Nick(),
                 								"", "", "",msg_load.getCMMsg_FROM(),CMMsg_CONTENT,
                 								0,msg_load.getCMMsg_TIME(),0,mSpUtil.getUserName(),isTop,isNotice);
                 				RecentGroupDB mRecentGroupDB = pa.getRecentGroupDB();
                 				mRecentGroupDB.saveRecent(mRecentMsg);
                 				
                 				if(isNotice ==1){
                 					showNotification(msg_load);
                 				}
                    			
                    		}else if (msg_load.getCMMsg_CHAT_TYPE() == 1) {
                    			// Group audio follows the text path: storage, state lookup and
                    			// recent row keyed by the group id.
                    			pa.getMessageGroupDB().saveCMMsg(msg_load, msg_load.getCMMsg_GROUP_ID());
                    			
                    			MsgStateDB mMsgStateDB = pa.getMsgStateDB();
                				int isTop = 0;
                				int isNotice = 1;
                				String groupId = msg_load.getCMMsg_GROUP_ID();
                				RecentMsgItem item = mMsgStateDB.getStateItem(groupId, 1);
                				if(item != null){
                					isTop = item.getIsTop();
                					isNotice = item.getIsNotice();
                				}
                				
                				String CMMsg_CONTENT = "[语音消息]";
                    			RecentMsgItem mRecentMsg = new RecentMsgItem("","",msg_load.getCMMsg_GROUP_ID(),
                                 		"", "",msg_load.getCMMsg_FROM(),CMMsg_CONTENT,
                                 		0,msg_load.getCMMsg_TIME(),1,mSpUtil.getUserName(),isTop,isNotice);
                 				RecentGroupDB mRecentGroupDB = pa.getRecentGroupDB();
                 				mRecentGroupDB.saveRecent(mRecentMsg);
                 				
                 				if(isNotice ==1){
                 					showNotification(msg_load);
                 				}
							}

                    	}
                	break;
                }
        	}
        };
    }

	@Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported, so onBind returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Automatic server login runs only with a network, when the global login flag is unset and
    	// the stored first-login flag is false; LoginXiaoXi clears that flag after a successful
    	// chat login.
    	if(CommUtil.isNetConnected(getApplicationContext())){
			if(!HttpRequest.isLogin && !sPerferences.getIsFirstLogin()){
				MyLog.e("MsgService", "调用异步登陆 UserAutoLoginTask");
				UserAutoLoginTask loginTask = new UserAutoLoginTask();
				loginTask.execute();
			}
			// When already logged in, listeners are registered directly; this runs on every start
			// command.
			if(HttpRequest.isLogin){
				SdkUtils.addListeners(cmContactListener, cmMessageReceivedCallBack);
			}
        }
        // The alarm is armed whatever the network state; START_STICKY asks the system to recreate
        // the service after it is killed.
        setBroadcastRepeat(this);
        return START_STICKY;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the repeating alarm so it is not left armed after the service ends.
        cancelBroadcast(this);
        stopSelf();
    }

    /**
     * Synchronized on the class so two concurrent callers cannot both see a null pendingIntent and
     * arm two alarms.
     */
    public static synchronized void setBroadcastRepeat(Context ctx) {
        //获取一个广播的实例
        Intent intent = new Intent();
        intent.setAction(actionName);
        if (pendingIntent == null) {
            // Request code 0 and flags 0 with this action give the same PendingIntent identity
            // that cancelBroadcast rebuilds.
            pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);

            long firstime = SystemClock.elapsedRealtime();
            MyLog.e("MsgService", "setBroadcastRepeat 广播循环--开始时间"+firstime);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // First fires now, then about every time_delay = 3*60*1000 = 180000 ms, three minutes;
            // the wakeup type wakes the device, and inexact repeating lets the system batch
            // deliveries.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, time_delay, pendingIntent);
        }
    }

    //取消循环广播
    public static void cancelBroadcast(Context ctx) {
        //获取一个广播的实例
    	AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent() ;
		i.setAction(actionName);
		// Rebuilt with the same action and request code, so it matches the armed PendingIntent and
		// the alarm is cancelled even when the static field is null in this process.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i, 0);
		am.cancel(pendingIntent); 
		MsgService.pendingIntent = null; // the next setBroadcastRepeat arms the alarm again
	}    
    
    /**
	 * 推送服务器登陆
	 */
	private void LoginXiaoXi() {
		// Logs in to the chat SDK with the stored user name and resource password; the outcome
		// arrives only through the callback.
		CMIMHelper.getCmAccountManager().doLogin(
				mName, mPassword, new CMChatListener.OnCMListener() {
					@Override
					public void onSuccess() {
						// The global flag lets the next onStartCommand register listeners
						// directly, the first-login flag is cleared, and GET_MSG registers
						// listeners now.
						HttpRequest.isLogin = true;
						sPerferences.setIsFirstLogin(false);
						mHandler.sendEmptyMessage(GET_MSG);
						login = "sucess";
					}

					@Override
					public void onFailed(String msg) {
						Log.d("===login error ==", "==login==" + msg);
						// On failure login keeps the SDK's message text in place of "sucess".
						login = msg;
					}
				});
	}
	
	public void showNotification(MsgApi entity) {
		// Builds one notification for the message's conversation: the title is the display name
		// plus its unread count, and the text depends on content type.
		MessageGroupDB dB = pushApplication.getMessageGroupDB();
		String userName = "";
		String groupId = "";
		String name = "";
		int flag = entity.getCMMsg_CHAT_TYPE();
		// For a group the group name is shown; if it is empty, the sender's nick is used, then the
		// sender's name.
		if(entity.getCMMsg_CHAT_TYPE() == 1){
			groupId = entity.getCMMsg_GROUP_ID();
			mNewNum = dB.getUnReadCMMsg(groupId);
			
			Groups groups = mGroupDB.getGroupsItem(groupId);
			name = groups.getGroupName();
			if(TextUtils.isEmpty(name)){
				userName = entity.getCMMsg_FROM();
				User user = mUserDB.getUser(userName);
				name = user.getNick();
				if (TextUtils.isEmpty(name)) {
					name = userName;
				}
			}
			
		}else if (entity.getCMMsg_CHAT_TYPE() ==0) {
			userName = entity.getCMMsg_FROM();
			User user = mUserDB.getUser(userName);
			name = user.getNick();
			if(TextUtils.isEmpty(name)){
				name = userName;
			}
			// Unread count for the one-to-one conversation keyed by the sender's name.
			mNewNum = dB.getUnReadCMMsg(userName);
		}
		
		int icon = R.drawable.app_red;
		CharSequence tickerText = "";
		// Content type 0 shows the text itself and 2 a fixed audio label; any other type leaves
		// the ticker text empty.
		int content_type = entity.getCMMsg_CONTENT_TYPE();
	    if(content_type == 0){
	    	tickerText = entity.getCMMsg_CONTENT();
		}else if (content_type == 2) {
			tickerText = "[语音消息]";
		}
	    // For example, the name "Team" with 3 unread gives "Team(3条新消息)".
	    CharSequence contentTitle  = name+"("+mNewNum+"条新消息)";
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		//可自动清除，预定为当点击通知后 就自动清除
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		//声音、闪灯和振动 系统默认     调用多个需要  |
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Green LED, 300 ms on and 1000 ms off, alongside the DEFAULT_LIGHTS flag added below.
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		//闪灯
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		//震动  
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		// NEW_TASK is required to start an activity from outside an activity context; CLEAR_TOP
		// reuses an existing ChatActivity by clearing activities above it.
		Intent intent = new Intent(pushApplication, ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		
		//定义Notification的各种属性  通知栏展开后的样子
		RemoteViews contentView = pushApplication.getRemoteViewsView();
		//图标
		contentView.setImageViewResource(R.id.notification_icon, R.drawable.app_red);
		//标题(姓名和新消息数)
		contentView.setTextViewText(R.id.notification_title, contentTitle);
		//内容
		contentView.setTextViewText(R.id.notification_content, tickerText);
		notification.contentView = contentView;
		
		// userName stays empty for a group unless the group name was empty, groupId is empty for
		// one-to-one chats, and flag carries the chat type 0 or 1.
		intent.putExtra("userName", userName);
		intent.putExtra("groupId", groupId);
		intent.putExtra("name", name);
		intent.putExtra("groupName", name);
		intent.putExtra("flag", flag);
		intent.putExtra("key", "NOTICE");
		
		// Request code 1 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
		// whose extras are replaced by the latest message's.
		PendingIntent contentIntent = PendingIntent.getActivity(
				PushApplication.getInstance(), 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		
		pushApplication.getNotificationManager().notify(NOTIFY_ID, notification);
		
	}

	//监听与服务器的连接状态
	private void checkLogin() {
		// Registers a connection listener that only prints reconnect and disconnect events;
		// account-destroyed and conflict events do nothing.
		CMIMHelper.getCmAccountManager().addConnectionListener(new CMChatListener.OnConnectionListener() {
			@Override
			public void onReConnected() {
				System.out.print("与服务器重新连接成功!");
			}

			@Override
			public void onDisConnected() {
				System.out.print("与服务器连接断开!");
			}

			@Override
			public void onAccountDestroyed() {
			}

			@Override
			public void onAccountConflict() {
			}
		});
	}
	
    
    /**
     * Passed to SdkUtils.addListeners; only one-to-one, group, create-group and exit-group events
     * are acted on.
     */
    public CMChatListener.CMMessageReceivedCallBack cmMessageReceivedCallBack = new CMChatListener.CMMessageReceivedCallBack() {

		@Override
		public void onReceivedChatMessage(CMMessage msg) {
			String newPakageId = msg.getPacketId();
			if(lastChatPacketId.equals(newPakageId)){
			}else{
				lastChatPacketId = newPakageId;
				final MessageBody body = msg.getMessageBody();
				// Text goes straight to mHandler; audio needs its file first, so a thread is
				// started and mHandler is posted only on success. Other body types are ignored.
				if (body instanceof TextMessageBody) {
					android.os.Message HandlerMsg = mHandler.obtainMessage(LOAD_TEXT_SUCCESS);
					HandlerMsg.obj = msg;
					mHandler.sendMessage(HandlerMsg);
				}else if(body instanceof AudioMessageBody){
						FileDownLoadThread downLoadThread = new FileDownLoadThread(msg);
						downLoadThread.start();
					}
			}
		}

		@Override
		public void onReceivedGroupChatMessage(CMMessage msg) {
			String newPakageId = msg.getPacketId();
			if(lastGroupChatPacketId.equals(newPakageId)){
				return;
			}else{
				lastGroupChatPacketId = newPakageId;
				// 群聊消息
				final MessageBody body = msg.getMessageBody();
				if (body instanceof TextMessageBody) {
					// Built with new Message instead of obtainMessage; both post LOAD_TEXT_SUCCESS
					// with the CMMessage the same way.
					android.os.Message HandlerMsg = new android.os.Message();
					HandlerMsg.what = LOAD_TEXT_SUCCESS;
					HandlerMsg.obj = msg;
					mHandler.sendMessage(HandlerMsg);
				}else if(body instanceof AudioMessageBody){
						FileDownLoadThread downLoadThread = new FileDownLoadThread(msg);
						downLoadThread.start();
					}
			}
		}

		@Override
		public void onReceivedAckMessage(AckMessage arg0) {
			//回执
		}

		@Override
		public void onReceivedCreateGroupMessage(CMMessage msg,CMGroup cmGroup) {
			final String time = formatter.format(System.currentTimeMillis());
			final String userName = msg.getFrom();
			final String groupName = cmGroup.getGroupName();
			final String groupId = cmGroup.getGroupId();
			String newPakageId = msg.getPacketId();
			if(lastCreateGroupPacketId.equals(newPakageId)){
				return;
			}else{
				lastCreateGroupPacketId = newPakageId;
				// Every registered receiver is called, then the return after the loop skips
				// storage; the loop body is only the call.
				if(TestCMNotify.size() > 0){
					for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).onCMsgGroup(msg, cmGroup);
					return;
				}else{
					// Without receivers, an invitation row tagged CREATEGROUP is stored with the
					// sender, group name and group id.
					Notify notify2 = new Notify(userName,"创建新群组"+groupName+",邀你加入",
					                    groupName,groupId,
					                    time, "", CREATEGROUP, "");
					mNotifyDB.addNotify(notify2);
				}
			}
		}

		@Override
		public void onReceivedExitGroupMessage(CMMessage msg, String groupId) {
			
			String newPakageId = msg.getPacketId();
			if(lastExitGroupPacketId.equals(newPakageId)){
				return;
			}else{
				lastExitGroupPacketId = newPakageId;
				if(TestCMNotify.size() > 0){
					for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).quitCMsgGroup(msg, groupId);
					return;
				}else{
					String time = formatter.format(System.currentTimeMillis());
					// The exit row carries the leaver's name and the group id, tagged EXITGROUP.
					Notify notify2 = new Notify(msg.getFrom(), "退出了群组!","",groupId,time,"",EXITGROUP,"");
					mNotifyDB.addNotify(notify2);
					
				}
			}
		}

		@Override
		public void onReceivedMemberNickChangedMessage(CMMessage arg0,
				String arg1, String arg2) {
			//成员昵称修改
		}

		@Override
		public void onReceivedSetGroupNameMessage(CMMessage arg0, String arg1,
				String arg2) {
			//修改群组名称
		}

		@Override
		public void onReceivedSystemMessage(SystemMessage arg0) {
			//系统消息
			
		}

		@Override
		public void onReceivedToPullMessages(CMMessage arg0, int arg1) {
			//拉去消息
		}

		@Override
		public void onReceivedAddMembersMessage(CMMessage arg0, String arg1,
				List<CMMember> arg2) {
			//添加群组成员
		}

		@Override
		public void onReceivedKickMemberMessage(CMMessage arg0, String arg1,
				CMMember arg2) {
			//踢出群组成员
		}
    };
    
	/**
	 * Contact events follow the same rule as message events: forwarded to TestCMNotify receivers
	 * if any, otherwise stored as Notify rows tagged by type.
	 */
	public CMContactListener cmContactListener = new CMContactListener() {

		@Override
		public void onContactAgreed(final String username) {
			if(TestCMNotify.size() > 0){
				for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).agreeFriend(username);
				return;
			}else{
				String time = formatter.format(System.currentTimeMillis());
				Notify notify1 = new Notify(username,"同意添加您为好友","","",
						                     time, "", ADDAGREE,"");  
					mNotifyDB.addNotify(notify1);
			}
		}

		@Override
		public void onContactAdded(String username) {
			Log.d("==通信录添加了联系人==","=="+username);
		}

		@Override
		public void onContactDeleted(String username) {
			// A deletion with no receivers registered records nothing.
			if(TestCMNotify.size() > 0){
				for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).delCMsgFriend(username);
				return;
			}else{
				
			}
		}

		@Override
		public void onContactInfoUpdated(String username, String attriName,
				String value) {
			//联系人信息更新
			Log.d("==联系人信息更新==","=="+username);
		}

		@Override
		public void onContactInvited(String username, String reason) {
			if(TestCMNotify.size() > 0){
				for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).onCMsgFriend(username, reason);
				return;
			}else{
				String time = formatter.format(System.currentTimeMillis());
				String addReason = "";
				// A null or empty reason is stored as an empty string.
				if(TextUtils.isEmpty(reason)){
					addReason =  "";
				}else{
					addReason = reason;
				}
				
				Notify notify = new Notify(username, "请求添加好友", "", "",
						time, addReason, ADDFRIE, "");
				// The invitation is stored only when isExist returns 0 or less.
				int isTF = mNotifyDB.isExist(notify);
				if (isTF <= 0) {
					mNotifyDB.addNotify(notify);
				}
			}
		}

		@Override
		public void onContactRefused(String username) {
			if(TestCMNotify.size() > 0){
				for(int i = 0;i < TestCMNotify.size();i++)
					TestCMNotify.get(i).disagreeFriend(username);
				return;
			}else{
				final String time = formatter.format(System.currentTimeMillis());
				Notify notify = new Notify(username,"拒绝了你的好友请求","","",
					    time,"",ADDDISAGREE,"");
				mNotifyDB.addNotify(notify);
			}
		}
		
	};
    
    /**
     * Downloads one audio message's file off the main thread and posts a LOAD_AUDIO_SUCCESS MsgApi
     * to mHandler on success; failures are only logged.
     */
    public class FileDownLoadThread extends Thread{
    	CMMessage message;
    	
    	public FileDownLoadThread(final CMMessage msg) {
				message = msg;
		}
    	
    	@Override
    	public void run() {
    		try {
        		String originalUri = ((AudioMessageBody) message.getMessageBody())
    					.getOriginalUri();
    			String fileName = ((AudioMessageBody) message.getMessageBody())
    					.getFileName();
    			
    			// Uses ChatActivity's cache path when set, otherwise the service's cache
    			// directory, with a rec subfolder.
    			String filePath = (ChatActivity.cachePath != null ? ChatActivity.cachePath : getCacheDir().getPath()) + File.separator + "rec";
    			File fileDir = new File(filePath);
    			if (!fileDir.exists()) {
    				fileDir.mkdirs();
    			}

    			File savaFile = new File(fileDir, fileName);
    			// Rejects a file name that resolves outside the folder: with folder /cache/rec,
    			// "../a.amr" resolves to /cache/a.amr, which lacks the "/cache/rec/" prefix, so
    			// nothing is downloaded.
    			if (!isInsideDir(fileDir, savaFile)) {
    				Log.d("===语音下载失败==","===语音下载失败");
    				return;
    			}

    			// saveFileFromHttp returns the file it wrote; a null result or a missing file
    			// counts as failure.
    			savaFile = HttpReqImg.saveFileFromHttp(originalUri, savaFile);

    			if (savaFile == null || !savaFile.exists()) {
    				Log.d("===语音下载失败==","===语音下载失败");
    			} else {
    				loadFile = true;
    				MsgApi msg = new MsgApi(message, 1);

    				// The local path replaces the remote URI so receivers and storage see the
    				// saved copy; the status field is set to 5.
    				String path = filePath + File.separator + fileName;
    				msg.setCMMsg_ORIGINAL_URI(path);
    				msg.setCMMsg_STATUS(5);
    				
    				android.os.Message HandlerMsgLoad =  mHandler.obtainMessage(LOAD_AUDIO_SUCCESS);
    				HandlerMsgLoad.obj = msg;
    				mHandler.sendMessage(HandlerMsgLoad);
    			}
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    			Log.d("==error1==","===error1==");
    		} catch (IOException e) {
    			Log.d("==error2==","===error2=");
    			e.printStackTrace();
    		} catch (HttpException e) {
    			Log.d("==error3==","===error3==");
    			e.printStackTrace();
    		}
    	}

    	private boolean isInsideDir(File dir, File file) throws IOException {
    		// The appended separator stops a sibling such as /cache/rec2 from matching the prefix
    		// of /cache/rec.
    		String base = dir.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	}
    }
    
    /**
     * Server auto-login on a background thread; doInBackground returns "ok" or the server's
     * message, and onPostExecute starts the chat login only for "ok".
     */
    public class UserAutoLoginTask extends AsyncTask<Void, Void, String> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("MsgService", "正在登陆中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			String mes = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				// The phoneNo field is the stored user name passed through SMS4.encrypt.
				map.put("phoneNo", SMS4.encrypt(sPerferences.getUserName()));
				String url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/loginAuto";
				String res = HttpRequest.postRequest(url, map);
				// The reply is JSON: result "ok" in any case means success and message then holds
				// the nick; otherwise message is the error text.
				JSONObject obj = new JSONObject(res);
				String result = obj.getString("result");
				if("ok".equalsIgnoreCase(result)){
					mes = "ok";
					String nick = obj.getString("message");
					sPerferences.setNick(nick);
				}else{
					mes = obj.getString("message");
					Log.d("===res=1===",mes);
					mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				}
			} catch (Exception e) {
				// Any exception, including a reply that is not JSON, sends MSG_LOGIN_ERR and
				// returns whatever mes held, usually empty.
				Log.d("===res=2===",mes);
				mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				e.printStackTrace();
			}
			return mes;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so LoginXiaoXi and the GET_MSG it sends start from there.
			if("ok".equalsIgnoreCase(result)){
				Log.d("MsgService==登陆成功","=="+result);
				LoginXiaoXi();
			}else{
				Log.d("MsgService", "==返回结果为res===" + result);
				
			}
		}

	}
}
