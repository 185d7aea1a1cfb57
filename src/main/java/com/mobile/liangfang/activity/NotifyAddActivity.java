/*
 * Shows the friend-request and group notifications stored in NotifyDB as a list, and adds new ones
 * live while the page is visible. Between onStart and onStop the activity is registered in
 * MsgService.TestCMNotify, so the service's callbacks reach it. Each callback builds a Notify and
 * posts it to the handler, which appends it to the adapter and saves it. A long press opens a
 * delete dialog; confirming deletes the row from the database and then reloads the whole list from
 * it, so the screen and the database stay the same.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMessage;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.NotifyAddAdapter;
import com.mobile.liangfang.app.PushApplication;
import com.mobile.liangfang.db.NotifyDB;
import com.mobile.liangfang.entity.Notify;
import com.mobile.liangfang.server.MsgService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 请求与通知页面
 * 用于好友添加通知的显示
 *
 */
public class NotifyAddActivity extends Activity implements MsgService.TestNotifyHandler {

    private static final int REQUEST_FRIE = 101; //请求添加好友

    private static final int REQUEST_AGREE = 102; //同意添加好友

    private static final int REQUEST_DISAGREE = 103; //拒绝好友添加

    private static final int CREATE_GROUP = 104;

    /**
     * Message code whose obj carries a new Notify; the handler shows it and then stores it.
     */
    private static final int NOTIFY = 105;

    /**
     * Message code with no object; the handler rebuilds the adapter from every row in the
     * database.
     */
    private static final int UPDATE_LIST = 106;

    /**
     * Type tag stored in friend-request notifications; unlike the other tags its value differs
     * from its field name.
     */
    public static String ADDFRIE = "CMFriend"; //会话类型为添加好友

    public static String ADDAGREE = "ADDAGREE"; //会话类型为同意添加好友

    public static String ADDDISAGREE = "ADDDISAGREE"; //拒绝添加好友

    public static String CREATEGROUP = "CREATEGROUP";

    public static String EXITGROUP = "EXITGROUP";

    private ListView listView;

    private LinearLayout layRight;

    private LinearLayout layLeft; // 左侧按钮

    private LinearLayout layRight3;

    private TextView title; //标题

    private NotifyAddAdapter adapter; // 通知列表数据适配器

    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private List<Notify> notifyList = new ArrayList<Notify>();

    /**
     * Taken from the application in initData; read to build the list, by the delete dialog and by
     * the handler.
     */
    private NotifyDB mNotifyDB;

    /**
     * One shared formatter for every callback; it gives an eight-digit date, a space and a 24-hour
     * time.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifyadd);
        // initData must run first: initView calls getNotifyData, which needs mNotifyDB to be set.
        initData();
        initView();
    }
    private void initData() {
        PushApplication mApplication = PushApplication.getInstance();
        mNotifyDB = mApplication.getNotifyDB();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered only from onStart to onStop, so notifications that arrive while the page is
        // hidden are not added to this list.
        MsgService.TestCMNotify.add(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MsgService.TestCMNotify.remove(this);
    }

    private void initView() {
        layLeft = (LinearLayout) findViewById(R.id.layLeft);
        layLeft.setOnClickListener(new MyOnClickListener());
        layRight = (LinearLayout) findViewById(R.id.layRight);
        layRight.setVisibility(View.INVISIBLE);
        layRight3 = (LinearLayout) findViewById(R.id.layRight3);
        layRight3.setVisibility(View.GONE);

        title = (TextView) findViewById(R.id.ivTitleName);
        title.setText("请求与通知");

        listView = (ListView) findViewById(R.id.listView);
        // The adapter starts with every stored notification, in the order selectAll returns them.
        adapter = new NotifyAddAdapter(getNotifyData(), this);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The item is read through the adapter, so the dialog gets the same Notify object
                // the row shows.
                Notify u = (Notify) parent.getAdapter().getItem(position);
                customDialog(u);
                return true;
            }
        });
    }

    private void customDialog(final Notify u) {

        View layout = getLayoutInflater().inflate(R.layout.dialviewtxt2, null);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("确定是否删除通知");
        final TextView txtContent = (TextView) layout
                .findViewById(R.id.txtContent);
        txtContent.setText(u.getFormUserName());
        Button bn1 = (Button) layout.findViewById(R.id.dail_bn1);
        Button bn2 = (Button) layout.findViewById(R.id.dail_bn2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        // show() comes before setContentView because AlertDialog builds its own layout when first
        // shown, which would replace a view set earlier.
        dialog.show();
        Window dialWindow = dialog.getWindow();
        dialWindow.setContentView(layout);

        WindowManager.LayoutParams lp = dialWindow.getAttributes();

        DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸

        // The dialog is 80% of the screen width; a 1080-pixel-wide screen gives (int)(1080 * 0.8)
        // = 864 pixels.
        lp.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8

        dialWindow.setAttributes(lp);

        bn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Delete from the database first, then reload through UPDATE_LIST; the list is
                // rebuilt from the database rather than edited in place.
                mNotifyDB.delNotify(u);
                handler.sendEmptyMessage(UPDATE_LIST);
                dialog.dismiss();
            }
        });

        bn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 删除对话提示
     */
    private void showDialog(final Notify u) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定是否删除通知");
        builder.setMessage(u.getFormUserName());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNotifyDB.delNotify(u);
                handler.sendEmptyMessage(UPDATE_LIST);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    private List<Notify> getNotifyData() {
        // Reads every stored notification; UPDATE_LIST uses the same query to refresh the list.
        return mNotifyDB.selectAll();
    }

    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layLeft:
                    finish();
                    break;
                default:
            }
        }
    }

    @Override
    public void onCMsgFriend(String fromUserName, String reason) {
        Log.d("==请求添加好友==", "==service==");
        // The time stamp is taken when the callback runs, not when the sender sent the request.
        String time = formatter.format(System.currentTimeMillis());
        String s;
        // A null or empty reason is stored as an empty string.
        if (TextUtils.isEmpty(reason)) {
            s = "";
        } else {
            s = reason;
        }
        Notify notify = new Notify(fromUserName, "请求添加好友", "", "", time, s, ADDFRIE, "");
        // The Notify goes through the handler, so the adapter and the database are only touched on
        // the main thread.
        Message msg = handler.obtainMessage(NOTIFY);
        msg.obj = notify;
        handler.sendMessage(msg);
    }

    @Override
    public void delCMsgFriend(String userName) {
    }

    @Override
    public void onCMsgNotify(String title, String content) {

    }

    @Override
    public void agreeFriend(String fromUserName) {
        String time = formatter.format(System.currentTimeMillis());
        // Same shape as a friend request, with the ADDAGREE tag and no reason text.
        Notify notify = new Notify(fromUserName, "同意添加你为好友", "", "", time, "", ADDAGREE, "");
        Message msg = handler.obtainMessage(NOTIFY);
        msg.obj = notify;
        handler.sendMessage(msg);
    }

    @Override
    public void disagreeFriend(String fromUserName) {
        String time = formatter.format(System.currentTimeMillis());
        Notify notify = new Notify(fromUserName, "拒绝了你的好友请求", "", "", time, "", ADDDISAGREE, "");
        Message msg = handler.obtainMessage(NOTIFY);
        msg.obj = notify;
        handler.sendMessage(msg);
    }

    @Override
    public void quitCMsgGroup(CMMessage message, String groupId) {
        String time = formatter.format(System.currentTimeMillis());
        String userName = message.getFrom();
        // The group id is kept in the fourth argument; the group name field stays empty for a
        // group exit.
        Notify notify = new Notify(userName, "退出了群组!", "", groupId, time, "", EXITGROUP, "");
        Message msg = handler.obtainMessage(NOTIFY);
        msg.obj = notify;
        handler.sendMessage(msg);
    }

    @Override
    public void onCMsgGroup(CMMessage message, CMGroup cmGroup) {
        String time = formatter.format(System.currentTimeMillis());
        String userName = message.getFrom();
        String groupName = cmGroup.getGroupName();
        String groupId = cmGroup.getGroupId();
        // The group name goes into both the text and the third argument; for a group named "A" the
        // text is "创建新群组A,邀你加入".
        Notify notify = new Notify(userName, "创建新群组" + groupName + ",邀你加入", groupName, groupId, time, "", CREATEGROUP, "");
        Message msg = handler.obtainMessage(NOTIFY);
        msg.obj = notify;
        handler.sendMessage(msg);
    }

    /**
     * Built as the activity is created on the main thread, so handleMessage runs there whatever
     * thread posted the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Notify notify = (Notify) msg.obj;
            switch (msg.what) {
                case NOTIFY:
                    // The adapter shows the new item at once, before it is written to the
                    // database.
                    adapter.addData(notify);
                    adapter.notifyDataSetChanged();
                    mNotifyDB.addNotify(notify);
                    break;
                case UPDATE_LIST:
                    // Rebuilds from the database, so a deleted notification disappears from the
                    // list.
                    List<Notify> update_list = mNotifyDB.selectAll();
                    adapter.setData(update_list);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };

}
