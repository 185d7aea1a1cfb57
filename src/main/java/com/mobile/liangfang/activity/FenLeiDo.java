/*
 * Lets the user pick a fee type and an action for a service, enter a phone number and submit the
 * choice to the server. The two radio groups store string codes in feeType and type, and the
 * button copies the number into orderNumber and mobile. initValid checks all of these before a URL
 * is built. The request runs in the getData AsyncTask, which shows a progress dialog, fetches in
 * the background, extracts the "result" field and reports the outcome on the main thread.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FenLeiDo extends Activity {
	private LinearLayout TitleLayLeft, TitleLayRight;
	private TextView textView;
	private RadioButton radioBn1, radioBn2, radioBn3, radioBn4, radioBn5,
			radioBn6;
	private Button bn;
	private RadioGroup radioGroup1, radioGroup2;
	private EditText phone;
	private ProgressDialog progress;
	private String name, code;
	/**
	 * Request parameters; feeType and type stay null until a radio button is checked, and
	 * initValid relies on that.
	 */
	private String feeType, type, mobile, orderNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei_do);
		Intent intent = getIntent();
		// The name and code extras come from FenLeiDetail; an empty value only raises a toast
		// here, and initValid blocks submission later.
		name = intent.getStringExtra("name").trim();
		code = intent.getStringExtra("code").trim();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
		}

		initView();
	}

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.ivTitleName);
		textView.setText(name);

		// 返回
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bn = (Button) findViewById(R.id.bnGet);
		phone = (EditText) findViewById(R.id.phone);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);

		radioBn1 = (RadioButton) findViewById(R.id.radio1);
		radioBn2 = (RadioButton) findViewById(R.id.radio2);
		radioBn3 = (RadioButton) findViewById(R.id.radio3);
		radioBn4 = (RadioButton) findViewById(R.id.radio4);
		radioBn5 = (RadioButton) findViewById(R.id.radio5);
		radioBn6 = (RadioButton) findViewById(R.id.radio6);

		radioGroup1
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio1:
							// radio1 to radio4 each set a two-digit feeType code; any other id
							// leaves feeType unchanged.
							feeType = "01";
							break;

						case R.id.radio2:
							feeType = "02";
							break;

						case R.id.radio3:
							feeType = "03";
							break;

						case R.id.radio4:
							feeType = "04";
							break;

						default:
							break;
						}
					}
				});

		radioGroup2
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio5:
							// radio5 sends type "0" and radio6 sends "1".
							type = "0";
							break;

						case R.id.radio6:
							type = "1";
							break;

						default:
							break;
						}

					}
				});

		bn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderNumber = phone.getText().toString();
				// The same entered number is sent as both mobile and orderNumber.
				mobile = orderNumber;

				// Nothing is sent unless every check passes; initValid shows its own toast on
				// failure.
				if (initValid()) {
					String url = "http://203.0.113.10/shlf.mobile/"
							+ "action/client/interfaces/businessServiceOpenCancel?code=" + encodeParam(code)
							+ "&feeType=" + encodeParam(feeType) + "&name=" + encodeParam(name) + "&type="
							+ encodeParam(type) + "&mobile=" + encodeParam(mobile) + "&orderNumber="
							+ encodeParam(orderNumber);
					// A new task instance on each click, because an AsyncTask instance can be
					// executed only once.
					new getData().execute(url);
				}

			}
		});
	}

	/**
	 * Checks the fields in order and reports only the first problem: fee type, then action, then
	 * phone number format, then name and code. Returns true only when all of them pass.
	 */
	private Boolean initValid() {
		boolean b = true;
		if (TextUtils.isEmpty(feeType)) {
			b = false;
			Toast.makeText(this, "请选择要办理的业务类型", Toast.LENGTH_LONG).show(); 
		} else if (TextUtils.isEmpty(type)) {
			b = false;
			Toast.makeText(this, "请选择取消或办理业务", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(orderNumber) || !isMobileNO(orderNumber)) {
			b = false;
			Toast.makeText(this, "请输入要办理业务的号码", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
			b = false;
			Toast.makeText(this, "检查网络失败", Toast.LENGTH_LONG).show();
		}
		return b;
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns null into "null" before encoding.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Accepts exactly 11 digits whose prefix fits the pattern: 13 plus any digit, 15 plus any
	 * digit except 4, or 18 plus one of the listed digits, then eight more digits. For example
	 * 13812345678 matches, while 15412345678 and the ten-digit 1381234567 do not.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private class getData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = DialogUtil.queryProgrees(FenLeiDo.this);
		}

		@Override
		protected String doInBackground(String... url) {
			// Returns the server's "result" field as a string, or null if the request or JSON
			// parsing fails.
			String res = null;
			Log.d("====参数====", url[0]);
			try {
				res = HttpRequest.getRequest(url[0]);
				JSONObject jsonObj = new JSONObject(res);
				// The result field holds a nested JSON object as text; onPostExecute parses it
				// again.
				res = jsonObj.getString("result");

			} catch (Exception e) {
				// 失败时不把原始应答当作结果
				res = null;
				if (progress != null) {
					progress.dismiss();
				}
				Log.d("===getLeiData===", "===error===");
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; the dialog is closed first, whatever the outcome.
			if (progress != null) {
				progress.dismiss();
			}
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
					Map<String, String> maps = new HashMap<String, String>();

					// If either key is missing, control jumps to the catch below, which only logs,
					// so no toast appears.
					String response_status = jsonObj
							.getString("response_status");
					String response_message = jsonObj
							.getString("response_message");

					maps.put("response_status", response_status);
					maps.put("response_message", response_message);
					list1.add(maps);

					Log.d("===response_stauts==", response_status);
					Log.d("===response_message==", response_message);

					// The status and message are only logged; after a successful parse the same
					// fixed notice is shown, whatever the status.
					Toast.makeText(FenLeiDo.this, "目前接口数据未放开，不能办理此业务",
							Toast.LENGTH_LONG).show();

				} catch (Exception e) {
					if (progress != null) {
						progress.dismiss();
					}
					e.printStackTrace();
				}
			} else {
				// A null result means the request or parsing in doInBackground failed.
				Toast.makeText(FenLeiDo.this, "获取数据失败，请检查 网络是否异常",
					    Toast.LENGTH_LONG).show();
			}

		}
	}
}
