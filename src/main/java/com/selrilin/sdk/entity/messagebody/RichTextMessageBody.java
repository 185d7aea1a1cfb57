/*
 * Rich text body linking a title, web address, summary and icon.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 富文本消息体（标题、网址、摘要、图标）
 */
public class RichTextMessageBody extends MessageBody {

	private String title;
	private String webSite;
	private String summary;
	private String iconUrl;

	public RichTextMessageBody(String title, String webSite, String summary, String iconUrl) {
		this.title = title;
		this.webSite = webSite;
		this.summary = summary;
		this.iconUrl = iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getWebSite() {
		return webSite;
	}

	public String getSummary() {
		return summary;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public String getContent() {
		// Only the title serves as the text content.
		return title;
	}
}
