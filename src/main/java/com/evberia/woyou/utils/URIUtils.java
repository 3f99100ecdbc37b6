package com.evberia.woyou.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evberia.woyou.WoYouApp;

/**
 * Uri 转文件路径
 */
public class URIUtils {
	private static final String TAG = "URIUtils";

	/**
	 * file: 地址取其路径；content: 地址（如图库返回的图片）从媒体库查出文件路径；查不到时返回 null
	 */
	public String getPathFromUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		// A URI without a scheme is treated as a plain file path.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = WoYouApp.getContext().getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A provider without the DATA column throws here. The catch turns that into null,
				// and the finally block still closes the cursor.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			Log.error(TAG, "getPathFromUri: " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
