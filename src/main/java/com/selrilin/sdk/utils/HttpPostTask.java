/*
 * Runs one JSON POST on an AsyncTask. Callers set the body and headers before execute, and
 * doInBackground sends them to the URL passed to execute and reads the whole reply as UTF-8. A
 * subclass's onPostExecute then reads the response code stored here. The connection comes from
 * HotPotHttpClient and is always released afterwards, including on failure.
 */
package com.selrilin.sdk.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以POST方式提交JSON，execute(url)；结果在 onPostExecute(String) 中，响应码由 getResponseCode() 取得
 * （连接失败时响应码为 -1，结果为 null）
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {

    private static final MyLogger sLogger = MyLogger.getLogger("HttpPostTask");
    private String mJsonEntity = null;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private int mResponseCode = -1;

    public void addJsonEntity(String json) {
        mJsonEntity = json;
    }

    public void addHeadValuePair(String name, String value) {
        mHeaders.put(name, value);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = HotPotHttpClient.open(params[0]);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // No entity means an empty body; the fixed-length mode gets the byte length, not the
            // character count.
            byte[] body = (mJsonEntity == null ? "" : mJsonEntity).getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // For codes of 400 and above the error body is read instead, so callers still get the
            // server's text; a null stream gives an empty string.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            // The code is set only after the full body is read, so a failure partway through
            // leaves -1 and null together.
            mResponseCode = code;
            return buf.toString("UTF-8");
        } catch (Exception e) {
            sLogger.e("post " + params[0] + " failed: " + e);
            mResponseCode = -1;
            return null;
        } finally {
            if (conn != null) {
                HotPotHttpClient.release(conn);
            }
        }
    }
}
