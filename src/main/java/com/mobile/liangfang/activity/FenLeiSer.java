/*
 * Shows a searchable, paged list of business services fetched over HTTP, with pull-to-refresh,
 * load-more and a tap that opens FenLeiDetail for one row. Each load runs on a worker thread.
 * loadData sets page, getData builds the query URL from page, pageNum and the search text and
 * fetches JSON, and addItem turns each JSON object into a string map. The rows reach mHandler in a
 * message whose what tells it to replace (0) or append to (1) items, the list the adapter shows,
 * so items is only changed on the main thread.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.ListArrayAdapter;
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
 * 服务分类信息
 */
public class FenLeiSer extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener{

	private LinearLayout TitleLayRight=null;
	private LinearLayout TitleLayLeft=null;
	private TextView textView=null;
	
	private EditText editText;
	private LinearLayout laySearch ;
	
	private AutoListView hdList;
	private ListArrayAdapter listAdapter;
	
	private ProgressDialog progress; 
	private Handler mHandler;
	private static final int ERROR = 101;
	
	/**
	 * Page number sent to the server, starting at 1; pageNum is the page size, sent as perPageNum.
	 */
	private int page=1;                  //分页查询
	private int pageNum=20;
	
	/**
	 * Starts empty, so the first load sends an empty filter.
	 */
	private String businessServiceName="";
	
	/**
	 * Backing list handed to ListArrayAdapter in iniView; the handler clears or extends it in
	 * place and then notifies the adapter, so it has to stay the same list object.
	 */
	private List<Map<String,String>>items=new ArrayList<Map<String,String>>();

	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei_activity);
		// iniView already starts the first load, before mHandler is assigned below; the worker
		// reads mHandler only after its 300 ms sleep.
		iniView();
		
		mHandler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				
				switch(msg.what){
				case 0:
					hdList.onRefreshComplete();
					// A refresh drops the old rows even when the reply is null, so a failed
					// refresh leaves the list empty.
					items.clear();
					List<Map<String,String>>result=(List<Map<String,String>>)msg.obj;
					if(result!=null){
						items.addAll(result);
						hdList.setResultSize(result.size(),true);
						listAdapter.notifyDataSetChanged();
						// An empty but valid reply shows an empty list plus this toast; null means
						// getData got no usable reply.
						if(result.size()==0)Toast.makeText(FenLeiSer.this, "查询结果为空", Toast.LENGTH_SHORT).show();
					}else{
						hdList.setResultSize(0, false);
						listAdapter.notifyDataSetChanged();
						return ;
					}
				   break;
				case 1:
					hdList.onLoadComplete();
					List<Map<String,String>>lastresult=(List<Map<String,String>>)msg.obj;
					if(lastresult!=null){
						// Load-more appends the next page after the rows already shown; on null
						// nothing is added and the adapter is not notified.
						items.addAll(lastresult);
						hdList.setResultSize(lastresult.size(),true);
						listAdapter.notifyDataSetChanged();
					}else{
						hdList.setResultSize(0, false);
						return ;
					}
					
					
				   break;
				// Sent from getData's catch block; the same load then still posts its own message
				// with a null obj, so the null branch above runs as well.
				case ERROR:
					if(progress!=null) progress.dismiss();
					hdList.setResultSize(0, false);
					Toast.makeText(FenLeiSer.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
				    break;
				}
				
			}
			
		};
		
	}

	// 初始化布局
	private void iniView() {
		// 右按钮隐藏
		TitleLayRight=(LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView=(TextView) findViewById(R.id.ivTitleName);
		textView.setText("分类服务");
		
		TitleLayLeft=(LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				FenLeiSer.this.finish();
			}
		});
		
		editText=(EditText) findViewById(R.id.editor);
		laySearch=(LinearLayout) findViewById(R.id.search);
		hdList=(AutoListView) findViewById(R.id.listView);
	
		//适配器  
		listAdapter=new ListArrayAdapter(items, this);
		hdList.setAdapter(listAdapter);
		hdList.setOnRefreshListener(this);
		hdList.setOnLoadListener(this);
        loadData(0);
		
		
		// 点击查询按钮，重新读取数据
		laySearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {	
				businessServiceName=editText.getText().toString();
                loadData(0);
			}
		});
		
		// 列表单项点击监听事件
		hdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void onItemClick(AdapterView<?> parent, View view,int position, long id){
				// Row maps come from addItem, which puts every key read here with a non-null
				// value; the five fields are passed on as one Bundle under the extra "item".
				Map<String, String> map = (Map<String, String>) parent.getAdapter().getItem(position);
				String code = map.get("code").toString();
				String businessServiceName = map.get("businessServiceName").toString();
				String introduction = map.get("introduction").toString();
				String tariff = map.get("tariff").toString();
				String serviceWay = map.get("serviceWay").toString();
				Bundle bn=new Bundle();
				bn.putString("code",code);
				bn.putString("businessServiceName",businessServiceName);
				bn.putString("introduction",introduction);
				bn.putString("tariff",tariff);
				bn.putString("serviceWay",serviceWay);
				Intent intent=new Intent();
				intent.putExtra("item",bn);
				intent.setClass(FenLeiSer.this, FenLeiDetail.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Called by AutoListView when the user asks for more rows; fetches the page after the current
	 * one.
	 */
	public void onLoad() {	
		loadData(1);
		Log.d("==Tag= onload=", "===onload==");
	}

	/**
	 * Called on pull-to-refresh; restarts at page 1 and replaces the rows.
	 */
	public void onRefresh() {
		loadData(0);
		Log.d("==Tag= refreash=", "===refresh==");
	}

	// 加载数据,0表示刷新，1表示加载更多的数据
	private void loadData(final int what) {
		// The query is read from the text box here, on the main thread, so refresh and load-more
		// keep the current search text.
		businessServiceName=editText.getText().toString();
		// page is changed on the worker thread right before getData builds the URL from it; one
		// load at a time, so the replies come in order. A load-more that got no rows gives its
		// page back, and the next one asks for it again.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (FenLeiSer.this) {
					Message msg = mHandler.obtainMessage();
					msg.what = what;
					// Example: with pages 1 and 2 loaded, page is 2; a refresh sets it to 1 and a
					// load-more sets it to 3.
					if(what==0)page=1;
					  else if(1==what)page++;
					
					msg.obj=getData();
					// Only a null reply undoes the increment; an empty but valid list keeps the
					// advanced page.
					if(1==what&&msg.obj==null)page--;
					mHandler.sendMessage(msg);
				}
			}

		}).start();

	}
	
	//查询返回的数据
	public List<Map<String, String>> getData() {
		List<Map<String, String>> result = null;
		try {
			// Example: search text "a b" on page 2 gives
			// ...?businessServiceName=a+b&page=2&perPageNum=20, since URLEncoder turns the space
			// into a plus.
			final String url="http://203.0.113.16/shlf.mobile/action/client/interfaces/getBusinessServiceList?businessServiceName="
					+URLEncoder.encode(businessServiceName, "UTF-8")+"&page="+page+"&perPageNum="+pageNum;
			String request=HttpRequest.getRequest(url);
			JSONObject jsonObject;
			JSONArray curJsonArray;
			jsonObject=new JSONObject(request);
			// getString throws when the key is missing, which leads to the catch; the value is
			// read as text and parsed again as a JSON array, and an empty string leaves result
			// null.
			final String res=jsonObject.getString("result");
			if(res!=null&&!"".equals(res))
			{
		    	curJsonArray=new JSONArray(res);
				result=addItem(curJsonArray);
			}
		} catch (Exception e) {
			// Any failure in the request, the JSON parsing or addItem ends here, and the method
			// then returns null.
			mHandler.sendEmptyMessage(ERROR);
			e.printStackTrace();
	
		}
		
		return result;
	}
	
	// 添加单项
	public List<Map<String, String>> addItem(JSONArray jsonArray)throws Exception {
		// Every element must be a JSON object holding all seven keys read below; otherwise the
		// cast or getString throws and getData takes its error path.
		List<Map<String,String>>result=new ArrayList<Map<String,String>>();
		for (int i=0;i<jsonArray.length();i++) {
			JSONObject jo=(JSONObject) jsonArray.get(i);
			Map<String, String> map = new HashMap<String, String>();
			String unorder = jo.getString("unorder");
			String order = jo.getString("order");
			String code = jo.getString("code");
			String businessServiceName = jo.getString("businessServiceName");
			String introduction = jo .getString("introduction");
			String tariff = jo.getString("tariff");
			String serviceWay = jo.getString("serviceWay");
			map.put("unorder", unorder);
			map.put("order", order);
			map.put("code", code);
			map.put("businessServiceName", businessServiceName);
			map.put("introduction", introduction);
			map.put("tariff", tariff);
			map.put("serviceWay", serviceWay);
			// Each row also carries a "tag" entry naming this screen, which the adapter receives
			// with the data fields.
			map.put("tag", "FenLeiSer");
			result.add(map);
		}
		return result;
	}

	
	

}
