/*
 * Voice message body: a file plus its duration in seconds.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 语音消息体，duration为时长（秒）
 */
public class AudioMessageBody extends FileMessageBody {

	private int duration;

	public AudioMessageBody(File file, int duration) {
		super(file);
		this.duration = duration;
	}

	/**
	 * Used for received audio: localPath stays null, so getContent returns null, and fileLength
	 * stays 0.
	 */
	public AudioMessageBody(String fileName, String originalUri, int duration) {
		this.fileName = fileName;
		this.originalUri = originalUri;
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}
}
