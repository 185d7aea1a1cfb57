/*
 * Shows recent one-to-one and group chats and adds a new row as each message arrives while the
 * screen is visible. onStart rebuilds the adapter from RecentGroupDB. Between onResume and onPause
 * the fragment sits in MsgService.TestCMMsgList, and its TestMsgHandler method getCMsg marks each
 * message read, saves it to MessageGroupDB and posts it to the handler. The handler resolves
 * display names from MsgFragActivity's shared friend and group lists, applies top and notice state
 * from MsgStateDB, saves a RecentMsgItem and appends it to the adapter. Taps pass the chat to the
 * host through CallBacks, and long presses offer to delete a chat.
 */
package com.mobile.liangfang.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.CallBacks;
import com.mobile.liangfang.activity.MsgFragActivity;
import com.mobile.liangfang.adapter.NewsMsgAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.MsgStateDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.server.MsgApi;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 消息主页界面
 * 
 */
public class NewsFragment extends Fragment implements MsgService.TestMsgHandler {
	private static final int GET_MSG = 101;
	private ListView listView;
	private NewsMsgAdapter newsMsgAdapter;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>();
	/**
	 * These are read in onCreate from MsgFragActivity's static fields. Friend maps need userName
	 * and name, and group maps need groupId and groupName, because toString is called on those
	 * values.
	 */
	private List<Map<String, Object>> friendList;
	private List<Map<String, Object>> groupList;
	private CallBacks mCallBacks;
	private PushApplication mApplication;
	private RecentGroupDB mRecentDB;//最近聊天列表数据库
	private MessageGroupDB mMessageGroupDB;
	private MsgStateDB mMsgStateDB;
	private SharePreferenceUtil mSpUtil;
	/**
	 * Reloaded from the database on every onStart, and the adapter is built over it.
	 */
	private LinkedList<RecentMsgItem> mRecentDatas;
	private LinkedList<RecentMsgItem> mStateDatas;

	/**
	 * These are fields, not locals. Each message starts from 0 and 1, kept when no state row exists
	 * for its sender or group.
	 */
	private int isTop = 0;
	private int isNotice = 1;
	/**
	 * Differs from GroupFragment's 0x1008, so the host can tell which list a selection came from.
	 */
	public final static int CHOOSE_ITEM = 0x1001;     // 选择项目表彰
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof CallBacks)) {
			throw new IllegalStateException(
					"NewsFragment所在的FriListFragActivity实现CallBacks接口!");
		}
		mCallBacks = (CallBacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = PushApplication.getInstance();
		mRecentDB = mApplication.getRecentGroupDB();
		mMessageGroupDB = mApplication.getMessageGroupDB();
		mMsgStateDB = mApplication.getMsgStateDB();
		mSpUtil = mApplication.getSpUtil();
		// These are references, not copies. Changes made to the same list objects are visible
		// here, but if the static fields are later reassigned, this fragment keeps the lists it
		// read.
		friendList = MsgFragActivity.friendList;
		groupList = MsgFragActivity.groupList;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.friendsfragment, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RecentMsgItem item = (RecentMsgItem) listView.getAdapter()
						.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("userName", item.getUserName());
				bundle.putString("nick", item.getNick());
				bundle.putString("groupId", item.getGroupId());
				bundle.putString("groupName", item.getGroupName());
				// The handler stores 0 here for one-to-one chats and 1 for group chats. Only the
				// matching fields among userName and groupId are filled.
				bundle.putInt("flag",item.getFlag());
				bundle.putString("key", "newsList");
				if (bundle != null && !"".equals(bundle)) {
					mCallBacks.onItemSelected(CHOOSE_ITEM, bundle);
				}

			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> listview, View view,
										   int position, long id) {
				RecentMsgItem item = (RecentMsgItem) listView.getAdapter()
						.getItem(position);
				// The position is passed on so the confirm button can remove that same row from
				// the adapter.
				showDialog(item,position);
				return true;
			}
		});
		return rootView;
	}
	/**
	 * 长按事件处理
	 */
	protected void showDialog(RecentMsgItem item,final int position) {
		final int flag = item.getFlag();
		final String userName = item.getUserName();
		final String loginUser = item.getLoginUser();
		final String nick = item.getNick();
		final String groupId = item.getGroupId();
		final String groupName = item.getGroupName();
		String title = "";
		if(flag == 1){
			title = groupName;
		}else if(flag == 0){
			title =  nick;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage("请确定是否删除该聊天记录");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(flag == 1){
					// Group chats are deleted by groupId. For one-to-one chats, the recent row is
					// matched on both sender and loginUser, but messages are matched on userName
					// alone.
					mRecentDB.delRecent_groupId(groupId);
					mMessageGroupDB.delGroupCMMsg(groupId);
				}else if(flag == 0){
					mRecentDB.delRecent_UserName(userName,loginUser);
					mMessageGroupDB.delUserNameCMMsg(userName);
				}
				newsMsgAdapter.remove(position);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

    /**
     * A new adapter is built on each call. Rows the handler appended earlier come back from the
     * database because the handler saves each one before adding it.
     */
    private void initRecentData(){
		mRecentDatas = mRecentDB.getRecentList();
		newsMsgAdapter = new NewsMsgAdapter(getActivity(),mRecentDatas);
		listView.setAdapter(newsMsgAdapter);
	}
	@Override
	public void onStart() {
		super.onStart();
		initRecentData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed. onPause removes the fragment, so paused screens are not
		// reached through this list.
		MsgService.TestCMMsgList.add(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MsgService.TestCMMsgList.remove(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("==newsFragemnt==", "==onStop==");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("==newsFragemnt==", "==onDestroy==");
		// Cleared in onDestroy rather than onDetach, unlike GroupFragment.
		mCallBacks = null;
	}

	/**
	 * GET_MSG is the only case. It turns a received MsgApi into a recent-chat row, saves the row
	 * and appends it.
	 */
	private Handler hanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_MSG:
					isTop = 0;
					isNotice = 1;
					RecentMsgItem mRecentMsg = null;
					MsgApi api = (MsgApi) msg.obj;
					// Chat type 0 is one-to-one. nick starts as the message's own nick and is
					// replaced by a friend's name when the sender matches. The loop does not
					// break, so if several friends match, the last one wins.
					if(api.getCMMsg_CHAT_TYPE() == 0){
						String userName = api.getCMMsg_FROM();
						String nick = api.getCMMsg_Nick();
						String groupId = "";
						String groupName = "";
						String headImg = "";
						String newsfrom = "";
						String message = "";
						long time = api.getCMMsg_TIME();
						for(int i = 0; i < friendList.size(); i++){
							Map<String, Object> map = friendList.get(i);
							String name = map.get("userName").toString();
							if(name.equals(userName)){
								nick = map.get("name").toString();
							}
						}
						// Content type 0 shows the text and type 2 shows a voice label. With any
						// other type the preview stays empty.
						if(api.getCMMsg_CONTENT_TYPE() == 0){
							message = api.getCMMsg_CONTENT();
						}else if(api.getCMMsg_CONTENT_TYPE() == 2){
							message = "[语音消息]";
						}
						// For one-to-one chats the state row is looked up by sender. For group
						// chats it is looked up by group id.
						RecentMsgItem item = mMsgStateDB.getStateItem(api.getCMMsg_FROM(),api.getCMMsg_CHAT_TYPE());
						if(item != null){
							isTop = item.getIsTop();
							isNotice = item.getIsNotice();
						}
						// This differs from the group branch only in the argument after time,
						// which is 0 here and 1 there, and in which identity fields are filled.
						mRecentMsg = new RecentMsgItem(userName,nick,groupId,groupName,headImg,newsfrom,message,
								0,time,0,mSpUtil.getUserName(),isTop,isNotice);
						mRecentDB.saveRecent(mRecentMsg);
					}else if(api.getCMMsg_CHAT_TYPE() == 1){
						String userName = "";
						String nick = "";
						String groupId = api.getCMMsg_GROUP_ID();
						String groupName = "";
						for(int i = 0; i < groupList.size(); i++){
							Map<String,Object> map = groupList.get(i);
							String id = map.get("groupId").toString();
							if(id.equals(groupId)){
								groupName = map.get("groupName").toString();
							}
						}
						String headImg = "";
						// Starts as the sender id and becomes the friend's display name if the
						// friend list holds that id.
						String newsfrom = api.getCMMsg_FROM();
						for(int i = 0; i < friendList.size(); i++){
							Map<String, Object> map = friendList.get(i);
							String name = map.get("userName").toString();
							if(name.equals(newsfrom)){
								newsfrom = map.get("name").toString();
							}
						}
						String message = "";
						long time = api.getCMMsg_TIME();
						if(api.getCMMsg_CONTENT_TYPE() == 0){
							message = api.getCMMsg_CONTENT();
						}else if(api.getCMMsg_CONTENT_TYPE() == 2){
							message = "[语音消息]";
						}

						RecentMsgItem item = mMsgStateDB.getStateItem(api.getCMMsg_GROUP_ID(),api.getCMMsg_CHAT_TYPE());
						if(item != null){
							isTop = item.getIsTop();
							isNotice = item.getIsNotice();
						}
						mRecentMsg = new RecentMsgItem(userName,nick,groupId,groupName,headImg,newsfrom,message,
								0,time,1,mSpUtil.getUserName(),isTop,isNotice);
						mRecentDB.saveRecent(mRecentMsg);
					}
					// Every received message appends the item that was just saved as a new adapter
					// row.
					newsMsgAdapter.addData(mRecentMsg);
					newsMsgAdapter.notifyDataSetChanged();
					break;
			}
		}
	};

	@Override
	public void getCMsg(MsgApi msg) {
		Log.d("===NewsFragment==", "===TestMsgHandler");
		MsgApi message = msg;
		message.setCMMsg_READ(1);
		// 0: 单聊，按发送者保存；1: 群聊，按群组ID保存
		if (message.getCMMsg_CHAT_TYPE() == 0) {
			mMessageGroupDB.saveCMMsg(message, message.getCMMsg_FROM());
		}else if(message.getCMMsg_CHAT_TYPE() == 1){
			mMessageGroupDB.saveCMMsg(message, message.getCMMsg_GROUP_ID());
		}
		// msg and message are the same object, so the posted message already carries read = 1. The
		// list update itself happens on the handler's thread.
		Message mMessage = hanlder.obtainMessage(GET_MSG);
		mMessage.obj = msg;
		hanlder.sendMessage(mMessage);
	}
}
