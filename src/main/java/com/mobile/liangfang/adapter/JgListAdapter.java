/*
 * Binds a list of price-quote maps to jg_item rows with the view-holder pattern. The five text
 * views are looked up once when a row is inflated and are then reused through the view's tag. Each
 * row reads the keys areaName, oneTypeName, twoTypeName, date and content.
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
 * 价格行情列表：地区、品种（一级/二级分类）、日期、行情内容。
 */
public class JgListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater layoutInflater;

	public JgListAdapter(List<Map<String, String>> list, Context ctx) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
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
			convertView = layoutInflater.inflate(R.layout.jg_item, parent, false);
			holder = new ViewHolder();
			// The area goes into R.id.name and the other four fields go into content1 to content4
			// in order, so the layout's ids fix where each column appears.
			holder.area = (TextView) convertView.findViewById(R.id.name);
			holder.oneType = (TextView) convertView.findViewById(R.id.content1);
			holder.twoType = (TextView) convertView.findViewById(R.id.content2);
			holder.date = (TextView) convertView.findViewById(R.id.content3);
			holder.content = (TextView) convertView.findViewById(R.id.content4);
			convertView.setTag(holder);
		} else {
			// A recycled row carries the ViewHolder that was set when it was inflated above.
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		holder.area.setText(item.get("areaName"));
		holder.oneType.setText(item.get("oneTypeName"));
		holder.twoType.setText(item.get("twoTypeName"));
		holder.date.setText(item.get("date"));
		holder.content.setText(item.get("content"));
		return convertView;
	}

	static class ViewHolder {
		TextView area;
		TextView oneType;
		TextView twoType;
		TextView date;
		TextView content;
	}
}
