package com.evberia.woyou.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 界面相关的工具类
 */
public class UIUtil {

    /**
     * dip转换为像素，四舍五入
     */
    public static int dip2px(Context context, float dipValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dip at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * 只显示提示内容的对话框，不响应搜索键（搜索键会关掉不可取消的对话框）。
     * 调用者自己添加按钮并显示。
     */
    public static AlertDialog getNoResponseAlertDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes only the search key. Back and all other keys pass
                // through to the dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        return dialog;
    }
}
