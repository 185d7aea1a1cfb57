/*
 * Text body that also names the users mentioned in a group message. CMMessage types it as
 * TYPE_AT_TEXT because of its own class.
 */
package com.selrilin.sdk.entity.messagebody;

import java.util.List;

/**
 * 群内@消息体。不继承TextMessageBody，否则发送时会被当作普通文本而丢掉@扩展
 */
public class AtTextMessageBody extends MessageBody {

	private String messageContent;
	private List<String> atUsernames;

	public AtTextMessageBody(String messageContent, List<String> atUsernames) {
		this.messageContent = messageContent;
		this.atUsernames = atUsernames;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public List<String> getAtUsernames() {
		return atUsernames;
	}

	/**
	 * Same value as getMessageContent.
	 */
	@Override
	public String getContent() {
		return messageContent;
	}
}
