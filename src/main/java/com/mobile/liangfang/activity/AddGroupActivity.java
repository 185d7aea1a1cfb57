/*
 * Lets the user pick friends from the contact list and create a chat group with them. initView
 * wires the list, the select-all and add buttons, and starts loading contacts through the SDK; the
 * loaded contacts come back through the handler, which replaces list and refreshes the adapter.
 * Checked state lives in the adapter's static isSelected map keyed by user name, which item clicks
 * and select-all write and getCheckedList reads. Pressing add needs at least two checked contacts,
 * saves them in chekedList and opens a dialog for the group name; confirming posts CREATE_GROUP,
 * and the handler builds the member map and calls createGroup.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.AddGroupAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建群（添加好友，输入群组名）
 *
 */
public class AddGroupActivity extends Activity {

	private LinearLayout layLeft, layRight;
	private Button bn1, bn2;
	private AddGroupAdapter adapter;
	private ListView listView;
	/**
	 * Full contact list, empty until GET_CONTACT arrives; getCheckedList and setAllIsChecked walk
	 * it to map user names back to contacts.
	 */
	private List<CMContact> list = new ArrayList<CMContact>(); //所有好友
	/**
	 * Snapshot of the selection taken when add is pressed; the handler reads it once the group
	 * name arrives, so it must be set before the dialog opens.
	 */
	private List<CMContact> chekedList = new ArrayList<CMContact>();//选中的好友列表
	private TextView title;
	private LinearLayout addgroup;
	/**
	 * Select-all toggle: true means the next press of bn1 checks everyone, false means it clears
	 * everyone.
	 */
	private boolean isSelected = true;
	private ProgressDialog progress;
	private String res;
	private SharePreferenceUtil sPerferences;
	private static final int GET_CONTACT = 101;
	private static final int CREATE_GROUP = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addgroup);
		sPerferences = PushApplication.getInstance().getSpUtil();
		initView();
	}

	private void initView() {
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layLeft.setOnClickListener(new MyOnClickListener());
		layRight = (LinearLayout) findViewById(R.id.layRight);
		layRight.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("添加群组");
		bn1 = (Button) findViewById(R.id.bn1);
		bn2 = (Button) findViewById(R.id.bn2);
		bn1.setOnClickListener(new MyOnClickListener());
		bn2.setOnClickListener(new MyOnClickListener());
		listView = (ListView) findViewById(R.id.listView);
		// The loader's callback reaches the list only through handler.sendMessage, so GET_CONTACT
		// is handled after initView returns and adapter is already assigned when the handler calls
		// setData on it.
		getFriends();
		adapter = new AddGroupAdapter(this, list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				CMContact item = (CMContact) parent.getAdapter().getItem(position); 
				// The row's ViewHolder is taken from the view tag to flip its checkbox directly,
				// and the new state is then written into the shared map under the contact's user
				// name.
				AddGroupAdapter.ViewHolder vHollder = (AddGroupAdapter.ViewHolder) view.getTag(); 
				boolean check = vHollder.checkBox.isChecked();
				if(check){ //已选中
					vHollder.checkBox.setChecked(false);
				}else{
					vHollder.checkBox.setChecked(true);				
				}
				AddGroupAdapter.isSelected.put(item.getUserName(), vHollder.checkBox.isChecked()); 

			}});

	
	}

	/**
	 * 获取被选中的好友列表
	 * @return
	 */
	private List<CMContact> getCheckedList(){
		// Walks list in its own order and keeps each contact whose user name maps to true, e.g.
		// list [a, b, c] with {a:true, b:false, c:true} gives [a, c]; an empty list or empty map
		// gives an empty result.
		List<CMContact> res = new ArrayList<CMContact>();
		Map<String,Boolean> map = adapter.getChecked();
		if(list == null || list.size() <= 0 || map == null|| map.isEmpty()){
			return res;
		}else{
			for(int i = 0; i < list.size(); i++){
				boolean ischeck = map.get(list.get(i).getUserName());
				if(ischeck){
					res.add(list.get(i));
					Log.d("==list 被选中的==", "=="+list.get(i).getUserName());
				}
			}
			return res;
		}
	}
	
	/**
	 * 设置所有好友的选中状态
	 * @param isChecked
	 */
	private void setAllIsChecked(Boolean isChecked){
		
		// Writes the same flag under every contact's user name and refreshes the adapter; with no
		// contacts loaded it does nothing.
		if(list == null || list.size()<=0 ){
			return;
		}else {
			for (int i = 0; i < list.size(); i++) {
				AddGroupAdapter.isSelected.put(list.get(i).getUserName(),
						isChecked);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.bn1: // 全选操作
				// First press checks everyone and relabels the button to cancel all; the next
				// press clears everyone and restores the label.
				if (isSelected) {
					bn1.setSelected(true);
					setAllIsChecked(true);
					isSelected = false;
					bn1.setText("取消全选");
				} else {
					bn1.setSelected(false);
					setAllIsChecked(false);
					isSelected = true;
					bn1.setText("全选");
				}
				break;
			case R.id.bn2: // 添加 
				List<CMContact> getList = getCheckedList();
				// One checked contact, for example, only shows the toast and no dialog opens.
				if(null == getList || getList.size()<2){
					Toast.makeText(AddGroupActivity.this, "请选择至少两个以上的用户！", Toast.LENGTH_SHORT).show();
				}else {
					// Kept in a field because the dialog's message carries only the group name,
					// not the selection.
					chekedList = getList;
					showCustomDialog();
				}
				break;
			case R.id.layLeft:
				finish();
				break;
			}
		}

	}
	
	/**
	 * Created on the activity's thread, so list replacement and adapter updates from loader
	 * callbacks happen there.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case GET_CONTACT:
					if(progress != null){
						progress.dismiss();
					}
					List<CMContact> contactList = (List<CMContact>) msg.obj;
					list = contactList;
					adapter.setData(contactList);
					adapter.notifyDataSetChanged();
					break;
				case CREATE_GROUP:
					// Only groupName is taken from the message; the owner nick comes from shared
					// preferences.
					Map<String,String> map = (Map<String, String>) msg.obj;
					HashMap<String,String> membMap = new HashMap<String,String>();

					String groupName = map.get("groupName");
					String nick = sPerferences.getNick();
					//获取勾选好友的id和名字，并把数据保存进map集合
					if(null == chekedList ||  chekedList.isEmpty()){
						// 无人选择，不用创建
					}else {
						for(int i = 0; i < chekedList.size(); i++){
							CMContact item = chekedList.get(i);
							// Members are keyed by user name with the display name as value, so a
							// repeated user name leaves one entry.
							membMap.put(item.getUserName(), item.getName());
						}
					    // The group description is a fixed placeholder string.
					    createGroup(groupName,"群描述...",nick,membMap);
					}

					break;
			}
		}
	};

	/**
	 * 获取所有好友
	 */
	private void getFriends(){
        // Contacts found are posted as GET_CONTACT; an empty result or a failure only dismisses a
        // progress dialog if one exists, leaving list empty.
        CMIMHelper.getCmContactManager().loadAllContacts(new CMChatListener.OnContactListener() {
            @Override
            public void onSuccess(List<CMContact> contact) {
                if(null == contact || contact.isEmpty()){
                    if(progress != null){
                        progress.dismiss();
                    }
                }else {
					Message msg = handler.obtainMessage();
					msg.obj = contact;
					msg.what = GET_CONTACT;
					handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailed(String failmessage) {
                if(progress != null){
                    progress.dismiss();
                }
                Log.d("====小西==获取好友==", failmessage);
            }
        });

	}

	
	/**
	 * 弹窗 设置群名称、 昵称
	 */
	private void showDialog(){	
		// Builds a plain AlertDialog asking for group name and own nick; an empty group name shows
		// a toast, otherwise both values are posted as CREATE_GROUP and the dialog closes.
		final EditText edtView = new EditText(this);
		edtView.setHint("自己昵称");
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialview,(ViewGroup) findViewById(R.id.dialog));
		final EditText groupName = (EditText)layout.findViewById(R.id.groupName);
		final EditText name = (EditText)layout.findViewById(R.id.nick);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入群名和自己的昵称");
		builder.setView(layout);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String groupname = groupName.getText().toString();
				String nick = name.getText().toString();
			
				if(TextUtils.isEmpty(groupname)){
					Toast.makeText(AddGroupActivity.this, "群组名不能为空", Toast.LENGTH_SHORT)
							.show();
				}else {
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupName", groupname);
					map.put("nick", nick);
					Message msg = handler.obtainMessage();
					msg.what = CREATE_GROUP;
					msg.obj = map;
					handler.sendMessage(msg);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 自定义一个dialog来设置群名
	 */
	private void showCustomDialog(){
		// Inflated without a parent because the view becomes the dialog window's content after
		// show().
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialview,null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("创建群组");
		final EditText groupName = (EditText)layout.findViewById(R.id.groupName);
		groupName.setHint("请输入群组名");
		Button bn1 = (Button)layout.findViewById(R.id.dail_bn1);
		Button bn2 = (Button)layout.findViewById(R.id.dail_bn2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// Giving the dialog an EditText view before show() keeps its window from being marked as
		// not needing the input method, so the keyboard can open for the group-name field set in
		// afterwards.
		dialog.setView(
		new EditText(this));
		dialog.show();
		Window dialWindow = dialog.getWindow();
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
		// Dialog width is 80% of the screen width, e.g. 1080 px wide gives 864 px.
		lp.width = (int) (d.widthPixels * 0.8); // 设置宽度的0.8
		dialWindow.setAttributes(lp);

		bn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String groupname = groupName.getText().toString();

				// An empty name shows a toast and keeps the dialog open; a name posts CREATE_GROUP
				// and closes it.
				if(TextUtils.isEmpty(groupname)){
					Toast.makeText(AddGroupActivity.this, "群组名不能为空", Toast.LENGTH_SHORT)
							.show();
				}else {
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupName", groupname);
					Message msg = handler.obtainMessage();
					msg.what = CREATE_GROUP;
					msg.obj = map;
					handler.sendMessage(msg);
					dialog.dismiss();
				}
			}
		});

		
		bn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 创建群组
	 * @param groupName
	 * @param describe
	 * @param ownerNick
	 * @param map
	 */
	private void createGroup(String groupName,String describe,String ownerNick,HashMap<String,String> map){
		// Calls the SDK synchronously; a non-empty group id toasts success, opens MsgFragActivity
		// with addGroup set to true and finishes this screen, an empty id does nothing, and any
		// exception shows the failure toast.
		try {
			CMGroup cmGroup = CMIMHelper.getCmGroupManager().createGroup(groupName,describe,ownerNick,map);
			String groupId = cmGroup.getGroupId();
			if(!TextUtils.isEmpty(groupId)){
				Toast.makeText(AddGroupActivity.this, "群组创建成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AddGroupActivity.this,MsgFragActivity.class);
				intent.putExtra("addGroup", true);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			Toast.makeText(AddGroupActivity.this, "群组创建失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			Log.d("==创建群组==", "==error==");
		}
	}
}
