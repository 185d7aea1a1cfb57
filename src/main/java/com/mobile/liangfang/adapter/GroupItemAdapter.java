/*
 * Shows rows of three kinds from a list of maps, picked by each map's "key" value.
 * GroupItemActivity.KEY rows show a name and an optional image, "friendList" rows show a display
 * name, an avatar and a memo, and "groupList" rows show only the group name. Friend avatars come
 * from imageList matched on phone number, and memos come from userList matched on the same user
 * name. The setters only swap references, so redrawing is left to the caller.
 */
package com.mobile.liangfang.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.GroupItemActivity;
import com.mobile.liangfang.entity.User;

import java.util.List;
import java.util.Map;

public class GroupItemAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView name;
		ImageView image;
		TextView content;	
		LinearLayout layImage;
	}

	/**
	 * Each map must hold a non-null "key"; which other keys are read depends on it.
	 */
	private List<Map<String, Object>> list;
	private List<Map<String, Object>> imageList;
	private LayoutInflater layoutInflater;
	private Context ctx;
	private List<User> userList;

	public GroupItemAdapter(List<Map<String, Object>> list, Context ctx) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx=ctx;
		this.imageList=null;
	}

	public GroupItemAdapter(Context ctx, List<Map<String, Object>> list,List<Map<String, Object>> imageList) {
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		this.list = list;
		this.imageList = imageList;

	}

	/**
	 * Leaves list null, so getCount is 0 until setDataList or setImageList supplies one.
	 */
	public GroupItemAdapter(Activity listContact) {
		this.ctx = listContact;
		layoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDataList(List<Map<String, Object>> list) {
		this.list = list;
	}

	/**
	 * Replaces all three sources together without notifying the view.
	 */
	public void setImageList(List<Map<String, Object>> list,
			List<Map<String, Object>> imageList,List<User> userList) {
		this.list = list;
		this.imageList = imageList;
		this.userList = userList;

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(ctx,R.layout.chatgroupitem_detail, null);
			viewHolder = new ViewHolder();
			viewHolder.layImage = (LinearLayout) convertView.findViewById(R.id.layimage);
			viewHolder.name = (TextView) convertView
			.findViewById(R.id.name);
			viewHolder.image = (ImageView) convertView
				.findViewById(R.id.image);
			viewHolder.content = (TextView) convertView
				.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
			// Rows whose key matches none of the three values keep whatever a recycled view last
			// showed.
			if (list != null
					&& list.get(position).get("key").toString()
							.equals(GroupItemActivity.KEY)) {
				String name = list.get(position).get("name").toString();
				list.get(position).get("phoneNo").toString();
				String path = list.get(position).get("path").toString();
				// The image is set only when "path" is non-empty, and "uri" must then hold a Uri;
				// otherwise a recycled row's image is cleared.
				viewHolder.image.setImageDrawable(null);
				if (!TextUtils.isEmpty(path)) {
					Uri uri = (Uri) list.get(position).get("uri");

					viewHolder.image.setImageURI(uri);
				}
				viewHolder.name.setText(name);
			} else if (list != null
					&& list.get(position).get("key").toString()
							.equals("friendList")) {
				Log.d("===GroupItemAdapter===key1", "====key1==");
				
				String username = list.get(position).get("userName").toString();
				
				Log.d("===GroupItemAdapter", "==="+list.get(position).get("name"));
				// A missing name falls back to "userName", which must itself be present.
				if (list.get(position).get("name")!= null) {
					String name = list.get(position).get("name").toString();
					viewHolder.name.setText(name);
				}else{
					viewHolder.name.setText(username);
				}
				// A recycled row keeps no earlier friend's image or memo.
				viewHolder.image.setImageDrawable(null);
				viewHolder.content.setText("");
				// Every imageList entry with a matching phone number sets the image, so the last
				// match wins; each entry needs a non-null "phoneNo".
				if (imageList != null&&!imageList.isEmpty()) {
					Log.d("===imageList==", "==="+imageList.size());
					for (int i = 0; i < imageList.size(); i++) {

						String phoneNo = imageList.get(i).get("phoneNo")
								.toString();
						
						Log.d("===imageList==", "==="+username+"===="+phoneNo);

						if (username.equals(phoneNo)) {
							Uri uri = (Uri) imageList.get(i).get("uri");
							
							viewHolder.image.setImageURI(uri);
						}
					}
				}
				
				if(userList!=null&&!userList.isEmpty()){
					for (int i = 0; i < userList.size(); i++) {
						User u=userList.get(i);
						String memo=u.getMemo();
						// A memo is shown only if it is non-empty and not the literal text "null";
						// if several users match, the last qualifying memo stays.
						if(username.equals(u.getPhoneNo())&&!TextUtils.isEmpty(memo)&&!memo.equalsIgnoreCase("null")){
							viewHolder.content.setText(memo);
						}
				
					}
					
				}
				
			}else if(list != null
					&& list.get(position).get("key").toString()
							.equals("groupList")){
					list.get(position).get("groupId").toString();
					String groupName= list.get(position).get("groupName").toString();
					viewHolder.name.setText(groupName);
					// Group rows hide the image area, the image and the memo, and give the name
					// wrap-content size with margins of 5 px left and right and 18 px top and
					// bottom.
					viewHolder.layImage.setVisibility(View.GONE);
					viewHolder.image.setVisibility(View.GONE);
					viewHolder.content.setVisibility(View.GONE);
					LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(5, 18, 5, 18);
			        viewHolder.name.setLayoutParams(lp);
						
			}

		return convertView;
	}
}
