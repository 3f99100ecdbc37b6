/*
 * Runs on its own thread to remove media stored under the message id "-1". It queries those rows
 * through the MediaIndexAdapter and deletes each row's full-size and small file. It then removes
 * the rows themselves, deletes a temporary send image if external storage is mounted, and logs how
 * long the cleanup took.
 */
package com.evberia.woyou.logic.adapter;

import android.database.Cursor;
import android.os.Environment;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;

import java.io.File;

class DeleteMediaAndFileThread extends Thread {
    private MediaIndexAdapter mediaAdapter;

    public DeleteMediaAndFileThread(MediaIndexAdapter mediaAdapter) {
        this.mediaAdapter = mediaAdapter;
    }

    public void run() {
        // Only rows whose message id is the string "-1" are selected; this cursor is owned by the
        // thread and is closed at the end of run().
        Cursor mediaCursor = mediaAdapter.queryByMsgIdWithCursor("-1");
        // An empty cursor skips the whole cleanup, including the temporary image deletion below.
        // In that case only the cursor close at the end runs.
        if (mediaCursor != null && mediaCursor.getCount() > 0 && mediaCursor.moveToFirst()) {
            long startTime = System.currentTimeMillis();
            Log.debug("ConversationDbAdapter", "开始清理多媒体： " + startTime);
            while (!mediaCursor.isAfterLast()) {
                String tempFilepath = mediaCursor.getString(mediaCursor.getColumnIndex("mediaFilePath"));
                String tempFileSmallpath = mediaCursor.getString(mediaCursor.getColumnIndex("mediaSmallFilePath"));

                // Each row has two paths, one for the full file and one for the small version, and
                // both are deleted before the cursor advances.
                FileUtil.deleteFile(tempFilepath);
                FileUtil.deleteFile(tempFileSmallpath);
                mediaCursor.moveToNext();
            }
            // Rows are deleted only after every file path has been read and deleted. Deleting them
            // first would leave no paths to read.
            mediaAdapter.deleteByMsgIdNoDelFile("-1");

            // The temporary image sits in the current user's image directory, so it is only looked
            // for when external storage reports MEDIA_MOUNTED.
            if (StringUtil.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
                File tempFile = new File(UriUtil.getLocalStorageDir(Config.getInstance().getUserAccount(), UriUtil.LocalDirType.IMAGE), "together_send_temp_img.jpg");
                FileUtil.deleteFile(tempFile);
            }

            long endTime = System.currentTimeMillis();
            Log.debug("ConversationDbAdapter", "清理多媒体共用时长： " + (endTime - startTime));
        }
        // Sits outside the if, so the cursor is handed to closeCursor even when it had no rows.
        DatabaseHelper.closeCursor(mediaCursor);
    }
}
