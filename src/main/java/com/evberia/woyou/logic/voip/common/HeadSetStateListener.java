/*
 * Logs headset plug events and, when a headset is pulled out during a VoIP call on a build flagged
 * by OsBuild, runs the CallManager speaker calls.
 */
package com.evberia.woyou.logic.voip.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.Log;
import com.huawei.basic.android.im.logic.voip.VoipLogic;

/**
 * Listening headset insertion events
 *
 */
public class HeadSetStateListener extends BroadcastReceiver {
    private boolean isSpeakerOpen;
    private String TAG ="HeadSetStateListener";

    @Override
    public void onReceive(Context context, Intent intent) { 
        Log.info(TAG,"VOIP_HeadSetStateListener!");
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing state extra defaults to 0 and so is handled as an unplug.
            if (intent.getIntExtra("state", 0) == 1) {//earphone is already plugged in
            	Log.info(TAG,"VOIP_HeadSetState this is headphone plugged 耳机已插入");
            } else {
            	Log.info(TAG,"VOIP_HeadSetState this is headphone unplugged 耳机已拔出");
            	if (VoipLogic.getInstance().isTalking()) {//earphone is plugged out while talking
            		// The speaker calls run only when a call is active and the OsBuild check also
            		// holds.
            		if(OsBuild.isSpeakerWhenHeatSetUnplugged())
            		{
	            		VoipLogic.getInstance().getCallManager().openSpeaker();
	            		VoipLogic.getInstance().getCallManager().closeSpeaker();
            		}
			}
            }
        }
    }
}
