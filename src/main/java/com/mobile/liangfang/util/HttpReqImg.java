package com.mobile.liangfang.util;

import org.apache.http.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 下载文件(语音等)到本地
 */
public class HttpReqImg {

	/**
	 * 把url的内容保存到file, 返回该文件
	 * @throws HttpException 服务器返回的不是200
	 */
	public static File saveFileFromHttp(String url, File file)
			throws IOException, HttpException {
		HttpURLConnection conn = HttpRequest.open(url);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				HttpRequest.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
