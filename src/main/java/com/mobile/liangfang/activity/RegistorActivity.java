/*
 * Runs the sign-up screen: a phone number, a verification code, a nickname and a sex choice are
 * collected and posted to the server. Requesting a code starts a background GET, a one-second
 * countdown on the code button driven by mHandler, and a timer that closes the progress dialog.
 * While the screen is started, an SMS receiver can fill the code field automatically and stop the
 * countdown dialog. Registration runs checkRegistor's field checks first and only then starts
 * RegistorTask, which reports the server's answer as a toast.
 */
package com.mobile.liangfang.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.T;

import gaf.mobile.util.crypto.SMS4;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * 注册界面
 *
 */
public class RegistorActivity extends Activity {
    /**
     * what codes handled by mHandler so background tasks can show their error toasts on the UI
     * thread.
     */
    public static final int MSG_REGISTER_ERR = 4;
    public static final int MSG_VERCODE_ERR = 5;
	private static final int DELAY = 1000;
	/**
	 * Number of countdown ticks, each DELAY ms apart, so one request locks the code button for
	 * about 300 seconds.
	 */
	private static final int MAX_TIME = 300;
	private String sex;
	private TextView title;
	private LinearLayout layLeft, layRight1;
	private EditText phone, name, checkCode;
    private Button registor,getCode;
	private String phoneNo, nick, verifyCode;
	private RadioGroup radioGroup;
	private RadioButton radioBn1, radioBn2;
	private ProgressDialog mProgress;
	/**
	 * varTime is the remaining tick count shared by the click handler, countDown and onStart;
	 * closeProgressDelay is how many milliseconds after a code request closeProgress runs.
	 */
	private int varTime = MAX_TIME, closeProgressDelay = 5000;
	/**
	 * Last code taken from an incoming SMS; the form reads the field text, not this value.
	 */
	private String VER_CODE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registor);

		initView();
	}

    /**
     * Created on the main thread, so handleMessage and every Runnable posted here (countDown,
     * closeProgress) run on the UI thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_REGISTER_ERR:
                    Toast.makeText(RegistorActivity.this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_VERCODE_ERR:
                    Toast.makeText(RegistorActivity.this, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };


	private void initView() {
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("注 册");
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layRight1 = (LinearLayout) findViewById(R.id.layRight);
		layRight1.setVisibility(View.INVISIBLE);

		phone = (EditText) findViewById(R.id.phone);
		name = (EditText) findViewById(R.id.name);
		radioGroup = (RadioGroup) findViewById(R.id.lay_radioGroup);
		radioBn1 = (RadioButton) findViewById(R.id.radio_male);
		radioBn2 = (RadioButton) findViewById(R.id.radio_female);
		registor = (Button) findViewById(R.id.registor);


		layLeft.setOnClickListener(new MyClickListener());
		registor.setOnClickListener(new MyClickListener());

        checkCode = (EditText) findViewById(R.id.checkCode);
        getCode = (Button) findViewById(R.id.getCode);
        getCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneno = phone.getText().toString().trim();
                if (vevifyCodeValidate(phoneno)) {
                    // Reset before scheduling so each new request restarts the countdown at the
                    // full MAX_TIME instead of a leftover value.
                    varTime = MAX_TIME;
                    getCode.setClickable(false);
                    mHandler.postDelayed(countDown, DELAY);
                    mProgress = DialogUtil.queryProgrees(RegistorActivity.this);
                    new RequestValidCode()
                            .execute(phoneno);
                    // Closes the dialog and enables the code field after closeProgressDelay ms,
                    // whether or not the request has finished.
                    mHandler.postDelayed(closeProgress, closeProgressDelay);
                }
            }
        });

		// 设置按钮监听器
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == radioBn1.getId()) {
					Log.d("==sex==", "==选择了先生");
					sex = "01";// 男性
				} else if (checkedId == radioBn2.getId()) {
					Log.d("==sex==", "==选择了女士");
					sex = "02";// 女性
				}
			}
		});
	}

	Runnable countDown = new Runnable() {

		@Override
		public void run() {
			// Each tick shows the current count and then decrements: the label goes 300 down to 1,
			// and the tick after "剩余1秒" finds 0, restores the button and closes any dialog.
			if (varTime > 0) {
				String var = "剩余" + varTime + "秒";
				getCode.setText(var);
				getCode.setClickable(false);
				varTime--;
				mHandler.postDelayed(this, DELAY);
				System.out.println("--------------" + varTime);
			} else {
				setOriginalBnYz();
				if (mProgress != null) {
					mProgress.dismiss();
				}
			}
		}
	};

    /**
     * Validates the form and, only if every check passes, starts RegistorTask; with no network it
     * shows a tip and checks nothing.
     */
    private void checkRegistor() {
        if (!CommUtil.isNetConnected(this)) {
            T.showLong(this, R.string.net_error_tip);
            return;
        }else{
            // Reset errors.
            phone.setError(null);
            name.setError(null);

            // Store values at the time of the registration attempt.
            phoneNo = phone.getText().toString();
            nick = name.getText().toString();
            verifyCode = checkCode.getText().toString();
            boolean cancel = false;
            View focusView = null;

            // Checks run phone, code, nickname in that order and each failure overwrites
            // focusView, so focus lands on the last failing field; the empty and format checks on
            // the phone exclude each other.
            if (TextUtils.isEmpty(phoneNo)) {
                phone.setError(getString(R.string.error_field_required));
                focusView = phone;
                cancel = true;
            }
            if (!TextUtils.isEmpty(phoneNo) && !CommUtil.isMobileNO(phoneNo)) {
                phone.setError(getString(R.string.error_moblie_phone));
                focusView = phone;
                cancel = true;
            }

            if (TextUtils.isEmpty(verifyCode)) {
                checkCode.setError(getString(R.string.error_field_required));
                focusView = checkCode;
                cancel = true;
            }
            if (TextUtils.isEmpty(nick)) {
                name.setError(getString(R.string.error_field_required));
                focusView = name;
                cancel = true;
            }
            // Sex has no input field, so a missing choice cancels with a toast but moves no focus.
            if (TextUtils.isEmpty(sex)) {
                Toast.makeText(RegistorActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
                cancel = true;
            }
            if (cancel) {
                // There was an error; don't attempt registration and focus the
                // form field with an error, if any.
                if (focusView != null) {
                    focusView.requestFocus();
                }
            } else {
                RegistorTask mRegistor = new RegistorTask();
                mRegistor.execute();
            }
        }

    }


	/**
	 * Posts the stored form values in the background and shows the server's reply; the fields must
	 * be filled by checkRegistor before execute.
	 */
	private class RegistorTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            mProgress = DialogUtil.getProgress(RegistorActivity.this, "提交数据中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			String res = null;
			Map<String, String> map = new HashMap<String, String>();
			// Only the phone number goes through SMS4.encrypt; the code, nickname and sex are sent
			// as typed, and memo is always empty.
			map.put("phoneNo", SMS4.encrypt(phoneNo));
			map.put("verifyCode", verifyCode);
			map.put("name", nick);
			map.put("sex", sex);
			map.put("memo", "");
			String url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/add";
			try {
				String resget = HttpRequest.postRequest(url, map);
				Log.d("===res=VVVV===", "========" + resget);
				JSONObject jsonObj = new JSONObject(resget);

				// Any exception, including a reply that is not JSON or lacks "result", leaves res
				// null.
				res = jsonObj.getString("result");
			} catch (Exception e) {
				e.printStackTrace();

				Log.d("===Error===", "====注册报错了");
                mProgress.dismiss();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-empty "result" is shown verbatim as the toast text, so the server decides the
			// success or error wording; null or empty shows a generic failure.
			if (result != null && !TextUtils.isEmpty(result)) {
				Log.d("==res==", "==" + result);
				Toast.makeText(RegistorActivity.this, result,Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(RegistorActivity.this, "注册失败"
						, Toast.LENGTH_LONG).show();
			}
			mProgress.dismiss();
		}

	}

	/**
	 * Restores the code button's label and lets it be pressed again; used when the countdown
	 * reaches zero or the request fails.
	 */
	public void setOriginalBnYz() {
		getCode.setText("获取验证码");
		getCode.setClickable(true);
	}

	/**
	 * Returns true only for a non-empty number accepted by CommUtil.isMobileNO, toasting the
	 * reason otherwise.
	 */
	private boolean vevifyCodeValidate(String phoneno) {
		boolean validate = false;
		if (TextUtils.isEmpty(phoneno)) {
			Toast.makeText(RegistorActivity.this, "手机号码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(phoneno)
				&& !CommUtil.isMobileNO(phoneno)) {
			Toast.makeText(RegistorActivity.this, "请输入移动手机号码",
					Toast.LENGTH_SHORT).show();
		} else {
			validate = true;
		}
		return validate;
	}

    /**
     * 请求验证码后延时关闭进度框并启用验证码输入框
     */
    Runnable closeProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            checkCode.setEnabled(true);
        }
    };

    /**
     * Asks the server to send a code to the given number; the countdown has already started, so
     * this task stops it on failure.
     */
    private class RequestValidCode extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays "" if anything throws; "ok" only when the reply's result is exactly "ok", any
            // other value becomes "error".
            String rec = "";
            String phoneno = params[0];
            String url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/sendVerifyCode?phoneNo=" + phoneno;
            try {
                String resget = HttpRequest.getRequest(url);
                JSONObject jsonObj = new JSONObject(resget);

                String result = jsonObj.getString("result");
                if ("ok".equals(result)) {
                    rec = "ok";
                } else {
                    rec = "error";
                    Log.i("==获取验证码==", "获取验证码失败");
                }
            } catch (Exception e) {
                // Also sends MSG_VERCODE_ERR; since onPostExecute then sees "" and toasts too, an
                // exception gives two failure toasts.
                Message message = new Message();
                message.what = MSG_VERCODE_ERR;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
            return rec;
        }

        @Override
        protected void onPostExecute(String result) {
            if ("ok".equals(result)) {
                Log.i("==Login===", "===验证码已发送===");
            } else {
                Toast.makeText(RegistorActivity.this, "验证码获取失败",
                        Toast.LENGTH_SHORT).show();
                Log.i("==get===", "===验证码获取失败===");
                // Cancels pending ticks and restores the button so the user can ask for a new code
                // at once.
                mHandler.removeCallbacks(countDown);
                setOriginalBnYz();
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is registered on every start and unregistered in onStop, so codes are
		// captured only while the screen is visible.
		myReceiver = new SmsRecevier();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// 设置优先级，防止优先级更低的BraodcastReceiver拦截消息
		filter.setPriority(1000);
		registerReceiver(myReceiver, filter);
		// 倒计时在onStop中停止，回到界面时继续
		if (!getCode.isClickable()) {
			mHandler.postDelayed(countDown, DELAY);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// 注销广播
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
        // Pending ticks are dropped here; varTime is kept, so onStart resumes from the same count.
        mHandler.removeCallbacks(countDown);
	}
    @Override
    protected void onDestroy(){
		mHandler.removeCallbacks(countDown);
        super.onDestroy();
    }

	/**
	 * Back area closes the screen; the register button runs checkRegistor.
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.layLeft:
				finish();
				break;
            case R.id.registor:
				checkRegistor();
				break;

			default:
				break;
			}
		}

	}

	// 接受string短信的IntentFilter Action
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	SmsRecevier myReceiver;

	/**
	 * Reads incoming SMS while registered and copies a code from the expected sender into the code
	 * field.
	 */
	public class SmsRecevier extends BroadcastReceiver {

		public SmsRecevier() {
			Log.v("TAG", "SmsRecevier create");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION)) {
				Log.v("TAG", "SmsRecevier onReceive");
				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return;
				}
				// The "pdus" extra holds one raw byte array per message part, each turned into an
				// SmsMessage.
				Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
				if (pduArray == null || pduArray.length <= 0) {
					return;
				}
				SmsMessage[] messages = new SmsMessage[pduArray.length];
				for (int i = 0; i < pduArray.length; i++) {
					byte[] pdu = (byte[]) pduArray[i];
					messages[i] = SmsMessage.createFromPdu(pdu);
				}

				for (SmsMessage message : messages) {
					String content = message.getMessageBody();// 短信主要内容
					String number = message.getOriginatingAddress();// 短信发送方电话

					// Accepts only bodies of at least 7 characters from a fixed sender; the code
					// is the six characters before the last one, e.g. a 20-character body gives
					// substring(13, 19).
					if (number.equals("10658203") && content.length() >= 7) {

						String var = content.substring(content.length() - 7,
								content.length() - 1);
						VER_CODE = var;
						checkCode.setText(var);
						Log.i("===Code==", VER_CODE);

						if (mProgress != null) {
							mProgress.dismiss();
						}
						// Stops this ordered broadcast from reaching receivers of lower priority;
						// the priority 1000 set in onStart places this receiver ahead of them.
						abortBroadcast();
						Toast.makeText(context, "获取验证码成功", Toast.LENGTH_SHORT)
								.show();
						Log.e("TAG", "此号码为" + number + "号码");
					}
				}
			}
		}

	}

}
