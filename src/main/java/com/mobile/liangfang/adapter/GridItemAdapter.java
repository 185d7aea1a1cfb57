/*
 * Shows each category map's "name" in a grid cell built from grid_item_arg, with the cell's image
 * hidden. setData only swaps the list reference, and getView reads from that list on each bind.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.liangfang.R;

import java.util.List;
import java.util.Map;

/**
 * 分类网格适配器，每格显示 map 中的 "name"（"id" 由点击事件读取）。
 */
public class GridItemAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater layoutInflater;

	public GridItemAdapter(Context ctx, List<Map<String, String>> list) {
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.grid_item_arg, parent, false);
			// 分类没有图标，只显示文字
			ImageView img = (ImageView) convertView.findViewById(R.id.img_item);
			// Runs only at inflation; a recycled cell already has its image hidden, so reuse need
			// not repeat it.
			img.setVisibility(View.GONE);
		}
		// There is no view holder, so the text view is looked up again on every bind.
		TextView text = (TextView) convertView.findViewById(R.id.text_item);
		text.setText(list.get(position).get("name"));
		return convertView;
	}

}
