/*
 * Root of all message bodies; its subclass decides the message's content type.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 消息体基类，getContent返回消息的主要内容（文本或本地文件路径）
 */
public abstract class MessageBody {

	public abstract String getContent();
}
