/*
 * Hosts a message screen that swaps a news, friends or group fragment into one frame and sends
 * list selections on to ChatActivity with the extras that match the row type. While starting, it
 * launches a background thread that fetches friend records from the server, stores them in UserDB
 * and syncs a local avatar cache whose files are named "<updateTime>_<phoneNo>.jpg". At the same
 * time it asks CMIMHelper for contacts and groups. The results land in public static lists that
 * other classes can read. One progress dialog is shared by the three loaders.
 */
package com.mobile.liangfang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.mobile.liangfang.R;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.UserDB;
import com.mobile.liangfang.entity.User;
import com.mobile.liangfang.fragment.FriendsFragment;
import com.mobile.liangfang.fragment.GroupFragment;
import com.mobile.liangfang.fragment.NewsFragment;
import com.mobile.liangfang.util.DialogUtil;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.util.ImageCache;
import com.mobile.liangfang.util.T;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgFragActivity extends FragmentActivity implements CallBacks{
    /**
     * Avatar directory, set in initData before the download thread starts; the thread,
     * getLocalFile and saveToLocal all resolve files against it.
     */
    public static String fileTempPath;

    /**
     * Raw contacts from the last successful loadAllContacts callback; stays null until one
     * arrives.
     */
    public  static  List<CMContact> FriendsList;
    /**
     * The three KEY values are stored under "key" in each list row, and onItemSelected matches on
     * them to pick which extras reach ChatActivity.
     */
    public static final String KEY1 = "friendList";
    public static final String KEY2 = "groupList";
    public static final String KEY3 = "newsList";
    private LinearLayout layLeft, layRight1, layRight2, layRight3;
    /**
     * One map per file in the avatar directory, built by GetFriendsImage: "phoneNo" is always
     * present and "uri" only for .jpg files. The whole list is swapped in at the end of a
     * successful run.
     */
    public static List<Map<String, Object>> getImageList = new ArrayList<Map<String, Object>>();
    /**
     * friendList and groupList are replaced with new lists by the IM callbacks rather than edited
     * in place.
     */
    public static List<Map<String, Object>> friendList = new ArrayList<Map<String, Object>>();
    public static List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
    public String cachePath;
    private FrameLayout fragAdd;
    private Button newsBn, friendBn, listBn, notifyBn;
    private FriendsFragment friendsFragment;
    private GroupFragment groupFragment;
    private NewsFragment newsFragment;
    private TextView title;
    private UserDB mUserDB;
    private ProgressDialog progress;
    private boolean addGroup = false;
    FragmentManager fragmentManager;
    /**
     * Shared by the loaders: getFriends and getGroups dismiss it on success or failure, while the
     * image thread and saveToLocal dismiss it only on failure, so the first of these to dismiss
     * closes it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendlist);
        // Must be set before initView, because initView ends in FragTran, which begins a
        // transaction on it.
        fragmentManager = getSupportFragmentManager();
        initData();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    private void initData() {
        // Uses the external cache directory when external storage is mounted and the internal
        // cache otherwise; avatars go in its "image" subfolder.
        cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalCacheDir()
                .getPath() : getCacheDir().getPath();
        fileTempPath = cachePath + File.separator + "image";
        mUserDB = PushApplication.getInstance().getUserDB();
        progressDialog = DialogUtil.queryProgrees(this);
        // Network and file work run on this thread; getFriends and getGroups return through IM
        // callbacks instead, so the three loaders finish in no fixed order.
        GetFriendsImage thread = new GetFriendsImage();
        thread.start();
        getFriends();
        getGroups();

    }

    private void initView() {
        title = (TextView) findViewById(R.id.ivTitleName);
        layLeft = (LinearLayout) findViewById(R.id.layLeft);
        layRight1 = (LinearLayout) findViewById(R.id.layRight);
        // Of the right-hand slots, layRight1 is hidden, layRight2 opens settings and layRight3
        // opens the add popup. Every click goes through a MyClickListener that switches on the
        // view id.
        layRight1.setVisibility(View.GONE);
        layRight2 = (LinearLayout) findViewById(R.id.layRight2);
        layRight2.setVisibility(View.VISIBLE);
        layRight2.setOnClickListener(new MyClickListener());
        layRight3 = (LinearLayout) findViewById(R.id.layRight3);
        layRight3.setVisibility(View.VISIBLE);
        layRight3.setOnClickListener(new MyClickListener());
        layLeft.setOnClickListener(new MyClickListener());
        newsBn = (Button) findViewById(R.id.bn_news);
        newsBn.setSelected(true);
        newsBn.setOnClickListener(new MyClickListener());
        friendBn = (Button) findViewById(R.id.bn_friend);
        listBn = (Button) findViewById(R.id.bn_qunzu);
        friendBn.setOnClickListener(new MyClickListener());
        listBn.setOnClickListener(new MyClickListener());
        notifyBn = (Button) findViewById(R.id.bn_notify);
        notifyBn.setOnClickListener(new MyClickListener());

        fragAdd = (FrameLayout) findViewById(R.id.frag_add);
        // The "addGroup" intent extra opens the group tab first; without it the news tab is shown.
        boolean addGroup = getIntent().getBooleanExtra("addGroup", false);
        if (addGroup) {
            FragTran(R.id.bn_qunzu);
        }else{
            FragTran(R.id.bn_news);
        }
    }

    /**
     * Each case creates a fresh fragment and replaces whatever frag_add holds, so switching tabs
     * discards the previous fragment. The title and the selected button mark the active tab. An id
     * other than the three tab buttons commits nothing.
     */
    private void FragTran(Integer bn) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (bn) {
            case R.id.bn_news:
                title.setText("消息");
                newsBn.setSelected(true);
                friendBn.setSelected(false);
                listBn.setSelected(false);
                newsFragment = new NewsFragment();
                transaction.replace(R.id.frag_add, newsFragment);
                transaction.commit();
                break;
            case R.id.bn_friend:
                title.setText("好友");
                friendBn.setSelected(true);
                listBn.setSelected(false);
                newsBn.setSelected(false);
                friendsFragment = new FriendsFragment();
                transaction.replace(R.id.frag_add, friendsFragment);
                transaction.commit();
                break;
            case R.id.bn_qunzu:
                title.setText("群组");
                friendBn.setSelected(false);
                listBn.setSelected(true);
                newsBn.setSelected(false);
                groupFragment = new GroupFragment();
                transaction.replace(R.id.frag_add, groupFragment);
                transaction.commit();
                break;
        }
    }


    @Override
    public void onItemSelected(Integer id, Bundle bundle) {
        // The bundle must carry a non-null "key". Friend rows send phoneNo, userName and name.
        // Group rows send groupId and groupName. News rows send both sets plus the int "flag",
        // with "nick" passed on as "name". Any other key starts nothing.
        if (bundle.getString("key").equals(KEY1)){
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("phoneNo", bundle.getString("phoneNo"));
            intent.putExtra("userName", bundle.getString("userName"));
            intent.putExtra("name", bundle.getString("name"));
            intent.putExtra("key", bundle.getString("key"));
            startActivity(intent);
        } else if (bundle.getString("key").equals(KEY2)){
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("groupId", bundle.getString("groupId"));
            intent.putExtra("groupName", bundle.getString("groupName"));
            intent.putExtra("key", bundle.getString("key"));
            startActivity(intent);
        } else if (bundle.getString("key").equals(KEY3)){
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("userName", bundle.getString("userName"));
            intent.putExtra("name", bundle.getString("nick"));
            intent.putExtra("flag", bundle.getInt("flag"));
            intent.putExtra("groupId", bundle.getString("groupId"));
            intent.putExtra("groupName", bundle.getString("groupName"));
            intent.putExtra("key", bundle.getString("key"));
            startActivity(intent);
        }
    }

    private PopupWindow popWindow;
    private View view;
    private TextView text1, text2;

    private void showPopupWindow(View parent) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The view is measured with UNSPECIFIED specs so its natural height can size the popup;
        // the width comes from the pop_width integer resource.
        view = inflater.inflate(R.layout.pop_addfriend, null);
        text1 = (TextView) view.findViewById(R.id.add1);
        text2 = (TextView) view.findViewById(R.id.add2);
        final int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        int hight = view.getMeasuredHeight();
        Log.d("===高度==", "===" + view.getMeasuredHeight());
        int popWidth = getResources().getInteger(R.integer.pop_width);
        //创建实例
        popWindow = new PopupWindow(view, popWidth, hight);
        //点击外部关闭
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        //显示的位置
        popWindow.showAsDropDown(parent);
        // Both listeners are attached after the popup is shown; each dismisses it before opening
        // its screen, with text1 opening AddFrieActivity and text2 opening AddGroupActivity.
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("==onclick==", "==点击了text1==");
                popWindow.dismiss();
                Intent intent = new Intent();
                intent.setClass(MsgFragActivity.this, AddFrieActivity.class);
                startActivity(intent);
            }
        });
        text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("==onclick==", "==点击了text2==");
                popWindow.dismiss();
                Intent intent = new Intent();
                intent.setClass(MsgFragActivity.this, AddGroupActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches the friend list, saves each friend to UserDB and then brings the avatar folder in
     * line with the server in one of two ways: a full download when the folder is empty, or a
     * delete/download/refresh pass when it is not. Last, it rebuilds getImageList from the folder.
     */
    private class GetFriendsImage extends Thread {
        @Override
        public void run() {
            String url = "";
            File files = new File(fileTempPath);
            if (!files.exists()) {
                files.mkdirs();
            }
            // A snapshot taken before any download, so the later passes compare against the files
            // that existed when the run began, not files saved during it.
            File[] listFiles = files.listFiles();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            try {
                url = "http://203.0.113.16:80/shlf.mobile/action/client/mobileUser/getPicFriends";
                String request = HttpRequest.getRequest(url);
                // The response is a JSON object whose "result" string holds a JSON array of
                // friends with phoneNo, memo, name, pic and updateTime. updateTime must parse as a
                // long, or the cast throws and the catch below runs.
                final JSONObject jsObject = new JSONObject(request);
                JSONArray jsonArray = new JSONArray(jsObject.getString("result"));
                // All friends are written to UserDB before any avatar work, whatever their pic
                // value.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = (JSONObject) jsonArray.get(i);
                    String phoneNo = jo.getString("phoneNo");
                    String memo = jo.getString("memo");
                    String nick = jo.getString("name");
                    User u = new User(phoneNo, memo, nick, "", "");
                    mUserDB.addUser(u);
                }

                // Empty folder: every friend whose pic is non-empty and not the text "null" is
                // saved. For example, updateTime 1700 and phoneNo 555 give 1700_555.jpg.
                if (listFiles == null || listFiles.length == 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = (JSONObject) jsonArray.get(i);
                        String pic = jo.getString("pic");
                        String phoneNo = jo.getString("phoneNo");
                        String updateTime = ((Long) jo.get("updateTime")).toString();
                        String memo = jo.getString("memo");
                        if (!TextUtils.isEmpty(pic) && !pic.equals("null")) {
                            File f = getLocalFile(phoneNo, updateTime);
                            saveToLocal(f, pic);
                        }
                    }
                } else {
                    // webIdList starts with every server phoneNo. A cached .jpg whose phoneNo is
                    // absent is deleted, and a matched phoneNo is removed from the list, which
                    // leaves only friends with no local avatar. For example, server {555, 777} and
                    // files 1700_555.jpg and 1600_999.jpg end with the 999 file deleted and the
                    // list holding {777}.
                    ArrayList<String> webIdList = new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = (JSONObject) jsonArray.get(i);
                        String phoneNo = jo.getString("phoneNo");
                        webIdList.add(phoneNo);
                    }
                    // 删除服务器上已不存在的好友头像，已有头像的好友不再下载
                    if (listFiles != null && listFiles.length > 0) {
                        for (int i = 0; i < listFiles.length; i++) {
                            File file = listFiles[i];
                            if (file.getName().endsWith(".jpg")) {
                                String phoneNo = getLocalphoneNo(file);

                                if (!webIdList.contains(phoneNo)) {
                                    file.delete();
                                } else {
                                    webIdList.remove(phoneNo);
                                }
                            }
                        }
                    }
                    if (webIdList != null && webIdList.size() > 0) {
                        // For each phoneNo still missing, the whole array is scanned for its entry
                        // and the avatar is downloaded if pic holds data.
                        for (int i = 0; i < webIdList.size(); i++) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jo = (JSONObject) jsonArray.get(j);
                                String pic = jo.getString("pic");
                                String phoneNo = jo.getString("phoneNo");
                                String updateTime = ((Long) jo.get("updateTime")).toString();
                                if(!TextUtils.isEmpty(pic)&& !pic.equalsIgnoreCase("null")) {
                                    if (webIdList.get(i).equals(phoneNo)) {
                                        File f = getLocalFile(phoneNo, updateTime);
                                        saveToLocal(f, pic);
                                    }
                                }
                            }
                        }
                    }


                    // 更新时间不一致的头像重新保存
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jo = (JSONObject) jsonArray.get(k);
                        String pic = jo.getString("pic");
                        String phoneNo = jo.getString("phoneNo");
                        String updateTime = ((Long) jo.get("updateTime")).toString();
                        for (int l = 0; l < listFiles.length; l++) {
                            File file = listFiles[l];
                            String localId = getLocalphoneNo(file);
                            String localUpdateTime = getLocalUpdateTime(file);
                            if(!TextUtils.isEmpty(pic)&& !pic.equalsIgnoreCase("null")) {
                                if (localId.equals(phoneNo) && !localUpdateTime.equals(updateTime)) {
                                    file.delete();
                                    File f = getLocalFile(phoneNo, updateTime);
                                    saveToLocal(f, pic);
                                }
                            }
                        }
                    }
                }
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                // The directory is listed again so that files saved in this run appear in
                // getImageList.
                File dir = new File(fileTempPath);
                File[] listF = dir.listFiles();
                for (int x = 0; x < listF.length; x++) {
                    File file = listF[x];
                    String filepath = file.getAbsolutePath();
                    Map<String, Object> map = new HashMap<String, Object>();
                    String phoneNo = getLocalphoneNo(file);
                    map.put("phoneNo", phoneNo);
                    if (filepath.endsWith(".jpg")) {
                        Uri uri = Uri.fromFile(file);
                        uriList.add(uri);
                        map.put("uri", uri);
                    }
                    result.add(map);
                }
                // Reached only when the whole try succeeds; after an exception the previous list
                // stays in place.
                getImageList = result;
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                T.showShort(MsgFragActivity.this, "获取图像信息失败");
                Log.d("==FriendsFragment===error==", "获取图像失败");
            }
        }
    }

    /**
     * Builds "<updatetime>_<phoneNo>.jpg" inside the avatar folder, creating the folder if needed;
     * the file itself is not created here. getLocalphoneNo and getLocalUpdateTime split this name
     * on "_".
     */
    protected File getLocalFile(String phoneNo, String updatetime) {
        File filetemp = new File(fileTempPath);
        if (!filetemp.exists()) {
            filetemp.mkdirs();
        }
        String fileName = updatetime + "_" + phoneNo + ".jpg";
        return new File(filetemp, fileName);
    }

    /**
     * Takes the text after the last "_" and before ".jpg": "1700_555.jpg" gives "555". A name
     * without ".jpg" is kept whole.
     */
    protected String getLocalphoneNo(File file) {
        String[] split = file.getAbsolutePath()
                .split("/");
        String[] split1 = split[split.length - 1].split("_");
        String localId = split1[split1.length - 1];
        return localId.replaceFirst("\\.jpg.*", "");
    }

    /**
     * Returns the text before the first "_" of the file name: "1700_555.jpg" gives "1700". A name
     * without "_" comes back whole, extension included.
     */
    protected String getLocalUpdateTime(File file) {
        String[] split = file.getAbsolutePath()
                .split("/");
        return split[split.length - 1].split("_")[0];
    }

    /**
     * The second argument is the base64 image text from a friend's "pic" field, which
     * HttpRequest.base64ToBitmap decodes, not a link to fetch.
     */
    protected void saveToLocal(File file, String url) {
        try {
            // Canonical paths resolve "..", so a phoneNo or updateTime holding path separators
            // lands outside the avatar folder and is skipped with a log line instead of written.
            File baseDir = new File(fileTempPath).getCanonicalFile();
            File parentDir = file.getCanonicalFile().getParentFile();
            if (parentDir == null || !baseDir.equals(parentDir)) {
                Log.d("===error==", "==图像路径无效==");
                return;
            }
            // ImageCache writes the decoded bitmap to the given file. Any exception here is
            // caught: the dialog is dismissed and a failure toast is shown.
            Bitmap bitmap = HttpRequest.base64ToBitmap(url);
            ImageCache imageCache = new ImageCache(MsgFragActivity.this, "");
            imageCache.saveImageCache(bitmap, file);

        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            T.showShort(MsgFragActivity.this, "获取图像信息失败");
            Log.d("===error==", "==获取图像报错==");
        }

    }

    /**
     * layLeft closes this screen, first opening Login when HttpRequest.isLogin is false. layRight2
     * opens SetInfoActivity and also finishes this activity, while bn_notify opens
     * NotifyAddActivity and keeps it.
     */
    private class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layLeft:
                    if (HttpRequest.isLogin) {
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MsgFragActivity.this, Login.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case R.id.layRight2:
                    Intent setInfoIntent = new Intent();
                    setInfoIntent.setClass(MsgFragActivity.this, SetInfoActivity.class);
                    startActivity(setInfoIntent);
                    finish();
                    break;
                case R.id.layRight3:
                    showPopupWindow(layRight3);
                    break;
                case R.id.bn_news:
                    FragTran(R.id.bn_news);
                    break;
                case R.id.bn_friend:
                    FragTran(R.id.bn_friend);
                    break;
                case R.id.bn_qunzu:
                    FragTran(R.id.bn_qunzu);
                    break;
                case R.id.bn_notify:
                    Intent notifyIntent = new Intent(MsgFragActivity.this, NotifyAddActivity.class);
                    startActivity(notifyIntent);
                    break;
                default:
                    break;
            }
        }
    }

    private void getFriends() {
        // Each contact becomes a row map. The name falls back to userName when it is null or the
        // text "null", and phoneNo does the same. For example, userName "u1" with phone "null"
        // gives phoneNo "u1".
        CMIMHelper.getCmContactManager().loadAllContacts(new CMChatListener.OnContactListener() {
            @Override
            public void onSuccess(List<CMContact> contact) {
                Log.d("====小西==获取好友==", "===sucess==");
                FriendsList = contact;
                List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                for (int i=0;i<contact.size();i++){
                    Log.d("===获取好友列表","===result=账号=="+contact.get(i).getUserName()+"=昵称="+contact.get(i).getName()+"=电话="+contact.get(i).getPhoneNumber());
                    Map<String,Object> map= new HashMap<String,Object>();
                    map.put("userName",contact.get(i).getUserName());
                    if (contact.get(i).getName()==null||contact.get(i).getName().equalsIgnoreCase("null")){
                        map.put("name",contact.get(i).getUserName());
                    } else {
                        map.put("name", contact.get(i).getName());
                    }
                    if (contact.get(i).getPhoneNumber()==null||contact.get(i).getPhoneNumber().equalsIgnoreCase("null")){
                        map.put("phoneNo", contact.get(i).getUserName());
                    }else{
                        map.put("phoneNo",contact.get(i).getPhoneNumber());
                    }
                    map.put("key", KEY1);
                    result.add(map);
                }
                if (result != null) {
                    friendList = result;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailed(String failmessage) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d("====小西==获取好友==", failmessage);
            }
        });
    }

    private void getGroups() {
        // Each group becomes a row with groupId, groupName and key KEY2, ready for onItemSelected.
        CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
            @Override
            public void onFailed(String failmessage) {
                Log.d("==get group error==", "==" + failmessage);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(List<CMGroup> CMGroups) {
                Log.d("==获取小西  群组list==", "===群组list===");
                List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                Map<String, Object> map;
                Log.d("==tag==", "==" + CMGroups.size());
                for (int i = 0; i < CMGroups.size(); i++) {
                    map = new HashMap<String, Object>();
                    map.put("groupId", CMGroups.get(i).getGroupId());
                    map.put("groupName", CMGroups.get(i).getGroupName());
                    map.put("key", KEY2);
                    Log.d("==groups=", "==" + CMGroups.get(i).getGroupId());
                    result.add(map);
                }
                if (result != null) {
                    Log.d("===获取好友列表", "===result不为  null===");
                    groupList = result;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

}
