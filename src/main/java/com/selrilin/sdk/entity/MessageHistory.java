/*
 * Query parameters for fetching message history around a guid range.
 */
package com.selrilin.sdk.entity;

/**
 * 历史消息查询参数：对方用户名或群ID、条数、起止guid（<=0表示不限）、方向、是否包含起始消息
 */
public class MessageHistory {

	private String targetUserName;
	private int count;
	/**
	 * Both bounds start at 0 and stay there unless set.
	 */
	private long beginGuid;
	private long endGuid;
	private boolean inverse;
	private boolean include;

	/**
	 * inverse and include default to false, so only the target and count are required.
	 */
	public MessageHistory(String targetUserName, int count) {
		this.targetUserName = targetUserName;
		this.count = count;
	}

	public String getTargetUserName() {
		return targetUserName;
	}

	public int getCount() {
		return count;
	}

	public long getBeginGuid() {
		return beginGuid;
	}

	public void setBeginGuid(long beginGuid) {
		this.beginGuid = beginGuid;
	}

	public long getEndGuid() {
		return endGuid;
	}

	public void setEndGuid(long endGuid) {
		this.endGuid = endGuid;
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}
}
