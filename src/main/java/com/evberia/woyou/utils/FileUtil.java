package com.evberia.woyou.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作的工具类
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * SD卡剩余空间的下限，单位M（与录像界面的检查一致）
     */
    private static final long MIN_SDCARD_FREE_MB = 10;

    /**
     * 媒体库扫描时忽略含有此文件的目录
     */
    private static final String NO_MEDIA_FILE = ".nomedia";

    /**
     * 关闭流，忽略null和关闭时的异常
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.warn(TAG, "closeStream failed", e);
            }
        }
    }

    /**
     * 删除文件，路径为空或文件不存在时什么也不做
     */
    public static void deleteFile(String path) {
        if (!StringUtil.isNullOrEmpty(path)) {
            deleteFile(new File(path));
        }
    }

    /**
     * 删除文件，文件不存在时什么也不做
     */
    public static void deleteFile(File file) {
        // A failed delete is only logged, and callers get no result.
        if (file != null && file.exists() && !file.delete()) {
            Log.warn(TAG, "deleteFile failed: " + file.getAbsolutePath());
        }
    }

    /**
     * 复制文件，目标目录不存在时先创建
     * @return 复制成功返回true
     */
    public static boolean copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = dest.getParentFile();
            // The result of mkdirs is not checked. If the directory is still missing,
            // FileOutputStream throws and copyFile returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // On failure, dest is not removed and may hold only part of the data.
            out.flush();
            return true;
        } catch (IOException e) {
            Log.error(TAG, "copyFile failed: " + src + " -> " + dest, e);
            return false;
        } finally {
            // Both streams are closed even after an exception, and null streams are skipped.
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * 文件大小，文件不存在时为0
     */
    public static long getFileLength(String path) {
        if (StringUtil.isNullOrEmpty(path)) {
            return 0;
        }
        // File.length gives 0 for a missing file, as the method comment promises.
        return new File(path).length();
    }

    /**
     * 文件是否存在
     */
    public static boolean isExistFile(String path) {
        return !StringUtil.isNullOrEmpty(path) && new File(path).exists();
    }

    /**
     * SD卡已挂载且剩余空间不少于10M
     */
    public static boolean isSuitableSizeForSDCard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // Shifting by 20 converts bytes to whole MB, rounding down. For example, 10,485,759 bytes
        // is 9 MB, so the check fails.
        long freeMb = Environment.getExternalStorageDirectory().getUsableSpace() >> 20;
        return freeMb >= MIN_SDCARD_FREE_MB;
    }

    /**
     * 把图片以JPEG格式保存到当前用户的图片目录下
     * @param bitmap 图片
     * @param fileName 文件名，如"capture.jpg"
     * @return 保存后的文件路径，失败时为null
     */
    public static String saveBitmapToFile(Bitmap bitmap, String fileName) {
        // The file goes under the image directory of the account currently in Config, saved as
        // JPEG at quality 100.
        String dir = UriUtil.getLocalStorageDir(Config.getInstance().getUserAccount(),
                UriUtil.LocalDirType.IMAGE);
        return BitmapUtils.saveBitmapToFile(bitmap, new File(dir, fileName).getPath(),
                Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * 在目录下放一个.nomedia文件，使下载的媒体文件不出现在系统图库中
     */
    public static void setNoMediaFlag(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File flag = new File(dir, NO_MEDIA_FILE);
        // An existing flag file is left as is. A failed create is only logged.
        if (!flag.exists()) {
            try {
                flag.createNewFile();
            } catch (IOException e) {
                Log.warn(TAG, "setNoMediaFlag failed: " + dir.getAbsolutePath(), e);
            }
        }
    }
}
