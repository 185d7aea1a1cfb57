/*
 * Declares access to a MsgApi message handler.
 */
package com.mobile.liangfang.activity;

import com.mobile.liangfang.server.MsgApi;

public interface MsgHandler {
	public MsgApi getCMMsgHanlder();
}
