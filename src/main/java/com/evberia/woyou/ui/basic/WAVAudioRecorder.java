package com.evberia.woyou.ui.basic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evberia.woyou.utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as raw PCM (8000 Hz, mono, 16 bit little-endian) into a file, the audio
 * track that the video compressor takes with the recorded frames. Use: getInstanse(),
 * setOutputFile, prepare (state READY), start, stop, release.
 */
public class WAVAudioRecorder {

	private static final String TAG = "WAVAudioRecorder";

	private static final int SAMPLE_RATE = 8000;

	/**
	 * INITIALIZING: made, no file yet; READY: prepared; RECORDING; STOPPED; ERROR: the microphone
	 * or the file failed.
	 */
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	private volatile State mState;

	private AudioRecord mAudioRecord;

	private int mBufferSize;

	private String mFilePath;

	private FileOutputStream mOutput;

	private Thread mRecordThread;

	/**
	 * A new recorder for each recording; the old one must be released by its owner.
	 */
	public static WAVAudioRecorder getInstanse() {
		return new WAVAudioRecorder();
	}

	private WAVAudioRecorder() {
		try {
			mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns a negative error code when the format is unsupported. The
			// fallback is 8000 * 2 / 10 = 1600 bytes, that is 0.1 s of 16-bit mono.
			if (mBufferSize <= 0) {
				mBufferSize = SAMPLE_RATE * 2 / 10;
			}
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
			// INITIALIZING means the microphone is usable and a file is awaited; ERROR means
			// AudioRecord refused the settings.
			mState = mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING
					: State.ERROR;
		} catch (Exception e) {
			Log.error(TAG, "AudioRecord init failed", e);
			mState = State.ERROR;
		}
	}

	public State getState() {
		return mState;
	}

	public void setOutputFile(String path) {
		// In any other state the path is ignored.
		if (mState == State.INITIALIZING) {
			mFilePath = path;
		}
	}

	/**
	 * Opens the output file; the state becomes READY, or ERROR when it cannot be written.
	 */
	public void prepare() {
		// Calling prepare without a file, or twice, ends in ERROR. No method moves the recorder
		// out of ERROR.
		if (mState != State.INITIALIZING || mFilePath == null) {
			Log.error(TAG, "prepare in state " + mState + " file " + mFilePath);
			mState = State.ERROR;
			return;
		}
		try {
			mOutput = new FileOutputStream(mFilePath);
			mState = State.READY;
		} catch (IOException e) {
			Log.error(TAG, "prepare failed", e);
			mState = State.ERROR;
		}
	}

	/**
	 * Starts recording on a thread of its own that writes every buffer read to the file.
	 */
	public void start() {
		if (mState != State.READY) {
			Log.error(TAG, "start in state " + mState);
			return;
		}
		mAudioRecord.startRecording();
		mState = State.RECORDING;
		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[mBufferSize];
				// mState is volatile, so this loop sees the change made by stop. A read of 0 just
				// loops again.
				while (mState == State.RECORDING) {
					int read = mAudioRecord.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							mOutput.write(buffer, 0, read);
						} catch (IOException e) {
							Log.error(TAG, "write failed", e);
							// Setting ERROR ends the loop. stop still closes the file and keeps
							// ERROR.
							mState = State.ERROR;
						}
					} else if (read < 0) {
						Log.error(TAG, "read failed: " + read);
						mState = State.ERROR;
					}
				}
			}
		}, TAG);
		mRecordThread.start();
	}

	/**
	 * Stops recording and closes the file; the state becomes STOPPED.
	 */
	public void stop() {
		if (mRecordThread != null) {
			// Only RECORDING is changed, so an ERROR set by the recording thread survives.
			if (mState == State.RECORDING) {
				mState = State.STOPPED;
			}
			mAudioRecord.stop();
			try {
				// The join makes sure the thread has finished writing before the file is closed.
				mRecordThread.join();
			} catch (InterruptedException e) {
				// The interrupt is restored; the thread is dropped and the file closed all the
				// same.
				Thread.currentThread().interrupt();
			}
			mRecordThread = null;
		}
		closeOutput();
		// Stopping from INITIALIZING or READY also ends in STOPPED, closing a file opened by
		// prepare.
		if (mState != State.ERROR) {
			mState = State.STOPPED;
		}
	}

	/**
	 * Stops any recording and frees the microphone.
	 */
	public void release() {
		stop();
		if (mAudioRecord != null) {
			mAudioRecord.release();
			// Cleared so a second release does not release AudioRecord again.
			mAudioRecord = null;
		}
	}

	private void closeOutput() {
		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (IOException e) {
				Log.error(TAG, "close failed", e);
			}
			mOutput = null;
		}
	}
}
