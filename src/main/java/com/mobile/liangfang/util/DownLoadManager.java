package com.mobile.liangfang.util;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下载安装包到SD卡, 并在进度框上显示进度
 */
public class DownLoadManager {

	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = HttpRequest.open(path);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + path);
			}
			int total = conn.getContentLength();
			if (total > 0)
				pd.setMax(total);
			String name = conn.getURL().getPath();
			name = name.substring(name.lastIndexOf('/') + 1);
			if (!name.endsWith(".apk"))
				name = "update.apk";
			File file = new File(Environment.getExternalStorageDirectory(), name);
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len, done = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					done += len;
					pd.setProgress(done);
				}
			} finally {
				fos.close();
				is.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
