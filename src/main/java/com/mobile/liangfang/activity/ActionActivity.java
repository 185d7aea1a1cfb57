/*
 * Shows a grid of promotion tiles built from local parallel arrays. Each tile carries an image, a
 * title and a group id. The title bar's left area closes the screen, and the right area is hidden.
 * Tapping the first tile opens RegReceiveFlow with the tile's title and group id as "name" and
 * "groupId" extras. Tapping the second tile opens Recommend with no extras.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mobile.liangfang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ActionActivity extends Activity{
	
	private GridView gridView;
	private LinearLayout TitleLayLeft, TitleLayRight; 
	private TextView textView;
	
	/**
	 * images, titles and groupId are parallel arrays read at the same index by getAdapter; the
	 * loop there runs to titles.length, so the other two need at least as many entries.
	 */
	private int[] images = {R.drawable.reg_receive_flow, 
							R.drawable.recommend
							};
	
	private String[] titles = {"注册领流量", "推荐有礼"};
	private String[] groupId = {"101", "102"};
	
	private SimpleAdapter myAdapter;
	
	/**
	 * 界面重写
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action);
		
		initView();
	}

	
	/**
	 * 初始化控件
	 */
	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		// INVISIBLE keeps the right title area's space in the layout, so the title text stays
		// where the layout puts it.
		TitleLayRight.setVisibility(View.INVISIBLE);
		
		textView = (TextView) findViewById(R.id.ivTitleName);
		textView.setText("活动专区");
		
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActionActivity.this.finish();
			}
		});
		
		gridView = (GridView) findViewById(R.id.gridView);	
		//生成动态数组，并且转载数据
		myAdapter = getAdapter(this); 
		//添加并且显示
		gridView.setAdapter(myAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle data = new Bundle();
				Intent intent = new Intent();
				
				// Each item is a map built in getAdapter, so the "title" and "groupId" keys read
				// here must match the keys put there.
				Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position); 
				// Dispatch is by grid position, so array order decides the target screen: index 0
				// of the arrays opens RegReceiveFlow and index 1 opens Recommend.
				switch (position) {
				case 0:
					//代表该用户点击的是“注册领流量”
					intent.putExtra("name", item.get("title").toString());
					intent.putExtra("groupId", item.get("groupId").toString());
					intent.setClass(ActionActivity.this, RegReceiveFlow.class); 
					startActivity(intent);
					break;
			
				case 1:
					//代表该用户点击的是推荐有礼
					intent.setClass(ActionActivity.this, Recommend.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 用本地的图片、标题和分组生成网格适配器
	 * @param cn
	 * @return
	 */
	private SimpleAdapter getAdapter(Context cn) {
		List<Map<String, Object>> items = new ArrayList<Map<String,Object>>();
		
		for(int i = 0; i < titles.length; i++) {
			Map<String, Object>item = new HashMap<String, Object>();
			item.put("image", images[i]);
			item.put("title", titles[i]);
			item.put("groupId", groupId[i]);
			items.add(item);
		}
		
		// Only "image" and "title" are bound to views; "groupId" stays in each item map for the
		// click handler to read.
		return new SimpleAdapter(
				cn,
				items, 
				R.layout.grid_item_arg, 
				new String []{"image","title"}, 
				new int[]{R.id.img_item,R.id.text_item});
	}
	

}
