/*
 * Deletes the full-size and small media files for every row of a cursor supplied by the caller, on
 * a separate thread, then closes that cursor.
 */
package com.evberia.woyou.logic.adapter;

import android.database.Cursor;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.utils.FileUtil;

class DeleteMediaFileThread extends Thread {
    /**
     * Ownership passes to this thread, which closes the cursor, so the caller must not use or
     * close it after start().
     */
    private Cursor mediaCursor;

    public DeleteMediaFileThread(Cursor cursor) {
        this.mediaCursor = cursor;
    }

    public void run() {
        // The loop starts from the cursor's current position and does not call moveToFirst. The
        // caller must therefore have moved it onto a valid row before the thread starts.
        while (!mediaCursor.isAfterLast()) {
            String tempFilepath = mediaCursor.getString(mediaCursor.getColumnIndex("mediaFilePath"));
            String tempFileSmallpath = mediaCursor.getString(mediaCursor.getColumnIndex("mediaSmallFilePath"));

            FileUtil.deleteFile(tempFilepath);
            FileUtil.deleteFile(tempFileSmallpath);
            mediaCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(mediaCursor);
    }
}
