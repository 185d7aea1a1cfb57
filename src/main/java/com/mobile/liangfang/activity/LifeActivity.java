/*
 * Lists entries whose names and web addresses come from two parallel string array resources, and
 * opens LifeWeb with the tapped entry's name and address. Index i of lifeNames is paired with
 * index i of lifeUrls.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mobile.liangfang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifeActivity extends Activity {
	private SimpleAdapter adapter;
	private LinearLayout layLeft, layRight;
	private TextView title;
	private ListView listView;
	private String[] lifeNames, lifeUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lifeactivity);

		Resources res = getResources();
		// The two arrays are read once here, before initView builds the adapter from them.
		lifeNames = res.getStringArray(R.array.lifeInfoName);// 获取文件中的资源文件
		lifeUrls = res.getStringArray(R.array.lifeUrls);

		initView();
	}

	/** 初始化组件 **/
	private void initView() {
		layLeft = (LinearLayout) findViewById(R.id.layLeft);
		layRight = (LinearLayout) findViewById(R.id.layRight);
		layRight.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.ivTitleName);
		title.setText("娱乐广场");
		listView = (ListView) findViewById(R.id.listView);

		layLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		adapter = getAdapter(this);
		listView.setAdapter(adapter);

		// 列表监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// SimpleAdapter returns the map stored at that position, one of those built in
				// getAdapter.
				Map<String, String> items = (Map<String, String>) parent
						.getAdapter().getItem(position);
				Intent intent = new Intent();
				// LifeWeb reads these extras as its title and start page, and the name also
				// switches its back-key handling.
				intent.putExtra("name", items.get("names").toString());
				intent.putExtra("url", items.get("urls").toString());
				intent.setClass(LifeActivity.this, LifeWeb.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化适配器
	 * 
	 * @param cn
	 * @return SimpleAdapter
	 */
	private SimpleAdapter getAdapter(Context cn) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		// The loop runs over lifeNames, so lifeUrls needs at least as many entries; extra urls are
		// ignored.
		for (int i = 0; i < lifeNames.length; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("names", lifeNames[i]);
			item.put("urls", lifeUrls[i]);
			items.add(item);
		}
		// Only names is bound to a view; urls travels in the same map for the click handler.
		return new SimpleAdapter(cn, items, R.layout.life_item,
				new String[] { "names" }, new int[] { R.id.name });

	}
}
