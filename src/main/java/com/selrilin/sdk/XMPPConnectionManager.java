package com.selrilin.sdk;

import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 管理唯一的XMPP连接
 */
public class XMPPConnectionManager {

    private static final MyLogger sLogger = MyLogger.getLogger("XMPPConnectionManager");
    private static XMPPConnectionManager mInstance = null;

    private XMPPConnection mConnection = null;
    private ConnectionConfiguration mConfig = null;
    // 是否已向服务器发送过在线状态
    private boolean mOnlineAvailable = false;

    static {
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        // 好友请求由 CMContactManager 处理，不自动同意
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    private XMPPConnectionManager() {
    }

    public static synchronized XMPPConnectionManager getInstance() {
        if (mInstance == null) {
            mInstance = new XMPPConnectionManager();
        }
        return mInstance;
    }

    /**
     * init 之前以及 disconnect 之后为 null
     */
    public synchronized XMPPConnection getConnection() {
        return mConnection;
    }

    /**
     * 已连接且已登录的连接；否则返回 null
     */
    public XMPPConnection getLoginedConnection() {
        XMPPConnection conn = getConnection();
        return conn != null && conn.isConnected() && conn.isAuthenticated() ? conn : null;
    }

    /**
     * 创建连接对象（不连接）：明文TCP、SASL PLAIN、断线自动重连（重连后由 sendOnlinePacketAfterReconected 发在线状态）
     */
    public synchronized void init(String host, int port) {
        mConfig = new ConnectionConfiguration(host, port);
        mConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        mConfig.setReconnectionAllowed(true);
        // 登录时不发在线状态：监听注册之后（SdkUtils.addListeners）或第一次发消息前由 sendOnlinePacket 发送
        mConfig.setSendPresence(false);
        mConnection = new XMPPTCPConnection(mConfig);
        mOnlineAvailable = false;
        // 出错断开后需要重新发送在线状态（正常断开只经由 disconnect，在那里清除）
        mConnection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                setOnlineAvailable(false);
            }
        });
    }

    /**
     * 断开并丢弃连接，下次登录重新创建；同时停止自动重连
     */
    public void disconnect() {
        XMPPConnection conn;
        synchronized (this) {
            // 不再自动重连（ReconnectionManager 在重连前检查该配置）
            if (mConfig != null) {
                mConfig.setReconnectionAllowed(false);
            }
            conn = mConnection;
            mConnection = null;
            mOnlineAvailable = false;
        }
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                sLogger.e("disconnect: " + e);
            }
        }
    }

    /**
     * 断线时立即重连一次（重连后自动重新登录），不再等待下一次重连间隔
     */
    public synchronized void resetAttempts() {
        final XMPPConnection conn = mConnection;
        if (conn == null || conn.isConnected() || mConfig == null || !mConfig.isReconnectionAllowed()) {
            return;
        }
        new Thread("reconnect") {
            @Override
            public void run() {
                try {
                    conn.connect();
                } catch (Exception e) {
                    sLogger.e("reconnect failed: " + e);
                }
            }
        }.start();
    }

    /**
     * 还没有发送在线状态时发送一次
     */
    public void sendOnlinePacket() {
        synchronized (this) {
            if (mOnlineAvailable) {
                return;
            }
        }
        sendOnlinePacketAfterReconected();
    }

    public synchronized void setOnlineAvailable(boolean available) {
        mOnlineAvailable = available;
    }

    /**
     * 发送在线状态（重连成功后不管是否发送过都再发一次）
     */
    public void sendOnlinePacketAfterReconected() {
        XMPPConnection conn = getLoginedConnection();
        if (conn == null) {
            return;
        }
        try {
            conn.sendPacket(new Presence(Presence.Type.available));
            setOnlineAvailable(true);
        } catch (SmackException.NotConnectedException e) {
            sLogger.e("sendOnlinePacket: not connected");
        }
    }
}
