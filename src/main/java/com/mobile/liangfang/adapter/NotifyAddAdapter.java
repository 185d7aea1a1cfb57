/*
 * Lists Notify records as notify_item rows and lets the user answer friend requests. getView reads
 * memo1 to choose the row form. ADDFRIE rows show agree and disagree buttons until memo2 holds an
 * outcome, while ADDAGREE, ADDDISAGREE, CREATEGROUP and EXITGROUP rows show only the sender and
 * description. A button press goes through MyOnClickListener to dealWithInvitation, which asks
 * CMIMHelper's contact manager to accept or decline. On a true result the row shows the outcome
 * and the Notify is saved through NotifyDB with memo2 set, so later binds show that text instead
 * of the buttons.
 */
package com.mobile.liangfang.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.NotifyAddActivity;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.NotifyDB;
import com.mobile.liangfang.entity.Notify;

import java.util.List;

public class NotifyAddAdapter extends BaseAdapter {

	// 声明上下文及数据的List
	private List<Notify> notifyList;			// list数据源
	private LayoutInflater layoutInflater;
	private Context ctx;
	/**
	 * Taken from PushApplication in both constructors. MyOnClickListener uses it to store the
	 * outcome of an answered request.
	 */
	private NotifyDB notifyDB;
	
	/**
	 * 初始化NotifyAddAdapter
	 * @param context
	 */
	public NotifyAddAdapter(Activity context) {
		// This constructor leaves notifyList null, so getCount reports 0 until setData is called.
		ctx = context;
		layoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		notifyDB = PushApplication.getInstance().getNotifyDB();
	}
	
	/**
	 * 初始化NotifyAddAdapter
	 * @param list
	 * @param ctx
	 */
	public NotifyAddAdapter(List<Notify> list, Context ctx) {
		this.notifyList = list;
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		notifyDB = PushApplication.getInstance().getNotifyDB();
	}
	
	@Override
	public int getCount() {
		return notifyList != null ? notifyList.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return notifyList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	// 更新数据
	public void setData(List<Notify> list) {
		// This only swaps the reference, so the caller must call notifyDataSetChanged to redraw.
		this.notifyList = list;
	}
	
	public void addData(Notify notify) {
		// This appends to the list object given by setData or the constructor, so the caller's
		// list changes as well. A redraw still needs notifyDataSetChanged.
		this.notifyList.add(notify);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// 最大的区别,这里使用ViewHolder
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.notify_item, null);
			holder = new ViewHolder() ;
			
			holder.fromUserName = (TextView) convertView.findViewById(R.id.fromUserName);
			holder.image = (ImageView) convertView.findViewById(R.id.logo);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.agree = (TextView) convertView.findViewById(R.id.agree);
			holder.disagree = (TextView) convertView.findViewById(R.id.disagree);
			holder.done_agree = (TextView)convertView.findViewById(R.id.done_agree);
			holder.lay_agree = (LinearLayout) convertView.findViewById(R.id.lay_agree);
			// 保存在convertView当中
			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		String fromUserName = "";
		String decribe = "";
		if (notifyList != null) {
			Notify notify = notifyList.get(position);
			// memo1 must be non-null, because equals is called on it. A value that matches none of
			// the five constants leaves a recycled row showing whatever it was last bound with.
			if (notify.getMemo1().equals(NotifyAddActivity.ADDFRIE)) {
				if (notify.getFormUserName() != null) {
					fromUserName = notify.getFormUserName();
				}
				decribe = notify.getDescribe();
				holder.fromUserName.setText(fromUserName);
				holder.content.setText(decribe);
				holder.lay_agree.setVisibility(View.VISIBLE);
				// Focusable children inside a ListView row keep the row itself from receiving item
				// clicks, so both buttons are made non-focusable.
				holder.agree.setFocusable(false);
				holder.disagree.setFocusable(false);
				if (TextUtils.isEmpty(notify.getMemo2())) {
					// Both buttons share one listener class; onClick branches on the view id. A row
					// recycled from a handled request gets its buttons back and loses the outcome.
					holder.agree.setVisibility(View.VISIBLE);
					holder.disagree.setVisibility(View.VISIBLE);
					holder.done_agree.setVisibility(View.GONE);
					holder.agree.setOnClickListener(new MyOnClickListener(fromUserName, holder, notify));
					holder.disagree.setOnClickListener(new MyOnClickListener(fromUserName, holder, notify));
				} else {
					holder.agree.setVisibility(View.GONE);
					holder.disagree.setVisibility(View.GONE);
					holder.done_agree.setVisibility(View.VISIBLE);
					holder.done_agree.setText(notify.getMemo2());
				}
				
			} else if (notify.getMemo1().equals(NotifyAddActivity.ADDAGREE)){
				fromUserName = notify.getFormUserName();
				decribe = notify.getDescribe();
				holder.fromUserName.setText(fromUserName);
				holder.content.setText(decribe);
				// Rows that are not requests hide the whole button area, including the done_agree
				// text inside it.
				holder.lay_agree.setVisibility(View.GONE);
				holder.lay_agree.setFocusable(false);
				holder.agree.setFocusable(false);
				holder.disagree.setFocusable(false);
				
			} else if (notify.getMemo1().equals(NotifyAddActivity.ADDDISAGREE)) {
				fromUserName = notify.getFormUserName();
				holder.fromUserName.setText(fromUserName);
				decribe = notify.getDescribe();
				holder.content.setText(decribe);
				holder.lay_agree.setVisibility(View.GONE);
				holder.lay_agree.setFocusable(false);
				holder.agree.setFocusable(false);
				holder.disagree.setFocusable(false);
			} else if (notify.getMemo1().equals(NotifyAddActivity.CREATEGROUP)) {
				fromUserName = notify.getFormUserName();
				holder.fromUserName.setText(fromUserName);
				decribe = notify.getDescribe();
				holder.content.setText(decribe);
				holder.lay_agree.setVisibility(View.GONE);
				holder.lay_agree.setFocusable(false);
				holder.agree.setFocusable(false);
				holder.disagree.setFocusable(false);
			} else if (notify.getMemo1().equals(NotifyAddActivity.EXITGROUP)) {
				fromUserName = notify.getFormUserName();
				holder.fromUserName.setText(fromUserName);
				decribe = notify.getDescribe();
				holder.content.setText(decribe);
				holder.lay_agree.setVisibility(View.GONE);
				holder.lay_agree.setFocusable(false);
				holder.agree.setFocusable(false);
				holder.disagree.setFocusable(false);
			}
		}
		return convertView;
	}
	
	/**
	 * res holds the result of the most recent callback across all calls, and dealWithInvitation
	 * returns whatever value it holds when the method returns.
	 */
	private boolean res = false;
	public Boolean dealWithInvitation(String userName, boolean agree){
		// Passes the sender's userName and the accept flag to the contact manager. The callbacks
		// only log and set res.
		CMIMHelper.getCmContactManager().dealWithInvitation(userName, agree,
				new CMChatListener.OnCMListener() {
					@Override
					public void onSuccess() {
						Log.d("==处理好友请求  success==","====");
						res = true;
					}
					
					@Override
					public void onFailed(String failMsg) {
						Log.d("==处理好友请求  fail==","=="+failMsg);
						res = false;						
					}
				});	
		return res;
	}
	
	public static class ViewHolder {
		TextView fromUserName;
		ImageView image;
		TextView content;
		TextView agree;
		TextView disagree;
		TextView done_agree;
		LinearLayout lay_agree;
	}
	
	/**
	 * Captures the holder and the Notify at bind time, so a click updates the views and the record
	 * of the row it was bound to.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		String fromUserName;
		ViewHolder holder;
		Notify notify;

		public MyOnClickListener(String fromUserName, ViewHolder holder, Notify notify) {
			this.fromUserName = fromUserName;
			this.holder = holder;
			this.notify = notify;
		}

		@Override
		public void onClick(View v) {
			// handled starts false, and views with ids other than agree and disagree fall through
			// to default and do nothing.
			boolean handled = false;
			switch (v.getId()) {
				case R.id.agree:
					handled = dealWithInvitation(fromUserName, true);
					if (handled) {
						// On success the buttons are hidden and the outcome text is shown. memo2
						// is saved so that getView's memo2 check keeps showing the outcome on
						// later binds.
						holder.agree.setVisibility(View.GONE);
						holder.disagree.setVisibility(View.GONE); 
						holder.done_agree.setVisibility(View.VISIBLE);
						holder.done_agree.setText("已添加");
						Toast.makeText(ctx, "处理好友请求成功！", Toast.LENGTH_SHORT).show();
						notify.setMemo2("已添加");
						notifyDB.updateNotify(notify);
					} else {
						// On failure nothing is saved and the buttons stay visible, so the user
						// can press again.
						Toast.makeText(ctx, "处理好友请求失败！", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.disagree:
					handled = dealWithInvitation(fromUserName, false);
					if (handled) {
						holder.agree.setVisibility(View.GONE);
						holder.disagree.setVisibility(View.GONE); 
						holder.done_agree.setVisibility(View.VISIBLE);
						holder.done_agree.setText("已拒绝");
						Toast.makeText(ctx, "处理好友请求成功！", Toast.LENGTH_SHORT).show();
						notify.setMemo2("已拒绝");
						notifyDB.updateNotify(notify);
					} else {
						Toast.makeText(ctx, "处理好友请求失败！", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
			}
		}

	}

}
