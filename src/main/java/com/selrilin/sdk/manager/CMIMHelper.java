/*
 * Gives outside code one static entry point to the SDK's manager singletons, including the group
 * manager, whose getInstance is package-protected and reachable only through this class. The
 * static methods just pass each call on to its manager or utility and keep no state of their own.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.ReconnectionManager;

/**
 * SDK进行IM服务的各功能的Helper类，你可以通过它启动各种IM交互功能的manager
 */
public class CMIMHelper {
    public static CMAccountManager getCmAccountManager() {
        return CMAccountManager.getInstance();
    }

    public static CMMessageManager getCmMessageManager() {
        return CMMessageManager.getInstance();
    }

    public static CMContactManager getCmContactManager() {
        return CMContactManager.getInstance();
    }

    public static CMGroupManager getCmGroupManager() {
        return CMGroupManager.getInstance();
    }

    public static HistoryMessageManager getHistoryMessageManager() {
        return HistoryMessageManager.getInstance();
    }

    /**
     * Registers both callbacks through SdkUtils; any NullPointerException for missing listeners
     * comes from there.
     */
    public static void addListeners(CMContactListener contactListener,
                                    CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack)
            throws NullPointerException {
        SdkUtils.addListeners(contactListener, messageReceivedCallBack);
    }

    /**
     * This delegates to XMPPConnectionManager.resetAttempts. The helper keeps no reconnection state.
     */
    public static void resetAttempts() {

        com.selrilin.sdk.XMPPConnectionManager.getInstance().resetAttempts();//重连方法
    }
}
