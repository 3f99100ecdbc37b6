/*
 * Lets the user pick a head image from a system-generated set, the local album or the camera,
 * through a popup that a Handler shows 200 ms after onCreate. Camera (201) and album (203) results
 * are passed to CameraManager.cutting, and the crop result (202) is a bitmap that is encoded to
 * PNG bytes in photoBytes. A background UserIconUploadTask uploads those bytes. On success, the
 * activity finishes with the download URL and the bytes. On failure it retries once and then
 * cancels. Camera output goes to imgFile, which is kept across process death through the saved
 * state.
 */
package com.evberia.woyou.ui.basic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.nd.MultiPartUploader;
import com.evberia.woyou.framework.net.nd.impl.NetDiskConnInfo;
import com.evberia.woyou.framework.net.nd.impl.NetDiskMultiPart;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler.UploadResult;
import com.evberia.woyou.framework.net.nd.impl.UploadRequestWrapper;
import com.evberia.woyou.ui.setting.SystemHeadActivity;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.android.SDCardUtils;
import com.evberia.woyou.utils.file.FileManager;
import com.evberia.woyou.utils.media.CameraManager;
import com.evberia.woyou.utils.toast.ToastManager;
import com.lorremex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class HeadSettingBasicActivtiy extends BasicActivity implements View.OnClickListener {

	/**
	 * Sent as the HEAD_MODE value in the result after a successful upload.
	 */
	public static final int IMAGE_PHOTO = 9;	//上传图片来源 照相

	/** Intent Extra 存储生成头像模式 */
	public static final String HEAD_MODE = "head_mode";
	/**
	 * Also used as the request code for SystemHeadActivity; its result carries head mode 2, the
	 * same number.
	 */
	public static final int HEAD_SYSTEM = 2;	//生成头像模式 系统生成
	public static final String URL = "url"; //URL
	public static final String PHOTOBYTES = "photoBytes";
	public static final String INDEX = "index";
	public static final String HAVADATA = "havadata";
	public static final String SYSTEM_HEAD_MODE = "system_head_mode";//头像类型值

	private static final String TAG = "HeadSettingBasicActivtiy";

	/**
	 * The two message codes handled by mHandler: one shows the popup and the other dismisses it.
	 */
	public static final int SHOWWINDOW = 1;
	public static final int ClOSEWINDOW = -2;
	private PopupWindow popupWindow;

	private View popView;
	/**
	 * Camera target file, created only when first needed so that a restored path is reused; it is
	 * deleted once the cropped upload has started.
	 */
	private File imgFile;

	private int systemHeadMode;
	/**
	 * PNG bytes of the cropped image; the upload task reads them and they go into the success
	 * result.
	 */
	private byte[] photoBytes;
	/**
	 * Flips on each failed upload so a failure is retried only once; a success resets it to false.
	 */
	private boolean twice = false;
	/**
	 * True until the first upload shows its progress dialog, so the retry runs without a new
	 * dialog.
	 */
	private boolean boo = true;

	/**
	 * Saved-state key whose presence tells onCreate that imgFile must be restored.
	 */
	private String EXTRA_KILLED = "killed";

	private String EXTRA_IMGFILE = "imgFile";
	ProgressDialog dialog;

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// A camera path saved before process death is restored here, so the camera result can
		// still find its file.
		if (bundle != null) {
			boolean killed = bundle.getBoolean(EXTRA_KILLED);
			if (killed) {
				String imgFileStr = bundle.getString(EXTRA_IMGFILE);
				if(imgFileStr != null)
				{
					imgFile = new File(imgFileStr);
				}
			}
		}
		// Android requires window features to be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Defaults to 1 when the caller gives no type; it is forwarded to SystemHeadActivity as
		// head_type.
		systemHeadMode = this.getIntent().getIntExtra(SYSTEM_HEAD_MODE,
				1);
		findView();
		Log.debug(TAG, "HeadSettingBasicActivtiy is onCreate......");
		// A PopupWindow can only be shown once the activity window is attached, which is not yet
		// true during onCreate, so showing is deferred.
		mHandler.sendEmptyMessageDelayed(SHOWWINDOW, 200);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.info(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_KILLED, true);
		if(imgFile != null)
		{
			outState.putString(EXTRA_IMGFILE, imgFile.toString());
		}
	}
	
	/**
	 * Makes all three menu entries visible and routes their clicks to onClick. The popup root also
	 * listens, so a tap outside the entries reaches the default case and cancels.
	 */
	private void findView() {
		popView = getLayoutInflater().inflate(R.layout.popwindow, null);

		View v0 = popView.findViewById(R.id.pop_menu_0);
		v0.setVisibility(View.VISIBLE);
		v0.setOnClickListener(this);

		View v1 = popView.findViewById(R.id.pop_menu_1);
		v1.setVisibility(View.VISIBLE);
		v1.setOnClickListener(this);

		View v2 = popView.findViewById(R.id.pop_menu_2);
		v2.setVisibility(View.VISIBLE);
		v2.setOnClickListener(this);

		popView.setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.pop_menu_0:
			intent.setClass(this, SystemHeadActivity.class);
			intent.putExtra("head_type", systemHeadMode);// 头像图片类型
			this.startActivityForResult(intent, HEAD_SYSTEM);
			break;
		case R.id.pop_menu_1:
			// Without external storage, the album and camera options show a toast and cancel the
			// whole activity.
			if (SDCardUtils.isStorageState()) {
				CameraManager.getInstance().localPhoto(this);
			} else {
				ToastManager.showToast(getString(R.string.setting_insert_SD_card));
				sendCloseWindow();
			}
			break;
		case R.id.pop_menu_2:
			if (SDCardUtils.isStorageState()) {
				if(imgFile == null)
				{
					imgFile = FileManager.getInstance().creatFile(
							Config.getInstance().getUserAccount(), null);
				}
				CameraManager.getInstance().tackPhoto(this, imgFile);
			} else {
				ToastManager.showToast(getString(R.string.setting_insert_SD_card));
				sendCloseWindow();
			}
			break;
		default:
			sendCloseWindow();
			break;
		}
	}

	/**
	 * Every branch except the camera and album hand-offs either finishes with RESULT_OK or cancels
	 * through sendCloseWindow.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.debug(TAG,
				"back key onActivityResult!" + requestCode + ": " + resultCode);
		switch (requestCode) {
		case HEAD_SYSTEM:
			if (resultCode != RESULT_CANCELED) {
				// The chosen head id is returned as INDEX with head mode 2 and HAVADATA true.
				String url = data.getStringExtra("head_id");
				Log.debug(TAG, "get head image index: " + url);
				Intent intent = new Intent();
				intent.putExtra(HEAD_MODE, 2);
				intent.putExtra(INDEX, url);
				intent.putExtra(HAVADATA, true);
				setResult(RESULT_OK, intent);
				this.finish();
			} else
				sendCloseWindow();
			break;
		case 201: // 拍照返回
			String mUri = CameraManager.getInstance()
					.tackResult(this, data, imgFile);

			// The crop is started only for a non-null, non-empty URI string.
			if (mUri != null && !"".equals(mUri)) {
				CameraManager.getInstance().cutting(this, 1, mUri);
			}
			break;
		case 202: // 裁剪返回
			if (data != null) {
				Bundle extras = data.getExtras();
				// Cleared first so bytes from an earlier crop can never be uploaded.
				photoBytes = null;
				if (extras != null) {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Bitmap bitmap = extras.getParcelable("data");
					// The bitmap is PNG-encoded at quality 100 and then recycled in finally, so
					// photoBytes is the only copy kept.
					final SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);

					if (bmpRef != null && bmpRef.get() != null) {
						try {
							bmpRef.get().compress(Bitmap.CompressFormat.PNG, 100,
									baos);
							photoBytes = baos.toByteArray();
							baos.close();
						} catch (IOException e) {
							e.printStackTrace(); 
						}finally{
							BitmapUtils.recycleRefIfNeeded(bmpRef);
						}
					}
					
				}
				// The break skips the upload and the file deletion.
				if (photoBytes == null) {
					ToastManager.showToast(getString(R.string.setting_photo_failure));
					sendCloseWindow();
					break;
				}
				Log.debug(TAG, "start  uploadUserIcon");
				// The upload starts only when the crop returned a bitmap that was encoded above.
				uploadUserIcon();
				// The upload reads photoBytes, not the file, so the camera file can be removed as
				// soon as the task starts.
				FileUtil.deleteFile(imgFile);
			}

			break;
		case 203: // 本地相册返回
			Uri uri = null;
			if (data != null) {
				uri = data.getData();
				if (uri != null)
					CameraManager.getInstance().cutting(this, 1, uri.toString());
			}

			// A missing intent or URI cancels; a present URI has already been sent to the crop
			// step.
			if (data == null || uri == null) {
				ToastManager.showToast(getString(R.string.setting_photo_failure));

				sendCloseWindow();
			}
			break;
		default:
			sendCloseWindow();
			break;
		}
	}

	/**
	 * Shows the popup full-screen anchored at the bottom; a failure to show is swallowed. Closing
	 * dismisses it only if it is showing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWWINDOW:
				popupWindow = new PopupWindow(popView, LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
				try {
					popupWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
				} catch (Exception e) {

				}
				break;
			case ClOSEWINDOW:
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				break;
			}
		};
	};

	/**
	 * The cancel path shared by every failure and by back: it dismisses the popup, returns
	 * RESULT_CANCELED with HAVADATA false and finishes.
	 */
	private void sendCloseWindow() {
		mHandler.sendEmptyMessage(ClOSEWINDOW);
		Intent intent = new Intent();
		intent.putExtra(HAVADATA, false);
		setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	private void uploadUserIcon() {
		Log.debug(TAG, "start  uploadUserIcon()");
		// A fresh task is needed for each attempt, because an AsyncTask instance can execute only
		// once.
		UserIconUploadTask task = new UserIconUploadTask();
		task.execute();
	}

	/** 上传头像 */
	private class UserIconUploadTask extends
			AsyncTask<Void, Void, UploadResult> {

		@Override
		protected void onPreExecute() {
			Log.debug(TAG, "start UploadTask  onPreExecute");
			if (boo) {
				dialog = new ProgressDialog(HeadSettingBasicActivtiy.this);
				dialog.setTitle(getString(R.string.prompt));
				dialog.setMessage(getString(R.string.setting_upload_head));
				dialog.setIndeterminate(true);

				dialog.setCancelable(true);
				dialog.show();
				boo = false;
			}

		}

		@Override
		protected UploadResult doInBackground(Void... params) {
			Log.debug(TAG, "start UploadTask  doInBackground");
			final String account = Config.getInstance().getUserAccount();
			final String token = Config.getInstance().getToken();

			NetDiskMultiPart multiPart = new NetDiskMultiPart();
			multiPart.setAccount(account);
			multiPart.setOperation(1);
			multiPart.addByteArray(photoBytes, "image/jpeg", 
					"icon.png");

			NetDiskConnInfo connectionInfo = new NetDiskConnInfo();
			connectionInfo.setUserAccount(account);
			connectionInfo.setToken(token);
			connectionInfo
					.setTargetUrl(Config.getInstance().getNdUploadUrl());

			UploadRequestWrapper request = new UploadRequestWrapper(multiPart,
					connectionInfo);

			UploadResult result = (UploadResult) MultiPartUploader.upload(request,
					new NetDiskUploadRespHandler());

			return result;

		}

		@Override
		protected void onPostExecute(UploadResult uploadResult) {
			Log.debug(TAG, "start UploadTask  onPostExecute");
			if (dialog != null) {
				dialog.dismiss();
			}
			// A result code of 0 counts as success.
			if (uploadResult.getResult() == 0) {
				Log.debug(TAG,
						"start UploadTask  onPostExecute  return RESULT_OK");
				twice = false;
				closeProgressDialog();

				UploadResult.ServerFileInfo[] serverFileInfos = uploadResult
						.getServerFileInfos();

				// With no file info, it returns without setting a result or finishing.
				if (serverFileInfos == null) {
					return;
				}

				// Each entry sets RESULT_OK with mode IMAGE_PHOTO, its download URL, the bytes and
				// HAVADATA true, then finishes.
				for (UploadResult.ServerFileInfo serverFileInfo : serverFileInfos) {
					String downloadUrl = serverFileInfo.getDownloadUrl();
					Log.debug(
							TAG,
							"onPostExecute Upload Successed downloadUrl = "
									+ downloadUrl);
					Log.error("updata user face",
							"" + uploadResult.getResult());
					Intent intent = new Intent();
					intent.putExtra(HEAD_MODE, IMAGE_PHOTO);
					intent.putExtra(URL, downloadUrl);
					intent.putExtra(PHOTOBYTES, photoBytes);
					intent.putExtra(HAVADATA, true);
					setResult(RESULT_OK, intent);
					finish();
				}

			} else {
				closeProgressDialog();
				// First failure: twice goes from false to true, so the upload is retried. Second
				// failure: it goes from true to false, so a toast is shown and the activity
				// cancels.
				twice = !twice;
				if (twice) {
					Log.debug(TAG, "onPostExecute twice Upload = ");
					uploadUserIcon();
					Log.debug("PrivateProfile", "FAILED, retry");
					return;
				} else {
					Log.error("updata user face",
							"" + uploadResult.getResult());
					Toast.makeText(
							HeadSettingBasicActivtiy.this,
							WoYouApp.getContext().getResources()
									.getString(R.string.setting_upload_failure),
							Toast.LENGTH_SHORT).show();
					sendCloseWindow();
					return;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		sendCloseWindow();
		Log.debug(TAG, "onBackPressed()!");
	}

	@Override
	protected void onDestroy() {
		Log.debug(TAG, "HeadSettingBasicActivtiy onDestroy()!");
		super.onDestroy();
	}

}
