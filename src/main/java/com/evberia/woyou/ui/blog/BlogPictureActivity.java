/*
 * Shows one remote picture full screen, with pinch and button zoom, and lets the user save it to
 * storage. onCreate starts a background thread that downloads the bitmap named by the "pic" extra,
 * then messages the handler. On the main thread the handler dismisses the wait dialog and wires
 * the image view, one shared ZoomState and a touch listener together. The bitmap is shared by the
 * download thread, the save task and the lifecycle, and the destroyed flag and saving counter
 * decide whether onDestroy, the handler or the last SaveImage to finish recycles it.
 */
package com.evberia.woyou.ui.blog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.util.ImageZoomView;
import com.evberia.woyou.ui.blog.util.SimpleZoomListener;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.ZoomState;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.io.IOException;

public class BlogPictureActivity extends BasicActivity{

	/**
	 * Value of the "pic" intent extra, passed as is to WeiBoImageCach.downImage.
	 */
	private String pic;
	private Button btnBack;
	private Button btnSave;
	private ZoomControls zoomCtrl;
	private ProgressDialog dialog; 
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private ProgressBar progressBar;
	private SimpleZoomListener mZoomListener;
	/**
	 * Written by the download thread and read by the handler and by SaveImage, so it must stay
	 * unrecycled while any of them may still use it.
	 */
	private Bitmap bmp;
	private String saveName = "";
	/**
	 * Set in onDestroy so that a handler message arriving after destruction only frees the bitmap
	 * and touches no views.
	 */
	private boolean destroyed;
	/**
	 * Count of SaveImage tasks between onPreExecute and onPostExecute; while it is above zero the
	 * bitmap is not recycled, because doInBackground may still be writing it.
	 */
	private int saving;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blog_show_image_view);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_large);
		progressBar.setVisibility(View.GONE);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		
		Intent intent = getIntent();
		// With no intent nothing is downloaded and mZoomState stays null, so the zoom buttons do
		// nothing.
		if(intent != null){
			pic = intent.getStringExtra("pic");
			dialog = new ProgressDialog(this); 
			dialog.setMessage(getResources().getString(R.string.waiting_for_big_picture));
			dialog.setIndeterminate(true); 
			dialog.show();
			// The download runs off the main thread, and message 0 hands control back to the
			// handler, which runs on the main thread and reads bmp.
			new Thread(new Runnable() { 
				public void run() { 
					bmp = WeiBoImageCach.downImage(pic);
					handler.sendEmptyMessage(0);
				} 
			}).start(); 
		}
		
		btnBack = (Button) findViewById(R.id.showImage_back);
		btnSave = (Button) findViewById(R.id.showImage_save);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click starts a new task, so saves can overlap; the string argument is not
				// read by doInBackground.
				new SaveImage().execute("");
			}
		});
		zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mZoomState != null) {
					// Steps up by 0.2 from the starting zoom of 1; a step that would pass the cap
					// of 3 is dropped rather than clamped.
					float z = mZoomState.getZoom() + 0.2f;
					if (z <= 3f) {
						mZoomState.setZoom(z);
						mZoomState.notifyObservers();
					}
				}
			}
		});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mZoomState != null) {
					// The floor is 0.6, so from the starting zoom of 1 only about two steps down
					// are allowed before further clicks are ignored.
					float z = mZoomState.getZoom() - 0.2f ;
					if (z >= 0.6f) {
						mZoomState.setZoom(z);
						mZoomState.notifyObservers();
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the screen also closes if no blog account is bound when the
		// user returns to it.
		if(Config.BIND_BLOG == null){
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// The download can finish after onDestroy; then only the bitmap is freed, and only
			// when no save is running, because the last save frees it itself.
			if(destroyed){
				if(bmp != null && saving == 0){
					bmp.recycle();
				}
				return;
			}
			dialog.dismiss();
			// A failed download leaves bmp null; the dialog is still dismissed, but no image or
			// zoom state is set up.
			if(bmp != null){
				progressBar.setVisibility(View.GONE);
				mZoomView.setImage(bmp);
				// The view draws from this ZoomState, while the touch listener and the zoom
				// buttons change it and call notifyObservers.
				mZoomState = new ZoomState();
				mZoomView.setZoomState(mZoomState);
				mZoomListener = new SimpleZoomListener();
				mZoomListener.setZoomState(mZoomState);
				mZoomListener.setHideOrShow(zoomCtrl);
				mZoomView.setOnTouchListener(mZoomListener);
				resetZoomState(bmp);
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// The downloaded bitmap belongs to this activity and is freed when it is destroyed, or
		// when a save still running ends.
		if(bmp != null && saving == 0){
			bmp.recycle();
		}
	}

	private void resetZoomState(Bitmap bitmap) {
		// Centres the pan at (0.5, 0.5) with zoom 1, the same values a freshly loaded picture
		// starts with.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	@Override
	protected Dialog onCreateDialog(int showDaligID) {
		// Reuses the download dialog when there is one, so that ProgressDialog is shown again with
		// the saving message; removeDialog(0) in onPostExecute drops it afterwards.
		if(dialog == null){
			dialog = new ProgressDialog(this); 
		}
		dialog.setMessage(getResources().getString(R.string.waiting_for_saving));
		dialog.setIndeterminate(true); 
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Writes bmp to a newly generated file name in the background, with onPreExecute and
	 * onPostExecute bracketing the work on the main thread through the saving counter and dialog
	 * 0.
	 */
	public class SaveImage extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... aurl) {
			if(bmp != null){
				try {
					saveName = UriUtil.getSavedImageFileName();
					WeiBoImageCach.saveMyBitmap(bmp,saveName,true);
				} catch (IOException e) {
					e.printStackTrace();
					// Returning null marks a failed write, which onPostExecute uses to skip the
					// success toast.
					return null;
				}
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			removeDialog(0);
			saving--;
			// If the activity was destroyed during the save, the last save to finish recycles the
			// bitmap that onDestroy left alone.
			if(destroyed && saving == 0 && bmp != null){
				bmp.recycle();
			}
			// The success toast is shown even if bmp was null, but not when the write failed.
			if(result != null){
				showToast(getString(R.string.save_image_success,UriUtil.getDcimStorgeDir()+saveName));
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			saving++;
			showDialog(0);
			super.onPreExecute();
		}
	}
}
