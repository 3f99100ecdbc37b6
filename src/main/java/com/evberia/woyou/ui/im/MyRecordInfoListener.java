/*
 * Drives a volume progress bar from audio recording callbacks. The constructor finds the bar in
 * the hosting Activity, so the context must be an Activity, and caches its max, floored at 1.
 * onRecordInfo then scales volume reports onto the bar.
 */
package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

import com.evberia.woyou.ui.basic.AudioRecordButton;
import com.lorremex.R;

public class MyRecordInfoListener implements AudioRecordButton.OnRecordInfoListener {

    private int mMaxVolumn = 8;
    private int mLastVolumn;
    private ProgressBar mVolumnBar;

    public MyRecordInfoListener(Context context) {
        mVolumnBar = (ProgressBar) ((Activity) context).findViewById(R.id.volumn_bar);
        mMaxVolumn = mVolumnBar.getMax();
        if (mMaxVolumn < 1) {
            mMaxVolumn = 1;
        }
    }

    @Override
    public void onRecordInfo(Context context, int flag, int value) {

        // volume report: scale the level onto the progress bar
        if (flag == 1) {
            // Scales the value against 32000 up to the bar max: with max 8, a value of 16000 gives
            // 4. The level is clamped at max, and the bar updates only when the level changes.
            int volumn = (int) (value / 32000f * mMaxVolumn);
            if (volumn > mMaxVolumn) {
                volumn = mMaxVolumn;
            }
            if (mLastVolumn != volumn) {
                mLastVolumn = volumn;
                mVolumnBar.setProgress(volumn);
            }

        }
    }
}
