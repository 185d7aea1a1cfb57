/*
 * Chat message model shared by sending and receiving. The three-argument constructor builds an
 * outgoing message and derives contentType from the runtime class of its body. The packetId
 * constructor leaves everything else at defaults for callers to fill through setters. Group events
 * ride along as a GroupInfo, and free-form extras go in the attributes map.
 */
package com.selrilin.sdk.entity;

import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息实体
 * chatType：0单聊，1群聊，2群发；sendOrRecv：0发送，1接收；
 * contentType：0文本，1图片（-1 gif），2语音，4视频，5群事件，6文件，8短信，9语音留言，10位置，11@，13富文本
 */
public class CMMessage {

	/**
	 * Private with no setter in this class, so it keeps its default of 0.
	 */
	private int id;
	private String packetId;
	private String from;
	private String fromNick;
	private String to;
	private int chatType;
	private int contentType;
	private int sendOrRecv;
	private int progress;
	/**
	 * guid and time default to 0 under the packetId constructor until set.
	 */
	private long guid;
	private long time;
	private MessageBody messageBody;
	private GroupInfo groupInfo;
	/**
	 * Never null; extras keyed by arbitrary strings.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Used when only the packet id is known; sendOrRecv defaults to 0 (send) and contentType to 0
	 * until set.
	 */
	public CMMessage(String packetId) {
		this.packetId = packetId;
	}

	/**
	 * 构造待发送的消息，消息类型由消息体决定
	 */
	public CMMessage(int chatType, String to, MessageBody messageBody) {
		this.chatType = chatType;
		this.to = to;
		this.messageBody = messageBody;
		this.sendOrRecv = MessageConstants.Message.MSG_SEND;
		this.time = System.currentTimeMillis();
		this.contentType = contentTypeOf(messageBody);
	}

	/**
	 * Order matters: Audio, Video, VoiceMail and Location bodies all extend FileMessageBody, so
	 * they must be tested before it. If FileMessageBody came first, an AudioMessageBody would be
	 * typed TYPE_FILE.
	 */
	private static int contentTypeOf(MessageBody body) {
		if (body instanceof ImageMessageBody) {
			return MessageConstants.Message.TYPE_PIC;
		} else if (body instanceof AudioMessageBody) {
			return MessageConstants.Message.TYPE_AUDIO;
		} else if (body instanceof VideoMessageBody) {
			return MessageConstants.Message.TYPE_VIDEO;
		} else if (body instanceof VoiceMailMessageBody) {
			return MessageConstants.Message.TYPE_VOICE_MAIL;
		} else if (body instanceof LocationMessageBody) {
			return MessageConstants.Message.TYPE_LOCATION;
		} else if (body instanceof FileMessageBody) {
			return MessageConstants.Message.TYPE_FILE;
		} else if (body instanceof SMSMessageBody) {
			return MessageConstants.Message.TYPE_SMS;
		} else if (body instanceof AtTextMessageBody) {
			return MessageConstants.Message.TYPE_AT_TEXT;
		} else if (body instanceof RichTextMessageBody) {
			return MessageConstants.Message.TYPE_RICH_TEXT;
		}
		// TextMessageBody, a null body and any unlisted body type all end up here.
		return MessageConstants.Message.TYPE_TEXT;
	}

	public int getId() {
		return id;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromNick() {
		return fromNick;
	}

	public void setFromNick(String fromNick) {
		this.fromNick = fromNick;
	}

	public String getTo() {
		return to;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getSendOrRecv() {
		return sendOrRecv;
	}

	public void setSendOrRecv(int sendOrRecv) {
		this.sendOrRecv = sendOrRecv;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public MessageBody getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(MessageBody messageBody) {
		this.messageBody = messageBody;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	/**
	 * Returns null when the key was never set.
	 */
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Setting an existing key overwrites its previous value.
	 */
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
}
