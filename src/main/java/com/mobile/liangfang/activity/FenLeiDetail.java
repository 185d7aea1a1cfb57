/*
 * Shows one service item passed in the intent's "item" bundle: its name as the title and its
 * introduction, tariff and service-way text in three fields. The get button forwards the item's
 * code and name to FenLeiDo, unless either is empty, in which case it shows a toast and stays on
 * this screen.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;

public class FenLeiDetail extends Activity {
	// 页面控件定义
    private LinearLayout TitleLayLeft, TitleLayRight;
    private TextView textView, content1, content2, content3;
    private Bundle bn;
    private String businessServiceName, code;
    private Button bnGet;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.fenlei_detail);
        Intent intent = getIntent();
        // Every displayed value comes from this bundle, and initView reads it, so it has to be set
        // before initView runs.
        bn = intent.getBundleExtra("item");
        
        initView();
	}

	private void initView() {
        TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
        TitleLayRight.setVisibility(View.INVISIBLE);
        textView = (TextView) findViewById(R.id.ivTitleName);
        businessServiceName = bn.getString("businessServiceName");
		textView.setText(businessServiceName);
		
        // 返回
        TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
        TitleLayLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        bnGet = (Button) findViewById(R.id.bnGet);
        content1 = (TextView) findViewById(R.id.content1);
        content2 = (TextView) findViewById(R.id.content2);
        content3 = (TextView) findViewById(R.id.content3);
        content1.setText(bn.getString("introduction"));	// 业务介绍
        content2.setText(bn.getString("tariff"));		// 资费说明
        content3.setText(bn.getString("serviceWay"));	// 服务途径
        // Kept in a field for the button handler below.
        code = bn.getString("code");
        
        bnGet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty treats null and empty alike, so a bundle missing either key
				// also stops here.
				if (TextUtils.isEmpty(code) || TextUtils.isEmpty(businessServiceName)) { 
					Toast.makeText(FenLeiDetail.this, "网络连接失败！", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				// The keys "code" and "name" match what FenLeiDo reads from its intent.
				intent.putExtra("code", code);
				intent.putExtra("name", businessServiceName);
				intent.setClass(FenLeiDetail.this, FenLeiDo.class);
				FenLeiDetail.this.startActivity(intent);
			}
		});
	}

}
