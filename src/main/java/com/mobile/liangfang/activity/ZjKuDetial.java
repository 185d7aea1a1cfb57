/*
 * Shows one expert's details from the "item" bundle that ZjKu builds when a list row is tapped.
 * onCreate reads that bundle and creates the image loader before calling initView, which binds the
 * title bar, the photo and twelve text views. A missing or empty bundle only shows a toast;
 * otherwise the photo is loaded unless it is the "picNull" marker, and each text view is filled
 * from the bundle key of the same name.
 */
package com.mobile.liangfang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.loadwebimage.ImageLoader;

/**
 * 
 * @ClassName: ZjKuDetial
 * @Description:专家详情
 * 
 */
public class ZjKuDetial extends Activity {

	private TextView textView;
	private LinearLayout TitleLayLeft;
	private LinearLayout TitleLayRight;
	private ImageView image;
	private TextView name,ptitle,exportTypes,pgood,company,birthday,experience,hireTime,post,schools,industry,level;
	/**
	 * Null or empty when the activity starts without a filled "item" extra; initView checks both.
	 */
	private Bundle bn;
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zjku_detail);
		
		final Intent intent = getIntent();
		// The bundle ZjKu put in the intent. It is null when the activity
		// starts without an "item" extra, and initView checks for that.
		bn = intent.getBundleExtra("item");
		// Created before initView because initView may call DisplayImage with it.
		imageLoader = new ImageLoader(this);
		initView();
	}
	private void initView() {
		TitleLayRight = (LinearLayout) findViewById(R.id.layRight);
		TitleLayRight.setVisibility(View.INVISIBLE);
		TitleLayLeft = (LinearLayout) findViewById(R.id.layLeft);
		TitleLayLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		textView = (TextView) findViewById(R.id.ivTitleName);
	
		textView.setText("专家详情");
		image = (ImageView) findViewById(R.id.image);
		name = (TextView) findViewById(R.id.name);
		ptitle = (TextView) findViewById(R.id.ptitle);
		exportTypes = (TextView) findViewById(R.id.exportTypes);
		pgood = (TextView) findViewById(R.id.pgood);
		company = (TextView) findViewById(R.id.company);
		birthday = (TextView) findViewById(R.id.birthday);
		experience = (TextView) findViewById(R.id.experience);
		hireTime = (TextView) findViewById(R.id.hireTime);
		post = (TextView) findViewById(R.id.post);
		schools = (TextView) findViewById(R.id.schools);
		industry = (TextView) findViewById(R.id.industry);
		level = (TextView) findViewById(R.id.level);
		
		
		// True only when the bundle exists and holds at least one entry.
		boolean status = false;
		if(bn != null && !bn.isEmpty()){
			status = true;
		}
		if(!status){
			Toast.makeText(this, "请检查网络是否连接，获取数据失败", Toast.LENGTH_LONG ).show();
		}else{
			String url = bn.getCharSequence("photo").toString();
			// "picNull" is the marker ZjKu.addItem stores when the photo value is too short, so no
			// image is requested for it.
			if(!url.equals("picNull")){
				imageLoader.DisplayImage(url, image);	
			}
			
			name.setText(bn.getCharSequence("name"));
			ptitle.setText(bn.getCharSequence("ptitle"));
			exportTypes.setText(bn.getCharSequence("exportTypes"));
			pgood.setText(bn.getCharSequence("pgood"));
			company.setText(bn.getCharSequence("company"));
			birthday.setText(bn.getCharSequence("birthday"));
			experience.setText(bn.getCharSequence("experience"));
			hireTime.setText(bn.getCharSequence("hireTime"));
			post.setText(bn.getCharSequence("post"));
			schools.setText(bn.getCharSequence("schools"));
			industry.setText(bn.getCharSequence("industry"));
			level.setText(bn.getCharSequence("level"));
		}
		
	}
}
