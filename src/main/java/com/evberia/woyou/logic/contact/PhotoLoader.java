/*
 * Loads avatar bitmaps into ImageViews asynchronously, either from the Android contacts photo rows
 * or, for friends, from a face-thumbnail table with a network download as fallback. loadPhoto
 * shows a cached bitmap at once, or shows the default image and records the view in
 * mPendingRequests. It then queues MESSAGE_REQUEST_LOADING on the constructing thread's looper,
 * which starts or wakes a single LoaderThread. Each loader pass moves NEEDED cache entries to
 * LOADING, writes LOADED holders into mBitmapCache and posts MESSAGE_PHOTOS_LOADED. The main
 * thread then redraws every pending view it can and requests another pass while any remain; both
 * maps are shared between the two threads.
 */
package com.evberia.woyou.logic.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.SystemFacesUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 头像加载器
 */
public class PhotoLoader implements Handler.Callback
{

    /**
     * 不可用的view
     */
    public static final int NOT_AVAIABLE_VIEW = -1;
    /**
     * 联系人类型
     */
    public static final int SOURCE_TYPE_CONTACT = 1;
    /**
     * 好友类型
     */
    public static final int SOURCE_TYPE_FRIEND = 2;
    /**
     * 消息处理
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    /**
     * Sent by the loader thread after every pass, whether or not anything was found.
     */
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    /**
     * _id columns data15 绑定到view的头像流
     */
    private final String[] sColumn = new String[] {
            Photo._ID, Photo.PHOTO
    };
    /**
     * 
     * 图片缓存
     * 
     */
    private static class BitmapHolder
    {

        /**
         * Default state of a new holder; the next loader pass will pick the id up.
         */
        private static final int NEEDED = 0;
        /**
         * Set by obtainPhotoIdsToLoad so the same id is not collected twice.
         */
        private static final int LOADING = 1;
        /**
         * Only ever set on a fresh holder by the two cache methods; a LOADED holder with a null
         * drawableRef means no photo, so the default image is shown.
         */
        private static final int LOADED = 2;
        private int state;
        /**
         * The VM may clear this under memory pressure; loadCachedPhoto then drops the reference
         * and marks the id NEEDED again.
         */
        private SoftReference<Bitmap> drawableRef;
    }

    private static final String TAG = "PhotoLoader";

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * 线程加载
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback
    {

        /**
         * Created in requestLoading after start(), because the looper only exists once the thread
         * runs; getLooper waits for it.
         */
        private Handler mLoaderThreadHandler;

        /**
         * These buffers are reused on every pass and touched only on the loader thread.
         */
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();

        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();
        /**
         * Face ids with a download in flight; an id is added before the download starts and
         * removed first thing in onResult.
         */
        private final ArrayList<String> loadingIds = new ArrayList<String>();
        private final ContentResolver mResolver;
        private final FaceThumbnailDbAdapter mFaceThumbnailDbAdapter;

        public LoaderThread(ContentResolver resolver)
        {
            super(TAG);
            // Reads the outer mContext, which the PhotoLoader constructor has already set.
            mFaceThumbnailDbAdapter = FaceThumbnailDbAdapter.getInstance(mContext);
            mResolver = resolver;
        }

        public void requestLoading()
        {
            if (mLoaderThreadHandler == null)
            {
                // Bound to this thread's looper, so handleMessage below runs on the loader thread.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // The what value is ignored; every message triggers one full pass.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            // With any type other than the two constants, a pass loads nothing but still notifies
            // the main thread.
            if (type == SOURCE_TYPE_CONTACT)
            {
                loadPhotosFromContactDatabase();
            }
            else if (type == SOURCE_TYPE_FRIEND)
            {
                loadPhotoFromFriendDataBase();
            }

            // Always notifies, so pending views are rechecked even after an empty pass.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        private void loadPhotosFromContactDatabase()
        {
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            int count = mPhotoIds.size();

            if (count != 0)
            {
                mStringBuilder.setLength(0);
                // For three ids this builds "_id IN(?,?,?)", with the ids bound as string
                // arguments.
                mStringBuilder.append(Photo._ID + " IN(");
                for (int i = 0; i < count; i++)
                {
                    if (i != 0)
                    {
                        mStringBuilder.append(',');
                    }
                    mStringBuilder.append('?');
                }
                mStringBuilder.append(')');

                Cursor cursor = null;
                try
                {
                    cursor = mResolver.query(Data.CONTENT_URI, sColumn, mStringBuilder.toString(), mPhotoIdsAsStrings.toArray(EMPTY_STRING_ARRAY),
                            null);

                    if (cursor != null)
                    {
                        while (cursor.moveToNext())
                        {
                            Long photoId = cursor.getLong(0);
                            byte[] bytes = cursor.getBlob(1);
                            cacheDrawableByBytes(photoId, bytes);
                            // photoId is a boxed Long, so this removes by value rather than by
                            // index; the ids left afterwards are those the query did not return.
                            mPhotoIds.remove(photoId);
                        }
                    }
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

                // Remaining photos were not found, so mark them as having no photo.
                count = mPhotoIds.size();
                for (int i = 0; i < count; i++)
                {
                    // Caching a LOADED holder without a bitmap makes the view show the default
                    // image and stops these ids from being queried again.
                    cacheDrawableByBytes(mPhotoIds.get(i), null);
                }

            }
        }

        private void loadPhotoFromFriendDataBase()
        {
            // The pending ids are used as face ids and turned into strings for the thumbnail
            // lookup.
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            int count = mPhotoIds.size();

            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    final String id = String.valueOf(mPhotoIds.get(i));
                    final FaceThumbnailModel ftm = mFaceThumbnailDbAdapter.queryByFaceId(id);
                    // No stored record or no URL gives the default image.
                    if (ftm == null || ftm.getFaceUrl() == null)
                    {
                        cacheDrawableByDrawable(mPhotoIds.get(i), mDefaultResourceId);
                        continue;
                    }

                    if (SystemFacesUtil.isSystemFaceUrl(ftm.getFaceUrl()))
                    {
                        // A built-in face URL maps to a bundled drawable; -1 means no match, so
                        // the default is used.
                        int imageId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(ftm.getFaceUrl());
                        if (imageId == -1)
                        {
                            imageId = mDefaultResourceId;
                        }
                        cacheDrawableByDrawable(mPhotoIds.get(i), imageId);
                        continue;
                    }
                    byte[] faceBytes = ftm.getFaceBytes();
                    if (faceBytes == null)
                    {
                        //防止重复下载,重复调用接口
                        if (!loadingIds.contains(id))
                        {
                            Log.debug(TAG, "=====联网获取头像=====" + String.valueOf(mPhotoIds.get(i)));
                            // While the download runs no holder is written, so the entry stays
                            // LOADING.
                            loadingIds.add(id);
                            // The view is dropped from pending so it is not rechecked while the
                            // download runs; a later loadPhoto call adds it again. The removal runs
                            // on the main thread, which reads the map in processLoadedImages.
                            final Long pendingId = mPhotoIds.get(i);
                            mMainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // values().removeAll drops every view waiting on this id, not
                                    // just one.
                                    mPendingRequests.values().removeAll(Collections.singleton(pendingId));
                                }
                            });
                            FaceManager manager = new FaceManager(mContext);
                            // A new FaceManager is created for each download.
                            manager.getFace(new HttpDataListener()
                            {

                                @Override
                                public void onResult(int action, Response response)
                                {
                                    loadingIds.remove(id);
                                    // Only a failed response, or any response when no listener was
                                    // given, is examined; only Forbidden, NotFound and
                                    // InternalError cache the default image, so other failures
                                    // leave the id uncached and a later loadPhoto retries it.
                                    if (response != null && (response.getResponseCode() != Response.ResponseCode.Succeed || mListenter == null))
                                    {
                                        switch (response.getResponseCode())
                                        {
                                            case Forbidden:
                                            case NotFound:
                                            case InternalError:
                                                cacheDrawableByDrawable(Long.valueOf(id), mDefaultResourceId);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }, id, ftm.getFaceUrl(), true);
                        }
                    }
                    else
                    {
                        // Stored thumbnail bytes are decoded and rounded the same way as contact
                        // photos.
                        cacheDrawableByBytes(mPhotoIds.get(i), ftm.getFaceBytes());
                    }
                }
            }
        }
    }
    /**
     *  用于处理消息 
     */
    private final Handler mMainThreadHandler = new Handler(this);
    /**
     * 默认头像背景
     */
    private final int mDefaultResourceId;
    /**
     * 
     * 线程加载器.
     * 
     */
    private LoaderThread mLoaderThread;
    /**
     *  是否已发送加载请求
     */
    private boolean mLoadingRequested;
    /**
     *  是否暂停加载
     */
    private boolean mPaused;
    /**
     * Context
     */
    private final Context mContext;

    /**
     * imageWidth
     */
    private final int imageWidth;
    /**
     * imageHeight
     */
    private final int imageHeight;
    /**
     * 加载类型
     */
    private final int type;

    /**
     * 图片缓存
     */
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

    /**
     * 待加载的view及其头像id
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests = new ConcurrentHashMap<ImageView, Long>();

    /**
     * Only its nullness is read in this class, in the download callback.
     */
    private final ContactPhotoLoaderListener mListenter;

    /**
     * 构造
     * @param context
     * @param defaultResourceId
     * @param imageWidth
     * @param imageHeight
     * @param type
     * @param listener
     */
    public PhotoLoader(Context context, int defaultResourceId, int imageWidth, int imageHeight, int type, ContactPhotoLoaderListener listener)
    {
        mDefaultResourceId = defaultResourceId;
        mContext = context;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Besides choosing the data source, this value is compared with Integer view tags in
        // loadCachedPhoto.
        this.type = type;
        mListenter = listener;
    }

    /**
     * 加载头像
     * 
     * @param view
     * @param photoId
     */
    public void loadPhoto(ImageView view, long photoId)
    {
        // Id 0 means no photo; dropping the view from pending stops an older request from
        // overwriting it later.
        if (photoId == 0)
        {
            // No photo is needed
            view.setImageResource(mDefaultResourceId);
            mPendingRequests.remove(view);
        }
        else
        {
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded)
            {
                // Removal keeps a recycled view from later receiving the photo of an id it no
                // longer shows.
                mPendingRequests.remove(view);
            }
            else
            {
                // put replaces any older id for the same view, so only the latest request counts.
                mPendingRequests.put(view, photoId);
                // While paused the request just waits in pending until resume.
                if (!mPaused)
                {
                    requestLoading();
                }
            }
        }
    }

    /**
     * Checks if the photo is present in cache. 
     * 
     */
    private boolean loadCachedPhoto(ImageView view, long photoId)
    {
        // A non-null tag must be an Integer, or the casts throw ClassCastException.
        if (view.getTag() != null)
        {
            // A tag of -1 (NOT_AVAIABLE_VIEW) or one differing from this loader's type returns
            // false without showing anything or touching the cache; for example, tag 1 on a loader
            // of type 2.
            if ((-1 == (Integer)(view.getTag()) || type != (Integer)(view.getTag())))
            {
                return false;
            }
        }
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null)
        {
            holder = new BitmapHolder();
            // A first request creates a holder in state NEEDED and falls through to show the
            // default image.
            mBitmapCache.put(photoId, holder);

        }
        else if (holder.state == BitmapHolder.LOADED)
        {
            if (holder.drawableRef == null)
            {
                view.setImageResource(mDefaultResourceId);
                return true;
            }

            Bitmap cachedBitmap = holder.drawableRef.get();
            if (cachedBitmap != null)
            {
                view.setImageBitmap(cachedBitmap);
                return true;
            }
            // The bitmap was reclaimed, so the entry falls through to be reloaded.
            holder.drawableRef = null;
        }
        view.setImageResource(mDefaultResourceId);
        // Also resets LOADING entries, for example one whose result was dropped during a pause, so
        // the next pass retries them.
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    public void stop()
    {
        // Pausing first makes the cache writes of a pass still running be discarded; mPaused stays
        // true, so nothing loads again until resume().
        pause();

        if (mLoaderThread != null)
        {
            // Queued loader messages are lost; a new thread is created on the next loading
            // request.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mBitmapCache.clear();
    }
    
    /**
     * 删除指定PhotoId的缓存
     * @param photoId
     */
	public void clearByPhotoId(long photoId) {
		if (this.mBitmapCache == null) {
			return;
		}
		// The next loadPhoto for this id then creates a fresh NEEDED holder and reloads it.
		if (this.mBitmapCache.containsKey(Long.valueOf(photoId))) {
			this.mBitmapCache.remove(Long.valueOf(photoId));
		}
	}

    /**
     * Clear all photo requests and the cache.
     */
    public void clear()
    {
        // Neither pauses nor stops the thread; views already showing bitmaps keep them.
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Temporarily stops loading photos from the database.
     * 
     */
    public void pause()
    {
        // A pass already running finishes, but its results are not cached.
        mPaused = true;
    }

    /**
     * Resumes loading photos from the database.
     */
    public void resume()
    {
        mPaused = false;
        // A new round starts only if some view is still waiting.
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }
    }

    /**
     * Sends a message to the main thread handler to start loading requested photos.
     */
    private void requestLoading()
    {
        // Coalesces requests so at most one MESSAGE_REQUEST_LOADING is queued at a time.
        if (!mLoadingRequested)
        {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_REQUEST_LOADING:
            {
                // Cleared before the work so later requests can queue a new message.
                mLoadingRequested = false;
                if (!mPaused)
                {
                    // Created lazily and reused across rounds until stop().
                    if (mLoaderThread == null)
                    {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED:
            {
                // Results that arrive while paused are not applied; resume() requests loading
                // again.
                if (!mPaused)
                {
                    processLoadedImages();
                }
                return true;
            }
        }
        // Any other what value is left unhandled.
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded photos.  If some of the
     * photos still haven't been loaded, sends another request for image loading.
     */
    private void processLoadedImages()
    {
        // Removing through a ConcurrentHashMap iterator is allowed while the loader thread reads
        // the same map.
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext())
        {
            ImageView view = iterator.next();
            long photoId = mPendingRequests.get(view);
            // Any id still missing is set back to NEEDED here, so the requestLoading below queues
            // another pass for it.
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded)
            {
                iterator.remove();
            }
        }

        // Ids that were not found end up as LOADED with no bitmap, which lets this loop stop.
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }

    }

    private void cacheDrawableByBytes(long id, byte[] data)
    {
        // The result is dropped and the holder stays LOADING until loadCachedPhoto resets it.
        if (mPaused)
        {
            return;
        }
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;

        if (data != null)
        {
            try
            {
                SoftReference<Bitmap> sourceBitmapRef = BitmapUtils.bytes2Bimap(data);
                if (sourceBitmapRef != null && sourceBitmapRef.get() != null)
                {
                    // The decoded bitmap is redrawn at the configured width and height with a
                    // corner value of 8.
                    holder.drawableRef = new SoftReference<Bitmap>(ImageUtil.drawRoundCornerForBitmap(sourceBitmapRef.get(), this.imageWidth, this.imageHeight, 8));
                }
                // The source is passed on only after the rounded copy has been made from it.
                BitmapUtils.recycleRefIfNeeded(sourceBitmapRef);
            }
            catch (OutOfMemoryError e)
            {
                // On out-of-memory the holder stays LOADED without a bitmap, so the view shows the
                // default image.
                e.toString();
            }
        }
        // A new holder replaces the old one in the map.
        mBitmapCache.put(id, holder);
    }

    /**
     * 使用资源图片缓存头像
     * @param id
     * @param resId
     */
    private void cacheDrawableByDrawable(long id, int resId)
    {
        if (mPaused)
        {
            return;
        }
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;

        // Resource images are cached at their decoded size without rounding; if decoding returns
        // null, the entry shows the default image.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        if (sourceBitmap != null)
        {
            holder.drawableRef = new SoftReference<Bitmap>(sourceBitmap);
        }
        mBitmapCache.put(id, holder);
    }

    /**
     * Populates an array of photo IDs that need to be loaded.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings)
    {
        photoIds.clear();
        photoIdsAsStrings.clear();

        /*
         * Since the call is made from the loader thread, the map could be
         * changing during the iteration.  This should be ok.
         */
        Iterator<Long> iterator = mPendingRequests.values().iterator();
        while (iterator.hasNext())
        {
            Long id = iterator.next();
            BitmapHolder holder = mBitmapCache.get(id);
            // Ids with no holder are skipped. When two views share an id, the first sets LOADING
            // and the second finds it already taken, so each id is collected once per pass.
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                // Set the state of the object to 'being loaded by the loader
                // thread' so we know the loading is started and we don't pick
                // it up again.
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }
    }

    /**
     * 用于数据加载完毕后刷新界面
     * 
     */
    public interface ContactPhotoLoaderListener
    {

        public abstract void onPhotoLoaded();
    }
}
