/*
 * Upload progress callback receiving the cumulative byte count so far.
 */
package com.selrilin.sdk.entity;

/**
 * 上传进度监听，num为已写出的字节数
 */
public interface ProgressListener {

	void transferred(long num);
}
