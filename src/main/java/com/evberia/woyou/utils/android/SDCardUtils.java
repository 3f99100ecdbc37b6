/*
 * Reports whether external storage is mounted and gives its root path, both read through
 * Environment.
 */
package com.evberia.woyou.utils.android;

import android.os.Environment;

public class SDCardUtils {
	/**
	 * 判断SDCard是否挂载
	 */
	public static boolean isStorageState(){
		
		String state = Environment.getExternalStorageState();
        
		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * 获取 sdcard 根路径
	 */
	public static String getRootDirectory() {
		// Returns null when the platform gives no external storage directory; otherwise returns
		// its path string, trimmed.
		return Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory().toString().trim() : null;
	}
}
