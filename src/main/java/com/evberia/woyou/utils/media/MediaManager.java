/*
 * Wraps MediaStore image lookups and inserts, plus launching a video player. query(Context,
 * Object) maps a file path to a row id, and query(Context, Uri) maps a content URI back to a file
 * path. insert decodes a file into a bitmap, stores a copy through
 * MediaStore.Images.Media.insertImage and returns that copy's URI string. The nested interfaces
 * hold the column names and base URIs used here and by CameraManager.
 */
package com.evberia.woyou.utils.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.file.FileManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * 媒体管理器工具包
 */
public class MediaManager {
	String TAG = MediaManager.class.getSimpleName();

	private static MediaManager instance;

	private MediaManager() {

	}

	public static MediaManager getInstance() {
		if (instance == null) {
			instance = new MediaManager();
		}
		return instance;
	}

	/**
	 * 通过媒体管理器，根据文件路径,返回媒体所在ID
	 *
	 * @param mContext活动上下文
	 * @param obj
	 *            文件路径
	 * @return _id媒体源文件ID
	 */
	public String query(Context mContext, Object obj) {
		// The result is "" when mContext or obj is null, null when no row matches or the cursor is
		// null, and otherwise a row id.
		String _id = "";
		Log.info(TAG, "media_query_mContext:" + mContext + ",obj:" + obj);
		if (mContext != null && obj != null) {
			String filePath = null;
			// Any type other than String or File leaves filePath null.
			if (obj instanceof String) {
				filePath = (String) obj;
			} else if (obj instanceof File) {
				filePath = obj.toString();
			}
			// Matches rows whose _data column equals the path exactly, character for character.
			Cursor mCursor = mContext.getContentResolver().query(
					IMediaUri.MEDIA_IMAGE_URI, null, IImageColumns.DATA + "=?",
					new String[] { filePath }, null);
			_id = null;
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					// When several rows match, the loop keeps the id of the last one.
					while (mCursor.moveToNext()) {
						_id = mCursor
								.getString(mCursor
										.getColumnIndexOrThrow(IImageColumns._ID));
					}
					mCursor.close();
				}
				mCursor = null;
			}
			Log.info(TAG, "media_query_return_id:" + _id);
		}
		return _id;
	}

	/**
	 * 根据媒体文件uri ，返回文件路径
	 *
	 * @param mContext活动上下文
	 * @param uri
	 *            媒体文件uri
	 * @return 返回媒体源文件路径
	 */
	public String query(Context mContext, Uri uri) {
		// The result is "" when mContext is null, null when the cursor has no row, and otherwise
		// the first row's _data path.
		String path = "";
		if (mContext != null && (!"".equals(uri))) {
			String[] projection = { IImageColumns.DATA };
			Cursor mCursor = mContext.getContentResolver().query(uri,
					projection, null, null, null);
			int columnIndex = mCursor
					.getColumnIndexOrThrow(IImageColumns.DATA);
			boolean hasRow = mCursor.moveToFirst();
			path = null;
			if (hasRow && columnIndex >= 0) {
				path = mCursor.getString(columnIndex);
				mCursor.close();
			}
		}
		return path;
	}

	/**
	 * 将图片文件插入系统媒体库
	 *
	 * @param mContext活动上下文
	 * @param obj
	 *            文件路径
	 * @return 媒体源数据URI
	 */
	public String insert(Context mContext, Object obj) {
		Log.info(TAG, "media_insert_mContext:" + mContext + ",obj:" + obj);
		// The result is "" when inputs are null or the file is missing, null after an exception,
		// and otherwise the string insertImage returned.
		String insertImageUri = "";
		if (mContext != null && obj != null) {
			String filePath = null;
			if (obj instanceof String) {
				filePath = (String) obj;
			} else if (obj instanceof File) {
				filePath = obj.toString();
			}
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				// The last path segment, e.g. "IMG_1.jpg" from "/sdcard/DCIM/IMG_1.jpg", becomes
				// both the title and the description of the new row.
				String fileName = substring(filePath);
				Bitmap bitmap = null;
				try {
					// Files under 5*1024*1024 = 5242880 bytes are decoded at full size. Larger
					// ones are read through BitmapUtils.compressBitmap instead.
					if (FileManager.getInstance().getFileLength(file) < (5 * 1024 * 1024)) { // 5M
						bitmap = BitmapFactory.decodeStream(new FileInputStream(
								filePath));
					} else {
						bitmap = BitmapUtils.compressBitmap(filePath);
					}
					// Stores a copy of the decoded bitmap, not the original file, and returns the
					// new row's content URI as a string.
					insertImageUri = MediaStore.Images.Media.insertImage(
							mContext.getContentResolver(), bitmap, fileName,
							fileName);
					// Returns early when the URI has a non-empty last segment; the finally block
					// still runs first.
					String temp = substring(insertImageUri);
					if (temp != null && !"".equals(temp)) {
						return insertImageUri;
					}
				} catch (Exception e) {
					Log.info(TAG, "media_insert_error:" + e.getMessage());
					insertImageUri = null;
					e.printStackTrace();
				} finally {
					// The bitmap is recycled on every path out of the try, after insertImage has
					// used it.
					if (null != bitmap) {
						bitmap.recycle();
					}
				}
				Log.info(TAG, "media_insert_insertImageUri:" + insertImageUri);
			}
		}
		return insertImageUri;
	}

	/**
	 * Returns the text after the last '/', the whole string when there is no '/', and null for
	 * null or "": "a/b.jpg" gives "b.jpg".
	 */
	private String substring(String str) {
		String result = null;
		if (str != null && (!"".equals(str))) {
			result = str.substring(str.lastIndexOf("/") + 1);
		}
		return result;
	}

	/**
	 * 播放视频
	 *
	 * @param obj视频路径
	 *            ,uri路径
	 */
	public void playVideo(Object obj) {
		Log.info(TAG, "media_playVideo_obj:" + obj);
		if (obj != null && (!"".equals(obj))) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
			// context, not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			File file = null;
			if (obj instanceof String) {
				file = new File(obj.toString());
			} else if (obj instanceof File) {
				file = new File(obj.toString());
			}
			if (file.isFile()) {
				intent.setDataAndType(Uri.fromFile(file), "video/*");
				try {
					WoYouApp.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When no app can handle the intent, the failure is only logged.
					Log.error(TAG, "media_playVideo_not found play video app!");
				}
			}
		}
	}

	public interface IImageColumns {
		String DATA = "_data";
		String _ID = "_id";
	}

	public interface IMediaUri {
		/**
		 * Base for per-image content URIs; CameraManager appends a row id to it.
		 */
		Uri MEDIA_IMAGE_URI_ID = Uri
				.parse("content://media/external/images/media/");
		Uri MEDIA_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
}
