/*
 * Starts the system activities for taking a photo, picking one from the gallery and cropping one.
 * Each activity gets a request code from ICameraRequestCode, so the calling activity can tell the
 * results apart in onActivityResult. getUri and tackResult turn an image file, or the intent a
 * camera returns, into a URI string. To do so they reuse an existing MediaStore row found by
 * MediaManager.query, or add one through MediaManager.insert. These strings are in the form that
 * cutting parses with Uri.parse.
 */
package com.evberia.woyou.utils.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.Log;

import java.io.File;

/** 
 * 照相片
 * 
 */
public class CameraManager {
	String TAG = CameraManager.class.getSimpleName();

	private static CameraManager instance;

	private CameraManager() {
	}

	/**
	 * Lazily creates the single shared instance on its first call, with no locking.
	 */
	public static CameraManager getInstance() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	/**
	 * 获取媒体uri。android 4.0版以上，获取ID需要通过MediaStore媒体库获取。
	 * 
	 * @param mContext
	 *            活动上下文
	 * @param imgFile
	 *            照片源文件
	 * @return String imgUri 图片在系统中的uri
	 */
	public String getUri(Context mContext, File imgFile) {
		String uri = null;
		if (mContext != null && imgFile != null) {
			if (OsBuild.getVersionSDK() >= 14) {
				String _id = MediaManager.getInstance().query(mContext, imgFile);
				// MediaManager.query gives null when no row matches and "" when its inputs are
				// null, so both count as not found here.
				if (_id == null || "".equals(_id)) {
					uri = MediaManager.getInstance().insert(mContext, imgFile);
				} else {
					uri = Uri.withAppendedPath(
							MediaManager.IMediaUri.MEDIA_IMAGE_URI_ID, _id)
							.toString();
				}
			} else {
				uri = imgFile.toString();
			}
		} else {
			if (!imgFile.exists() || !imgFile.isFile()) {
				uri = null;
			}
		}
		return uri;
	}

	/**
	 * 
	 * @param mActivity
	 *            活动上下文
	 * @param type
	 *            图片去畸变模式 1：头像 2：照片
	 * @param uri
	 *            图片uri地址
	 */
	public void cutting(Activity mActivity, int type, String uri) {
		Log.info(TAG, "cutting_mActivity:" + mActivity + ", type:" + type + ",uri:"+uri);
		Intent intent = new Intent("com.android.camera.action.CROP");// 调用系统裁剪
		Uri mUri = Uri.parse(uri);
		intent.setDataAndType(mUri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		// outputX,outputY 是裁剪图片的宽高
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// All four values stay 0 for any type other than 1 or 2, and those zeros are still put in
		// the intent.
		int aspectX = 0;// aspectX ->X轴
		int aspectY = 0;// aspectY ->Y轴
		int outputX = 0;// outputX ->X方向裁剪边长
		int outputY = 0;// outputY ->Y方向裁剪边长
		// Type 2 keeps the screen's ratio at half size: a 1080x1920 screen gives aspect 1080:1920
		// and output 540x960. Type 1 gives a square 100x100 crop.
		if (type == 2) {
			// 图片去畸变
			aspectX = width;
			aspectY = height;
			outputX = width / 2;
			outputY = height / 2;
		} else if (type == 1) {
			// 头像去畸变
			aspectX = 1;
			aspectY = 1;
			outputX = 100;
			outputY = 100;
		}
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// return-data asks the crop activity to put the cropped bitmap in the result intent.
		intent.putExtra("return-data", true);
		// The result comes back to mActivity.onActivityResult with code 202.
		mActivity.startActivityForResult(intent,
				ICameraRequestCode.CAMERA_PHOTO_CUTTING);
		// Logged as soon as the intent is started; it does not show that cropping finished.
		Log.info(TAG, "cutting_picture success!");
	}

	/**
	 * 调用系统相册
	 * 
	 * @param mActivity
	 *            接收返回结果的活动
	 */
	public void localPhoto(Activity mActivity) {
		Log.info(TAG, "localPhoto_调用系统照片");
		// The chosen image's content URI comes back through getData with code 203.
		Intent mIntent = new Intent(Intent.ACTION_PICK);
		mIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(mIntent,
				ICameraRequestCode.CAMERA_PHOTO_LOCAL);
	}

	/**
	 * 调用系统拍照
	 * 
	 * @param mActivity
	 *            接收拍照结果的活动
	 * @param file
	 *            照片保存文件
	 */
	public void tackPhoto(Activity mActivity, File file) {
		Log.info(TAG, "takePhoto_调用系统拍照");
		Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Only on the Samsung model that OsBuild matches is an orientation extra of 0 added.
		if (OsBuild.isModel(OsBuild.Model.SAMSUNG_GT_S6)) {
			mIntent.putExtra("orientation", 0);
		}
		// EXTRA_OUTPUT makes the camera write the photo into file; tackResult falls back to that
		// same file when the result intent has no URI.
		mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		mActivity.startActivityForResult(mIntent,
				ICameraRequestCode.CAMERA_PHOTO_TACK);
	}

	/**
	 * 拍照结果处理，类型为图片
	 * 
	 * @param mContext
	 *            活动上下文
	 * @param data
	 *            拍照后返回对象
	 * @param imgFile
	 *            照片源文件
	 * @return String imgUri 照片图片uri
	 */
	public String tackResult(Context mContext, Intent data, File imgFile) {
		Log.info(TAG, "tackResult_mContext:" + mContext + ",data:" + data
				+ ",imgFile:" + imgFile);
		String mUri = null;
		// Prefers the URI the camera returned. When data or its URI is null or empty, the saved
		// file is inserted instead, so the result can be "" or null if that insert fails.
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				mUri = uri.toString();
			}
		}
		if (mUri == null || "".equals(mUri))
			mUri = MediaManager.getInstance().insert(mContext, imgFile);
		return mUri;
	}

	/**
	 * Codes 201, 202 and 203 are offsets from BASE_CAMERA 200.
	 */
	public interface ICameraRequestCode {
		// 相机基起点
		int BASE_CAMERA = 200;

		/**
		 * 调用系统拍照
		 */
		int CAMERA_PHOTO_TACK = BASE_CAMERA + 1;

		/**
		 * 照片去畸变
		 */
		int CAMERA_PHOTO_CUTTING = BASE_CAMERA + 2;

		/**
		 * 从系统相册中获得照片
		 */
		int CAMERA_PHOTO_LOCAL = BASE_CAMERA + 3;
	}
}
