/*
 * Body whose content is delivered as an SMS.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 短信消息体，内容以短信形式下发
 */
public class SMSMessageBody extends MessageBody {

	private String content;

	/**
	 * CMMessage maps this class to TYPE_SMS.
	 */
	public SMSMessageBody(String content) {
		this.content = content;
	}

	@Override
	public String getContent() {
		return content;
	}
}
