/*
 * Turns the device speakerphone on and off through the system AudioManager, held by one lazily
 * created instance taken from the application context. open and close act only when the current
 * state differs from the one wanted. When OsBuild.isSpeakerDefault() holds, they first set the
 * audio mode to MODE_IN_CALL.
 */
package com.evberia.woyou.utils.media;

import android.content.Context;
import android.media.AudioManager;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.util.OsBuild;

/** 
 * 扬声器管理类。
 * 
 */
public class Speaker {

	final String TAG = "Speaker";

	private static Speaker instance = null;
	private AudioManager mAudioManager;
	
	private Speaker(){
		mAudioManager = (AudioManager) WoYouApp.getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static Speaker getInstance() {
		// Locks on the class, so concurrent first calls create only one instance.
		synchronized (Speaker.class) {
			if (instance == null) { 
				instance = new Speaker(); 
			}
		}
		return instance;
	}

	public void open() {
		if (mAudioManager != null) {
			boolean isOpen = mAudioManager.isSpeakerphoneOn();
			 
			if(!isOpen){
				if(OsBuild.isSpeakerDefault())
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(true);
			}
		}
	}

	public boolean isOpen(){
		if (mAudioManager != null) {
			return mAudioManager.isSpeakerphoneOn();
		}
		return false;
	}
	
	public void close() {
		if (mAudioManager != null ) {
			boolean isOpen = mAudioManager.isSpeakerphoneOn();
			if (isOpen) {
				// Both open and close set MODE_IN_CALL, and neither restores the mode that was in
				// use before.
				if(OsBuild.isSpeakerDefault())
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(false);
			}
		}
	}
 
}
