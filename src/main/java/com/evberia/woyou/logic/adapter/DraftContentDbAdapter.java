/*
 * Reads and writes chat-room draft rows through a ContentResolver against the draft content URI. A
 * single shared instance serves all callers. Insert, update and delete are keyed by user id plus
 * message id, while queries filter by user id, object id and draft type. Each method catches
 * exceptions and reports failure as -1 or null instead of throwing. setValues and
 * parseCursorToDraftContentModel convert between the model and the column names.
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
import com.evberia.woyou.logic.model.DraftContentModel;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天室草稿表
 *
 */
public class DraftContentDbAdapter {

    /**
     * Taken from the context passed to the first getInstance call.
     */
    private ContentResolver cr;

    private static DraftContentDbAdapter instance;

    private DraftContentDbAdapter(Context context) {
        cr = context.getContentResolver();
    }

    /**
     * Synchronized lazy creation yields one instance, and the context passed by any later call is
     * ignored.
     */
    public static synchronized DraftContentDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DraftContentDbAdapter(context);
        }
        return instance;
    }

    /**
     * 增加聊天室草稿表数据
     *
     * @param userSysId
     * @param draftContentmodel
     * @return long -1:增加失败
     */
    public long insert(String userSysId, DraftContentModel draftContentmodel) {
        // Stays -1 on an empty user id, a null model, a null result URI, or any exception.
        long result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && draftContentmodel != null) {
                Uri uri = URIField.DRAFTCONTENT_URI;
                ContentValues cv = setValues(userSysId, draftContentmodel);
                Uri resultUri = cr.insert(uri, cv);
                if (resultUri != null) {
                    // parseId reads the trailing numeric path segment of the returned URI, so a
                    // URI ending in /12 yields 12.
                    result = ContentUris.parseId(resultUri);
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 删除表数据
     *
     * @param userSysId 当前用户的ID
     * @return -1为删除失败，否则为已影响的行数
     */
    public int deleteByMsgId(String userSysId, String msgId) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId)) {
                Uri uri = URIField.DRAFTCONTENT_URI;
                // A row is removed only when both userSysID and msgId match. The result is the
                // provider's count of deleted rows, so 0 means nothing matched, unlike -1.
                result = cr.delete(uri, "userSysID=?" + " AND " + "msgId=?", new String[]{userSysId, msgId});
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }


    /**
     * 更新表
     *
     * @param userSysId
     * @param cValues
     * @param msgId
     * @return
     */
    public int updateByMsgId(String userSysId, String msgId, Map<String, Object> cValues) {
        int result = -1;
        try {
            // A null or empty map returns -1 without calling the provider. This keeps it distinct
            // from 0, which means no row matched.
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId) && cValues != null && cValues.size() > 0) {
                Uri uri = URIField.DRAFTCONTENT_URI;
                // The map is converted to ContentValues by AdapterUtil before the update.
                ContentValues cv = AdapterUtil.getContentValuesFromMap(cValues);
                result = cr.update(uri, cv, "userSysID=?" + " AND " + "msgId=?", new String[]{userSysId, msgId});
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }


    /**
     * 查询聊天室草稿表
     *
     * @param userSysId
     * @param objectId
     * @param draftType
     * @return cusor
     */
    public Cursor queryByWithCursor(String userSysId, int draftType, String objectId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(objectId)) {
                Uri uri = URIField.DRAFTCONTENT_URI;
                // Every filter value is passed as a string argument, so a draftType of 2 is bound
                // as "2". A null projection and null sort order return all columns in the
                // provider's default order.
                cursor = cr.query(uri, null, "userSysID=?" + " AND " + "objectId=?" + " AND " + "draftType=?", new String[]{String.valueOf(userSysId), objectId, String.valueOf(draftType)}, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 草稿列表
     *
     * @param ownerID
     * @param draftType
     * @return
     */
    public List<DraftContentModel> queryBy(String ownerID, int draftType, String objectId) {
        // Stays null when the query yields no rows, so callers get null rather than an empty list.
        List<DraftContentModel> list = null;
        Cursor cursor = null;
        try {
            cursor = queryByWithCursor(ownerID, draftType, objectId);
            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<DraftContentModel>();
                while (!cursor.isAfterLast()) {
                    DraftContentModel imsessionmodel = parseCursorToDraftContentModel(cursor);
                    list.add(imsessionmodel);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            // The cursor is closed in finally even if parsing throws. In that case the rows
            // already added are still returned.
            DatabaseHelper.closeCursor(cursor);
        }
        return list;
    }

    /**
     * 配置ContentValues,作insert使用
     *
     * @param userSysId
     * @return
     */
    private ContentValues setValues(String userSysId, DraftContentModel draftContentModel) {
        // The keys here are the same column names that parseCursorToDraftContentModel reads back.
        // userSysID comes from the parameter, not from the model.
        ContentValues cv = new ContentValues();
        cv.put("userSysID", userSysId);
        cv.put("draftType", draftContentModel.getDraftType());
        cv.put("msgId", draftContentModel.getMsgId());
        cv.put("objectId", draftContentModel.getObjectId());
        cv.put("msgType", draftContentModel.getMsgType());
        cv.put("msgContent", draftContentModel.getMsgContent());
        cv.put("attachContent", draftContentModel.getAttachContent());
        return cv;
    }

    /**
     * 转换成DraftContentModel
     *
     * @param cursor
     * @return
     */
    private DraftContentModel parseCursorToDraftContentModel(Cursor cursor) {
        // userSysID is not copied into the model, and attachContent is read as a blob to match
        // what setValues stores.
        DraftContentModel dContentModel = new DraftContentModel();
        dContentModel.setDraftType(cursor.getInt(cursor.getColumnIndex("draftType")));
        dContentModel.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
        dContentModel.setObjectId(cursor.getString(cursor.getColumnIndex("objectId")));
        dContentModel.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
        dContentModel.setMsgContent(cursor.getString(cursor.getColumnIndex("msgContent")));
        dContentModel.setAttachContent(cursor.getBlob(cursor.getColumnIndex("attachContent")));

        return dContentModel;
    }

}
