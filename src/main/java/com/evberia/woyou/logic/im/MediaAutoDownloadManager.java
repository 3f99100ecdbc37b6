package com.evberia.woyou.logic.im;

import android.content.Context;

import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.logic.adapter.MediaIndexAdapter;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.List;

/**
 * Fetches received audio messages ahead of play: each new one when it arrives
 * (NewAudioMsgBroadcastReceiver), and all that are still missing when the network comes back.
 * A message is tried at most three times (MediaIndex.downloadTryTimes).
 */
public class MediaAutoDownloadManager {

    private static final String TAG = "MediaAutoDownloadManager";

    private static MediaAutoDownloadManager sInstance;

    private final Context mContext;

    private MediaAutoDownloadManager(Context context) {
        // The application context is kept, so the singleton never holds an Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized MediaAutoDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaAutoDownloadManager(context);
        }
        return sInstance;
    }

    /**
     * Downloads the audio of one message.
     *
     * @param sourceType NewAudioMsgBroadcastReceiver.SOURCE_TYPE_IM or SOURCE_TYPE_GROUP
     * @param source the friend or group the message came from
     */
    public void processNotDownloadMedia(String msgId, String url, int sourceType, String source) {
        // Any sourceType other than SOURCE_TYPE_GROUP counts as one-to-one chat.
        int bisType = (sourceType == NewAudioMsgBroadcastReceiver.SOURCE_TYPE_GROUP)
                ? WoYouDownloader.BIS_TYPE_GROUP_CHAT : WoYouDownloader.BIS_TYPE_CHAT;
        // source is used only in this log line and is null for the batch path.
        Log.debug(TAG, "download audio " + msgId + " from " + source);
        // Asynchronous: this returns before the download ends; msgId goes with the request for the
        // result.
        WoYouDownloader.getInstance(mContext).getMediaAsync(url, WoYouDownloader.MediaType.AUDIO,
                WoYouDownloader.MediaSpec.ORIGIN, bisType, msgId);
    }

    /**
     * Downloads every received audio of the logged-in user that has no file yet.
     */
    public void processAllNotDownloadMedia() {
        String userId = Config.getInstance().getUserid();
        // Without a logged-in user nothing is queued.
        if (StringUtil.isNullOrEmpty(userId)) {
            return;
        }
        MediaIndexAdapter adapter = MediaIndexAdapter.getInstance(mContext);
        // One-to-one audio is queued before group audio; either list may be null.
        download(adapter.queryAutoDownloadMsgMedia(userId), NewAudioMsgBroadcastReceiver.SOURCE_TYPE_IM);
        download(adapter.queryAutoDownloadGroupMsgMedia(userId), NewAudioMsgBroadcastReceiver.SOURCE_TYPE_GROUP);
    }

    private void download(List<MediaIndexModel> medias, int sourceType) {
        if (medias == null) {
            return;
        }
        for (MediaIndexModel media : medias) {
            // Entries without a URL are skipped, since there is nothing to fetch.
            if (!StringUtil.isNullOrEmpty(media.getMediaURL())) {
                processNotDownloadMedia(media.getMsgId(), media.getMediaURL(), sourceType, null);
            }
        }
    }
}
