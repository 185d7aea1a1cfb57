/*
 * Posts the appKey as JSON, reads a port from the reply and stores it, and always reports a result
 * to the listener, with -1 on any failure.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;

import org.json.JSONObject;

/**
 * 向端口适配服务取IM端口：POST {"appkey":..} → {"port":5222}
 * 取到的端口保存到 SDKSharedPreferences；失败时回调 -1
 */
public class GetPortTask extends HttpPostTask {

    private final CMChatListener.OnPortListener mListener;

    public GetPortTask(CMChatListener.OnPortListener listener) {
        mListener = listener;
        // quote escapes and wraps the key, so the body stays valid JSON whatever the appKey
        // contains.
        addJsonEntity("{\"appkey\":" + JSONObject.quote(CMChatConfig.appKey) + "}");
        addHeadValuePair("Content-Type", "application/json");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        int port = -1;
        if (getResponseCode() == 200 && result != null) {
            try {
                port = new JSONObject(result).getInt("port");
                SDKSharedPreferences.setPort(port);
            } catch (Exception e) {
                MyLogger.getLogger("GetPortTask").e("bad port response: " + result);
                // This also resets the port when parsing succeeded but saving it threw.
                port = -1;
            }
        }
        mListener.onResult(port);
    }
}
