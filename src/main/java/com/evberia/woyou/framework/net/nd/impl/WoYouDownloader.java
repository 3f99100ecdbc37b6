package com.evberia.woyou.framework.net.nd.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evberia.woyou.framework.net.nd.DownloadManager;
import com.evberia.woyou.logic.adapter.FeedMediaMapDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.MediaIndexAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.broadcast.ReleaseBroadcastActivity;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.LockFactory;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class manages the downloading tasks for WoYou client.
 */
public final class WoYouDownloader extends DownloadManager implements
        DownloadManager.DownloadFinishListener,
        com.evberia.woyou.framework.net.nd.ProgressListener {
    /**
     * Names the log lines and the handler thread created in the constructor.
     */
    private static final String TAG = "WoYouDownloader";

    /** For google map service */
    public static final String GOOGLE_MAP_IMG_URL = Config.getInstance().getMapImageUrl() + "?center=%s,%s&zoom=13&size=%sx%s&sensor=false&maptype=roadmap&format=jpg&language=%s";

    /** chat biz */
    public static final int BIS_TYPE_CHAT = 0x01;

    /** group chat biz */
    public static final int BIS_TYPE_GROUP_CHAT = 0x02;

    /** broadcast biz */
    public static final int BIS_TYPE_BROADCAST = 0x03;
    
    /** weibo biz */
    public static final int BIS_TYPE_WEIBO = 0x04;

    /**
     * Created once by getInstance; every caller shares it.
     */
    private static WoYouDownloader instance;

    /**
     * Maps the request id from executeAsync to that request's info; an entry lives from a
     * successful executeAsync until onDownloadFinish removes it, and is read and written under the
     * instance monitor.
     */
    private Map<String, DownloadInfoImpl> downloadInfoMap;

    /**
     * A key being present marks a media item as in flight; the value is its last known percent,
     * starting at 0.
     */
    private Map<String, Integer> progressMap;

    /**
     * This list and the two below are each guarded by their own lock, and dispatch iterates a list
     * while holding that lock.
     */
    private List<DownloadFinishListener> finishListeners;

    private List<DownloadStartListener> startListeners;

    private List<ProgressListener> progressListeners;

    /**
     * Fetched once in the constructor: message and group message rows supply the friend or group
     * id, and the media index rows receive the downloaded paths.
     */
    private MessageDbAdapter mMessageAdapter;

    private MediaIndexAdapter mChatMediaAdapter;

    private GroupMessageDbAdapter mGroupMsgAdapter;

    private Context mContext;

    /**
     * Total rows cropped off a map thumbnail: a quarter of it (10) from the top and the rest (30)
     * from the bottom, see handleDownloadResult.
     */
    public static final int CUT_HEIGHT = 40;

    /**
     * mFinishLock guards finishListeners, mStartLock startListeners and mProgressLock
     * progressListeners, so the three lists never contend with one another or with the instance
     * monitor.
     */
    private Object mFinishLock;

    private Object mStartLock;

    private Object mProgressLock;

    /**
     * Delivers start and progress events on one background thread, one at a time and in the order
     * they were sent.
     */
    private Handler mHandler;

    /**
     * Singleton
     * @param context
     */
    private WoYouDownloader(Context context) {
        mFinishLock = LockFactory.getLock();
        mStartLock = LockFactory.getLock();
        mProgressLock = LockFactory.getLock();

        // These are plain unsynchronized collections; the instance monitor and the three locks
        // above are what guard them.
        downloadInfoMap = new HashMap<String, DownloadInfoImpl>();

        finishListeners = new ArrayList<DownloadFinishListener>();
        startListeners = new ArrayList<DownloadStartListener>();

        progressMap = new HashMap<String, Integer>();
        progressListeners = new ArrayList<ProgressListener>();

        mContext = context;
        mChatMediaAdapter = MediaIndexAdapter.getInstance(mContext);
        mMessageAdapter = MessageDbAdapter.getInstance(mContext);
        mGroupMsgAdapter = GroupMessageDbAdapter.getInstance(mContext);

        // getLooper() waits for the started thread's looper, so start() must come before it; the
        // thread runs for the lifetime of the singleton.
        HandlerThread hThread = new HandlerThread(TAG);
        hThread.start();
        mHandler = new Handler(hThread.getLooper());
    }

    /**
     * Returns the singleton instance.
     * @param context - The application context.
     * @return The singleton instance.
     */
    public static WoYouDownloader getInstance(Context context) {
        // Double-checked creation; only the first caller's context is kept and later context
        // arguments are ignored.
        if (instance == null) {
            synchronized (WoYouDownloader.class) {
                if (instance == null) {
                    instance = new WoYouDownloader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Obtain the media data in synchronous approach.
     * @param url
     * @param ms
     * @return -
     */
    public byte[] getMediaSync(String url, MediaSpec ms) {
        // Buffers the whole body in memory and returns null when execute reports any non-zero
        // code. With a spec, only "&type=" and its value are added, because buildDownloadURL gets
        // a null media type and its map branch never runs here.
        byte[] data = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        String newUrl = url;
        if (ms != null) {
            newUrl = buildDownloadURL(url, null, ms);
        }

        int error = execute(newUrl, os);
        if (error == 0) {
            try {
                data = os.toByteArray();
            } finally {
                FileUtil.closeStream(os);
            }
        } else {
            FileUtil.closeStream(os);
        }

        return data;
    }

    /**
     * Determinate whether the media is being downloaded.
     * @param msgId
     * @param bisType
     * @param mt
     * @param ms
     * @return true if the media is being downloaded, or false otherwise
     */
    public boolean isDownloading(String msgId, int bisType, MediaType mt,
            MediaSpec ms) {
        // True from the moment getMediaAsync accepts a request until handleDownloadResult removes
        // the key, including while finish listeners run after a success. The arguments must match
        // the request exactly, since type and spec are part of the key.
        String key = getProgressKey(msgId, bisType, mt, ms);
        return progressMap.containsKey(key);
    }

    /**
     * Get current download progress of the media.
     * @param msgId
     * @param bisType
     * @param mt
     * @param ms
     * @return
     */
    public Integer getDownloadProgress(String msgId, int bisType, MediaType mt,
            MediaSpec ms) {
        // Returns null when the item is not in flight; otherwise the last percent recorded, 0
        // right after the request.
        String key = getProgressKey(msgId, bisType, mt, ms);
        return progressMap.get(key);
    }

    /**
     * Build the final URL for downloading.
     * @param url
     * @param mediaType
     * @param ms
     * @return -
     */
    private String buildDownloadURL(String url, MediaType mediaType,
            MediaSpec ms) {
        // Here url holds two values split at its first comma, e.g. "a,b": the part before is held
        // as longitude, the part after as latitude, and the format puts latitude first, giving
        // center=b,a, size 280x140, the device language and a red marker at b,a ("%7c" is the
        // encoded pipe). The url must contain a comma; with none, indexOf gives -1 and substring
        // throws.
        if (mediaType == MediaType.LOCATION_THUMB_IMAGE) {
            int index = url.indexOf(',');
            final String longitude = url.substring(0, index);
            final String latitude = url.substring(index + 1);

            StringBuilder buf = new StringBuilder(String.format(
                    GOOGLE_MAP_IMG_URL, latitude, longitude, 280, 140, Locale
                            .getDefault().getLanguage()));
            buf.append("&markers=color:red%7c").append(latitude).append(',')
                    .append(longitude);

            url = buf.toString();
        } else if (ms != null && url != null) {
            StringBuilder buf = new StringBuilder(url);
            buf.append("&type=");
            buf.append(ms.getValue());

            url = buf.toString();
        }

        return url;
    }

    /**
     * Name is "weibo_" plus everything after the last '/' of the url plus ".png", under the weibo
     * image cache directory; a url ending in "/abc" gives "weibo_abc.png", and one with no '/'
     * uses the whole url because lastIndexOf returns -1.
     */
    private File retrieveSaveWeiboFile(String url) {
        
        String weiboName = WeiBoImageCach.getFilePath() + "weibo_" +  url.substring(url.lastIndexOf("/")+1) + ".png";
        
        File outputFile = new File(weiboName);
        return outputFile;
    }
    
    /**
     * Retrieve the local file which the data will be saved to.
     * @param msgId
     * @param ms
     * @param mt
     * @return -
     */
    private File retrieveSaveFile(String msgId, MediaSpec ms, MediaType mt) {
        // Path is the user's download directory plus msgId plus a suffix by media type: msgId "42"
        // gives "42.jpeg" for an ORIGIN image, "42.s.jpeg" for SMALL_THUMB, "42.amr" for audio and
        // "42.mp4" for video. Images with BIG_THUMB or a null spec, and any other media type,
        // yield null, and getMediaAsync then reports the request finished without starting it.
        File outputFile = null;
        StringBuilder buf = new StringBuilder();

        String baseDir = UriUtil.getLocalStorageDir(Config.getInstance()
                .getUserAccount(), UriUtil.LocalDirType.DOWNLOAD);
        buf.append(baseDir);
        buf.append(msgId);

        if (mt == MediaType.IMAGE || mt == MediaType.VIDEO_THUMB_IMAGE
                || mt == MediaType.LOCATION_THUMB_IMAGE) {

            if (ms == MediaSpec.SMALL_THUMB) {
                buf.append(".s.jpeg");
                outputFile = new File(buf.toString());
            } else if (ms == MediaSpec.ORIGIN) {
                buf.append(".jpeg");
                outputFile = new File(buf.toString());
            }

        } else if (mt == MediaType.AUDIO) {
            buf.append(".amr");
            outputFile = new File(buf.toString());
        } else if (mt == MediaType.VIDEO) {
            buf.append(".mp4");
            outputFile = new File(buf.toString());
        }

        // A msgId such as one holding ".." segments can resolve outside baseDir; such a path is
        // logged and dropped, so null is returned.
        if (outputFile != null && !isInsideDir(outputFile, baseDir)) {
            Log.error(TAG, "Download path outside storage dir: " + msgId);
            outputFile = null;
        }

        return outputFile;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The trailing
     * separator stops a sibling such as "dl2" from matching a base "dl" by prefix. A null dir is
     * read as "", the working directory, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Packs the arguments into a fresh DownloadInfoImpl and returns whatever the synchronized
     * overload returns.
     */
    public boolean getMediaAsync(String url, MediaType mt, MediaSpec ms,
            int bisType, String msgId) {
        DownloadInfoImpl dii = new DownloadInfoImpl();

        dii.setOriginUrl(url);
        dii.setMediaType(mt);
        dii.setMediaSpec(ms);
        dii.setBisType(bisType);
        dii.setBisId(msgId);

        return getMediaAsync(dii);
    }

    /**
     * These four checks accept only the bis type constants; any other value makes getMediaAsync
     * return false at once.
     */
    private boolean isChatType(final int bisType) {
        return bisType == BIS_TYPE_CHAT;
    }

    private boolean isGroupChatType(final int bisType) {
        return bisType == BIS_TYPE_GROUP_CHAT;
    }

    private boolean isBroadcastType(final int bisType) {
        return bisType == BIS_TYPE_BROADCAST;
    }

    private boolean isWeiboType(final int bisType) {
        return bisType == BIS_TYPE_WEIBO;
    }

    /**
     * Download the media in asynchronous approach.
     * 
     * @param downloadInfo
     * @return -
     */
    public synchronized boolean getMediaAsync(DownloadInfoImpl downloadInfo) {
        // Runs under the instance monitor so the check-then-put on progressMap cannot let two
        // identical requests through. Returns false for an unknown bis type, a repeated key, or
        // chat audio with no media index row; otherwise true, even when no request could be
        // started, in which case finish listeners are told at once with isSucceed() false.
        String url = downloadInfo.getOriginUrl();
        int bisType = downloadInfo.getBisType();
        String msgId = downloadInfo.getBisId();
        MediaType mt = downloadInfo.getMediaType();
        MediaSpec ms = downloadInfo.getMediaSpec();

        if (isChatType(bisType) || isGroupChatType(bisType)
                || isBroadcastType(bisType) || isWeiboType(bisType)) {
            // E.g. msgId "42", chat, IMAGE, ORIGIN gives the key "42.1.IMAGE.2".
            String key = getProgressKey(msgId, bisType, mt, ms);
            if (progressMap.containsKey(key)) {
                Log.debug(TAG, "Repeated download request excluded.");
                return false;
            }

            // Claimed before any file or database work so a second caller is turned away while
            // this one is still preparing.
            progressMap.put(key, 0);

            if (isChatType(bisType) || isGroupChatType(bisType)) {
                // Only chat and group chat announce a start, and listeners receive it on the
                // handler thread rather than inline here.
                mHandler.dispatchDownloadStartEvent(downloadInfo);
            }

            if (isChatType(bisType) || isGroupChatType(bisType)) {
                // Each audio attempt raises downloadTryTimes on the first media index row for the
                // message; with no row the request is refused.
                if (mt == MediaType.AUDIO) {
                    List<MediaIndexModel> models = mChatMediaAdapter.queryByMsgId(msgId);
                    if (models != null && !models.isEmpty()) {
                        MediaIndexModel model = models.get(0);
                        HashMap<String, Object> values = new HashMap<String, Object>();
                        values.put("downloadTryTimes", model.getDownloadTryTimes() + 1);
                        mChatMediaAdapter.update(msgId, values);
                    } else {
                        return false;
                    }
                }
            }

            String newUrl = url;
            // Weibo urls are used as given; every other type with a spec goes through
            // buildDownloadURL.
            if (ms != null && !isWeiboType(bisType)) {
                newUrl = buildDownloadURL(url, mt, ms);
            }

            File outputFile = null;
            String outputPath = null;
            String id = null;
            try {
                if (isWeiboType(bisType)) {
                    outputFile = retrieveSaveWeiboFile(newUrl);
                } else {
                    outputFile = retrieveSaveFile(msgId, ms, mt);
                }

                if (outputFile != null) {
                    AsyncDownloadRequest request = new AsyncDownloadRequest();
                    File parent = outputFile.getParentFile();
                    outputPath = outputFile.getAbsolutePath();

                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    FileUtil.setNoMediaFlag(parent);

                    boolean append = false;
                    int offset = 0;
                    int totalSize = 0;
                    FileOutputStream fos = null;

                    // A missing file is created empty and fetched from byte 0; an existing weibo
                    // file falls through with offset 0 and is truncated and fetched again.
                    if (!outputFile.exists()) {
                        // Create an empty local file.
                        outputFile.createNewFile();
                    } else {
                        // Resume from the existing file length when possible.
                        if (isBroadcastType(bisType)) {
                            // For broadcasts, a mediaTempSize of at least 1 in the feed map row is
                            // what permits resuming; 0 or no row means the file is deleted and
                            // recreated and the row set to 1, so a later attempt can resume from
                            // its length.
                            FeedMediaMapDbAdapter adapter = FeedMediaMapDbAdapter
                                    .getInstance(mContext);
                            FeedMediaMapModel mapModel = adapter.queryByFeedId(msgId);
                            int tempSize = 0;
                            if (mapModel != null) {
                                tempSize = mapModel.getMediaTempSize();
                            }

                            // No temp size recorded, so restart from scratch.
                            if (tempSize < 1) {
                                FileUtil.deleteFile(outputFile);
                                outputFile.createNewFile();

                                HashMap<String, Object> values = new HashMap<String, Object>();
                                values.put("mediaTempSize", 1);
                                adapter.updateByFeedId(msgId, values);
                            } else {
                                // E.g. a 4096-byte partial file gives offset 4096, so the request
                                // starts at byte 4096 and appends to what is on disk.
                                offset = (int) outputFile.length();
                            }
                        } else if (isChatType(bisType)
                                || isGroupChatType(bisType)) {
                            // Chat and group chat resume from whatever the file already holds,
                            // with no database check.
                            offset = (int) outputFile.length();
                        }
                    }

                    // The offset picks the stream mode: append keeps the bytes already on disk,
                    // while a zero offset opens the file with append false, emptying it.
                    if (offset > 0) {
                        append = true;
                        // The request is going to resume downloading from
                        // old cached offset.
                        fos = new FileOutputStream(outputPath, append);

                        if (totalSize > 0) {
                            // Refresh the progressMap.
                            progressMap.put(key, offset / totalSize);
                        }
                    } else {
                        // Start from scratch, truncating the file.
                        fos = new FileOutputStream(outputPath, append);
                    }

                    // The range is {start offset, totalSize} and totalSize is still 0 here. The
                    // stream goes to the request with auto-close requested, and this object
                    // receives both its progress and finish callbacks.
                    request.setRange(new int[] { offset, totalSize });
                    request.setUrl(newUrl);
                    request.setOutputStream(fos);
                    request.setAutoCloseOutputStream(true);
                    request.setProgressListener(this);
                    request.setDownloadFinishListener(this);

                    id = super.executeAsync(request);
                }
            } catch (Exception e) {
                id = null;
                Log.error(TAG, "getMediaAsync error", e);
            }

            // Only a non-empty id means the request is running; the info is stored under that id,
            // with the final url and local path, so onDownloadFinish and progress callbacks can
            // find it.
            if (!StringUtil.isNullOrEmpty(id)) {
                downloadInfo.setId(id);
                downloadInfo.setUrl(newUrl);
                downloadInfo.setPath(outputPath);
                downloadInfoMap.put(id, downloadInfo);
            } else {
                // Not started: the key is freed so the item can be requested again, and finish
                // listeners are called right here on the caller's thread while the instance
                // monitor is still held.
                progressMap.remove(key);

                dispatchDownloadFinishEvent(downloadInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * Called from onDownloadFinish after the info has left downloadInfoMap. On success it records
     * the file path in the store for the bis type; weibo downloads store nothing and only notify.
     * Finish listeners run before the key leaves progressMap on success, but after it on failure.
     */
    private void handleDownloadResult(DownloadInfoImpl downloadInfo) {
        if (downloadInfo.isSucceed()) {
            // Handle the chat biz and general downloading logic.
            String msgId = downloadInfo.getBisId();
            int bisType = downloadInfo.getBisType();
            MediaType mt = downloadInfo.getMediaType();
            MediaSpec ms = downloadInfo.getMediaSpec();
            String path = downloadInfo.getPath();

            
            if (isChatType(bisType) || isGroupChatType(bisType)) {

                // For chat this becomes the friend's user id and for group chat the group id, both
                // looked up for the current user; with msgId it addresses the media index row.
                String friendId = null;

                if (isChatType(bisType)) {
                    MessageModel msgModel = mMessageAdapter.queryByMsgId(
                            Config.getInstance().getUserid(), msgId);
                    if (msgModel != null) {
                        friendId = msgModel.getFriendUserId();
                    }
                } else if (isGroupChatType(bisType)) {
                    GroupMessageModel msgModel = mGroupMsgAdapter.queryByMsgId(
                            Config.getInstance().getUserid(), msgId);
                    if (msgModel != null) {
                        friendId = msgModel.getGroupId();
                    }
                }

                if (mt == MediaType.LOCATION_THUMB_IMAGE) {
                    // Crop the map image and write it back as JPEG.
                    
                    SoftReference<Bitmap> origin = null;
                    // Map thumbnails are cropped in place: for a 280x140 image the crop starts at
                    // row 10 (CUT_HEIGHT/4) and keeps 100 rows (140 minus 40), and the JPEG at
                    // quality 80 overwrites the downloaded file at the same path.
                    SoftReference<Bitmap> cut = null;
                    try {
                        origin = new SoftReference<Bitmap>(BitmapFactory.decodeFile(path));
                        
                        cut = new SoftReference<Bitmap>(Bitmap
                                .createBitmap(origin.get(), 0, CUT_HEIGHT/4,
                                        origin.get().getWidth(), origin.get().getHeight()
                                                - CUT_HEIGHT));
                        cut.get().compress(Bitmap.CompressFormat.JPEG, 80,
                                new FileOutputStream(path));
                        
                    } catch (Exception e) {
                        Log.error(TAG,
                                "Clip and compress location image error", e);
                    }
                    finally{
                        // Both references go to BitmapUtils.recycleRefIfNeeded whether or not
                        // decoding worked; either may still be null if an earlier step threw.
                        BitmapUtils.recycleRefIfNeeded(cut);
                        BitmapUtils.recycleRefIfNeeded(origin);
                    }
                    
                }

                // No friend or group id means no matching message row, so no path is written.
                if (!StringUtil.isNullOrEmpty(friendId)) {
                    Map<String, Object> values = new HashMap<String, Object>();

                    // Small image thumbs go to mediaSmallFilePath; every other image spec and
                    // every other media type, map thumbs included, go to mediaFilePath.
                    if (mt == MediaType.IMAGE) {
                        if (ms == MediaSpec.SMALL_THUMB) {
                            values.put("mediaSmallFilePath", path);
                        } else {
                            values.put("mediaFilePath", path);
                        }
                    } else {
                        values.put("mediaFilePath", path);
                    }

                    mChatMediaAdapter.update(friendId, msgId, values);
                }
            } else if (isBroadcastType(bisType)) {
                FeedMediaMapDbAdapter adapter = FeedMediaMapDbAdapter
                        .getInstance(mContext);
                // Feed rows get a video thumb as mediaSmallFilePath; any other media stores the
                // path plus the size from ReleaseBroadcastActivity.getFileSize. Without a feed row
                // nothing is written.
                FeedMediaMapModel mapModel = adapter.queryByFeedId(msgId);

                if (mapModel != null) {
                    Map<String, Object> values = new HashMap<String, Object>();

                    if (mt == MediaType.VIDEO_THUMB_IMAGE) {
                        values.put("mediaSmallFilePath", path);
                        adapter.updateByFeedId(msgId, values);
                    } else {
                        values.put("mediaFilePath", path);
                        values.put("mediaSize", ReleaseBroadcastActivity
                                .getFileSize(path));

                        adapter.updateByFeedId(msgId, values);
                    }
                }
                
            }

            // Listeners run while the key is still present, so isDownloading still reports true
            // inside the callback.
            dispatchDownloadFinishEvent(downloadInfo);

            String key = getProgressKey(msgId, bisType, mt, ms);
            synchronized (this) {
                progressMap.remove(key);
            }
        } else {
            // On failure the key goes first, so isDownloading already reports false when listeners
            // run.
            synchronized (this) {
                progressMap.remove(getProgressKey(downloadInfo.getBisId(),
                        downloadInfo.getBisType(), downloadInfo.getMediaType(),
                        downloadInfo.getMediaSpec()));
            }

            // Only failed map thumbnails in chat or group chat are marked, by setting
            // mediaFilePath to DOWNLOAD_FAILED_PATH instead of a real path.
            if (downloadInfo.getMediaType() == MediaType.LOCATION_THUMB_IMAGE) {
                int bisType = downloadInfo.getBisType();
                if (isChatType(bisType) || isGroupChatType(bisType)) {
                    String msgId = downloadInfo.getBisId();

                    String friendId = null;

                    if (isChatType(bisType)) {
                        MessageModel msgModel = mMessageAdapter.queryByMsgId(
                                Config.getInstance().getUserid(), msgId);
                        if (msgModel != null) {
                            friendId = msgModel.getFriendUserId();
                        }
                    } else if (isGroupChatType(bisType)) {
                        GroupMessageModel msgModel = mGroupMsgAdapter
                                .queryByMsgId(Config.getInstance().getUserid(),
                                        msgId);
                        if (msgModel != null) {
                            friendId = msgModel.getGroupId();
                        }
                    }

                    if (!StringUtil.isNullOrEmpty(friendId)) {
                        Map<String, Object> values = new HashMap<String, Object>();
                        values.put("mediaFilePath", DOWNLOAD_FAILED_PATH); // Mark the download as failed.
                        mChatMediaAdapter.update(friendId, msgId, values);
                    }
                }
            }

            dispatchDownloadFinishEvent(downloadInfo);
        }
    }

    /**
     * Removing the entry under the monitor makes this call the single consumer of the info; a
     * finish for an id not in the map, such as one already handled, is logged and ignored. Result
     * 0 means success and anything else failure. Always returns true.
     */
    @Override
    public boolean onDownloadFinish(DownloadContext context) {
        Log.debug(TAG, "url: " + context.getUrl() + ",result: "
                + context.getResult());
        String id = context.getId();
        DownloadInfoImpl downloadInfo;
        synchronized (this) {
            downloadInfo = downloadInfoMap.remove(id);
        }

        if (downloadInfo != null) {
            int result = context.getResult();
            downloadInfo.setSucceed(result == 0 ? true : false);

            handleDownloadResult(downloadInfo);
        }

        return true;
    }

    /**
     * Joins msgId and bis type, then the media type name and spec value when present, with dots,
     * e.g. "42.2.AUDIO" for group audio without a spec. A null msgId becomes "null". Requests
     * differing only in spec get different keys and may run side by side.
     */
    private String getProgressKey(String msgId, int bisType, MediaType mt,
            MediaSpec ms) {
        StringBuilder buf = new StringBuilder();
        buf.append(msgId);

        buf.append('.');
        buf.append(bisType);

        if (mt != null) {
            buf.append('.');
            buf.append(mt.toString());
        }

        if (ms != null) {
            buf.append('.');
            buf.append(ms.getValue());
        }

        return buf.toString();
    }

    /**
     * Progress
     */
    public void addProgressListener(ProgressListener listener) {
        // Registration takes the list's own lock, so it waits while an event is being dispatched
        // on another thread. Duplicates are kept and get each event once per registration; remove
        // drops one occurrence.
        synchronized (mProgressLock) {
            progressListeners.add(listener);
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        synchronized (mProgressLock) {
            progressListeners.remove(listener);
        }
    }

    /**
     * Runs on the handler thread. The list is iterated with the lock held, so a listener must not
     * add or remove progress listeners from its callback: the same thread re-enters the lock and
     * the ArrayList iterator would throw ConcurrentModificationException.
     */
    private void dispatchProgressUpdateEvent(DownloadInfoImpl downloadInfo) {
        synchronized (mProgressLock) {
            for (ProgressListener listener : progressListeners) {
                listener.onProgressUpdate(downloadInfo);
            }
        }
    }

    /**
     * DownloadFinish
     */
    public void addDownloadFinishListener(DownloadFinishListener listener) {
        synchronized (mFinishLock) {
            finishListeners.add(listener);
        }
    }

    public void removeDownloadFinishListener(DownloadFinishListener listener) {
        synchronized (mFinishLock) {
            finishListeners.remove(listener);
        }
    }

    /**
     * Called from handleDownloadResult and from getMediaAsync when a request cannot start, so it
     * runs either on the thread that delivered the finish or on the requesting thread. The same
     * rule against changing the list from a callback applies.
     */
    private void dispatchDownloadFinishEvent(DownloadInfoImpl downloadInfo) {
        synchronized (mFinishLock) {
            for (DownloadFinishListener listener : finishListeners) {
                listener.onDownloadFinished(downloadInfo);
            }
        }
    }

    /**
     * DownloadStart
     */
    public void addDownloadStartListener(DownloadStartListener listener) {
        synchronized (mStartLock) {
            startListeners.add(listener);
        }
    }

    public void removeDownloadStartListener(DownloadStartListener listener) {
        synchronized (mStartLock) {
            startListeners.remove(listener);
        }
    }

    /**
     * Invoked only from the handler thread through NOTIFY_START, for chat and group chat requests.
     */
    private void dispatchDownloadStartEvent(DownloadInfoImpl downloadInfo) {
        synchronized (mStartLock) {
            for (DownloadStartListener listener : startListeners) {
                listener.onDownloadStarted(downloadInfo);
            }
        }
    }

    /**
     * Raw byte counts arrive here; the work is moved to the handler thread so listeners always see
     * progress on one thread and in order.
     */
    @Override
    public void onProgressUpdated(String id, int progress, int total) {
        mHandler.dispatchProgressUpdateEvent(id, progress, total);
    }

    /**
     * Converts counts to a percent: 512 of 2048 bytes gives 25, and a total under 1 gives 1.
     * Updates arriving after onDownloadFinish removed the id are dropped.
     */
    private void myOnProgressUpdated(String id, int progress, int total) {
        DownloadInfoImpl downloadInfo;
        synchronized (this) {
            downloadInfo = downloadInfoMap.get(id);
        }

        if (downloadInfo != null) {
            // Map to percentage.
            if (total < 1) {
                downloadInfo.setPercent(1);
            } else {
                downloadInfo.setPercent(100 * progress / total);
            }
            Log.debug(TAG, "ProgressInfo: " + progress + "," + total + ","
                    + downloadInfo.getPercent());

            downloadInfo.setProgress(progress);
            downloadInfo.setTotalLength(total);

            String key = getProgressKey(downloadInfo.getBisId(),
                    downloadInfo.getBisType(), downloadInfo.getMediaType(),
                    downloadInfo.getMediaSpec());
            synchronized (this) {
                // Checked again under the lock because the download may finish between the lookup
                // above and here; without it a finished item's key would be put back, the item
                // would look in flight for good, and new requests for it would be refused.
                if (downloadInfoMap.containsKey(id)) {
                    progressMap.put(key, downloadInfo.getPercent());
                }
            }

            // Notify those who are listening to the events.
            dispatchProgressUpdateEvent(downloadInfo);
        }
    }

    /** Interfaces */
    public static interface DownloadInfo {
        public String getId();

        public String getUrl();

        public String getOriginUrl();

        public String getBisId();

        public int getBisType();

        public MediaSpec getMediaSpec();

        public MediaType getMediaType();

        public String getPath();

        /**
         * Computed as 100 times progress over total, or 1 when the total is under 1.
         */
        public int getPercent();

        public int getProgress();

        public int getTotalLength();

        /**
         * True only when the finish result was 0; stays false for requests that never started.
         */
        public boolean isSucceed();
    }

    /** Classes */
    public static class DownloadInfoImpl extends HashMap<String, Object>
            implements DownloadInfo {
        /**
         * Besides its typed fields it is itself a HashMap, so extra values can ride along by
         * string key. The setters for url, path, percent, progress, total length and success are
         * private, so only the enclosing downloader fills them.
         */
        private static final long serialVersionUID = 6554474561625737245L;
        /**
         * Request id from executeAsync; null until the request has started.
         */
        private String id;
        private String url; // The downloading url.
        private String originUrl; // The original url.
        private int bisType;
        private String bisId;
        private MediaSpec mediaSpec;
        private MediaType mediaType;
        /**
         * Absolute path of the output file, set only once the request has started.
         */
        private String path;
        private int percent;
        private int progress;
        private int totalLength;
        private boolean succeed;

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String getUrl() {
            return url;
        }

        private void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String getOriginUrl() {
            return originUrl;
        }

        public void setOriginUrl(String url) {
            this.originUrl = url;
        }

        @Override
        public int getBisType() {
            return bisType;
        }

        public void setBisType(int bisType) {
            this.bisType = bisType;
        }

        @Override
        public String getBisId() {
            return bisId;
        }

        public void setBisId(String bisId) {
            this.bisId = bisId;
        }

        @Override
        public MediaSpec getMediaSpec() {
            return mediaSpec;
        }

        public void setMediaSpec(MediaSpec ms) {
            this.mediaSpec = ms;
        }

        @Override
        public MediaType getMediaType() {
            return mediaType;
        }

        public void setMediaType(MediaType mt) {
            this.mediaType = mt;
        }

        @Override
        public String getPath() {
            return path;
        }

        private void setPath(String path) {
            this.path = path;
        }

        @Override
        public int getPercent() {
            return percent;
        }

        private void setPercent(int percent) {
            this.percent = percent;
        }

        @Override
        public int getProgress() {
            return progress;
        }

        private void setProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public int getTotalLength() {
            return totalLength;
        }

        private void setTotalLength(int totalLength) {
            this.totalLength = totalLength;
        }

        @Override
        public boolean isSucceed() {
            return succeed;
        }

        private void setSucceed(boolean succeed) {
            this.succeed = succeed;
        }

        @Override
        public String toString() {
            // Text form passes bis type, bis id and origin url, separated by commas, to
            // StringUtil.append.
            return StringUtil.append(getBisType(), ',', getBisId(), ',',
                    getOriginUrl());
        }
    }

    public interface DownloadInfoKeys {
        public static final String IM_AUTO_DOWNLOAD = "im_auto_download";

        public static final String IM_MEDIA_FROM_USER = "im_media_from_user";
    }

    public static interface ProgressListener {
        /**
         * Called on the handler thread with the live info object, which later updates keep
         * changing.
         */
        public void onProgressUpdate(DownloadInfoImpl downloadInfo);
    }

    public static interface DownloadFinishListener {
        /**
         * Called when a request ends or could not start; check isSucceed() before using the path.
         */
        public void onDownloadFinished(DownloadInfoImpl downloadInfo);
    }

    public static interface DownloadStartListener {
        /**
         * Called on the handler thread, and only for chat and group chat requests.
         */
        public void onDownloadStarted(DownloadInfoImpl downloadInfo);
    }

    /** Enums */
    public static enum MediaType {
        /**
         * LOCATION_THUMB_IMAGE urls carry two comma-separated coordinates rather than a web
         * address and are turned into a map image url; VIDEO_THUMB_IMAGE is saved and named like
         * an image.
         */
        IMAGE, AUDIO, VIDEO, VIDEO_THUMB_IMAGE, LOCATION_THUMB_IMAGE;
    }

    /**
     * Media size variants, appended to the download URL as the "type" value.
     */
    public static enum MediaSpec {
        /**
         * The value also ends the progress key; BIG_THUMB has no local file name in
         * retrieveSaveFile, so async image requests with it start no download.
         */
        SMALL_THUMB("0"), BIG_THUMB("1"), ORIGIN("2");

        private String mValue;

        private MediaSpec(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
    
    /**
     * Stored as mediaFilePath for a failed chat map thumbnail, so that column can hold this marker
     * instead of a file path.
     */
    public static final String DOWNLOAD_FAILED_PATH = "FAILED";

    /**
     * Message handler for downloading tasks.
     */
    private class Handler extends android.os.Handler {
        /**
         * NOTIFY_START carries the DownloadInfoImpl as obj; NOTIFY_PROGRESS carries an Object
         * array of id, progress and total.
         */
        public static final int NOTIFY_START = 0;

        public static final int NOTIFY_PROGRESS = 1;

        public Handler(Looper looper) {
            super(looper);
        }

        public void dispatchDownloadStartEvent(DownloadInfoImpl downloadInfo) {
            obtainMessage(NOTIFY_START, downloadInfo).sendToTarget();
        }

        /**
         * The varargs arrive as one Object array that handleMessage casts back by position, so
         * callers must pass a String, then two Integers.
         */
        public void dispatchProgressUpdateEvent(Object... args) {
            obtainMessage(NOTIFY_PROGRESS, args).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are ignored.
            switch (msg.what) {
            case NOTIFY_START:
                DownloadInfoImpl downloadInfo = (DownloadInfoImpl) msg.obj;
                WoYouDownloader.this.dispatchDownloadStartEvent(downloadInfo);
                break;

            case NOTIFY_PROGRESS:
                Object[] args = (Object[]) msg.obj;
                myOnProgressUpdated((String) args[0], (Integer) args[1], (Integer) args[2]);
                break;
            }
        }
    }
}
