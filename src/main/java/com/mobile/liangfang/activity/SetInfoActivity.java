/*
 * Runs the user's profile screen. onCreate starts two AsyncTasks that fetch the avatar and the
 * signature from the server, and each fills its view when it returns. Signature edits go through a
 * custom dialog to editSignTask. Avatar changes go from gallery or camera, to the crop activity,
 * to a saved JPEG, to an upload on SubmitThread; that thread posts IMAGE_SUCESS to mHandler, which
 * shows bitPhoto. progressDialog is shared by the signature edit, the upload and logout, and
 * fileName is fixed once per instance so the camera's output path matches the one read back in
 * onActivityResult.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetInfoActivity extends Activity {
	/**
	 * 101 and 105 are Message.what values for mHandler; 102 to 104 are request codes passed to
	 * startActivityForResult and matched in onActivityResult.
	 */
	private static final int IMAGE_ERROR = 101;
	private static final int IMAGE_CEAMER = 102;
	private static final int IMAGE_PIC = 103;
	private static final int IMAGE_CUT = 104;
	private static final int IMAGE_SUCESS = 105;
	/**
	 * ShowPickDialog relies on this order: index 0 opens the gallery and index 1 opens the camera.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	private Bitmap bitPhoto;
	/**
	 * Set once in onCreate and never changed, so the EXTRA_OUTPUT file given to the camera and the
	 * File rebuilt in onActivityResult name the same path.
	 */
	private String fileName;
	private LinearLayout layLeft, layRight1;
	private EditText editSign;
	private TextView title, name, sign;
	private Button exitLogin;
	private ImageView image;
	private SharePreferenceUtil mSpUtil;
	/**
	 * progress1 belongs to getSignTask and progress2 to getImage, so the two startup loads each
	 * dismiss only their own spinner; progressDialog is reused by editSignTask, the upload and
	 * logout.
	 */
	private ProgressDialog progressDialog, progress1, progress2;
	private PushApplication mApplication;
	// Names the camera's photo file, so no ':' (not allowed on FAT-formatted SD cards).
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyyMMdd HHmmss");
	/**
	 * Created in onCreate after initView, so the UI must be up before exitLogin or an upload can
	 * reach it.
	 */
	private Handler mHandler;
	private static String appDir = "SetMyPic";

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_info);
		mApplication = PushApplication.getInstance();
		mSpUtil = mApplication.getSpUtil();
		// With the pattern "yyyyMMdd HHmmss" the timestamp is eight date digits, a space and six
		// time digits, and getFileName then appends ".jpg".
		Date imageTime = new Date(System.currentTimeMillis());
		String timeStamp = formatter.format(imageTime);
		fileName = getFileName(timeStamp);
		// The tasks started here have onPostExecute run on the main thread, which cannot happen
		// before onCreate returns, so the views that initView looks up are assigned by the time
		// results arrive.
		initData();
		initView();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case IMAGE_ERROR:
					Toast.makeText(SetInfoActivity.this, "头像加载失败", Toast.LENGTH_SHORT).show();
					break;
				case IMAGE_SUCESS:
					// bitPhoto is the cropped bitmap that setPicToView stored before starting the
					// upload thread, so the avatar changes only after the server accepts it.
					image.setImageBitmap(bitPhoto);
					break;
				}

			}

		};

	}

	private void initView() {
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("个人信息");
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layRight1 = (LinearLayout) findViewById(R.id.layRight);
		// The right header slot is hidden but keeps its space, so the title stays where the layout
		// puts it.
		layRight1.setVisibility(View.INVISIBLE);
		layLeft.setOnClickListener(new MyClickListener());
		image = (ImageView) findViewById(R.id.image);
		name = (TextView) findViewById(R.id.name);
		sign = (TextView) findViewById(R.id.sign);
		editSign = (EditText) findViewById(R.id.editSign);
		sign.setOnClickListener(new MyClickListener());
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				picCustomDialog();
			}
		});
		exitLogin = (Button) findViewById(R.id.exitlogin);
		exitLogin.setOnClickListener(new MyClickListener());
		// TextUtils.isEmpty is true for both null and "", so the user name is shown whenever no
		// nickname is stored.
		if (!TextUtils.isEmpty(mSpUtil.getNick())) {
			name.setText(mSpUtil.getNick());

		} else {
			name.setText(mSpUtil.getUserName());
		}
	}

	private void initData() {
		getImage task = new getImage();
		task.execute();
		getSignTask task2 = new getSignTask();
		task2.execute();
	}

	@SuppressLint("DefaultLocale")
	private String getFileName(String fileName) {
		return String.format("%s.jpg", fileName);
	}

	/**
	 * One listener serves the back area, the signature label and the logout button, and picks its
	 * action by view id.
	 */
	private class MyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.layLeft:
				// finish() removes this screen from the stack, so Back from MsgFragActivity does
				// not return here.
				intent = new Intent(SetInfoActivity.this,
						MsgFragActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.sign:
				signCustomDialog();
				break;
			case R.id.exitlogin:
				exitLogin();
				break;
			}

		}
	}

	/**
	 * Inflates dial_sign into a standard AlertDialog; the confirm button only starts editSignTask
	 * when the text is non-empty, otherwise it shows a toast.
	 */
	public void showSignDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dial_sign,
				(ViewGroup) findViewById(R.id.dialog));
		final EditText setSign = (EditText) layout.findViewById(R.id.setSign);
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("请编辑个性签名");
		builer.setView(layout);

		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sign = setSign.getText().toString();
				if (TextUtils.isEmpty(sign)) {
					Toast.makeText(SetInfoActivity.this, "签名不能为空",Toast.LENGTH_SHORT).show();
				} else {
					editSignTask task = new editSignTask();
					task.execute(sign);
					dialog.dismiss();
				}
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

	/**
	 * Builds the signature editor from a custom layout placed into the dialog window, with plain
	 * Buttons instead of AlertDialog buttons, so an empty entry leaves the dialog open.
	 */
	private void signCustomDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialview, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("编辑个性签名");
		final EditText editSign = (EditText) layout
				.findViewById(R.id.groupName);
		editSign.setHint("请输入个性签名");
		editSign.setSingleLine(false);
		editSign.setMaxLines(2);
		Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
		AlertDialog.Builder builder = new AlertDialog.Builder(SetInfoActivity.this);
		final AlertDialog dialog = builder.create();
		// An AlertDialog with no focusable view in it blocks the soft keyboard; setting this
		// throwaway EditText lets the keyboard appear for the field in the custom layout.
		dialog.setView(new EditText(SetInfoActivity.this));
		dialog.show();
		Window dialWindow = dialog.getWindow();
		// The window's content can only be replaced after show(), because the dialog builds its
		// window there.
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = SetInfoActivity.this.getResources().getDisplayMetrics();
		// Sizes the dialog to 80% of the screen width; for example, on a 1080 px wide display
		// lp.width becomes 864.
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);
		bn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String signText = editSign.getText().toString();
				if (TextUtils.isEmpty(signText)) {
					Toast.makeText(SetInfoActivity.this, "个性签名不能为空",Toast.LENGTH_SHORT)
							.show();
				} else {
					editSignTask task = new editSignTask();
					task.execute(signText);
					dialog.dismiss();
				}
			}
		});
		bn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A list-style picker offering the same two choices as picCustomDialog, using the built-in
	 * dialog items instead of a custom layout.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						switch (which) {
						case 0:
							dialog.dismiss();
							intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent, IMAGE_PIC);
							break;
						case 1:
							dialog.dismiss();
							// The camera writes to the root of external storage, so it is only
							// launched when that storage is mounted; otherwise a toast explains
							// that an SD card is needed.
							String status = Environment
									.getExternalStorageState();
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment
												.getExternalStorageDirectory(),
												fileName)));
								startActivityForResult(intent, IMAGE_CEAMER);
							} else {
								Toast.makeText(SetInfoActivity.this,"拍照功能必须插入SD卡", Toast.LENGTH_LONG).show();
							}
							break;
						default:
							break;
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Custom-layout avatar picker: txt1 opens the gallery, txt2 starts the camera if external
	 * storage is mounted, and cancel just closes the dialog.
	 */
	private void picCustomDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialviewtxt, null);
		Button cancel = (Button) layout.findViewById(R.id.cancel);
		TextView txt1 = (TextView) layout.findViewById(R.id.txt1);
		TextView txt2 = (TextView) layout.findViewById(R.id.txt2);
		AlertDialog.Builder builder = new AlertDialog.Builder(SetInfoActivity.this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window dialWindow = dialog.getWindow();
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = SetInfoActivity.this.getResources().getDisplayMetrics();
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);
		txt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, IMAGE_PIC);
				dialog.dismiss();
			}
		});
		txt2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
									Environment.getExternalStorageDirectory(),
									fileName)));
					startActivityForResult(intent, IMAGE_CEAMER);
				} else {
					Toast.makeText(SetInfoActivity.this, "拍照功能必须插入SD卡",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled gallery pick, photo or crop simply returns to
		// the screen unchanged.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case IMAGE_CEAMER:
				// The returned intent is not read; the photo is loaded from the same path that was
				// given as EXTRA_OUTPUT.
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/" + fileName);
				startPhotoZoom(Uri.fromFile(temp));
				break;
			case IMAGE_PIC:
				// A gallery pick returns its image as a content Uri in data, which goes straight
				// to the cropper.
				Uri uri = data.getData();
				startPhotoZoom(uri);
				break;
			case IMAGE_CUT:
				// The crop result is guarded because its bitmap arrives only inside the intent's
				// extras.
				if (data != null) {
					setPicToView(data);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks the crop activity for a square (1:1) region scaled to 150x150. "return-data" makes the
	 * cropped bitmap come back under the "data" extra that setPicToView reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, IMAGE_CUT);
	}

	// 保存裁剪的图片
	File picFile;
	/**
	 * Posted by exitLogin with a 4000 ms delay; it closes the logout spinner, opens Login and
	 * finishes this screen.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();
			Intent intent = new Intent(SetInfoActivity.this, Login.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Saves the cropped bitmap to a file and starts SubmitThread to upload it; both bitPhoto and
	 * picFile must be set before the thread starts, because the thread reads picFile and the
	 * handler later shows bitPhoto.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			bitPhoto = photo;
			// mkdir creates only this one directory under the external storage root, which already
			// exists whenever storage is mounted.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/setImage");
			if (!file.exists()) {
				file.mkdir();
			}
			// Each crop reuses this one file, which is why no unique name is needed.
			picFile = new File(file, "pic.jsp");

			try {
				picFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(picFile);
				// JPEG at quality 60; FileOutputStream truncates any earlier content, so an
				// existing file is simply overwritten.
				photo.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				Log.d("===error==", "===读文件报错==");
				e.printStackTrace();
				Toast.makeText(SetInfoActivity.this, "提交图片失败", Toast.LENGTH_SHORT).show();
				// Returning here skips both the spinner and the upload, so a failed save leaves no
				// dialog open.
				return;
			}
			// Shown on the main thread before the upload starts; every path through
			// SubmitThread.run dismisses it.
			progressDialog = DialogUtil.queryProgrees(SetInfoActivity.this);
			SubmitThread mSubmitThread = new SubmitThread();
			mSubmitThread.start();

		}
	}

	/* 提交图片线程 */
	private class SubmitThread extends Thread {
		public SubmitThread() {
		}

		String mPic;

		@Override
		public void run() {
			String result = null;
			// No text fields are sent; the request carries only the image under the form field
			// named by imageFileParam.
			Map<String, String> map = new HashMap<String, String>();
			String imageFileParam = "pic";
			System.out.println("mPic------------222222222222222---" + mPic);
			try {
				result = HttpRequest.postRequestWithFile(
						"http://203.0.113.16/shlf.mobile/action/client/mobileUser/editPic",
						map, imageFileParam, picFile);
				System.out.println("result-------------222222222222222---"
						+ result);
				// Any response text containing "ok" or "pic" counts as success; the handler then
				// shows bitPhoto on the main thread.
				if (result.contains("ok")||result.contains("pic")) {
					System.out.println("result-------------ok---");
					if (progressDialog != null)
						progressDialog.dismiss();
					System.out.println("result-------------234324---" + result);
					mHandler.sendEmptyMessage(IMAGE_SUCESS);
				}
				if (result != null) {
					if (progressDialog != null)
						progressDialog.dismiss();
					System.out
							.println("result------------not-null---" + result);
				}
				if (result == null) {
					if (progressDialog != null)
						progressDialog.dismiss();
					System.out.println("result-------------null---");
					// A Toast needs a Looper thread, so failures on this worker thread are shown
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SetInfoActivity.this, "提交图片失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

			} catch (Exception e) {
				if (progressDialog != null)
					progressDialog.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SetInfoActivity.this, "提交图片失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
				System.out.println("result-------------exception---");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交签名 异步任务
	 */
	private class editSignTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the submitted text so that onPostExecute can put it on the label once the server
		 * accepts it.
		 */
		String signContent = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtil.queryProgrees(SetInfoActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			signContent = params[0];
			Map<String, String> map = new HashMap<String, String>();
			map.put("memo", signContent);
			String result = null;
			String url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/editMemo";

			String postRequest = null;
			try {
				postRequest = HttpRequest.postRequest(url, map);
				JSONObject jsonObj = new JSONObject(postRequest);
				// The response has a "result" field. Any case of "ok" is reduced to "ok";
				// otherwise the "message" field becomes the return value, which onPostExecute
				// shows as a toast.
				result = jsonObj.getString("result");
				if ("ok".equalsIgnoreCase(result)) {
					result = "ok";
				} else {
					result = jsonObj.getString("message");
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("==error==", "==提交签名== error");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SetInfoActivity.this, "提交签名失败",Toast.LENGTH_SHORT).show();
					}
				});
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("===reslut==", String.valueOf(result));
			// There are three outcomes: "ok" updates the label, any other non-null string is shown
			// as a toast, and null shows nothing here.
			if ("ok".equalsIgnoreCase(result)) {
				sign.setText(signContent);
			} else if (result != null) {
				Toast.makeText(SetInfoActivity.this, result, Toast.LENGTH_SHORT).show();
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

	/** 获取个性签名 */
	private class getSignTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress1 = DialogUtil.queryProgrees(SetInfoActivity.this);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			String result = null;
			url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/getMemo";
			String Request = null;
			try {
				Request = HttpRequest.getRequest(url);
				JSONObject jsonObject = new JSONObject(Request);
				// The signature itself is the "result" field of the getMemo response.
				result = jsonObject.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("==error==", "==获取签名== error");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SetInfoActivity.this, "获取签名失败", Toast.LENGTH_SHORT).show();
					}
				});
				if (progress1 != null)
					progress1.dismiss();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both an empty value and the literal text "null" count as no signature, so the label
			// keeps its layout text.
			if ((!TextUtils.isEmpty(result)) && (!result.equalsIgnoreCase("null"))) {
				sign.setText(result);
			} else {
				Log.d("==getSignTask", "==获取签名为空==");
			}
			if (progress1 != null)
				progress1.dismiss();
		}
	}

	/** 异步获取头像 */
	private class getImage extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress2 = DialogUtil.queryProgrees(SetInfoActivity.this);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap res = null;
			try {
				String url = "http://203.0.113.16/shlf.mobile/action/client/mobileUser/getPic";
				// Returns null if the fetch throws, so onPostExecute just logs and leaves the
				// layout's default image.
				res = HttpRequest.getHttpBitmap(url);
			} catch (Exception e) {
				Log.d("===getImage==", "==error==");
				if (progress2 != null) {
					progress2.dismiss();
					Log.d("==progress2==", "==关闭==");
				}
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The spinner is dismissed before the bitmap is set, so it closes even if
			// setImageBitmap throws.
			if (progress2 != null) {
				progress2.dismiss();
			}
			try {
				if (result != null) {
					image.setImageBitmap(result);
				} else {
					Log.d("=====SetImage===", "===result为  null");
				}
			} catch (Exception e) {
				Log.d("=====SetImage===", "===error====222");
				if (progress2 != null) {
					progress2.dismiss();
					Log.d("==progress2==", "==关闭==");
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs out of the account manager from CMIMHelper, clears the shared HttpRequest.isLogin flag
	 * and sets the first-login preference, then shows a spinner while runnable waits 4000 ms
	 * before opening Login.
	 */
	private void exitLogin() {
		CMIMHelper.getCmAccountManager().doLogOut();
		HttpRequest.isLogin=false;
		mSpUtil.setIsFirstLogin(true);
		progressDialog = DialogUtil.getProgress(SetInfoActivity.this, "正在退出当前账户");
		// The delay runs on mHandler's main-thread looper, so runnable can safely dismiss the
		// dialog and start Login.
		mHandler.postDelayed(runnable, 4000);
	}
}
