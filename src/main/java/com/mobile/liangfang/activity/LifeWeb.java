/*
 * Shows one web page in a WebView, titled and started from the name and url extras that
 * LifeActivity sends. Followed links load in the same WebView except tel: links, which go to the
 * dialer. Downloads go to whatever app views the URL, and JavaScript alerts and confirms become
 * native dialogs. When the title is 移动专区, shouldOverrideUrlLoading records each followed link in
 * loadHistoryUrls, and onKeyDown uses that list to choose between going home, going back and
 * closing.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class LifeWeb extends Activity {
	private LinearLayout TitleLayLeft, TitleLayRight;
	private WebView webView;
	private TextView textView;// 标题
	private String name;
	private String webUrl;
	/**
	 * Created on the first page start and dismissed on finish or error; the field is not reset, so
	 * later page starts do not create another.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Holds the links followed under the 移动专区 title, and is cleared whenever the home address is
	 * reached.
	 */
	private List<String> loadHistoryUrls = new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chinamobile);

		initView();
	}

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.ivTitleName);
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		textView.setText(name);
		webUrl = intent.getStringExtra("url");
		webView = (WebView) findViewById(R.id.webview);
		addWebView(webView, webUrl);
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	public WebView addWebView(WebView myWebView, String url) {
		WebSettings webSettings = myWebView.getSettings();

		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setUseWideViewPort(true);// 设定webview是否使用预览模式。

		webSettings.setJavaScriptEnabled(true);// 支持js
		webSettings.setBuiltInZoomControls(false);// 生成放大缩小按钮
		myWebView.loadUrl(url);

		// 添加下载监听
		myWebView.setDownloadListener(new MyWebViewDownLoadListener());
		// 添加点击视图 监听
		myWebView.setWebViewClient(new MyWebViewClient());
		// 添加视图工具条监听
		myWebView.setWebChromeClient(new MyWebChromeClient());

		return myWebView;
	}

	/*** 监听webview内置返回 ***/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && name
				.equals("移动专区"))) {
			// Under the 移动专区 title, 1 to 3 recorded links clear the list and load the home page,
			// more than 3 step back once and drop the last link, and none closes the activity.
			// Example: after 5 links a back press goes back and leaves 4.
			if (loadHistoryUrls.size() >= 1 && loadHistoryUrls.size() <= 3) {
				loadHistoryUrls.clear();
				webView.loadUrl("http://203.0.113.34/cmcc/home/index.jsp");
			} else if (loadHistoryUrls.size() > 3) {
				webView.goBack();
				loadHistoryUrls.remove(loadHistoryUrls.size() - 1);
			} else if (loadHistoryUrls.size() == 0) {
				this.finish();
			}

		} else if ((keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && !name
				.equals("移动专区"))) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			finish();
		}
		// False is returned for every key, including the back presses handled above.
		return false;
	}

	/**
	 * 视图工具条监控
	 * 
	 */
	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		// 监控警告
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// The alert is confirmed at once, without waiting for the dialog, and returning true
			// keeps the WebView from showing its own.
			DialogUtil.alertMessage(LifeWeb.this, message);
			result.confirm();
			return true; // 返回为false 之后在js层的alert无效
		}

		// 监控提示
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LifeWeb.this);
			builder.setMessage(message);
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							result.confirm();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							result.cancel();
						}
					});
			// The dialog is not cancelable, so the page's confirm always ends through one of the
			// two buttons, in either confirm or cancel.
			builder.setCancelable(false);
			builder.create().show();

			return true;
		}

		// 监控标题
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * 视图点击监听
	 * 
	 * 
	 */
	public class MyWebViewClient extends WebViewClient {
		// 当打开新链接时，使用当前的 WebView，不会使用系统其他浏览器
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 非电话链接在当前WebView中打开
			if (url.indexOf("tel:") < 0) {
				// Any url without tel: anywhere in it, not only as a prefix, loads in this
				// WebView; the method returns true after loading or handing off the link.
				view.loadUrl(url);
			} else {
				// 电话链接交给拨号程序
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}

			// Clearing before the add below means that, under the 移动专区 title, the list holds just
			// the home address after that address is reached; this is the same home address that
			// onKeyDown loads.
			if (url.equals("http://203.0.113.34/cmcc/home/index.jsp")) {
				loadHistoryUrls.clear();
			}

			// Only this title records links; for other titles the list stays empty and onKeyDown
			// never reads it.
			if (name.equals("移动专区")) {
				loadHistoryUrls.add(url);
			}

			// 告诉H5 -- 我已经处理了
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(LifeWeb.this, "Oh no! " + description,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("====pageStarted===", "webView  开始===" + url);
			if (progressDialog == null)
				progressDialog = DialogUtil.queryProgrees(LifeWeb.this);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("====pageEnd===", "webView  结束===" + url);
			if (progressDialog != null)
				progressDialog.dismiss();
		}

	}

	/**
	 * 下载监听
	 * 
	 * 
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		// 回调方法，在 webview加载链接的时候，如果遇到下载链接触发后回调这里的下载函数
		// 点击下载，通过intent传递 uri数据到 Broswer中，由浏览器帮我们下载
		// 当然也可以自己处理 下载的任务的。
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download is not saved here; the URL is handed to whichever app handles
			// ACTION_VIEW for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
