/*
 * A press-to-record button. Pressing starts recording, but only when CallModeManager reports no
 * call; releasing, cancelling or dragging past the touch slop stops it. The View constructor lets
 * it take over another view's touches while the press still reaches that view. Depending on
 * OsBuild.isNotShowVoiceBar(), recording runs through the AudioRecorder singleton or a lazily
 * created MediaRecorder. Each lifecycle step goes to OnRecordEventListener, and a toast appears
 * when there is no listener or the listener returns false. A separate handler thread polls the
 * peak amplitude every 100 ms while enabled. The touch path and stopRecorder share the start,
 * press and duration timestamps.
 */
package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.media.AudioRecorder;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.lorremex.R;

public class AudioRecordButton extends Button implements MediaRecorder.OnErrorListener {

    /**
     * The type value passed to onRecordInfo for peak amplitude readings.
     */
    public static final int TYPE_AMPLITUDE = 1;

    private final String TAG = "AudioRecordButton";

    private final int INTERVAL_100 = 100;

    public interface OnRecordEventListener {

        enum RecordEvent {
            PREPARED, STARTED, ERROR, FINISH
        }

        /**
         * Returning true means the event was handled, which suppresses the default toast.
         */
        boolean onRecordEvent(Context context, View btn, RecordEvent event);

    }

    public interface OnRecordInfoListener {
        void onRecordInfo(Context context, int type, int amplitude);
    }

    private MediaRecorder mMediaRecorder;
    private View mView;
    private OnRecordEventListener mOnRecordEventListener;
    private OnRecordInfoListener mOnRecordInfoListener;

    /**
     * Written by startWork and pauseWork and read on the amplitude thread. It keeps the polling
     * loop alive.
     */
    private boolean isStartAmplitude = false;

    /**
     * A value of -1 means no recording is active. stopRecorder and the amplitude handler only act
     * when it is 0 or more.
     */
    private long mRecordStartTime = -1;
    /**
     * Uptime of the last ACTION_DOWN that started recording. It is reset to -1 when recording
     * stops.
     */
    private long dowmMoment = -1;
    private long touchTime = 0L;

    private AmplitudeThread mAmplitudeThread = null;

    /**
     * Duration of the last recording. It is reset to 0 at start and set by stopRecorder.
     */
    private long mRecordTime = 0;

    /**
     * Only the View constructor creates the wake lock. The other constructors leave it null, which
     * is why every use checks for null.
     */
    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;

    public AudioRecordButton(Context context) {
        super(context);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Touches on the wrapped view are routed into this button's onTouchEvent. After release() sets
     * mView to null, the check no longer matches, so later touches are consumed without starting a
     * recording.
     */
    public AudioRecordButton(View view) {
        super(view.getContext());

        mPowerManager = (PowerManager) getContext().getSystemService(
                Context.POWER_SERVICE);
        // Keeps the screen bright while a press is held. It is acquired on ACTION_DOWN and
        // released in finishRecordProcess.
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ON_AFTER_RELEASE, TAG);
        mView = view;
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return v != mView ? true : onTouchEvent(event);
            }
        });
    }

    /**
     * Creates the recorder on first use and registers this as its error listener. stopRecorder
     * releases it and sets it to null, so the next recording gets a fresh instance.
     */
    public MediaRecorder getMediaRecorder() {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setOnErrorListener(this);
        }
        return mMediaRecorder;
    }

    /**
     * Detaches the view and listeners and quits the amplitude thread. It then stops any active
     * recording without calling onStoped.
     */
    public void release() {
        mView = null;
        mOnRecordEventListener = null;
        mOnRecordInfoListener = null;
        if (mAmplitudeThread != null) {
            mAmplitudeThread.quit();
        }
        Log.debug(TAG, "Record release.");

        stopRecorder(false);
    }

    public void setOnRecordEventListener(
            OnRecordEventListener onRecordEventListener) {
        mOnRecordEventListener = onRecordEventListener;
    }

    public void setOnRecordInfoListener(OnRecordInfoListener onRecordInfoListener) {
        mOnRecordInfoListener = onRecordInfoListener;
    }

    /**
     * The thread is created and started once. Each call after that just turns polling back on.
     */
    public void startListeningAmplitude() {
        if (mAmplitudeThread == null) {
            mAmplitudeThread = new AmplitudeThread();
            mAmplitudeThread.start();
        }
        mAmplitudeThread.startWork();
    }

    public void pauseListeningAmplitude() {
        if (mAmplitudeThread != null) {
            mAmplitudeThread.pauseWork();
        }
    }

    /**
     * Ignores errors from any recorder other than the current one. For the current one, it stops
     * and reports ERROR.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mr == mMediaRecorder) {
            finishRecordProcess(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event first goes to the wrapped view, or to Button when nothing is wrapped, and that
        // result is returned. The recording logic runs whatever that result is.
        int action = event.getAction();
        boolean ret;
        if (mView == null) {
            ret = super.onTouchEvent(event);
        } else {
            ret = mView.onTouchEvent(event);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            // During a call, the busy toast is shown and nothing is recorded, although the wake
            // lock was already acquired above.
            if (CallModeManager.isCallNoneMode()) {
                beginRecordProcess();

                dowmMoment = SystemClock.uptimeMillis();

            } else {
                Toast.makeText(WoYouApp.getActivityEntry(),
                        R.string.voip_busy_unvoice, Toast.LENGTH_SHORT).show();
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            finishRecordProcess(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // 手指移出按钮范围(含 touch slop)时结束录音
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Example: width 200 and slop 16 keep x from -16 up to 215 inside the bounds; x of 216
            // finishes the recording.
            int slop = ViewConfiguration.get(getContext())
                    .getScaledTouchSlop();
            int width = getView().getWidth();
            int height = getView().getHeight();
            if (x < 0 - slop || x >= width + slop || y < 0 - slop
                    || y >= height + slop) {
                // An ACTION_UP may follow and finish again. stopRecorder then does nothing because
                // mRecordStartTime is already -1.
                finishRecordProcess(true);
            }
            break;
        }
        return ret;
    }

    protected void onPrepared() {
        if (mOnRecordEventListener == null
                || !mOnRecordEventListener.onRecordEvent(getContext(),
                        getView(),
                        OnRecordEventListener.RecordEvent.PREPARED)) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.record_ready),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onStarted() {
        // Same rule as the other callbacks: a toast when there is no listener or the listener
        // returns false.
        if (mOnRecordEventListener != null ? !mOnRecordEventListener
                .onRecordEvent(getContext(), getView(),
                        OnRecordEventListener.RecordEvent.STARTED)
                : mOnRecordEventListener == null) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.record_begin),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onStoped() {
        if (mOnRecordEventListener == null
                || !mOnRecordEventListener.onRecordEvent(getContext(),
                        getView(),
                        OnRecordEventListener.RecordEvent.FINISH)) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.record_stop),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void onError() {

        if (mOnRecordEventListener == null
                || !mOnRecordEventListener.onRecordEvent(getContext(),
                        getView(),
                        OnRecordEventListener.RecordEvent.ERROR)) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.record_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hook that lets subclasses cancel a recording before it starts. Here it always allows it.
     */
    protected boolean prepare() {
        return true;
    }

    private void beginRecordProcess() {
        if (prepare()) {
            onPrepared();
            startRecorder();
        }
    }

    /**
     * touchTime is computed first because stopRecorder reads it. With false, the recording stops
     * without onStoped and then ERROR is reported; with true, onStoped may follow. The try around
     * release absorbs the RuntimeException thrown when the lock is no longer held, for example on
     * a second finish.
     */
    public void finishRecordProcess(boolean experted) {
        touchTime = SystemClock.uptimeMillis() - dowmMoment;
        if (!experted) {
            stopRecorder(false);
            onError();

        } else {
            stopRecorder(true);
        }
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mRecordStartTime is set before starting, so the amplitude handler and stopRecorder see an
     * active recording. If MediaRecorder fails to prepare or start, finishRecordProcess(false)
     * releases it and reports the error.
     */
    private void startRecorder() {
        Log.info(TAG, "startRecorder");
        if (OsBuild.isNotShowVoiceBar()) {
            mRecordStartTime = SystemClock.uptimeMillis();
            mRecordTime = 0;
            AudioRecorder.getInstance(this).startRecord();
            onStarted();
        } else {
            mRecordStartTime = SystemClock.uptimeMillis();
            MediaRecorder mediaRecord = getMediaRecorder();
            mRecordTime = 0;
            try {
                mediaRecord.prepare();
                mediaRecord.start();
                Log.debug(TAG, "Record started.");
                onStarted();
            } catch (Exception e) {
                Log.error(TAG, "Record prepare or start error", e);
                finishRecordProcess(false);
            }
        }
    }

    /**
     * Does nothing unless a recording is active. Example: with audio_min_duration 1000 and a 400
     * ms press, mRecordTime becomes 400 instead of the elapsed recorder time. Resetting the
     * markers makes repeated calls do nothing.
     */
    private void stopRecorder(boolean notifyStoped) {
        if (mRecordStartTime >= 0) {
            mRecordTime = SystemClock.uptimeMillis() - mRecordStartTime;
            if (touchTime < getResources().getInteger(
                    R.integer.audio_min_duration)) {
                mRecordTime = touchTime;
                touchTime = 0L;
            }
            mRecordStartTime = -1L;
            dowmMoment = -1;
            // In the AudioRecorder branch, onStoped is not called, whatever notifyStoped is.
            if (OsBuild.isNotShowVoiceBar()) {
                AudioRecorder.getInstance(this).stopRecord();
            } else {
                if (mMediaRecorder != null) {
                    try {
                        // stop can throw when little or no audio was captured. The finally block
                        // still releases the recorder and clears it either way.
                        mMediaRecorder.stop();
                    } catch (RuntimeException e) {
                        Log.error(TAG, "Record stop error", e);
                    } finally {
                        mMediaRecorder.release();
                        Log.debug(TAG, "MediaRecorder released.");
                        mMediaRecorder = null;
                    }
                }
                if (notifyStoped) {
                    onStoped();
                }
                Log.debug(TAG, "Record stoped.");
            }
        }
    }

    /**
     * Listener callbacks and bounds checks use the wrapped view when there is one, otherwise this
     * button.
     */
    protected final View getView() {
        return mView != null ? mView : this;
    }

    /**
     * Runs on the amplitude thread's looper. Each message reads and reports the peak, then posts
     * the next message 100 ms later while the flag stays set, so a single message keeps the loop
     * going until pauseWork.
     */
    private class AmplitudeHandler extends Handler {

        public AmplitudeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Reported as 0 when no recording is active or reading the peak fails.
            int maxAmplitude = 0;
            if (isStartAmplitude) {
                if (mRecordStartTime > -1) {
                    try {
                        if (OsBuild.isNotShowVoiceBar()) {
                            maxAmplitude = AudioRecorder.getInstance(
                                    AudioRecordButton.this).getMaxAmplitude();
                        } else {
                            maxAmplitude = getMediaRecorder()
                                    .getMaxAmplitude();
                        }
                        Log.info(TAG, "maxAmplitude", maxAmplitude + "");
                    } catch (Exception e) {
                        Log.error(TAG, "Get max amplitude error", e);
                    }
                }
                if (mOnRecordInfoListener != null) {
                    mOnRecordInfoListener.onRecordInfo(getContext(), TYPE_AMPLITUDE,
                            maxAmplitude);
                }
                sendEmptyMessageDelayed(0, INTERVAL_100);
            }
        }

    }

    /**
     * Meaningful only after stopRecorder has run for the last recording.
     */
    public long getRecordTime() {
        return mRecordTime;
    }

    private class AmplitudeThread extends HandlerThread {
        private AmplitudeHandler mHandler;

        public AmplitudeThread() {
            super("AmplitudeThread");
        }

        public void startWork() {
            if (mHandler == null) {
                // getLooper blocks until the thread's looper exists. startListeningAmplitude
                // starts the thread before calling this.
                mHandler = new AmplitudeHandler(getLooper());
            }
            isStartAmplitude = true;
            mHandler.sendEmptyMessage(0);
        }

        public void pauseWork() {
            if (mHandler != null) {
                isStartAmplitude = false;
                mHandler.removeMessages(0);
            }
        }
    }

}
