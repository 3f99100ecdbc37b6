package com.evberia.woyou.utils.file;

public class FileStore {
	/**
	 * @ClassName: IFlieSize
	 * @Description:相关大小字段
	 */
	public interface IFlieSize {
		/** 图片上传 上传文件大小限制 5M */
		long MESSAGE_IMAGE_UPLOAD_SIZE = 5 * 1024 * 1024;
	}
	
	public interface IImageType{
		int IMAGE_TYPE_HEAD = 1;//头像
		int IMAGE_TYPE_BG = 2;//背景
	}
}
