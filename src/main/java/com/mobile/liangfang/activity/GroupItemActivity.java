/*
 * Lists the members of one chat group, with pull-to-refresh and load-more; the group id comes from
 * the starting intent. onCreate first indexes cached avatar files by the id found in their names
 * (initData), then builds the list and starts the first load, so the index exists before any
 * member is matched. Each load runs on a worker thread. It asks the IM SDK for the group's whole
 * member list, keeps one page of it and attaches a cached image Uri to each member whose id
 * matches a file. The handler then replaces or extends items, the list the adapter shows.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMIMHelper;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.GroupItemAdapter;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.ImageCache;
import com.mobile.liangfang.xlistview.AutoListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GroupItemActivity extends Activity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
    
	private LinearLayout TitleLayRight=null;
    private LinearLayout TitleLayLeft=null;
    private LinearLayout LaySearch; 
    private TextView textView;//title
    private ListView listView;//列表
    private AutoListView hdList;
    
    
    private Handler handler;
    private static final int ERROR=101;
    private static final int LOADING=100;
    private static final int IMAGE_ERROR=102;
    private ProgressDialog dialog;
    private GroupItemAdapter groupItemAdapter;
    /**
     * Backing list of the adapter built in initView; the handler changes it in place.
     */
    private List<Map<String, Object>> items=new ArrayList<Map<String,Object>>();
    /**
     * Stored under "key" in every row, and under "path" when a cached image was found.
     */
    public static String KEY = "GroupItem";

    private String groupId;
	
	/**
	 * Page over the member list, starting at 1; getGroupData keeps entries (page-1)*pageNum up to
	 * page*pageNum-1.
	 */
	private int page=1;                  //分页查询
	private int pageNum=20;
	
	/*联系人图片*/
	List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>();//内部map
	/**
	 * Ids of imageList in the same order, used for a quick contains check before imageList is
	 * scanned.
	 */
	List<String> imageIdList = new ArrayList<String>();//localphoneNo
	
	/*缓存路径*/
	private String cachePath = "";
	private String fileTempPath = "";
	private JSONArray jsonArray;
        
    
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroupitem);
		
		intent = this.getIntent();
		groupId = intent.getStringExtra("groupId");
		
		// External cache dir when external storage is mounted, else the internal cache dir;
		// avatars are read from its "image" subfolder.
		cachePath = android.os.Environment.getExternalStorageState().equals(android.os.
				Environment.MEDIA_MOUNTED) ? getExternalCacheDir() .getPath() : getCacheDir().getPath();
	    fileTempPath  = cachePath  + File.separator + "image";
				
		// Must run before initView, whose loadData(0) matches members against imageIdList.
		initData();//加载缓存图片
		initView();//初始化view
		
		// Created after initView has already started a load; the worker posts to it only after a
		// 400 ms sleep.
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				// Read before the switch for every message; empty messages such as ERROR and
				// IMAGE_ERROR carry a null obj and do not use it.
				List<Map<String,Object>> result = (List<Map<String, Object>>) msg.obj ;
				switch(msg.what){
				case 0:
					hdList.onRefreshComplete();
					items.clear();
					if(!(result==null)){
						items.addAll(result);
						hdList.setResultSize(result.size());
						groupItemAdapter.notifyDataSetChanged();
					}else{
						hdList.setResultSize(0, false);
						Toast.makeText(GroupItemActivity.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
						return ;
					}
				   break;	
				case 1:
					hdList.onLoadComplete();
					if(!(result==null)){
						// Load-more appends the next slice; an empty slice appends nothing but
						// still reports size 0 to the list.
						items.addAll(result);
						hdList.setResultSize(result.size(),true);
						groupItemAdapter.notifyDataSetChanged();
					}else{
						hdList.setResultSize(0, false);
						Toast.makeText(GroupItemActivity.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
						return ;
					}
				   break;
				case LOADING:
					items.clear();
					items.addAll(result);
					groupItemAdapter = new GroupItemAdapter(items,GroupItemActivity.this);
					listView.setAdapter(groupItemAdapter);
			        groupItemAdapter.notifyDataSetChanged();
					if(dialog!=null)dialog.dismiss();
				    break;
				case ERROR:
					if(dialog!=null)dialog.dismiss();
					hdList.setResultSize(0, false);
					Toast.makeText(GroupItemActivity.this, "网络异常，加载数据失败", Toast.LENGTH_LONG).show();
				    break;
				// Posted by saveToLocal when decoding or saving an avatar fails.
				case IMAGE_ERROR:
					Toast.makeText(GroupItemActivity.this, "图像加载失败", Toast.LENGTH_SHORT).show();
					break;
				}
				
			}
			
		};
		
		
		
	}

    //缓存的头像
	private void initData() {
		
	    File f = new File(fileTempPath);
	    // listFiles returns null when the folder does not exist, which leaves both lists empty.
	    File[] listF = f.listFiles();
	    
	    if (listF != null) {
		    for (int i = 0; i < listF.length; i++) {
		    	File file = listF[i];
		    	String filepath = file.getAbsolutePath();
		    	
		    	HashMap<String, Object> map = new HashMap<String, Object>();
		    	// Called for every file before the ".jpg" check; a name without ".jpg" is kept whole.
		    	String phoneNo = getLocalphoneNo(file);
				map.put("phoneNo", phoneNo);
			   
		    	// Files of other types still get an entry, but with no uri.
		    	if(filepath.endsWith(".jpg")){
		    		Uri uri = Uri.fromFile(file);
		    		map.put("uri", uri);
		    	}
		    	imageList.add(map);
			}
	    }
	    
		if(!(imageList.isEmpty())){
			
			for (int k = 0; k < imageList.size(); k++) {
				String call = imageList.get(k).get("phoneNo").toString();
				imageIdList.add(call);
			}
		} else{
			return;
		}
		
	}


	//初始化view
	private void initView() {
		TitleLayRight=(LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		textView=(TextView) findViewById(R.id.ivTitleName);
		hdList=(AutoListView) findViewById(R.id.listView);
		
		
		textView.setText("群组成员");
		TitleLayLeft=(LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				GroupItemActivity.this.finish();
			}
		});
		
		groupItemAdapter = new GroupItemAdapter(items, GroupItemActivity.this);
		hdList.setAdapter(groupItemAdapter);
		hdList.setOnRefreshListener(this);
		hdList.setOnLoadListener(this);
		loadData(0);
	}

	// 加载数据,0表示刷新，1表示加载更多的数据
	private void loadData(final int what) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				// Example: after page 2, a refresh sets page to 1 and a load-more sets it to 3;
				// getGroupData slices the member list by this value.
				if(what==0)page=1;
				 else if(1==what)page++;
				
				msg.obj = getGroupData(groupId);
				handler.sendMessage(msg);
			}

		}).start();

	}
	
	/*查询返回的数据 */
	private  List<Map<String, Object>> getGroupData(String groupId){
		
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		List<String> memberIdList = new ArrayList<String>();
		// Server call made on the worker thread; a null or empty list yields an empty result. The
		// server sends every member, so only those of the current page (pageNum a page) are kept.
		List<CMMember> list = CMIMHelper.getCmGroupManager().getGroupMembersfromServer(groupId);
		
		if (list != null && !list.isEmpty()) {
			// Example: page 2, pageNum 20 and 25 members make i run from 20 to 24, giving 5 rows;
			// page 3 gives none.
			for (int i = (page - 1) * pageNum; i < list.size() && i < page * pageNum; i++) {
			   Map<String, Object> map = new HashMap<String, Object>();
			   String phoneNo = list.get(i).getMemberId();
			   
			   map.put("key", KEY);
			   map.put("phoneNo", list.get(i).getMemberId());
			   map.put("name", list.get(i).getMemberNick());
			   
			   //查看缓存图片是否和phoneNo相匹配
			   if (imageIdList.contains(phoneNo)) {
					for (int j= 0; j< imageList.size();j++) {
						String call = imageList.get(j).get("phoneNo").toString();
						if (phoneNo.equals(call)) {
							Uri uri = (Uri) imageList.get(j).get("uri");
							map.put("uri", uri);
							map.put("path", KEY);
						}
					}	
				}else{
				  // Members with no cached image get an empty path and no uri.
				  map.put("path","");
			   }
			   result.add(map);
			}
		}
			
		return result;
	}
	
	/**
	 * 获取本地phoneNo
	 * @param file
	 * @return
	 */
	protected String getLocalphoneNo(File file){
		// Takes the last path segment, keeps the text after its last underscore and cuts from the
		// first ".jpg" on: "123_abc.jpg" and "abc.jpg" both give "abc".
		String filepath = file.getAbsolutePath();
    	String[] array = filepath.split("/");
    	String str = array[array.length - 1];
    	String[] array2 = str.split("_");
    	String string2 = array2[array2.length -1];
    	return string2.replaceFirst("\\.jpg.*", "");
    	
	}
	
	protected String getLocalUpdateTime(File file){
		// Returns the file name's text before its first underscore: "123_abc.jpg" gives "123", and
		// a name with no underscore comes back whole.
		String filepath = file.getAbsolutePath();
		String[] array = filepath.split("/");
		String str = array[array.length-1];
		String[] array2 = str.split("_");
		return array2[0];
	}
	
	/**
     * 存储到本地
     * 
     * @param file
     * @param url base64编码的图片
     */
    protected void saveToLocal(final File file, final String url) {
		try {
			  // url holds base64 image data, not an address; any failure in decoding or writing is
			  // reported through IMAGE_ERROR rather than thrown.
			  Bitmap bitmap = HttpRequest.base64ToBitmap(url);
			  ImageCache imageCache = new ImageCache(GroupItemActivity.this, "");
			  imageCache.saveImageCache(bitmap, file);
		} catch (Exception e) {
			handler.sendEmptyMessage(IMAGE_ERROR);
		}
	}
	protected File getLocalFile(String username) {
		// The file sits directly under cachePath as <username>.jpg.
		String fileName = cachePath + File.separator + username + ".jpg";
		return new File(fileName);
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh goes back to page 1 and fetches the member list from the server again.
		loadData(0);
		
	}

	@Override
	public void onLoad() {
		// Load-more takes the next page and fetches the whole member list again to slice it.
		loadData(1);
		
	}
	

}
