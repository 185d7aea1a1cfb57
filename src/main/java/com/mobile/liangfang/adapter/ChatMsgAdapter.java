/*
 * Binds chat messages into list rows, choosing a text or voice layout by content type and a left
 * or right layout by send/receive direction. getView inflates a row through createViewByMessage
 * unless the recycled view already carries holders, caches a ViewHolder under tag_text or
 * tag_audio, then hands off to handleTextMessage or handleAudioMessage. Both handlers use the nick
 * from setNickName for chat type 0, resolve the sender through the static friendList in
 * MsgFragActivity for chat type 1, and match the sender against the optional imageList for an
 * avatar. The update methods change the message list in place and then call notifyDataSetChanged.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.MsgFragActivity;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.server.MsgApi;
import com.mobile.liangfang.util.L;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.TimeUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 聊天单元adapter类
 * 
 */
public class ChatMsgAdapter extends BaseAdapter {
	private List<MsgApi> mMsgList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Matches a bracketed token of one or more non-whitespace characters; the reluctant quantifier
	 * makes "[a][b]" give two matches, not one.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private String nick;
	private SharePreferenceUtil mSpUtil;
	/**
	 * Each map is read for a "phoneNo" value and a "uri" Uri; when null or empty, rows get the
	 * default avatar background.
	 */
	private List<Map<String, Object>> imageList;

	public ChatMsgAdapter(Context ctx, List<MsgApi> msglist) {
		mContext = ctx;
		mMsgList = msglist;
		mInflater = LayoutInflater.from(ctx);
		mSpUtil = PushApplication.getInstance().getSpUtil();

	}
	public ChatMsgAdapter(Context ctx, List<MsgApi> msglist,List<Map<String, Object>> imageList) {
		mContext = ctx;
		mMsgList = msglist;
		mInflater = LayoutInflater.from(ctx);
		mSpUtil = PushApplication.getInstance().getSpUtil();
		this.imageList=imageList;

	}
	
	/**
	 * Replaces the avatar list and redraws at once.
	 */
	public void setTempList(List<Map<String, Object>> imageList){
		this.imageList=imageList;
		ChatMsgAdapter.this.notifyDataSetChanged();
	}
	
	public void setNickName(String nick){

		this.nick  = nick;
	}

	/**
	 * Drops the 10 oldest messages only when more than 20 are held: 25 messages become 15, while
	 * 20 stay at 20.
	 */
	public void removeHeadMsg(){
		L.i("before remove mMsgList.size() = " + mMsgList.size());
		
		if((mMsgList.size() - 10 ) > 10){
			for (int i = 0; i < 10; i++) {
				mMsgList.remove(0);
			}
			ChatMsgAdapter.this.notifyDataSetChanged();
		}

		L.i("after remove mMsgList.size() = " + mMsgList.size());
	}
	
	/**
	 * Replaces the list reference; later upDateMsg and upDateMsgList calls add to this list, so it
	 * must be mutable.
	 */
	public void setMessageList(List<MsgApi> msglist) {

		mMsgList = msglist;
		ChatMsgAdapter.this.notifyDataSetChanged();
	}

	/**
	 * Appends at the end, so the newest message shows last; the list must support add.
	 */
	public void upDateMsg(MsgApi msg) {
		Log.d("===add", "==ChatMsgAdapter=="+"add data");
		mMsgList.add(msg);
		ChatMsgAdapter.this.notifyDataSetChanged();
	}

	public void upDateMsgList(List<MsgApi> msgList) {
		mMsgList.addAll(msgList);
		ChatMsgAdapter.this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Content type 0 is text and 2 is voice; any other type (image, file...) is shown as text.
	 * Direction 0 picks the right or sent layouts and 1 the left or received ones. Any other
	 * direction of a text or voice message returns null.
	 */
	private View createViewByMessage(MsgApi message, int position) {
		View retview = null;
		switch (message.getCMMsg_CONTENT_TYPE()) {
		case 0:
			if (message.getCMMsg_SEND_RECV() == 0) {
				retview = mInflater.inflate(R.layout.chat_right,
						null);
			} else if (message.getCMMsg_SEND_RECV() == 1) {
				retview = mInflater
						.inflate(R.layout.chat_left, null);
			}
			break;
		case 2:
			if (message.getCMMsg_SEND_RECV() == 0) {
				retview = mInflater
						.inflate(R.layout.row_sent_voice, null);
			} else if (message.getCMMsg_SEND_RECV() == 1) {
				retview = mInflater
						.inflate(R.layout.row_received_voice, null);

			}
			else{
				Log.d("===hold  Audio===", "=====finish==ssss=");
			}
			
			break;
		default:
			// 未知消息类型: 按文本显示
			retview = mInflater.inflate(message.getCMMsg_SEND_RECV() == 0 ? R.layout.chat_right
					: R.layout.chat_left, null);
			break;
		}

		return retview;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgApi msgItem = mMsgList.get(position);
		ViewHolder viewHolder = null;
		// A recycled view is reused only if it carries holders under both tag_text and tag_audio;
		// otherwise a new row is inflated for this message.
		if (convertView == null
				|| convertView.getTag(R.id.tag_text) == null || convertView.getTag(R.id.tag_audio)==null) {
			viewHolder = new ViewHolder();
			// createViewByMessage returns null for a text or voice message whose direction is
			// neither 0 nor 1, and the findViewById calls below need a view.
			convertView = createViewByMessage(msgItem,
					position);
			
			// Non-voice rows fill the text fields of the holder, including progressBar; voice rows
			// fill a different set, so each holder only has the fields of its own layout.
			if(msgItem.getCMMsg_CONTENT_TYPE()!= 2){
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.head = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.time = (TextView) convertView.findViewById(R.id.datetime);
				viewHolder.msg = (TextView) convertView.findViewById(R.id.textView2);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				convertView.setTag(R.id.tag_text, viewHolder);
			}else if(msgItem.getCMMsg_CONTENT_TYPE()== 2){
				viewHolder.voice = (ImageView) convertView
						.findViewById(R.id.iv_voice);
				viewHolder.head = (ImageView) convertView.findViewById(R.id.iv_userhead);
				viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_length);
				viewHolder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
				viewHolder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tv_userid);
				viewHolder.iv_read_status = (ImageView) convertView
						.findViewById(R.id.iv_unread_voice);
				viewHolder.time = (TextView) convertView.findViewById(R.id.timedate);
				Log.d("===hold  Audio===", "=====finish===");
				convertView.setTag(R.id.tag_audio, viewHolder);
			}
			
		} else {

			// The holder is taken from the tag that matches this message's content type.
			if (msgItem.getCMMsg_CONTENT_TYPE() != 2) {
				viewHolder = (ViewHolder) convertView.getTag(R.id.tag_text);
			} else if (msgItem.getCMMsg_CONTENT_TYPE() == 2) {
				viewHolder = (ViewHolder) convertView.getTag(R.id.tag_audio);
			}
		}
		// Rows of any content type but voice are bound as text.
		if (msgItem.getCMMsg_CONTENT_TYPE() != 2) {
			handleTextMessage(msgItem, viewHolder,
					position);
		} else if(msgItem.getCMMsg_CONTENT_TYPE() == 2){
		
			handleAudioMessage(msgItem, viewHolder, position);
		}

		return convertView;
	}

	private void handleTextMessage(MsgApi message, ViewHolder holder,
			int position) {
		
		// Chat type 0 shows the nick from setNickName, which is null until that is called; type 1
		// looks up the sender; any other type leaves the name text as it was.
		if (message.getCMMsg_CHAT_TYPE() == 0) {
			holder.name.setText(nick);
			
		} else if (message.getCMMsg_CHAT_TYPE() == 1) {
			String msgFrom = "";
			// The loop does not stop at a match, so if several entries share a user name the last
			// one wins; each entry needs non-null "userName" and "name" values.
			if(MsgFragActivity.friendList!=null&&MsgFragActivity.friendList.size()>0){
				for (int i = 0; i < MsgFragActivity.friendList.size(); i++) {
						String userName=MsgFragActivity.friendList.get(i).get("userName").toString();
						String name=MsgFragActivity.friendList.get(i).get("name").toString();
						if(message.getCMMsg_FROM().equals(userName)){
							msgFrom = name;
						}				
				}
				
			}
			
			// Falls back to the raw sender id when no friend matched.
			if(!TextUtils.isEmpty(msgFrom)){
				holder.name.setText(msgFrom);
			}else{
				holder.name.setText(message.getCMMsg_FROM());
			}
		}
		holder.time.setText(TimeUtil.getChatTime(message
				.getCMMsg_TIME()));
		holder.time.setVisibility(View.VISIBLE);
		
		String userName = message.getCMMsg_FROM();
		// Each matching entry sets the avatar, so the last match wins; with no match the head
		// keeps whatever it showed. The default background is set only when imageList is null or
		// empty.
		if(imageList!=null&&imageList.size()>0 ){
			for (int i = 0; i < imageList.size(); i++) {
				String phoneNo= imageList.get(i).get("phoneNo").toString();
				Log.d("===phoneNo==", "==="+phoneNo+"===="+userName);
				if(phoneNo.equals(userName)){
					Log.d("===phoneNo==", "==="+phoneNo);
					Uri uri=(Uri) imageList.get(i).get("uri");
					holder.head.setImageURI(uri);
				}
			}
		}else{
			holder.head.setBackgroundResource(R.drawable.mini_avatar_shadow);
		}
		
		holder.msg.setText(message.getCMMsg_CONTENT());
	
		// The progress bar is hidden on every text row; the value 50 shows only if it is made
		// visible elsewhere.
		holder.progressBar.setVisibility(View.GONE);
		holder.progressBar.setProgress(50);
	}

	private void handleAudioMessage(MsgApi message, ViewHolder holder,
			final int position) {
		// Duration is shown with a trailing double quote as the seconds mark, so a duration of 7
		// reads 7".
		String len = message.getCMMsg_DURATION()+"";
		holder.tv.setText(len+"\"");

		// A new VoicePlayClickListener is built on every bind with this message, the voice and
		// unread views, and this adapter.
		holder.voice.setOnClickListener(new VoicePlayClickListener(message, holder.voice,
				holder.iv_read_status, this, mContext));

		// Returning false leaves the long click unconsumed.
		holder.voice.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		holder.time.setText(TimeUtil.getChatTime(message
				.getCMMsg_TIME()));
		
		// A received voice message (direction 1) gets the incoming icon and resolves the sender
		// name as handleTextMessage does; a sent one only gets the outgoing icon and keeps the
		// name text as it was.
		if(message.getCMMsg_SEND_RECV()== 1){
			
			holder.voice.setImageResource(R.drawable.chatfrom_voice_playing);
			if (message.getCMMsg_CHAT_TYPE() == 0) {		
				holder.name.setText(nick);
				
			} else if(message.getCMMsg_CHAT_TYPE()==1){
				String msgFrom = "";
				if(MsgFragActivity.friendList!=null&&MsgFragActivity.friendList.size()>0){
					for (int i = 0; i < MsgFragActivity.friendList.size(); i++) {
							String userName=MsgFragActivity.friendList.get(i).get("userName").toString();
							String name=MsgFragActivity.friendList.get(i).get("name").toString();
							if(message.getCMMsg_FROM().equals(userName)){
								msgFrom = name;
							}
						
					}
				}
				
				if(!TextUtils.isEmpty(msgFrom)){
					holder.name.setText(msgFrom);
				}else{
					holder.name.setText(message.getCMMsg_FROM());
				}
				
			}		
		} else {
			holder.voice.setImageResource(R.drawable.chatto_voice_playing);
		}
		// The read marker is only touched for received messages: READ 0 hides it, any other value
		// shows it.
		if(message.getCMMsg_SEND_RECV()== 1){
		  if (message.getCMMsg_READ() == 0 ) {
			holder.iv_read_status.setVisibility(View.INVISIBLE);
		  } else {
			holder.iv_read_status.setVisibility(View.VISIBLE);
		  }
		}
    	
		String userName = message.getCMMsg_FROM();
		if(imageList!=null&&imageList.size()>0 ){
			for (int i = 0; i < imageList.size(); i++) {
				String phoneNo= imageList.get(i).get("phoneNo").toString();
				Log.d("===phoneNo==", "==="+phoneNo+"===="+userName);
				if(phoneNo.equals(userName)){
					Log.d("===phoneNo==", "==="+phoneNo);
					Uri uri=(Uri) imageList.get(i).get("uri");
					holder.head.setImageURI(uri);
				}
			}
		}else{
			holder.head.setBackgroundResource(R.drawable.mini_avatar_shadow);
		}
	}

	
	
	/**
	 * One holder type serves both layouts: a text row fills name, head, time, msg and progressBar,
	 * while a voice row fills voice, head, tv, pb, staus_iv, name, iv_read_status and time.
	 */
	static class ViewHolder {

		TextView name;
		
		TextView msg;
		
		ImageView head;
		TextView tv;
		ImageView imageView;
		TextView time;
		ProgressBar pb;
		ImageView staus_iv;
		ImageView iv_read_status;
		ImageView voice;
		ProgressBar progressBar;

		TextView tv_delivered;
		TextView tv_ack;
	}
}
