/*
 * Lets fragments ask their host to switch pages by item id with extras.
 */
package com.mobile.liangfang.activity;

import android.os.Bundle;

/**
 * 
 * 为各fragment提供页面切换的接口
 *
 */

public interface CallBacks {
	public void onItemSelected(Integer itemId, Bundle extras);
}
