/*
 * Resolves the app's storage directories under the external storage root, checks file lengths and
 * picture extensions, and creates per-account image files. Each directory getter builds on the one
 * below it: root, then root/woyou/, then an account or start-screen folder. A null from any level
 * passes up when storage is not mounted. creatFile first tries openFile and falls back to building
 * the path itself.
 */
package com.evberia.woyou.utils.file;

import android.os.Environment;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.android.SDCardUtils;

import java.io.File;
import java.util.Date;

public class FileManager {  
    private static FileManager instance = null;  
    String TAG = "FileManager";
    
    private FileManager(){  
    }  
      
    public static FileManager getInstance() {  
        if (null == instance) {  
            instance = new FileManager();  
        }  
        return instance;  
    }  

	public long getFileLength(Object obj) {  
		Log.info(TAG, "file_getFileLength_obj:" + obj);
		long length = 0;
		// Null, an empty string, a type other than String or File, a missing path or a directory
		// all yield 0.
		if (null == obj || "".equals(obj)) {
			return length;
		}
		File file = null;
		if (obj instanceof String) {
			file = new File(obj.toString());
		} else if (obj instanceof File) {
			file = new File(obj.toString());
		} else {
			return length;
		}

		if (null == file || !file.isFile()) {
			return length;
		}

		return file.length();
	}
	
	/**
	 * 图片存放路径：/sdcard
	 * @return
	 */
	private String getFileDir() {
		return SDCardUtils.isStorageState() ? SDCardUtils.getRootDirectory() : null;
	}
	
	/**
	 * 图片存放的根路径：/sdcard/woyou/
	 */
	private String getWoyouDir() {
		return getFileDir() != null ? new StringBuilder(getFileDir()).append("/woyou/").toString() : null;
	}
	
	/**
	 * 图片存放的根路径
	 */
	public String getWoyouPhotoDir(String mAccount) {
		// For account "bob" this gives <root>/woyou/bob/data, with no trailing slash.
		return getWoyouDir() != null ? new StringBuilder(getWoyouDir()).append(mAccount).append("/").append("data").toString() : null;
	}
	
	/**
	 * 启动界面图片存放路径：/sdcard/woyou/start_interface/
	 */
	public String getWoyouStartInterfaceDir() {
		// Returns an empty string rather than null when storage is unavailable.
		return getWoyouDir() != null ? new StringBuilder(getWoyouDir()).append("start_interface/").toString() : "";
	}
	
    /**
     * 判断文件是否为图片类型
     * @return
     */
    public boolean isPictureType(String fileName) {
        int pos = fileName.lastIndexOf(".");
        boolean isPicture = false;
        if (pos != -1) {
            // The extension is taken from the last dot and lowercased, so "a.b.JPG" gives ".jpg"
            // and matches; a name with no dot is never a picture.
            String extName = fileName.substring(pos).toLowerCase();
            if(".png".equals(extName)
                    || ".gif".equals(extName)
                    || ".jpg".equals(extName)
                    || ".bmp".equals(extName)
                    || ".jpeg".equals(extName)) {
				isPicture = true;
            }
        }
        return isPicture;
    }
    
   /**
    * 创建文件
    */
   public File creatFile(String mAccount, String fileName) {
		if (StringUtil.isNullOrEmpty(fileName)) {
			// A null or empty name becomes a timestamp plus ".jpg".
			fileName = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()) + ".jpg";
		}
		File imgFile = openFile(mAccount, fileName);
		if (imgFile == null) {
			// Reached when openFile got no path or could not make the folder; the returned File
			// names the image only if this folder did not exist and mkdirs succeeded, otherwise it
			// is the folder itself.
			String fileDir = String.format(Environment.getExternalStorageDirectory().getPath() + "/woyou/%s" + "/data", mAccount);
			imgFile = new File(fileDir);
			if (!imgFile.exists()) {
				Log.info(TAG, "creatFile_fileDir is no exists!");
				if (imgFile.mkdirs()) {
					imgFile = new File(imgFile, fileName);
				}
			}
		}
		return imgFile;
	}
	
	/**
	 * 内部使用
	 */
	private File openFile(String mAccount, String fileName) {
		Log.info(TAG, "openFile_mAccount:" + mAccount + ",fileName:" + fileName);
		File file = null;
		String fileDirect = FileManager.getInstance().getWoyouPhotoDir(mAccount);
		if (fileDirect != null) {
			File fileDir = new File(fileDirect);
			if (!fileDir.exists()) {
				Log.info(TAG, "openFile_fileDir is no exists!");
				if (!fileDir.mkdirs()) {
					return file;
				}
			}
			// Only the folder is created on disk; the image file itself is not.
			file = new File(fileDirect, fileName);
		}
		return file;
	}
}
