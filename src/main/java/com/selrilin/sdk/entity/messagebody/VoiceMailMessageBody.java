/*
 * Voice mail body: a local file plus a duration in seconds.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 语音留言消息体，duration为时长（秒）
 */
public class VoiceMailMessageBody extends FileMessageBody {

	private int duration;

	/**
	 * Only built from a local file; CMMessage types it as TYPE_VOICE_MAIL.
	 */
	public VoiceMailMessageBody(File file, int duration) {
		super(file);
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}
}
