/*
 * Wraps an HttpEntity so that its bytes are counted as they are written. Each written chunk
 * reports the running total to the listener on the writing thread.
 */
package com.selrilin.sdk.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 包装HttpEntity，写出时把累计字节数报给ProgressListener
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

	private final ProgressListener listener;

	public ProgressOutHttpEntity(HttpEntity entity, ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new wrapper and counter are made per writeTo call, so a repeated write starts counting
		// again from 0.
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes straight to out, because FilterOutputStream's array write would loop
				// through write(int) and count every byte twice.
				out.write(b, off, len);
				transferred += len;
				// Reports the running total, e.g. 4096 then 8192 after two 4 KB chunks.
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}
}
