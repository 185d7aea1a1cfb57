/*
 * Shows the current user's groups in a list that is reloaded from the server on each start, and
 * lets the user open a group or leave it. onStart shows a progress dialog and calls getGroups. Its
 * success callback turns each CMGroup into a map holding groupId, groupName and key, saves each
 * group to GroupsDB, and posts the list to the handler, which dismisses the dialog and gives the
 * rows to the adapter. A tap passes the group's id and name to the host activity through CallBacks
 * with CHOOSE_ITEM. A long press asks for confirmation, leaves the group on the server, and then
 * removes its local messages and its recent-chat row.
 */
package com.mobile.liangfang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.CallBacks;
import com.mobile.liangfang.adapter.GroupItemAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.GroupsDB;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.entity.Groups;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * 群组界面（群组列表）
 */
public class GroupFragment extends Fragment {
	private ListView listView;
	private GroupItemAdapter friendsAdapter;
	/**
	 * The adapter is built on this empty list. This file never adds to it; rows appear only when
	 * the handler passes a new list to setDataList.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private PushApplication mApplication;
	private MessageGroupDB mMsgroupDB;//消息数据库
	private RecentGroupDB mRecentGroupDB;//最近聊天记录数据库
	private SharePreferenceUtil mSptil;
	private GroupsDB mGroupsDB;//群组列表数据库

	private String cachePath = "";
	private ProgressDialog progressDialog;

	private static final int GET_LIST = 101;//获取好友列表
	private static final int IMAGE_ERROR = 102;
	/**
	 * This is the only code that getGroups posts, and the handler treats it as a fresh group list.
	 * GET_LIST and GET_IMAGE are accepted but do nothing.
	 */
	private static final int GET_CONTACT = 103;//通讯录列表数据
	private static final int GET_IMAGE = 104;//获取好友头像

	private CallBacks mCallBacks;
	/**
	 * Sent with every tapped group so the host can tell this selection apart from NewsFragment's,
	 * which uses 0x1001.
	 */
	public final static int CHOOSE_ITEM = 0x1008;     // 选择项目表彰

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.groupfragment, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.list);
		friendsAdapter = new GroupItemAdapter(list, getActivity());
		listView.setAdapter(friendsAdapter);
		// The database helpers and preferences come from the application instance and are not
		// created here.
		mApplication = PushApplication.getInstance();
		mMsgroupDB = mApplication.getMessageGroupDB();
		mGroupsDB = mApplication.getGroupsDB();
		mSptil = mApplication.getSpUtil();
		mRecentGroupDB = mApplication.getRecentGroupDB();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each item is a map built in getGroups, so toString is called on groupId and
				// groupName without checking them.
				Map<String, Object> map = (Map<String, Object>) listView
						.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("groupId",map.get("groupId").toString());
				bundle.putString("groupName",map.get("groupName").toString());
				// The same "groupList" value that getGroups stores under key in each row map.
				bundle.putString("key", "groupList");
				if (bundle != null && !"".equals(bundle)) {
					// mCallBacks is set in onAttach and cleared in onDetach. Taps can only arrive
					// between those two calls.
					mCallBacks.onItemSelected(CHOOSE_ITEM, bundle);
				}

			}

		});
		//长按事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (Map<String, Object>) listView
						.getAdapter().getItem(position);
				// Returning true consumes the long press, so onItemClick does not also fire for
				// the same touch.
				customDialog(map);
				return true;
			}
		});
		return rootView;
	}



	@Override
	public void onStart() {
		super.onStart();
		if (progressDialog != null) { // a previous start's dialog still showing
			progressDialog.dismiss();
		}
		// A new dialog is made for each start. It stays up until the handler receives GET_CONTACT
		// or until onFailed dismisses it.
		progressDialog = DialogUtil.queryProgrees(getActivity());
		getGroups();
	}
	/**
	 * Builds the leave-group confirmation from the dialviewtxt2 layout rather than from the
	 * builder's own title and buttons. bn1 confirms and bn2 cancels.
	 */
	private void customDialog(Map<String, Object> map){
		final String groupId = map.get("groupId").toString();
		String groupName = map.get("groupName").toString();
		View outerView = getActivity().getLayoutInflater().inflate(R.layout.dialviewtxt2, null);
		TextView title = (TextView)outerView.findViewById(R.id.title);
		title.setText("退出群组");
		TextView txtContent = (TextView)outerView.findViewById(R.id.txtContent);
		txtContent.setText("请确认是否退出"+groupName+" ？");
		Button bn1 = (Button) outerView.findViewById(R.id.dail_bn1);
		Button bn2 = (Button)outerView.findViewById(R.id.dail_bn2);
		AlertDialog.Builder fd = new AlertDialog.Builder(getActivity());
		final AlertDialog dialog = fd.create();
		// The dialog is shown first, so outerView replaces the window content only after
		// AlertDialog has installed its own layout during show.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(outerView);
		// 对话框宽度为屏幕宽度的80%
		WindowManager.LayoutParams wl = window.getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, a screen 1080 pixels wide gives a dialog 864 pixels wide.
		wl.width = (int) (dm.widthPixels * 0.8);
		window.setAttributes(wl);
		bn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each failure is logged, dismisses the dialog and returns, so the list refresh and
				// the local deletes run only when exitGroup succeeded.
				try {
					CMIMHelper.getCmGroupManager().exitGroup(groupId);
				} catch (SmackException.NoResponseException e) {
					Log.d("==退出群组==", "==error1==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				} catch (XMPPException.XMPPErrorException e) {
					Log.d("==退出群组==", "==error2==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				} catch (SmackException.NotConnectedException e) {
					Log.d("==退出群组==", "==error3==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				}
				Log.d("==退出群组==", "==success==");
				// getGroups reloads asynchronously, so the group leaves the list when its callback
				// posts, not here. The two local deletes below run before that happens.
				getGroups();
				mMsgroupDB.delGroupCMMsg(groupId);
				// Removes the stored messages and the recent-chat row keyed by this groupId.
				mRecentGroupDB.delRecent_groupId(groupId);
				dialog.dismiss();
			}
		});
		bn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	//长按事件处理方法
	private void showDialog(Map<String, Object> map){
		final String groupId = map.get("groupId").toString();
		String groupName = map.get("groupName").toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("退出群组");
		builder.setMessage("请确认是否退出"+groupName+" ？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					CMIMHelper.getCmGroupManager().exitGroup(groupId);
				} catch (SmackException.NoResponseException e) {
					Log.d("==退出群组==", "==error1==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				} catch (XMPPException.XMPPErrorException e) {
					Log.d("==退出群组==", "==error2==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				} catch (SmackException.NotConnectedException e) {
					Log.d("==退出群组==", "==error3==");
					e.printStackTrace();
					dialog.dismiss();
					return;
				}
				Log.d("==退出群组==", "==success==");
				getGroups();
				mMsgroupDB.delGroupCMMsg(groupId);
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
	 * Asks the server for the group list. Both outcomes end the progress dialog: onFailed
	 * dismisses it directly, and onSuccess does so through the handler.
	 */
	private void getGroups() {
		CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {

			@Override
			public void onFailed(String s) {
				Log.d("==get group error==", "=="+s);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(List<CMGroup> cmGroups) {
				List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
				List<String> groupIDs = new ArrayList<String>();
				Log.d("==tag==", "=="+cmGroups.size());
				// With three groups returned, three maps are added and three Groups rows are
				// saved. Each row gets two empty strings and the logged-in user name as its other
				// arguments.
				for(int i = 0; i < cmGroups.size(); i++){
					Map<String, Object> map = new HashMap<String, Object>();
					// 获取群组ID
					map.put("groupId", cmGroups.get(i).getGroupId());
					// 获取群组名
					map.put("groupName", cmGroups.get(i).getGroupName());
					// 判断是群组列表
					map.put("key", "groupList");
					groupList.add(map);
					//创建group对象
					Groups groups = new Groups(cmGroups.get(i).getGroupId(),cmGroups.get(i).getGroupName(),"","",mSptil.getUserName());
					//保存到数据库
					mGroupsDB.saveGroupsInfo(groups);
				}

				if (groupList == null) {
					if(progressDialog != null){
						progressDialog.dismiss();
					}
				} else {
					Log.d("===获取好友列表", "===result不为  null===");
					// obtainMessage takes a pooled Message that is already bound to this handler.
					// The list is delivered on the handler's thread rather than the callback's
					// thread.
					Message message = handler.obtainMessage();
					message.obj = groupList;
					message.what = GET_CONTACT;
					handler.sendMessage(message);
				}
			}

		});
	}
	/**
	 * Created together with the fragment, so it runs on that thread. This is where the adapter is
	 * changed after a server load.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LIST:
				break;
			case GET_IMAGE:
				break;
			case GET_CONTACT:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				List<Map<String, Object>> contactList = (List<Map<String, Object>>) msg.obj;

				// The list is passed whole, and notifyDataSetChanged then redraws the rows from
				// it.
				friendsAdapter.setDataList(contactList);
				friendsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Fails at attach time so that the click handler can call mCallBacks without a null check.
        if (!(activity instanceof CallBacks)) {
			throw new IllegalStateException(
					"GroupFragment所在的FriListFragActivity实现CallBacks接口!");
		}
        mCallBacks = (CallBacks) activity;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once it is detached.
        mCallBacks = null;
    }
}
