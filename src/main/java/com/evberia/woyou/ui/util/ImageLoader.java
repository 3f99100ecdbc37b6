/*
 * Loads one bitmap off the UI thread, shows it in an ImageView and stores it in Cache. One load
 * overload decodes from an http(s) URL stream or a local file path. The other derives the picture
 * from a model object, such as a contact, group, app icon, group member or face thumbnail, and
 * picks the target size and default drawable by its type. Both overloads first look the key up in
 * Cache and call execute() only when no live bitmap is found. The view is tagged with the cache
 * key so that onPostExecute, when given a ListView, can find the row that still wants this image
 * after views are reused. An instance can be executed only once, as with any AsyncTask.
 */
package com.evberia.woyou.ui.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.lang.ref.SoftReference;
import java.net.URL;

/**
 * 图片自动缓存
 *
 */
public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
    private String TAG = "ImageLoader";

    /**
     * Serves both as the Cache key and as the view tag that onPostExecute searches for.
     */
    private String cacheKey;
    /**
     * Assigned only just before execute(), and read back in onPostExecute and cache().
     */
    private Cache.TYPE cacheType;

    /**
     * Inspected by type in doInBackground, and only when netUrl is null.
     */
    protected Object infoObj;
    /**
     * Target side in pixels, set in doInBackground. A value of 0 skips corner rounding.
     */
    protected int width;
    protected int height;

    /**
     * Drawable shown when no bitmap is produced. It is set in doInBackground and read in
     * onPostExecute, which runs afterwards.
     */
    private int defaultResId;
    protected ImageView mImageView;
    /**
     * When set, it replaces mImageView at completion with the view that currently carries the tag.
     */
    protected ListView mListView;
    /**
     * When non-null, the model-object path is skipped entirely.
     */
    protected String netUrl;

    /**
     * Picture sources read from the model. Bytes are used unless the URL is a system face and no
     * bytes exist.
     */
    private String faceUrl;
    private byte[] faceBytes;

    /**
     * Only used to choose the group icon size: 60 for HEAD_ICON, 52 otherwise.
     */
    private TYPE imgType;
    public static enum TYPE {
        HEAD_ICON,
        CHAT,
        CHAT_BAR,
        DEFAULT
    };
    /**
     * Needed for resources and session-group faces. It is set only by the model-object load.
     */
    private Activity mContext;

    /**
     * load(String, ...) calls mImageView.setTag directly, so a view must be assigned before using
     * it. The model-object overload returns silently when the view is null.
     */
    public ImageLoader() {

    }

    public ImageLoader(ImageView imageView) {
        super();
        this.mImageView = imageView;
    }

    public ImageLoader(ImageView imageView, ListView listView) {
        super();
        this.mImageView = imageView;
        this.mListView = listView;
    }

    @Override
    protected Bitmap doInBackground(Void... args) {
        Bitmap bmp = null;
        if (netUrl != null) {
            try {
                // The "http" prefix also matches https. Anything else is treated as a local file
                // path.
                if (netUrl.startsWith("http")) {
                    bmp = BitmapFactory.decodeStream(new URL(netUrl)
                                    .openStream());
                } else {
                    bmp = BitmapFactory.decodeFile(netUrl);
                }
            } catch (Exception e) {
                // On failure bmp stays null, so onPostExecute falls back to defaultResId.
                Log.error(TAG, e.getMessage());
            }
            return bmp;

        } else {
            // A model of none of these types leaves the size, default and sources unchanged.
            if (infoObj instanceof ContactInfoModel) {
                ContactInfoModel contactInfoModel = (ContactInfoModel) (infoObj);
                // 头像显示的边长为83像素
                height = 83;
                width = 83;
                defaultResId = R.drawable.default_contact_icon;
                faceUrl = contactInfoModel.getFaceUrl();
                faceBytes = contactInfoModel.getFaceBytes();
            } else if (infoObj instanceof GroupInfoModel) {
                GroupInfoModel groupModel = (GroupInfoModel) (infoObj);
                if (imgType == TYPE.HEAD_ICON) {
                    height = 60;
                    width = 60;
                } else{
                    // 其他情况群头像边长为52像素
                    height = 52;
                    width = 52;
                }

                // For session groups the face comes from FaceManager at the chosen size. faceUrl
                // and faceBytes are not assigned here.
                if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(groupModel.getGroupTypeString())){
                    defaultResId = R.drawable.icon_chatbar;
                    bmp = FaceManager.showCharBarFace(mContext, groupModel.getGroupId(), width, height);
                } else if(GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue ==groupModel.getGroupType()){
                    defaultResId = R.drawable.default_group_head_icon;
                    faceUrl = groupModel.getFaceUrl();
                    faceBytes = groupModel.getFaceBytes();
                }else{
                    defaultResId = R.drawable.default_group_head_icon;
                    faceUrl = groupModel.getFaceUrl();
                    faceBytes = groupModel.getFaceBytes();
                }
            } else if (infoObj instanceof SysAppIconModel){
                SysAppIconModel sysApp = (SysAppIconModel) (infoObj);
                // 应用图标
                height = 0;
                // A size of 0 means app icons are decoded without rounding.
                width = 0;
                faceUrl = sysApp.getFaceUrl();
                faceBytes = sysApp.getFaceBytes();
                defaultResId = R.drawable.apply_icon;
            } else if(infoObj instanceof GroupMemberModel) {
                GroupMemberModel groupMemberModel = (GroupMemberModel) (infoObj);
                // 群成员头像显示的边长为90像素
                height = 90;
                width = 90;
                faceUrl = groupMemberModel.getMemberFaceUrl();
                faceBytes = groupMemberModel.getMemberFaceBytes();
                defaultResId = R.drawable.default_contact_icon;
            } else if(infoObj instanceof FaceThumbnailModel) {
                FaceThumbnailModel face = (FaceThumbnailModel)(infoObj);
                // 头像缩略图显示的边长为60像素
                height = 60;
                width = 60;
                faceUrl = face.getFaceUrl();
                faceBytes = face.getFaceBytes();
                defaultResId = R.drawable.default_contact_icon;
            }

            try {
                // A system face URL with no bytes maps to a bundled drawable. An id of -1 means no
                // match, so the type's default is decoded instead.
                if (SystemFacesUtil.isSystemFaceUrl(faceUrl)
                        && faceBytes == null) {
                    Log.info(TAG, "系统");
                    int drawableId = SystemFacesUtil
                            .getFaceImageResourceIdByFaceUrl(faceUrl);
                    if (drawableId != -1) {
                        bmp = BitmapFactory.decodeResource(
                                mContext.getResources(), drawableId);
                    } else {
                        bmp = BitmapFactory.decodeResource(
                                mContext.getResources(), defaultResId);
                    }
                } else if (faceBytes != null)  {
                    Log.info(TAG, "自定义");
                        bmp = BitmapFactory.decodeByteArray(faceBytes, 0, faceBytes.length);
                        // For example, a contact's bytes are decoded and then redrawn at 83x83
                        // with corner radius 8.
                        if(bmp!=null && width>0 && height>0){
                            //绘制成圆角图像
                            bmp = ImageUtil.drawRoundCornerForBitmap(bmp, width, height, 8);
                        }
                }
            } catch (OutOfMemoryError e){
                // Out-of-memory during decoding is logged, and the task returns whatever bmp
                // already held, possibly null.
                Log.error(TAG,"showFace failed: " + e.toString());
            }

            return bmp;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // 列表项视图可能已被复用，按tag重新查找对应的ImageView
        if (mListView != null) {
            // Returns null when no visible row carries this key any more. The bitmap is then
            // cached but not shown.
            mImageView = (ImageView) mListView.findViewWithTag(cacheKey);
        }

        
        // Blog-friend invites always use the contact icon as default. Their bitmap is rounded to
        // 50x50 with radius 8, but only when a view was found, so only then is the rounded version
        // cached.
        if (cacheType.equals(Cache.TYPE.INVITE_BLOGFRIENDS)) {
            if (bmp == null) {
                if (mImageView != null) {
                    mImageView.setImageResource(R.drawable.default_contact_icon);
                }
            } else {
                if (mImageView != null) {
                    bmp = ImageUtil.drawRoundCornerForBitmap(bmp, 50, 50, 8);
                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bmp);
                    // The local bmp still holds a strong reference, so get() returns the same
                    // bitmap here.
                    mImageView.setImageBitmap(bmpRef.get());
                }
                cache(bmp);
            }
        } else {
            if (bmp == null) {
                if (mImageView != null) {
                    mImageView.setImageResource(defaultResId);
                }
            } else {
                if (mImageView != null) {
                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bmp);
                    mImageView.setImageBitmap(bmpRef.get());
                }
                // Caching happens whether or not a view was found, so the next load with this key
                // is a cache hit.
                cache(bmp);
            }
        }
    }


    /**
     * Stores under the same cacheType and cacheKey that load used for its lookup.
     */
    public void cache(Bitmap bmp) {
        if (bmp != null) {
            Cache.cacheBitmap(cacheType, cacheKey, bmp);
        }
    }

    public void load(String netUrl, Cache.TYPE cacheType, String cacheKey) {

        SoftReference<Bitmap> bmpRef;
        this.cacheKey = cacheKey;
        this.netUrl = netUrl;

        // The tag is set before the URL check, so a reused view is re-tagged even when nothing is
        // loaded.
        mImageView.setTag(cacheKey);
        // A blank or null URL leaves the view's current image untouched and starts no task.
        if (netUrl == null || netUrl.trim().length() == 0) {

        } else {
            // cacheType is passed in for this lookup, but the field is assigned only on a miss,
            // just before execute().
            bmpRef = Cache.loadBitmap(cacheType, cacheKey);
            if (bmpRef == null || bmpRef.get() == null) {
                this.cacheType = cacheType;
                execute();// 缓存中没有，异步加载图片
            } else {
            	Log.info(TAG, "load_cache_cacheKey:" + cacheKey);
                mImageView.setImageBitmap(bmpRef.get());
            }
        }
    }

    public void load(Activity context, Object obj, Cache.TYPE cacheType,
            String cacheKey, TYPE imgType) {
        SoftReference<Bitmap> bmpRef;

        // A null object or null view means no tag, no lookup and no task.
        if (obj != null && mImageView != null) {
            mImageView.setTag(cacheKey);

            bmpRef = Cache.loadBitmap(cacheType, cacheKey);
            if (bmpRef == null || bmpRef.get() == null) {
            	Log.info(TAG, "load_loading_cacheKey:" + cacheKey);
                this.cacheType = cacheType;
                this.cacheKey = cacheKey;
                this.imgType = imgType;
                mContext = context;
                this.infoObj = obj;

                try {
                    // execute() throws IllegalStateException if this instance already ran. The
                    // exception is printed, and the view keeps its current image.
                    execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
            	Log.info(TAG, "load_cache_cacheKey:" + cacheKey);
                mImageView.setImageBitmap(bmpRef.get());
            }
        }
    }
}
