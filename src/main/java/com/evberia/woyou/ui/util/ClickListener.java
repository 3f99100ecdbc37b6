/*
 * Builds reusable OnClickListener instances for chat screens. One finishes an activity. Three act
 * from a popup: recording a video, taking a picture, or picking a picture from the gallery, each
 * started with a request code from RequestCode. Each listener captures the activity and popup it
 * was built with.
 */
package com.evberia.woyou.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evberia.woyou.ui.basic.VideoRecordActivity;
import com.evberia.woyou.ui.im.EditMediaActivity;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.lorremex.R;

/**
 * 公用OnClickListener
 *
 */
public class ClickListener {
    /**
     * 返回事件
     * @param context class类
     */
    public static OnClickListener clickBackToFinish(final Activity context) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the captured activity whichever view was clicked.
                context.finish();
            }
        };
    }

    /** 发送视频 */
    public static OnClickListener clickPopupVideo(final Activity context,
            final PopupWindow popupWindow) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video recording starts only when no call is active. Otherwise a toast is shown
                // and the popup is left open.
                if (CallModeManager.isCallNoneMode()) {
                    Intent intent = new Intent(context,
                            VideoRecordActivity.class);
                    // The request code must match what the calling activity checks in
                    // onActivityResult.
                    context.startActivityForResult(intent, RequestCode.TAKE_VIDEO);
                    // The popup is closed only after the recorder activity has been requested.
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(context, R.string.voip_busy_unvideo,
                            Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    /** 发送照相 */
    public static OnClickListener clickPopupCamera(final Activity context,
            final PopupWindow popupWindow, final String woyouId,
            final String content) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes TAKE_PICTURE for capture and ATTACH_IMAGE for picking from the
                // gallery keep the two results apart in onActivityResult; the action strings
                // select which flow runs.
                EditMediaActivity.sendPictureMessage(context,
                        "com.evberia.woyou.WoDroid.IMAGE_CAPTURE", woyouId,
                        RequestCode.TAKE_PICTURE, content);
                // Unlike the video action, the popup is dismissed every time, with no call-mode
                // check.
                popupWindow.dismiss();
            }
        };
    }

    /** 选择照片 */
    public static OnClickListener clickPopupPic(final Activity context,
            final PopupWindow popupWindow, final String woyouId,
            final String content) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same shape as the camera listener: only the action string and the request code
                // differ.
                EditMediaActivity.sendPictureMessage(context,
                        "com.evberia.woyou.WoDroid.IMAGE_GET", woyouId,
                        RequestCode.ATTACH_IMAGE, content);
                popupWindow.dismiss();
            }
        };
    }
}
