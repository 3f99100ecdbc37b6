package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The adapter for multi-media index.
 */
public final class MediaIndexAdapter
{
	private static final String TAG = "MediaIndexAdapter";
	private ContentResolver cr;
	private static MediaIndexAdapter instance = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 */
	private MediaIndexAdapter(Context context)
	{
		// The resolver of the first context passed in is kept for the life of the process.
		cr = context.getContentResolver();
	}
	
	/**
	 * get the MediaIndexAdapter instance.
	 * 
	 * @param context
	 *            The context.
	 * @return The MediaIndexAdapter instance.
	 */
	public static synchronized MediaIndexAdapter getInstance(Context context)
	{
		// Synchronized so that concurrent first calls build only one instance. Later calls ignore
		// their context argument.
		if (null == instance)
		{
			instance = new MediaIndexAdapter(context);
		}
		return instance;
	}
	
	/**
	 * insert the MediaIndex model(insert into table MediaIndex).
	 * 
	 * @param media
	 *            The MediaIndexModel instance.
	 * @return >0 success, otherwise fail.
	 */
	public long insertMediaIndex(MediaIndexModel media)
	{
		// Stays -1 when the model is null, the insert returns null or an exception is caught.
		long result = -1;
		try
		{
			if (media != null)
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				ContentValues cv = new ContentValues();
				cv.put("msgId", media.getMsgId());
				int type = media.getMediaType();
				// A zero type is left out of the values, so the column gets whatever default the
				// provider or table defines instead of 0.
				if (type != 0)
				{
					cv.put("mediaType", type);
				}
				cv.put("mediaSize", media.getMediaSize());
				cv.put("mediaFilePath", media.getMediaPath());
				cv.put("mediaSmallFilePath", media.getMediaSmallPath());
				cv.put("mediaURL", media.getMediaURL());
				cv.put("mediaSmallURL", media.getMediaSmallURL());
				cv.put("playTime", media.getPlayTime());
				cv.put("mediaTempSize", media.getMediaTempSize());
				cv.put("mediaRemark", media.getMediaRemark());
				cv.put("mediaContent", media.getMediaContent());
				cv.put("taskId", media.getTaskId());
				cv.put("uploadURL", media.getUploadUrl());
				Uri mediaUri = cr.insert(uri, cv);
				if (mediaUri != null)
				{
					// The new row id is parsed from the last path segment of the returned URI. A
					// null URI leaves the result at -1.
					result = ContentUris.parseId(mediaUri);
				}
				Log.debug(TAG,"insertMediaIndex, result = " + result);
			}
			else
			{
				Log.warn(TAG,"insertMediaIndex fail, media is null...");
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so callers see only the -1 result.
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * insert the MediaIndex model for auto download-media(insert into table MediaIndex for
	 * automatically download).
	 * 
	 * @param media
	 *            The MediaIndexModel instance.
	 * @return >0 success, otherwise fail.
	 */
	public long insertMediaIndexForAuto(MediaIndexModel media)
	{
		long result = -1;
		try
		{
			// Only media of type 2 is accepted here. Any other type takes the same warning branch
			// as a null model and returns -1.
			if (media != null && media.getMediaType() == 2)
			{
				Uri uri = URIField.MEDIAINDEX_AUTO_URI;
				ContentValues cv = new ContentValues();
				cv.put("msgId", media.getMsgId());
				// The type is written as the constant 2, which the check above guarantees equals
				// the model's type.
				cv.put("mediaType", 2);
				cv.put("mediaSize", media.getMediaSize());
				cv.put("mediaFilePath", media.getMediaPath());
				cv.put("mediaSmallFilePath", media.getMediaSmallPath());
				cv.put("mediaURL", media.getMediaURL());
				cv.put("mediaSmallURL", media.getMediaSmallURL());
				cv.put("playTime", media.getPlayTime());
				cv.put("mediaTempSize", media.getMediaTempSize());
				cv.put("mediaRemark", media.getMediaRemark());
				cv.put("mediaContent", media.getMediaContent());
				cv.put("taskId", media.getTaskId());
				cv.put("uploadURL", media.getUploadUrl());
				Uri mediaUri = cr.insert(uri, cv);
				if (mediaUri != null)
				{
					result = ContentUris.parseId(mediaUri);
				}
				Log.debug(TAG,"insertMediaIndexForAuto, result = " + result);
			}
			else
			{
				Log.warn(TAG,"insertMediaIndexForAuto fail, media is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * delete the MediaIndex model by msgId.
	 * 
	 * @param msgId
	 *            The message id.
	 * @return >0 success, otherwise fail.
	 */
	public int deleteByMsgId(String msgId)
	{
		// Stays -1 for an empty msgId, no existing rows or an exception. Otherwise it holds the
		// number of rows deleted.
		int result = -1;
		try
		{
			if (!StringUtil.isNullOrEmpty(msgId))
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				// Paths are read before the delete, because once the rows are gone the file
				// locations can no longer be looked up.
				List<MediaIndexModel> mediaList = queryByMsgId(msgId);
				if (mediaList != null && mediaList.size() > 0)
				{
					// Only the first matching row has its files removed. The delete below still
					// removes every row with this msgId.
					MediaIndexModel temp = mediaList.get(0);
					if (temp != null)
					{
						//remove media file
						FileUtil.deleteFile(temp.getMediaPath());
						FileUtil.deleteFile(temp.getMediaSmallPath());
					}
					String where = "msgId=? ";
					String[] whereValue = { msgId };
					// This point is reached only when at least one row exists, so a msgId with no
					// rows returns -1 rather than 0.
					result = cr.delete(uri, where, whereValue);
				}
			}
			else
			{
				Log.warn(TAG,"deleteByMsgId fail, msgId is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * delete the MediaIndex model by msgId.
	 * 
	 * @param msgId
	 *            The message id.
	 * @return >0 success, otherwise fail.
	 */
	public int deleteByMsgIdNoDelFile(String msgId)
	{
		int result = -1;
		try
		{
			if (!StringUtil.isNullOrEmpty(msgId))
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				String where = "msgId=? ";
				String[] whereValue = { msgId };
				// Removes only the index rows and leaves any media files on disk.
				result = cr.delete(uri, where, whereValue);
			}
			else
			{
				Log.warn(TAG,"deleteByMsgId fail, msgId is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * delete the MediaIndex model by msgId and mediaUrl.
	 * 
	 * @param msgId
	 *            The message id.
	 * @param mediaUrl
	 *            The media url.
	 * @return >0 success, otherwise fail.
	 */
	public int deleteBy(String msgId, String mediaUrl)
	{
		int result = -1;
		try
		{
			if (!StringUtil.isNullOrEmpty(msgId))
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				String where = "msgId=? AND mediaURL=?";
				// A null mediaUrl is passed straight into the selection arguments. The emptiness
				// check covers msgId only.
				String[] whereValue = { msgId, mediaUrl };
				result = cr.delete(uri, where, whereValue);
				Log.debug(TAG,"deleteBy, result = " + result);
			}
			else
			{
				Log.warn(TAG,"deleteBy fail, msgId is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * update the MediaIndex model by msgId.
	 * 
	 * @param msgId
	 *            The message id.
	 * @param fieldMap
	 *            The field key/value map.
	 * @return >0 success, otherwise fail.
	 */
	public int update(String msgId, Map<String, Object> fieldMap)
	{
		int result = -1;
		try
		{
			// A null or empty map skips the update, because an update needs at least one column.
			if (!StringUtil.isNullOrEmpty(msgId) && fieldMap != null && fieldMap.size() > 0)
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				// The map keys become column names in the update, so they must match MediaIndex
				// columns.
				ContentValues cv = AdapterUtil.getContentValuesFromMap(fieldMap);
				String where = "msgId=?";
				String[] whereValue = { msgId };
				result = cr.update(uri, cv, where, whereValue);
				Log.debug(TAG,"update, result = " + result);
			}
			else
			{
				Log.warn(TAG,"update fail, msgId is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * update the MediaIndex model by msgId.
	 * 
	 * @param conversationId
	 *            the conversationId
	 * @param msgId
	 *            The message id.
	 * @param fieldMap
	 *            The field key/value map.
	 * @return >0 success, otherwise fail.
	 */
	public int update(String conversationId, String msgId, Map<String, Object> fieldMap)
	{
		int result = -1;
		try
		{
			// All four inputs are required. If any is missing, the method returns -1 without
			// touching the provider.
			if (!StringUtil.isNullOrEmpty(conversationId) && !StringUtil.isNullOrEmpty(msgId) && fieldMap != null && fieldMap.size() > 0)
			{
				// The conversation id is appended as a path segment, so the provider receives it
				// in the URI and the where clause only filters by msgId.
				Uri uri = Uri.withAppendedPath(URIField.MEDIAINDEX_CONVERSATIONID_URI, conversationId);
				ContentValues cv = AdapterUtil.getContentValuesFromMap(fieldMap);
				String where = "msgId=?";
				String[] whereValue = { msgId };
				result = cr.update(uri, cv, where, whereValue);
				Log.debug(TAG,"update, result = " + result);
			}
			else
			{
				Log.warn(TAG,"update fail, msgId is null...");
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return result;
	}
	
	/**
	 * query the MediaIndex model by msgId and mediaUrl.
	 * 
	 * @param msgId
	 *            The message id.
	 * @param mediaUrl
	 *            The media url.
	 * @return the MediaIndexModel instance if success, otherwise null.
	 */
	public MediaIndexModel queryBy(String msgId, String mediaUrl)
	{
		MediaIndexModel mediaIndex = null;
		Cursor mCursor = null;
		try
		{
			// Both keys must be non-empty. Otherwise no query runs and null is returned.
			if (!StringUtil.isNullOrEmpty(msgId) && !StringUtil.isNullOrEmpty(mediaUrl))
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				String where = "msgId=? AND mediaURL=?";
				String[] whereArgs = { msgId, mediaUrl };
				mCursor = cr.query(uri, null, where, whereArgs, null);
				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
					{
						// Only the first matching row is parsed, even if several rows share this
						// msgId and URL.
						mediaIndex = parseCursorToMediaIndexModel(mCursor);
					}
				}
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		finally
		{
			// Runs on every path, including the exception path, so the cursor never outlives this
			// call.
			DatabaseHelper.closeCursor(mCursor);
		}
		return mediaIndex;
	}
	
	/**
	 * Query the MediaIndex model by msgId
	 * 
	 * @param msgId
	 *            The message id.
	 * @return The cursor object.
	 */
	public Cursor queryByMsgIdWithCursor(String msgId)
	{
		// The caller owns the returned cursor and must close it. The result is null when msgId is
		// empty or the query throws.
		Cursor mCursor = null;
		try
		{
			if (!StringUtil.isNullOrEmpty(msgId))
			{
				Uri uri = URIField.MEDIAINDEX_URI;
				String where = "msgId=? ";
				String[] whereArgs = { msgId };
				mCursor = cr.query(uri, null, where, whereArgs, null);
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return mCursor;
	}
	
	/**
	 * Query the MediaIndex model by msgId
	 * 
	 * @param msgId
	 *            The message id.
	 * @return The mediaIndex model list.
	 */
	public List<MediaIndexModel> queryByMsgId(String msgId)
	{
		List<MediaIndexModel> resultList = null;
		Cursor mCursor = null;
		try
		{
			mCursor = queryByMsgIdWithCursor(msgId);
			if (mCursor != null)
			{
				// An empty result gives null rather than an empty list, so callers must check for
				// null.
				if (mCursor.moveToFirst())
				{
					resultList = new ArrayList<MediaIndexModel>();
					// Every row is copied into a model before the finally block closes the cursor.
					while (!mCursor.isAfterLast())
					{
						MediaIndexModel mediaIndex = parseCursorToMediaIndexModel(mCursor);
						resultList.add(mediaIndex);
						mCursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		finally
		{
			DatabaseHelper.closeCursor(mCursor);
		}
		return resultList;
	}
	
	/**
	 * query auto download media for specified user.
	 * 
	 * @param userSysId
	 *            The current login user sys id.
	 * @return The cursor object.
	 */
	public Cursor queryAutoDownloadMsgMediaWithCursor(String userSysId)
	{
		// The caller must close the returned cursor. It is null if the query throws.
		Cursor mCursor = null;
		try
		{
			// Selects media rows whose message belongs to this user in the Message table, has
			// msgType 2, carries mediaType 2 and has no local file path yet, either NULL or empty.
			String where = "msgId IN (SELECT msgId FROM Message WHERE userSysId=? AND msgType=?) AND mediaType"
					+ "=? AND (mediaFilePath IS NULL OR mediaFilePath='') AND downloadTryTimes<?";
			System.out.println(where);
			// The four arguments bind in order to userSysId, msgType, mediaType and the
			// downloadTryTimes bound, so a row qualifies only while it has fewer than 3 tries. A
			// null userSysId becomes the string "null" through String.valueOf, and then no message
			// row matches.
			mCursor = cr.query(URIField.MEDIAINDEX_URI, null, where, new String[] { String.valueOf(userSysId), String.valueOf(2), String.valueOf(2), String.valueOf(3) }, null);
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return mCursor;
	}
	
	/**
	 * query auto download media for specified user.
	 * 
	 * @param userSysId
	 *            The current login user sys id.
	 * @return The MediaIndexModel list.
	 */
	public List<MediaIndexModel> queryAutoDownloadMsgMedia(String userSysId)
	{
		List<MediaIndexModel> resultList = null;
		Cursor mCursor = null;
		try
		{
			mCursor = queryAutoDownloadMsgMediaWithCursor(userSysId);
			if (mCursor != null)
			{
				// As in queryByMsgId, no matching rows gives null, not an empty list.
				if (mCursor.moveToFirst())
				{
					resultList = new ArrayList<MediaIndexModel>();
					while (!mCursor.isAfterLast())
					{
						MediaIndexModel mediaIndex = parseCursorToMediaIndexModel(mCursor);
						resultList.add(mediaIndex);
						mCursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		finally
		{
			DatabaseHelper.closeCursor(mCursor);
		}
		return resultList;
	}
	
	/**
	 * query the auto download media for specified user.
	 * 
	 * @param userSysId
	 *            The current login user sys id.
	 * @return The cursor object.
	 */
	public Cursor queryAutoDownloadGroupMsgMediaWithCursor(String userSysId)
	{
		Cursor mCursor = null;
		try
		{
			// Same filter as the one-to-one query, but the subquery reads the GroupMessage table
			// and its userSysID column.
			String where = "msgId IN (SELECT msgId FROM GroupMessage WHERE userSysID=? AND msgType=?) AND mediaType"
					+ "=? AND (mediaFilePath IS NULL OR mediaFilePath='') AND downloadTryTimes<?";
			System.out.println(where);
			// The argument order must follow the placeholders: user, msgType 2, mediaType 2, try
			// bound 3.
			mCursor = cr.query(URIField.MEDIAINDEX_URI, null, where, new String[] { String.valueOf(userSysId), String.valueOf(2), String.valueOf(2), String.valueOf(3) }, null);
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		return mCursor;
	}
	
	/**
	 * query the auto download media for specified user.
	 * 
	 * @param userSysId
	 *            The current login user sys id.
	 * @return The MediaIndexModel list.
	 */
	public List<MediaIndexModel> queryAutoDownloadGroupMsgMedia(String userSysId)
	{
		List<MediaIndexModel> resultList = null;
		Cursor mCursor = null;
		try
		{
			mCursor = queryAutoDownloadGroupMsgMediaWithCursor(userSysId);
			if (mCursor != null)
			{
				if (mCursor.moveToFirst())
				{
					resultList = new ArrayList<MediaIndexModel>();
					while (!mCursor.isAfterLast())
					{
						MediaIndexModel mediaIndex = parseCursorToMediaIndexModel(mCursor);
						resultList.add(mediaIndex);
						mCursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			DatabaseHelper.printException(e);
		}
		finally
		{
			DatabaseHelper.closeCursor(mCursor);
		}
		return resultList;
	}
	
	/**
	 * parse cursor object to mediaIndex model.
	 * 
	 * @param mCursor
	 *            The mediaIndex cursor object.
	 * @return The mediaIndex model.
	 */
	private MediaIndexModel parseCursorToMediaIndexModel(Cursor mCursor)
	{
		// Reads the row at the cursor's current position and does not move the cursor. Columns are
		// looked up by name, so a missing column name gives index -1 and the getter fails.
		MediaIndexModel mediaIndex = new MediaIndexModel();
		mediaIndex.setMsgId(mCursor.getString(mCursor.getColumnIndex("msgId")));
		mediaIndex.setMediaType(mCursor.getInt(mCursor.getColumnIndex("mediaType")));
		mediaIndex.setMediaSize(mCursor.getString(mCursor.getColumnIndex("mediaSize")));
		mediaIndex.setMediaPath(mCursor.getString(mCursor.getColumnIndex("mediaFilePath")));
		mediaIndex.setMediaSmallPath(mCursor.getString(mCursor.getColumnIndex("mediaSmallFilePath")));
		mediaIndex.setMediaURL(mCursor.getString(mCursor.getColumnIndex("mediaURL")));
		mediaIndex.setMediaSmallURL(mCursor.getString(mCursor.getColumnIndex("mediaSmallURL")));
		mediaIndex.setPlayTime(mCursor.getInt(mCursor.getColumnIndex("playTime")));
		// downloadTryTimes is read back here but never written by the insert methods, so new rows
		// rely on the column's default.
		mediaIndex.setDownloadTryTimes(mCursor.getInt(mCursor.getColumnIndex("downloadTryTimes")));
		mediaIndex.setMediaTempSize(mCursor.getInt(mCursor.getColumnIndex("mediaTempSize")));
		mediaIndex.setMediaRemark(mCursor.getString(mCursor.getColumnIndex("mediaRemark")));
		mediaIndex.setMediaContent(mCursor.getString(mCursor.getColumnIndex("mediaContent")));
		mediaIndex.setTaskId(mCursor.getString(mCursor.getColumnIndex("taskId")));
		mediaIndex.setUploadUrl(mCursor.getString(mCursor.getColumnIndex("uploadURL")));
		return mediaIndex;
	}
}
