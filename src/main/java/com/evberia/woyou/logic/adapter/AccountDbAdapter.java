/*
 * Maps account records between AccountModel objects and the account table, which is reached
 * through the ContentResolver at URIField.ACCOUNT_URI. Writes build ContentValues either with
 * setValues or from a map, and reads turn cursor rows back into models with parseCursorToAccount.
 * The public query and write methods catch every exception, log it through DatabaseHelper, and
 * report failure as -1 or null instead of throwing. The ...WithCursor variants return the open
 * cursor, so closing it becomes the caller's job. One shared instance holds the resolver taken
 * from the Context given on the first getInstance call.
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
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户类的数据库访问类，用于与sqlite数据库交互
 * 
 */
public class AccountDbAdapter {
    private static final String TAG = "AccountDbAdapter";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AccountDbAdapter instance;

    /**
     * Taken once in the constructor, so every call goes through the resolver of the Context first
     * passed to getInstance.
     */
    private ContentResolver cr;

    private AccountDbAdapter(Context context) {
        this.cr = context.getContentResolver();
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; the Context of any
     * later call is ignored.
     */
    public synchronized static AccountDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDbAdapter(context);
        }
        return instance;
    }

    /**
     * 插入单个用户
     * 
     * @param account 被插入的用户类
     * @return 新建的记录id(若返回-1表示插入失败,异常或data null)
     */
    public long insertAccount(AccountModel account) {
        // Stays -1 when the account is null, when the resolver returns no Uri, or when an
        // exception is caught.
        long result = -1;
        try {
            if (account != null) {
                Uri uri = URIField.ACCOUNT_URI;
                // Every model field is written, so a field left null in the model is stored as a
                // null column value.
                ContentValues cv = setValues(account);
                Uri insertUri = cr.insert(uri, cv);
                if (insertUri != null) {
                    // parseId reads the last path segment of the returned Uri as a long; if that
                    // segment is not a number the exception is caught below and -1 is returned.
                    result = ContentUris.parseId(insertUri);
                    Log.debug(TAG, "insertAccount, result = " + result);
                }
            } else {
                Log.warn(TAG, "insertAccount fail, account is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 根据登录账号删除记录
     * 
     * @param loginAccount 登录账号
     * @return 删除的记录数(返回-1表示删除失败,异常或data null)
     */
    public int deleteByLoginAccount(String loginAccount) {
        int result = -1;
        try {
            // Both null and empty accounts are rejected before any query, so the result stays -1
            // and no row is touched.
            if (!StringUtil.isNullOrEmpty(loginAccount)) {
                Uri uri = URIField.ACCOUNT_URI;
                String where = "loginAccount=?";
                String[] whereArgs = {loginAccount};
                // The resolver returns the number of rows removed, so 0 means no row had this
                // login account and -1 means the call was not made or failed.
                result = cr.delete(uri, where, whereArgs);
                Log.debug(TAG, "deleteByLoginAccount, result = " + result);
            } else {
                Log.warn(TAG, "deleteByLoginAccount fail, loginAccount is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 根据登录账号更新用户信息
     * 
     * @param loginAccount 登录账号
     * @param account 包含字段与更新内容的用户实例类
     * @return 更新的记录数(返回-1表示更新失败或异常)
     */
    public int updateByLoginAccount(String loginAccount, AccountModel account) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(loginAccount) && account != null) {
                Uri uri = URIField.ACCOUNT_URI;
                String where = "loginAccount=?";
                String[] whereArgs = {loginAccount};
                // Starts from the full model, so null fields in the model overwrite the matching
                // columns with null.
                ContentValues cv = setValues(account);
                // The two identity columns are removed so that an update can never change which
                // user a row belongs to.
                cv.remove("userSysId");
                cv.remove("userId");
                result = cr.update(uri, cv, where, whereArgs);
                Log.debug(TAG, "updateAccount, result = " + result);
            } else {
                Log.warn(TAG, "updateAccount fail, loginAccount or params is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }
    
    /**
     * 根据用户标识更新用户信息
     * 
     * @param userId 用户标识
     * @param account 包含字段与更新内容的用户实例类
     * @return 更新的记录数(返回-1表示更新失败或异常)
     */
    public int updateByUserId(String userId, AccountModel account) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userId) && account != null) {
                Uri uri = URIField.ACCOUNT_URI;
                // Same as updateByLoginAccount with a model, except that rows are matched on
                // userId.
                String where = "userId=?";
                String[] whereArgs = {userId};
                ContentValues cv = setValues(account);
                cv.remove("userSysId");
                cv.remove("userId");
                result = cr.update(uri, cv, where, whereArgs);
                Log.debug(TAG, "updateAccount, result = " + result);
            } else {
                Log.warn(TAG, "updateAccount fail, loginAccount or params is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }
    
    /**
     * 根据登录账号更新用户信息
     * 
     * @param loginAccount 登录账号
     * @param params 包含字段与更新内容的map
     * @return 更新的记录数(返回-1表示更新失败或异常)
     */
    public int updateByLoginAccount(String loginAccount, Map<String, Object> params) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(loginAccount) && params != null && params.size() > 0) {
                Uri uri = URIField.ACCOUNT_URI;
                String whereStr = "loginAccount=?";
                String[] whereArgs = {loginAccount};
                // Only the keys present in the map are written; unlike the model overloads, no
                // column is removed before the update.
                ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
                result = cr.update(uri, cv, whereStr, whereArgs);
                Log.debug(TAG, "updateAccount, result = " + result);
            } else {
                Log.warn(TAG, "updateAccount fail, loginAccount or params is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }
    
    /**
     * 根据用户标识更新用户信息
     * 
     * @param userId 用户标识
     * @param params 包含字段与更新内容的map
     * @return 更新的记录数(返回-1表示更新失败或异常)
     */
    public int updateByUserId(String userId, Map<String, Object> params) {
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userId) && params != null && params.size() > 0) {
                Uri uri = URIField.ACCOUNT_URI;
                String whereStr = "userId=?";
                String[] whereArgs = {userId};
                ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
                result = cr.update(uri, cv, whereStr, whereArgs);
                Log.debug(TAG, "updateByUserId, result = " + result);
            } else {
                Log.warn(TAG, "updateAccount fail, loginAccount or params is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 根据登录账号查询用户信息
     * 
     * @param loginAccount 登录账号
     * @return 结果用户实例类(异常result = null)
     */
    public AccountModel queryByLoginAccount(String loginAccount) {
        AccountModel account = null;
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(loginAccount)) {
                Uri uri = URIField.ACCOUNT_URI;
                String whereStr = "loginAccount=?";
                String[] whereArgs = {loginAccount};
                // A null projection asks for all columns, which parseCursorToAccount needs because
                // it reads columns by name.
                cursor = cr.query(uri, null, whereStr, whereArgs, null);
                // Only the first matching row is read; if several rows share the login account,
                // the others are ignored.
                if (cursor != null && cursor.moveToFirst()) {
                    account = parseCursorToAccount(cursor);
                }
            } else {
                Log.warn(TAG, "queryByLoginAccount fail, loginAccount is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return account;
    }

    /**
     * 根据登录账号查询用户信息
     * 
     * @param loginAccount 登录账号
     * @return 游标(异常result = null)
     */
    public Cursor queryByLoginAccountWithCursor(String loginAccount) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(loginAccount)) {
                Uri uri = URIField.ACCOUNT_URI;
                String whereStr = "loginAccount=?";
                String[] whereArgs = {loginAccount};
                // The cursor is not closed here; the caller must close it, and it is null for an
                // empty id or on failure.
                cursor = cr.query(uri, null, whereStr, whereArgs, null);
            } else {
                Log.warn(TAG, "queryCursorByLoginAccount fail, loginAccount is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return cursor;
    }

    /**
     * 根据用户Id查询用户信息
     * 
     * @param userId 用户Id
     * @return 结果用户实例类(异常result = null)
     */
    public AccountModel queryByUserId(String userId) {
        AccountModel account = null;
        Cursor cursor = null;
        try {
            // Empty or null ids are handled by the cursor method, which returns null, so the
            // result is then null as well.
            cursor = queryByUserIdWithCursor(userId);
            if (cursor != null && cursor.moveToFirst()) {
                account = parseCursorToAccount(cursor);
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return account;
    }

    /**
     * 根据用户Id查询用户信息
     * 
     * @param userId 用户Id
     * @return 游标(异常result = null)
     */
    public Cursor queryByUserIdWithCursor(String userId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userId)) {
                Uri uri = URIField.ACCOUNT_URI;
                String whereStr = "userId=?";
                String[] whereArgs = {userId};
                cursor = cr.query(uri, null, whereStr, whereArgs, null);
            } else {
                Log.warn(TAG, "queryByUserIdWithCursor fail, loginAccount is null...");
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return cursor;
    }

    /**
     * 查询全部用户信息
     * 
     * @return 用户实例类集合(异常result = null)
     */
    public List<AccountModel> queryAllAccounts() {
        // Null rather than an empty list when the table has no rows, so callers must check for
        // null before iterating.
        List<AccountModel> accountlist = null;
        Cursor cursor = null;
        try {
            Uri uri = URIField.ACCOUNT_URI;
            String sortOrder = "loginAccount";// 按登陆账号排序
            cursor = cr.query(uri, null, null, null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                accountlist = new ArrayList<AccountModel>();
                // Each row becomes one model in cursor order; for example three stored accounts
                // give a list of three sorted by loginAccount.
                while (!cursor.isAfterLast()) {
                    AccountModel account = parseCursorToAccount(cursor);
                    accountlist.add(account);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return accountlist;
    }

    /**
     * 查询全部用户信息
     * 
     * @return 游标(异常result = null)
     */
    public Cursor queryAllAccountsWithCursor() {
        // Unlike queryAllAccounts, an empty table yields a cursor with no rows rather than null,
        // and the caller must close it.
        Cursor result = null;
        try {
            Uri uri = URIField.ACCOUNT_URI;
            String sortOrder = "loginAccount"; // 按登陆账号排序
            result = cr.query(uri, null, null, null, sortOrder);
        } catch (Exception ex) {
            DatabaseHelper.printException(ex);
        }
        return result;
    }

    /**
     * 解析数据库查询游标，获得用户实例类对象
     * 
     * @param cursor 查询的游标
     * @return 用户实例类
     */
    private AccountModel parseCursorToAccount(Cursor cursor) {
        // The cursor must already be on a valid row; the method reads that row only and does not
        // move the cursor.
        AccountModel account = new AccountModel();

        account.setLoginAccount(cursor.getString(cursor
                .getColumnIndex("loginAccount")));
        account.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
        account.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        // autoLogin and lastStatus are read as integers, while every other column is read as text.
        account.setAutoLogin(cursor.getInt(cursor.getColumnIndex("autoLogin")));
        account.setLastStatus(cursor.getInt(cursor.getColumnIndex("lastStatus")));
        account.setUserSysId(cursor.getString(cursor.getColumnIndex("userSysId")));
        account.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        account
                .setUserStatus(cursor.getString(cursor.getColumnIndex("userStatus")));
        account.setBindMobile(cursor.getString(cursor.getColumnIndex("bindMobile")));
        account.setBindEmail(cursor.getString(cursor.getColumnIndex("bindEmail")));

        return account;
    }

    /**
     * 将数据bean转换成ContentValues
     * 
     * @param account 用户实例类
     * @return 对应的ContentValues
     */
    public ContentValues setValues(AccountModel account) {
        // Used by both insertAccount and the model update overloads; the keys here must match the
        // column names read back in parseCursorToAccount.
        ContentValues cv = new ContentValues();
        cv.put("loginAccount", account.getLoginAccount());
        cv.put("timestamp", account.getTimestamp());
        cv.put("password", account.getPassword());
        cv.put("autoLogin", account.getAutoLogin());
        cv.put("lastStatus", account.getLastStatus());
        cv.put("userSysId", account.getUserSysId());
        cv.put("userId", account.getUserId());
        cv.put("userStatus", account.getUserStatus());
        cv.put("bindMobile", account.getBindMobile());
        cv.put("bindEmail", account.getBindEmail());
        return cv;
    }
}
