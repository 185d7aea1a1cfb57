/*
 * Shows the farming-assistant menu as a grid of five tiles built from three parallel arrays, and
 * opens the matching screen when a tile is tapped. getAdapter turns each index into a map of
 * image, title and groupId; only image and title are drawn on the tile, while groupId is read back
 * from the item map on click. Positions 0, 1 and 3 pass the tile's title and groupId as extras,
 * positions 2 and 4 open their screens with no extras.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mobile.liangfang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 农耕助手
 *
 */
public class ArgActivity extends Activity {

    /**
     * The three arrays are index-aligned, tile i using entry i of each; getAdapter loops over
     * titles.length, so images and groupId need at least that many entries, e.g. index 2 pairs
     * ng_3 with "测土配方" and "104".
     */
    private int[] images = new int[]{R.drawable.ng_1, R.drawable.ng_2, R.drawable.ng_3,
            R.drawable.ng_4, R.drawable.ng_5};
    private String[] titles = new String[]{"专家指导", "价格行情", "测土配方", "专家库", "分类服务"};
    private String[] groupId = new String[]{"101", "102", "104", "105", "106"};
    private SimpleAdapter myAdapter;
    private GridView gridView;
    private LinearLayout TitleLayLeft, TitleLayRight;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arg);
        initView();
    }

    private void initView() {
        TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
        TitleLayRight.setVisibility(View.INVISIBLE);
        textView = (TextView) findViewById(R.id.ivTitleName);
        textView.setText("农耕助手");

        TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
        TitleLayLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.gridView);
        myAdapter = getAdapter(this);
        gridView.setAdapter(myAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Intent intent = new Intent();

                // The clicked tile's map from getAdapter, holding its title and groupId.
                Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);

                // Cases follow array order, so reordering the arrays changes which screen each
                // tile opens; positions 0 and 1 both open ZjActivity and differ only by extras,
                // e.g. tapping "价格行情" sends name "价格行情" and groupId "102".
                switch (position) {
                    case 0:
                        intent.putExtra("name", item.get("title").toString());
                        intent.putExtra("groupId", item.get("groupId").toString());
                        intent.setClass(ArgActivity.this, ZjActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.putExtra("name", item.get("title").toString());
                        intent.putExtra("groupId", item.get("groupId").toString());
                        intent.setClass(ArgActivity.this, ZjActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(ArgActivity.this, SoilTest.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent.putExtra("name", item.get("title").toString());
                        intent.putExtra("groupId", item.get("groupId").toString());
                        intent.setClass(ArgActivity.this, ZjKu.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent.setClass(ArgActivity.this, FenLeiSer.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    private SimpleAdapter getAdapter(Context cn) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", images[i]);
            item.put("title", titles[i]);
            item.put("groupId", groupId[i]);
            items.add(item);
        }
        // The from and to arrays pair "image" with img_item and "title" with text_item; groupId
        // stays in the map unbound.
        return new SimpleAdapter(cn, items, R.layout.grid_item_arg, new String[]{"image", "title"}, new int[]{R.id.img_item, R.id.text_item});
    }

}
