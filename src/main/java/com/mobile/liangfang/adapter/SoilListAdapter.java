/*
 * Binds soil-test result maps to soil_item rows with a view holder, reading the varieties, yield
 * and content keys. The first two get a fixed label prefix, and content is shown as is.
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
 * 测土配方结果列表：作物品种、产量、施肥建议。
 */
public class SoilListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater layoutInflater;

	public SoilListAdapter(List<Map<String, String>> list, Context ctx) {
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
			convertView = layoutInflater.inflate(R.layout.soil_item, parent, false);
			holder = new ViewHolder();
			// Only three fields are bound, to content1 to content3, so the layout's id order sets
			// the on-screen order.
			holder.varieties = (TextView) convertView.findViewById(R.id.content1);
			holder.yield = (TextView) convertView.findViewById(R.id.content2);
			holder.content = (TextView) convertView.findViewById(R.id.content3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = list.get(position);
		// For varieties "小麦" the row reads 品种：小麦. String concatenation renders a missing key as
		// the text null after the label.
		holder.varieties.setText("品种：" + item.get("varieties"));
		holder.yield.setText("产量：" + item.get("yield"));
		holder.content.setText(item.get("content"));
		return convertView;
	}

	static class ViewHolder {
		TextView varieties;
		TextView yield;
		TextView content;
	}
}
