/*
 * Shows the download percentage for one business id, fed by the shared WoYouDownloader. Each
 * instance registers as a listener when constructed and stays registered until doFinalize is
 * called.
 */
package com.evberia.woyou.ui.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.utils.StringUtil;

public class DownloadProgressTextView extends TextView implements WoYouDownloader.ProgressListener {

    /**
     * Pads to three characters: 7 prints as "  7%" and 100 as "100%".
     */
    private static final String FORMAT = "%3d%%";

    private String mId;
    private int mProgress;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setProgressText(mProgress);
        }
    };

    public DownloadProgressTextView(Context context) {
        super(context);
        doInitialize();
    }

    public DownloadProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInitialize();
    }

    public DownloadProgressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInitialize();
    }

    /**
     * Progress resets only when the id changes.
     */
    public void setId(String id) {
        if (!StringUtil.equals(id, mId)) {
            mProgress = 0;
        }
        mId = id;
    }

    private void doInitialize() {
        WoYouDownloader downloader = WoYouDownloader.getInstance(getContext());
        downloader.addProgressListener(this);
    }

    public void doFinalize() {
        WoYouDownloader downloader = WoYouDownloader.getInstance(getContext());
        downloader.removeProgressListener(this);
    }

    @Override
    public void setVisibility(int visibility) {
        // A view that is not visible is unbound and ignores updates until setId is called again.
        if (visibility != View.VISIBLE) {
            mId = null;
        }
        super.setVisibility(visibility);
    }

    public void setProgressText(int progress) {
        setText(String.format(FORMAT, progress));
    }

    @Override
    public void onProgressUpdate(WoYouDownloader.DownloadInfoImpl downloadInfo) {
        if (mId != null && mId.equals(downloadInfo.getBisId())) {
            mProgress = downloadInfo.getPercent();
            // post applies the text on the UI thread, reading the latest mProgress when it runs.
            post(mRunnable);
        }
    }
}
