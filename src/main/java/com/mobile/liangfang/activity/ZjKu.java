/*
 * Shows a searchable, paged list of expert records fetched from a server and opens a detail screen
 * for a tapped row. On creation an AsyncTask fetches the first-level categories for the first
 * spinner while a progress dialog shows, and picking a spinner item stores its id through the
 * handler. Pull-to-refresh, load-more and both search controls all go through loadData, which on a
 * worker thread builds the query from name, the three level ids and page, parses the JSON reply
 * into maps and posts them to mHandler. On the main thread the handler then replaces or extends
 * items, the list given to the list adapter.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.TaskArrayAdapter;
import com.mobile.liangfang.adapter.ZjkListAdapter;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.xlistview.AutoListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ZjKu
 * @Description:专家库
 * 
 */
public class ZjKu extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener{

	private LinearLayout LaySearch;

	private AutoListView hdList;

	private LinearLayout TitleLayLeft;
	private LinearLayout TitleLayRight;
	private Spinner spinner1, spinner2, spinner3;
	private TextView textView;
	private EditText editText;
	private Button searchBn;
	/**
	 * Task started in initData that fetches the first-level categories.
	 */
	getSpinnerData spinnerTask;
	private ProgressDialog progress;
	private ZjkListAdapter listAdapter;
	private SimpleAdapter adapter;
	private ArrayAdapter<String> arr_adapter;
	private TaskArrayAdapter spinner1Adapter, spinner2Adapter, spinner3Adapter;
	private ListView listView;
	private Handler mHandler;
	/**
	 * Search text, copied from editText by MyClickListener; empty until the first search.
	 */
	private String name = "";
	/**
	 * Category ids sent as firstLevel, secondLevel and thirdLevel; spinner1Id is set from the
	 * first spinner's selection through SPINNER1_CLICK.
	 */
	private String spinner1Id = "";
	private String spinner2Id = "";
	private String spinner3Id = "";
	/**
	 * One-based page number, set to 1 on refresh, raised on load-more and lowered again when that
	 * load returns null; it is only changed inside the synchronized block in loadData.
	 */
	private int page = 1;
	/**
	 * Rows per page, sent as perPageNum.
	 */
	private int pageNum = 20;

	private String cachePath = "";
	// 声明消息标识
	private static final int SPINNER1_LOAD = 101;
	private static final int SPINNER2_LOAD = 102;
	private static final int SPINNER3_LOAD = 103;
	private static final int SPINNER1_CLICK = 104;
	private static final int SPINNER2_CLICK = 105;
	private static final int SPINNER3_CLICK = 106;
	private static final int LISTVIEW_LOAD = 107;
	/**
	 * Posted by getData from the worker thread whenever its request or parsing throws.
	 */
	private static final int ERROR = 0X006C;
	private static final int IMG_ERROR = 0X006D;

	/**
	 * Each spinner entry is a map with "name" and "spinnerId", as built in
	 * getSpinnerData.onPostExecute.
	 */
	private List<Map<String, String>> spinner1_list = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> spinner2_list = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> spinner3_list = new ArrayList<Map<String, String>>();
	/**
	 * Rows for listAdapter, each with the fourteen keys set in addItem; this class changes it only
	 * in handler cases 0 and 1, which run on the main thread.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zjku);
		initData();
		initView();

		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		// 获取缓存目录路径
		if (sdCardExist) {
			// Internal files dir when external storage is mounted, internal cache dir otherwise.
			cachePath = getFilesDir().getPath();
		} else {
			cachePath = getCacheDir().getPath();
		}
		// Created on the main thread with no looper argument, so handleMessage runs on the UI
		// thread; this is how the worker thread in loadData and the AsyncTask hand results to the
		// views.
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case SPINNER1_LOAD:
					spinner1_list.clear();
					// The adapter still holds the list object it was built with, so the new list
					// is handed over with setData before the refresh notice.
					spinner1_list = (List<Map<String, String>>) msg.obj;
					spinner1Adapter.setData(spinner1_list);
					spinner1Adapter.notifyDataSetChanged();
					break;
				case SPINNER1_CLICK:
					String spinnerId = (String) msg.obj;
					Log.d("spinner1 点击值===", "===" + spinner1Id);
					spinner1Id = spinnerId;
					break;
				// A failed list load reaches here first, then the case 0 or 1 message with a null
				// list follows.
				case ERROR:
					if (progress != null) {
						progress.dismiss();
					}
					hdList.setResultSize(0,false);
					Toast.makeText(ZjKu.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
					break;
				
				// Refresh result (what 0): items is cleared first, so a new search or
				// pull-to-refresh replaces the rows instead of adding to them; an empty array
				// shows the empty-result toast, while a null list leaves the list empty.
				case 0:	
					hdList.onRefreshComplete();
	                items.clear();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> itemRes = (List<Map<String, Object>>) msg.obj;

					if (itemRes != null) {
						items.addAll(itemRes);
						hdList.setResultSize(itemRes.size(), true);
						listAdapter.notifyDataSetChanged();
						if(itemRes.size()==0){
							Toast.makeText(ZjKu.this, "查询结果为空", Toast.LENGTH_SHORT).show();
						}
					}else{
						hdList.setResultSize(0, false);
						listAdapter.notifyDataSetChanged();
					}
					
					break;
				
				// Load-more result (what 1): the next page is appended to items without clearing.
				case 1:	
					hdList.onLoadComplete();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> itemRes1 = (List<Map<String, Object>>) msg.obj;

					if (itemRes1 != null) {
						items.addAll(itemRes1);
						hdList.setResultSize(itemRes1.size(), true);
						listAdapter.notifyDataSetChanged();
					}else{
						hdList.setResultSize(0, false);
					}
					break;
				default:
					break;
				}
			};
		};
	}

	private void initData() {
		// 创建线程，获取一级目录
		spinnerTask = new getSpinnerData();
		String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getFirstLevel";
		spinnerTask.execute(url);
	}

	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView = (TextView) findViewById(R.id.ivTitleName);
		editText = (EditText) findViewById(R.id.editor);
		hdList = (AutoListView) findViewById(R.id.listView);
		LaySearch = (LinearLayout) findViewById(R.id.search);
		textView.setText("专家库");
		Log.d("===initView===", "=====专家库");
		searchBn = (Button) findViewById(R.id.searchBn);
        
		spinner1 = (Spinner) findViewById(R.id.spiner1);
		spinner2 = (Spinner) findViewById(R.id.spiner2);
		spinner3 = (Spinner) findViewById(R.id.spiner3);

		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		spinner1Adapter = new TaskArrayAdapter(spinner1_list, ZjKu.this);
		spinner1.setAdapter(spinner1Adapter);
		spinner2Adapter = new TaskArrayAdapter(spinner2_list, ZjKu.this);
		spinner2.setAdapter(spinner2Adapter);
		spinner3Adapter = new TaskArrayAdapter(spinner3_list, ZjKu.this);
		spinner3.setAdapter(spinner3Adapter);
	
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> itemNo = (Map<String, String>) parent
						.getItemAtPosition(position);
				// The selected map comes from spinner1_list, so it carries the "name" and
				// "spinnerId" keys set in onPostExecute.
				String name = itemNo.get("name").toString();
				String spinnerId = itemNo.get("spinnerId").toString();

				Log.d("Spinner1", "===position=" + position + " ===areaNo="
						+ spinnerId + "====name=" + name);

				// The id is only stored; the list is not reloaded until the next refresh or
				// search.
				Message msg = mHandler.obtainMessage();
				msg.what = SPINNER1_CLICK;
				msg.obj = spinnerId;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		listAdapter = new ZjkListAdapter(items, ZjKu.this);
		hdList.setAdapter(listAdapter);
		hdList.setOnRefreshListener(this);
		hdList.setOnLoadListener(this);
		hdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// addItem sets all fourteen keys copied below, so each get returns a value; they
				// go into the "item" extra under the same keys, which ZjKuDetial reads.
				Map<String, Object> item = (Map<String, Object>) parent
						.getItemAtPosition(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putCharSequence("name",		 item.get("name").toString());
				bundle.putCharSequence("ptitle",	 item.get("ptitle").toString());
				bundle.putCharSequence("exportTypes",item.get("exportTypes").toString());
				bundle.putCharSequence("pgood", 	 item.get("pgood").toString());
				bundle.putCharSequence("company",    item.get("company").toString());
				bundle.putCharSequence("birthday",	 item.get("birthday").toString());
				bundle.putCharSequence("experience", item.get("experience").toString());
				bundle.putCharSequence("hireTime",   item.get("hireTime").toString());
				bundle.putCharSequence("post",		 item.get("post").toString());
				bundle.putCharSequence("schools",	 item.get("schools").toString());
				bundle.putCharSequence("industry",	 item.get("industry").toString());
				bundle.putCharSequence("level",		 item.get("level").toString());
				bundle.putCharSequence("sex",		 item.get("sex").toString());
				bundle.putCharSequence("photo",		 item.get("photo").toString());
				
				
				intent.putExtra("item", bundle);
				intent.setClass(ZjKu.this, ZjKuDetial.class);
				startActivity(intent);
			}
		});
		
		hdList.setResultSize(0);

		searchBn.setOnClickListener(new MyClickListener());
		LaySearch.setOnClickListener(new MyClickListener());

	}
	
	@Override
	public void onLoad() {
		// The 1 passed here becomes the message code, so the result is handled as an append in
		// case 1.
		loadData(1);
		Log.d("==Tag= onload=", "===onload==");
	}
	@Override
	public void onRefresh() {
		// The 0 passed here becomes the message code, so the result replaces the list in case 0.
		loadData(0);
		Log.d("==Tag= refreash=", "===refresh==");
	}
	/**
	 * Runs the request on a new thread after a 300 ms pause; what is both the load kind (0
	 * refresh, 1 load-more) and the handler message code.
	 */
	private void loadData(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// One load at a time, so the replies come in order.
				synchronized (ZjKu.this) {
					Message msg = mHandler.obtainMessage();
					msg.what = what;
					if (what == 0) {
						page = 1;
					} else if (1 == what) {
						page ++;
					}
					// On failure getData posts ERROR itself, and this list message still follows with
					// a null list; a load-more then gives its page back.
					msg.obj = getData();
					if (1 == what && msg.obj == null) {
						page --;
					}
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Sends a GET for the current name, level ids and page, takes the "result" string and parses
	 * it as an array through addItem; returns null when that string is empty or when anything
	 * throws, posting ERROR only in the latter case.
	 */
	public List<Map<String, Object>> getData() {
		List<Map<String, Object>> result = null;
		try {
			// Example: with name "", no spinner choice and page 2, the query ends
			// "&firstLevel=&secondLevel=&thirdLevel=&page=2&perPageNum=20". The typed name is
			// URL-encoded as UTF-8; the ids from the server are concatenated as they are.
			String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getExportLibraryList" + "?name="
					+ URLEncoder.encode(name, "UTF-8") + "&firstLevel=" + spinner1Id + "&secondLevel="
					+ spinner2Id + "&thirdLevel=" + spinner3Id + "&page=" + page
					+ "&perPageNum=" + pageNum;
			String request = HttpRequest.getRequest(url);
			
			// A reply without a "result" key throws here and lands in the catch below.
			String res = new JSONObject(request).getString("result");
			if (res != null && !"".equals(res)) {
				JSONArray curJsonArray = new JSONArray(res);
				result = addItem(curJsonArray);
			}
		} catch (Exception ex) {
			mHandler.sendEmptyMessage(ERROR);
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Turns each JSON object into a map of the fourteen fields; a missing key throws
	 * JSONException, which fails the whole page in getData.
	 */
	public List<Map<String, Object>> addItem(JSONArray jsonArray) throws Exception {
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jo = (JSONObject) jsonArray.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("name",			jo.getString("name"));
			map.put("ptitle",		jo.getString("ptitle"));
			map.put("exportTypes",	jo.getString("exportTypes"));
			map.put("pgood",		jo.getString("pgood"));
			map.put("company",		jo.getString("company"));
			map.put("birthday",		jo.getString("birthday"));
			map.put("experience",	jo.getString("experience"));
			map.put("hireTime",		jo.getString("hireTime"));
			map.put("post",			jo.getString("post"));
			map.put("schools",		jo.getString("schools"));
			map.put("industry",		jo.getString("industry"));
			map.put("level",		jo.getString("level"));
			map.put("sex",			jo.getString("sex"));
			String photourl=		jo.getString("photo");
			String temp = "http://photos1.example:18048/";
			// A photo value no longer than the temp prefix, such as an empty string or the bare
			// prefix, is stored as "picNull", which ZjKuDetial checks before loading an image.
			if(photourl.length()>(temp.length())){
				map.put("photo",		jo.getString("photo"));
			}else{
				map.put("photo", "picNull");
			}
			

			result.add(map);
		}
		return result;
	}
	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Both the search layout and the search button share this listener.
			switch (v.getId()) {
			// Both copy the edit text into name before refreshing.
			case R.id.search:
				name = editText.getText().toString();
                loadData(0);
				break;
			case R.id.searchBn:
				name = editText.getText().toString();
				loadData(0);
				break;
			}
		}
	}

	/**
	 * Fetches the first-level categories: onPreExecute shows the progress dialog on the main
	 * thread, doInBackground fetches and extracts the "result" string, and onPostExecute builds
	 * name/spinnerId maps and posts SPINNER1_LOAD.
	 */
	private class getSpinnerData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress = DialogUtil.queryProgrees(ZjKu.this);
		}

		@Override
		protected String doInBackground(String... urls) {
			String res = null;
			Log.d("====参数====", urls[0]);
			try {
				res = HttpRequest.getRequest(urls[0]);
				res = new JSONObject(res).getString("result");

			} catch (Exception ex) {
				if (progress != null) {
					progress.dismiss();
				}
				Log.d("===getLeiData===", "===error===");
				ex.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONArray jsonArray = new JSONArray(result);

					List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
				
					List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
					List<Map<String, String>> list3 = new ArrayList<Map<String, String>>();
					Map<String, String> maps = null;
					Message msg = new Message();
					for (int i = 0; i < jsonArray.length(); i++) {
						maps = new HashMap<String, String>();
						JSONObject jo = (JSONObject) jsonArray.get(i);
						String name = jo.getString("name");
						String spinnerId = jo.getString("id");
						maps.put("name", name);
						maps.put("spinnerId", spinnerId);
						list1.add(maps);
					}
					// An empty array posts nothing, so the spinner keeps whatever it showed
					// before.
					if (!list1.isEmpty()) {
						msg.what = SPINNER1_LOAD;
						msg.obj = list1;
						mHandler.sendMessage(msg);
					}
					
				
				} catch (Exception ex) {
					if (progress != null) {
						progress.dismiss();
					}
					ex.printStackTrace();
				}
			}
			// Reached on success and after a caught parse error alike, so the dialog is closed in
			// both cases.
			if (progress != null) {
				progress.dismiss();
			}
		}
	}

}
