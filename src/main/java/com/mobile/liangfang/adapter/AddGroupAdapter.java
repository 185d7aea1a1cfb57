/*
 * Backs a checkbox list of contacts keyed by user name. setData fills the list and resets every
 * user name to unchecked in the static isSelected map. getView reads that map to set each row's
 * box, so a caller that changes the map must call notifyDataSetChanged to redraw. Because the map
 * is static, every instance and AddGroupActivity share one set of selections.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrilin.sdk.entity.CMContact;
import com.mobile.liangfang.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 建群时选择好友的列表。勾选状态按用户名记在静态的 isSelected 中，
 * 由 AddGroupActivity 在点击行或全选时修改。
 */
public class AddGroupAdapter extends BaseAdapter {

	/** 用户名 -> 是否勾选 */
	public static Map<String, Boolean> isSelected = new HashMap<String, Boolean>();

	private List<CMContact> list;
	private LayoutInflater layoutInflater;

	public AddGroupAdapter(Context ctx, List<CMContact> list) {
		this.layoutInflater = LayoutInflater.from(ctx);
		setData(list);
	}

	/**
	 * 更新好友列表，所有好友初始为未勾选
	 */
	public void setData(List<CMContact> list) {
		this.list = list;
		// Clearing the shared map also drops selections made through any other instance. A null
		// list leaves the map empty and getCount at 0.
		isSelected.clear();
		if (list != null) {
			for (CMContact contact : list) {
				// Contacts with the same user name share one entry, so they are checked and
				// unchecked together.
				isSelected.put(contact.getUserName(), false);
			}
		}
	}

	public Map<String, Boolean> getChecked() {
		// Returns the live map, not a copy, so edits by the caller change what getView shows on
		// the next bind.
		return isSelected;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.addgroup_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CMContact contact = list.get(position);
		String name = contact.getName();
		// Falls back to the user name when the display name is null or empty.
		holder.name.setText(TextUtils.isEmpty(name) ? contact.getUserName() : name);
		Boolean checked = isSelected.get(contact.getUserName());
		// A user name missing from the map, e.g. one not present at the last setData, shows as
		// unchecked.
		holder.checkBox.setChecked(checked != null && checked);
		return convertView;
	}

	public static class ViewHolder {
		public TextView name;
		public CheckBox checkBox;
	}
}
