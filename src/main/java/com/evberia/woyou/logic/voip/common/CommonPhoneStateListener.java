/*
 * Reacts to system broadcasts about ringer mode, vibrate setting and call state so that media
 * muting, vibration and a shared idle flag follow the device. Ringer and vibrate changes both end
 * in setVibrator, which checks the call mode and talking flag again before starting or cancelling
 * vibration. Call state changes update the static callStateIdle flag and, outside call-none mode,
 * ask VoipLogic to hang up when a regular call rings or goes off hook.
 */
package com.evberia.woyou.logic.voip.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.evberia.woyou.ui.voip.BaseCallActivity;
import com.evberia.woyou.utils.media.VibratorManager;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.VoipLogic;

/**
 * Listening phone state broadcast
 * 
 */
public class CommonPhoneStateListener extends BroadcastReceiver {
    
    // current call state is idle?
    public static boolean callStateIdle = true;
    
    public static boolean isCallStateIdle() {
        return callStateIdle;
    }

    public static void setCallStateIdle(boolean callStateIdle) {
        CommonPhoneStateListener.callStateIdle = callStateIdle;
    }
    
    private String PHONE_STATE_ACTION;
    /**
     * Static and reused for two meanings: the ringer mode in the ringer branch and the vibrate
     * setting in the vibrate branch.
     */
    private static int mode;

    @Override
    public void onReceive(Context context, Intent intent) {
        PHONE_STATE_ACTION = intent.getAction();
        // when ringermode has changed
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(PHONE_STATE_ACTION)) {
        	// Nothing is muted or vibrated while in call-none mode or while BaseCallActivity
        	// reports talking.
        	if(!CallModeManager.isCallNoneMode() && !BaseCallActivity.isTalking){
        		mode = intent.getExtras().getInt(AudioManager.EXTRA_RINGER_MODE);
            	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The music stream is muted for every ringer mode other than normal; vibrate or
                // silent mutes it, normal unmutes it.
                if(mode == AudioManager.RINGER_MODE_NORMAL)
                {
        			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
                else
                {
        			am.setStreamMute(AudioManager.STREAM_MUSIC,true);
                }
            	int ringerMode = am.getRingerMode();
            	int VibrateSetting = am.getVibrateSetting(0);
            	setVibrator(ringerMode,VibrateSetting);
        	}
        	
        }
        // when vibrate-setting has changed
        else if (AudioManager.VIBRATE_SETTING_CHANGED_ACTION.equals(PHONE_STATE_ACTION)) {
            // The new vibrate setting comes from the intent, while the ringer mode is read live
            // from AudioManager.
            mode = intent.getExtras().getInt(AudioManager.EXTRA_VIBRATE_SETTING);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            setVibrator(ringerMode,mode);
        }
        // when phone-state has changed
        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(PHONE_STATE_ACTION)
                || Intent.ACTION_NEW_OUTGOING_CALL.equals(PHONE_STATE_ACTION)) {
            TelephonyManager phoneManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read from TelephonyManager rather than the intent, so an outgoing-call
            // broadcast is handled by whatever state the phone reports at that moment.
            switch (phoneManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    setCallStateIdle(false); 
                    if(!CallModeManager.isCallNoneMode()){
                    	VoipLogic.getInstance().doHangUpIfNeeded();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    setCallStateIdle(true);
                    break;
                default:
                    break;
            }
        }
        // when media-volume has changed: not handled
        else if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
        }
    }
    
    /**
     * Example: normal ringer with vibrate off cancels and with vibrate on starts the repeating
     * pattern, while normal with only-silent does nothing; silent ringer with vibrate off cancels;
     * vibrate ringer, or any non-normal ringer with only-silent, starts vibration.
     */
    private void setVibrator(int ringerMode,int VibrateSetting)
    {
    	long[] pattern = {500, 100, 500, 100 };
    	if(!CallModeManager.isCallNoneMode() && !BaseCallActivity.isTalking){
    		if(ringerMode == AudioManager.RINGER_MODE_NORMAL)//RINGER_MODE_NORMAL
	        {
	            if(VibrateSetting==AudioManager.VIBRATE_SETTING_OFF)//cancel vibrate when vibrate setting is off
	            {
	        			VibratorManager.cancelVibrator();
	            }		  
	            else if(VibrateSetting==AudioManager.VIBRATE_SETTING_ON)
	            {
	            	VibratorManager.vibrate(pattern, 1);// vibrate repeatly
	            }
	        }
	        else if(ringerMode != AudioManager.RINGER_MODE_VIBRATE && VibrateSetting != AudioManager.VIBRATE_SETTING_ONLY_SILENT)
	        {
	        	// Only a silent ringer reaches a cancel here; any other mode that gets this far
	        	// leaves vibration as it is.
	        	if(ringerMode == AudioManager.RINGER_MODE_SILENT){
	        		VibratorManager.cancelVibrator();
	        	}
	        }
	        else
	        {
	        	VibratorManager.vibrate(pattern, 1);// vibrate repeatly
	        }
    	}
    }
}
