/*
 * Abstract base activity that adds audio recording and playback to subclasses. After creation it
 * wraps the views record_button and media_container once. Record events configure an AMR recorder
 * at PREPARED, show or hide the container, and at FINISH deliver the file path to the activity's
 * own onActivityResult. One lazily created MediaPlayer plays clips, and every stop, completion or
 * error reaches the onPlayAudioFinished hook, whose flag is false for failures.
 */
package com.evberia.woyou.ui.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evberia.woyou.ui.basic.AudioRecordButton.OnRecordEventListener;
import com.evberia.woyou.ui.basic.AudioRecordButton.OnRecordEventListener.RecordEvent;
import com.evberia.woyou.ui.basic.AudioRecordButton.OnRecordInfoListener;
import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.media.AudioRecorder;
import com.lorremex.R;

public abstract class MediaAbilityActivity extends BasicActivity implements
		OnRecordEventListener, OnRecordInfoListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final String INTENT_KEY_AUDIO_FILEPATH = "audioFilePath";
	public static final String INTENT_KEY_AUDIO_FILENAME = "audioFileName";
	/**
	 * Used only when the activity calls its own onActivityResult on FINISH; no other activity is
	 * started with it.
	 */
	public static final int REQ_CODE_AUDIO_RECORD = 1091;
	public CheckStorageRecordButton mAudioRecordButton;
	/**
	 * Guards against loading twice on the same instance.
	 */
	private boolean mLoadedMediaAbility = false;
	private static final String TAG = "MediaAbilityActivity";
	private MediaPlayer mMediaPlayer;
	private String mAudioFilePath;
	public boolean isRecord = false;

	private ViewGroup mContainerView;

	/**
	 * onPostCreate runs after onCreate, so the subclass layout is already set and its views can be
	 * found.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (!mLoadedMediaAbility) {
			mLoadedMediaAbility = true;
			loadMediaAbility();
		}
	}

	/**
	 * A missing view is only logged, so subclasses without a record button or container still
	 * work; their null fields are checked before use.
	 */
	protected void loadMediaAbility() {
		View view = this.findViewById(R.id.record_button);
		if (view != null) {
			mAudioRecordButton = new CheckStorageRecordButton(view);
			mAudioRecordButton.setOnRecordEventListener(this);
			mAudioRecordButton.setOnRecordInfoListener(this);
		} else {
			Log.warn(TAG,
					"loadMediaAbility error, can't find view named 'record_button'");
		}

		mContainerView = (ViewGroup) findViewById(R.id.media_container);
		if (mContainerView == null) {
			Log.warn(TAG, "can't find view named 'media_container'");
		}
	}

	@Override
	protected void onDestroy() {
		// The button is released first, then any clip is stopped and the hook notified, and only
		// then is the player released.
		unloadMediaAbility();
		stopPlayAudio(true);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		super.onDestroy();
	}

	protected void unloadMediaAbility() {
		if (mAudioRecordButton != null) {
			mAudioRecordButton.release();
			mAudioRecordButton = null;
		}
	}

	/**
	 * Before recording, it refuses with a toast when external storage is not mounted or too low on
	 * space.
	 */
	public static class CheckStorageRecordButton extends AudioRecordButton {
		public CheckStorageRecordButton(View view) {
			super(view);
		}

		private CheckStorageRecordButton(Context context) {
			super(context);
		}

		private CheckStorageRecordButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private CheckStorageRecordButton(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		private Toast mToast;

		/**
		 * Reuses one Toast and replaces its text, so repeated refusals do not stack toasts.
		 */
		private void showToast(int resId) {
			if (mToast == null) {
				mToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(resId);
			}
			mToast.show();
		}

		@Override
		protected boolean prepare() {
			boolean isOk = true;
			if (!Environment.MEDIA_MOUNTED
					.equalsIgnoreCase(Environment.getExternalStorageState())) {
				showToast(R.string.have_no_sdcard);
				isOk = false;
			} else if (!FileUtil.isSuitableSizeForSDCard()) {
				showToast(R.string.sdcasd_no_size);
				isOk = false;
			}
			return isOk;
		}

		@Override
		public void release() {
			if(mToast != null) {
				mToast.cancel();
				mToast = null;
			}
			super.release();
		}
	}

	@Override
	public boolean onRecordEvent(Context context, View view, RecordEvent event) {
		if (event == RecordEvent.PREPARED) {
			// Taken at PREPARED and kept, so FINISH reports the same file that was recorded.
			mAudioFilePath = AudioRecorder
					.getAudioFilePath();
			// When isNotShowVoiceBar is true, the recorder is not configured here.
			if (!OsBuild.isNotShowVoiceBar()) {
				final MediaRecorder mr = mAudioRecordButton.getMediaRecorder();
				// A failed audio source is only logged, and the rest of the configuration still
				// runs.
				try {
					mr.setAudioSource(MediaRecorder.AudioSource.MIC);
				} catch (Exception e) {
					Log.info(TAG, "setAudioSource error");
				}
				mr.setOutputFile(mAudioFilePath);
				mr.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
				mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		} else if (event == RecordEvent.STARTED) {
			isRecord=true;
			if (mContainerView != null) {
				mContainerView.setVisibility(View.VISIBLE);
			}
			mAudioRecordButton.startListeningAmplitude();
		} else if (event == RecordEvent.ERROR) {
			isRecord=false;
			mAudioRecordButton.pauseListeningAmplitude();
			if (mContainerView != null) {
				mContainerView.setVisibility(View.GONE);
			}
			showToast(R.string.record_error);
		} else if (event == RecordEvent.FINISH) {
			isRecord=false;
			mAudioRecordButton.pauseListeningAmplitude();
			if (mContainerView != null) {
				mContainerView.setVisibility(View.GONE);
			}

			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY_AUDIO_FILEPATH, mAudioFilePath);
			// The name is the part after the last '/': "/sdcard/a/rec1.amr" gives "rec1.amr". A
			// path with no '/' gives lastIndexOf -1, index 0 and the whole path.
			if (mAudioFilePath != null)
				intent.putExtra(INTENT_KEY_AUDIO_FILENAME, mAudioFilePath
						.substring(mAudioFilePath.lastIndexOf('/') + 1));
			// The recording is handed to the subclass as if another activity had returned it.
			onActivityResult(REQ_CODE_AUDIO_RECORD, Activity.RESULT_OK, intent);
		}
		// Every event is reported as handled.
		return true;
	}

	@Override
	public void onRecordInfo(Context context, int what, int extra) {

	}

	/**
	 * Plays the audio file at path, stopping a clip that is still playing. The end of playback
	 * comes back through onCompletion or onError, then onPlayAudioFinished.
	 */
	protected void playAudio(String path) {
		// The player and its listeners are set up once and reused for later clips.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
		} else if (mMediaPlayer.isPlaying()) {
			// The clip still playing is reported to onPlayAudioFinished as a normal stop before
			// the new one starts.
			stopPlayAudio(true);
		}
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.error(TAG, "Play audio error: " + path, e);
			mMediaPlayer.reset();
			stopPlayAudio(false);
		}
	}

	/**
	 * Stops playback as a normal stop.
	 */
	protected void stopPlayAudio() {
		stopPlayAudio(true);
	}

	/**
	 * true means a normal end and false an error. The hook runs whenever a player exists, even if
	 * nothing was playing.
	 */
	protected void stopPlayAudio(boolean experted) {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {

				try {
					mMediaPlayer.stop();
					mMediaPlayer.reset();
				} catch (IllegalStateException e1) {
					Log.error(TAG, "Stop play audio error", e1);
				}
			}
			onPlayAudioFinished(experted);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Events from other players are ignored.
		if (mp == mMediaPlayer) {
			Log.debug(TAG, "Play audio completed.");
			stopPlayAudio(true);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == mMediaPlayer) {
			Log.warn(TAG, "Playing audio error " + what + " " + extra);
			stopPlayAudio(false);
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
		return false;
	}

	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void onPlayAudioFinished(boolean experted) {

	}

	/**
	 * Returns 0 when no record button was found.
	 */
	protected long getAudioRecordTime() {
		return mAudioRecordButton != null ? mAudioRecordButton.getRecordTime()
				: 0;
	}
}
