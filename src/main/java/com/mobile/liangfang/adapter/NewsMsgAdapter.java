/*
 * Shows recent single and group chats as recent_listview_item rows and keeps pinned items (isTop
 * == 1) at the head of mData. addData replaces any existing item with the same conversation key.
 * It reinserts the item at the head if pinned, or just after the pinned block if not, and both
 * remove methods keep isTopData in step. getView resolves missing names lazily: nicknames come
 * from UserDB and group names from MsgFragActivity.groupList, and each name found is written back
 * to RecentGroupDB. Unread counts come from MessageGroupDB for each row, and only the list
 * constructor sets the database fields that getView uses.
 */
package com.mobile.liangfang.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.MsgFragActivity;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.MsgStateDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.entity.RecentMsgItem;
import com.mobile.liangfang.entity.User;
import com.mobile.liangfang.util.TimeUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class NewsMsgAdapter extends BaseAdapter {

	/**
	 * The order is pinned items first, then the rest. addData relies on this when it inserts an
	 * unpinned item at index getisTopCount().
	 */
	private LinkedList<RecentMsgItem> mData = new LinkedList<RecentMsgItem>();
	/**
	 * The pinned items of mData: the list constructor fills this, and addData and remove keep it
	 * in step, so getisTopCount reports the pinned items shown now.
	 */
	private LinkedList<RecentMsgItem> isTopData = new LinkedList<RecentMsgItem>();
	private List<Map<String, Object>> list;
	private Context ctx;
	private List<Map<String, Object>> imageList;
	private LayoutInflater layoutInflater;
	private MessageGroupDB mMessageDB;
	private RecentGroupDB mRecentDB;
	private MsgStateDB mMsgStateDB;
	private UserDB mUserDB;

	/**
	 * This constructor sets only the context and inflater. mData starts empty and the four
	 * database fields stay null.
	 */
	public NewsMsgAdapter(Activity context) {
		ctx = context;
		layoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public NewsMsgAdapter(Context context, LinkedList<RecentMsgItem> data) {
		ctx = context;
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		mMessageDB = PushApplication.getInstance().getMessageGroupDB();
		mRecentDB = PushApplication.getInstance().getRecentGroupDB();
		mMsgStateDB = PushApplication.getInstance().getMsgStateDB();
		mUserDB = PushApplication.getInstance().getUserDB();
		
		// Pinned items are copied into isTopData in the order they appear in data.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getIsTop() == 1) {
				RecentMsgItem item = data.get(i);
				isTopData.add(item);
			}
		}
	}
	
	public int getisTopCount() {
		return isTopData.size();
	}
	
	public void remove(int position) {
		if (position < mData.size()) {
			// LinkedList.remove(int) returns the removed item, which is then dropped from
			// isTopData. Removing an unpinned item leaves isTopData as it was, since that item was
			// never in it.
			isTopData.remove(mData.remove(position));
			this.notifyDataSetChanged();
		}
	}
	
	public void remove(RecentMsgItem item) {
		if (mData.contains(item)) {
			mData.remove(item);
			isTopData.remove(item);
			this.notifyDataSetChanged();
		}
	}
	
	public void addData(RecentMsgItem item) {
		// The conversation key is groupId for flag 1 and userName for flag 0. For any other flag
		// it stays "", which matches an existing item whose key is also "".
		String id = "";
		String tempId = "";
		int flag = item.getFlag();
		int position = 0;
		if (flag == 1) {
			id = item.getGroupId();
		} else if (flag == 0) {
			id = item.getUserName();
		}
		// This starts past the end to mean "no match", so the removal below is skipped. For
		// example, with 5 items it is 7, and 7 < 5 fails.
		position = mData.size() + 2;
		for (int i = 0; i< mData.size(); i++) {
			tempId = "";
			RecentMsgItem msgItem = mData.get(i);
			if (msgItem.getFlag() == 1) {
				tempId = msgItem.getGroupId();
			} else if (msgItem.getFlag() == 0) {
				tempId = msgItem.getUserName();
			}
			if (tempId.equals(id)) {
				position = i;
				break;
			}
		}
		if (position < mData.size()) {
			// The old copy of the same conversation is dropped from both lists, so the
			// conversation ends up in mData only once.
			isTopData.remove(mData.remove(position));
		}
		if (item.getIsTop() == 1) {
			mData.addFirst(item);
			isTopData.add(item);
		} else {
			// The item goes into the first unpinned slot. For example, with 2 pinned items it is
			// inserted at index 2, above every other unpinned item.
			int location = getisTopCount();
			mData.add(location, item);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	public void setImageList(List<Map<String, Object>> list,
			List<Map<String, Object>> imageList) {
		this.list = list;
		this.imageList = imageList;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.recent_listview_item,null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.recent_list_item_name);
			holder.image = (ImageView) convertView.findViewById(R.id.icon);
			holder.content = (TextView) convertView.findViewById(R.id.recent_list_item_msg);
			holder.num = (TextView) convertView.findViewById(R.id.unreadmsg);
			holder.time = (TextView) convertView.findViewById(R.id.recent_list_item_time);
			holder.lay = (RelativeLayout) convertView.findViewById(R.id.front);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty list returns the bare inflated view without touching item data.
		if (mData == null || mData.isEmpty()) {
			return convertView;
		}
		RecentMsgItem item = mData.get(position);
		// The background is set in both branches because a recycled view may still carry the other
		// row's colour.
		if (item.getIsTop() == 1) {
			holder.lay.setBackgroundResource(R.drawable.istop_color);
		} else {
			holder.lay.setBackgroundResource(R.drawable.nottop_color);
		}
		if (item.getFlag() == 0) {//单聊
			String userName = item.getUserName();
			String nick = "";
			// The nickname is chosen in order from the item's nick, then the UserDB nick (which is
			// also saved to RecentGroupDB), then the raw userName.
			if (TextUtils.isEmpty(item.getNick())) {
				User u = mUserDB.getUser(userName);
				if (u != null) {
					nick = u.getNick();
				}
				if (!TextUtils.isEmpty(nick)) {
					mRecentDB.updateUserNick(userName, nick);
					holder.name.setText(nick);
				} else {
					holder.name.setText(item.getUserName());
				}
			} else {
				holder.name.setText(item.getNick());
			}
			
			holder.content.setText(item.getMessage());
			// Unread counts are keyed by userName for single chats and by groupId for groups. A
			// count of 0 hides the badge with INVISIBLE, which keeps its layout space.
			int num = mMessageDB.getUnReadCMMsg(item.getUserName());
			if (num == 0) {
				holder.num.setVisibility(View.INVISIBLE);
			}else{
				holder.num.setVisibility(View.VISIBLE);
				holder.num.setText(num+"");
			}
			holder.time.setText(TimeUtil.getMinTime(item.getTime()));
		}else if (item.getFlag() == 1) { //群聊
			int num = mMessageDB.getUnReadCMMsg(item.getGroupId());
			if (num == 0) {
				holder.num.setVisibility(View.INVISIBLE);
			}else{
				holder.num.setVisibility(View.VISIBLE);
				holder.num.setText(num+"");
			}
			holder.time.setText(TimeUtil.getMinTime(item.getTime()));
			String groupId = item.getGroupId();
			String groupName ;
			if (TextUtils.isEmpty(item.getGroupName())) {
				groupName = "";
				// The loop scans the whole groupList without breaking, so the last matching entry
				// wins and each match is written to RecentGroupDB. With no match, the name shown
				// is "".
				for (int i = 0; i< MsgFragActivity.groupList.size(); i++) {
					String tempId = "";
					Map<String, Object> map = MsgFragActivity.groupList.get(i);
					tempId = map.get("groupId").toString();
					if (tempId.equals(groupId)) {
						groupName = map.get("groupName").toString();
						mRecentDB.updateGroupName(groupId, groupName);
					}
				}
				holder.name.setText(groupName);
			} else {
				holder.name.setText(item.getGroupName());
			}
			
				// The sender's userName is replaced by the friend's "name" when friendList has a
				// matching entry; otherwise the raw newsfrom is shown before ": " and the message.
				String newsfrom = item.getNewsfrom();
				String userId = "";
				for (int i = 0; i< MsgFragActivity.friendList.size(); i++) {
					Map<String, Object> map = MsgFragActivity.friendList.get(i);
					userId = map.get("userName").toString();
					if (userId.equals(newsfrom)) {
						newsfrom = map.get("name").toString();
					}
				}
				String content = newsfrom + ": " +item.getMessage();
				holder.content.setText(content);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView content;
		TextView num;
		TextView time;
		ImageView image;
		LinearLayout layImage;
		RelativeLayout lay;
	}

}
