/*
 * Drives the app's home screen: it shows the weather for a chosen city, floats a promotional icon
 * across the screen and routes each tile to chat, a web view, a member check or an emergency call.
 * Work runs through a single main-thread Handler. AsyncTasks and click listeners post message
 * codes to it, and it updates views or starts activities in reply. The weather flow goes
 * GET_WEATHER, then GetWeather, then parseWeatherByJson, then SET_WEATHER. The 6995 flow goes
 * through a phone prompt, getParam_6995, CheckIsMeb_6995 and LOGIN_6995, and shares the msisdn
 * field between those steps. A Timer ticks START_MOVE every 250 ms to drive the floating icon;
 * onStop tears it down and onRestart builds a new one.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MD5;
import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.entity.FutureWeather;
import com.mobile.liangfang.entity.Weather;
import com.mobile.liangfang.loadwebimage.ImageLoader;
import com.mobile.liangfang.server.MsgService;
import com.mobile.liangfang.util.CommUtil;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.DownLoadManager;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.MyLog;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.ThreeDES;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ActivityMain extends Activity {
	private TextView city;
	private TextView temp;
	private TextView des_weather;
	private TextView date;
	private ImageView sy_chat;
	private ImageView sy_action;
	private ImageView sy_call;
	private ImageView sy_qunzu;
	private ImageView sy_ny;
	private ImageView sy_moblie;
	private ImageView sy_yl;
	private PushApplication mApplication;
	private SharePreferenceUtil sPerferences;

	/**
	 * Message codes for mHandler; only their distinctness matters, since each is matched in the
	 * switch in handleMessage.
	 */
	private static final int ERROR = 101;
	private static final int GET_CITY = 102;
	private static final int GET_WEATHER = 103;
	private static final int SET_WEATHER = 104;
	private static final int MSG_LOGIN_ERR = 105;
	private static final int XIAO_LOGIN = 106;
	private static final int BUTTON_MOVE = 107;

	private static final int CHECK_6995 = 201;
	private static final int CHECK_ERROR = 108;
	private static final int LOGIN_6995 = 109;
	
	private static final int START_MOVE = 202;
	private static final int STOP_MOVE = 203;

	/**
	 * Progress dialog for the weather request and chat login; mPro below is a separate one used
	 * only by the 6995 member check.
	 */
	private ProgressDialog mProgress;
	private String passWord;
	private ImageLoader imageLoader;
	private ImageView imageWeather;

	private String[] cities;

	/**
	 * Phone number being checked. It is written by the prompt dialog, the CHECK_6995 message and
	 * the sy_qunzu click, then read by getParam_6995 and LOGIN_6995, so it must be set before
	 * either runs.
	 */
	private String msisdn;
	private String pwd;
	private String mutualkeypwd;
	private ProgressDialog mPro;
	private String sign = "jl";
	/** 虚拟动画的按钮 */
	ImageView floatMove;
	/**
	 * Screen metrics filled in onCreate; the width bounds both the ButtonMove widths and the
	 * floating icon's horizontal travel.
	 */
	private DisplayMetrics dm;
	int ButtonMove_height;
	
	/**
	 * Current animator for the floating icon, replaced on every tick; onStop and the float_id
	 * click stop it through this reference.
	 */
	private AnimatorSet set;
	private Timer timer;
	/**
	 * Start point of the next translation. Each tick animates from cur to next and then copies
	 * next into cur, so consecutive 250 ms animations join end to end.
	 */
	private float curX = 0f;
	private float curY = -20f;
	float nextX = 0f;
	float nextY = -20f;

	

	private Rect frame;
	WindowManager.LayoutParams wmParams;
	WindowManager mWindowManager;
	LinearLayout mFloatLayout;
	Button mFloatView;
	/** 网络、登陆、跟ui相关的handler */
	private Handler mHandler = new Handler() {
		// Runs on the main thread, so every case may touch views, show toasts or start activities.
		// Background code reaches the UI only by posting one of the codes above.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case ERROR:
				Toast.makeText(ActivityMain.this, "获取数据失败！", Toast.LENGTH_LONG)
						.show();
				break;
			// ========ui 部分==============
			case SET_WEATHER:
				// The weather dialog is dismissed here and not in onPostExecute, so it stays up
				// until the result is shown.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				Weather weather = (Weather) (msg.obj);
				Log.d("===weatherImgUrl==", "===" + weather.getImgurl()
						+ "");
				// The icon is loaded only for these four extensions; any other URL leaves the
				// previous image in place.
				if (weather.getImgurl().endsWith(".jpg")
						|| weather.getImgurl().endsWith(".png")
						|| weather.getImgurl().endsWith(".gif")
						|| weather.getImgurl().endsWith(".bmp")) {
					imageLoader.DisplayImage(weather.getImgurl(),
							imageWeather);
				}
				city.setText(weather.getCityname());
				String wenDu = weather.getLowwen() + " ~ "
						+ weather.getHighwen() + "℃";
				temp.setText(wenDu);
				des_weather.setText(weather.getDaytonight());
				// T_DATE is split on dashes and the second and third parts are shown as month and
				// day, so a value with fewer than three parts throws here. The weekday label is
				// the last three characters of T_WEEKDAY.
				String[] day = weather.getTweekday().split("-");
				String weekDay = weather.getWeekday();
				String week = weekDay.substring(weekDay.length() - 3);
				String ss = day[1] + " 月 " + day[2] + " 日" + "  " + "  " + week;
				date.setText(ss);

				break;
			case GET_WEATHER:
				GetWeather getWeather = new GetWeather();
				getWeather.execute(defaultCity);
				break;
			// 小胖云登录
			case XIAO_LOGIN:
				// Logs into the chat service with the stored user name and the password read from
				// resources. The callbacks dismiss mProgress themselves, on success or failure.
				CMIMHelper.getCmAccountManager().doLogin(
						sPerferences.getUserName(), passWord,
						new CMChatListener.OnCMListener() {
							@Override
							public void onSuccess() {
								if (mProgress != null) {
									mProgress.dismiss();
								}
								// Marking the login global and clearing the first-login flag lets
								// a later sy_chat click open the message screen directly instead
								// of routing to Login.
								HttpRequest.isLogin = true;
								sPerferences.setIsFirstLogin(false);
								Intent intent = new Intent(ActivityMain.this,
										MsgFragActivity.class);
								intent.putExtra("username",
										sPerferences.getUserName());
								startActivity(intent);

							}

							@Override
							public void onFailed(String des) {
								if (mProgress != null) {
									mProgress.dismiss();
								}
								Toast.makeText(ActivityMain.this, des,
										Toast.LENGTH_LONG).show();
							}
						});
				break;
			case MSG_LOGIN_ERR:
				Toast.makeText(ActivityMain.this, "登陆失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;

			case BUTTON_MOVE:

				// arg1 carries the width in pixels; both tiles share the same width and the fixed
				// height taken from grid_item_call.
				sy_call.setLayoutParams(new LinearLayout.LayoutParams(msg.arg1,
						ButtonMove_height));
				sy_qunzu.setLayoutParams(new LinearLayout.LayoutParams(msg.arg1,
						ButtonMove_height));
				break;

			case CHECK_ERROR:
				Toast.makeText(ActivityMain.this, "天气加载失败", Toast.LENGTH_SHORT).show();
				break;
				
			// Entered from the phone prompt. The number in msg.obj replaces msisdn before
			// getParam_6995 reads it, then the member check starts in the background.
			case CHECK_6995:
				msisdn = (String) msg.obj;
				String checkParam = getParam_6995();
				CheckIsMeb_6995 checkIs_6995 = new CheckIsMeb_6995();
				checkIs_6995.execute(checkParam);
				break;

			// Status "1" from the check lands here with the server token. The forwarded query
			// holds msisdn, token and sign, 3DES-encrypted with the same key as the check request,
			// and is passed to Web6995 as the queryParams extra.
			case LOGIN_6995:
				String token_6995 = (String) msg.obj;
				String paramStr_6995 = "msisdn=" + msisdn + "&token="
						+ token_6995 + "&sign=" + sign;
				String queryParams_6995 = ThreeDES.encryptMode(
						mutualkeypwd.getBytes(), paramStr_6995);
				if (mPro != null) {
					mPro.dismiss();
				}
				Intent intent = new Intent();
				intent.putExtra("queryParams", queryParams_6995);
				intent.setClass(ActivityMain.this, Web6995.class);
				startActivity(intent);
				break;
			case START_MOVE:
				updateAnimation();
				break;
			default:
				break;
			}
		}
	};

	/** 逐步改变按钮宽度，先展开再略微回缩 */
	Runnable ButtonMove = new Runnable() {
		@Override
		public void run() {
			// Posts a widening sequence of widths, then a short shrink. For a 1080 px screen
			// loopCount is 360, so widths 1, 3, 5 … 359 are sent about 3 ms apart. The second loop
			// then sends 360, 358, 356, 354 and 352. Each width becomes a BUTTON_MOVE message
			// because views may only change on the main thread.
			int speed = 3;
			int speedPx = 2;
			int loopCount = dm.widthPixels / 3;
			int i = 1;
			while (i < loopCount) {
				Message message = Message.obtain();
				message.what = BUTTON_MOVE;
				message.arg1 = i;
				mHandler.sendMessage(message);
				i += speedPx;
				synchronized (this) {
					try {
						wait(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Second phase: i runs 0, 2, 4, 6, 8, stepping back from loopCount by up to 8 px.
			i = 0;
			while (i < 10) {
				Message message = Message.obtain();
				message.what = BUTTON_MOVE;
				message.arg1 = loopCount - i;
				mHandler.sendMessage(message);
				i += speedPx;
				synchronized (this) {
					try {
						wait(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		// Resource strings read once here: the chat password, the 6995 token secret and the 3DES
		// key. getParam_6995 and LOGIN_6995 depend on pwd and mutualkeypwd being set before any
		// click.
		passWord = getResources().getString(R.string.password);
		mApplication = PushApplication.getInstance();
		sPerferences = mApplication.getSpUtil();
		imageLoader = new ImageLoader(this);
		pwd = getResources().getString(R.string.pwd_6995);
		mutualkeypwd = getResources().getString(R.string.mutualkeypwd);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// getDimension returns pixels as a float, truncated here to the fixed tile height used by
		// BUTTON_MOVE.
		ButtonMove_height = (int) this.getResources().getDimension(R.dimen.grid_item_call);
		if (!mApplication.isNetworkConnected()) {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_LONG).show();
		}

		initView();// 初始化组件
		// The first weather load goes through the handler rather than a direct call, so it runs
		// after onCreate finishes.
		mHandler.sendEmptyMessage(GET_WEATHER);
		// 开启飘动
		startAnimation();
	}

	private void initView() {
		floatMove = (ImageView) findViewById(R.id.float_id);
		imageWeather = (ImageView) findViewById(R.id.image_weather);
		des_weather = (TextView) findViewById(R.id.des_weather);
		temp = (TextView) findViewById(R.id.temp);
		date = (TextView) findViewById(R.id.date);
		sy_chat = (ImageView) findViewById(R.id.sy_chat);
		sy_action = (ImageView) findViewById(R.id.sy_action);
		sy_call = (ImageView) findViewById(R.id.sy_call);
		sy_qunzu = (ImageView) findViewById(R.id.sy_qunzu);
		sy_ny = (ImageView) findViewById(R.id.sy_ny);
		sy_moblie = (ImageView) findViewById(R.id.sy_moblie);
		sy_yl = (ImageView) findViewById(R.id.sy_yl);
		city = (TextView) findViewById(R.id.city);
		// defaultCity is a field initializer, so it already holds the default city when initView
		// runs; later picks from the city dialog overwrite it.
		city.setText(defaultCity);
		frame = new Rect();
		// The visible frame's top is stored as the status bar height; before the window is laid
		// out this may still be 0.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		cities = getResources().getStringArray(R.array.cities);
		city.setOnClickListener(new MyClickListener());
		sy_call.setOnClickListener(new MyClickListener());
		sy_qunzu.setOnClickListener(new MyClickListener());
		sy_chat.setOnClickListener(new MyClickListener());
		sy_action.setOnClickListener(new MyClickListener());
		sy_ny.setOnClickListener(new MyClickListener());
		sy_moblie.setOnClickListener(new MyClickListener());
		sy_yl.setOnClickListener(new MyClickListener());
		floatMove.setOnClickListener(new MyClickListener());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (set != null) {
			set.cancel();
		}
		// Removing queued START_MOVE ticks as well keeps an already-posted tick from starting a
		// new animator after the activity stops.
		timer.cancel();
		mHandler.removeMessages(START_MOVE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A cancelled java.util.Timer cannot schedule again, so startAnimation builds a fresh one
		// on every restart.
		startAnimation();
	}

	private String defaultCity = "长春";

	/** 网络请求天气 */
	private class GetWeather extends AsyncTask<String, Void, String> {

		/**
		 * Shows the shared progress dialog on the main thread before the request; every exit path
		 * below either dismisses it or leaves that to SET_WEATHER.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = DialogUtil.queryProgrees(ActivityMain.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/weather";
			String cityname = params[0];
			String request = null;
			Map<String, String> map = new HashMap<String, String>();
			try {
				// The city name is URL-encoded as UTF-8 before it goes into the POST map. Any
				// exception leaves request null, so onPostExecute goes down its empty-result path.
				map.put("city_name", URLEncoder.encode(cityname, "utf-8"));
				request = HttpRequest.postRequest(url, map);
			} catch (Exception e) {
				mProgress.dismiss();
				Log.d("error", "报错了，获取数据失败");
				mHandler.sendEmptyMessage(ERROR);
				e.printStackTrace();
			}

			return request;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				Weather weather = null;
				if (!TextUtils.isEmpty(result)) {
					JSONObject obj = new JSONObject(result);
					// The response's "result" field is itself a JSON string, so it is parsed a
					// second time inside parseWeatherByJson.
					String res = obj.getString("result");
					weather = parseWeatherByJson(res);
				} else {
					Log.d("===result===", "查询的城市天气信息为空");
					if (mProgress != null) {
						mProgress.dismiss();
					}
				}
				// weather is null both for an empty response and for a non-"000" msgCode; in
				// either case only the dialog is dismissed and the view keeps its old values.
				if (weather != null) {
					Message msg = new Message();
					msg.what = SET_WEATHER;
					msg.obj = weather;
					mHandler.sendMessage(msg);
				} else {
					Log.d("===weather===", "查询的城市天气信息为空");
					if (mProgress != null) {
						mProgress.dismiss();
					}
				}
			} catch (JSONException e) {
				// A missing key or malformed JSON at either parsing level ends here and shows the
				// "天气加载失败" toast through CHECK_ERROR.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				Log.d("error", "天气报错了，获取数据失败");
				mHandler.sendEmptyMessage(CHECK_ERROR);
				e.printStackTrace();
			}
		}
	}

	/** 解析天气信息 */
	public Weather parseWeatherByJson(String jsonstr) throws JSONException {
		JSONObject jo = new JSONObject(jsonstr);
		// Only msgCode "000" yields a Weather; any other code is printed and null is returned.
		// Every key is read with getString, so one missing field throws JSONException to the
		// caller.
		if ("000".equals(jo.getString("msgCode"))) {
			Weather wt = new Weather();
			wt.setSd(jo.getString("SD"));
			wt.setPdriect(jo.getString("PDIRECT"));
			wt.setDaytonight(jo.getString("DAY_TO_NIGHT_TEMP"));
			wt.setLowwen(jo.getString("LOW_WEN"));
			wt.setInsertdate(jo.getString("INSERT_DATE"));
			wt.setHighwen(jo.getString("HIGH_WEN"));
			wt.setNowwen(jo.getString("NOW_WEN"));
			wt.setTweekday(jo.getString("T_DATE"));
			wt.setWeekday(jo.getString("T_WEEKDAY"));
			wt.setCityname(jo.getString("CITY_NAME"));
			wt.setImgurl(jo.getString("URL"));
			List<FutureWeather> list = new ArrayList<FutureWeather>();
			// FUTURE_LIST is read as a string and reparsed, so it works whether the server sends
			// an array or a string that holds one; an empty array gives an empty list.
			JSONArray ja = new JSONArray(jo.getString("FUTURE_LIST"));

			for (int i = 0; i < ja.length(); i++) {
				FutureWeather fw = new FutureWeather();
				fw.setWeekday(ja.getJSONObject(i).getString("WEEK"));
				fw.setImgurl(ja.getJSONObject(i).getString("SMALL_IMAGE"));
				fw.setCityname(ja.getJSONObject(i).getString("CITY_NAME"));
				fw.setHighwen(ja.getJSONObject(i).getString("HIGH_TEMPERATURE"));
				fw.setWeninfo(ja.getJSONObject(i).getString("WEATHINFO"));
				fw.setLowwen(ja.getJSONObject(i).getString("LOW_TEMPERATURE"));
				fw.setWind(ja.getJSONObject(i).getString("WIND"));
				list.add(fw);
			}
			wt.setList(list);
			return wt;
		} else {
			System.out.println(jo.getString("msgCode"));
			return null;
		}
	}

	/** 生成6995校验用的加密请求参数 */
	private String getParam_6995() {
		// The token is the upper-cased MD5 of pwd, msisdn and the millisecond timestamp joined in
		// that order. The timestamp is sent too, which lets the server rebuild the same token. The
		// whole query string is then 3DES-encrypted with mutualkeypwd.
		String timestamp = System.currentTimeMillis() + "";
		String token_low = MD5.Md5(pwd + msisdn + timestamp);
		String token = token_low.toUpperCase();
		String paramStr = "msisdn=" + msisdn + "&timestamp=" + timestamp
				+ "&token=" + token + "&sign=" + sign;
		return ThreeDES.encryptMode(mutualkeypwd.getBytes(),
				paramStr);
	}

	/**
	 * 6995判段是否有用户信息
	 */
	private class CheckIsMeb_6995 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPro = DialogUtil.queryProgrees(ActivityMain.this);
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the already-encrypted output of getParam_6995, posted as the single
			// field queryParams.
			String queryParams = params[0];
			String url = "http://203.0.113.38:8082/mutual_cms/external/checkMember.html";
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
			return request;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("===checkIs_6995", result == null ? "null" : "received");
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					// Status "1" stores the number, so the next sy_qunzu click skips the prompt,
					// and forwards the token to LOGIN_6995, which dismisses mPro. Statuses "0" and
					// "-1" dismiss mPro and toast the server message.
					if (status.equals("1")) {
						sPerferences.set6995PhoneNo(msisdn);
						String token = obj.getString("token");
						Message msg = new Message();
						msg.obj = token;
						msg.what = LOGIN_6995;
						mHandler.sendMessage(msg);
					} else if (status.equals("0")) {
						String message = obj.getString("message");
						if (mPro != null) {
							mPro.dismiss();
						}
						Toast.makeText(ActivityMain.this, message,
								Toast.LENGTH_SHORT).show();
					} else if (status.equals("-1")) {
						String message = obj.getString("message");
						if (mPro != null) {
							mPro.dismiss();
						}
						Toast.makeText(ActivityMain.this, "6995验证身份失败,"+message,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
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

	private void showDialog_6995PhoneNo() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflates the shared input-dialog layout and reuses it as a phone prompt by changing its
		// title and hint.
		View layout = inflater.inflate(R.layout.dialview,
				(ViewGroup) findViewById(R.id.dialog));
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("查看群组");
		final EditText groupName = (EditText) layout
				.findViewById(R.id.groupName);
		groupName.setHint("请输入手机号码");
		Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// 下面三行代码可以用来输入软键盘
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		Window dialWindow = dialog.getWindow();

		dialWindow.setContentView(layout);

		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = this.getResources().getDisplayMetrics();
		// The dialog is sized to 80 % of the screen width, 864 px on a 1080 px screen, after
		// show() so it applies to the created window.
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);

		bn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				String phoneNo = groupName.getText().toString();
				// Empty input and input that fails CommUtil.isMobileNO show the same toast and
				// keep the dialog open. Only a valid number closes it and posts CHECK_06995's
				// code, CHECK_6995.
				if (!TextUtils.isEmpty(phoneNo)) {
					if (CommUtil.isMobileNO(phoneNo)) {
						msisdn = phoneNo;
						Message msg = new Message();
						msg.what = CHECK_6995;
						msg.obj = phoneNo;
						mHandler.sendMessage(msg);
						dialog.dismiss();
					} else {
						Toast.makeText(ActivityMain.this, "请输入正确的移动手机号码",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivityMain.this, "请输入正确的移动手机号码",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		bn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so the thrown
	 * exception decides the result.
	 */
	private boolean appInstalledorNot(String packageName) {
	    PackageManager packageManager = getPackageManager();
	    boolean app_installed = false;
	    try {
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	} 
	 
	protected void showLoadDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("是否进行下载");
		builer.setMessage("下载一键呼救App");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
				
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
		
	}

	
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(false);//设置是否是不明确的状态
		pd.setCancelable(false);//设置是进度条是否可以按退回键取消。
		pd.setMessage("正在下载...");
		// The download is refused with a toast unless external storage is mounted; otherwise the
		// horizontal progress dialog is shown and the work moves to a plain thread.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "SD卡不可用", Toast.LENGTH_LONG)
					.show();
			return;
		} else {
			pd.show();
			new Thread() {

				@Override
				public void run() {
					try {
						String url=getResources().getString(R.string.download_6995);
						// DownLoadManager receives the dialog so it can report progress. After a
						// one-second pause the installer is launched. Any failure, including the
						// RuntimeException from installApk, reaches the catch below.
						File file = DownLoadManager.getFileFromServer(url, pd);
						sleep(1000);
						installApk(file);
						pd.dismiss();
					} catch (Exception e) {
						// Toast 必须在主线程中显示
						runOnUiThread(new Runnable() {
							// Toast is posted back to the UI thread because this code runs on the
							// download thread.
							@Override
							public void run() {
								pd.dismiss();
								Toast.makeText(getApplicationContext(), "下载app失败",
										Toast.LENGTH_LONG).show();
							}
						});
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	
	protected void installApk(File file) {
		try {
			Intent intent = new Intent();
			// 执行动作
			intent.setAction(Intent.ACTION_VIEW);
			// NEW_TASK is added because this may be called from the download thread. The
			// package-archive MIME type makes the system installer handle the file URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 执行的数据类型
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first BACK event counts, since repeats are ignored. A press more than 3000 ms
        // after the last recorded one just records the time and toasts. A second press within 3 s
        // finishes the activity and kills the process.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {  
            if (Calendar.getInstance().getTimeInMillis()- lastPressBack > 3000) {  
            	lastPressBack = Calendar.getInstance().getTimeInMillis();  
                Toast.makeText(this, "再次点击退出程序", Toast.LENGTH_LONG).show();  
            } else {  
                finish();  
                android.os.Process.killProcess(android.os.Process  
                        .myPid());  
            }  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
        return true;  
    }  
	
    private long lastPressBack = 0l;

	public void showDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("退出");
		builer.setMessage("确定要退出联防客户端吗？");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			// 虚拟的飘随移动按钮
			case R.id.float_id:
				// Stops the current floating animation before opening the web page; the timer
				// keeps ticking and starts a new animator on the next tick.
				if (set != null) {
					set.end();
				}
				Intent intentWeb = new Intent(ActivityMain.this, LifeWeb.class);
				intentWeb.putExtra("name", "双重有礼");
				intentWeb.putExtra("url",
						"http://203.0.113.16/shlf.mobile/pages/huodong/shuangchongyouli.html");
				startActivity(intentWeb);
				break;
			// 选择城市
			case R.id.city:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActivityMain.this);
				builder.setTitle("选择一个城市");
				// Choosing a city overwrites defaultCity and re-posts GET_WEATHER, so the new
				// request and the title both use the chosen name.
				builder.setItems(cities, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String chooseCity = cities[which];
						defaultCity = chooseCity;
						mHandler.sendEmptyMessage(GET_WEATHER);
					}
				});
				builder.show();
				break;
			// 发起聊天
			case R.id.sy_chat:
				// Three routes: already logged in opens chat directly, a first login opens the
				// Login screen, and otherwise MsgService is started to log in when the network is
				// up.
				if (HttpRequest.isLogin) {
					String userName = sPerferences.getUserName();
					intent.putExtra("username", userName);
					intent.setClass(ActivityMain.this, MsgFragActivity.class);
					startActivity(intent);
				} else {
					if (sPerferences.getIsFirstLogin()) {
						intent.setClass(ActivityMain.this, Login.class);
						startActivity(intent);
					} else {
						if (CommUtil.isNetConnected(ActivityMain.this)) {
							Toast.makeText(ActivityMain.this, "正在登陆中...",
									Toast.LENGTH_LONG).show();
							MyLog.e("ActivityMain", "进入群组聊天前 调用MsgService");
							Intent i = new Intent(ActivityMain.this,
									MsgService.class);
							startService(i);
						} else {
							Toast.makeText(ActivityMain.this, "网络不给力",
									2).show();
						}
					}
				}
				break;
			// 组织
			case R.id.sy_action:
				intent.setClass(ActivityMain.this, ActionActivity.class);
				startActivity(intent);
				break;
			// 现实群组
			case R.id.sy_qunzu:
				// A number saved by an earlier successful check skips the prompt and goes straight
				// to the encrypted member check; with none saved, the prompt collects one.
				msisdn = sPerferences.get6995PhoneNo();
				if(TextUtils.isEmpty(msisdn)){
					showDialog_6995PhoneNo();
				}else{
					String queryParams = getParam_6995();
					CheckIsMeb_6995 checkIs_6995 = new CheckIsMeb_6995();
					checkIs_6995.execute(queryParams);
				}
				break;

			case R.id.sy_call:
				callDialog();
				break;

			case R.id.sy_yl:
				intent.setClass(ActivityMain.this, LifeActivity.class);
				startActivity(intent);
				break;
			// 农业
			case R.id.sy_ny:
				intent.setClass(ActivityMain.this, ArgActivity.class);
				startActivity(intent);
				break;
			// 移动专区
			case R.id.sy_moblie:
				intent.setClass(ActivityMain.this, LifeWeb.class);
				intent.putExtra("name", "移动专区");
				intent.putExtra("url", "http://203.0.113.34/cmcc/home/index.jsp");
				startActivity(intent);
				break;
			default:
				break;
			}

		}
	}

	/************************************* 一键呼救dialog ****************************************/

	private void callDialog() {
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialviewtxt2,
				null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("一键呼救");
		TextView textContent = (TextView) layout.findViewById(R.id.txtContent);
		textContent.setText("请确认是否一键呼叫吗？");
		Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window dialWindow = dialog.getWindow();
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = this.getResources().getDisplayMetrics();
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);

		getResources().getString(R.string.phone_message);

		// Confirming places a direct call through ACTION_CALL to the number in the phone_num
		// resource, which needs the CALL_PHONE permission; cancelling only closes the dialog.
		bn1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				String number = getResources().getString(R.string.phone_num);
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + number));
				startActivity(intent);

			}
		});
		bn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();

			}
		});
	}
	
	//启动动画，定时器
	 private void startAnimation(){
			// Ticks start immediately and repeat every 250 ms, matching the animator duration in
			// updateAnimation. The TimerTask runs on the timer thread, so it only posts
			// START_MOVE.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(START_MOVE);
				}
			}, 0, 250);
		}
		//更新动画
		private void updateAnimation(){
			// Moves the icon 8 px right per tick and wraps to 0 once it passes widthPixels - 200.
			// On a 1080 px screen it steps 0, 8 … 880, 888 and then resets on the next tick. nextY
			// never changes, so the icon stays 20 px up.
			if(nextX >dm.widthPixels -200){
				curX = 0f;
				nextX =0f;
			}else{
				nextX +=8f;
			}
			ObjectAnimator objAnim1 = ObjectAnimator.ofFloat(floatMove, "translationX", curX,nextX).setDuration(250);
			ObjectAnimator objAnim2 = ObjectAnimator.ofFloat(floatMove, "translationY", curY,nextY).setDuration(250);
			// A new AnimatorSet is built on every tick and kept in set so onStop and the float_id
			// click can stop the one currently running.
			set = new AnimatorSet();
			set.playTogether(objAnim1, objAnim2);
			// Advancing cur after the animators are built makes the next tick start where this
			// animation ends.
			curX = nextX;
			curY = nextY;
			set.start();
		}
		
		private int statusBarHeight;// 如果存在状态条，取状态条的高度
		private float mTouchX;
		private float mTouchY;
		private float mStartX;
		private float mStartY;
		private float x;
		private float y;
		
}
