/*
 * Carries notice of a new audio message through an app-local broadcast and hands it to
 * MediaAutoDownloadManager for download. sendBroadcast packs the message id, source type, source
 * and media URL into an intent with ACTION. The single shared receiver, registered through
 * registerBroadcastReceiver, unpacks them in onReceive.
 */
package com.evberia.woyou.logic.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evberia.woyou.utils.StringUtil;

/**
 * 监听收到音频语音消息的广播
 *
 */
public class NewAudioMsgBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.evberia.woyou.NEW_AUDIO_MSG";
	
	public static final String EXTRA_KEY_MSG_ID = "MsgId";
	public static final String EXTRA_KEY_SOURCE_TYPE = "MsgSourceType";
	public static final String EXTRA_KEY_SOURCE = "MsgSource";
	public static final String EXTRA_KEY_URL = "MediaURL";
	
	public static final int SOURCE_TYPE_IM = 0;
	public static final int SOURCE_TYPE_GROUP = 1;
	
	public static final boolean RUNNING_IN_UI_PROCESS = true;
	
	static final String TAG = "NewAudioMsgBroadcastReceiver";
	
	private static NewAudioMsgBroadcastReceiver sReceiver;
	/**
	 * Lazily creates one receiver kept in sReceiver, so register and unregister act on the same
	 * object.
	 */
	public static BroadcastReceiver getInstance() {
		if (sReceiver == null) sReceiver = new NewAudioMsgBroadcastReceiver();
		return sReceiver;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msgId = intent.getStringExtra(EXTRA_KEY_MSG_ID);
		// Source type falls back to SOURCE_TYPE_IM when the extra is absent.
		int sourceType = intent.getIntExtra(EXTRA_KEY_SOURCE_TYPE, SOURCE_TYPE_IM);
		String source = intent.getStringExtra(EXTRA_KEY_SOURCE);
		String url = intent.getStringExtra(EXTRA_KEY_URL);
		// Broadcasts that lack a message id or a URL are ignored, while source may still be null.
		if (!StringUtil.isNullOrEmpty(msgId) && !StringUtil.isNullOrEmpty(url)) {
			MediaAutoDownloadManager.getInstance(context).processNotDownloadMedia(msgId, url, sourceType, source);
		}
	}
	
	public static void sendBroadcast(Context ctx, String msgId, String url, int sourceType, String source) {
		Intent i = new Intent(ACTION);
		i.putExtra(EXTRA_KEY_MSG_ID, msgId);
		i.putExtra(EXTRA_KEY_SOURCE_TYPE, sourceType);
		i.putExtra(EXTRA_KEY_SOURCE, source);
		i.putExtra(EXTRA_KEY_URL, url);
		ctx.sendBroadcast(i);
	}
	
	public static void registerBroadcastReceiver(Context ctx) {
		IntentFilter filter = new IntentFilter(ACTION);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(getInstance(), filter);
		}
	}
	
	public static void unregisterBroadcastReceiver(Context ctx) {
		// Does nothing if no instance was ever created.
		if (sReceiver != null) {
			ctx.unregisterReceiver(sReceiver);
		}
	}
	
}
