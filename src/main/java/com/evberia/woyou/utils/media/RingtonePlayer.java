package com.evberia.woyou.utils.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

/**
 * 通话铃声播放：来电铃声和去电回铃音，循环播放直到stop。
 * 来电铃声遵从情景模式：静音不响，振动模式只振动。
 */
public class RingtonePlayer {

	private static final String TAG = "RingtonePlayer";

	/**
	 * Vibration of an incoming call in vibrate mode: 500 ms on, 100 ms off, repeated.
	 */
	private static final long[] VIBRATE_PATTERN = { 500, 100, 500, 100 };

	public enum RingType {
		/** 来电铃声 */
		RING_CALL_IN(R.raw.voip_call_ring),
		/** 去电回铃音 */
		RING_CALL_OUT(R.raw.voip_calling_bak);

		private final int resId;

		private RingType(int resId) {
			this.resId = resId;
		}
	}

	private static RingtonePlayer instance;

	private final Context mContext;

	private final AudioManager mAudioManager;

	private MediaPlayer mPlayer;

	private RingType mRingType;

	private boolean isSpeakerOn;

	private boolean isVibrating = false;

	private RingtonePlayer() {
		mContext = WoYouApp.getContext();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized RingtonePlayer getInstance() {
		if (instance == null) {
			instance = new RingtonePlayer();
		}
		return instance;
	}

	/**
	 * <pre>
	 * 开始循环播放铃声
	 * </pre>
	 * @param ringType 铃声类型
	 * @param speakerOn true从扬声器播放，false从听筒播放
	 */
	public synchronized void start(RingType ringType, boolean speakerOn) {
		// Stopping first ensures an earlier ring or vibration never overlaps the new one.
		stop();
		mRingType = ringType;
		isSpeakerOn = speakerOn;
		if (ringType == RingType.RING_CALL_IN) {
			int ringerMode = mAudioManager.getRingerMode();
			// In silent mode an incoming ring neither sounds nor vibrates. mPlayer stays null, so
			// a later speaker switch plays nothing.
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				return;
			}
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				// Repeat index 1 loops from the second entry, so the first entry runs only once.
				VibratorManager.vibrate(VIBRATE_PATTERN, 1);
				// The flag lets stop cancel only a vibration this player started.
				isVibrating = true;
				return;
			}
		}
		play();
	}

	/**
	 * <pre>
	 * 停止铃声和振动
	 * </pre>
	 */
	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (isVibrating) {
			VibratorManager.cancelVibrator();
			isVibrating = false;
		}
	}

	/**
	 * <pre>
	 * 铃声改由扬声器播放
	 * </pre>
	 */
	public synchronized void setMediaSpeakerOn() {
		switchSpeaker(true);
	}

	/**
	 * <pre>
	 * 铃声改由听筒播放
	 * </pre>
	 */
	public synchronized void setMediaSpeakerOff() {
		switchSpeaker(false);
	}

	private void switchSpeaker(boolean speakerOn) {
		isSpeakerOn = speakerOn;
		// With nothing playing, only the choice is stored; the next start uses it.
		if (mPlayer != null) {
			// The output of a prepared player is fixed, so the ring starts again on the new one.
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			play();
		}
	}

	private void play() {
		int usage;
		// Earpiece output uses the voice-communication usage. On the speaker, incoming calls use
		// the ringtone usage and outgoing calls use the media usage.
		if (!isSpeakerOn) {
			usage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
		} else if (mRingType == RingType.RING_CALL_IN) {
			usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
		} else {
			usage = AudioAttributes.USAGE_MEDIA;
		}
		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(usage)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// A fresh audio session is generated for each player. create returns null when the
		// resource cannot be played, and that case is only logged.
		mPlayer = MediaPlayer.create(mContext, mRingType.resId, attributes, mAudioManager.generateAudioSessionId());
		if (mPlayer == null) {
			Log.error(TAG, "play | cannot play " + mRingType);
			return;
		}
		// The sound loops until stop or a speaker switch releases this player.
		mPlayer.setLooping(true);
		mPlayer.start();
	}
}
