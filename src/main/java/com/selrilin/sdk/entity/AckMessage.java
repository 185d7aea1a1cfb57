/*
 * Read receipt data: the recipient and guid are fixed at construction, and the sender is filled in
 * later through setFrom.
 */
package com.selrilin.sdk.entity;

/**
 * 已读回执：guid为已读到的消息guid，from为回执发送方，to为接收方
 */
public class AckMessage {

	private String from;
	private String to;
	private long guid;

	/**
	 * from stays null until setFrom is called.
	 */
	public AckMessage(String to, long guid) {
		this.to = to;
		this.guid = guid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public long getGuid() {
		return guid;
	}
}
