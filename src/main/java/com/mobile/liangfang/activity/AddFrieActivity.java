/*
 * Adds friends in two ways. Searching the server by user name returns contacts through a handler
 * message, and these fill the AddFrieAdapter list. Picking a phone contact runs a confirmation
 * dialog, then a contact picker with request code 1, then onActivityResult, which reads the name
 * and phone and opens cusContactDialog. That dialog skips people already in
 * MsgFragActivity.FriendsList. It then calls checkRegisterCMM and either sends a friend request
 * through CMIMHelper or an SMS invitation. The activity's own user name, read from the shared
 * preference helper, is built into both the request text and the SMS text.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.AddFrieAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFrieActivity extends Activity{
	
	private LinearLayout layLeft, layRight, laySearch, getContact;
	private TextView title;
	private EditText editText;
	private ListView listView;
	private AddFrieAdapter adapter;
	/**
	 * Message code for search results; it is separate from the literal request code 1 used for the
	 * contact picker.
	 */
	private static final int GET_CONTACT = 101;
	private ProgressDialog progress;
	/**
	 * Reset and written by the search callbacks in checkRegisterCMM, and returned by that method.
	 */
	private boolean res = false;
	private SharePreferenceUtil mSpUtil;
	private PushApplication mApplication;
	SmsManager sManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfriends);
		// Default SmsManager used to send invitations to contacts who are not registered.
		sManager= SmsManager.getDefault();
		mApplication= PushApplication.getInstance();
		mSpUtil= mApplication.getSpUtil();
		initView();
	}

	private void initView() {
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layLeft.setOnClickListener(new MyOnClickListener());
		layRight = (LinearLayout) findViewById(R.id.layRight);
		layRight.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("添加好友");
		
		editText = (EditText) findViewById(R.id.editor);
		laySearch  = (LinearLayout) findViewById(R.id.search);
		laySearch.setOnClickListener(new MyOnClickListener());
		getContact = (LinearLayout) findViewById(R.id.getcontact);
		getContact.setOnClickListener(new MyOnClickListener());
		listView = (ListView) findViewById(R.id.listView);
		// The list starts with no data; the handler fills it through setData when a GET_CONTACT
		// message arrives.
		adapter = new AddFrieAdapter(null, this);
		listView.setAdapter(adapter);
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CONTACT:
				List<CMContact> contacts = (List<CMContact>) msg.obj;
				adapter.setData(contacts);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * One listener class serves the back, search and contact buttons, telling them apart by view
	 * id.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.layLeft:
				AddFrieActivity.this.finish();
				break;
			case R.id.search:
				String searchKey= editText.getText().toString();
				// Empty input shows a prompt and returns before any server search is made.
				if(TextUtils.isEmpty(searchKey)){
					Toast.makeText(AddFrieActivity.this, "请输入要查询的用户名！", Toast.LENGTH_SHORT).show();
					break;
				}
				searchContact(searchKey);
				break;
			case R.id.getcontact:
				showCustomDialog();
				break;
			default:
				break;
			}
		}
		
	}
	
	private void searchContact(String searchKey) {
		// A non-empty result is posted as GET_CONTACT with the list in msg.obj. An empty list or a
		// failure only shows a toast, so the current list stays as it was.
		CMIMHelper.getCmContactManager().searchContactsFromServer(searchKey, 
				new CMChatListener.OnContactListener() {

					@Override
					public void onSuccess(List<CMContact> contacts) {
						if(!contacts.isEmpty()) {
							Message msg = handler.obtainMessage();
							msg.what = GET_CONTACT;
							msg.obj = contacts;
							handler.sendMessage(msg);
						} else {
							Toast.makeText(AddFrieActivity.this, "没有查询到符合条件的用户", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailed(String failMsg) {
						Log.d("==fail==", "==获取联系人失败=="+failMsg);
						Toast.makeText(AddFrieActivity.this, "没有查询到相关用户", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * AlertDialog form of the contact-access prompt; confirming opens the contact picker with the
	 * same request code 1 that onActivityResult handles.
	 */
	private void showDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("查询手机联系人");
		builer.setMessage("是否同意手机联系人的信息？");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, 1);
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
	 * 自定义对话框
	 */
	private void showCustomDialog() {
		// The dialviewtxt2 layout is reused for this prompt, with only its title text set here.
		View layout = getLayoutInflater().inflate(R.layout.dialviewtxt2, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("查询手机联系人");
		final Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		final Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window dialWindow = dialog.getWindow();
		
		// The custom layout is set on the dialog's window after show(), and the width is then set
		// to 80% of the screen. For example, a screen 1080 px wide gives a dialog 864 px wide.
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics();
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);
		
		bn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// Request code 1 must match case 1 in onActivityResult.
				startActivityForResult(intent, 1);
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
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if(resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				// The cursor points at the picked contact; moveToFirst positions it before
				// getContactPhone reads its columns.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				cursor.moveToFirst();
				Map<String, String> map =  getContactPhone(cursor);
				// A contact without a phone number cannot be added or invited.
				if (map.get("phone") == null) {
					Toast.makeText(AddFrieActivity.this, "该联系人没有电话号码", Toast.LENGTH_SHORT).show();
					break;
				}
				String phoneName = map.get("phoneName").toString();
				// All spaces are removed from the number, so "123 4567" becomes "1234567".
				String phone = map.get("phone").toString().replaceAll(" ", "");
				cusContactDialog(phoneName, phone);
			}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 自定义添加好友对话框，确认后添加好友或发送短信邀请
	 * @param phoneName
	 * @param phone
	 */
	private void cusContactDialog(final String phoneName, final String phone) {
		View layout = getLayoutInflater().inflate(R.layout.dialviewtxt2, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("添加好友");
		TextView txtContent = (TextView) layout.findViewById(R.id.txtContent);
		txtContent.setText("您选择的用户为："+phoneName+",电话为"+phone+".请确认是否发送好友请求？");
		
		final Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		final Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window dialWindow = dialog.getWindow();
		
		dialWindow.setContentView(layout);
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics();
		lp.width = (int) (d.widthPixels * 0.8);
		dialWindow.setAttributes(lp);
		
		// The invitation text is "您的好友", then the user's name, then this string resource.
		final String phone_message= getResources().getString(R.string.phone_message);
		
		bn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Order of checks: an existing friend is reported first; otherwise a registered
				// user gets a friend request and anyone else gets an SMS.
				if(checkContact(phone)) {
					Toast.makeText(AddFrieActivity.this, "该用户已添加过好友了!", Toast.LENGTH_SHORT).show();
				} else {
					if(checkRegisterCMM(phone)) {
						addfriends(phone);
					} else {
						PendingIntent pi=PendingIntent.getActivity(AddFrieActivity.this,0,new Intent(), 0);
						Log.d("phone------------", phone);
						Log.d("phone_message------------", phone_message);
						Log.d("message-----------", "您的好友"+mSpUtil.getUserName()+phone_message);
						// Spaces are removed from the whole message, including any in the user
						// name.
						String message= ("您的好友"+mSpUtil.getUserName()+phone_message).replaceAll(" ", "");
						// Messages over 70 characters, the length of one SMS in the UCS-2 encoding
						// used for Chinese text, are split with divideMessage and sent as a
						// multipart message.
						if(message.length()>70){
							ArrayList<String> msgs= sManager.divideMessage(message);
							ArrayList<PendingIntent> sentIntents= new ArrayList<PendingIntent>();
							// One sent-intent per part, all the same PendingIntent, so the list
							// size matches the number of parts.
							for(int i= 0; i<msgs.size(); i++){
								sentIntents.add(pi);
							}
							sManager.sendMultipartTextMessage(phone, null, msgs, sentIntents, null);
						} else {
							sManager.sendTextMessage(phone, null, message, pi, null);
						}
						Toast.makeText(AddFrieActivity.this, phoneName+"未开通十户联防账户，已经发送短信邀请加入", Toast.LENGTH_LONG).show();
					}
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
	 * AlertDialog form of the add-friend confirmation with the same check order. Its invitation is
	 * a fixed text sent with a single sendTextMessage and no splitting.
	 */
	private void showContactDialog(final String phoneName, final String phone) {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("添加好友");
		builer.setMessage("您选择的用户为："+phoneName+",电话为"+phone+".请确认是否发送好友请求？");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(checkContact(phone)) {
					Toast.makeText(AddFrieActivity.this, "该用户已添加过好友了!", Toast.LENGTH_SHORT).show();
				} else {
					if(checkRegisterCMM(phone)) {
						addfriends(phone);
					} else {
						PendingIntent pi=PendingIntent.getActivity(AddFrieActivity.this,0,new Intent(), 0);
						// 向联系人发送信息
						sManager.sendTextMessage(phone, null, (mSpUtil.getUserName()+"用户邀请您加入十户联防！"), pi, null);
						Toast.makeText(AddFrieActivity.this, phoneName+"未开通十户联防账户，已经发送短信邀请加入", Toast.LENGTH_LONG).show();
					}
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
	 * Accepts exactly 11 digits whose first three match one of the listed prefixes.
	 */
	private boolean checkPhoneNum(String phone) {
		Pattern p = Pattern.compile("^((13[4-9])|(15[0-2])|(15[7-9])|(18[7,8]))\\d{8}$");
		Matcher m= p.matcher(phone);
		return m.matches();
			
	}
	
	/**
	 * Linear scan of the static MsgFragActivity.FriendsList that compares the given string with
	 * each contact's user name; it returns true at the first match.
	 */
	private boolean checkContact(String userName) {
		List<CMContact> contacts = MsgFragActivity.FriendsList;
		for(int i = 0; i < contacts.size(); i++) {
			if(userName.equals(contacts.get(i).getUserName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取手机联系人电话列表
	 * @param cursor
	 * @return 
	 */
	private Map<String, String> getContactPhone(Cursor cursor) {
		// When HAS_PHONE_NUMBER is 0, the map comes back empty, and onActivityResult then sees a
		// null "phone".
		int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		Map<String, String> map = new HashMap<String, String>();
		int typeindex;
		if(phoneNum > 0) {
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			String name = cursor.getString(nameColumn);
			Log.d("===name==", "=="+name);
			map.put("phoneName", name);
			// Each phone row overwrites "phone", so for a contact with two numbers the later row's
			// number is kept.
			Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID +"="+contactId, 
					null, 
					null);
			if(phone.moveToFirst()) {
				for(; !phone.isAfterLast(); phone.moveToNext()) {
					int index = phone.getColumnIndex(ContactsContract.Data.DATA1);
					typeindex = phone.getColumnIndex(ContactsContract.Data.DATA2);
					String phone_type = phone.getString(typeindex);
					Log.d("===phone index==", "=="+index + "==" + typeindex+"=="+phone_type);
					String phoneNumber = phone.getString(index);
					map.put("phone", phoneNumber);
				}
				// The phone cursor is closed only inside the branch where moveToFirst found a row.
				if(!phone.isClosed()) {
					phone.close();
				}
			}
		}
		return map;
	}
	
	/**
	 * 邀请好友发送短信之前判断邀请好友是否为已注册用户
	 * @param key
	 * @return
	 */
	private boolean checkRegisterCMM(String key) {
		// res is cleared before each search so that an earlier true does not carry over; the
		// success callback sets it true only for a non-empty result.
		res = false;
		CMIMHelper.getCmContactManager().searchContactsFromServer(key, 
				new CMChatListener.OnContactListener() {
					
					@Override
					public void onSuccess(List<CMContact> contact) {
						if(!contact.isEmpty() && contact.size() > 0) {
							res = true;
							Log.d("===sucess==", "==查询用户存在==");
						}
					}
					
					@Override
					public void onFailed(String failMsg) {
						Log.d("==fail==", "=="+failMsg);
						res = false;
					}
				});
		return res;
	}
	
	/**
	 * 调用云通信SDK接口添加好友请求
	 * @param userName
	 */
	private void addfriends(String userName) {
		// The request message shown to the other user is built from this user's own stored name.
		String status=mSpUtil.getUserName()+"用户请求添加您为好友！";
		CMIMHelper.getCmContactManager().addContact(userName, status, new CMChatListener.OnCMListener() {

			@Override
			public void onSuccess() {
				Log.d("==发送好友请求成功==", "====sucess==");
				Toast.makeText(AddFrieActivity.this, "发送请求成功，等待对方验证",Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailed(String failmsg) {
				Log.d("==请求好友失败==", "=="+failmsg);
				Toast.makeText(AddFrieActivity.this, failmsg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
