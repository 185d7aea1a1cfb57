/*
 * Supplies Spinner rows from maps, showing each map's "name" in task_item. setData swaps the list
 * reference only, and row ids come from row content rather than from position.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.liangfang.R;

import java.util.List;
import java.util.Map;

/**
 * 下拉框（Spinner）适配器，每行显示 map 中的 "name"。
 */
public class TaskArrayAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater layoutInflater;

	public TaskArrayAdapter(List<Map<String, String>> list, Context ctx) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
	}

	// 更新数据，调用者随后调用 notifyDataSetChanged
	public void setData(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	// 按行内容给 id: 数据换了 (如换了地市后的区县), 同一位置的选中也会再通知 onItemSelected
	@Override
	public long getItemId(int position) {
		// Map.hashCode depends only on the entries. A row with the same keys and values therefore
		// keeps its id across setData calls, while a changed row at the same position normally
		// gets a new id.
		return list.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.task_item, parent, false);
		}
		// Looked up on every bind, since there is no view holder.
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(list.get(position).get("name"));
		return convertView;
	}

}
