package com.huawei.basic.android.im.framework.logic;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the logic singletons: keeps the handlers of the screens that listen and sends each of
 * them every message. Messages may be sent from any thread.
 */
public class BaseLogic {

	/**
	 * Screens' handlers, in the order they were added.
	 */
	public List<Handler> mHandlerList = new CopyOnWriteArrayList<Handler>();

	public BaseLogic() {
	}

	public void addHandler(Handler handler) {
		// Null and already-added handlers are ignored, so a screen that registers twice still gets
		// each message once.
		if (handler != null && !mHandlerList.contains(handler)) {
			mHandlerList.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		mHandlerList.remove(handler);
	}

	public void sendMessage(int what, Object obj) {
		// The copy-on-write list is iterated as a snapshot, so handlers added or removed meanwhile
		// do not break the loop. Each handler gets its own Message.
		for (Handler handler : mHandlerList) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}

	public void sendMessageDelayed(int what, Object obj, long delayMillis) {
		for (Handler handler : mHandlerList) {
			handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
		}
	}

	/**
	 * Drops pending messages; a null obj drops every message with that what.
	 */
	public void removeMessage(int what, Object obj) {
		for (Handler handler : mHandlerList) {
			if (obj == null) {
				handler.removeMessages(what);
			} else {
				handler.removeMessages(what, obj);
			}
		}
	}
}
