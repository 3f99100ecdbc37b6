/*
 * Reads and clears login values kept in one private preferences file named by
 * USERINFOSHAREPERFERENCE. Each method opens that file through the given Context, and each getter
 * reads one key, returning a default when the key is absent. Other than clearPreferences, which
 * removes every key, the methods here only read.
 */
package com.evberia.woyou.framework.database.upgrade.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {


    /**
     * Public so other code can open the same file by name; renaming it leaves data stored under
     * the old name unreachable.
     */
    public static final String USERINFOSHAREPERFERENCE = "userInfoShare";

    /**
     * These keys name the stored entries, so changing one leaves values saved under the old key
     * unreadable.
     */
    private static final String USERINFOACCOUNT = "userInfoAccount";
    private static final String LOGINACCOUNT = "loginAccount";
    private static final String USERINFOPASSWORD = "userInfoPassword";
    private static final String SHOULDREMEMBERPASSWORD = "shouldrememberPassword";
    private static final String SHOULDAUTOLOGIN = "SHOULDAUTOLOGIN";


    /**
     * 判断sharedPrefercnce是否存在
     */
    public static boolean isExist(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);
        return sp != null;
    }

    /**
     * 获取用户的账号
     */
    public static String getUserAccount(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);

        // Returns null when no account has been stored, so callers must handle null.
        return sp.getString(USERINFOACCOUNT, null);
    }

    public static String getLoginAccount(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);

        // Reads a key separate from USERINFOACCOUNT, so the two account values can differ.
        return sp.getString(LOGINACCOUNT, null);
    }


    /**
     * 获取用户的密码
     */
    public static String getUserPassWord(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);
        return sp.getString(USERINFOPASSWORD, null);
    }

    /**
     * 获取用户是否选择记住密码
     */
    public static boolean getShouldRememberPassword(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);
        // Defaults to true, so a file with no stored value reports remember-password as on.
        return sp.getBoolean(SHOULDREMEMBERPASSWORD, true);
    }


    /**
     * 获取是否自动登录
     */
    public static boolean getAutoLogin(Context pContext) {
        SharedPreferences sp = pContext.getSharedPreferences(
                USERINFOSHAREPERFERENCE, Context.MODE_PRIVATE);
        // Defaults to false, so auto-login stays off until the key is stored as true.
        return sp.getBoolean(SHOULDAUTOLOGIN, false);
    }


    /**
     * 清空保存数据
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sp = context
                .getSharedPreferences(USERINFOSHAREPERFERENCE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        // commit writes on the calling thread before returning; afterwards each getter returns its
        // default, for example true from getShouldRememberPassword.
        editor.commit();
    }


}
