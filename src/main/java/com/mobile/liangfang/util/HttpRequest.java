package com.mobile.liangfang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP请求工具: 全部经由HttpURLConnection(遵从http.proxyHost/http.proxyPort),
 * 并装上默认的CookieManager, 使登录后服务端的会话cookie在之后的请求中带上.
 */
public class HttpRequest {
	/** 是否已登录(HTTP登录与IM登录都成功) */
	public static boolean isLogin = false;

	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 15000;

	// 安装进程内共用的cookie存储(已有则沿用)
	static {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** 打开连接 */
	static HttpURLConnection open(String url) throws IOException {
		// 与 Android 的 HTTP 栈一样，把未编码的中文参数转成 ASCII
		HttpURLConnection conn = (HttpURLConnection) new URL(java.net.URI.create(url.replace(" ", "%20")).toASCIIString()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/** GET请求, 返回响应内容 */
	public static String getRequest(String url) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			return new String(readBody(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/** POST表单请求(UTF-8编码), 返回响应内容 */
	public static String postRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=');
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), CHARSET));
			}
		}
		byte[] body = sb.toString().getBytes(CHARSET);
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			return new String(readBody(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/** multipart/form-data上传: 表单字段加一个文件(字段名fileField) */
	public static String postRequestWithFile(String url, Map<String, String> params,
			String fileField, File file) throws Exception {
		String boundary = "----lf" + System.currentTimeMillis();
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(CHARSET));
				}
			}
			os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, os);
			} finally {
				in.close();
			}
			os.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
			os.close();
			return new String(readBody(conn), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/** GET一张图片 */
	public static Bitmap getHttpBitmap(String url) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			byte[] data = readBody(conn);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			conn.disconnect();
		}
	}

	/** Base64字符串转图片, 不是图片时返回null */
	public static Bitmap base64ToBitmap(String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** 读响应体, 非2xx时抛出IOException */
	static byte[] readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(in, bos);
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
