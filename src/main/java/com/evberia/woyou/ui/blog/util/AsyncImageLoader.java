/*
 * Loads images by URL on background threads, keeps a disk copy under a file name built from an MD5
 * of the URL, and uses two in-memory caches: one of soft references and one of strong references.
 * Each loadDrawable returns a cached Drawable at once, or returns null and starts a thread that
 * reads the disk copy or downloads it, stores the result, and posts it through a Handler to the
 * callback. The Handler is created on the calling thread, so loadDrawable needs a thread with a
 * Looper, usually the UI thread. getDrawable only reads the strong cache.
 */
package com.evberia.woyou.ui.blog.util;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The caches are plain HashMaps, read and written under the loader's monitor.
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Returns the Drawable when its soft reference still holds one; otherwise it returns null and
	 * the callback later receives the result, which is null when both the disk copy and the
	 * download fail.
	 */
	public synchronized Drawable loadDrawable(final String imageUrl, final ImageView imageView, final ImageCallback imagecallback) {
		// If a soft reference has been cleared, the key still exists, and the image is loaded again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable cacheDrawable = softReference.get();
			if (cacheDrawable != null) {
				return cacheDrawable;
			}
		}
		{
			// Bound to the calling thread's Looper, so imageLoaded runs on that thread and not on
			// the loading thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					imagecallback.imageLoaded((Drawable) msg.obj, imageView, imageUrl);
				}
			};
			Thread loadPicture = new Thread() {
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					// A failed download caches a reference to null under the URL; a later call loads
					// that URL again.
					synchronized (AsyncImageLoader.this) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					// The what value 0 is not read by handleMessage; only obj carries the
					// Drawable.
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			};
			loadPicture.start();
		}
		return null;
	}

	private HashMap<String, Drawable> imageDrawableCache = new HashMap<String, Drawable>();

	/**
	 * Unlike the soft-reference cache, this one holds strong references. A null stored after a
	 * failed load does not stop a reload of that URL.
	 */
	public synchronized Drawable loadDrawable(final String imageUrl, final ImageView imageView, final String id, final ImageDrawableCallback imagecallback) {
		if (imageDrawableCache.containsKey(imageUrl)) {
			Drawable cacheDrawable = imageDrawableCache.get(imageUrl);
			if (cacheDrawable != null) {
				return cacheDrawable;
			}
		}
		{
			// Same hand-off as the soft-reference variant, with the caller's id passed back to the
			// callback.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					imagecallback.imageLoaded((Drawable) msg.obj, imageView, imageUrl, id);
				}
			};
			Thread loadPicture = new Thread() {
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					synchronized (AsyncImageLoader.this) {
						imageDrawableCache.put(imageUrl, drawable);
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			};
			loadPicture.start();
		}
		return null;
	}

	public synchronized Drawable getDrawable(String imageUrl) {
		if (imageDrawableCache.containsKey(imageUrl)) {
			Drawable drawable = imageDrawableCache.get(imageUrl);
			if (drawable != null) {
				return drawable;
			}
		}
		return null;
	}

	/**
	 * Does network and file I/O on the calling thread. It returns null for a null or empty URL,
	 * when the connection fails, or when saving fails. A file already on disk is decoded without
	 * any network access.
	 */
	public static Drawable loadImageFromUrl(String urlPath) {
		Drawable drawable = null;
		if (!StringUtil.isNullOrEmpty(urlPath)) {

			// The file name is the MD5 of the whole URL with "weibo_" in front, so two different
			// URLs that end in the same segment keep their own files.
			String filePath = getFilePath() + "weibo_"+ StringUtil.getMD5(urlPath);
			File file = new File(filePath);
			if (file.exists()) {
				drawable = loadImageDrawable(file);
			} else {
				// 若该文件不存在，则重新下载
				// 通过imageUrl 得到InputStream 转成Drawable
				InputStream is = null;
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setUseCaches(false);
					// Waits up to 3 seconds to connect and 30 seconds between reads.
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(30000);
					conn.connect();
					is = conn.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (is != null) {
					try {
						// The stream is written to disk first and then decoded from that file, so
						// the cached file and the returned image come from the same bytes.
						saveToFile("weibo_"+ StringUtil.getMD5(urlPath), is);
						
					} catch (IOException e) {
						e.printStackTrace();
						// saveToFile has already deleted the partial file, so the next call
						// downloads again.
						return drawable;
					}
					drawable = loadImageDrawable(file);
				}
			}
		}
		return drawable;
	}
	/**
	 * Any decode or open error is swallowed and gives null; the stream is closed in every case.
	 */
	private static Drawable loadImageDrawable(File file){
		InputStream stream = null;
		Drawable drawable = null;
		try {
			stream = new FileInputStream(file.getAbsolutePath());
			drawable = Drawable.createFromStream(stream, "src");
		} catch (Exception e) {
			
		} finally {
			if (stream!=null){
				try{
					stream.close();
					} catch(IOException e){
						
					}				
			}			
		}
		return drawable;
	}
	/**
	 * Writes only when the file does not exist yet, creating parent folders, and copies in
	 * 1024-byte chunks. On a read or write error it closes and deletes the partial file before
	 * rethrowing, so a later call never decodes a half-written image. The input stream is left
	 * open for the caller.
	 */
	public static void saveToFile(String fileName, InputStream in) throws IOException {
		if (!StringUtil.isNullOrEmpty(getFilePath())) {

			File file = new File(getFilePath() + fileName);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
				int buffersize = 1024;
				byte[] buf = new byte[buffersize];
				int size = 0;
				FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
				try {
					while ((size = in.read(buf)) != -1)
						fos.write(buf, 0, size);
				} catch (IOException e) {
					try {
						fos.close();
					} finally {
						file.delete();
					}
					throw e;
				}
				fos.close();
			}
		}
	}

	/**
	 * Uses external storage when it is mounted, otherwise the app's internal files folder.
	 */
	private static String getFilePath() {
		if (isSdCardExist()) {
			return Environment.getExternalStorageDirectory().toString() + "/UIM/weibo/headimage/";
		} else {
			return WoYouApp.getContext().getFilesDir().getAbsolutePath().toString() + "/UIM/weibo/headimage";
		}
	}

	/**
	 * 判断是否有外部存储设备sdcard
	 * 
	 * @return true | false
	 */
	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
