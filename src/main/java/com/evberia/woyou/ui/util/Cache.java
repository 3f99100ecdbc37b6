/*
 * Keeps decoded bitmaps in one process-wide store, grouped first by screen category (TYPE) and
 * then by a string key. Bitmaps are held through SoftReference, so the garbage collector may
 * reclaim them under memory pressure and a lookup can return a reference whose get() is null. The
 * cacheBitmap overloads all end in the SoftReference version: a resource id is decoded into a
 * Bitmap, wrapped and stored, and the ImageView overload then reads the entry back to display it.
 * The removeCache methods recycle bitmaps before dropping entries, so a removed bitmap cannot be
 * drawn again. Every method is static synchronized, so they all lock on the Cache class.
 */
package com.evberia.woyou.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * bitmap缓存图片清单
 *
 */
public class Cache {
    
    /** 
     * 缓存类型
     */
    public static enum TYPE {
        INVITE_BLOGFRIENDS,// 邀请博客好友
        CHAT_ACTIVITY,// 会话框顶层消息列表UI
        BASE_CHAT_ACTIVITY, // 语聊基类UI
        ADDAPPLY_ACTIVITY, // 我的好友申请列表UI
        AddApplyActivity, // 通知
        GROUP_ACTIVITY,// 群组顶层UI
        CHATBAR_MEMBER_ACTIVITY,// 讨论组——增加、删除成员界面
        CONVERSATION_LIST_ACTIVITY,// [记录]--消息发送
        GROUP_DETAIL_ACTIVITY, // 群聊详情 群face
        GROUP_SEARCH_ACTIVITY, // 搜索群创建者
        GROUP_MEMBER_LIST_ACTIVITY,// 群成员列表UI
        BLOG_LIST_HEAD,  // 博客列表头像
        BLOG_LIST_CONTENT, // 博客列表的博文
    }
    
    static String TAG = "BitmapCache";

    /**
     * Outer map is keyed by category and inner maps by key. Inner maps are created on first
     * cacheBitmap for a tag and dropped whole by removeCache(TYPE). The field is only touched
     * inside the synchronized methods.
     */
    private static Map<TYPE, Map<String, SoftReference<Bitmap>>> bmpMap = new HashMap<TYPE, Map<String, SoftReference<Bitmap>>>();
    
    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private Cache(){

    }
    
    public static synchronized void cacheBitmap(TYPE tag, String key,
            SoftReference<Bitmap> bmpRef) {
    	
        // The inner map is created even when the entry is rejected below, so a later loadBitmap
        // for this tag finds an empty map rather than null.
        if (bmpMap.get(tag) == null) {
            bmpMap.put(tag, new HashMap<String, SoftReference<Bitmap>>());
        }

        // A reference whose bitmap was already collected is not stored. A duplicate key replaces
        // the earlier reference.
        if (key != null && bmpRef != null && bmpRef.get() != null) {
            String ref = new String(key);
            bmpMap.get(tag).put(ref, bmpRef);
        }
    }
    
    public static synchronized void cacheBitmap(TYPE tag, String key,
            Bitmap bmp) {

        // A null key or bitmap is ignored silently.
        if (key != null && bmp != null) {
            SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bmp);
            cacheBitmap(tag, key, bmpRef);
        }
    }

    public static synchronized void cacheBitmap(TYPE cacheType,
            String cacheKey, Context context, int iconResourseId) {

        // Resource id 0 is treated as no icon. The context is dereferenced here, so it must not be
        // null.
        if (cacheKey != null && iconResourseId != 0) {
            Bitmap bmp = BitmapFactory.decodeResource(
                    context.getResources(), iconResourseId);

            cacheBitmap(cacheType, cacheKey, bmp);
        }
    }
    
    public static synchronized void cacheBitmap(TYPE cacheType,
            String cacheKey, Context context, int iconResourseId,
            ImageView imageView) {

        cacheBitmap(cacheType, cacheKey, context, iconResourseId);
        
        // The entry is read back instead of using the decoded bitmap. If decoding returned null,
        // nothing was stored, and an older bitmap under the same key is shown instead, if there is
        // one.
        SoftReference<Bitmap> btmRef = loadBitmap(cacheType, cacheKey);
        if (btmRef != null && btmRef.get() != null && imageView != null) {
            imageView.setImageBitmap(btmRef.get());
        }
    }

    public static synchronized SoftReference<Bitmap> loadBitmap(TYPE tag,
            String key) {
        // Returns null for a null key or a tag that has never been cached. Callers must still
        // check get() on the returned reference.
        if (key != null && bmpMap.get(tag) != null) {
            return bmpMap.get(tag).get(key);
        } else {
            return null;
        }
    }
    
    public static synchronized void removeCache(TYPE tag, String key) {

        if (bmpMap.get(tag) != null) {

            SoftReference<Bitmap> bmpRef = bmpMap.get(tag).get(key);
            // recycle() frees the pixel memory, and clear() drops the referent so later lookups
            // see null.
            if (bmpRef != null && bmpRef.get() != null) {
                bmpRef.get().recycle();
                bmpRef.clear();
            }

            // The key is removed even if its bitmap had already been collected.
            bmpMap.get(tag).remove(key);
        }
    }
    
    public static synchronized void removeCache(TYPE tag) {
        
        if (bmpMap.get(tag) != null) {
            
            Iterator<SoftReference<Bitmap>> it = bmpMap.get(tag).values().iterator();
            
            while (it.hasNext()) {
                SoftReference<Bitmap> bmpRef = it.next();
                if (bmpRef != null && bmpRef.get() != null) {
                    bmpRef.get().recycle();
                    bmpRef.clear();
                }
            }

            // Drops the whole inner map. The next cacheBitmap for this tag creates a new one.
            bmpMap.remove(tag);
        }
    }
}
