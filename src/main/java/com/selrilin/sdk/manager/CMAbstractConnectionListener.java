package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;

import org.jivesoftware.smack.AbstractConnectionListener;

/**
 * 把Smack的连接事件转成 OnConnectionListener 回调：
 * 重连成功、断开、帐号在别处登录（stream:error (conflict)）、帐号失效（stream:error (not-authorized)）
 */
public class CMAbstractConnectionListener extends AbstractConnectionListener {

    protected final CMChatListener.OnConnectionListener mListener;

    public CMAbstractConnectionListener(CMChatListener.OnConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void reconnectionSuccessful() {
        mListener.onReConnected();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        String text = e == null ? null : e.getMessage();
        if ("stream:error (conflict)".equals(text)) {
            mListener.onAccountConflict();
        } else if ("stream:error (not-authorized)".equals(text)) {
            mListener.onAccountDestroyed();
        } else {
            mListener.onDisConnected();
        }
    }
}
