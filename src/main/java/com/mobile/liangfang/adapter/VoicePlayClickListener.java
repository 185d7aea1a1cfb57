/*
 * Plays a chat voice message from its local file when its row is clicked. The static isPlaying and
 * currentPlayListener hold the single active player across all listeners. onClick stops that
 * player first; playVoice then starts a new MediaPlayer, records the packet id in
 * ChatActivity.playMsgId and starts the icon animation. stopPlayVoice runs on a second click or on
 * completion, undoes all of this and asks the adapter to rebind its rows.
 */
package com.mobile.liangfang.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.liangfang.R;
import com.mobile.liangfang.activity.ChatActivity;
import com.mobile.liangfang.server.MsgApi;

import java.io.File;

/**
 * 点击语音消息：播放语音文件（CMMsg_ORIGINAL_URI，本地路径），播放时语音图标显示 R.anim.speak 动画。
 * 同一时间只播放一条，再次点击正在播放的消息则停止。
 */
public class VoicePlayClickListener implements View.OnClickListener {

	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	private MsgApi message;
	private ImageView voiceIconView;
	private ImageView iv_read_status;
	private ChatMsgAdapter adapter;
	private Context context;
	private MediaPlayer mediaPlayer = null;
	private AnimationDrawable voiceAnimation = null;

	public VoicePlayClickListener(MsgApi message, ImageView voiceIconView,
			ImageView iv_read_status, ChatMsgAdapter adapter, Context context) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		if (isPlaying && currentPlayListener != null) {
			// Compares by reference. A click counts as a stop only when this listener holds the
			// very message object that is playing; an equal but separate object starts playback
			// again.
			boolean same = currentPlayListener.message == message;
			// The old player is stopped before a new one starts, so at most one plays at a time.
			currentPlayListener.stopPlayVoice();
			if (same) {
				// 再次点击正在播放的语音：停止
				return;
			}
		}
		String path = message.getCMMsg_ORIGINAL_URI();
		if (path == null || !new File(path).exists()) {
			Toast.makeText(context, "语音文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		playVoice(path);
	}

	private void playVoice(String filePath) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			// prepare() runs synchronously on the calling thread. On failure the player is
			// released and the static state is left as stopPlayVoice reset it, with isPlaying
			// false.
			mediaPlayer.prepare();
		} catch (Exception e) {
			Log.e("VoicePlayClickListener", "play voice error: " + e);
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion goes through the same cleanup as a manual stop, including the adapter
				// refresh.
				stopPlayVoice();
			}
		});
		isPlaying = true;
		currentPlayListener = this;
		ChatActivity.playMsgId = message.getCMMsg_PACKET_ID();
		mediaPlayer.start();
		showAnimation();

		// 收到的语音播放后即为已读
		if (message.getCMMsg_SEND_RECV() == 1 && message.getCMMsg_READ() != 0) {
			message.setCMMsg_READ(0);
			if (iv_read_status != null) {
				iv_read_status.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showAnimation() {
		voiceIconView.setImageResource(R.anim.speak);
		// The cast requires R.anim.speak to inflate to an animation-list drawable.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	public void stopPlayVoice() {
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		if (message.getCMMsg_SEND_RECV() == 1) {
			// Restores the still icon by direction: 1 (received) uses the chatfrom image and any
			// other value uses the chatto image.
			voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
		currentPlayListener = null;
		ChatActivity.playMsgId = null;
		// Rebinds the list so rows reflect the cleared playMsgId.
		adapter.notifyDataSetChanged();
	}
}
