package com.evberia.woyou.utils.media;

import android.media.MediaRecorder;

import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.UriUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a voice message as AMR-NB from the microphone into the file last named by
 * getAudioFilePath(). The hold-to-talk button uses it on the models that record without the
 * voice bar (OsBuild.isNotShowVoiceBar).
 */
public class AudioRecorder {

	private static final String TAG = "AudioRecorder";

	private static AudioRecorder sInstance;

	/** 当前录音文件 */
	private static String sAudioFilePath;

	private MediaRecorder mRecorder;

	private MediaRecorder.OnErrorListener mOnErrorListener;

	private AudioRecorder() {
	}

	/**
	 * The one recorder; listener hears the recorder's errors.
	 */
	public static synchronized AudioRecorder getInstance(MediaRecorder.OnErrorListener listener) {
		if (sInstance == null) {
			sInstance = new AudioRecorder();
		}
		// Each call replaces the listener for every holder of the instance. The new listener is
		// attached on the next startRecord.
		sInstance.mOnErrorListener = listener;
		return sInstance;
	}

	/**
	 * Names a new .amr file in the account's media folder (made when missing); the next
	 * startRecord writes to it.
	 */
	public static synchronized String getAudioFilePath() {
		String dir = UriUtil.getLocalStorageDir(Config.getInstance().getUserAccount(),
				UriUtil.LocalDirType.DOWNLOAD);
		File dirFile = new File(dir);
		// A directory that cannot be made is only logged. Recording into it then fails at prepare
		// and is caught in startRecord.
		if (!dirFile.exists() && !dirFile.mkdirs()) {
			Log.warn(TAG, "can't make " + dir);
		}
		// The millisecond timestamp keeps consecutive recordings from sharing a file name.
		sAudioFilePath = dir + "audio_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".amr";
		return sAudioFilePath;
	}

	public synchronized void startRecord() {
		// Any earlier recorder is stopped and released first, so at most one MediaRecorder holds
		// the microphone.
		stopRecord();
		mRecorder = new MediaRecorder();
		mRecorder.setOnErrorListener(mOnErrorListener);
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// This writes to whatever getAudioFilePath last produced. Calling startRecord twice
			// without a new path overwrites the same file.
			mRecorder.setOutputFile(sAudioFilePath);
			mRecorder.prepare();
			mRecorder.start();
			Log.debug(TAG, "record started: " + sAudioFilePath);
		} catch (Exception e) {
			Log.error(TAG, "record start failed", e);
			// On any setup failure the native recorder is released and the field cleared, so
			// stopRecord and getMaxAmplitude see "not recording".
			mRecorder.release();
			mRecorder = null;
		}
	}

	public synchronized void stopRecord() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop throws when nothing was recorded; the file is then unusable.
				Log.error(TAG, "record stop failed", e);
			}
			// The recorder is released even when stop threw, so the native recorder is not left
			// open.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * The largest amplitude since the last call, 0 when not recording.
	 */
	public synchronized int getMaxAmplitude() {
		return mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
	}
}
