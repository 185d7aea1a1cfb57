/*
 * Plain text message body.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 文本消息体
 */
public class TextMessageBody extends MessageBody {

	private String messageContent;

	/**
	 * Has no dedicated check in CMMessage; it falls through to TYPE_TEXT.
	 */
	public TextMessageBody(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageContent() {
		return messageContent;
	}

	@Override
	public String getContent() {
		return messageContent;
	}
}
