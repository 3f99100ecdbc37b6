/*
 * Stores and reads the contact sections (groups) of one user, and every read and write is scoped
 * by the userSysId of that user. Single-row inserts and updates go straight through the
 * ContentResolver, while the list methods collect ContentProviderOperations and run them through
 * one applyBatch call. Deleting a section first moves its contacts into the default section
 * through ContactInfoDbAdapter and then removes the section row. Reads use
 * CONTACTSECTION_QUERY_URI and writes use CONTACTSECTION_URI, and rows become ContactGroup objects
 * through parseCursorToContactSection. Failures are mostly reported as -1 or null, with the cursor
 * methods leaving the cursor for the caller to close.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人分组的数据库访问类
 * 
 */
public class ContactSectionDbAdapter {

    private static final String TAG = "ContactSectionDbAdapter";
    /**
     * Created lazily by getInstance; its resolver and context come from the first Context passed
     * in.
     */
    private static ContactSectionDbAdapter instance;
    /**
     * Kept so that deleteByContactSectionId can reach the ContactInfoDbAdapter singleton with the
     * same Context.
     */
    private Context context;
    private ContentResolver cr;
    //默认分组id
    public final static String DEFAULT_CONTACTSECTION_ID = "0";

    private ContactSectionDbAdapter(Context context) {
        this.context = context;
        this.cr = context.getContentResolver();
    }

    public synchronized static ContactSectionDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new ContactSectionDbAdapter(context);
        }
        return instance;
    }

    /**
     * 插入单个联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param cs 联系人分组实例类
     * @return ------------------------------------------- >-1：表示插入成功，返回新分组插入ID
     *         -1：表示插入失败或异常
     */
    public long insertContactSection(String userSysId, ContactSectionModel cs) {
        long result = -1;
        try {
            // A section needs a non-empty name here, while the batch insert below writes whatever
            // name each model carries.
            if (!StringUtil.isNullOrEmpty(userSysId) && cs != null
                    && !StringUtil.isNullOrEmpty(cs.getName())) {
                Uri uri = URIField.CONTACTSECTION_URI;
                ContentValues cv = new ContentValues();
                // 联系人分组标识
                cv.put("contactSectionId", cs.getContactSectionId());
                // 用户系统标识
                cv.put("userSysId", userSysId);
                // 分组名称
                cv.put("name", cs.getName());
                // 备注
                cv.put("notes", cs.getNotes());
                // contactSectionId comes from the model and is not generated here; the returned
                // Uri carries the provider's row id, which is what this method returns.
                Uri insertUri = cr.insert(uri, cv);
                if (insertUri != null) {
                    result = ContentUris.parseId(insertUri);
                    Log.debug(TAG, "insertContactSection, result = " + result);
                }
            } else {
                Log.warn(TAG, "insertContactSection fail, cs is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 插入多个联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param csLst 待保存的分组信息
     * @return 批处理结果个数(-1表示失败)
     */
    public long insert(String userSysId, List<ContactSectionModel> csLst) {
        long result = -1;
        // A null or empty list skips the batch entirely, so the result stays -1 and nothing is
        // written.
        if (!StringUtil.isNullOrEmpty(userSysId)
                && (csLst != null && csLst.size() > 0)) {
            Log.info(TAG, "insert:批处理分组");
            ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
            Uri uri = URIField.CONTACTSECTION_URI;
            ContentProviderResult[] cpResult = null;
            // Every model becomes one insert operation, with no check on its id or name, and all
            // of them share the userSysId argument.
            for (ContactSectionModel cs : csLst) {
                ContentProviderOperation.Builder mBuilder = ContentProviderOperation.newInsert(uri);
                mBuilder.withValue("contactSectionId",
                        cs.getContactSectionId());
                mBuilder.withValue("userSysId",
                        userSysId);
                mBuilder.withValue("name",
                        cs.getName());
                mBuilder.withValue("notes",
                        cs.getNotes());
                ContentProviderOperation operation = mBuilder.build();
                cpoLst.add(operation);
            }
            try {
                // All operations are sent in one applyBatch call on the provider authority named
                // here, so this string must match the authority that serves CONTACTSECTION_URI.
                cpResult = cr.applyBatch("com.evberia.woyou.database", cpoLst);
                // The result counts operations, not rows; for example a list of three models gives
                // three results, so the method returns 3.
                result = cpResult != null ? (long) cpResult.length : -1;
            } catch (RemoteException e) {
                Log.error(TAG, "insert:批处理分组_error:" + e.getMessage());
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.error(TAG, "insert:批处理分组_error:" + e.getMessage());
                e.printStackTrace();
            }
        }
        Log.info(TAG, "insert:批处理分组_result:" + result);
        return result;
    }

    /**
     * 修改多个分组信息
     * 
     * @param userSysId 用户系统标识
     * @param csLst 待保存的分组信息
     * @return 批处理结果个数(-1表示失败)
     */
    public long update(String userSysId, List<ContactSectionModel> csLst) {
        long result = -1;
        if (!StringUtil.isNullOrEmpty(userSysId)
                && (csLst != null && csLst.size() > 0)) {
            Log.info(TAG, "update:批处理分组");
            ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
            Uri uri = URIField.CONTACTSECTION_URI;
            ContentProviderResult[] cpResult = null;
            for (ContactSectionModel cs : csLst) {
                // Models without a section id are skipped; for example three models with one empty
                // id give two update operations, and the method returns 2 however many rows
                // changed.
                if (!StringUtil.isNullOrEmpty(cs.getContactSectionId())) {
                    ContentProviderOperation.Builder mBuilder = ContentProviderOperation.newUpdate(uri);
                    mBuilder.withValue("name",
                            cs.getName());
                    mBuilder.withValue("notes",
                            cs.getNotes());
                    // The user id is part of the selection, so an update can only touch sections
                    // owned by that user even if the section id is shared.
                    mBuilder.withSelection(
                            "contactSectionId=? AND userSysId=?",
                            new String[] { cs.getContactSectionId(), userSysId });
                    ContentProviderOperation operation = mBuilder.build();
                    cpoLst.add(operation);
                }
            }
            try {
                cpResult = cr.applyBatch("com.evberia.woyou.database", cpoLst);
                result = cpResult != null ? (long) cpResult.length : -1;
            } catch (RemoteException e) {
                Log.error(TAG, "update:批处理分组_error:" + e.getMessage());
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.error(TAG, "update:批处理分组_error:" + e.getMessage());
                e.printStackTrace();
            }
        }
        Log.info(TAG, "update:批处理分组_result:" + result);
        return result;
    }
    
    /**
     * 根据联系人分组标识删除指定联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param contactSectionId 联系人分组标识
     * @return ------------------------------------------- >-1：表示返回删除的记录个数
     *         -1：表示删除失败
     */
    public int deleteByContactSectionId(String userSysId, String contactSectionId) {
        int result = -1;
        try {
            // Both ids are required; if either is empty, no contact is moved and no row is
            // deleted.
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(contactSectionId)) {
                //根据分组Id查询分组中的联系人信息
                List<ContactInfoModel> list = ContactInfoDbAdapter.getInstance(context)
                        .queryByContactSectionId(userSysId, contactSectionId);
                if (list != null && list.size() > 0) {
                    // Each contact is updated by its own call, so a section with five contacts
                    // makes five separate updates before the delete.
                    for (int i = 0; i < list.size(); i++) {
                        //根据联系人系统标识更新分组标识为默认分组 
                        String friendSysId = list.get(i).getFriendSysId();
                        Map<String, Object> params = new HashMap<String, Object>();
                        // A fresh map per contact carries only the section column, so no other
                        // contact field is changed.
                        params.put("contactSectionId", ContactSectionDbAdapter.DEFAULT_CONTACTSECTION_ID);
                        ContactInfoDbAdapter.getInstance(context)
                                .updateByFriendSysId(userSysId, friendSysId, params);
                    }
                }
                Uri uri = URIField.CONTACTSECTION_URI;
                String where = "contactSectionId=? AND userSysId=?";
                String[] whereArgs = { contactSectionId, userSysId };
                // The contact updates and this delete are separate resolver calls, not one batch,
                // so if this step fails the contacts stay in the default section.
                result = cr.delete(uri, where, whereArgs);
                Log.debug(TAG,
                        "deleteByContactSectionId, result = " + result);
            } else {
                Log.warn(TAG,
                        "deleteByContactSectionId fail, contactSectionId is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 根据联系人分组标识更新联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param contactSectionId 联系人分组标识
     * @param cs 联系人分组实例类
     * @return -------------------------------------------- >-1：表示返回更新的记录个数
     *         -1：表示更新权限不足......失败..异常
     */
    public int updateByContactSectionId(String userSysId,String contactSectionId, ContactSectionModel cs) {
        int result = -1;
        // This method has no try block, so any exception thrown by the resolver is not caught here
        // and reaches the caller.
        if (!StringUtil.isNullOrEmpty(userSysId)
                && !StringUtil.isNullOrEmpty(contactSectionId)
                && cs != null) {
            Uri uri = URIField.CONTACTSECTION_URI;
            ContentValues cv = new ContentValues();
            // 分组名称
            cv.put("name", cs.getName());
            // 备注
            cv.put("notes", cs.getNotes());
            String where = "contactSectionId=? AND userSysId=?";
            String[] whereArgs = { contactSectionId,userSysId };
            // Only the name and notes are written; the section id and owner are used for the
            // selection and never changed.
            result = cr.update(uri, cv, where, whereArgs);
            Log.debug(TAG, "updateContactSection, result = " + result);
        } else {
            Log.warn(TAG,
                    "updateContactSection fail, contactSectionId or cs is null...");
        }
        return result;
    }
    
    /**
     * 根据联系人分组标识更新联系人分组参数
     * 
     * @param userSysId 用户系统标识
     * @param contactSectionId 联系人分组标识
     * @param params 待更新的联系人分组参数
     * @return -------------------------------------------------- >-1：表示返回更新的记录个数
     *         -1：表示更新失败或异常
     */
    public int updateContactSection(String userSysId,String contactSectionId, Map<String, Object> params) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(contactSectionId)
                    && params != null && params.size() > 0) {
                Uri uri = URIField.CONTACTSECTION_URI;
                String whereStr = "contactSectionId=? AND userSysId=?";
                String[] whereArgs = {contactSectionId,userSysId };
                // The map is written as given, so any key, including contactSectionId, can be
                // changed by this call.
                ContentValues cv = AdapterUtil
                        .getContentValuesFromMap(params);
                result = cr.update(uri, cv, whereStr, whereArgs);
                Log.debug(TAG, "updateContactSection, result = " + result);
            } else {
                Log.warn(TAG,
                        "updateContactSection fail, contactSectionId or params is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 根据联系人分组标识查询联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param contactSectionId 联系人分组标识
     * @return 当前联系人分组实例类(null表示查询失败或异常)
     */
    public ContactGroup queryByContactSectionId(String userSysId, String contactSectionId) {
        ContactGroup contactSection = null;
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(contactSectionId)) {
                // Reads go through the query Uri, while inserts, updates and deletes in this class
                // use CONTACTSECTION_URI.
                Uri uri = URIField.CONTACTSECTION_QUERY_URI;
                String whereStr = "contactSectionId=? AND userSysId=?";
                String[] whereArgs = {contactSectionId, userSysId };
                cursor = cr.query(uri, null, whereStr, whereArgs, null);
                // Only the first matching row is turned into a ContactGroup; an empty result
                // leaves the return value null.
                if (cursor != null && cursor.moveToFirst()) {
                    contactSection = parseCursorToContactSection(cursor);
                }
            } else {
                Log.warn(TAG,
                        "queryByContactSectionId fail, contactSectionId is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return contactSection;
    }

    /**
     * 根据联系人分组标识查询联系人分组
     * 
     * @param userSysId 用户系统标识
     * @param contactSectionId 联系人分组标识
     * @return 游标(null表示查询失败或异常)
     */
    public Cursor queryByContactSectionIdWithCursor(String userSysId, String contactSectionId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(contactSectionId)) {
                Uri uri = URIField.CONTACTSECTION_QUERY_URI;
                String whereStr = "contactSectionId=? AND userSysId=?";
                String[] whereArgs = {contactSectionId, userSysId };
                // The cursor is returned still open and positioned before the first row; the
                // caller must close it.
                cursor = cr.query(uri, null, whereStr, whereArgs, null);
            } else {
                Log.warn(TAG,
                        "queryByContactSectionId fail, contactSectionId is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return cursor;
    }

    /**
     * 根据系统用户标识查询当前用户的所有联系人分组
     * 
     * @param userSysId 用户系统标识
     * @return 当前用户的所有联系人分组(null表示查询失败或异常)
     */
    public List<ContactGroup> queryAllContactGroup(String userSysId) {
        List<ContactGroup> contactList = null;
        Cursor cursor = null;
        try {
            // An empty user id makes the cursor method return null, so this method returns null
            // too.
            cursor = queryAllContactSectionWithCursor(userSysId);
            if (cursor != null && cursor.moveToFirst()) {
                // Null rather than an empty list when the user has no sections, so callers must
                // check for null.
                contactList = new ArrayList<ContactGroup>();
                while (!cursor.isAfterLast()) {
                    ContactGroup cl = parseCursorToContactSection(cursor);
                    contactList.add(cl);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return contactList;
    }

    /**
     * 查询当前用户的所有联系人分组
     * 
     * @param userSysId 用户系统标识
     * @return 游标(null表示查询失败或异常)
     */
    public Cursor queryAllContactSectionWithCursor(String userSysId) {
        Cursor cursor = null;
        try {
            // An empty user id returns null without a warning, unlike the other query methods.
            if (!StringUtil.isNullOrEmpty(userSysId)) {
                Uri uri = URIField.CONTACTSECTION_QUERY_URI;
                String whereStr = "userSysId=?";
                String whereArgs[] = { userSysId };
                // Sections come back sorted by name, which also sets the order of the list built
                // by queryAllContactGroup.
                String orderBy = "name";
                cursor = cr.query(uri, null, whereStr, whereArgs, orderBy);
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return cursor;
    }

    /**
     * 解析数据库查询游标，获得联系人分组实例类对象
     * 
     * @param cursor 查询的游标
     * @return 联系人分组实例类
     */
    private ContactGroup parseCursorToContactSection(Cursor cursor) {
        // Only the id, name and notes columns are read, so the owner and any other columns are
        // left unset on the returned ContactGroup.
        ContactGroup cs = new ContactGroup();
        // 联系人分组标识
        cs.setContactSectionId(cursor
                .getString(cursor
                        .getColumnIndex("contactSectionId")));
        // 分组名称
        cs.setName(cursor.getString(cursor
                .getColumnIndex("name")));
        // 备注
        cs.setNotes(cursor
                .getString(cursor
                        .getColumnIndex("notes")));
        return cs;
    }
}
