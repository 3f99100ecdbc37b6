/*
 * Brings the main tab screen to the front when either of two notification actions is broadcast;
 * other actions are ignored.
 */
package com.evberia.woyou.utils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberia.woyou.ui.MainTabActivity;

public class BroadcastNotify extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if("contact_notify_action".equals(intent
				.getAction())
				|| "feedbroadcast_notify_action".equals(intent
						.getAction())) {
			Intent mIntent = new Intent(context, MainTabActivity.class);
			// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with
			// SINGLE_TOP reuses a running instance.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(mIntent);
		}
	}
}
