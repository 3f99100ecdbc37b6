/*
 * Lets the user choose a chat background from system images, the gallery or a new camera photo,
 * and saves a chosen photo as a PNG whose path is stored under the key BGPath in the per-user
 * config table. Camera results (201) and gallery results (203) are both handed to
 * CameraManager.cutting; a result with request code 202 carries the cropped bitmap in its extras
 * under "data", which is written to imageFile and then recorded. imgFile holds the uncropped
 * camera shot and is deleted when request 202 returns. Both file paths are saved in
 * onSaveInstanceState and restored in onCreate, so the flow continues when the activity is
 * recreated while the camera or cropper is open.
 */
package com.evberia.woyou.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.android.SDCardUtils;
import com.evberia.woyou.utils.file.FileManager;
import com.evberia.woyou.utils.media.CameraManager;
import com.evberia.woyou.utils.toast.ToastManager;
import com.lorremex.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/***=============
 * 聊天背景设置
 *
 *=============
 */
public class SettingImbackground extends Activity implements View.OnClickListener {

	private final String TAG="SettingImbackground";
	/**
	 * Read once when the activity object is constructed, from the global Config at that moment.
	 */
	private final String mUserAccount=Config.getInstance().getUserAccount();//当前登陆用户账号
	private final String mUserId = Config.getInstance().getUserid();//当前登陆用户id
	private  File imgFile;//未经裁切拍照所得图片文件
	private File imageFile;//背景图片文件
	private   String imageName="backgound.png";//背景图片名
	/**
	 * Holds the last cropped bitmap; the back button releases it through
	 * BitmapUtils.recycleRefIfNeeded.
	 */
	private SoftReference<Bitmap> SoftRef=null;
	
	private  String EXTRA_KILLED="killed";
	private  String EXTRA_IMGFILE="imgFile";
	private  String EXTRA_IMAGEFILE="imageFile";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EXTRA_KILLED is only written by onSaveInstanceState, so paths are restored only for a
		// recreated activity; a missing path leaves its field null.
		if(savedInstanceState!=null){
			boolean mKilled=savedInstanceState.getBoolean(EXTRA_KILLED);
			if(mKilled){
				String mImgFile=savedInstanceState.getString(EXTRA_IMGFILE);
				String mImageFile=savedInstanceState.getString(EXTRA_IMAGEFILE);
				
				if(mImgFile!=null){
					imgFile=new File(mImgFile);
				}
				if(mImageFile!=null){
					imageFile=new File(mImageFile);
				}
			}
		}
		
		//设置布局
		setContentView(R.layout.setting_imbackground);
		// init runs after the restore so that a restored imageFile is kept instead of being
		// replaced by a newly created file.
		init();
		
	}
	
	/**
	 * 保存状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.info(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Marks the bundle so onCreate knows saved paths may be present; a null file is simply not
		// written.
		outState.putBoolean(EXTRA_KILLED, true);
		if(imgFile!=null){
			outState.putString(EXTRA_IMGFILE, imgFile.toString());
		}
		if(imageFile!=null){
			outState.putString(EXTRA_IMAGEFILE, imageFile.toString());
		}
		
	}
	/**===========================
	 * 初始化资源
	 *===========================
	 */
	private void init() {
		//标题
		TextView title=(TextView) findViewById(R.id.title);
		title.setText(R.string.setting_imbackground); 
		//返回按钮
		Button btnBlack=(Button) findViewById(R.id.left_button);
		//系统选择
		TextView selectSystempic=(TextView) findViewById(R.id.select_systempic);
		//本地相册选择
		TextView selectPhotopic=(TextView) findViewById(R.id.select_photopic);
		//拍摄一个新照片
		TextView takingPhoto=(TextView) findViewById(R.id.take_photopic);
		
		btnBlack.setOnClickListener(this);
		selectSystempic.setOnClickListener(this);
		selectPhotopic.setOnClickListener(this);
		takingPhoto.setOnClickListener(this);
		
		// Created only when no path was restored, using the account and the fixed name imageName.
		if(imageFile==null){
			imageFile = FileManager.getInstance().creatFile(mUserAccount, imageName);
		}
	}
	
	/**===================================================
	 * 获取拍摄剪切后的文件并以<键=BGPath值=文件路径>的形式插入数据库.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.info(TAG, "onActivityResult_requestCode:"+requestCode + ",resultCode:"
				+ resultCode + ",data:" + data);
		
		// Any cancelled result, including a cancelled crop, is only logged; imgFile is not deleted
		// in that case.
		if(resultCode==RESULT_CANCELED){
			Log.info(TAG, "cancel and finish SettingImbackground!");
		}else {
			switch(requestCode){
			/**调用相机*/
			case 201:
				// tackResult turns the camera output and imgFile into a URI string; a null or
				// empty string skips cropping without any message.
				String mUri = CameraManager.getInstance().tackResult(this, data,imgFile);
				if(mUri != null && !"".equals(mUri)){
					CameraManager.getInstance().cutting(this, 2, mUri);
				}
				break;
				/**返回裁剪结果*/
				case 202:
	               	// The uncropped shot is deleted before the crop data is checked; for a gallery
	               	// pick imgFile is whatever the camera button or the restored state last set.
	               	FileUtil.deleteFile(imgFile);//删除拍摄未经裁切文件
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							FileOutputStream fOut = null;
							try {
								  // If imageFile cannot be opened for writing, the break leaves
								  // the case without saving anything.
								  fOut = new FileOutputStream(imageFile);
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
								break;
							}
							SoftRef = new SoftReference<Bitmap>(extras
									.<Bitmap>getParcelable("data"));
							// If the extras hold no bitmap under "data", the opened stream is
							// closed and nothing is stored.
							if (SoftRef != null && SoftRef.get() == null) {
								FileUtil.closeStream(fOut);
								break;
							}
							// PNG is lossless, so the quality value 100 does not affect the
							// output.
							SoftRef.get().compress(
									Bitmap.CompressFormat.PNG, 100, fOut);
							try {
								fOut.flush();
								fOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							//存入数据库，以<键=BGPath值=文件路径>的形式
							addConfig(mUserId,
									"BGPath",
									imageFile.toString());
						}
					} else {
						ToastManager.showToast(getString(R.string.setting_photo_failure));
					}
					break;
				/**调用相册*/
				case 203:
					// Only a non-null gallery URI is sent to cropping; the toast covers both a
					// missing intent and a missing URI.
					Uri uri = null;
					if (data != null) {
						uri = data.getData();
						if(uri != null){
							CameraManager.getInstance().cutting(this, 2, uri.toString());
						}
					}
					if (data == null || uri == null) {
						ToastManager.showToast(getString(R.string.setting_photo_failure));
					}
					break;
			default:
				break;
			}
		}
	};	
	
	/**
	 * 写数据库
	 * @param userId
	 * @param configKey
	 * @param configValue
	 */
	private void addConfig(String userId, String configKey, String configValue) {
		Log.info(TAG, "addConfig_数据库操作_userId:" + userId + ",key:" + configKey
				+ ",value:" + configValue);
		UserConfigModel config = new UserConfigModel();
		config.setKey(configKey);
		config.setValue(configValue);
		UserConfigDbAdapter configDbAdapter = UserConfigDbAdapter.getInstance(this);
		// Upsert: an existing key for this user is updated, otherwise a new row is inserted, so
		// repeated saves do not add the key a second time.
		if (configDbAdapter.queryByKey(userId, configKey) == null) {
			configDbAdapter.insertUserConfig(userId, config);
		} else {
			configDbAdapter.updateByKey(userId, configKey, config);
		}
	}

	/**
	 * 按钮及选择框触发事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**返回按钮*/
		case R.id.left_button:
			// Releases the cropped bitmap, if any, before closing.
			BitmapUtils.recycleRefIfNeeded(SoftRef);
			finish();
			break;
		/**系统图片选择*/
		case R.id.select_systempic:
			Intent systemIntent = new Intent(this, SystemBackgroundActivity.class);
			startActivity(systemIntent);
			break;
		/**手机图片选择*/
		case R.id.select_photopic:
			// Storage is checked first; without it only a toast is shown and the gallery is not
			// opened.
			if(SDCardUtils.isStorageState()){
				CameraManager.getInstance().localPhoto(this);
			}else {
				ToastManager.showToast(getString(R.string.setting_insert_SD_card));
			}
			break;
		/**拍摄新照片*/
		case R.id.take_photopic:
			if(SDCardUtils.isStorageState()){
				// A new file for the uncropped shot is created on each press with a null name; if
				// creation fails the camera is not started and no message appears.
				imgFile = FileManager.getInstance().creatFile(mUserAccount,null);
				if (imgFile != null) {
					CameraManager.getInstance().tackPhoto(this,imgFile);
				}
			}else {
				ToastManager.showToast(getString(R.string.setting_insert_SD_card));
			}
			break;
		default:
			break;
		}
	}
}
