/*
 * Shows and edits two per-conversation settings, pin to top and message notices, and clears a
 * conversation's history. The conversation comes from the intent as an id, a display name and a
 * flag telling single chat (0) from group chat (1). Stored settings are loaded from MsgStateDB
 * into the two switches; each switch change saves both values back, and the pin switch also
 * updates RecentGroupDB. The clear action deletes the matching recent entry and messages after
 * confirmation.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.MsgStateDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.SlipSwitch;

/***
 * 聊天设置界面 
 *
 */
public class SetChatStateActivity extends Activity{

		private TextView title;
	    private LinearLayout leftLay,rightLay;
		private SlipSwitch slipSwitch1,slipSwitch2;
		/**
		 * isTop and isNotice are the 1/0 values saved to the database, state1 and state2 the
		 * matching switch positions; defaults are not pinned and notices on.
		 */
		private int isTop = 0, isNotice = 1;
		private boolean state1 = false, state2 = true;
		private MsgStateDB mMsgStateDB;
		private String id,name;
		private TextView newsClear;
		private String loginUser;
		private int flag;//0代表单聊，1代表群聊
        private PushApplication mApplication;
        private RecentGroupDB mRecentDB;
        private MessageGroupDB mMessageGroupDB;
        private SharePreferenceUtil mSpUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_chat);
        initData();
		initView();
	}

    private void initData(){
        mApplication = PushApplication.getInstance();
        mRecentDB = mApplication.getRecentGroupDB();
        mMessageGroupDB = mApplication.getMessageGroupDB();
        mSpUtil = mApplication.getSpUtil();
        mMsgStateDB = mApplication.getMsgStateDB();
        loginUser = mSpUtil.getUserName();

        // flag falls back to 0 (single chat) when the intent carries none.
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        flag = getIntent().getIntExtra("flag",0);

        Log.d("==SetChatActv==","==id=="+id+"==name=="+name+"==flag=="+flag);
    }
	private void initView(){
		title = (TextView) findViewById(R.id.ivTitleName);
        leftLay = (LinearLayout) findViewById(R.id.layLeft);
        rightLay = (LinearLayout) findViewById(R.id.layRight);

        rightLay.setVisibility(View.INVISIBLE);
        leftLay.setOnClickListener(new MyClickListener());

        title.setText(name);
		
		newsClear = (TextView) findViewById(R.id.set_news_clear);
		newsClear.setOnClickListener(new MyClickListener());
		//top
		slipSwitch1 = (SlipSwitch) findViewById(R.id.slipSwitch1);
		//notice
		slipSwitch2 = (SlipSwitch) findViewById(R.id.slipSwitch2);
		
		//初始化数据
		if (!TextUtils.isEmpty(id)) {
			RecentMsgItem rmItem = mMsgStateDB.getStateItem(id,flag);
			if (rmItem != null) {
				if (rmItem.getIsTop() == 1) {
					isTop = 1;
					state1 = true;
				} else {
					isTop = 0;
					state1 = false;
				}
				if (rmItem.getIsNotice() == 1) {
					state2 = true;
					isNotice = 1;
				} else {
					state2 = false;
					isNotice = 0;
				}
			} else {
				state1 = false;
				state2 = true;
				isTop = 0;
				isNotice = 1;
			}
		}
		// Set before the listeners are attached, so loading the initial state saves nothing.
		slipSwitch1.setSwitchState(state1);
		slipSwitch2.setSwitchState(state2);
		slipSwitch1.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if (isSwitchOn) {
					isTop = 1;
					Log.d("=="+getLocalClassName(), "===slipSwitch1=="
									+ "开启" + "==" + isTop);
					state1 = true;
					Toast.makeText(SetChatStateActivity.this, "开启消息顶置",
							Toast.LENGTH_SHORT).show();
				} else {
					isTop = 0;
					Log.d("=="+getLocalClassName(), "===slipSwitch1=="
									+ "关闭" + "==" + isTop);
					state1 = false;
					Toast.makeText(SetChatStateActivity.this, "关闭消息顶置",
							Toast.LENGTH_SHORT).show();
				}
				// For single chat the id goes in the first slot, for group chat in the second; any
				// other flag saves the empty no-argument item. The current value of the other
				// setting is passed along so saving one switch keeps the other.
				RecentMsgItem item = new RecentMsgItem();
				if(flag == 0){
					item = new RecentMsgItem(id,"",flag,mSpUtil.getUserName(),isTop,isNotice);

				}else if(flag == 1){
					item = new RecentMsgItem("",id,flag,mSpUtil.getUserName(),isTop,isNotice);
				}
				mMsgStateDB.saveMsgState(item);
				// Only the pin setting is also written to the recent-conversation table.
				mRecentDB.updateRecentIsTop(isTop, id, flag);
			}
		});
		slipSwitch2.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {

				if (isSwitchOn) {
					isNotice = 1;
					Log.d("=="+getLocalClassName(), "===slipSwitch2=="
									+ "开启==");
					Toast.makeText(SetChatStateActivity.this,
							"开启消息提示",Toast.LENGTH_SHORT).show();
				} else {
					isNotice = 0;
					Log.d("=="+getLocalClassName(), "===slipSwitch2=="
									+ "关闭==");
					Toast.makeText(SetChatStateActivity.this,
							"关闭消息提示", Toast.LENGTH_SHORT).show();
				}
				RecentMsgItem item = new RecentMsgItem();
				if(flag == 0){
					item = new RecentMsgItem(id,"",flag,mSpUtil.getUserName(),isTop,isNotice);
				}else if(flag == 1){
					item = new RecentMsgItem("",id,flag,mSpUtil.getUserName(),isTop,isNotice);
				}
				// The notice setting is saved only in MsgStateDB.
				mMsgStateDB.saveMsgState(item);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 清空聊天记录
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SetChatStateActivity.this);
		builder.setTitle(name);
		builder.setMessage("请确定是否清空聊天记录？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Group chats delete by group id; single chats delete the recent entry by
						// id plus the logged-in user and the messages by id. An empty id deletes
						// nothing.
						if (!TextUtils.isEmpty(id)&&flag == 1) {
                            mRecentDB.delRecent_groupId(id);
							mMessageGroupDB.delGroupCMMsg(id);
						}else if(!TextUtils.isEmpty(id) && flag == 0){
                            String loginer = mSpUtil.getUserName();
                            mRecentDB.delRecent_UserName(id,loginer);
                            mMessageGroupDB.delUserNameCMMsg(id);
                        }
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create();
		builder.show();
	}
	/***
	 * 点击事件
	 */
    private class MyClickListener implements View.OnClickListener {

        /**
         * Back area closes the screen; the clear-history row opens the confirmation dialog.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layLeft:
                        finish();
                    break;
                case R.id.set_news_clear:
                    showDialog();
                    break;
            }
        }
    }
}
