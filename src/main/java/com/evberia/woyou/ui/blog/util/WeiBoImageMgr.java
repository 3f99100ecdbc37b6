/*
 * Keeps one static list of image listeners for the whole process and tells them, each on its own
 * new thread, when a Weibo image is ready. Adding, removing and notifying all lock that list, so
 * the list does not change while a notify call walks it. Notify calls return at once, and the
 * callbacks run later in no fixed order. notifyWeiBoHeadImage picks a callback by image type,
 * while notifyWeiBoImage hands a bitmap to the two-argument callback.
 */
package com.evberia.woyou.ui.blog.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理微博图片监听器，并在图片可显示时通知监听者。
 */
public class WeiBoImageMgr {

	public static interface WeiBoImageListener{
		public void notifyWeiBoHeadImage(String key);
		public void notifyWeiBoThumImage(String key);
		public void notifyWeiBoTraimitIage(String key);
		public void notifyWeiBoHeadImage(String key,Bitmap bitmap);
	}
	
	public static enum ImageType{
		HEAD_IAGE,		//用户头像
		THUM_IAGE,		//缩略图
		TRANSMIT_IMAGE,	//转发微博图
		THUM_MIDDLE	
	}
	
	/**
	 * 用于存储WeiBoImageListener
	 */
	private static List<WeiBoImageListener> listener = new ArrayList<WeiBoImageListener>();
	
	/**
	 *  添加weibo显示图片监听器
	 * @param listeners WeiBOimageListener的子类
	 */
	public static void addWeiBoImageListener(WeiBoImageListener listeners){
		synchronized (listener) {
			// The contains check, which uses equals, keeps each listener in the list at most once,
			// so it is not notified twice.
			if(!listener.contains(listeners)){
				listener.add(listeners);
			}
		}
	}
	
	/**
	 * 移除监听者
	 * @param listeners监听者对象
	 */
	public static void removeWeiBoImageListener(WeiBoImageListener listeners){
		synchronized (listener) {
			if(listener.contains(listeners)){
				listener.remove(listeners);
			}
		}
	}
	
	/**
	 * 告知监听者，微博该显示图片了
	 * @param imageType 图片类型
	 * @param key
	 */
	public static void notifyWeiBoHeadImage(final ImageType imageType,final String key) {
		synchronized (listener) {
			for(final WeiBoImageListener listeners : listener){
				// The callbacks run on a background thread, so a listener that updates views must
				// post that work to the UI thread.
				Thread notifyPicture = new Thread(){
					public void run(){
					  //　按图片类型告知监听者
						if(imageType == ImageType.HEAD_IAGE){
							listeners.notifyWeiBoHeadImage(key);
						}else if(imageType == ImageType.THUM_IAGE){
							listeners.notifyWeiBoThumImage(key);
						}else if(imageType == ImageType.TRANSMIT_IMAGE){
							listeners.notifyWeiBoTraimitIage(key);
						}
					}
				};
				notifyPicture.start();
			}
		}
	
	}

	/**
	 * 告知监听者，微博头像显示图片
	 * @param key
	 * @param bitmap
	 */
	public static void notifyWeiBoImage(final String key,final Bitmap bitmap) {
		synchronized (listener) {
			for(final WeiBoImageListener listeners : listener){
				new Thread(new Runnable() {
					public void run() {
						if(listeners != null){
							listeners.notifyWeiBoHeadImage(key,bitmap);
						}
						
					}
				}).start();
			}
		}
	}
	
}
