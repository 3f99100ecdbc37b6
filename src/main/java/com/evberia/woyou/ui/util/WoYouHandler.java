/*
 * A process-wide handler whose messages run on its own background HandlerThread, created by the
 * first getHandler call. It either shows the message notification or forwards a version-update
 * notice to the service's app entry.
 */
package com.evberia.woyou.ui.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.service.WoYouService;
import com.evberia.woyou.ui.im.NotificationService;

/**
 * 全局handler
 */
public class WoYouHandler extends Handler {

	private static final String TAG = "WoyouHandler";

	/**
	 * 显示一条通知
	 */
	public static final int SHOW_NOTIFICATION = 0;

	/**
	 * 更新版本
	 */
	public static final int UPDATE_VERSION = 1;
	
	private static WoYouHandler instance;

	private static HandlerThread mHandlerThread;

	/**
	 * The thread is started and its looper obtained before the handler is built, so every queued
	 * message runs on that thread and not on the caller's.
	 */
	public static WoYouHandler getHandler() {
		if (instance == null) {
			mHandlerThread = new HandlerThread(TAG);
			mHandlerThread.start();
			instance = new WoYouHandler(mHandlerThread.getLooper());
		}
		return instance;
	}

	/**
	 * Only pending notification messages are removed; quitting the looper drops the rest. The
	 * instance is cleared, so a later getHandler creates a new handler on a new thread.
	 */
	public static void destroy() {
		if (instance != null)
			instance.removeMessages(WoYouHandler.SHOW_NOTIFICATION);

		if (mHandlerThread != null)
			mHandlerThread.quit();
		instance = null;
		mHandlerThread = null;
	}

	public WoYouHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case SHOW_NOTIFICATION:
			NotificationService.getInstance().showMsgNotification();
			break;
		case UPDATE_VERSION:
			try {
				if (WoYouService.getInstance().getWoYouAppEntry() != null) {
					// msg.obj becomes text through string concatenation, so a null obj sends the
					// word null. Nothing is sent when there is no app entry.
					WoYouService.getInstance().getWoYouAppEntry()
							.notifyMessage(Constants.VERSIONUPDATE, "" + msg.obj);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
