/*
 * Runs a chat screen for either one peer or one group. The launching intent fills userName or
 * groupId, and that choice sets the title, the history query, the chat type of outgoing messages
 * (0 for a peer, 1 for a group) and the key records are saved under. History is read from the
 * message database one page at a time, indexed by MsgPagerNum, and shown through ChatMsgAdapter
 * together with cached image entries. Typed text and held-button voice recordings both go through
 * sendCMMessage, whose callbacks save the message and a recent-conversation row. While resumed,
 * the activity is registered in MsgService.TestCMMsgList; incoming messages reach getCMsg, are
 * stored, and are posted to the handler, which appends those that belong to this conversation.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CommonUtils;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.ChatMsgAdapter;
import com.mobile.liangfang.adapter.VoicePlayClickListener;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.server.MsgApi;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.L;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.xlistview.MsgListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As an IXListViewListener it loads older pages when the list is pulled down. As a TestMsgHandler
 * it receives incoming messages from MsgService while it is registered between onResume and
 * onPause.
 */
public class ChatActivity extends Activity implements
		MsgListView.IXListViewListener, MsgService.TestMsgHandler {

	private LinearLayout layLeft;
	private TextView title;
	private LinearLayout layRight;
	private LinearLayout layRight5;
	private ChatMsgAdapter msgAdapter;
	private Button sendBtn;
	private EditText msgEt;
	private MsgListView mMsgListView;
	private Button voice;
	private LinearLayout send_layout;
	InputMethodManager imm;
	private View buttonPressToSpeak;
	private Button rightBtn;
	private ImageButton faceBtn;
	private MediaRecorder voiceRecorder;
	/**
	 * Wall-clock milliseconds taken on ACTION_DOWN; the gap to endVoiceT gives the clip length in
	 * whole seconds.
	 */
	private long startVoiceT;
	private long endVoiceT;
	private View recordingContainer;
	private TextView recordingHint;
	private ImageView micImage;
	private AnimationDrawable voiceAnimation = null;
	/**
	 * Created by startRecorder on each press and read on ACTION_UP to build the audio message.
	 */
	private File recAudioFile;
	private Button setVoice;
	private Button setKeyboard;
	/**
	 * One map per file in the image cache folder: "phoneNo" comes from the file name, and "uri" is
	 * added only for .jpg files. The list is handed to the adapter in onStart and again on
	 * refresh.
	 */
	private List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>();
	private List<MsgApi> msgList = new ArrayList<MsgApi>();
	// 查询消息表
	private MessageGroupDB mMsgroupDB;
	private RecentGroupDB mReGroupDB;
	private UserDB mUserDB;
	private int chatType;
	private String phoneNo;
	private String userName;
	private String groupName;
	private String groupId;
	private PushApplication mApplication;
	private SharePreferenceUtil mSpUtil;
	/**
	 * Page index of history passed to the database queries. It is reset to 0 in initData, raised
	 * by onRefresh and lowered each time a head message is trimmed. It is static, so every
	 * instance of this screen shares it.
	 */
	private static int MsgPagerNum;

	public static String playMsgId;

	private String name;
	private int flag;

	/**
	 * External cache directory when external storage is mounted, otherwise the internal cache.
	 * Image lookups and recorded voice files both live under it.
	 */
	public static String cachePath;
	private String imagePath;
	/**
	 * Only NEW_MESSAGE is handled by the handler below; the other two codes are not matched there.
	 */
	private static final int NEW_MESSAGE = 101;
	private static final int NEW_NOTIFY = 102;
	private static final int ERROR = 103;

	// Names the recording's file, so no ':' (not allowed on FAT-formatted SD cards).
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyyMMdd HHmmss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main2);
		Intent intent = getIntent();
		// The "key" extra must be present; if it is missing, equals is called on null and throws.
		// friendList carries only peer extras and groupList only group extras. newsList and NOTICE
		// can carry both, and later code checks userName before groupId.
		if (intent.getStringExtra("key").equals("friendList")) {
			phoneNo = intent.getStringExtra("phoneNo");
			userName = intent.getStringExtra("userName");
			name = intent.getStringExtra("name");
		} else if (intent.getStringExtra("key").equals("groupList")) {
			groupName = intent.getStringExtra("groupName");
			groupId = intent.getStringExtra("groupId");
			// 消息界面游离
		} else if (intent.getStringExtra("key").equals("newsList")) {
			userName = intent.getStringExtra("userName");
			name = intent.getStringExtra("name");
			flag = intent.getIntExtra("flag", 0);
			groupName = intent.getStringExtra("groupName");
			groupId = intent.getStringExtra("groupId");
			// 当应用游离，接收到消息，消息通知
		} else if (intent.getStringExtra("key").equals("NOTICE")) {
			groupId = intent.getStringExtra("groupId");
			userName = intent.getStringExtra("userName");
			name = intent.getStringExtra("name");
			flag = intent.getIntExtra("flag", 0);
			groupName = intent.getStringExtra("groupName");
		}
		// initData must run first, because initView may query mReGroupDB for the title and that
		// database is fetched in initData.
		initData();
		initView();
	}

	private void initData() {
		mApplication = PushApplication.getInstance();
		mMsgroupDB = mApplication.getMessageGroupDB();
		mReGroupDB = mApplication.getRecentGroupDB();
		mUserDB = mApplication.getUserDB();
		mSpUtil = mApplication.getSpUtil();
		MsgPagerNum = 0;
		// External storage is used only when its state is exactly MEDIA_MOUNTED; read-only or
		// absent storage falls back to getCacheDir.
		cachePath = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) ? getExternalCacheDir().getPath()
				: getCacheDir().getPath();
		imagePath = cachePath + File.separator + "image";
		Log.d("==cachePath==", "==" + cachePath);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Depends on imagePath, which is set just above.
		getImageData();
	}

	private void getImageData() {
		File dir = new File(imagePath);
		File[] listF = dir.listFiles();
		// A missing folder (nothing cached yet, as on a fresh install) lists as null: no images.
		for (int i = 0; listF != null && i < listF.length; i++) {
			File file = listF[i];
			String filepath = file.getAbsolutePath();
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The part of the file name after its last "_", with ".jpg" removed. For example
			// "x_y_123.jpg" gives "123".
			String phoneNo = getLocalphoneNo(file);
			map.put("phoneNo", phoneNo);
			// Files of any other type are still added, with a phone number but no "uri" entry.
			if (filepath.endsWith(".jpg")) {
				Uri uri = Uri.fromFile(file);
				map.put("uri", uri);
			}
			imageList.add(map);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The adapter is rebuilt on every start. Each rebuild re-queries page MsgPagerNum and
		// clears the unread count, so history is current when returning from another screen.
		// mMsgListView already exists because onCreate has run initView.
		msgAdapter = new ChatMsgAdapter(this, initMsgData(), imageList);
		mMsgListView.setAdapter(msgAdapter);
		// A nickname is set only for a peer chat; group rows keep whatever the adapter shows by
		// default.
		if (!TextUtils.isEmpty(userName)) {
			msgAdapter.setNickName(name);
		}
		// Scrolls to the newest message. With an empty list this passes -1.
		mMsgListView.setSelection(msgAdapter.getCount() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering only while resumed means incoming messages reach getCMsg only when this
		// screen is in the foreground.
		MsgService.TestCMMsgList.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("===ChatActivity==", "===onPauce==");
		MsgService.TestCMMsgList.remove(this);
	}

	private void initView() {
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layLeft.setOnClickListener(new MyOnClickListener());
		layRight = (LinearLayout) findViewById(R.id.layRight);
		layRight5 = (LinearLayout) findViewById(R.id.layRight5);
		// The chat-settings button is shown in both modes. The group-info button (layRight) is
		// hidden for peers and gets a click listener only when a groupId is known.
		layRight5.setVisibility(View.VISIBLE);
		layRight5.setOnClickListener(new MyOnClickListener());
		title = (TextView) findViewById(R.id.ivTitleName);
		if (!TextUtils.isEmpty(userName)) {
			layRight.setVisibility(View.INVISIBLE);
			if (!TextUtils.isEmpty(name)) {
				title.setText(name);
			} else
				title.setText(userName);
		} else if (!TextUtils.isEmpty(groupId)) {
			if (!TextUtils.isEmpty(groupName)) {
				title.setText(groupName);
			} else {
				// A group opened without a name falls back to the name stored for groupId in the
				// recent-conversation database.
				title.setText(mReGroupDB.getGroupName(groupId));
			}
			layRight.setOnClickListener(new MyOnClickListener());
		}
		recordingContainer = findViewById(R.id.recording_container);
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		setVoice = (Button) findViewById(R.id.btn_set_mode_voice);
		setKeyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);
		setVoice.setOnClickListener(new MyOnClickListener());
		setKeyboard.setOnClickListener(new MyOnClickListener());
		// 按住说话listener
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		voice = (Button) findViewById(R.id.voice);
		mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
		// Only pull-down refresh is active, and it triggers onRefresh; onLoadMore has nothing to
		// do.
		mMsgListView.setPullLoadEnable(false);
		mMsgListView.setXListViewListener(this);
		sendBtn = (Button) findViewById(R.id.send_btn);
		msgEt = (EditText) findViewById(R.id.msg_et);
		sendBtn.setOnClickListener(new MyOnClickListener());

		send_layout = (LinearLayout) findViewById(R.id.send_layout);
		buttonPressToSpeak.setOnTouchListener(new MyPressToSpeakListen());
	}

	private List<MsgApi> initMsgData() {
		List<MsgApi> msgList = new ArrayList<MsgApi>();
		List<MsgApi> list;
		// When both are set, the peer wins, matching the checks in onClick and onTouch.
		if (!TextUtils.isEmpty(userName)) {
			// Unread counts for this conversation are cleared before the page is read, so opening
			// or refreshing the chat marks it read.
			mMsgroupDB.clearUnReadCMMsg(userName);
			list = mMsgroupDB.getCMMsg(userName, MsgPagerNum,
					mSpUtil.getUserName());
			// If the query returns no rows, a fresh empty list is returned instead.
			if (list.size() > 0) {
				msgList = list;
			}
		} else if (!TextUtils.isEmpty(groupId)) {
			mMsgroupDB.clearUnReadCMMsg(groupId);
			list = mMsgroupDB.getGroupCMMsg(groupId, MsgPagerNum,
					mSpUtil.getUserName());
			if (list.size() > 0) {
				msgList = list;
			}
		}
		return msgList;
	}

	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.send_btn:
				String msg = msgEt.getText().toString();
				if (TextUtils.isEmpty(msg)) {
					Log.d("====send_btn===", "===发送消息为空，不处理");
				} else {
					// Chat type 0 addresses a peer by userName and 1 addresses a group by groupId.
					// This branch does not add a bubble itself; the text appears through
					// onProgress when the SDK reports progress -1.
					if (!TextUtils.isEmpty(userName)) {
						CMMessage message = new CMMessage(0, userName,
								new TextMessageBody(msg));
						message.setFrom(mSpUtil.getUserName());
						message.setFromNick(mSpUtil.getNick());
						sendCMMessage(message);
					} else if (!TextUtils.isEmpty(groupId)) {
						CMMessage message = new CMMessage(1, groupId,
								new TextMessageBody(msg));
						message.setFrom(mSpUtil.getUserName());
						message.setFromNick(mSpUtil.getNick());
						sendCMMessage(message);
					}
					// The box is cleared as soon as the message is handed off, whatever the send
					// later reports.
					msgEt.setText("");
				}
				break;
			case R.id.btn_set_mode_voice:
				setModeVoice();
				break;
			case R.id.btn_set_mode_keyboard:
				setModeKeyboard();
				break;
			case R.id.layLeft:
				finish();
				break;
			case R.id.layRight:
				Intent intent = new Intent(ChatActivity.this,
						GroupItemActivity.class);
				intent.putExtra("groupId", groupId);
				intent.putExtra("groupName", groupName);
				startActivity(intent);
				break;
			case R.id.layRight5:
				// 设置聊天室状态
				Intent setStateIntent = new Intent(ChatActivity.this,
						SetChatStateActivity.class);
				// If neither id is set, the settings screen receives empty strings and flag 0.
				// Here the group is checked first, with flag 1 for a group and 0 for a peer.
				String id = "";
				String value = "";
				int flagTemp = 0;
				if (!TextUtils.isEmpty(groupId)) {
					id = groupId;
					value = groupName;
					flagTemp = 1;
				} else if (!TextUtils.isEmpty(userName)) {
					id = userName;
					value = name;
					flagTemp = 0;

				}
				setStateIntent.putExtra("id", id);
				setStateIntent.putExtra("name", value);
				setStateIntent.putExtra("flag", flagTemp);
				ChatActivity.this.startActivity(setStateIntent);
				break;
			}
		}

	}

	/**
	 * 语音模式
	 */
	private void setModeVoice() {
		msgEt.setVisibility(View.GONE);
		setVoice.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);
		send_layout.setVisibility(View.GONE);
		setKeyboard.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.VISIBLE);
		voice.setVisibility(View.GONE);
		// The soft keyboard is hidden when the input method is active, since the text box has just
		// been hidden.
		boolean isOpen = imm.isActive();
		if (isOpen) {
			// 隐藏软键盘
			imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0);
		}
	}

	/**
	 * 键盘输入模式
	 */
	private void setModeKeyboard() {
		// Only switches views back; the keyboard is not reopened here.
		setKeyboard.setVisibility(View.GONE);
		voice.setVisibility(View.GONE);
		buttonPressToSpeak.setVisibility(View.GONE);
		send_layout.setVisibility(View.VISIBLE);
		msgEt.setVisibility(View.VISIBLE);
		setVoice.setVisibility(View.VISIBLE);
		sendBtn.setVisibility(View.VISIBLE);

	}

	private class MyPressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returned to the view as whether this listener consumed the event.
			boolean generate = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without an SD card a toast is shown and nothing is recorded.
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(ChatActivity.this, "发送语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
					generate = false;
					break;
				}
				try {
					v.setPressed(true);
					startVoiceT = System.currentTimeMillis();
					// Any voice clip that is playing is stopped before the microphone starts.
					if (VoicePlayClickListener.isPlaying) {
						// 停止语音
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();
					}
					recordingContainer.setVisibility(View.VISIBLE);
					showAnimation();
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					startRecorder();
					generate = true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					voiceAnimation.stop();
					if (voiceRecorder != null)
						voiceRecorder.release();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(ChatActivity.this, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
					generate = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				voiceAnimation.stop();
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				// A negative y means the finger was lifted above the button's top edge. The
				// recording is stopped and nothing is sent, and the file stays on disk.
				if (event.getY() < 0) {
					if (voiceRecorder != null)
						voiceRecorder.stop();
				} else {
					try {
						voiceRecorder.stop();
						endVoiceT = System.currentTimeMillis();
						// The length is truncated to whole seconds: 1900 ms gives 1 and is sent,
						// while 900 ms gives 0 and shows the "too short" toast.
						int length = (int) (endVoiceT - startVoiceT) / 1000;
						if (length > 0) {
							// Unlike text, a voice bubble is added to the list right away with
							// status 2, before sendCMMessage is called.
							if (!TextUtils.isEmpty(userName)) {
								CMMessage message = new CMMessage(0, userName,
										new AudioMessageBody(new File(
												recAudioFile.getAbsolutePath()),
												length));
								message.setFrom(mSpUtil.getUserName());
								message.setFromNick(mSpUtil.getNick());
								Log.d("=语音=发送消息==nick",
										"==nickName===" + mSpUtil.getNick());
								MessageBody messageBody = message
										.getMessageBody();
								MsgApi msgAudioApi = new MsgApi(message
										.getMessageBody().getContent(), "",
										message.getContentType(),
										message.getChatType(), 0, "", 0, 0,
										mSpUtil.getUserName(), message.getTo(),
										2, System.currentTimeMillis(),
										((AudioMessageBody) messageBody)
												.getDuration(),
										((AudioMessageBody) messageBody)
												.getFileName(),
										recAudioFile.getAbsolutePath(), "", "");
								msgAdapter.upDateMsg(msgAudioApi);

								sendCMMessage(message);

							} else if (!TextUtils.isEmpty(groupId)) {
								CMMessage message = new CMMessage(1, groupId,
										new AudioMessageBody(new File(
												recAudioFile.getAbsolutePath()),
												length));
								message.setFrom(mSpUtil.getUserName());
								message.setFromNick(mSpUtil.getNick());
								MessageBody messageBody = message
										.getMessageBody();
								MsgApi msgAudioApi = new MsgApi(messageBody
										.getContent(), "",
										message.getContentType(),
										message.getChatType(), 0, groupId, 0,
										0, message.getFrom(), message.getTo(),
										2, System.currentTimeMillis(),
										((AudioMessageBody) messageBody)
												.getDuration(),
										((AudioMessageBody) messageBody)
												.getFileName(),
										((AudioMessageBody) messageBody)
												.getLocalPath(), "", "");
								msgAdapter.upDateMsg(msgAudioApi);
								sendCMMessage(message);

							}
							// Once the list holds more than 20 items, the oldest is dropped and
							// the page index moves back by one. For example, 21 items gives 21 -
							// 10 = 11, which is more than 10, so one item is removed.
							if (msgAdapter.getCount() - 10 > 10) {
								msgAdapter.removeHeadMsg();
								MsgPagerNum--;
							}

							mMsgListView.setSelection(msgAdapter.getCount() - 1);
						} else {
							Toast.makeText(getApplicationContext(), "录音时间太短",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ChatActivity.this, "发送失败，请检测服务器是否连接",
								Toast.LENGTH_SHORT).show();
					}

				}
				// Sent or cancelled, this recording is over; the next press makes a new recorder.
				if (voiceRecorder != null)
					voiceRecorder.release();
				generate = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging above the button switches the hint to "release to cancel" with a
				// highlighted background; moving back down restores it.
				if (event.getY() < 0) {
					recordingHint.setText(getString(R.string.release_to_cancel));
					recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				generate = true;
				break;
			// Other actions, such as a cancelled gesture, hide the panel and release the recorder
			// without sending.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.release();
				generate = false;
				break;
			}
			return generate;
		}
	}

	private void showAnimation() {
		// The resource is expected to be an animation list, so the drawable can be cast to
		// AnimationDrawable and started.
		micImage.setImageResource(R.anim.speak);
		voiceAnimation = (AnimationDrawable) micImage.getDrawable();
		voiceAnimation.start();
	}

	// 保存最近联系人，保留该会话的置顶和提示设置
	private void saveRecent(RecentMsgItem item) {
		// The saved state is looked up by groupId for flag 1 and by userName otherwise. This way
		// pinning and notification settings survive each new recent-row write, because saveRecent
		// receives items built with both set to 0.
		RecentMsgItem state = mApplication.getMsgStateDB().getStateItem(
				item.getFlag() == 1 ? item.getGroupId() : item.getUserName(), item.getFlag());
		if (state != null) {
			item.setIsTop(state.getIsTop());
			item.setIsNotice(state.getIsNotice());
		}
		mReGroupDB.saveRecent(item);
	}

	private void sendCMMessage(final CMMessage msg) {

		// Sending is asynchronous, and the callbacks below do the persistence and list updates.
		CMIMHelper.getCmMessageManager().sendMessage(msg,
				new CMChatListener.CMCallBack() {

					@Override
					public void onSuccess(CMMessage message) {
						// 发送消息
						if (message.getChatType() == 0) {
							MessageBody messageBody = message.getMessageBody();
							if (messageBody instanceof TextMessageBody) {
								MsgApi msgApi = new MsgApi(message
										.getMessageBody().getContent(), "",
										message.getContentType(),
										message.getChatType(), 0, "", 0, 0,
										mSpUtil.getUserName(), message.getTo(),
										2, System.currentTimeMillis(), 0, "",
										"", "", "");
								// 保存消息
								mMsgroupDB.saveCMMsg(msgApi, userName);
								RecentMsgItem item = new RecentMsgItem(
										userName, name, "", "", "", mSpUtil
												.getUserName(), msgApi
												.getCMMsg_CONTENT(), 0,
										System.currentTimeMillis(), 0, mSpUtil
												.getUserName(), 0, 1);
								// 保存最近使用联系人
								saveRecent(item);
							} else if (messageBody instanceof AudioMessageBody) {
								MsgApi msgAudioApi = new MsgApi(
										message.getMessageBody().getContent(),
										message.getPacketId(),
										message.getContentType(),
										message.getChatType(), message.getId(),
										"", 0, 0, mSpUtil.getUserName(),
										message.getTo(), 2,
										System.currentTimeMillis(),
										((AudioMessageBody) messageBody)
												.getDuration(),
										((AudioMessageBody) messageBody)
												.getFileName(),
										((AudioMessageBody) messageBody)
												.getLocalPath(), "", "");
								// 保存消息
								mMsgroupDB.saveCMMsg(msgAudioApi, userName);
								RecentMsgItem item = new RecentMsgItem(
										userName, name, "", "", "", mSpUtil
												.getUserName(), "[语音消息]", 0,
										System.currentTimeMillis(), 0, mSpUtil
												.getUserName(), 0, 1);
								saveRecent(item);
							}

						} else if (message.getChatType() == 1) {
							MessageBody messageBody = message.getMessageBody();
							if (messageBody instanceof TextMessageBody) {
								MsgApi msgApi = new MsgApi(message
										.getMessageBody().getContent(), "",
										message.getContentType(),
										message.getChatType(), 0, groupId, 0,
										0, message.getFrom(), message.getTo(),
										2, System.currentTimeMillis(), 0, "",
										"", "", "");
								mMsgroupDB.saveCMMsg(msgApi, groupId);
								RecentMsgItem item = new RecentMsgItem("", "",
										groupId, groupName, "", mSpUtil
												.getUserName(), msgApi
												.getCMMsg_CONTENT(), 0,
										System.currentTimeMillis(), 1, mSpUtil
												.getUserName(), 0, 1);
								saveRecent(item);
							} else if (messageBody instanceof AudioMessageBody) {
								MsgApi msgAudioApi = new MsgApi(
										message.getMessageBody().getContent(),
										message.getPacketId(),
										message.getContentType(),
										message.getChatType(), message.getId(),
										groupId, 0, 0, message.getFrom(),
										message.getTo(), 2,
										System.currentTimeMillis(),
										((AudioMessageBody) messageBody)
												.getDuration(),
										((AudioMessageBody) messageBody)
												.getFileName(),
										((AudioMessageBody) messageBody)
												.getLocalPath(), "", "");
								// 保存消息
								mMsgroupDB.saveCMMsg(msgAudioApi, groupId);
								RecentMsgItem item = new RecentMsgItem("", "",
										groupId, groupName, "", mSpUtil
												.getUserName(), "[语音消息]", 0,
										System.currentTimeMillis(), 1, mSpUtil
												.getUserName(), 0, 1);
								saveRecent(item);
							}
						}

					}

					@Override
					public void onProgress(CMMessage message, int progress) {

						// Any value other than -1 is copied onto the message as progress. The
						// value -1 is when a text message is added to the list with status 1;
						// audio needs nothing here because its bubble was added on ACTION_UP.
						if (progress != -1) {
							if (progress != message.getProgress()) {
								message.setProgress(progress);
							}
						} else {
							MessageBody messageBody = message.getMessageBody();
							if (messageBody instanceof TextMessageBody) {
								if (message.getChatType() == 1) {
									MsgApi msgApi = new MsgApi(
											message.getMessageBody()
													.getContent(), "",
											message.getContentType(),
											message.getChatType(), 0, groupId,
											0, 0, mSpUtil.getUserName(),
											message.getTo(), 1,
											System.currentTimeMillis(), 0, "",
											"", "", "");
									msgAdapter.upDateMsg(msgApi);
								} else if (message.getChatType() == 0) {
									MsgApi msgApi = new MsgApi(
											message.getMessageBody()
													.getContent(), "",
											message.getContentType(),
											message.getChatType(), 0, "", 0, 0,
											mSpUtil.getUserName(),
											message.getTo(), 1,
											System.currentTimeMillis(), 0, "",
											"", "", "");
									msgAdapter.upDateMsg(msgApi);
								}
								// This uses the same over-20 trim rule as the voice path, which
								// keeps the list and the page index in step.
								if (msgAdapter.getCount() - 10 > 10) {
									msgAdapter.removeHeadMsg();
									MsgPagerNum--;
								}

								mMsgListView.setSelection(msgAdapter.getCount() - 1);
							} else if (messageBody instanceof AudioMessageBody) {
							}

						}
					}

					@Override
					public void onError(CMMessage message, String errorString) {
						// Errors are only logged, and the user sees nothing.
						Log.e("===error==", errorString);
					}
				});

	}

	/**
	 * Builds cachePath/send/<last four chars of the user name><time>.amr. The id argument is not
	 * used. For example, user "u12345678" gives "5678" followed by the timestamp. A user name
	 * shorter than four characters makes substring throw.
	 */
	public File getNewFile(String id, String time) {
		// 文件夹路径
		String username = mSpUtil.getUserName();
		String name = username.substring(username.length() - 4,
				username.length());
		String filePath = cachePath + File.separator + "send";
		File filetemp = new File(filePath);
		// The send folder is created on first use.
		if (!filetemp.exists()) {// 如果文件夹不存在
			filetemp.mkdirs();// 创建文件夹
		}
		String fileName = name + time + ".amr";
		return new File(filetemp, fileName);

	}

	/**
	 * 开启录音机开始录音
	 */
	private void startRecorder() {
		// MediaRecorder requires this order: source, output format, encoder, output file, prepare,
		// start. A new recorder is created on every press.
		voiceRecorder = new MediaRecorder();
		// 设置录音的声音来源
		voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// 设置录制的声音的输出格式(必须在设置声音编码格式之前设置)
		voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

		// 设置声音编码的格式
		voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

		// 设置录音的保存路径

		Date now = new Date(System.currentTimeMillis());
		String timeStamp = formatter.format(now);
		recAudioFile = getNewFile("", timeStamp);

		voiceRecorder.setOutputFile(recAudioFile.getAbsolutePath());
		// A failed prepare is only printed; start then throws from an unprepared state, and the
		// ACTION_DOWN catch handles it.
		try {
			voiceRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		voiceRecorder.start();
	}

	/**
	 * 停止录音
	 */
	private void stopRecorder() {
		if (recAudioFile != null) {
			voiceRecorder.stop();
		}
	}

	/**
	 * 回放录音文件
	 * 
	 * @param file
	 */
	private void playMicFile(File file) {
		if (file != null && file.exists()) {
			// 读取文件,播放
			Uri uri = Uri.fromFile(file);
			MediaPlayer mMediaPlayer = MediaPlayer.create(this, uri);
			// 开始
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							Log.i("paly voice", "Finish");
						}
					});

		}
	}

	@Override
	public void onRefresh() {
		// Each pull loads the next older page, until the database has nothing more.
		MsgPagerNum++;
		// 下拉刷新信息，一直到没有为止
		List<MsgApi> msgList = initMsgData();

		int position = msgAdapter.getCount();
		msgAdapter.setMessageList(msgList);
		msgAdapter.setTempList(imageList);
		mMsgListView.stopRefresh();
		// Keeps the view near where the user was: the count after minus the count before, minus 1.
		// For example, 10 rows before and 20 after selects position 9.
		mMsgListView.setSelection(msgAdapter.getCount() - position - 1);
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Takes the file name after the last "/", then the part after its last "_", up to ".jpg". For
	 * example "a_b_c.jpg" gives "c"; a name without ".jpg" is kept whole, "a_notes.txt" gives
	 * "notes.txt".
	 */
	protected String getLocalphoneNo(File file) {
		String[] params = file.getAbsolutePath().split("/");
		String name = params[params.length - 1];
		String[] ps = name.split("_");
		String ss = ps[ps.length - 1];
		return ss.replaceFirst("\\.jpg.*", "");
	}

	/**
	 * Returns the file name's text before its first "_". For example "a_b_c.jpg" gives "a", and a
	 * name with no "_" comes back whole.
	 */
	protected String getLocalUpdateTime(File file) {
		String[] params = file.getAbsolutePath().split("/");
		String name = params[params.length - 1];
		String[] ps = name.split("_");
		return ps[0];
	}

	@Override
	public void getCMsg(MsgApi message) {
		// The handler was created with the activity, so the list update runs on the main thread
		// whatever thread calls this. The same object is then marked with read value 0 and saved.
		Message handlerMsg = handler.obtainMessage(NEW_MESSAGE);
		handlerMsg.obj = message;
		handler.sendMessage(handlerMsg);
		message.setCMMsg_READ(0);
		// Peer messages are stored under the sender and group messages under their group id, the
		// same keys initMsgData reads with.
		if (message.getCMMsg_CHAT_TYPE() == 0) {
			// 保存消息
			PushApplication.getInstance().getMessageGroupDB()
					.saveCMMsg(message, message.getCMMsg_FROM());
		} else if (message.getCMMsg_CHAT_TYPE() == 1) {
			PushApplication.getInstance().getMessageGroupDB()
					.saveCMMsg(message, message.getCMMsg_GROUP_ID());
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NEW_MESSAGE:
				MsgApi entity = (MsgApi) msg.obj;
				Log.d("===ChatActivity==","==userName =="+userName+"===groupId=="+groupId);
				// Only messages for the open conversation are appended. Trimming, scrolling and
				// the recent-row write below still run for every incoming message.
				if (entity.getCMMsg_CHAT_TYPE() == 0 && entity.getCMMsg_FROM().equals(userName)) {
					Log.d("==添加接收的消息===", "==ChatActivity==");
					msgAdapter.upDateMsg(entity);
				} else if (entity.getCMMsg_CHAT_TYPE() == 1 && entity.getCMMsg_GROUP_ID().equals(groupId)) {
					msgAdapter.upDateMsg(entity);
				}
				if (msgAdapter.getCount() - 10 > 10) {
					L.i("begin to remove...");
					msgAdapter.removeHeadMsg();
					MsgPagerNum--;
				}
				mMsgListView.setSelection(msgAdapter.getCount() - 1);
				// Peer rows are keyed by the sender and carry the nick. Group rows carry the group
				// id, with the sender in newsfrom. The preview is the text for content type 0, a
				// voice placeholder for type 2, and empty otherwise.
				if (entity.getCMMsg_CHAT_TYPE() == 0) {
					String userName = entity.getCMMsg_FROM();
					String nick = entity.getCMMsg_Nick();
					String groupId = "";
					String groupName = "";
					String headImg = "";
					String newsfrom = "";
					String message = "";
					long time = entity.getCMMsg_TIME();
					if (entity.getCMMsg_CONTENT_TYPE() == 0) {
						//文本消息
						message = entity.getCMMsg_CONTENT();
						//语音
					} else if (entity.getCMMsg_CONTENT_TYPE() == 2) {
						message = "[语音消息]";
					}
					// 保存最近
					RecentMsgItem mRecentMsg = new RecentMsgItem(userName,
							nick, groupId, groupName, headImg, newsfrom,
							message, 0,
							time, 0, mSpUtil.getUserName(), 0, 1);
					saveRecent(mRecentMsg);
				} else if (entity.getCMMsg_CHAT_TYPE() == 1) {
					String userName = "";
					String nick = "";
					String groupId = entity.getCMMsg_GROUP_ID();
					String groupName = "";
					String headImg = "";
					final String newsfrom = entity.getCMMsg_FROM();
					String message = "";
					long time = entity.getCMMsg_TIME();
					if (entity.getCMMsg_CONTENT_TYPE() == 0) {
						message = entity.getCMMsg_CONTENT();
					} else if (entity.getCMMsg_CONTENT_TYPE() == 2) {
						message = "[语音消息]";
					}
					// 保存最近
					final RecentMsgItem mRecentMsg = new RecentMsgItem(userName,
							nick, groupId, groupName, headImg, newsfrom,
							message, 0,
							time, 1, mSpUtil.getUserName(), 0, 1);
					saveRecent(mRecentMsg);
				}
				break;
			}
		}
	};

}
