/*
 * Shows a paged list of question-and-answer rows for the county and two type ids passed in the
 * launching intent, with pull-to-refresh, load-more and a keyword search. Refresh, load-more and
 * search all call loadData, which fetches one page on a worker thread and posts the parsed rows to
 * mHandler with what 0 (replace) or 1 (append). The handler, running on the main thread, updates
 * the shared items list that ListArrayAdapter renders and reports the row count to the
 * AutoListView. page, askContent and the intent ids are the query state getData turns into a
 * request. The speech synthesizer is created before the adapter, which receives it, and is
 * released in onDestroy.
 */
package com.mobile.liangfang.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;
import com.mobile.liangfang.R;
import com.mobile.liangfang.adapter.ListArrayAdapter;
import com.mobile.liangfang.util.HttpRequest;
import com.mobile.liangfang.xlistview.AutoListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailTaskOne extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    /**
     * Current 1-based page; loadData resets it to 1 on refresh and advances it on load-more, and
     * getData reads it while building the request.
     */
    private int page = 1;
    /**
     * Rows requested per page, sent as perPageNum.
     */
    private int pageNum = 20;

    // 页面控件定义
    private LinearLayout TitleLayLeft, TitleLayRight, LaySearch;
    private TextView textView;
    private ImageView upTop;
    private EditText editText;

    private ListArrayAdapter listAdapter;
    /**
     * Backing list shared with listAdapter; only the handler changes it, clearing it for what 0
     * and appending for what 1.
     */
    private List<Map<String, String>> items = new ArrayList<Map<String, String>>();
    private AutoListView hdList;

    // 状态变量
    private static final int ERROR = 101;
    private static final int SUCC = 102;
    private static final int LIST_LOAD = 104;
    private static final int LOADING = 100;
    /**
     * Receives results from the loader thread; what 0 and 1 match the loadData argument, and ERROR
     * is posted by getData when any step fails.
     */
    private Handler mHandler;
    private ProgressDialog progress;

    // 全局变量
    private String countyNo, oneTypeId, twoTypeId, askContent = "";

    // 语音相关
    private SpeechSynthesizer mTts;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskonedetail);
        Intent intent = getIntent();
        twoTypeId = intent.getStringExtra("twoTypeId");
        countyNo = intent.getStringExtra("countyNo");
        oneTypeId = intent.getStringExtra("oneTypeId");

        // Created before initView because the adapter is constructed with mTts; the outcome of
        // initialisation arrives in mTtsInitListener.
        mTts = SpeechSynthesizer.createSynthesizer(DetailTaskOne.this,
                mTtsInitListener);

        // initView starts the first load, so the intent extras have to be read before it.
        initView();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> result = (List<Map<String, String>>) msg.obj;
                switch (msg.what) {
                    // 刷新
                    case 0:
                        // Replaces the list with page 1: setResultSize gets the row count and true
                        // on success, or 0 and false when the fetch returned null.
                        hdList.onRefreshComplete();
                        // Cleared even when result is null, so a failed refresh leaves the list
                        // empty.
                        items.clear();
                        if (result != null) {
                            items.addAll(result);
                            hdList.setResultSize(result.size(), true);
                            listAdapter.notifyDataSetChanged();
                            if (result.size() == 0) {
                                Toast.makeText(DetailTaskOne.this, "查询结果为空",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hdList.setResultSize(0, false);
                            listAdapter.notifyDataSetChanged();
                        }
                        break;

                    // 加载更多
                    case 1:
                        // Appends the next page; on null the existing rows stay and only 0 and
                        // false are reported.
                        hdList.onLoadComplete();
                        if (result != null) {
                            items.addAll(result);
                            hdList.setResultSize(result.size(), true);
                            listAdapter.notifyDataSetChanged();

                        } else {
                            hdList.setResultSize(0, false);
                        }
                        break;
                    case ERROR:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // getData posts this on any failure and still returns null afterwards, so
                        // a what 0 or 1 message with a null result follows this one.
                        hdList.setResultSize(0, false);
                        Toast.makeText(DetailTaskOne.this, "网络异常，加载数据失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

        };
    }

    /**
     * Looks up the title bar, list, search area and back-to-top views, wires their listeners,
     * attaches the adapter and starts the first load.
     */
    private void initView() {
        TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
        TitleLayRight.setVisibility(View.INVISIBLE);
        textView = (TextView) findViewById(R.id.ivTitleName);
        upTop = (ImageView) findViewById(R.id.upTop);
        upTop.setVisibility(View.VISIBLE);
        hdList = (AutoListView) findViewById(R.id.listView);
        LaySearch = (LinearLayout) findViewById(R.id.search);
        editText = (EditText) findViewById(R.id.editor);
        // A click on the search area copies the edit text into askContent and reloads from page 1.
        LaySearch.setOnClickListener(new MyClickListener());
        textView.setText("专家指导详情");

        // 返回
        TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
        TitleLayLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 列表适配器
        listAdapter = new ListArrayAdapter(items, DetailTaskOne.this, mTts);
        hdList.setAdapter(listAdapter);

        // 刷新监听
        hdList.setOnRefreshListener(this);
        // 加载更多
        hdList.setOnLoadListener(this);

        // 调用默认方法初始化列表
        loadData(0);

        // 返回到顶部
        upTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the list back to its first row.
                hdList.setSelection(0);
            }
        });

    }

    @Override
    public void onLoad() {
        // Called by AutoListView for the next page.
        loadData(1);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 and keeps the current askContent filter.
        loadData(0);
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any ongoing speech, then releases the synthesizer.
        if (mTts != null) {
            mTts.stopSpeaking();
            mTts.destroy();
        }
    }

    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // Only a failure is reported, as a long toast showing the code.
            if (code != ErrorCode.SUCCESS) {
                Toast.makeText(DetailTaskOne.this, "初始化失败,错误码：" + code,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    /**
     * 加载数据，what 为 0 时刷新，为 1 时加载下一页
     */
    private void loadData(final int what) {
        // Each call starts its own thread, so calls can overlap; the page change and fetch below
        // run under a lock on the activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first call comes from initView before onCreate assigns mHandler; the
                    // thread reads mHandler only after this pause.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 一次只加载一页; 没取到的下一页退回, 下次重取
                synchronized (DetailTaskOne.this) {
                    // Holding the lock across the page change, the fetch and the rollback keeps
                    // each page number tied to its request. Example: with page at 3, load-more
                    // requests page 4; if that fetch returns null, page goes back to 3, so the
                    // next load-more asks for 4 again.
                    Message msg = mHandler.obtainMessage();
                    msg.what = what;
                    if (what == 0) {
                        page = 1;
                    } else if (1 == what) {
                        page++;
                    }
                    // getData reads page and askContent, so it has to run after the page change
                    // above.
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
     * Builds the query from the intent ids, the search text and the current page, fetches it, and
     * parses the "result" field as a JSON array of rows. Returns null when that field is empty or
     * any step throws; when something throws it also posts ERROR. This is a blocking network call,
     * made here only from the loadData thread.
     */
    public List<Map<String, String>> getData() {
        List<Map<String, String>> result = null;
        try {
            // Every value goes through encodeParam, so a null extra is sent as the text "null"
            // produced by String.valueOf.
            String url = "http://203.0.113.10/shlf.mobile/action/client/interfaces/getAnswersList?"
                    + "countyNo="
                    + encodeParam(countyNo)
                    + "&oneTypeId="
                    + encodeParam(oneTypeId)
                    + "&twoTypeId="
                    + encodeParam(twoTypeId)
                    + "&askContent="
                    + encodeParam(askContent)
                    + "&page="
                    + page
                    + "&perPageNum="
                    + pageNum;

            String request = HttpRequest.getRequest(url);
            JSONObject jsonObj = new JSONObject(request);
            // The result field carries the row array as a JSON string, so it is parsed a second
            // time below.
            String res = jsonObj.getString("result"); // 含有各种JsonArray的Json
            if (res != null && !"".equals(res)) {
                JSONArray curJsonArray = new JSONArray(res);
                result = addItem(curJsonArray);
            }

        } catch (Exception e) {
            mHandler.sendEmptyMessage(ERROR);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
     * unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps each JSON object to a row holding askContent, answerContent and the constant tag
     * "ZjDetail". A missing key or a non-object element throws, and getData turns that into ERROR.
     */
    public List<Map<String, String>> addItem(JSONArray jsonArray) throws Exception {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = (JSONObject) jsonArray.get(i);
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("askContent", jo.getString("askContent"));
            map.put("answerContent", jo.getString("answerContent"));
            map.put("tag", "ZjDetail");
            result.add(map);
        }
        return result;

    }

    /**
     * Handles clicks on the search area: the current text becomes askContent and the list reloads
     * from page 1; an empty box sends an empty askContent, which drops the filter from the query.
     */
    class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.search:
                    askContent = editText.getText().toString();
                    loadData(0);
                    break;

                default:
                    break;

            }

        }

    }

}
