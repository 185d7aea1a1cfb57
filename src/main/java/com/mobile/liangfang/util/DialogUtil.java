package com.mobile.liangfang.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 常用对话框
 */
public class DialogUtil {

	/** 显示"正在查询..."进度框 */
	public static ProgressDialog queryProgrees(Context context) {
		return getProgress(context, "正在查询...");
	}

	/** 显示带提示文字的进度框, 调用者负责dismiss */
	public static ProgressDialog getProgress(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/** 提示框(只有"确定") */
	public static void alertMessage(Context context, String message) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
