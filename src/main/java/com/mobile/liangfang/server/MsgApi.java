/*
 * Holds one chat message as public fields, each also reachable through a getter/setter pair. One
 * constructor fills it from an SDK CMMessage. It uses the send/receive flag to pick the sender,
 * recipient, time and status, and it pulls file and URI fields out of the typed message body. The
 * other constructor takes every value as a separate argument.
 */
package com.mobile.liangfang.server;

import android.util.Log;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.mobile.liangfang.app.PushApplication;

/**
 * 会话消息
 */
public class MsgApi {

	/**
	 * Field initializers have already run by the time this body executes, so anything not assigned
	 * here keeps its default. CMMsg_CONVERSATION_ID stays 0, and the media fields that the content
	 * type does not use stay "".
	 */
	public MsgApi(CMMessage cmMessage,int cMMsg_READ){
		


		
		CMMsg_CONTENT = cmMessage.getMessageBody().getContent(); //消息内容

		CMMsg_CONTENT_TYPE = cmMessage.getContentType(); //消息类型
		
		CMMsg_PACKET_ID = cmMessage.getPacketId();
		
		CMMsg_Nick = cmMessage.getFromNick();//昵称

		CMMsg_CHAT_TYPE = cmMessage.getChatType(); //1为群聊

		CMMsg_SEND_RECV = cmMessage.getSendOrRecv();

	
		// A flag of 1 means received: the application's stored user name becomes the recipient,
		// the message's own time is kept, and status is 5. Any other value means sent: the local
		// user is the sender, the time is the local clock at construction, and status is 2.
		if (CMMsg_SEND_RECV == 1) { // 发给自己的信息
			CMMsg_TO = PushApplication.getInstance().getSpUtil()
					.getUserName();
			CMMsg_FROM = cmMessage.getFrom();
			CMMsg_TIME = cmMessage.getTime();
			CMMsg_STATUS = 5;
		} else {
			CMMsg_FROM = PushApplication.getInstance().getSpUtil()
					.getUserName();
			CMMsg_TO = cmMessage.getTo();

			CMMsg_TIME = System.currentTimeMillis();
			Log.d("====msgApi==", "==" + CMMsg_TIME);

			CMMsg_STATUS = 2;
		}
		
		// Reads back the chat type just assigned above. Group id is copied only for chat type 1;
		// for other chat types it keeps the initializer "".
		if(getCMMsg_CHAT_TYPE()==1)
			CMMsg_GROUP_ID = cmMessage.getGroupInfo().getGroupId();

		CMMsg_READ = cMMsg_READ; //是否读取

		MessageBody mb = cmMessage.getMessageBody();

		// Content type 0 copies no media fields. Type 2 copies file name, original URI and
		// duration; type 1 copies the three image URIs. Each cast requires the body to be the
		// matching subclass, otherwise a ClassCastException escapes the constructor.
		if (CMMsg_CONTENT_TYPE != 0) {

			if (CMMsg_CONTENT_TYPE == 2) {// 语音
				CMMsg_FILENAME = ((AudioMessageBody) mb).getFileName();
				CMMsg_ORIGINAL_URI = ((AudioMessageBody) mb)
						.getOriginalUri();
				CMMsg_DURATION = ((AudioMessageBody) mb).getDuration();

			} else if (CMMsg_CONTENT_TYPE == 1) {// 图片
				CMMsg_ORIGINAL_URI = ((ImageMessageBody) mb)
						.getOriginalUri(); // 原始图片url
				CMMsg_MIDDLE_URI = ((ImageMessageBody) mb).getMiddleUri(); // 中间图片url
				CMMsg_SMALL_URI = ((ImageMessageBody) mb).getSmallUri(); // 小图片url

			}

		}
	}
	
	/**
	 * Copies each argument into its field unchanged, with no checks; CMMsg_Nick is not among the
	 * parameters and stays "".
	 */
	public MsgApi(String cMMsg_CONTENT, String cMMsg_PACKET_ID,
			int cMMsg_CONTENT_TYPE, int cMMsg_CHAT_TYPE,
			int cMMsg_CONVERSATION_ID, String cMMsg_GROUP_ID, int cMMsg_READ,
			int cMMsg_SEND_RECV, String cMMsg_FROM, String cMMsg_TO,
			int cMMsg_STATUS, Long cMMsg_TIME, int cMMsg_DURATION,
			String cMMsg_FILENAME, String cMMsg_ORIGINAL_URI,
			String cMMsg_MIDDLE_URI, String cMMsg_SMALL_URI) {
		super();
		CMMsg_CONTENT = cMMsg_CONTENT;
		CMMsg_PACKET_ID = cMMsg_PACKET_ID;
		CMMsg_CONTENT_TYPE = cMMsg_CONTENT_TYPE;
		CMMsg_CHAT_TYPE = cMMsg_CHAT_TYPE;
		CMMsg_CONVERSATION_ID = cMMsg_CONVERSATION_ID;
		CMMsg_GROUP_ID = cMMsg_GROUP_ID;
		CMMsg_READ = cMMsg_READ;
		CMMsg_SEND_RECV = cMMsg_SEND_RECV;
		CMMsg_FROM = cMMsg_FROM;
		CMMsg_TO = cMMsg_TO;
		CMMsg_STATUS = cMMsg_STATUS;
		CMMsg_TIME = cMMsg_TIME;
		CMMsg_DURATION = cMMsg_DURATION;
		CMMsg_FILENAME = cMMsg_FILENAME;
		CMMsg_ORIGINAL_URI = cMMsg_ORIGINAL_URI;
		CMMsg_MIDDLE_URI = cMMsg_MIDDLE_URI;
		CMMsg_SMALL_URI = cMMsg_SMALL_URI;

	}

	/**
	 * In this declaration only CMMsg_PACKET_ID gets the initializer ""; CMMsg_CONTENT starts null.
	 */
	public String CMMsg_CONTENT, CMMsg_PACKET_ID = "";
	/**
	 * Only CMMsg_CONVERSATION_ID is written as 0 here; the other two ints default to 0 anyway.
	 */
	public int CMMsg_CONTENT_TYPE, CMMsg_CHAT_TYPE,
			CMMsg_CONVERSATION_ID = 0;
	public String CMMsg_GROUP_ID = ""; // 没有则为""

	public int CMMsg_READ, CMMsg_SEND_RECV;// 是否读取

	/**
	 * CMMsg_FROM, CMMsg_TO and the boxed CMMsg_TIME start null until a constructor or setter
	 * assigns them.
	 */
	public String CMMsg_FROM, CMMsg_TO;
	public int CMMsg_STATUS;
	public Long CMMsg_TIME;
	public int CMMsg_DURATION =0;// 语音时长
	public String CMMsg_FILENAME = "";
	public String CMMsg_ORIGINAL_URI = ""; // 原始图片url
	public String CMMsg_MIDDLE_URI = ""; // 中间图片url
	public String CMMsg_SMALL_URI = ""; // 小图片url

	public String CMMsg_Nick = "";

	/**
	 * Each accessor only reads or writes the matching public field, with no checks, so direct
	 * field access and these methods see the same state.
	 */
	public String getCMMsg_CONTENT() {
		return CMMsg_CONTENT;
	}

	public void setCMMsg_CONTENT(String cMMsg_CONTENT) {
		CMMsg_CONTENT = cMMsg_CONTENT;
	}

	public String getCMMsg_PACKET_ID() {
		return CMMsg_PACKET_ID;
	}

	public void setCMMsg_PACKET_ID(String cMMsg_PACKET_ID) {
		CMMsg_PACKET_ID = cMMsg_PACKET_ID;
	}

	public String getCMMsg_Nick() {
		return CMMsg_Nick;
	}

	public void setCMMsg_Nick(String cMMsg_Nick) {
		CMMsg_Nick = cMMsg_Nick;
	}

	public int getCMMsg_CONTENT_TYPE() {
		return CMMsg_CONTENT_TYPE;
	}

	public void setCMMsg_CONTENT_TYPE(int cMMsg_CONTENT_TYPE) {
		CMMsg_CONTENT_TYPE = cMMsg_CONTENT_TYPE;
	}

	public int getCMMsg_CHAT_TYPE() {
		return CMMsg_CHAT_TYPE;
	}

	public void setCMMsg_CHAT_TYPE(int cMMsg_CHAT_TYPE) {
		CMMsg_CHAT_TYPE = cMMsg_CHAT_TYPE;
	}

	public int getCMMsg_CONVERSATION_ID() {
		return CMMsg_CONVERSATION_ID;
	}

	public void setCMMsg_CONVERSATION_ID(int cMMsg_CONVERSATION_ID) {
		CMMsg_CONVERSATION_ID = cMMsg_CONVERSATION_ID;
	}

	public String getCMMsg_GROUP_ID() {
		return CMMsg_GROUP_ID;
	}

	public void setCMMsg_GROUP_ID(String cMMsg_GROUP_ID) {
		CMMsg_GROUP_ID = cMMsg_GROUP_ID;
	}

	public int getCMMsg_READ() {
		return CMMsg_READ;
	}

	public void setCMMsg_READ(int cMMsg_READ) {
		CMMsg_READ = cMMsg_READ;
	}

	public int getCMMsg_SEND_RECV() {
		return CMMsg_SEND_RECV;
	}

	public void setCMMsg_SEND_RECV(int cMMsg_SEND_RECV) {
		CMMsg_SEND_RECV = cMMsg_SEND_RECV;
	}

	public String getCMMsg_FROM() {
		return CMMsg_FROM;
	}

	public void setCMMsg_FROM(String cMMsg_FROM) {
		CMMsg_FROM = cMMsg_FROM;
	}

	public String getCMMsg_TO() {
		return CMMsg_TO;
	}

	public void setCMMsg_TO(String cMMsg_TO) {
		CMMsg_TO = cMMsg_TO;
	}

	public int getCMMsg_STATUS() {
		return CMMsg_STATUS;
	}

	public void setCMMsg_STATUS(int cMMsg_STATUS) {
		CMMsg_STATUS = cMMsg_STATUS;
	}

	public Long getCMMsg_TIME() {
		return CMMsg_TIME;
	}

	public void setCMMsg_TIME(Long cMMsg_TIME) {
		CMMsg_TIME = cMMsg_TIME;
	}

	public int getCMMsg_DURATION() {
		return CMMsg_DURATION;
	}

	public void setCMMsg_DURATION(int cMMsg_DURATION) {
		CMMsg_DURATION = cMMsg_DURATION;
	}

	public String getCMMsg_FILENAME() {
		return CMMsg_FILENAME;
	}

	public void setCMMsg_FILENAME(String cMMsg_FILENAME) {
		CMMsg_FILENAME = cMMsg_FILENAME;
	}

	public String getCMMsg_ORIGINAL_URI() {
		return CMMsg_ORIGINAL_URI;
	}

	public void setCMMsg_ORIGINAL_URI(String cMMsg_ORIGINAL_URI) {
		CMMsg_ORIGINAL_URI = cMMsg_ORIGINAL_URI;
	}

	public String getCMMsg_MIDDLE_URI() {
		return CMMsg_MIDDLE_URI;
	}

	public void setCMMsg_MIDDLE_URI(String cMMsg_MIDDLE_URI) {
		CMMsg_MIDDLE_URI = cMMsg_MIDDLE_URI;
	}

	public String getCMMsg_SMALL_URI() {
		return CMMsg_SMALL_URI;
	}

	public void setCMMsg_SMALL_URI(String cMMsg_SMALL_URI) {
		CMMsg_SMALL_URI = cMMsg_SMALL_URI;
	}

}
