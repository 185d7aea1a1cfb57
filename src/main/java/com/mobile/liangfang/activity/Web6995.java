/*
 * Shows a remote login page in a WebView, using a URL that carries an encrypted queryParams
 * string, and lets the user switch the page to another phone number. The header button opens a
 * number dialog, and a valid entry reaches mHandler as CHECK_6995. The handler builds a signed
 * parameter string with getParam_6995 and posts it to the server through CheckIsMeb_6995 on a
 * background thread. On status "1" the number is saved to preferences and the returned token comes
 * back as RELOAD_6995. That step encrypts msisdn, token and sign and reloads the WebView with the
 * new URL. msisdn is shared state: the dialog writes it and every later step reads it.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.utils.MD5;
import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.ThreeDES;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 6995的web访问页面
 */
public class Web6995 extends Activity {
	private WebView webView;
	public ProgressDialog progressDialog = null;
	private LinearLayout TitleLayLeft;
	private LinearLayout TitleLayRight, TitleLay4;
	private TextView textView;
	private SharePreferenceUtil sPerferences;
	private String msisdn; // 手机号码
	private String pwd, mutualkeypwd; // 密码,3des秘钥
	/**
	 * Fixed value sent as the sign parameter in both the check request and the reload parameters.
	 */
	private String sign = "jl";

	/**
	 * Handler codes: CHECK_6995 starts the member check, RELOAD_6995 reloads the page with a
	 * token, and CHECK_ERROR shows a failure toast.
	 */
	private final static int CHECK_6995 = 201; // 3des加密校验
	private final static int RELOAD_6995 = 202;
	private final static int CHECK_ERROR = 203;
	private String queryParams;
	private String webUrl;
	/**
	 * Progress dialog for the member check. It is created in onPreExecute and dismissed on the
	 * result branches.
	 */
	private ProgressDialog mPro;

	private PushApplication mApplication;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chinamobile);

		mApplication = PushApplication.getInstance();
		sPerferences = mApplication.getSpUtil();

		// Both values come from string resources: pwd feeds the token hash, and the bytes of
		// mutualkeypwd are the key passed to ThreeDES.encryptMode.
		pwd = getResources().getString(R.string.pwd_6995);
		mutualkeypwd = getResources().getString(R.string.mutualkeypwd);
		
		initView();
	}

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.GONE);

		TitleLay4 = (LinearLayout) findViewById(R.id.layRight4);
		TitleLay4.setVisibility(View.VISIBLE);

		textView = ((TextView) findViewById(R.id.ivTitleName));
		textView.setText("群组查询");

		// The first parameters come from the launching Intent and are appended unchanged to the
		// page URL.
		queryParams = getIntent().getStringExtra("queryParams");

		webUrl = "http://203.0.113.20:8082/mutual_cms/external/login.html?queryParams="
				+ queryParams;

		webView = (WebView) findViewById(R.id.webview);
		addWebView(webView, webUrl);

		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TitleLay4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog_6995PhoneNo();
			}
		});
	}

	/**
	 * Builds msisdn=..&timestamp=..&token=..&sign=.., where token is the upper-cased MD5.Md5 of
	 * pwd + msisdn + timestamp, then encrypts the whole string. msisdn must already be set. The
	 * timestamp is in milliseconds, so each call gives a different token.
	 */
	private String getParam_6995() {
		String timestamp = String.valueOf(System.currentTimeMillis());

		// 登录密码MD5
		String token_low = MD5.Md5(pwd + msisdn + timestamp);
		String token = token_low.toUpperCase();
		String paramStr = "msisdn=" + msisdn + "&timestamp=" + timestamp
				+ "&token=" + token + "&sign=" + sign;
		return ThreeDES.encryptMode(mutualkeypwd.getBytes(),paramStr);
	}

	/**
	 * 6995手机验证
	 */
	private void showDialog_6995PhoneNo() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialview,
				(ViewGroup) findViewById(R.id.dialog));
		TextView text = (TextView) layout.findViewById(R.id.title);
		text.setText("查看群组");
		final EditText groupName = (EditText) layout
				.findViewById(R.id.groupName);
		groupName.setHint("请输入手机号码");

		Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// The dialog is shown before its content is set. Clearing FLAG_NOT_FOCUSABLE and
		// FLAG_ALT_FOCUSABLE_IM lets the EditText in the custom layout bring up the soft keyboard.
		dialog.show();
		// 弹出输入法
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Window dialWindow = dialog.getWindow();
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
		// For example, a screen 1080 pixels wide gives a dialog 864 pixels wide.
		lp.width = (int) (d.widthPixels * 0.8); // 宽度为屏幕80%
		dialWindow.setAttributes(lp);

		bn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String phoneNo = groupName.getText().toString();

				// Only a non-empty number that CommUtil.isMobileNO accepts goes on; any other
				// entry leaves the dialog open and shows a toast.
				if (!TextUtils.isEmpty(phoneNo) && CommUtil.isMobileNO(phoneNo)) {
					msisdn = phoneNo;

					Message msg = new Message();
					msg.what = CHECK_6995;
					msg.obj = phoneNo;
					// Sent through mHandler instead of starting the check here; the handler sets
					// msisdn again from msg.obj.
					mHandler.sendMessage(msg);

					dialog.dismiss();

				} else {
					Toast.makeText(Web6995.this, "请输入正确的移动手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});

		bn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Used both for the first load and for each reload after a successful check, so settings,
	 * listeners and clients are applied again every time.
	 */
	public WebView addWebView(WebView myWebView, String url) {

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setUseWideViewPort(true); // 页面自适应手机屏幕
		webSettings.setJavaScriptEnabled(true); // 启用JS
		webSettings.setBuiltInZoomControls(false); // 禁用内置缩放装置

		myWebView.loadUrl(url); // 载入页面
		myWebView.setDownloadListener(new MyWebViewDownLoadListener()); // 添加下载监听
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeClient());
		return myWebView;
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A URL that contains tel: or mailto: anywhere goes to an outside app through
			// ACTION_VIEW; any other URL stays in this WebView. Returning true tells the WebView
			// the navigation has been handled.
			if (url.indexOf("tel:") < 0 && url.indexOf("mailto:") < 0) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(Web6995.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			if (progressDialog == null) {
				progressDialog = DialogUtil.queryProgrees(Web6995.this);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}

	private List<String> loadHistoryUrls = new ArrayList<String>();

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final android.webkit.JsResult result) {
			// Shows the page's alert text in an app dialog and confirms at once, so the script
			// does not wait for the user.
			DialogUtil.alertMessage(Web6995.this, message);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder b = new AlertDialog.Builder(Web6995.this);

			b.setMessage(message);
			b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					result.confirm();
				}
			});
			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					result.cancel();
				}
			});
			// Without a cancel path, the script's JsResult is always settled by one of the two
			// buttons.
			b.setCancelable(false);
			b.create().show();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads go to whichever app handles the URL; nothing is saved here.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and closes the activity once no history is
		// left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
			finish();
		}
		return false;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case CHECK_6995:
				msisdn = (String) msg.obj;
				String checkParam = getParam_6995();

				CheckIsMeb_6995 checkIs_6995 = new CheckIsMeb_6995();
				checkIs_6995.execute(checkParam);
				break;

			case RELOAD_6995:
				// The token from the check response is joined with msisdn and sign, encrypted with
				// the same key and put into a new page URL, so the WebView logs in as the new
				// number.
				String token = (String) msg.obj;
				String paramStr = "msisdn=" + msisdn + "&token=" + token
						+ "&sign=" + sign;

				queryParams = ThreeDES.encryptMode(mutualkeypwd.getBytes(),
						paramStr);

				if (mPro != null) {
					mPro.dismiss();
				}

				webUrl = "http://203.0.113.20:8082/mutual_cms/external/login.html?queryParams="
						+ queryParams;
				addWebView(webView, webUrl);

				break;

			case CHECK_ERROR:
				Toast.makeText(Web6995.this, "6995验证身份报错", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 校验6995用户身份
	 */
	private class CheckIsMeb_6995 extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPro = DialogUtil.queryProgrees(Web6995.this);
		}

		@Override
		protected String doInBackground(String... params) {
			// Receives the already encrypted string from getParam_6995 and sends it as the
			// queryParams form field.
			String queryParams = params[0];

			String url = "http://203.0.113.20:8082/mutual_cms/external/" + "checkMember.html";

			String request = null;
			Map<String, String> map = new HashMap<String, String>();
			try {
				map.put("queryParams", queryParams);

				request = HttpRequest.postRequest(url, map);
			} catch (Exception e) {
				mPro.dismiss();
				Log.d("error", "6995身份验证报错了，获取数据失败");
				mHandler.sendEmptyMessage(CHECK_ERROR);
				e.printStackTrace();
			}

			// Stays null when the POST throws, which sends onPostExecute down its empty-result
			// branch after CHECK_ERROR has been posted.
			return request;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only status "1" goes on to a reload. "0" and "-1" dismiss the progress dialog and
			// show the server message, and any other status does nothing. On "1" the dialog stays
			// open until RELOAD_6995 dismisses it.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");

					if (status.equals("1")) { // 校验用户成功

						// 存6995手机号
						sPerferences.set6995PhoneNo(msisdn);

						String token = obj.getString("token"); // 响应结果

						Message msg = new Message();
						msg.obj = token;
						msg.what = RELOAD_6995;
						mHandler.sendMessage(msg);

					} else if (status.equals("0")) {
						String message = obj.getString("message");
						Log.d("==message", message);

						if (mPro != null) {
							mPro.dismiss();
						}

						Toast.makeText(Web6995.this, message, Toast.LENGTH_SHORT).show();
					} else if (status.equals("-1")) {

						String message = obj.getString("message");

						if (mPro != null) {
							mPro.dismiss();
						}

						Toast.makeText(Web6995.this,
								"6995验证身份失败," + message, Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					// Malformed JSON or a missing key lands here and is reported as CHECK_ERROR.
					if (mPro != null) {
						mPro.dismiss();
					}
					Log.d("error", "6995信息验证报错了，获取数据失败");
					mHandler.sendEmptyMessage(CHECK_ERROR);
					e.printStackTrace();
				}

			} else {
				Log.d("===CheckIs===", "校验6995用户返回结果为空");

				if (mPro != null) {
					mPro.dismiss();
				}
			}
		}
	}

}
