/*
 * Binds expert maps to zjk_item rows through a view holder. Values are Objects, so each is turned
 * into text before display. name, ptitle and company go to name, content1 and content2, and pgood
 * gets a label prefix.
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
 * 专家库列表：姓名、职称、单位、擅长领域（详情见 ZjKuDetial）。
 */
public class ZjkListAdapter extends BaseAdapter {

	private List<Map<String, Object>> list;
	private LayoutInflater layoutInflater;

	public ZjkListAdapter(List<Map<String, Object>> list, Context ctx) {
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
			convertView = layoutInflater.inflate(R.layout.zjk_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.ptitle = (TextView) convertView.findViewById(R.id.content1);
			holder.company = (TextView) convertView.findViewById(R.id.content2);
			holder.pgood = (TextView) convertView.findViewById(R.id.content3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = list.get(position);
		// String.valueOf accepts any value type, e.g. an Integer 5 shows as 5, and a missing key
		// shows as null.
		holder.name.setText(String.valueOf(item.get("name")));
		holder.ptitle.setText(String.valueOf(item.get("ptitle")));
		holder.company.setText(String.valueOf(item.get("company")));
		// Concatenation converts the value the same way, e.g. pgood "水稻" gives 擅长：水稻.
		holder.pgood.setText("擅长：" + item.get("pgood"));
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView ptitle;
		TextView company;
		TextView pgood;
	}
}
