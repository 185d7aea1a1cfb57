/*
 * Opens HTTP connections with fixed timeouts and keeps every open one in a shared set, so a logout
 * can disconnect requests still running on background threads.
 */
package com.selrilin.sdk.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SDK的HTTP连接：打开的连接都记录在这里，退出登录时一并关闭
 */
public class HotPotHttpClient {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * The set is touched from task threads and from the logout caller, so every access locks on
     * the set itself.
     */
    private static final Set<HttpURLConnection> sConnections = new HashSet<HttpURLConnection>();

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        synchronized (sConnections) {
            sConnections.add(conn);
        }
        return conn;
    }

    static void release(HttpURLConnection conn) {
        synchronized (sConnections) {
            sConnections.remove(conn);
        }
        conn.disconnect();
    }

    /**
     * 断开所有正在进行的请求
     */
    public static void closeHttpConnection() {
        List<HttpURLConnection> list;
        synchronized (sConnections) {
            // Copies and clears under the lock, then disconnects outside it; a later release of
            // the same connection finds nothing to remove.
            list = new ArrayList<HttpURLConnection>(sConnections);
            sConnections.clear();
        }
        for (HttpURLConnection conn : list) {
            conn.disconnect();
        }
    }
}
