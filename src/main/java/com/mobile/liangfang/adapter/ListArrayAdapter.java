/*
 * Binds a list of string maps to taskonedetail_item rows and can read question-and-answer rows
 * aloud through the iFlytek SpeechSynthesizer. getView picks the row form from each map's "tag"
 * value: "FenLeiSer" rows show only a business service name, and rows with any other tag show
 * askContent and answerContent with a speech button. That button's MySpeechClick sets the
 * synthesizer parameters, joins the row's question and answer, and starts speaking. mTtsListener
 * then reports the playback stages as toasts. Only the three-argument constructor sets mTts, so
 * speech buttons need that constructor.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.mobile.liangfang.R;

import java.util.List;
import java.util.Map;

public class ListArrayAdapter extends BaseAdapter{


	// 声明上下文及数据的List
	private List<Map<String, String>> list;			// list数据源
	private LayoutInflater layoutInflater;
	private Context ctx;
	/**
	 * Only the three-argument constructor assigns this. setParam and MySpeechClick call it without
	 * a null check.
	 */
	private SpeechSynthesizer mTts;
	
	/**
	 * 初始化ListArrayAdapter
	 * @param list
	 * @param ctx
	 */
	public ListArrayAdapter(List<Map<String, String>> list, Context ctx) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
	}
	
	/**
	 * 初始化ListArrayAdapter
	 * @param list
	 * @param ctx
	 * @param mTs
	 */
	public ListArrayAdapter(List<Map<String, String>> list, Context ctx, SpeechSynthesizer mTs ) {
		this.list = list;
		this.layoutInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;
		this.mTts = mTs;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView stays empty instead of failing.
		return list != null ? list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	// 更新数据
	public void setData(List<Map<String, String>> item) {
		// This only swaps the reference, so the caller must call notifyDataSetChanged for the list
		// to redraw.
		this.list = item;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// 最大的区别,这里使用ViewHolder
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.taskonedetail_item, null);
			holder = new ViewHolder() ;
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.desc = (TextView) convertView.findViewById(R.id.content);
			holder.bn_speech = (Button) convertView.findViewById(R.id.bn_speech);
			holder.lay = (LinearLayout) convertView.findViewById(R.id.lay_speech);
			// 保存在convertView当中
			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (ViewHolder) convertView.getTag();
		}
		String title;
		String desc;
		String tag;

		 	// Every map needs a "tag" key, because a missing key makes toString throw. The tag
		 	// decides which of the two row forms below is bound.
		 	tag = list.get(position).get("tag").toString();
			
			// Visibility is set in both branches because a recycled view may come from a row of
			// the other form. For example, a question-and-answer row reused for a FenLeiSer row
			// would otherwise keep its answer and speech button showing.
			if(tag.equals("FenLeiSer")){
				// 设置内容
				holder.desc.setVisibility(View.GONE);
				holder.lay.setVisibility(View.GONE);
				title = list.get(position).get("businessServiceName").toString();
				holder.title.setText(title);
			}else{
				// 设置内容
				title = list.get(position).get("askContent").toString();
				desc = list.get(position).get("answerContent").toString();

				holder.desc.setVisibility(View.VISIBLE);
				holder.lay.setVisibility(View.VISIBLE);
				holder.title.setText(title);
				holder.desc.setText(desc);
				//添加监听事件
				holder.bn_speech.setOnClickListener(new MySpeechClick(position));				
			}

		return convertView;
	}
	
	/**
	 * 设置语音合成参数
	 */
	private void setParam() {
		// 清空参数
		mTts.setParameter(SpeechConstant.PARAMS, null);
		// Parameters are cleared first so each click starts from the same settings. Every value
		// below is then set again, with the voice taken from the voicer field.
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		// 设置在线合成发音人
		mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
		//设置合成语速
		mTts.setParameter(SpeechConstant.SPEED,  "50");
		//设置合成音调
		mTts.setParameter(SpeechConstant.PITCH, "50");
		//设置合成音量
		mTts.setParameter(SpeechConstant.VOLUME, "50");
		//设置播放器音频流类型
		mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
	}
	
	private String mEngineType;
    private int mPercentForBuffering = 0;
    private int mPercentForPlaying = 0;
	// 默认云端发音人
	private String voicer = "xiaoyan";
	private class MySpeechClick implements View.OnClickListener {
		int mPosition;		//语音事件热点位置
		MySpeechClick(int inPosition)
		{
			// The position is captured at bind time, and onClick reads list at that index when the
			// click happens.
			mPosition = inPosition;
		}
		@Override
		public void onClick(View view) {
			setParam() ;
			// Question and answer are joined with no separator, so askContent "A?" and
			// answerContent "B." are spoken as "A?B.".
			String str = new StringBuilder(
					list.get(mPosition).get("askContent").toString())
					.append(list.get(mPosition).get("answerContent").toString())
					.toString();
			int code = mTts.startSpeaking(str, mTtsListener);
			// ERROR_COMPONENT_NOT_INSTALLED is only logged, while any other non-success code is
			// shown to the user as a toast with the number.
			if (code != ErrorCode.SUCCESS) {
				if(code == ErrorCode.ERROR_COMPONENT_NOT_INSTALLED){
					Log.d("====error==",  "  not  installed");
				}else {
					Toast.makeText(ctx,"语音合成失败,错误码: " + code, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
	    @Override
	    public void onSpeakBegin() {
	    	Toast.makeText(ctx, "开始播放", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onSpeakPaused() {
	    	Toast.makeText(ctx, "暂停播放", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onSpeakResumed() {
	    	Toast.makeText(ctx, "继续播放", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onBufferProgress(int percent, int beginPos, int endPos,
	            String info) {
	        // 合成进度
	    	mPercentForBuffering = percent;
	    	String.format(ctx.getString(R.string.tts_toast_format),
	    			mPercentForBuffering, mPercentForPlaying);
	    }

	    @Override
	    public void onSpeakProgress(int percent, int beginPos, int endPos) {
	        // 播放进度
	    	mPercentForPlaying = percent;
	    	String.format(ctx.getString(R.string.tts_toast_format),
	    			mPercentForBuffering, mPercentForPlaying);
	    }

	    @Override
	    public void onCompleted(SpeechError error) {
	        // A null error means playback ended normally; otherwise the SDK's plain description of
	        // the error is toasted.
	        if (error == null) {
	        	Toast.makeText(ctx, "播放完成", Toast.LENGTH_SHORT).show();
	        } else if (error != null) {
	        	Toast.makeText(ctx, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
	        }
	    }

	    @Override
	    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
	    }
	};

	/**
	 * Holds the child views found once per inflated row, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView desc;
		LinearLayout lay ;
		Button bn_speech;
	}


}
