/*
 * Shows one image full screen with zoom, or fetches the original-size image or video before
 * showing it. onCreate reads the intent extras. With a local path, an image is decoded at once.
 * Without one, the activity adds itself as a listener on the downloader, shows a progress notice
 * and starts an async download. Progress callbacks store a percent that SyncHandler draws on the
 * main thread. The finish callback then plays a video and closes, or decodes the image. A
 * connectivity receiver, registered in onCreate and unregistered in onDestroy, repeats the load
 * when the network becomes usable.
 */
package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader.DownloadFinishListener;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader.DownloadInfoImpl;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader.MediaSpec;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader.MediaType;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader.ProgressListener;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.util.ImageZoomView;
import com.evberia.woyou.ui.blog.util.SimpleZoomListener;
import com.evberia.woyou.ui.blog.util.ZoomState;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.media.MediaManager;
import com.lorremex.R;

import java.io.File;
import java.lang.ref.SoftReference;

public class ViewImageActivity extends BasicActivity implements
		OnClickListener, DownloadFinishListener, ProgressListener {

	public static final String EXTRA_KEY_BIS_ID = "bisId";
	public static final String EXTRA_KEY_BIS_TYPE = "bisType";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_MEDIA_TYPE = "mediaType";
	public static final String EXTRA_KEY_MEDIA_SPEC = "mediaSpec";
	public static final String EXTRA_KEY_MEDIA_PATH = "mediaPath";

	/**
	 * Created with the activity, so its messages are handled on the main thread where the progress
	 * views can be touched.
	 */
	private Handler mHandler = new SyncHandler();

	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;
	private ZoomControls zoomCrl;

	private WoYouDownloader mDownloader;
	private LinearLayout mDownloadNotice;
	private ImageView mSymbol;
	private TextView mProgress;
	private ProgressBar mProgressBar;

	/**
	 * mBisId and mMediaSpec identify the item this screen waits for; download callbacks for any
	 * other id or spec are ignored.
	 */
	private String mBisId;
	private int mBisType;
	private String mUrl;
	private MediaType mMediaType;
	private MediaSpec mMediaSpec;
	/**
	 * Empty until a local file is known, either from the intent or from a successful download; the
	 * save button copies this file.
	 */
	private String mMediaPath;

	/**
	 * Last percent reported by onProgressUpdate, read later by SyncHandler on the main thread.
	 */
	private int mProgressValue;

	private Button mSaveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);
		Intent intent = getIntent();
		mBisId = intent.getStringExtra(EXTRA_KEY_BIS_ID);
		// Defaults to 1 when the caller omits the extra, as getIntentByMediaPath does.
		mBisType = intent.getIntExtra(EXTRA_KEY_BIS_TYPE, 1);
		mUrl = intent.getStringExtra(EXTRA_KEY_URL);
		mMediaType = (MediaType) intent
				.getSerializableExtra(EXTRA_KEY_MEDIA_TYPE);
		mMediaSpec = (MediaSpec) intent
				.getSerializableExtra(EXTRA_KEY_MEDIA_SPEC);
		mMediaPath = intent.getStringExtra(EXTRA_KEY_MEDIA_PATH);
		// Views must be bound before the branches below, which change their visibility and
		// content.
		initView();

		if (StringUtil.isNullOrEmpty(mMediaPath)) {
			mDownloader = WoYouDownloader.getInstance(this);
			mDownloader.addDownloadFinishListener(this);
			mDownloader.addProgressListener(this);

			mZoomView.setVisibility(View.GONE);
			mDownloadNotice.setVisibility(View.VISIBLE);
			if (mMediaType == MediaType.IMAGE) {
				mSymbol.setImageResource(R.drawable.download_note_symbol_image);
			} else if (mMediaType == MediaType.VIDEO) {
				mSymbol.setImageResource(R.drawable.download_note_symbol_video);
			}
			mProgress.setText(getString(R.string.download_progress, 0));
			mProgressBar.setProgress(0);

			// Starts fetching without blocking the UI; the result comes back through
			// onProgressUpdate and onDownloadFinished.
			mDownloader.getMediaAsync(mUrl, mMediaType, mMediaSpec, mBisType,
					mBisId);
		} else {
			// Only an image path is decoded here.
			if (mMediaType == MediaType.IMAGE) {
				loadImage(mMediaPath);
			}
		}
		registerNetChangeReceiver();
	}

	/**
	 * 初始化UI界面
	 */
	private void initView() {
		Button buttonLeft = (Button) findViewById(R.id.left_button);
		buttonLeft.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		// Any media type other than VIDEO, including a null one, gets the image title.
		if (mMediaType == MediaType.VIDEO) {
			title.setText(R.string.view_video);
		} else {
			title.setText(R.string.view_origin_image);
		}

		mZoomView = (ImageZoomView) findViewById(R.id.image);

		mSaveButton = (Button) findViewById(R.id.right_button);
		mSaveButton.setText(R.string.default_save);
		mSaveButton.setOnClickListener(this);

		mDownloadNotice = (LinearLayout) findViewById(R.id.download_notice);
		mSymbol = (ImageView) findViewById(R.id.symbol);
		mProgress = (TextView) findViewById(R.id.progress);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		zoomCrl = (ZoomControls) findViewById(R.id.zoomcontrols);
		// Zoom controls stay hidden until an image has been decoded in loadImage.
		zoomCrl.hide();
	}

	// 响应事件的处理
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// The file name comes from UriUtil and the target folder is the DCIM storage
			// directory; copyFile's boolean result picks which toast is shown.
			String fileName = UriUtil.getSavedImageFileName();
			File originFile = new File(mMediaPath);
			File destFile = new File(UriUtil.getDcimStorgeDir(), fileName);
			boolean succeed = FileUtil.copyFile(originFile, destFile);
			if (succeed) {
				Toast.makeText(
						ViewImageActivity.this,
						getString(R.string.save_image_success,
								destFile.getAbsolutePath()), Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(ViewImageActivity.this,
						R.string.save_image_failed, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerNetChangeReceiver in onCreate.
		unregisterReceiver(mNetChangeReceiver);
		mBisId = null;
		// mDownloader is set only on the download path, so a screen opened with a local path has
		// no listeners to remove.
		if (mDownloader != null) {
			mDownloader.removeDownloadFinishListener(this);
			mDownloader.removeProgressListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Hides the download notice, decodes the file and wires a fresh ZoomState to both the view and
	 * the touch listener, so gestures and buttons change the same state.
	 */
	private void loadImage(final String path) {
		mDownloadNotice.setVisibility(View.GONE);
		mSaveButton.setVisibility(View.VISIBLE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// RGB_565 uses two bytes per pixel instead of four, so a 2000x1500 image needs about
		// 6,000,000 bytes instead of 12,000,000, at the cost of transparency.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.error("ViewImageActivity",
					"loadImage decodeFile failed, Out Of Memory Error....");
		}

		if (bitmap != null) {
			SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
			if (bmpRef != null && bmpRef.get() != null) {
				mZoomView.setImage(bmpRef.get());
			}

			mZoomState = new ZoomState();
			mZoomView.setZoomState(mZoomState);
			mZoomListener = new SimpleZoomListener();
			mZoomListener.setZoomState(mZoomState);
			mZoomListener.setHideOrShow(zoomCrl);
			mZoomView.setOnTouchListener(mZoomListener);
			mZoomView.setVisibility(View.VISIBLE);
			zoomCrl.show();
			zoomCrl.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mZoomState != null) {
						// Each press adds 0.2, starting from 1.0 after the reset, and a press that
						// would go past 3.0 is ignored, so zoom stays at its last value.
						float zoom = mZoomState.getZoom() + 0.2f;
						if (zoom <= 3.0f) {
							mZoomState.setZoom(zoom);
							mZoomState.notifyObservers();
						}
					}
				}
			});
			zoomCrl.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mZoomState != null) {
						// Each press removes 0.2, so from 1.0 the first press gives 0.8; a step
						// that would go below 0.6 is ignored.
						float zoom = mZoomState.getZoom() - 0.2f;
						if (zoom >= 0.6f) {
							mZoomState.setZoom(zoom);
							mZoomState.notifyObservers();
						}
					}
				}
			});
			resetZoomState(bitmap);
		} else {
			Toast.makeText(ViewImageActivity.this, R.string.image_load_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Centres the image (pan 0.5, 0.5) at zoom 1, and notifyObservers pushes the new state to the
	 * view.
	 */
	private void resetZoomState(Bitmap bitmap) {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	/**
	 * Runs for every finished download of the downloader, so bisId and spec are compared first;
	 * values are copied into finals before posting to the UI thread.
	 */
	public void onDownloadFinished(final DownloadInfoImpl downloadInfo) {
		String bisId = downloadInfo.getBisId();
		MediaSpec mediaSpec = downloadInfo.getMediaSpec();
		if (StringUtil.equals(bisId, mBisId)
				&& mediaSpec == MediaSpec.ORIGIN) {
			final boolean succeed = downloadInfo.isSucceed();
			final String path = downloadInfo.getPath();
			final MediaType mediaType = downloadInfo.getMediaType();
			// The view and toast work below must run on the main thread, so it is posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					if (succeed) {
						mMediaPath = path;
						if (mediaType == MediaType.VIDEO) {
							try {
								// The video is handed off for playback and the activity then
								// closes, whether or not playback started.
								MediaManager.getInstance().playVideo(path);
							} catch (Exception e) {
								Toast.makeText(ViewImageActivity.this,
										R.string.video_play_failed,
										Toast.LENGTH_LONG).show();
							}
							finish();
						} else {
							loadImage(path);
						}
					} else {
						// On failure the download notice stays visible and no path is stored.
						Toast.makeText(ViewImageActivity.this,
								R.string.download_failed, Toast.LENGTH_LONG)
								.show();
					}
				}
			});
		}
	}

	/**
	 * Builds the download-mode intent; without a media path extra, onCreate takes the download
	 * branch.
	 */
	public static Intent getIntentByBisId(Activity activity, String bisId,
			int bisType, String url, MediaSpec mediaSpec, MediaType mediaType) {
		Intent intent = new Intent(activity, ViewImageActivity.class);
		intent.putExtra(EXTRA_KEY_BIS_ID, bisId);
		intent.putExtra(EXTRA_KEY_BIS_TYPE, bisType);
		intent.putExtra(EXTRA_KEY_URL, url);
		intent.putExtra(EXTRA_KEY_MEDIA_SPEC, mediaSpec);
		intent.putExtra(EXTRA_KEY_MEDIA_TYPE, mediaType);
		// CLEAR_TOP removes activities above an existing instance of this screen in the task, so
		// stacked viewers do not build up.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Builds the local-file intent; bis id, url and spec are left unset because a non-empty path
	 * skips the download.
	 */
	public static Intent getIntentByMediaPath(Activity activity,
			String mediaPath, MediaType mediaType) {
		Intent intent = new Intent(activity, ViewImageActivity.class);
		intent.putExtra(EXTRA_KEY_MEDIA_PATH, mediaPath);
		intent.putExtra(EXTRA_KEY_MEDIA_TYPE, mediaType);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public void onProgressUpdate(DownloadInfoImpl downloadInfo) {
		if (StringUtil.equals(downloadInfo.getBisId(), mBisId)
				&& downloadInfo.getMediaSpec() == MediaSpec.ORIGIN) {
			mProgressValue = downloadInfo.getPercent();
			// Removing pending refreshes before sending keeps at most one queued, so fast progress
			// updates are drawn once with the latest value.
			mHandler.removeMessages(SyncHandler.REFRESH_PROGRESS);
			mHandler.sendEmptyMessage(SyncHandler.REFRESH_PROGRESS);
		}
	}

	private BroadcastReceiver mNetChangeReceiver = null;

	/**
	 * Non-static inner class, so it reads and rewrites the activity's fields and views directly
	 * from onReceive.
	 */
	class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 如果不是所需要的广播，直接返回
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}
			// 如果有网络
			if (checkNet(context)) {
				// When connectivity returns, the extras are read again and the same load path as
				// onCreate is repeated, restarting the download for this item unless a finished
				// download already gave its path, which is kept and shown again.
				Intent intent01 = getIntent();
				mBisId = intent01.getStringExtra(EXTRA_KEY_BIS_ID);
				mBisType = intent01.getIntExtra(EXTRA_KEY_BIS_TYPE, 1);
				mUrl = intent01.getStringExtra(EXTRA_KEY_URL);
				mMediaType = (MediaType) intent01
						.getSerializableExtra(EXTRA_KEY_MEDIA_TYPE);
				mMediaSpec = (MediaSpec) intent01
						.getSerializableExtra(EXTRA_KEY_MEDIA_SPEC);
				mMediaPath = StringUtil.isNullOrEmpty(mMediaPath) ? intent01
						.getStringExtra(EXTRA_KEY_MEDIA_PATH) : mMediaPath;
				if (StringUtil.isNullOrEmpty(mMediaPath)) {
					mDownloader = WoYouDownloader.getInstance(ViewImageActivity.this);
					mDownloader.addDownloadFinishListener(ViewImageActivity.this);
					mDownloader.addProgressListener(ViewImageActivity.this);

					mZoomView.setVisibility(View.GONE);
					mDownloadNotice.setVisibility(View.VISIBLE);
					if (mMediaType == MediaType.IMAGE) {
						mSymbol.setImageResource(R.drawable.download_note_symbol_image);
					} else if (mMediaType == MediaType.VIDEO) {
						mSymbol.setImageResource(R.drawable.download_note_symbol_video);
					}

					mDownloader.getMediaAsync(mUrl, mMediaType, mMediaSpec, mBisType,
							mBisId);
				} else {
					if (mMediaType == MediaType.IMAGE) {
						loadImage(mMediaPath);
					}
				}
			}
		}

	}

	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected; a missing ConnectivityManager counts as no network.
	 */
	private boolean checkNet(Context context) {
		boolean netState = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo networkinfo = conManager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()
					&& networkinfo.isConnected()) {
				// 当前网络可用
				netState = true;
			}
		}
		return netState;
	}

	/**
	 * 注册网络变化的监听事件
	 */
	private void registerNetChangeReceiver() {
		mNetChangeReceiver = new NetChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetChangeReceiver, filter);
	}

	/**
	 * Draws mProgressValue into both the percent text and the progress bar; other message codes
	 * are ignored.
	 */
	private class SyncHandler extends Handler {
		private static final int REFRESH_PROGRESS = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_PROGRESS:
				mProgress.setText(getString(R.string.download_progress,
						mProgressValue));
				mProgressBar.setProgress(mProgressValue);
				break;
			}
		}
	}
}
