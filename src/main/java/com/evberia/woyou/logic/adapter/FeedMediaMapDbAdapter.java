/*
 * Reads and writes rows of the feed-media map table through a ContentResolver at
 * URIField.FEEDMEDIAMAP_URI, with rows selected by the feedId column. One shared instance holds
 * the resolver. setValues and parstCursorToFeedMediaMapModel convert between FeedMediaMapModel and
 * column names, so both must match the table. The data methods catch any exception, pass it to
 * DatabaseHelper.printException and return -1 or null instead. Deleting by feedId first reads the
 * row to remove its media file, then deletes the rows.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.StringUtil;

import java.util.Map;

/**
 * 描述：诧点媒体关联表的数据库操作适配器对象
 */
public class FeedMediaMapDbAdapter {
    /**
     * Created by the first getInstance call and reused afterwards, so the Context given to later
     * calls is ignored.
     */
    private static FeedMediaMapDbAdapter instance;
    private ContentResolver cr;

    private FeedMediaMapDbAdapter(Context context) {
        cr = context.getContentResolver();
    }

    /**
     * Synchronized so two threads cannot both see null and build two adapters.
     */
    public static synchronized FeedMediaMapDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new FeedMediaMapDbAdapter(context);
        }
        return instance;
    }

    public long insert(FeedMediaMapModel info) {
        // Stays -1 when info is null, when the provider returns no URI, or when anything throws.
        long result = -1;
        if (info != null) {
            try {
                Uri uri = URIField.FEEDMEDIAMAP_URI;
                Uri resultUri = cr.insert(uri, setValues(info));
                if (resultUri != null) {
                    // parseId reads the last path segment of the returned URI as the new row id; a
                    // non-numeric segment throws and is caught, leaving -1.
                    result = ContentUris.parseId(resultUri);
                }
            } catch (Exception e) {
                DatabaseHelper.printException(e);
            }
        }
        return result;
    }

    /**
     * 根据诧点ID删除记录，同时删除本地媒体文件
     */
    public int deleteByFeedId(String feedId) {
        // -1 means an empty feedId or a failure, unlike 0, which means no rows matched.
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(feedId)) {
                Uri uri = URIField.FEEDMEDIAMAP_URI;
                // The lookup has to happen before the delete, because the file path is only known
                // from the stored row. Only the first matching row's mediaFilePath is passed on.
                FeedMediaMapModel tempMedia = queryByFeedId(feedId);
                if (tempMedia != null) {
                    FileUtil.deleteFile(tempMedia.getMediaFilePath());
                }
                // Runs whether or not a row was found above.
                result = cr.delete(uri, "feedId=?", new String[]{feedId});
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    public int updateByFeedId(String feedId, Map<String, Object> params) {
        int result = -1;
        try {
            // A null or empty map returns -1 without calling the provider.
            if (!StringUtil.isNullOrEmpty(feedId) && params != null && params.size() > 0) {
                Uri uri = URIField.FEEDMEDIAMAP_URI;
                ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
                result = cr.update(uri, cv, "feedId=?", new String[]{feedId});
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 根据诧点ID修改
     */
    public int updateByFeedId(String feedId, FeedMediaMapModel info) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(feedId) && info != null) {
                Uri uri = URIField.FEEDMEDIAMAP_URI;
                ContentValues cv = setValues(info);
                // Removing feedId keeps the key unchanged on the matched rows. Every other column
                // is still written from info, so its values replace the stored ones.
                cv.remove("feedId");
                result = cr.update(uri, cv, "feedId=?", new String[]{feedId});
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 根据诧点ID查询
     */
    public Cursor queryByFeedIdWithCursor(String feedId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(feedId)) {
                Uri uri = URIField.FEEDMEDIAMAP_URI;
                // A null projection returns all columns, which the parser needs. The caller owns
                // the cursor and must close it.
                cursor = cr.query(uri, null, "feedId=?", new String[]{feedId}, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    public FeedMediaMapModel queryByFeedId(String feedId) {
        FeedMediaMapModel info = null;
        Cursor cursor = null;
        try {
            cursor = queryByFeedIdWithCursor(feedId);
            // moveToFirst is false on an empty result, which leaves info null. Only the first row
            // is read.
            if (cursor != null && cursor.moveToFirst()) {
                info = parstCursorToFeedMediaMapModel(cursor);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            // Runs on every path, including after an exception, so the cursor is always released
            // here.
            DatabaseHelper.closeCursor(cursor);
        }
        return info;
    }

    /**
     * Column names must match those written by setValues. The uploadURL column fills the uploadUrl
     * property.
     */
    private FeedMediaMapModel parstCursorToFeedMediaMapModel(Cursor cursor) {
        FeedMediaMapModel info = new FeedMediaMapModel();
        info.setFeedId(cursor.getString(cursor.getColumnIndex("feedId")));
        info.setMediaType(cursor.getInt(cursor.getColumnIndex("mediaType")));
        info.setMediaSize(cursor.getString(cursor.getColumnIndex("mediaSize")));
        info.setMediaFilePath(cursor.getString(cursor.getColumnIndex("mediaFilePath")));
        info.setMediaSmallFilePath(cursor.getString(cursor.getColumnIndex("mediaSmallFilePath")));
        info.setMediaUrl(cursor.getString(cursor.getColumnIndex("mediaUrl")));
        info.setMediaSmallUrl(cursor.getString(cursor.getColumnIndex("mediaSmallUrl")));
        info.setPlayTime(cursor.getInt(cursor.getColumnIndex("playTime")));
        info.setMediaRemark(cursor.getString(cursor.getColumnIndex("mediaRemark")));
        info.setMediaTempSize(cursor.getInt(cursor.getColumnIndex("mediaTempSize")));
        info.setMediaContent(cursor.getString(cursor.getColumnIndex("mediaContent")));
        info.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
        info.setUploadUrl(cursor.getString(cursor.getColumnIndex("uploadURL")));
        return info;
    }

    /**
     * Fills all thirteen columns, including feedId. insert keeps feedId, and updateByFeedId
     * removes it before the update.
     */
    private ContentValues setValues(FeedMediaMapModel info) {
        ContentValues cv = new ContentValues();
        cv.put("feedId", info.getFeedId());
        cv.put("mediaType", info.getMediaType());
        cv.put("mediaSize", info.getMediaSize());
        cv.put("mediaFilePath", info.getMediaFilePath());
        cv.put("mediaSmallFilePath", info.getMediaSmallFilePath());
        cv.put("mediaUrl", info.getMediaUrl());
        cv.put("mediaSmallUrl", info.getMediaSmallUrl());
        cv.put("playTime", info.getPlayTime());
        cv.put("mediaRemark", info.getMediaRemark());
        cv.put("mediaContent", info.getMediaContent());
        cv.put("mediaTempSize", info.getMediaTempSize());
        cv.put("taskId", info.getTaskId());
        cv.put("uploadURL", info.getUploadUrl());
        return cv;
    }
}
