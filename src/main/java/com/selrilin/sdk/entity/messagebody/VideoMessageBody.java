/*
 * Video message body with a thumbnail URL and a duration in seconds.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 视频消息体，thumbnailUrl为视频截图地址，duration为时长（秒）
 */
public class VideoMessageBody extends FileMessageBody {

	private String thumbnailUrl;
	private int duration;

	/**
	 * thumbnailUrl stays null until setThumbnailUrl.
	 */
	public VideoMessageBody(File file, int duration) {
		super(file);
		this.duration = duration;
	}

	/**
	 * For received videos: the int fileLength widens to long, and localPath stays null.
	 */
	public VideoMessageBody(String fileName, String originalUri, String thumbnailUrl, int fileLength, int duration) {
		super(fileName, fileLength, originalUri);
		this.thumbnailUrl = thumbnailUrl;
		this.duration = duration;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getDuration() {
		return duration;
	}
}
