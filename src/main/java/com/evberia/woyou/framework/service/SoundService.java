/*
 * Plays short sound resources on the ring stream at the user's current ring volume. Each resource
 * ID gets its own SoundPool, which is created and loaded on first play and cached, together with
 * its sound ID, in two maps keyed by the resource ID. playBySoundPool retries until the load has
 * finished or the attempts run out.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 声音服务对象
 */
public final class SoundService {

    static final String TAG = "SoundService";

    private AudioManager mAudioManager;
    private Context mContext;

    // 播放对象池
    private Map<Integer,SoundPool> mSoundPoolMap;
    private Map<Integer,Integer> mSoundPoolIdMap;

    private static SoundService instance;

    private SoundService(Context context) {
        mContext = context;
        initWithSoundPool();
    }

    public static SoundService getInstance(Context context) {
        if (instance == null) {
            synchronized (SoundService.class) {
                if (instance == null) {
                    instance = new SoundService(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化SoundPool播放所需的对象
     */
    private void initWithSoundPool() {

        if (mSoundPoolMap == null) {
            mSoundPoolMap = new HashMap<Integer,SoundPool>();
        }
        if (mSoundPoolIdMap == null) {
            mSoundPoolIdMap = new HashMap<Integer,Integer>();
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private SoundPool getSoundPool(int resId) {

        SoundPool mSoundPool = mSoundPoolMap.get(resId);
        if (mSoundPool == null) {
            // Allows up to 4 simultaneous streams for each resource, on the ring stream.
            mSoundPool = new SoundPool(4, AudioManager.STREAM_RING, 100);
            mSoundPoolMap.put(resId, mSoundPool);
            // load runs asynchronously and returns the sound ID at once, which is why the first
            // play attempts may fail.
            mSoundPoolIdMap.put(resId, mSoundPool.load(mContext, resId, 10));
        }
        return mSoundPool;
    }

    public void playBySoundPool(int resId) {
        // Re-running init is harmless, since each step only fills a field that is still null.
        initWithSoundPool();

        float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Example: ring volume 3 out of a maximum of 7 plays at about 0.43 on both channels.
        float volume = streamVolumeCurrent / streamVolumeMax;

        // retry while the sample is still loading
        int i = 0;
        while (i++ < 10) {
            SoundPool mCurrentSoundPool = getSoundPool(resId);
            Integer mSoundId = mSoundPoolIdMap.get(resId);
            // play returns 0 on failure, for example before loading completes; the arguments give
            // priority 1, no loop and normal rate. With 10 tries 50 ms apart, the calling thread
            // blocks for up to about 500 ms before giving up silently.
            int result = mCurrentSoundPool.play(mSoundId, volume, volume, 1, 0, 1);
            if (result > 0) {
                break;
            }
            SystemClock.sleep(50);
        }
    }
}
