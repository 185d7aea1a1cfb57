/*
 * Drives a three-level cascading picker (area, county, type) fed by HTTP JSON queries, then lists
 * search results in a grid and opens a detail screen for a tapped cell. Background tasks fetch and
 * parse each reply and hand the parsed lists to a main-thread Handler by message code. The handler
 * rebinds the spinner or grid adapters and turns spinner selections into the next fetch. A
 * spinner1 pick loads county choices, a spinner2 pick loads type choices, and a spinner3 pick
 * records the county and type used by the search button. The groupId intent extra chooses both the
 * search endpoint and the detail activity a grid tap launches.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.GridItemAdapter;
import com.mobile.liangfang.adapter.TaskArrayAdapter;
import com.mobile.liangfang.entity.ChooseLei;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZjActivity extends Activity {
	
	private LinearLayout TitleLayLeft;
	private LinearLayout TitleLayRight;
	private Spinner spinner1;
    private Spinner spinner2;
    private Spinner spinner3;
    private GridView gridView;
    private ProgressDialog progress;
    private GridItemAdapter gridAdapter;
    private TaskArrayAdapter spinner1Adapter;
  	private TaskArrayAdapter spinner2Adapter;
  	private TaskArrayAdapter spinner3Adapter;
  	private Button search;
  	private ChooseLei choLei;
  	private TextView textView;
  	private getData getData;
  	private getLeiData taskData;
  	/**
  	 * Backing lists for the three spinners and the grid. The handler replaces each reference when
  	 * new data arrives, so the adapters receive the new list through setData rather than keeping
  	 * these first instances.
  	 */
  	private List<Map<String, String>> city_list = new ArrayList<Map<String,String>>();
  	private List<Map<String, String>> county_list = new ArrayList<Map<String,String>>();
  	private List<Map<String, String>> Lei_list = new ArrayList<Map<String,String>>();
    private List<Map<String, String>> grid_list = new ArrayList<Map<String,String>>();
  	private List<ChooseLei> list1 =  new ArrayList<ChooseLei>();
    private List<ChooseLei> list2 =  new ArrayList<ChooseLei>();
    private List<ChooseLei> list3 =  new ArrayList<ChooseLei>();
  	private Handler mHandler;
  	/**
  	 * County and type of the current spinner3 choice, read by the search button to build the grid
  	 * query. They stay null until a type is picked, and string concatenation then puts the text
  	 * "null" into the query.
  	 */
  	private String countyNo_s;
  	private String oneTypeId_s;
  	private String groupId;
  	/**
  	 * County and type parsed back out of the last grid request, so a grid tap forwards the values
  	 * that produced the visible grid even if the spinners have changed since.
  	 */
  	private String send_countyNo;
  	private String send_oneTypeId;
	/**
	 * Message codes for mHandler: each *_LOAD code carries a parsed list to rebind an adapter, and
	 * each *_CLICK code carries a spinner selection to act on.
	 */
	private final static int SPINNER1_LOAD = 1;
	private final static int SPINNER2_LOAD = 2;
	private final static int SPINNER3_LOAD = 3;
	private final static int SPINNER1_CLICK = 4;
	private final static int SPINNER2_CLICK = 5;
	private final static int SPINNER3_CLICK = 6;
	private final static int GRID_LOAD = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskone);
		// Starts the first area fetch before mHandler is assigned. This works because the task's
		// onPostExecute runs on the main thread and cannot run until onCreate has returned, and by
		// then the handler exists.
		initData();
		initView();
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SPINNER1_LOAD:
					// Empties the list the adapter currently holds, then swaps in the new one;
					// setData followed by notifyDataSetChanged makes the spinner redraw from it.
					city_list.clear();
					city_list = (List<Map<String, String>>) msg.obj;
					spinner1Adapter.setData(city_list);
					spinner1Adapter.notifyDataSetChanged();
					break;
				case SPINNER2_LOAD:
					county_list.clear();
					county_list = (List<Map<String, String>>) msg.obj;
					spinner2Adapter.setData(county_list);
					spinner2Adapter.notifyDataSetChanged();
					break;
				case SPINNER3_LOAD:
					Lei_list.clear();
					Lei_list = (List<Map<String, String>>) msg.obj;
					spinner3Adapter.setData(Lei_list);
					spinner3Adapter.notifyDataSetChanged();
					break;
				// A first-level pick fetches that area's child entries. getLeiData sorts the reply
				// by level and sends a *_LOAD code for each level that has entries.
				case SPINNER1_CLICK:
					String areaNo = (String)msg.obj;
					String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getSonList?areaNo="
						+ areaNo;
				
					taskData = new getLeiData();
					taskData.execute(url);
					break;
				case SPINNER2_CLICK:
					String countyNo = (String)msg.obj;
					String countyurl = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getOneTypeId?countyNo="+countyNo ;
					taskData = new getLeiData();
					taskData.execute(countyurl);
					break;
				// The last level triggers no fetch and only records countyNo and oneTypeId for the
				// search button. The locals shadow the fields of the same name, hence the
				// ZjActivity.this qualifier below.
				case SPINNER3_CLICK:
					Map<String, String> item = (Map<String, String>)msg.obj;
					String name = item.get("name").toString();
					String areaNo_s = item.get("areaNo").toString();
					String countyNo_s = item.get("countyNo").toString();
					String oneTypeId_s = item.get("oneTypeId").toString();
                    
                            ZjActivity.this.countyNo_s = countyNo_s;
                            ZjActivity.this.oneTypeId_s = oneTypeId_s;
					
					break;
				// Swaps in the parsed id/name maps so the grid shows the latest search result.
				case GRID_LOAD:
					grid_list.clear();
					grid_list = ( List<Map<String, String>>) msg.obj;
					gridAdapter.setData(grid_list);
					gridAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	/**
	 * Requests the top-level list. getLeiData parses the reply, and entries that have neither a
	 * countyNo nor a oneTypeId fill spinner1.
	 */
	private void initData() {
		String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAreaList";
		taskData = new getLeiData();
		taskData.execute(url);
	}

	/**
	 * Binds views and adapters and wires the listeners. The launching Intent must carry a
	 * "groupId" extra: it is compared with equals here and in the click handlers, so a missing
	 * extra throws a NullPointerException.
	 */
	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView =(TextView) findViewById(R.id.ivTitleName);
		gridView = (GridView)findViewById(R.id.gridView);
		spinner1= (Spinner) findViewById(R.id.spinner1);
		spinner2= (Spinner) findViewById(R.id.spinner2);
		spinner3= (Spinner) findViewById(R.id.spinner3);
		spinner1Adapter = new TaskArrayAdapter(city_list,this);
		spinner1.setAdapter(spinner1Adapter);
		spinner2Adapter = new TaskArrayAdapter(county_list,this);
		spinner2.setAdapter(spinner2Adapter);
		spinner3Adapter = new TaskArrayAdapter(Lei_list,this);
		spinner3.setAdapter(spinner3Adapter);
		search =(Button) findViewById(R.id.search);
		groupId = getIntent().getStringExtra("groupId");
		// Only groups "101" and "102" set a title; any other value leaves the title text
		// unchanged.
		if(groupId.equals("101")){
			textView.setText("专家指导");
		}else if(groupId.equals("102")){
			textView.setText("价格行情");
		}
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		choLei =new ChooseLei();
		//省、地市选项
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Items are the maps built by getLeiData, so a city entry holds "name" and
				// "areaNo". The areaNo is posted as SPINNER1_CLICK so the handler can fetch that
				// area's children.
				Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
				String name = item.get("name").toString();
				String areaNo = item.get("areaNo").toString();
			    Log.d("Spinner1","===position="+position+" ===areaNo="+areaNo+"====name="+name);
				Message msg = mHandler.obtainMessage();
				msg.what = SPINNER1_CLICK;
				msg.obj = areaNo;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		//县市、区选项
		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// County maps also hold "countyNo", which is posted so the handler can fetch the
				// type list for that county.
				Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
				String name = item.get("name").toString();
			    String countyNo = item.get("countyNo").toString();
				Message msg = mHandler.obtainMessage();
				msg.what = SPINNER2_CLICK;
				msg.obj = countyNo;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		//具体内容选项
		spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The whole map is posted because the handler reads both countyNo and oneTypeId
				// from it. Any key missing from the map throws before the message is sent.
				Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
				String name = item.get("name").toString();
				String areaNo = item.get("areaNo").toString();
				String countyNo = item.get("countyNo").toString();
				String oneTypeId = item.get("oneTypeId").toString();
				Message msg = mHandler.obtainMessage();
				msg.what = SPINNER3_CLICK;
				msg.obj = item;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		//搜索功能
		search.setOnClickListener(new MyListenerClick());
		gridAdapter = new GridItemAdapter(ZjActivity.this, grid_list);
		gridView.setAdapter(gridAdapter);
		// A tap passes the cell's id as twoTypeId, together with the county and type of the search
		// that filled the grid. groupId picks the detail screen, and any other group opens
		// nothing.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) parent.getAdapter().getItem(position);
                String twoTypeId = item.get("id").toString();
				if(groupId.equals("101")){
					intent.putExtra("twoTypeId", twoTypeId);
					intent.putExtra("countyNo", send_countyNo);
					intent.putExtra("oneTypeId", send_oneTypeId);
					intent.setClass(ZjActivity.this,DetailTaskOne.class);
					startActivity(intent);
				}
				if(groupId.equals("102")){
					intent.putExtra("twoTypeId", twoTypeId);
					intent.putExtra("countyNo", send_countyNo);
					intent.putExtra("oneTypeId", send_oneTypeId);
					intent.setClass(ZjActivity.this,JgDetail.class);
					startActivity(intent);
				}
			}
		});

	}
        //搜索按钮监听事件
	private class MyListenerClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Switches on the view id so only the search button acts. groupId chooses between the
			// answers-type and price-quotes endpoints, and both are queried with the current
			// countyNo_s and oneTypeId_s.
			switch (v.getId()){
			case R.id.search:
				if(groupId.equals("101")){
					String url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getAnswersTypeList"
							+ "?countyNo=" + countyNo_s+"&oneTypeId="+oneTypeId_s;
					new getGridData().execute(url);
				}else if(groupId.equals("102")){
					String jg_url = "http://203.0.113.16/shlf.mobile/action/client/interfaces/getPriceQuotesType"
							+ "?countyNo=" + countyNo_s+"&oneTypeId="+oneTypeId_s;
					new getGridData().execute(jg_url);
				}
				break;
			default:
				break;
		
			}
			
		}
		
	}
	private class getData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = DialogUtil.queryProgrees(ZjActivity.this);

		}
		@Override
		protected String doInBackground(String... arg0) {
			String res = null;
			Log.d("====参数==", arg0[0]);
			try {
				 res = HttpRequest.getRequest(arg0[0]);
				JSONObject jo = new JSONObject(res);
				res = jo.getString("result");
			} catch (Exception e) {
				if (progress != null) {
					progress.dismiss();
				}
				Log.d("===getLeiData===", "===error===");
				e.printStackTrace();
			}
			return res;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null){
				try{
				JSONArray jsonArray = new JSONArray();
			    for(int i=0;i<jsonArray.length();i++){
			    	JSONArray jsArray = jsonArray.getJSONArray(i);
			    	for(int j =0; j<jsArray.length();j++){
			    		if(i==0){
			    			 JSONObject cityObject = (JSONObject) jsArray.get(j);
			    			 String areaNo = cityObject.getString("areaNo");
			    			 String name = cityObject.getString("name");
			    			 Log.d("res===", "==areaNo="+areaNo+"==name=="+name);
			                	choLei.setAreaNo(areaNo);
							    choLei.setName(name);
							    list1.add(choLei);
							    Message msg = mHandler.obtainMessage();
							    msg.what = SPINNER1_LOAD;
							    msg.obj = list1;
							    mHandler.sendMessage(msg);
			    		}else if(i==1){
			    			JSONObject countyObject = (JSONObject) jsArray.get(j);
			    			String areaNo = countyObject.getString("areaNo");
			    			String name = countyObject.getString("name");
			    			String countyNo = countyObject.getString("countyNo");
			    			choLei.setAreaNo(areaNo);
				    		 choLei.setName(name);
				    		 choLei.setCountyNo(countyNo);
                		     list2.add(choLei);
                		     Message msg = mHandler.obtainMessage();
                		     msg.what = SPINNER2_LOAD;
                			 msg.obj = list2;
                		     mHandler.sendMessage(msg);
			    		}else if(i==2){
			    			JSONObject leiObject = (JSONObject) jsArray.get(j);
			    			String areaNo = leiObject.getString("areaNo");
			    			String name = leiObject.getString("name");
			    			String countyNo = leiObject.getString("countyNo");
			    			String oneTypeId = leiObject.getString("oneTypeId");
			    			choLei.setAreaNo(areaNo);
			                choLei.setName(name);
			                choLei.setCountyNo(countyNo);
			                choLei.setOneTypeId(oneTypeId);
			                list3.add(choLei);
			                Message msg = mHandler.obtainMessage();
			                msg.what = SPINNER3_LOAD;
			                msg.obj = list3;
			                mHandler.sendMessage(msg);
			    		}
			    		
			    	}
			    	
			    }
				}catch(JSONException e){
					if (progress != null) {
						progress.dismiss();
					}
					e.printStackTrace();
				}
			}
			if (progress != null) {
				progress.dismiss();
			}
		
		}
		
	}

	//格子数据加载
	private class getGridData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each task overwrites the shared progress field, so later dismiss calls act on the
			// dialog of the most recently started task.
			progress = DialogUtil.queryProgrees(ZjActivity.this);

		}

		@Override
		protected String doInBackground(String... arg0) {
            // Returns the reply's "result" string. If the request, the JSON parse or the key
            // lookup fails, it returns null (or the raw reply if only the lookup fails), and
            // onPostExecute handles that.
            String res = null;
            Log.d("==grid Url===", arg0[0]);
			try {
				res = HttpRequest.getRequest(arg0[0]);
				JSONObject jo = new JSONObject(res);
				res = jo.getString("result");
			    // read countyNo and oneTypeId back out of the request url
			    String url = arg0[0];
			    // The query values are cut back out of the URL. For "...?countyNo=12&oneTypeId=3",
			    // the start index lands just after "countyNo=" and the end index at "&oneTypeId=",
			    // giving send_countyNo "12" and send_oneTypeId "3". A value containing
			    // "&oneTypeId=" would split at the wrong place.
			    int send_countyNo_id = url.indexOf("countyNo=")+"countyNo=".length();
			    int send_oneTypeId_id = url.indexOf("&oneTypeId=");
			    send_countyNo = url.substring(send_countyNo_id, send_oneTypeId_id);
			    send_oneTypeId =url.substring(send_oneTypeId_id+"&oneTypeId=".length());
			    Log.d("===get 参数===","===="+send_countyNo+"===="+send_oneTypeId);
			} catch (Exception e) {
				if (progress != null) {
					progress.dismiss();
				}
				Log.d("===get GridData===","===error===");
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			// Every element must have "id" and "name". One bad element aborts the whole list, no
			// GRID_LOAD is sent, and the grid keeps its previous contents.
			if (res != null) {
				try {
					List<Map<String, String>> list = new ArrayList<Map<String,String>>();
					JSONArray jsonArray = new JSONArray(res);
					for(int i=0; i<jsonArray.length();i++){
						Map<String, String> maps = new HashMap<String, String>();
						JSONObject jo =  (JSONObject) jsonArray.get(i);
						String id = jo.getString("id");
						String name = jo.getString("name");
						maps.put("id", id);
						maps.put("name", name);
						list.add(maps);
					}
					Message msg = mHandler.obtainMessage();
					msg.what = GRID_LOAD;
					msg.obj = list;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					if (progress != null) {
						progress.dismiss();
					}
					Log.d("====search gridView", "===报错了===");
					e.printStackTrace();
				}

			} else {
			Log.d("====res", "查询结果为null");
			}
			// Reached on success, on a parse failure and on a null result, so the dialog closes in
			// every case.
			if (progress != null) {
				progress.dismiss();
			}
		}

	}

	//省、地市、县市、区、问题类型选项加载
	private class getLeiData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = DialogUtil.queryProgrees(ZjActivity.this);

		}
		@Override
		protected String doInBackground(String... arg0) {
			String res = null;
			Log.d("====参数====", arg0[0]);
			try {
				 // Same contract as the grid task: the "result" string on success. On failure
				 // onPostExecute finds no result, or an unparsable one, and sends nothing.
				 res = HttpRequest.getRequest(arg0[0]);
				JSONObject jo = new JSONObject(res);
				res = jo.getString("result");
			} catch (Exception e) {
				if (progress != null) {
					progress.dismiss();
				}
				Log.d("===getLeiData===", "===error===");
				e.printStackTrace();
			}
			return res;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null){
				try{
				// The result is one flat array whose entries all carry name, areaNo, countyNo and
				// oneTypeId; the level of each entry is inferred from which of the last two read
				// as "null".
				JSONArray jsonArray = new JSONArray(result);
				List<Map<String, String>> list1 = new ArrayList<Map<String,String>>();
				List<Map<String, String>> list2 = new ArrayList<Map<String,String>>();
				List<Map<String, String>> list3 = new ArrayList<Map<String,String>>();
				// One template message is refilled for each level. Message.obtain(msg) queues a
				// copy each time, so changing what and obj afterwards does not alter a message
				// already sent.
				Message msg = new Message();
			    for(int i=0;i<jsonArray.length();i++){
			    	Map<String, String> maps = new HashMap<String, String>();
			    	JSONObject jo = (JSONObject) jsonArray.get(i);
			    	String name = jo.getString("name");
			    	String areaNo = jo.getString("areaNo");
			    	String countyNo = jo.getString("countyNo");
			    	String oneTypeId = jo.getString("oneTypeId");
			    	// no countyNo and no oneTypeId: a city entry
			    	if(countyNo.equalsIgnoreCase("null") && oneTypeId.equalsIgnoreCase("null")){
			    		maps.put("name", name);
			    		maps.put("areaNo", areaNo);
			    		list1.add(maps);
			    	}
			    	// countyNo but no oneTypeId: a county entry
			    	if(!countyNo.equalsIgnoreCase("null") && oneTypeId.equalsIgnoreCase("null")){
			    		maps.put("name", name);
			    		maps.put("areaNo", areaNo);
			    		maps.put("countyNo", countyNo);
			    		list2.add(maps);
			    	}
			    	// oneTypeId present: a type entry
			    	if(!oneTypeId.equals("null")){
			    		maps.put("name", name);
			    		maps.put("areaNo", areaNo);
			    		maps.put("countyNo", countyNo);
			    		maps.put("oneTypeId", oneTypeId);
			    		list3.add(maps);
			    	}
			    }
			    // Empty levels send nothing. A reply holding only county entries refreshes
			    // spinner2 and leaves spinner1 and spinner3 as they were.
			    if(!list1.isEmpty()){
			    	msg.what = SPINNER1_LOAD;
			    	msg.obj = list1;
			    	mHandler.sendMessage(Message.obtain(msg));
			    }
			    if(!list2.isEmpty()){
			    	msg.what = SPINNER2_LOAD;
			    	msg.obj = list2;
			    	mHandler.sendMessage(Message.obtain(msg));
			    }
			    if(!list3.isEmpty()){
			    	msg.what = SPINNER3_LOAD;
			    	msg.obj = list3;
			    	mHandler.sendMessage(Message.obtain(msg));
			    }
				}catch(Exception e){
					if (progress != null) {
						progress.dismiss();
					}
					e.printStackTrace();
				}
			}
			// Closes the dialog on every path, including a null result that skipped parsing.
			if (progress != null) {
				progress.dismiss();
			}
		
		}
		
	}
    }
