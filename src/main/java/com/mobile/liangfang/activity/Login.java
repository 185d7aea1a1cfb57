/*
 * Drives the sign-in screen, where a user logs in with a phone number and an SMS verification
 * code. Tapping getCode checks the number, starts a one-second countdown on the button and fetches
 * a code in RequestValidCode; SmsRecevier fills the code in from the matching incoming SMS.
 * attemptLogin validates the fields and posts MSG_LOGIN to mHandler, which runs UserLoginTask; an
 * "ok" reply posts XIAO_LOGIN, which logs in through CMIMHelper and then opens MsgFragActivity or
 * just finishes. mHandler is the shared channel that the background tasks use to report errors and
 * chain the steps, and mProgress is the one dialog that all of them dismiss.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.server.AlarmService;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.MyLog;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.T;

import gaf.mobile.util.crypto.SMS4;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登陆界面的Activity
 * 
 */
public class Login extends Activity {

	/**
	 * One countdown tick per second, for MAX_TIME ticks, so the code button stays locked for about
	 * 300 seconds.
	 */
	private static final int DELAY = 1000;
	private static final int MAX_TIME = 300;
	public final static int MSG_CHECK_NET = 1;
	public final static int MSG_CHECK_VERSION = 2;
	public final static int MSG_LOGIN = 3;// 判断消息确认登陆
	public final static int MSG_LOGIN_ERR = 4;// 登录失败的Message
	public final static int MSG_VERCODE_ERR = 5;
	public final static int XIAO_LOGIN = 7;
	public final static int XIAO_REGISTER = 6;

	/**
	 * Preloaded with the saved user name in initView, then overwritten with the field's text on
	 * every login attempt.
	 */
	private String mName;
	private String mPassword;
	/**
	 * The code read from the input field at login time, which is what UserLoginTask sends;
	 * VER_CODE only records what SmsRecevier extracted.
	 */
	private String verifyCode;
	private String VER_CODE ="";
	private boolean mRemember;
	/**
	 * When true, onPause starts AlarmService; onKeyDown clears it for Back or Home so that leaving
	 * the screen that way skips the service.
	 */
	private boolean needAlarm = true;

	private TextView title;
	private LinearLayout layLeft;
	private LinearLayout layRight;

	/**
	 * Non-null while a login request is in flight, which makes attemptLogin ignore further taps;
	 * onPostExecute and onCancelled clear it.
	 */
	private UserLoginTask mAuthTask = null;

	private CheckBox checkBox;
	private Button login;
	private Button registor;
	private EditText userName;
	private EditText password;
    private EditText checkCode;
    private Button getCode;
	ProgressDialog mProgress;
	Handler mHandler;
	SmsRecevier myReceiver;

	private PushApplication mApplication;
	private SharePreferenceUtil sPerferences;
	private UserDB mUserDB;
	private String type;
	private int varTime = MAX_TIME;
	/**
	 * Milliseconds after a code request before closeProgress hides the dialog, whether or not the
	 * SMS has arrived.
	 */
	private int closeProgressDelay = 5000;
	private long lastPressBack = 0;
    
	/**
	 * Re-posts itself every DELAY ms. Starting from 300, the button shows "剩余300秒" on the first
	 * tick and "剩余1秒" on the 300th; the 301st tick sees 0 and restores the button. Removing this
	 * callback from mHandler stops the countdown early.
	 */
	Runnable countDown = new Runnable() {
        public void run() {
            if (varTime > 0) {    //判断是否已经倒数到0
                String sr = "剩余" + varTime + "秒";
                getCode.setText(sr);   //倒数时的按钮显示，相当于一个标签
                getCode.setClickable(false);   //设置按钮不可点击
                varTime--;    //循环减1
                mHandler.postDelayed(this, DELAY);   //设置延时1000毫秒
                System.out.println("--------------" + varTime);
            } else {  //全部倒数完了
                setOriginalBnYz();   //调用一个初始化方法
            	if(mProgress != null){
    				mProgress.dismiss();
    			}
            }
        }
    };
    
    /**
     * Posted closeProgressDelay ms after a code request, so the dialog is hidden even when no SMS
     * fills the code in.
     */
    Runnable closeProgress = new Runnable() {
        public void run() {
          if(mProgress != null){
  			mProgress.dismiss();
  		   }
         checkCode.setEnabled(true);
        	 
        }
    };

	/** 加载界面 **/
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// initData must run before initView, because initView reads sPerferences, which initData
		// sets. mHandler is only created afterwards, which works because the click listeners use
		// it only when tapped.
		initData();
		initView();

		// Runs on the main thread, so background tasks send messages here to show toasts and to
		// start the next step.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOGIN:
					mAuthTask = new UserLoginTask();
					mAuthTask.execute((Void) null);
					break;
				case MSG_LOGIN_ERR:
					Toast.makeText(Login.this, "登陆失败，请重试",Toast.LENGTH_SHORT).show();
					break;
				case MSG_VERCODE_ERR:
					Toast.makeText(Login.this, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
					mHandler.removeCallbacks(countDown);
					setOriginalBnYz() ;
					break;
				// Reached only after UserLoginTask got "ok". It logs in to the chat account with
				// mName and the mPassword loaded from resources.
				case XIAO_LOGIN://LittleC登录
					CMIMHelper.getCmAccountManager().doLogin(mName,
							mPassword, new CMChatListener.OnCMListener() {

								@Override
								public void onSuccess() {
									if (mProgress != null) {
										mProgress.dismiss();
									}
									HttpRequest.isLogin = true;//表示已登录
									sPerferences.setIsFirstLogin(false);
									Log.d("===is first login==", "==login=="
											+ sPerferences.getIsFirstLogin());
									// A caller that passed type "recommend" just gets this screen
									// closed; otherwise the message screen opens with the user
									// name.
									if ("recommend".equals(type)) {
										finish();
									} else {
										Intent intent = new Intent(Login.this,MsgFragActivity.class);
										intent.putExtra("username", mName);
										startActivity(intent);
										finish();
									}
								}

								@Override
								public void onFailed(final String msg) {
									if (mProgress != null) {
										mProgress.dismiss();
									}
									Log.d("===is first login==", "==login=="
											+ sPerferences.getIsFirstLogin());
									// Posted to the UI thread so the toast works whichever thread
									// the listener calls back on.
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(Login.this, msg,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							});

					break;
				default:
					break;
				}
			}
		};

	}

	private void initView() {
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("登 录");

		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layRight = (LinearLayout) findViewById(R.id.layRight);
		layRight.setVisibility(View.INVISIBLE);
		layLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
                 finish();                    				
			}
		});
		/** 注册按钮 **/
		registor = (Button) findViewById(R.id.registor);
		/** CheckBox **/
		mRemember = sPerferences.getIsRem();// 记住上次是否点击过记住密码
		checkBox = (CheckBox) findViewById(R.id.check);
		checkBox.setChecked(mRemember);

		/** 用户名端 **/
		mName = sPerferences.getUserName();// 获取上次输入的用户名字符串
		if (mName != null) {
			Log.d("==========name==========", mName);
		}
		userName = (EditText) findViewById(R.id.username);
		userName.setText(mName);
        // 验证码
        checkCode = (EditText) findViewById(R.id.checkCode);
        getCode = (Button) findViewById(R.id.getCode);
        getCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The phone number comes from the user-name field, so the same field serves both
				// requests.
				String phoneNo = userName.getText().toString().trim();
				if(vevifyCodeValidate(phoneNo)){
					// Resetting varTime lets a new request restart a full 300-second countdown.
					varTime = MAX_TIME;
					getCode.setClickable(false);
					mHandler.postDelayed(countDown, DELAY);
					mProgress = DialogUtil.queryProgrees(Login.this);
					new RequestValidCode().execute(phoneNo);
					mHandler.postDelayed(closeProgress, closeProgressDelay);
	    			
				}

			}
		});
        
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		registor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Login.this, RegistorActivity.class);
				startActivity(intent);
			}
		});

	}
	
	//验证手机号码
    
	private boolean vevifyCodeValidate(String phoneno){
		 // Returns true only for a non-empty number that CommUtil.isMobileNO accepts; otherwise it
		 // shows the matching toast and returns false.
		 boolean flag = false;
		 if(TextUtils.isEmpty(phoneno)){
			 Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
		 }
		 else if(!TextUtils.isEmpty(phoneno) && !CommUtil.isMobileNO(phoneno)){
			 Toast.makeText(this, "请输入移动手机号码", Toast.LENGTH_SHORT).show();
		 }
		 else{
			 flag = true;
		 }
		 return flag;
	}

	private void initData() {
		mPassword = getResources().getString(R.string.password);

		mApplication = PushApplication.getInstance();
		sPerferences = mApplication.getSpUtil();
		mUserDB = mApplication.getUserDB();
		// Decides where a successful login goes in the XIAO_LOGIN success callback.
		type = getIntent().getStringExtra("type");// 跳转的activity类型时刻记住类型

	}


	//短信广播接收器，自动填入验证码
    public class SmsRecevier extends BroadcastReceiver{
		public SmsRecevier(){
			Log.v("TAG", "SmsRecevier create");
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// SMS_RECEIVED_ACTION 是系统定义的一个常量，对应是 "android.provider.Telephony.SMS_RECEIVED"
			if(intent.getAction().equals(ACTION)){
				// Reads the raw PDUs from the "pdus" extra and builds one SmsMessage per PDU
				// before checking the senders.
				Log.v("TAG", "SmsRecevier onReceive");
				// 通过"pdus"获取SmsMessage
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Object[] pdus = (Object[]) intent.getExtras().get("pdus");
					if (pdus != null && pdus.length > 0) {
						SmsMessage[] messages = new SmsMessage[pdus.length];
						for (int i = 0; i < pdus.length; i++) {
							byte[] pdu = (byte[]) pdus[i];
							messages[i] = SmsMessage.createFromPdu(pdu);
						}
						
						// 从 messages 余下的就是短信信息了
						for (SmsMessage message : messages) {
							// Only a message from the fixed sender with at least 7 characters is
							// used; for a 20-character body the code is the characters at indexes
							// 13 to 18.
							String content = message.getMessageBody();
							// 获取了短信内容
							
							String sender =message.getOriginatingAddress();
							// 获取了联系人号码
							if(sender.equals("10650000") && content.length() >= 7){
								// 验证码位于短信末尾（去掉最后一个字符后的6位）
								String verifyCode =content.substring(content.length() -7,content.length() -1);
							    VER_CODE = verifyCode;
							    checkCode.setText(verifyCode);
							    Log.i("===Code==", "verify code received");
							    
							    if(mProgress != null){
									mProgress.dismiss();
								}
							    // Stops this SMS from reaching lower-priority receivers; this
							    // works because SMS_RECEIVED is delivered as an ordered broadcast.
							    abortBroadcast();
							    Toast.makeText(context, "获取验证码成功", Toast.LENGTH_SHORT).show();

								Log.e("TAG", "此号码为"+ sender + "号码");
							}
							
						}
					}
				}
			}	
		}	
    }

	@Override
	protected void onStart() {
		super.onStart();
		
		// 注册短信到达类，以及它的优先级
		myReceiver = new SmsRecevier();
		// The receiver is registered in onStart and unregistered in onStop, so codes are only
		// caught while the screen is visible. Priority 1000 puts it ahead of most other receivers.
		IntentFilter intFilt =new IntentFilter();
		intFilt.addAction(ACTION);// 把短信到达广播 ACTION，添加到过滤器
		// 优先级加最高
		intFilt.setPriority(1000);
		// 注册广播接收类
		registerReceiver(myReceiver, intFilt);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 反注册
		if(myReceiver!=null){
			unregisterReceiver(myReceiver);
		}
	}
	
	private static final String ACTION="android.provider.Telephony.SMS_RECEIVED";


	@Override
	protected void onPause() {
		// Runs for every pause except one caused by Back or Home, which clear needAlarm first.
		if (needAlarm) {
			MyLog.e("Login", "onPause");
			Intent intent = new Intent(this,AlarmService.class);
			startService(intent);
		}
		super.onPause();
	}
	
	 /** 按下返回键或Home键 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down event counts; auto-repeat events leave needAlarm alone.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& event.getRepeatCount() == 0) {
			needAlarm = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the encrypted phone number and the typed code, and returns "ok", the server's message,
	 * or "" if the request or parsing threw.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = DialogUtil.queryProgrees(Login.this);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String mes = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				// The number is encrypted with SMS4 before sending, while the verification code is
				// sent as typed.
				map.put("phoneNo", SMS4.encrypt(mName));
				map.put("verifyCode", verifyCode);
				String url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/login";
				String postRequest = HttpRequest.postRequest(url, map);
				JSONObject jsonObj = new JSONObject(postRequest);
				String result = jsonObj.getString("result");

				// On success, the "message" field holds the nickname, which is stored for later
				// screens.
				if ("ok".equalsIgnoreCase(result)) {// 判断返回结果为ok
					mes = "ok";
					String nick = jsonObj.getString("message");
					sPerferences.setNick(nick);
				} else {
					mes = jsonObj.getString("message");
					Log.d("===res=1===", mes);
					// A rejection shows the generic toast here, and onPostExecute also shows the
					// server's text.
					mHandler.sendEmptyMessage(MSG_LOGIN_ERR);// 发送消息
				}
			} catch (Exception e) {
				if(mProgress != null){
					mProgress.dismiss();
				}
				// 处理错误为“日志”信息
				Log.d("===res=2===", mes);
				mHandler.sendEmptyMessage(MSG_LOGIN_ERR);// 发送消息
				e.printStackTrace();
			}
			// An exception leaves mes as "", which onPostExecute reports as an empty result.
			return mes;

		}

		@Override
		protected void onPostExecute(final String result) {

			// Cleared first so a later tap on login can start a new attempt.
			mAuthTask = null;
			if ("ok".equalsIgnoreCase(result)) {
				// 标记是否记住密码
				sPerferences.setIsRem(mRemember);
				// 记录用户名
				sPerferences.setUserName(mName);
				// Preferences are saved before the chat login runs. The countdown is stopped,
				// leaving the code button as it was at that moment.
				mHandler.sendEmptyMessage(XIAO_LOGIN);
				mHandler.removeCallbacks(countDown);
			} else {
				if (!"".equals(result)) {
					if(mProgress != null){
						mProgress.dismiss();
					}
					Toast.makeText(Login.this, result, Toast.LENGTH_SHORT).show();
				} else {
					if(mProgress != null){
						mProgress.dismiss();
					}
					Toast.makeText(Login.this, "返回结果为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			mProgress.dismiss();
		}
	}

	public void attemptLogin() {
		// Ignores repeat taps while a login task exists.
		if (mAuthTask != null) {
			return;
		}

		if (!CommUtil.isNetConnected(this)) {
			T.showLong(this, R.string.net_error_tip);
		} else {
			// Reset errors.
			userName.setError(null);
			// Store values at the time of the login attempt.

			mName = userName.getText().toString();
			verifyCode = checkCode.getText().toString();
			boolean cancel = false;
			View focusView = null;

			if (TextUtils.isEmpty(mName)) {
				userName.setError(getString(R.string.error_field_required));
				focusView = userName;
				cancel = true;
			}

			// Both fields are checked so both show errors; when both are empty, focus goes to the
			// code field because it is checked last.
			if (TextUtils.isEmpty(verifyCode)) {
				checkCode.setError(getString(R.string.error_field_required));
				focusView = checkCode;
				cancel = true;
			}

			if (cancel) {
				focusView.requestFocus();
			} else {
				// Login goes through mHandler, which creates the task on the main thread.
				mHandler.sendEmptyMessage(MSG_LOGIN);
			}
		}
	}
	
	
	/**
	 * Puts the code button back to its idle label and makes it clickable again; called when the
	 * countdown ends or a code request fails.
	 */
	public void setOriginalBnYz(){
    	getCode.setText("获取验证码");
    	getCode.setClickable(true);
    }

	@Override
	protected void onDestroy() {
		// Stops the countdown so it no longer posts to a destroyed screen.
		mHandler.removeCallbacks(countDown);
		super.onDestroy();
	}

   /**
    * Requests a code for the given number by GET and returns "ok", "error", or "" if the request
    * threw.
    */
   private class RequestValidCode extends AsyncTask<String, Void, String>{

	@Override
	protected String doInBackground(String... phone) {
		String mes ="";
		String phoneNo = phone[0];
		String url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/sendVerifyCode?phoneNo="+phoneNo;
		try {
			String res = HttpRequest.getRequest(url);
			JSONObject jsonObj = new JSONObject(res);
			String result = jsonObj.getString("result");
			if("ok".equals(result)){
				mes = "ok";
			}else{
				mes = "error";
				Log.i("==获取验证码==", "获取验证码失败");
			}
		} catch (Exception e) {
			// On an exception the handler shows its own toast and resets the button, and
			// onPostExecute does the same for the "" result.
			Message message = new Message();
			message.what = MSG_VERCODE_ERR;
			mHandler.sendMessage(message);
			e.printStackTrace();
		}
		return mes;
	}
	   
	@Override
	protected void onPostExecute(String result) {
		// Any result other than "ok" stops the countdown so the user can request a new code.
		if("ok".equals(result)){
			Log.i("==Login===", "===验证码已发送===");
		}else{
			Toast.makeText(Login.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
			Log.i("==get===", "===验证码获取失败===");
		    mHandler.removeCallbacks(countDown);
		    setOriginalBnYz();
		}
	 }
   }
}
