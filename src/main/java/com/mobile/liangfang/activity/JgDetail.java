/*
 * Shows a paged list of price quotes filtered by the county and two type ids from the intent plus
 * a typed search text, and opens a detail popup when a row is tapped. The first load, refresh and
 * search call loadData(0), and the list's load-more calls loadData(1). Each runs getData on a
 * worker thread, which builds the query URL from the shared filter fields and page, parses the
 * JSON through addItem and posts the rows to mHandler. The handler runs on the UI thread, replaces
 * or appends items (the list that listAdapter shows) and tells hdList how many rows came back.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.JgListAdapter;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.xlistview.AutoListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JgDetail extends Activity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	private static final int LOADING = 100, ERROR = 101, SUCC = 102,
			LIST_LOAD = 104;
	private LinearLayout TitleLayLeft, TitleLayRight, LaySearch;
	private EditText editText;
	private TextView textView;
	private AutoListView hdList;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private ListView listView;
	private SimpleAdapter adapter;
	private Handler mHandler;
	private JgListAdapter listAdapter;
	// 查询页码
	private int page = 1;
	// 每页条数
	private int pageNum = 20;
	private ProgressDialog progress;

	/**
	 * items is shared with listAdapter; it is only changed in handleMessage on the UI thread, each
	 * change followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();// 列表数据
	// 查询条件
	private String oneTypeId,// 类型1
			twoTypeId,// 类型2
			countyNo, // 城区
			content = "";// 查询内容

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskonedetail);
		Intent intent = getIntent();
		twoTypeId = intent.getStringExtra("twoTypeId");// 从主页传过来的二级类别
		countyNo = intent.getStringExtra("countyNo");// 从主页传过来的区域

		oneTypeId = intent.getStringExtra("oneTypeId");

		Log.d("===Detail task one==", "==" + twoTypeId + "===" + countyNo + "=="
				+ oneTypeId);

		initView();

		// Message codes match loadData's what: 0 replaces the rows, 1 appends them, and ERROR
		// comes from getData's catch. A null obj means the fetch threw or the server's result
		// field was empty.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> result = (List<Map<String, String>>) msg.obj;
				switch (msg.what) {
				// 更新数据
				case 0:
					hdList.onRefreshComplete();
					// Clearing before the null check means a failed refresh leaves an empty list
					// rather than the old rows.
					items.clear();
					if (result != null) {// 数据加载成功
						items.addAll(result);
						hdList.setResultSize(result.size(), true);
						listAdapter.notifyDataSetChanged();
						if (result.size() == 0) {
							Toast.makeText(JgDetail.this, "查询结果为空",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						hdList.setResultSize(0, false);// 加载为空
						listAdapter.notifyDataSetChanged();
					}
					break;

				case 1:
					hdList.onLoadComplete();
					if (result != null) {// 数据加载成功
						items.addAll(result);
						hdList.setResultSize(result.size(), true);
						listAdapter.notifyDataSetChanged();// 通知数据适配器更新数据
					} else {
						// On a failed next page the rows already shown are kept, and loadData has
						// already stepped page back.
						hdList.setResultSize(0, false);// 加载为空
					}
					break;
				// getData posts ERROR before loadData sends its own message, so this toast is
				// followed by a 0 or 1 message carrying null rows.
				case ERROR:
					if (progress != null) {
						progress.dismiss();
					}
					hdList.setResultSize(0, false);
					Toast.makeText(JgDetail.this, "网络异常，加载数据失败",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

	}

	/** 初始化 **/

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.ivTitleName);// 这个是表头的
		hdList = (AutoListView) findViewById(R.id.listView);
		LaySearch = (LinearLayout) findViewById(R.id.search);// 查询
		editText = (EditText) findViewById(R.id.editor);// 查询条件
		LaySearch.setOnClickListener(new MyClickListener());
		textView.setText("价格详情");

		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				finish();
			}

		});

		listAdapter = new JgListAdapter(items, JgDetail.this);
		hdList.setAdapter(listAdapter);
		hdList.setOnRefreshListener(this);
		hdList.setOnLoadListener(this);
		loadData(0);

		hdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> item = (Map<String, String>) parent
						.getAdapter().getItem(position);
				showPopUp(item);
			}
		});
	}

	/***
	 * 显示弹窗
	 */
	private void showPopUp(Map<String, String> item) {
		// 获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// The popup is 80% of screen width and 35% of height; on a 1080 by 1920 screen that is 864
		// by 672 pixels.
		int width = (int) (screenWidth * 0.8);
		int height = (int) (screenHeight * 0.35);
		inflater = (LayoutInflater) JgDetail.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(R.layout.pop_window, null);
		TextView name = (TextView) popView.findViewById(R.id.name);
		TextView content1 = (TextView) popView.findViewById(R.id.content1);// 品种
		TextView content2 = (TextView) popView.findViewById(R.id.content2);
		TextView content3 = (TextView) popView.findViewById(R.id.content3);// 时间
		TextView content4 = (TextView) popView.findViewById(R.id.content4);
		// These keys are the five that addItem stores for every row, so toString has a value for
		// each one.
		name.setText(item.get("areaName").toString());
		content1.setText(item.get("oneTypeName").toString());
		content2.setText(item.get("twoTypeName").toString());
		content3.setText(item.get("date").toString());
		content4.setText(item.get("content").toString());

		// Each tap builds a new popup, and the field keeps only the latest one, which the back
		// button and onStop dismiss.
		popupWindow = new PopupWindow(popView, width, height);
		popupWindow.setFocusable(false);
		// The popup is not focusable, so key events such as back still reach the activity.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.white));
		// 显示位置
		popupWindow.showAtLocation(hdList, Gravity.CENTER, 0, 10);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the popup from staying attached once the activity is no longer
		// visible.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * onLoad asks for the next page and onRefresh restarts from page 1; both only start a worker
	 * and return at once.
	 */
	@Override
	public void onLoad() {
		loadData(1);
		Log.d("==Tag= onload=", "===onload==");

	}

	@Override
	public void onRefresh() {
		loadData(0);
		Log.d("==Tag= refreash=", "===refresh==");
	}

	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.search:
				// The search text is kept in content, so later refreshes and next pages use the
				// same filter; a new search restarts at page 1.
				content = editText.getText().toString();
				loadData(0);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Runs the request on a new worker thread. A what of 0 restarts at page 1, and 1 moves to the
	 * next page; the same value is sent back as the message code. page is changed on this thread
	 * before getData reads it, one load at a time, and a next page that got no rows is given back.
	 */
	private void loadData(final int what) {
		// 从服务器获取数据
		new Thread(new Runnable() {
			public void run() {

				try {
					// loadData(0) is first called from initView, before onCreate assigns mHandler;
					// this 300 ms pause comes before mHandler is read.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (JgDetail.this) {
					Message msg = mHandler.obtainMessage();
					msg.what = what;

					if (what == 0) {
						// 分页起始位置
						page = 1;
					} else if (1 == what) {
						page++;
					}
					msg.obj = getData();
					// Example: page is 3 and a next-page load sets it to 4; if getData returns
					// null it goes back to 3. An empty array gives an empty list, not null, so in
					// that case page stays 4.
					if (1 == what && msg.obj == null) {
						page--;
					}
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	public List<Map<String, String>> getData() {
		List<Map<String, String>> result = null;
		try {
			// Only content is URL-encoded; the other filter values go in as given, and a null one
			// becomes the text "null" through string concatenation.
			String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getPriceQuotesList?countyNo="
					+ countyNo
					+ "&oneTypeId="
					+ oneTypeId
					+ "&twoTypeId="
					+ twoTypeId
					+ "&content="
					+ URLEncoder.encode(content, "UTF-8")
					+ "&page="
					+ page
					+ "&perPageNum="
					+ pageNum;

			Log.d("====getdata==", url);
			String request = HttpRequest.getRequest(url);

			// getData returns null when result is empty or when anything throws, including a
			// missing result key or bad JSON; in the throwing case ERROR is also posted.
			String res = new JSONObject(request).getString("result");
			if (res != null && !"".equals(res)) {

				JSONArray curJsonArray = new JSONArray(res); // 获取到list的数组
				result = addItem(curJsonArray);
			}

		} catch (Exception e) {
			mHandler.sendEmptyMessage(ERROR);
			e.printStackTrace();
		}
		return result;
	}

	/** 将JSON数组解析为列表数据 **/
	public List<Map<String, String>> addItem(JSONArray jsonArray)
			throws Exception {

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each element must be an object holding content, date, areaInfo.name, oneType.name
			// and twoType.name; a missing key makes getString throw, which drops the whole page
			// through getData's catch.
			JSONObject jo = (JSONObject) jsonArray.get(i);
			HashMap<String, String> map = new HashMap<String, String>();
			String content = jo.getString("content");
			String date = jo.getString("date");// 时间

			// 获取区域
			JSONObject areaInfo = jo.getJSONObject("areaInfo");
			String areaName = areaInfo.getString("name"); // 区域名称
			areaInfo.optString("countyName");
			JSONObject oneType = jo.getJSONObject("oneType");
			JSONObject twoType = jo.getJSONObject("twoType");
			String oneTypeName = oneType.getString("name"); // 品种
			String twoTypeName = twoType.getString("name");
			map.put("content", content);
			map.put("date", date);
			map.put("areaName", areaName);
			map.put("oneTypeName", oneTypeName);
			map.put("twoTypeName", twoTypeName);
			result.add(map);
		}
		return result;
	}
}
