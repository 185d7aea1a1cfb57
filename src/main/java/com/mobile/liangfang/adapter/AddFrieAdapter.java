/*
 * Lists contacts as rows, each with a name, the contact's user name and an add button, and lets
 * the user send a friend request from a row. getView reads the logged-in user name from shared
 * preferences on every bind and builds the request text from it. It then wires the row's add area
 * to addfriends, which is blocked when the row's user name equals that login name. addfriends asks
 * the contact manager to add the contact and, on success, also sends an SMS to the user name as a
 * phone number. checkContact reads the static friend list in MsgFragActivity to mark rows already
 * added.
 */
package com.mobile.liangfang.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.MsgFragActivity;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.util.SharePreferenceUtil;

import java.util.List;

public class AddFrieAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView name;
		TextView phone;
		LinearLayout addLay;
		TextView addtext;
	}

	private LayoutInflater layoutInflater;
	/**
	 * Backing rows; may be null, in which case getCount reports 0 and no row is bound.
	 */
	private List<CMContact> list;
	private String status="你好，我是";
	private Context ctx;
	/**
	 * Refreshed from shared preferences on each getView call and read later by the click handler
	 * and the SMS text, so both see the value from the latest bind.
	 */
	private String loginName;

	public AddFrieAdapter(List<CMContact> list,Context ctx) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx=ctx;
	}
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setData(List<CMContact> item ){
		this.list = item;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The four child views are looked up once per inflated row and cached in the tag; recycled
		// rows reuse that holder.
		if (convertView == null) {
			convertView=View.inflate(ctx, R.layout.add_frie_item, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.phone = (TextView) convertView.findViewById(R.id.phone);
			viewHolder.addLay=(LinearLayout) convertView.findViewById(R.id.addlay);
			viewHolder.addtext=(TextView) convertView.findViewById(R.id.addtext);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CMContact item=list.get(position);
		final String name=item.getName();
		final String phone=item.getPhoneNumber();
		final String username=item.getUserName();
		Log.d("==contact==", "=="+name+"=="+phone+"=="+username);
		SharePreferenceUtil sPreUtil=PushApplication.getInstance().getSpUtil();
		loginName=sPreUtil.getUserName();
		final String status="您好，"+loginName+"用户请求添加您为好友！";
		viewHolder.name.setText(name);
		// The second text view shows the user name, not the phone number read above.
		viewHolder.phone.setText(username);
		viewHolder.addLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// username must be non-null here; comparing it with loginName stops a request to
				// oneself.
				if(username.equals(loginName)){
					Toast.makeText(ctx, "不能添加自己为好友", Toast.LENGTH_SHORT).show();
				}else{
					addfriends(username,status);
				}
				
			}
		});
		// Matching is on user name. setOnClickListener above makes the row clickable again, and a
		// recycled row gets back the default text.
		if(checkContact(username)){
			viewHolder.addtext.setText("已添加");
			viewHolder.addLay.setClickable(false);
		} else {
			viewHolder.addtext.setText("添加");
		}
		
		return convertView;
	}
	private void addfriends(final String username,String status){
		// On success an SMS with a fixed notice naming loginName goes to username, used as the
		// destination number, with a PendingIntent wrapping an empty Intent as the sent callback;
		// on failure the manager's message is shown as a toast.
		CMIMHelper.getCmContactManager().addContact(username,status, new CMChatListener.OnCMListener(){

			@Override
			public void onSuccess() {
				String smsMsg = "十户联防用户"+loginName+"请求添加您为好友，请到"+'"'+"请求与通知"+'"'+"查看！";
				SmsManager sManager = SmsManager.getDefault();
				PendingIntent pi = PendingIntent.getActivity(ctx, 0, new Intent(), 0); 
				sManager.sendTextMessage(username, null, smsMsg, pi, null);
				Log.d("==发送好友请求成功==", "===="+"sucess"+"==");
				Toast.makeText(ctx, "发送请求成功，等待对方验证", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailed(String failmsg) {
				Log.d("==请求好友失败==", "=="+failmsg);
				Toast.makeText(ctx, failmsg, Toast.LENGTH_SHORT).show();
				
			}
			
		});
	}
	/**
	 * Linear scan of MsgFragActivity.FriendsList, which must be non-null; binding n rows against m
	 * friends costs up to n×m comparisons.
	 */
	private boolean checkContact(String username){
		List<CMContact>FriendsList=MsgFragActivity.FriendsList;
		for(int i=0;i<FriendsList.size();i++){
			if(username.equals(FriendsList.get(i).getUserName())){
				return true;
			}
		}
		return false;
	}

}
