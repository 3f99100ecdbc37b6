package com.evberia.woyou.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 文件扩展名 -> MIME 类型，用法同 android.webkit.MimeTypeMap，表为本应用收发的媒体类型
 */
public class MimeTypeMap {

	private static final MimeTypeMap sMimeTypeMap = new MimeTypeMap();

	private final Map<String, String> mExtensionToMimeType = new HashMap<String, String>();

	private MimeTypeMap() {
		mExtensionToMimeType.put("jpg", "image/jpeg");
		mExtensionToMimeType.put("jpeg", "image/jpeg");
		mExtensionToMimeType.put("png", "image/png");
		mExtensionToMimeType.put("gif", "image/gif");
		mExtensionToMimeType.put("bmp", "image/bmp");
		mExtensionToMimeType.put("amr", "audio/amr");
		mExtensionToMimeType.put("mp4", "video/mp4");
		mExtensionToMimeType.put("3gp", "video/3gpp");
	}

	public static MimeTypeMap getSingleton() {
		return sMimeTypeMap;
	}

	/**
	 * 扩展名（不区分大小写）对应的 MIME 类型；不认识时返回 null
	 */
	public String getMimeTypeFromExtension(String extension) {
		if (StringUtil.isNullOrEmpty(extension)) {
			return null;
		}
		// Locale.US keeps lowercasing independent of the device language, for example Turkish
		// dotless i.
		return mExtensionToMimeType.get(extension.toLowerCase(Locale.US));
	}

	/**
	 * 地址或路径最后一段中最后一个 "." 之后的部分（去掉查询串和锚点）；没有时返回 ""
	 */
	public static String getFileExtensionFromUrl(String url) {
		if (StringUtil.isNullOrEmpty(url)) {
			return "";
		}
		String path = url;
		int end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		// When there is no "/", lastIndexOf gives -1, so the whole string is used as the file
		// name.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
