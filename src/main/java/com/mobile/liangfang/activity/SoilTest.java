/*
 * Shows a paged list of soil-test records for a phone number the user types, plus a text panel
 * that can be expanded and collapsed. A search, a pull-to-refresh or a load-more request calls
 * loadData, which runs getData on a worker thread. getData builds a query URL from phoneNo, page
 * and pageNum, and addItem turns the returned JSON array into maps keyed varieties, yield and
 * content. The list goes to mHandler on the main thread, which either replaces or extends the
 * shared items list that SoilListAdapter displays.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.SoilListAdapter;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.xlistview.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 测土配方
 */
public class SoilTest extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	private AutoListView hdList;
	private SoilListAdapter listAdapter;
	private ProgressDialog progress;
	/**
	 * One-based page index: set to 1 on refresh and advanced on load-more, only while the activity
	 * lock in loadData is held.
	 */
	private int page = 1;
	/**
	 * Page size, sent as perPageNum on every request.
	 */
	private int pageNum = 20;
	private EditText phone;
	/**
	 * Backing list shared with SoilListAdapter; it is changed only inside mHandler on the main
	 * thread, each time followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	/**
	 * Copy of the phone field, taken on the main thread in loadData and read by getData on the
	 * worker thread.
	 */
	private String phoneNo = "";
	private Button bnSearch;
	private CheckBox checkBox;

	private Handler mHandler;
	/**
	 * Kept apart from 0 and 1, which are both the loadData modes and the message codes for refresh
	 * and load-more.
	 */
	private final static int ERROR = 101;

	private LinearLayout rel_more;
	private LinearLayout lay_par;
	private LinearLayout lay_list;

	// "展开/收缩"控件
	private RelativeLayout mShowMore;
	private ImageView mImageSpread;
	private ImageView mImageShrinkUp;

	// 文字收缩的最大行数
	private static final int VIDEO_CONTENT_DESC_MAX_LINE = 2;
	// 显示内容的TextView
	private TextView textSoil;
	private TextView moreTxt;
	// "更多"和"收起"按钮的两种状态
	private static final int SHOW_CONTENT_NONE_STATE = 0;
	/**
	 * The toggle only flips between SHRINK_UP_STATE and SPREAD_STATE; the click listener ignores
	 * any other value.
	 */
	private static final int SHRINK_UP_STATE = 1;
	private static final int SPREAD_STATE = 2;
	// 当前按钮的状态
	private int mState = SHRINK_UP_STATE;
	private LinearLayout TitleLayLeft, TitleLayRight;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soil);
		initView();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message code equals the argument given to loadData: 0 replaces the rows, 1
				// appends them, ERROR reports a failure.
				switch (msg.what) {
				case 0: // 刷新
					hdList.onRefreshComplete();
					// A refresh clears the old rows first, so a null result leaves the list empty
					// and calls setResultSize(0, false).
					items.clear();
					List<Map<String, String>> result = (List<Map<String, String>>) msg.obj;
					if (result != null) {
						items.addAll(result);
						hdList.setResultSize(result.size(), true);
						listAdapter.notifyDataSetChanged();
						if (result.size() == 0) {
							Toast.makeText(SoilTest.this, "查询结果为空", Toast.LENGTH_SHORT).show();
						}
					} else {
						hdList.setResultSize(0, false);
						listAdapter.notifyDataSetChanged();
					}

					break;
				case 1: // 加载更多

					hdList.onLoadComplete();
					List<Map<String, String>> resultLoad = (List<Map<String, String>>) msg.obj;
					if (resultLoad != null) {
						// Load-more appends to the rows already shown instead of replacing them.
						items.addAll(resultLoad);
						hdList.setResultSize(resultLoad.size(), true);
						listAdapter.notifyDataSetChanged();

					} else {
						hdList.setResultSize(0, false);
					}

					break;
				// getData posts ERROR itself before it returns null, so a failed load delivers
				// ERROR and then a 0 or 1 message with a null result.
				case ERROR:
					if (progress != null) {
						progress.dismiss();
					}
					hdList.setResultSize(0, false);
					Toast.makeText(SoilTest.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void initView() {

		// 头部标题栏
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = ((TextView) findViewById(R.id.ivTitleName));
		textView.setText("测土配方");

		textSoil = (TextView) findViewById(R.id.text2);
		moreTxt = (TextView) findViewById(R.id.moretxt);
		rel_more = (LinearLayout) findViewById(R.id.rel_more);
		lay_par = (LinearLayout) findViewById(R.id.lay_par);
		lay_list = (LinearLayout) findViewById(R.id.lay_list);

		mShowMore = (RelativeLayout) findViewById(R.id.show_more);
		mImageSpread = (ImageView) findViewById(R.id.spread);
		mImageShrinkUp = (ImageView) findViewById(R.id.shrink_up);
		mShowMore.setOnClickListener(new MyClickListener());

		// 返回
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		hdList = (AutoListView) findViewById(R.id.listView);
		listAdapter = new SoilListAdapter(items, this);
		hdList.setAdapter(listAdapter);
		hdList.setOnRefreshListener(this);
		hdList.setOnLoadListener(this);
		// No results until the first search or refresh.
		hdList.setResultSize(0);

		checkBox = (CheckBox) findViewById(R.id.check);
		phone = (EditText) findViewById(R.id.phone);

		bnSearch = (Button) findViewById(R.id.bnSearch);
		bnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Search reuses the refresh path, so it restarts at page 1 with the current phone
				// text.
				loadData(0);
			}
		});
	}

	@Override
	public void onLoad() {
		loadData(1);

	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	/**
	 * what picks the mode: 0 restarts at page 1 and 1 asks for the next page. The same value
	 * becomes the message code.
	 */
	private void loadData(final int what) {
		// 号码在主线程读取
		this.phoneNo = this.phone.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Short pause before the request; an interrupt is only logged and the load
					// goes on.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 一次只加载一页; 没取到的下一页退回, 下次重取
				synchronized (SoilTest.this) {
					Message msg = mHandler.obtainMessage();
					msg.what = what;
					if (what == 0) {
						page = 1;
					} else if (1 == what) {
						page++;
					}
					msg.obj = getData();
					if (1 == what && msg.obj == null) {
						page--;
					}
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 从网络获取数据
	 */
	public List<Map<String, String>> getData() {
		// Stays null on any exception or an empty result field, and callers treat null as a
		// failure.
		List<Map<String, String>> result = null;
		try {
			StringBuffer sb = new StringBuffer("http://203.0.113.10/shlf.mobile/action/client/interfaces/");
			sb.append("getSoilTestingList?");
			sb.append("phoneNo=" + phoneNo);
			sb.append("&page=" + page);
			sb.append("&perPageNum=" + pageNum);

			String url = sb.toString();

			String request = HttpRequest.getRequest(url);
			JSONObject jo = new JSONObject(request);
			String res = jo.getString("result");
			// An empty result string gives null rather than an empty list, so the refresh case
			// takes its null branch and shows no empty-result toast.
			if (res != null && !"".equals(res)) {
				JSONArray curJsonArray = new JSONArray(res);
				result = addItem(curJsonArray);
			}

		} catch (Exception e) {
			// Posted from the worker thread; the Handler delivers it on the main thread.
			mHandler.sendEmptyMessage(ERROR);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 将JSON数组解析为列表
	 * 
	 * @param jsonArray
	 * @throws Exception
	 */
	public List<Map<String, String>> addItem(JSONArray jsonArray) throws Exception {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jo = (JSONObject) jsonArray.get(i);

			Map<String, String> map = new HashMap<String, String>();

			String varieties = jo.getString("varieties");
			String yield = jo.getString("yield");
			String content = jo.getString("content");

			map.put("varieties", varieties);
			map.put("yield", yield);
			map.put("content", content);

			result.add(map);
		}

		return result;
	}

	/**
	 * Weights go to rel_more, lay_par and lay_list in that order: 2.2/3.3/5 when collapsed and
	 * 5.1/5.9/3.5 when expanded. Expanding gives the text more space and the list less.
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.show_more:
				/* 判断当前所处的状态,已展开/已收缩 */
				if (mState == SPREAD_STATE) {
					/* 设置shrinkUp的状态 */
					textSoil.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
					// Measures the view again after its line limit changes.
					textSoil.requestLayout();
					mImageShrinkUp.setVisibility(View.GONE);
					mImageSpread.setVisibility(View.VISIBLE);
					mState = SHRINK_UP_STATE;

					moreTxt.setText("更多");
					rel_more.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.2f));
					lay_par.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.3f));
					lay_list.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 5f));

				} else if (mState == SHRINK_UP_STATE) {
					// Expanding clears the label and raises the line limit to Integer.MAX_VALUE.
					moreTxt.setText("");
					/* 设置spread的状态 */
					textSoil.setMaxLines(Integer.MAX_VALUE);
					textSoil.requestLayout();
					mImageShrinkUp.setVisibility(View.VISIBLE);
					mImageSpread.setVisibility(View.GONE);
					mState = SPREAD_STATE;

					rel_more.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.1f));
					lay_par.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.9f));
					lay_list.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.5f));
				}
				break;
			}
		}
	}
}
