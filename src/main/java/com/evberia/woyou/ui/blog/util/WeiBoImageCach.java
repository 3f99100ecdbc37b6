/*
 * Loads blog images from a per-user disk cache or from the network, and keeps head images in a
 * shared memory map. A file that exists and is non-empty is decoded; otherwise the bytes come from
 * WoYouDownloader and are written back with saveMyBitmap. The asynchronous loaders start one
 * thread per request, put head bitmaps into weiBoHeadMapIcons under WEIBO_HEAD_LOCK and then
 * notify WeiBoImageMgr, so callers read the result later through getWeiboHeadmapIcons.
 * clearWeiBoImageCach recycles whatever bitmaps the map still holds.
 */
package com.evberia.woyou.ui.blog.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.LockFactory;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static image helpers for blog pictures. There is an in-memory avatar map guarded by
 * WEIBO_HEAD_LOCK, and a file cache named "weibo_" plus the MD5 of the whole URL plus ".png".
 */
public class WeiBoImageCach {
	/**
	 * Every decode in this class shares this one Options object. RGB_565 stores two bytes per
	 * pixel with no alpha, and inPurgeable lets the system reclaim the pixel memory of decoded
	 * bitmaps.
	 */
	private static BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
	static {
		decodeOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOpt.inPurgeable = true;
	}
	/**
	 * 微博头像内存缓存 (LOCK)
	 */
	private static WeakHashMap<String, SoftReference<Bitmap>> weiBoHeadMapIcons ;
	/**
	 * The map is written only while this lock is held, but hasWeiboHeadMapIcons does not take the
	 * lock itself.
	 */
	private final static Object WEIBO_HEAD_LOCK;
    static {
        // Entries can vanish without a remove. The WeakHashMap drops an entry once its key string
        // is no longer strongly referenced, and each SoftReference may be cleared under memory
        // pressure, so readers check both levels.
        weiBoHeadMapIcons = new WeakHashMap<String, SoftReference<Bitmap>>();
        WEIBO_HEAD_LOCK = LockFactory.getLock();
    }
	/**
	 * 从微博头像缓存中获取头像图片
	 * @param id
	 * @return Bitmap
	 */
	public static Bitmap getWeiboHeadmapIcons(String id) {
		// The null checks run under the lock, and the background threads also hold it for put.
		synchronized (WEIBO_HEAD_LOCK) {
			// Returns null when the id is absent, is mapped to null, or its bitmap has been
			// cleared.
			Bitmap bitmap = (hasWeiboHeadMapIcons(id) && weiBoHeadMapIcons.get(id) != null) ? weiBoHeadMapIcons.get(id).get() : null;
			return bitmap;
		}
	}
	/**
	 * 从sdcard上先获取头像图片（先从sd卡上获取图片如果没有就去远程服务器获取）
	 * @param key
	 * @param url
	 * @param type  ImageType 如果是头像 微博图片 还是 缩略图片
	 */
	@Deprecated
	public static void getweiboHeadIcons(final String key,final String url,final WeiBoImageMgr.ImageType type) {
		synchronized (WEIBO_HEAD_LOCK) {
			// A null or empty url does nothing: no thread starts and no callback fires.
			if(!StringUtil.isNullOrEmpty(url)) {
			    // The whole URL names the file, so two URLs that end the same way keep their own
			    // cache files.
			    final String filePath = getFilePath()+"weibo_"+StringUtil.getMD5(url)+".png";
			    final File file = new File(filePath);
			    if(file.exists() && file.length() > 0) {
			        // The decode runs on a new thread per request. The lock covers the
			        // scheduling and the put, not the decode.
			        new Thread(new Runnable() {
			            @Override
			            public void run() {
			                final Bitmap bitmap = getFileBitMap(file);
			                if(bitmap != null) {
			                    // Only head images enter the memory map and use the head callback;
			                    // other types are passed to notifyWeiBoImage and not kept.
			                    if(WeiBoImageMgr.ImageType.HEAD_IAGE == type){
			                        synchronized (WEIBO_HEAD_LOCK) { weiBoHeadMapIcons.put(key, new SoftReference<Bitmap>(bitmap)); }
			                        WeiBoImageMgr.notifyWeiBoHeadImage(type,key);
			                    } else {
			                        WeiBoImageMgr.notifyWeiBoImage(key, bitmap);
			                    }
			                }
			            }
			        }).start();
			    } else {
			        new Thread(new Runnable() {
			            @Override
			            public void run() {
			                // Thumbnails go through loadImageFromUrl, which catches its own
			                // exceptions; the other types call the downloader directly on this
			                // thread.
			                if(type == WeiBoImageMgr.ImageType.THUM_MIDDLE) {//缩略图
			                    final Bitmap bitmap = WeiBoImageCach.loadImageFromUrl(url);
			                    if(bitmap != null) {
			                        // Both download branches notify before saving, so the callback
			                        // does not wait for the disk write.
			                        WeiBoImageMgr.notifyWeiBoImage(key, bitmap);
			                        try {
			                            WeiBoImageCach.saveMyBitmap(bitmap, "weibo_"+StringUtil.getMD5(url)+".png",false);
			                        } catch (IOException e) {
			                            e.printStackTrace();
			                        }
			                    }
			                } else {
			                	if(!StringUtil.isNullOrEmpty(url)) {
			                		final byte[] data = (WoYouDownloader.getInstance(WoYouApp.getContext())).getMediaSync(url, null);
				                	if(data != null) {
				                		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpt);
				                		if(bitmap != null) {
				                			if(WeiBoImageMgr.ImageType.HEAD_IAGE == type){
				                				synchronized (WEIBO_HEAD_LOCK) { weiBoHeadMapIcons.put(key, new SoftReference<Bitmap>(bitmap)); }
				                				WeiBoImageMgr.notifyWeiBoHeadImage(type,key);

				                			} else {
				                				WeiBoImageMgr.notifyWeiBoImage(key, bitmap);
				                			}
				                			try {
				                				WeiBoImageCach.saveMyBitmap(bitmap, "weibo_"+StringUtil.getMD5(url)+".png",false);
				                			} catch (IOException e) {
				                				e.printStackTrace();
				                			}
				                		}
				                	}
			                	}
			                }
			            }
			        }).start();
			    }
			}
		}
    }
	
	//获取微博图片的sdcard路径
	public static String getWeiboPicturePath(String url){
		// The result is "" for an empty url and for a file that is not on disk or is empty, so
		// callers check for empty rather than null.
		String filePath = "";
		if(!StringUtil.isNullOrEmpty(url)){
			filePath = getFilePath()+"weibo_"+StringUtil.getMD5(url)+".png";
		    final File file = new File(filePath);
		    if(file.exists() && file.length() > 0){
		    	return filePath;
		    } else {
		    	return "";
		    }
		}
		
		return filePath;
	}
	
    /** 
     * 从网络下载图片 
     */
    public static Bitmap loadImageFromUrl(String pUrl) {  
          
        // Returns null for an empty url, for null data, for bytes that do not decode, and when the
        // download throws.
        Bitmap bitmap = null;  
        try {  
             
        	if(!StringUtil.isNullOrEmpty(pUrl)) {  
        		final byte[] data = (WoYouDownloader.getInstance(WoYouApp.getContext())).getMediaSync(pUrl, null);
            	if(data != null) {
            		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpt);
            	}
             } else {  
                 return null;  
             }  
              
        } catch (Exception fne) {  
            fne.printStackTrace();  
        }  
          
        return bitmap;  
    }  
    
    /**
     * Synchronous lookup that tries disk first, then the network. A download that throws returns
     * null at once. A null result from a download that did not throw still reaches saveMyBitmap,
     * which then leaves at most an empty file that later length checks treat as absent.
     */
    public static Bitmap downImage(String pUrl) {  
        
        Bitmap bitmap = null;  
      
        if(!StringUtil.isNullOrEmpty(pUrl)) {
        	String filePath = getFilePath()+"weibo_"+StringUtil.getMD5(pUrl)+".png";
        	final File file = new File(filePath);
            if(file.exists() && file.length() > 0) {
        		bitmap = getFileBitMap(file);
            } else {
                 try {  
                      
                	 final byte[] data = (WoYouDownloader.getInstance(WoYouApp.getContext())).getMediaSync(pUrl, null);
                	 if(data != null) {
                		 bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpt);
                     }
                      
                 } catch (Exception fne) {  
                     fne.printStackTrace();  
                     return bitmap;
                 } 

                 try {
                	 WeiBoImageCach.saveMyBitmap(bitmap, "weibo_"+StringUtil.getMD5(pUrl)+".png",false);
                 } catch (IOException e) {
                	 e.printStackTrace();
                 }
            }
        } 
      
        return bitmap;  
    }
	/**
	 * 从sdcard上先获取头像图片（先从sd卡上获取图片如果没有就去远程服务器获取）
	 * @param weiBoImageRequest key 与 图片url 的对应表，已处理的请求会从中移除
	 */
	public static void getweiboHeadIcons(final Map<String,String> weiBoImageRequest) {
		
		// The lock is held while iterating, so worker threads cannot put into the map until every
		// request is scheduled.
		synchronized (WEIBO_HEAD_LOCK) {
			
			Iterator<Map.Entry<String, String>> it = weiBoImageRequest.entrySet().iterator();
			while(it.hasNext()){
				final Map.Entry<String, String> item = it.next();
				final String url = item.getValue();
				final String key = item.getKey();
				
				if(!StringUtil.isNullOrEmpty(url)) {
					final String filePath = getFilePath()+"weibo_"+StringUtil.getMD5(url)+".png";
					final File file = new File(filePath);
					if(file.exists() && file.length() > 0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								final Bitmap bitmap = getFileBitMap(file);
								if(bitmap != null) {
									synchronized (WEIBO_HEAD_LOCK) { weiBoHeadMapIcons.put(key, new SoftReference<Bitmap>(bitmap)); }
									WeiBoImageMgr.notifyWeiBoHeadImage(WeiBoImageMgr.ImageType.HEAD_IAGE,key);
								}
							}
						}).start();
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								final byte[] data = (WoYouDownloader.getInstance(WoYouApp.getContext())).getMediaSync(url, null);
								if(data != null) {
									final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpt);
									if(bitmap != null) {	
										synchronized (WEIBO_HEAD_LOCK) { weiBoHeadMapIcons.put(key, new SoftReference<Bitmap>(bitmap)); }
										WeiBoImageMgr.notifyWeiBoHeadImage(WeiBoImageMgr.ImageType.HEAD_IAGE,key);

										try {
											WeiBoImageCach.saveMyBitmap(bitmap, "weibo_"+StringUtil.getMD5(url)+".png",false);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();
					}
					
					// Removing through the iterator avoids ConcurrentModificationException.
					// Entries with an empty url are skipped and stay in the caller's map.
					it.remove();
				}	
			}
		}
	}
	/**
	 * 查看头像图片是否存在于内存中
	 * @param id
	 * @return
	 */
	public static boolean hasWeiboHeadMapIcons(String id) {
		// True only when the id is mapped, its reference is not null and its bitmap has not been
		// cleared.
		return weiBoHeadMapIcons.containsKey(id) ? (weiBoHeadMapIcons.get(id) != null ?  weiBoHeadMapIcons.get(id).get() != null : false)
				: false;
	}

	 /** 
     * 保存图片至本地 
     * @param bitmap 
     * @param sFileName 
     * @param isDCIM 
     * @throws IOException 
     */  
    public static void saveMyBitmap(Bitmap bitmap,String sFileName,boolean isDCIM) throws IOException {
    	// This check comes first, so without a storage directory nothing is written, even for the
    	// DCIM target.
    	if(StringUtil.isNullOrEmpty(getFilePath())) return;  
        File f = null;
        if (!isDCIM) {
			f = new File(getFilePath() + sFileName);
		} else {
			f = new File(UriUtil.getDcimStorgeDir() + sFileName);
		}

        // An existing non-empty file is never overwritten, but an empty file left by an earlier
        // failed write gets written again.
        if(f.exists() && f.length() > 0) {
        	return;
        }

        // Parent directories are created first because FileOutputStream does not create them.
        f.getParentFile().mkdirs();
        f.createNewFile();

        FileOutputStream fOut = null;  
        try {  
            fOut = new FileOutputStream(f);  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            return;
        } catch (IOException e) {
			e.printStackTrace();
			return;
		}
          
        try {
        	// A null or recycled bitmap writes nothing, leaving the file just created empty. PNG
        	// is lossless, so the quality value of 70 has no effect.
        	if(bitmap != null && !bitmap.isRecycled()) {
	        	if (bitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut)) {
	        		fOut.flush();  
	        	}
        	}
        } catch (FileNotFoundException e) {  
        	e.printStackTrace();  
        	return;
        } catch (IOException e) {  
            e.printStackTrace();  
            return;
        } finally {
            // Closes the stream on every path after it opens, including the early returns in the
            // catch blocks.
            FileUtil.closeStream(fOut);  
        }
        
    } 
    
    public static void clearWeiBoImageCach(){
    	synchronized (WEIBO_HEAD_LOCK) {
    		if(!weiBoHeadMapIcons.isEmpty()){
    			Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = weiBoHeadMapIcons.entrySet().iterator();
    			while(iterator.hasNext()){
    				Map.Entry<String, SoftReference<Bitmap>> entry = iterator.next();
    				if(entry.getValue() != null) {
		            	Bitmap bm = entry.getValue().get();
		            	if(bm != null) {
		            		// Recycling frees the pixel memory at once rather than waiting for the
		            		// collector, and a recycled bitmap can no longer be drawn.
		            		if(!bm.isRecycled()) {
		            			bm.recycle();
		            		}
		            	}
		            }

    				iterator.remove();
    			}
    			weiBoHeadMapIcons.clear();
    		}
    	}
    }
    
    /**
     * With external storage mounted, the directory is per user account; otherwise a fixed path
     * under the app's internal files directory is used. Callers append the file name directly to
     * this result.
     */
    public static String getFilePath() {  
    	if(isSdCardExist()) {
    		return UriUtil.getLocalStorageDir( Config.getInstance().getUserAccount(), UriUtil.LocalDirType.MBLOG_SINA );
    	} else {
    		return WoYouApp.getContext().getFilesDir().getAbsolutePath().toString() + "/UIM/ImageCache/headimage";
    	}
    }
    
    /**
     * Makes the same storage choice as getFilePath, but the internal fallback names a single image
     * file rather than a directory.
     */
    public static String getSendWeiboFilePath() {
    	if(isSdCardExist()) {
    		return UriUtil.getLocalSendWeiboDir( Config.getInstance().getUserAccount(), UriUtil.LocalDirType.MBLOG_SINA);
    	} else {
    		return WoYouApp.getContext().getFilesDir().getAbsolutePath().toString() + "/UIM/pre/sendImg.png";
    	}
    }
    
    /**
     * 根据文件路径 生成Bitmap 对象
     * @param imageFile 本地文件
     * @return 如果BitMap对象，存在则返回对象，否则返回null
     */
    public static Bitmap getFileBitMap(File imageFile){
        // Returns null when the file is missing or cannot be decoded, and logs exceptions instead
        // of throwing them.
        Bitmap bitmap = null;
        try{
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), decodeOpt);
        } catch (Exception e) {
        	Log.error("WeiBoImageCach", "getFileBitMap decordFile failed: " + e.getCause());
        }

        return bitmap;
    }
    
    /**
	 * 判断网络是否存在
	 * @param activity
	 * @return
	 */
	public static boolean isNet(Activity activity){
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		boolean isNetExist = false;
		// No active network gives false; otherwise the result is that network's isAvailable().
		isNetExist =  manager.getActiveNetworkInfo() != null ?  manager.getActiveNetworkInfo().isAvailable():false;
		return isNetExist;
	}
	/**
	 * 判断是否存在sdcard
	 * @return
	 */
	public static boolean isSdCardExist(){
		// Only MEDIA_MOUNTED counts, so read-only or removed storage sends getFilePath to internal
		// storage.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
