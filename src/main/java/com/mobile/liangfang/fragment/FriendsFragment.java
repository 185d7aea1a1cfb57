/*
 * Shows the user's friend list in a ListView and keeps a folder of friend avatar files in step
 * with a server. onCreateView gets the database handles, picks a cache folder, binds
 * GroupItemAdapter and posts GET_IMAGE to the handler; that case takes the image list from
 * MsgFragActivity and calls getFriends, whose callback builds one map per contact and posts
 * GET_CONTACT, where the adapter is refreshed with contacts, images and UserDB users.
 * GetFriendsImage is a worker thread that reads avatar JSON, stores memo names in UserDB, writes
 * decoded images as "updateTime_phoneNo.jpg" files and posts GET_IMAGE or IMAGE_ERROR. A tap
 * forwards the friend to the host activity through CallBacks, and a long press asks before
 * deleting the contact.
 */
package com.mobile.liangfang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.CallBacks;
import com.mobile.liangfang.activity.MsgFragActivity;
import com.mobile.liangfang.adapter.GroupItemAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.MessageGroupDB;
import com.mobile.liangfang.db.RecentGroupDB;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.entity.User;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.ImageCache;
import com.mobile.liangfang.util.SharePreferenceUtil;
import com.mobile.liangfang.util.T;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {
	/**
	 * Request code passed with the Bundle to CallBacks.onItemSelected, so the host activity can
	 * tell a friend selection from other selections.
	 */
	public static final int CHOOSE_ITEM = 0x1002;
	
	//handler常量
	private static final int IMAGE_ERROR = 0x66;
	/**
	 * GET_CONTACT carries the built contact map list in msg.obj, while the GET_IMAGE case ignores
	 * msg.obj whether it comes from onCreateView or from the worker thread.
	 */
	private static final int GET_CONTACT = 0x67;
	private static final int GET_IMAGE = 0x68;

	/**
	 * Static and reset on each onCreateView; the worker thread and getLocalFile both build avatar
	 * paths from it.
	 */
	public static String fileTempPath;
	/** 列表**/
	private ListView listView;
	
	/** 适配器**/
	private GroupItemAdapter friendsAdapter;
	
	/** 好友数据**/
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Given to the adapter at construction; when the GET_IMAGE case replaces this field, the
	 * adapter only sees the new list through setImageList.
	 */
	private List<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>();
	private MessageGroupDB mMsgroupDB;
	private RecentGroupDB mRecentGroupDB;
	private SharePreferenceUtil mSptil;
	private PushApplication mApplication;

	
	private String cachePath = "";
	

	/** fragment与activity交互**/
	private CallBacks mCallBacks;
	
	/**
	 * Holds users built from phoneNo and memo by the worker thread; its rows go to the adapter on
	 * every GET_CONTACT refresh.
	 */
	private UserDB mUserDB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.friendsfragment, container,
				false);
		
		//初始化数据库
		mApplication = PushApplication.getInstance();
		mMsgroupDB = mApplication.getMessageGroupDB();
		mSptil = mApplication.getSpUtil();
		mRecentGroupDB = mApplication.getRecentGroupDB();
		

		// External cache is used only when storage is mounted; otherwise the app's internal cache
		// folder is used.
		cachePath =  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
				getActivity().getExternalCacheDir().getPath(): getActivity().getCacheDir().getPath();
		
		fileTempPath = cachePath + File.separator + "image";
		mUserDB = PushApplication.getInstance().getUserDB();
		
		listView = (ListView) rootView.findViewById(R.id.list);
		// 适配器
		friendsAdapter = new GroupItemAdapter(getActivity(), list, imageList);//实例化适配器
		listView.setAdapter(friendsAdapter);//适配器绑定listview
		
		// Starts the load chain GET_IMAGE, getFriends, GET_CONTACT, adapter refresh, and is sent
		// only after the adapter is bound so the refresh has a target.
		handler.sendEmptyMessage(GET_IMAGE);

		// 好友列表项绑定
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 获取列表对象
				Map<String, Object> item = (Map<String, Object>) listView.getAdapter()
						.getItem(position);
				Bundle bundle = new Bundle();

				// Maps built by getFriends always hold phoneNo, name and userName, so these
				// toString calls get non-null values for those rows.
				bundle.putString("phoneNo", item.get("phoneNo").toString());
				bundle.putString("name", item.get("name").toString());
				bundle.putString("userName", item.get("userName").toString());
				bundle.putString("key", "friendList");
				
				if(bundle != null && !"".equals(bundle)){
					// mCallBacks is set in onAttach and cleared in onDetach, so this relies on the
					// fragment being attached when the tap arrives.
					mCallBacks.onItemSelected(CHOOSE_ITEM, bundle);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取列表对象
				Map<String, Object> item = (Map<String, Object>) listView.getAdapter()
						.getItem(position);
				customDelDialog(item);
				// Returning true consumes the long press, so the ordinary click listener does not
				// also fire.
				return true;
			}
			
		});

		return rootView;
	}

	/**
	 * 删除好友提示 box
	 * @param data
	 */
	private void customDelDialog(Map<String, Object> data){
		final String name = data.get("name").toString();
		final String userName = data.get("userName").toString();
		String message = "";
		// The name is preferred, then userName, else the text stays empty; for example name "" and
		// userName "u1" give "u1".
		if(TextUtils.isEmpty(name) && !(TextUtils.isEmpty(userName))){
			message = userName;
		}else if(!TextUtils.isEmpty(name)) {
			message = name;
		}
		// 自定义删除dialog
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialviewtxt2,null);
		
		
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText("删除好友");
		
		TextView txtContent = (TextView)layout.findViewById(R.id.txtContent);
		txtContent.setText("请确认是否删除好友" + message + " ？");
		
		final Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
		final Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);

		//创建对话框并加载布局
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog is shown before its window content is replaced by the custom layout, so the
		// builder's own title and buttons are not used.
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window dialWindow = dialog.getWindow();
		dialWindow.setContentView(layout);

		// 设置dail 样式相关
		WindowManager.LayoutParams lp = dialWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics(); //获取屏幕尺寸
		// For a screen 1080 pixels wide this gives 864.
		lp.width = (int) (d.widthPixels * 0.8); //宽度是屏幕的80%
		dialWindow.setAttributes(lp);

		bn1.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				//删除好友
				CMIMHelper.getCmContactManager().deleteContact(userName, "删除好友", new CMChatListener.OnCMListener(){

					@Override
					public void onSuccess() {
						// 删除该好友的消息和最近会话
						mMsgroupDB.delUserNameCMMsg(userName);
						mRecentGroupDB.delRecent_UserName(userName,mSptil.getUserName());
						T.showLong(getActivity(), "删除好友成功" );
						getFriends();
					}

					@Override
					public void onFailed(String failMsg) {
						T.showLong(getActivity(), "删除好友失败," + failMsg);
					}
					
				});
	    		// Dismissed as soon as the request starts; the result is reported later by a toast
	    		// from the callback.
	    		dialog.dismiss();
			}
		});

		bn2.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * 删除好友提示 box
	 * @param data
	 */
	private void showDialog(Map<String, Object> data){
		final String name = data.get("name").toString();
		final String userName = data.get("userName").toString();
		String message = "";
		if(TextUtils.isEmpty(name) && !(TextUtils.isEmpty(userName))){
			message = userName;
		}else if(!TextUtils.isEmpty(name)) {
			message = name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("删除好友");
		builder.setMessage("请确认是否删除好友" + message + " ？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    @Override

			public void onClick(DialogInterface dialog, int which) {
				//删除好友
				CMIMHelper.getCmContactManager().deleteContact(userName, "删除好友", new CMChatListener.OnCMListener(){

					@Override

					public void onSuccess() {
						Log.d("删除好友成功", "===success===");
						T.showLong(getActivity(), "删除好友成功" );
						getFriends();
					}

					@Override
					public void onFailed(String failMsg) {
						T.showLong(getActivity(), "删除好友失败," + failMsg);
						Log.d("删除好友失败", "===" + failMsg);
					}
					
				});
		        dialog.dismiss();
		    }
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    @Override

			public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		
		builder.create();
		builder.show();
	}
	/**
	 * 获取CM好友
	 */
	private void getFriends(){
		CMIMHelper.getCmContactManager().loadAllContacts(new CMChatListener.OnContactListener(){

			@Override
			public void onSuccess(List<CMContact> contact) {
				// The raw contact list is stored in a static field of MsgFragActivity, where other
				// code can read it.
				MsgFragActivity.FriendsList = contact;
				
				List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
				for (int i = 0; i < contact.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();;
					map.put("userName", contact.get(i).getUserName());
					// A null name or the text "null" in any case falls back to userName; for
					// example name "NULL" with userName "u7" gives "u7", and phoneNo follows the
					// same rule.
					if(contact.get(i).getName() != null && !contact.get(i).getName().equalsIgnoreCase("null")){
						map.put("name", contact.get(i).getName()); 
					}else{
						map.put("name", contact.get(i).getUserName());
					}
					if(contact.get(i).getPhoneNumber() != null && !contact.get(i).getPhoneNumber().equalsIgnoreCase("null")){
						map.put("phoneNo", contact.get(i).getPhoneNumber());
					}else{
						map.put("phoneNo", contact.get(i).getUserName());
					}
					map.put("key", "friendList");
					result.add(map);
				}
				// result is created just above, so the message is posted even when the contact
				// list is empty.
				if(result != null){
					// Posting to the handler moves the adapter update onto the thread the handler
					// was created on, whatever thread runs this callback.
					Message msg = handler.obtainMessage();
					msg.obj = result;
					msg.what = GET_CONTACT;
					handler.sendMessage(msg);
					
			       }else {
		                    if (progressDialog != null) {
		                        progressDialog.dismiss();
		                    }
		           }
				
			}

			@Override
			public void onFailed(String failmessage) {
                // On failure the current list is left as it is; only the dialog is dismissed and
                // the message logged.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

				Log.d("====小西==获取好友==",failmessage);
				
			}
			
		});
	}

	/**
	 * Runs network, JSON and file work off the calling thread and reports only through handler
	 * messages.
	 */
	private class GetFriendsImage extends Thread{

		@Override
		public void run() {
			  // listFiles is a snapshot taken before any write, so the later loops compare against
			  // files left by earlier runs.
			  File files = new File(fileTempPath);
	          if (!files.exists()) {
	             files.mkdirs();
		      }
		      File[] listFiles = files.listFiles();
		      List<Map<String,Object>> result = new ArrayList<Map<String, Object>>();
		      
		      try {
		    	  String url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/getPicFriends";
		    	  
		    	  String request = HttpRequest.getRequest(url);
		    	  
				JSONObject jsObject = new JSONObject(request);
				// The "result" field holds a JSON array as a string; each entry is read for
				// phoneNo, memo, pic and updateTime.
				JSONArray jsonArray = new JSONArray(jsObject.getString("result"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = (JSONObject) jsonArray.get(i);
					String phoneNo = jo.getString("phoneNo");
					String memo = jo.getString("memo");
					if(!TextUtils.isEmpty(memo) && !memo.equalsIgnoreCase("null")){
						User u = new User(phoneNo,memo,"","","");
						mUserDB.addUser(u);
						
					}
				}
				
				//对比网络数据与本地图片
				if(listFiles != null && listFiles.length != 0){
					ArrayList<String> webIdList = new ArrayList<String>();
					//遍历
					for(int k= 0; k< jsonArray.length();k++){
						//通过以下方式获取web数据
						JSONObject jsonObj = (JSONObject) jsonArray.get(k);
						String phoneNo = jsonObj.getString("phoneNo");
						webIdList.add(phoneNo);
					}

					//遍历本地图片,并比对清除
					if(listFiles != null && listFiles.length>0){
						for(int j=0; j<listFiles.length; j++){
							File file = listFiles[j];
							if(file.getName().endsWith(".jpg")){
								String phoneNo = getLocalphoneNo(file);
								// For example, web phones [a, b] with local "1_a.jpg" and
								// "1_c.jpg": the c file is deleted and a is dropped from the list,
								// leaving [b] to be downloaded.
								if(!webIdList.contains(phoneNo)){//删除
									file.delete();
								}else{
									webIdList.remove(phoneNo);
								}
							}
						}
					}
					//保存头像
					if(webIdList != null && webIdList.size()>0){
						for(int h =0; h<webIdList.size(); h++){
								for(int i =0; i< jsonArray.length();i++){
									JSONObject jsonObj = (JSONObject) jsonArray.get(i);
									String pic = jsonObj.getString("pic");
									String phoneNo = jsonObj.getString("phoneNo");
									// updateTime must arrive as a value the JSON parser holds as a
									// Long; otherwise the cast throws and the outer catch posts
									// IMAGE_ERROR.
									String updatetime = ((Long) jsonObj.get("updateTime")).toString();
									
									if(!TextUtils.isEmpty(pic) && !pic.equalsIgnoreCase("null")){
										
										 if(webIdList.get(h).equals(phoneNo)){
											File f = getLocalFile(phoneNo, updatetime);
											
											saveToLocal(f, pic);
											
										}
									}
								}
						}
					}
					
					// An update pass: a file whose id matches a web entry but whose time prefix
					// differs is replaced; for example local "100_a.jpg" against web time 200
					// becomes "200_a.jpg".
					for(int i = 0;i < jsonArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i);
						String pic = jsonObj.getString("pic");
						String phoneNo = jsonObj.getString("phoneNo");
						String updatetime = ((Long) jsonObj.get("updateTime")).toString();
						
						
						// This loop does not filter by ".jpg" and still visits files deleted
						// above; a file name without ".jpg" is compared whole.
						for(int j=0; j<listFiles.length; j++){
							File file = listFiles[j];
							String localId = getLocalphoneNo(file);
							String localUpdateTime = getLocalUpdateTime(file);
							//更新头像
							if(!TextUtils.isEmpty(pic) && !pic.equalsIgnoreCase("null")){
								if(localId.equals(phoneNo) && !localUpdateTime.equals(updatetime)){
									file.delete();
									File f = getLocalFile(phoneNo, updatetime);
									
									saveToLocal(f, pic);
								}
							}
						}
					}
				}else{
					int h;
					for(h = 0; h < jsonArray.length(); h++){
						JSONObject jo = (JSONObject) jsonArray.get(h);
						String pic = jo.getString("pic");
						String phoneNo = jo.getString("phoneNo");
						String updateTime = ((Long) jo.get("updateTime")).toString();
						jo.getString("memo");
						
						if(!TextUtils.isEmpty(pic) && !pic.equals("null") ){
							File f = getLocalFile(phoneNo, updateTime);
							
							//保存本地
							saveToLocal(f, pic);
						}
					}
				}
				// The folder is listed again after all changes; each file gives one map, and only
				// ".jpg" files get a "uri".
				ArrayList<Uri> uriList = new ArrayList<Uri>();
				 File[] listF = new File(fileTempPath).listFiles();
					int j;
					for(j=0; j<listF.length; j++){
						File file = listF[j];
						String filepath = file.getAbsolutePath();
						HashMap<String, Object> map = new HashMap<String, Object>();;
						String phoneNo = getLocalphoneNo(file);
						map.put("phoneNo", phoneNo);
						Uri uri;
						if(filepath.endsWith(".jpg")){
							uri = Uri.fromFile(file);
							uriList.add(uri);
							map.put("uri", uri);
						}
						result.add(map);
					}
					// The list is posted, but the GET_IMAGE case reads
					// MsgFragActivity.getImageList rather than msg.obj.
					Message msg = new Message();
					msg.what = GET_IMAGE;
					msg.obj = result;
			    	handler.sendMessage(msg);
			    	
			  } catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(IMAGE_ERROR);
					Log.d("==FriendsFragment===error==","获取图像失败");
			  }
		}
	}
	/**
	 * 获取本地图像的id
	 * @return id
	 */
	protected String getLocalphoneNo(File file){
		String abpath = file.getAbsolutePath();
		String[] split2 = abpath.split("/");
		// Takes the text after the last "_" and cuts it at ".jpg", so "1500_abc.jpg" gives "abc".
		// A name without ".jpg" is kept whole.
		String[] id = split2[split2.length-1].split("_");
		String realId = id[id.length-1];
		return realId.replaceFirst("\\.jpg.*", "");
	}
	/**
	 * Returns the text before the first "_", so "1500_abc.jpg" gives "1500" and a name without "_"
	 * is returned whole.
	 */
	protected String getLocalUpdateTime(File file){
		String abpath = file.getAbsolutePath();
		String[] split2 = abpath.split("/");
		String[] id = split2[split2.length-1].split("_");
		return id[0];
	}
	/**
	 * 获取头像存放的路径
	 * @param phoneNo 编号
	 * @param updatetime 时间
	 */
	
	protected File getLocalFile(String phoneNo, String updatetime){
		File filetemp = new File(fileTempPath);//获取图片存放路径
		if (!filetemp.exists()) {
			filetemp.mkdirs();
		}
		// The name is what the two parsers above split; time "1500" and phone "abc" give
		// "1500_abc.jpg", while a phone containing "_" would parse back as its last part only.
		String fileName = updatetime + "_" + phoneNo + ".jpg";
		File f = new File(filetemp, fileName);
		try {
			String basePath = filetemp.getCanonicalPath() + File.separator;
			// A phoneNo or time holding path parts such as "../" that resolve outside the image
			// folder is rejected with IllegalArgumentException.
			if (!f.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid file name: " + fileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return f;
	}
    /**
     * Every use checks for null before dismissing.
     */
    private ProgressDialog progressDialog;

	/**
	 * The anonymous Handler keeps a reference to the fragment, which is what the lint warning
	 * would flag.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {// 综合处理
			switch (msg.what) {
			case IMAGE_ERROR:
	               if (progressDialog != null) {
		                    progressDialog.dismiss();
	               }
	                // The contacts are still loaded, so the list shows with whatever imageList it
	                // already had.
	                getFriends();

	               T.showShort(getActivity(), "获取图像信息失败");
			    break;
			case GET_CONTACT:			
				if (progressDialog != null) {
				       progressDialog.dismiss();
			    }
			    List<Map<String,Object>> contactList = (List<Map<String, Object>>) msg.obj;

			    // Read on each refresh, so memo names stored by the worker thread appear in the
			    // next update.
			    List<User> userList = mUserDB.getUser();
				
				friendsAdapter.setImageList(contactList, imageList, userList);
				friendsAdapter.notifyDataSetChanged();
				
				break;
				
			case GET_IMAGE:
				// The image list comes from a static field of MsgFragActivity and replaces the one
				// given to the adapter at construction.
				imageList = MsgFragActivity.getImageList;
				getFriends();
				break;
		}
		};
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement CallBacks; otherwise attaching fails with
		// IllegalStateException.
		if (!(activity instanceof CallBacks)) {
			throw new IllegalStateException("FriendsFragment所在的FriListFragActivity实现CallBacks接口!");
		}

		mCallBacks = (CallBacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment does not keep the detached activity.
		mCallBacks = null;
	}
	/**
	 * 将base64图片数据解码后保存到本地
	 * @param file
	 * @param url
	 */
	protected void saveToLocal(File file,String url) {
		
		try {
			// The "url" argument holds base64 image data; a decode or save failure posts
			// IMAGE_ERROR, so each failed avatar triggers its own contact reload.
			Bitmap bitmap = HttpRequest.base64ToBitmap(url);
			
			ImageCache imageCache = new ImageCache(getActivity(), "");
			imageCache.saveImageCache(bitmap, file);

		} catch (Exception e) {
			handler.sendEmptyMessage(IMAGE_ERROR);
			Log.d("===error==","==获取图像报错==");
		}
	}
}
