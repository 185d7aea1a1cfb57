/*
 * Posts the appKey and checks that the reply echoes the same key, then saves a positive port,
 * records the key as configured and reports success. Every failure ends in onFailed instead.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;

import org.json.JSONObject;

/**
 * 按 appKey 向IM服务取服务器配置：POST {"appkey":..} → {"appkey":..,"port":..}
 * 成功后记下该 appKey 的环境已配置，并保存端口
 */
public class GetServerConfigTask extends HttpPostTask {

    private final CMChatListener.OnCMListener mListener;

    public GetServerConfigTask(CMChatListener.OnCMListener listener) {
        mListener = listener;
        addJsonEntity("{\"appkey\":" + JSONObject.quote(CMChatConfig.appKey) + "}");
        addHeadValuePair("Content-Type", "application/json");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // A transport failure arrives as code -1 with a null result, so it fails here too.
            if (getResponseCode() != 200 || result == null) {
                throw new IllegalStateException("response code " + getResponseCode());
            }
            JSONObject json = new JSONObject(result);
            // A reply without an appkey counts as matching; one with a different key is rejected,
            // with the comparison ignoring case.
            String appKey = json.optString("appkey", CMChatConfig.appKey);
            if (!appKey.equalsIgnoreCase(CMChatConfig.appKey)) {
                throw new IllegalStateException("appkey mismatch: " + appKey);
            }
            int port = json.optInt("port", -1);
            if (port > 0) {
                SDKSharedPreferences.setPort(port);
            }
            // After this, SdkUtils.isAppkeyEnvironmentNeedChange returns false until
            // CMChatConfig.appKey changes.
            SdkUtils.sConfiguredAppKey = CMChatConfig.appKey;
        } catch (Exception e) {
            MyLogger.getLogger("GetServerConfigTask").e("server config failed: " + e);
            mListener.onFailed("获取服务器配置失败，请检查你的网络或稍后重试");
            return;
        }
        mListener.onSuccess();
    }
}
