/*
 * Shows short toasts on the application context from either a string resource id or literal text,
 * logging each request first.
 */
package com.evberia.woyou.utils.toast;

import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;

public class ToastManager {

    static String TAG = "ToastManager";

    /**
     * 显示一个短时间的Toast
     * @param obj 字符串资源ID(Integer)或字符串(String)
     */
    public static void showToast(Object obj) {

        Log.info(TAG, "toast_showToast_obj:" + obj);

        // Null or empty text is logged but not shown, and any type other than Integer or String
        // falls through silently.
        if(obj==null || "".equals(obj)) return ;

        if (obj instanceof Integer) {
            Toast.makeText(WoYouApp.getContext(), (Integer)obj, Toast.LENGTH_SHORT).show();
        } else if (obj instanceof String) {
            Toast.makeText(WoYouApp.getContext(), obj.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
