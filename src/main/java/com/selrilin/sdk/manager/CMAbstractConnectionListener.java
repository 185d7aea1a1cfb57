/*
 * Adds to Smack's AbstractConnectionListener only a constructor that takes an
 * OnConnectionListener; every connection callback is inherited unchanged.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;

import org.jivesoftware.smack.AbstractConnectionListener;

/**
 * 连接监听的基类，构造时传入要通知的 OnConnectionListener；
 * 各连接事件由子类（CMAccountManager.addConnectionListener）转成 OnConnectionListener 回调
 */
public class CMAbstractConnectionListener extends AbstractConnectionListener {

    public CMAbstractConnectionListener(CMChatListener.OnConnectionListener listener) {
    }
}
