/*
 * Shows the register-for-data page: a title, HTML text from a string resource in a WebView, and a
 * button that opens the registration screen. The back area closes the page. A handler made in
 * onCreate handles ERROR by dismissing any progress dialog and showing a network error toast.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.xlistview.AutoListView;

/**
 * 注册领流量
 */
public class RegReceiveFlow extends Activity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
	/**
	 * Message code the handler turns into a network error toast.
	 */
	private final static int ERROR = 101;
	private Handler mHandler;
	private LinearLayout TitleLayLeft;
	private TextView textView;
	private LinearLayout TitleLayRight;
	private Button btnRegist;
	private ProgressDialog progress;
	private TextView tvContent;
	private WebView wvContent1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_registed);
		initView();
		// Created on the main thread in onCreate, so ERROR handling runs there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ERROR:
					if (progress!=null) {
						progress.dismiss();
					}
					Toast.makeText(RegReceiveFlow.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};

	}

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.ivTitleName);
		textView.setText("注册领流量");
		
		tvContent = (TextView) findViewById(R.id.tvContent);
		wvContent1 = (WebView) findViewById(R.id.wvContent1);

		// The HTML is loaded with a null base URL, so relative links in it have no base to resolve
		// against.
		wvContent1.loadDataWithBaseURL(null,getResources().getString(R.string.registed_receive_flow_text2), "text/html", "utf-8", null);
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens RegistorActivity on top of this page; this page stays in the back stack.
				Intent intent = new Intent(RegReceiveFlow.this,
						RegistorActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoad() {
		
	}

}
