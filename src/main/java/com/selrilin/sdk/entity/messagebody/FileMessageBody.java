/*
 * Base body for file-like messages. Locally created bodies read their path, name and size from a
 * File, while received ones carry a name, size and server URI. getContent always returns the local
 * path.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 文件消息体，图片、语音、视频、位置等文件类消息的父类。
 * 发送时getContent为本地文件路径，接收时originalUri为服务器上的下载地址
 */
public class FileMessageBody extends MessageBody {

	protected String localPath;
	protected String fileName;
	protected long fileLength;
	protected String originalUri;

	/**
	 * Lets subclasses fill the protected fields themselves.
	 */
	protected FileMessageBody() {
	}

	public FileMessageBody(File file) {
		// A null file leaves every field unset: path and name null, length 0.
		if (file != null) {
			localPath = file.getAbsolutePath();
			fileName = file.getName();
			// The size is taken once at construction; later changes to the file are not reflected.
			fileLength = file.length();
		}
	}

	/**
	 * Used for received files; localPath stays null.
	 */
	public FileMessageBody(String fileName, long fileLength, String originalUri) {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.originalUri = originalUri;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	@Override
	public String getContent() {
		// Returns null for bodies built from a received URI.
		return localPath;
	}
}
