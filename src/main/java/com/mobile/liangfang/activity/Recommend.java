/*
 * Shows the referral-bonus page and sends a referral for a phone number typed in by the user.
 * Submit first checks the stored login flag: if it is set, the user is sent to the Login page;
 * otherwise the number is checked and then sent on a worker thread. The server's "result" field
 * decides which toast appears, and any failure posts ERROR to the main-thread handler. A "more"
 * control switches the text between a collapsed state and an expanded one, changing line limits,
 * visibility and layout weights together.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.SharePreferenceUtil;

import org.json.JSONObject;

import java.net.URLEncoder;

public class Recommend extends Activity {
	/**
	 * Posted by the worker thread when the request fails; the handler shows the network error
	 * toast.
	 */
	private static final int ERROR = 101;
	private Handler mHandler;
	private LinearLayout TitleLayLeft;
	private TextView textView;
	private ScrollView svAction;
	private TextView tvContent;
	private LinearLayout lay_par;
	private LinearLayout rel_more;
	private TextView text2;
	private LinearLayout llWay;
	private EditText etRecommendPhone;
	private LinearLayout TitleLayRight;
	private Button btnSubmit;
	private WebView tvContent1;
	private ProgressDialog progress;
	/**
	 * Expand or collapse state of this instance's views, which start collapsed.
	 */
	private int mState = Recommend.SHRINK_UP_STATE;
	private final static int SHOW_CONTENT_NONE_STATE = 0;// 显示内容状态:无
	private final static int SHRINK_UP_STATE = 1;// 收缩状态
	private final static int SPREAD_STATE = 2;// 展开状态
	/**
	 * Line limit for tvContent while collapsed.
	 */
	private final static int VIDEO_CONTENT_DESC_MAX_LINE = 3;
	private TextView moreTxt;
	private RelativeLayout mShowMore;
	private ImageView mImageSpread, mImageShrinkUp;
	private SharePreferenceUtil sPerferences;
	private PushApplication mApplication;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_recommend);
		mApplication = PushApplication.getInstance();
		// Holds the login flag that the submit button checks.
		sPerferences = mApplication.getSpUtil();
		initView();
		// Created after initView but still inside onCreate, so it exists before any click can
		// start recommend.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ERROR:
					if (progress!=null) {
						progress.dismiss();
					}
					Toast.makeText(Recommend.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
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
		textView.setText("推荐福利");
		svAction = (ScrollView) findViewById(R.id.svAction);
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvContent1 = (WebView) findViewById(R.id.tvContent1);
		text2 = (TextView) findViewById(R.id.text2);
		moreTxt = (TextView) findViewById(R.id.moretxt);
		rel_more = (LinearLayout) findViewById(R.id.rel_more);
		lay_par = (LinearLayout) findViewById(R.id.lay_par);
		llWay = (LinearLayout) findViewById(R.id.llWay);
		etRecommendPhone = (EditText) findViewById(R.id.etRecommendPhone);
		mShowMore = (RelativeLayout) findViewById(R.id.show_more);
		mImageSpread = (ImageView) findViewById(R.id.spread);
		mImageShrinkUp = (ImageView) findViewById(R.id.shrink_up);
		
		// The HTML comes from a string resource; a null base URL gives the page no base for
		// relative links.
		tvContent1.loadDataWithBaseURL(null,getResources().getString(R.string.recommend_text2), "text/html", "utf-8", null);
		mShowMore.setOnClickListener(new MyClickListener());
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sPerferences.getUserName();
				// A true first-login flag is read as not logged in; Login is opened with type
				// "recommend" and nothing is sent.
				boolean isFirstLogin = sPerferences.getIsFirstLogin();
				String toPhoneNo = etRecommendPhone.getText().toString();
				if (isFirstLogin) {
					Toast.makeText(Recommend.this, "推荐需要登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Recommend.this,Login.class);
					intent.putExtra("type", "recommend");
					startActivity(intent);
				}else {
					// An empty number stops here with a prompt.
					if(TextUtils.isEmpty(toPhoneNo)){
						Toast.makeText(Recommend.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
						return;
					}
					if (!TextUtils.isEmpty(toPhoneNo)) {
						// The format check is left to CommUtil.isMobileNO; a number that fails it
						// is not sent.
						if (!CommUtil.isMobileNO(toPhoneNo)) {
							Toast.makeText(Recommend.this, "请输入正确的中国移动手机号码", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					recommend(toPhoneNo);
				}
			}
		});
	}
	
	public void recommend(final String toPhoneNo){
		// The request runs on a worker thread; the toasts are shown on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The phone number is URL-encoded before it goes into the query string.
					String url = "http://203.0.113.16/shlf.mobile/action/client/recommendInfo/add?toPhoneNo=" + URLEncoder.encode(toPhoneNo, "UTF-8");
					String json = HttpRequest.getRequest(url);
					// Non-JSON replies, a missing "result" key or network errors all end in the catch,
					// which posts ERROR and its network error toast.
					JSONObject jsonObject = new JSONObject(json);
					final String result = jsonObject.getString("result");
					// Toasts must run on the UI thread, so the result is passed back through
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only "ok" shows the success toast; any other value is shown to the
							// user as it was returned.
							if ("ok".equals(result)) {
								Toast.makeText(Recommend.this, "恭喜您，推荐成功", Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(Recommend.this, result, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					// Posts to mHandler so the error toast runs on the main thread.
					mHandler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}).start();
	}

	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.show_more:
				// Toggles between the two states; any other mState value leaves the click with no
				// effect.
				if (mState == SPREAD_STATE) {
					tvContent
							.setMaxLines(Recommend.VIDEO_CONTENT_DESC_MAX_LINE);
					tvContent.requestLayout();

					mImageShrinkUp.setVisibility(View.GONE);
					mImageSpread.setVisibility(View.VISIBLE);
					text2.setVisibility(View.GONE);
					llWay.setVisibility(View.GONE);
					mState = SHRINK_UP_STATE;
					moreTxt.setText("更多");
					// In the collapsed state rel_more, lay_par and svAction each get height 0 and
					// weight 1, so they share the height equally.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
					params.setMargins(0, 0, 0, 0);
					rel_more.setLayoutParams(params);
					lay_par.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
					svAction.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

				} else if (mState == SHRINK_UP_STATE) {
					moreTxt.setText("");
					tvContent
							.setMaxLines(Integer.MAX_VALUE);
					tvContent.requestLayout();

					mImageShrinkUp.setVisibility(View.VISIBLE);
					llWay.setVisibility(View.VISIBLE);
					text2.setVisibility(View.VISIBLE);
					mImageSpread.setVisibility(View.GONE);
					mState = SPREAD_STATE;
					// The expanded weights are 2.2, 5.9 and 8, a total of 16.1, so svAction gets
					// about 8/16.1, roughly half of the height the three views share.
					rel_more.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 2.2f));
					lay_par.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 5.9f));
					svAction.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0, 8));

				}
				break;
			default:
				break;

			}
		}
	}
}
