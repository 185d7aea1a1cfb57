/*
 * System notification such as an account push: sender and time are fixed at construction, and the
 * rest is filled in through setters.
 */
package com.selrilin.sdk.entity;

/**
 * 系统消息（公众号推送等）
 */
public class SystemMessage {

	private String from;
	private long time;
	private String packetId;
	private String type;
	private String title;
	private String content;

	/**
	 * packetId, type, title and content stay null until set.
	 */
	public SystemMessage(String from, long time) {
		this.from = from;
		this.time = time;
	}

	public String getFrom() {
		return from;
	}

	public long getTime() {
		return time;
	}

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
