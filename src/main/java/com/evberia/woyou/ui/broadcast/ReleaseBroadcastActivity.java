package com.evberia.woyou.ui.broadcast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.nd.MultiPartUploader;
import com.evberia.woyou.framework.net.nd.impl.NetDiskConnInfo;
import com.evberia.woyou.framework.net.nd.impl.NetDiskMultiPart;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler.UploadResult;
import com.evberia.woyou.framework.net.nd.impl.UploadRequestWrapper;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.broadcast.BroadcastManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.basic.VideoRecordActivity;
import com.evberia.woyou.ui.blog.util.BlogSendMsgManager;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MimeTypeMap;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.URIUtils;
import com.lorremex.R;

import java.io.File;
import java.util.HashMap;

/**
 * Writes a broadcast and sends it through BroadcastManager. The extra "release" says what:
 * RELEASE_NEW (text with an optional picture, voice or video, uploaded to the net disk first),
 * RELEASE_FORWARD and RELEASE_COMMENT of the "feed_model" extra, or RELEASE_SHARE of a chat or
 * weibo item whose media is already on the server ("share_content", "type", "file_path",
 * "download_url", "thumb_url", "video_media_url", "timeLength"). A new broadcast may also be
 * posted to the bound Sina weibo (module "sync_new_blog"). A sent comment returns RESULT_OK.
 */
public class ReleaseBroadcastActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "ReleaseBroadcastActivity";

	public static final int RELEASE_NEW = 5;

	public static final int RELEASE_FORWARD = 6;

	public static final int RELEASE_SHARE = 7;

	public static final int RELEASE_COMMENT = 8;

	/**
	 * Characters allowed in a broadcast or comment.
	 */
	private static final int MAX_LENGTH = 140;

	private static final int REQUEST_TAKE_PICTURE = 1;

	private static final int REQUEST_PICK_PICTURE = 2;

	private static final int REQUEST_AUDIO = 3;

	private static final int REQUEST_VIDEO = 4;

	/**
	 * Feed classes of publishFeed (FeedModel content type when sending).
	 */
	private static final int CLASS_TEXT = 1;

	private static final int CLASS_IMAGE = 2;

	private static final int CLASS_AUDIO = 3;

	private static final int CLASS_VIDEO = 4;

	private int mRelease;

	private FeedModel mFeed;

	private RichEditText mContentEdit;

	private TextView mCharNumText;

	private ImageView mMediaImage;

	private TextView mMediaInfo;

	private CheckedTextView mSyncCheck;

	private Button mSendBtn;

	/**
	 * Attached media: feed class, local file, video thumbnail, seconds of sound or video, and,
	 * for a share, the addresses it already has on the server.
	 */
	private int mFeedClass = CLASS_TEXT;

	private String mFilePath;

	private String mThumbPath;

	private int mPlayTime;

	private String mMediaUrl;

	private String mThumbUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_broadcast);

		Intent intent = getIntent();
		// A missing "release" extra means a new broadcast.
		mRelease = intent.getIntExtra("release", RELEASE_NEW);
		// Null for a new broadcast or a share; forward and comment need it.
		mFeed = (FeedModel) intent.getSerializableExtra(BroadcastManager.FEED_MODEL);

		findViewById(R.id.left_button).setOnClickListener(this);
		mSendBtn = (Button) findViewById(R.id.right_button);
		mSendBtn.setOnClickListener(this);
		mContentEdit = (RichEditText) findViewById(R.id.broadcast_content);
		mContentEdit.setMaxCharLength(MAX_LENGTH);
		mContentEdit.setOnClickListener(this);
		mCharNumText = (TextView) findViewById(R.id.text_char_num);
		mContentEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mCharNumText.setText(String.valueOf(MAX_LENGTH - s.length()));
			}
		});
		mMediaImage = (ImageView) findViewById(R.id.broadcast_image);
		mMediaInfo = (TextView) findViewById(R.id.video_info);
		mSyncCheck = (CheckedTextView) findViewById(R.id.choose);
		mSyncCheck.setOnClickListener(this);
		((TextView) findViewById(R.id.choose_content)).setText(R.string.blog_send_sina);
		findViewById(R.id.broadcast_photo).setOnClickListener(this);
		findViewById(R.id.broadcast_picture).setOnClickListener(this);
		findViewById(R.id.broadcast_audio).setOnClickListener(this);
		findViewById(R.id.broadcast_video).setOnClickListener(this);
		findViewById(R.id.broadcast_expression).setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		switch (mRelease) {
		case RELEASE_FORWARD:
			title.setText(R.string.broadcast_forward);
			break;
		case RELEASE_COMMENT:
			title.setText(R.string.broadcast_comment);
			mContentEdit.setHint(R.string.broadcast_comment_hint);
			break;
		case RELEASE_SHARE:
			title.setText(R.string.broadcast_share);
			readShare(intent);
			break;
		default:
			title.setText(R.string.broadcast_release);
			mContentEdit.setHint(R.string.broadcast_hint);
			break;
		}
		// Media can be added to a new broadcast only; Sina sync needs a bound account.
		findViewById(R.id.funcs).setVisibility(mRelease == RELEASE_NEW ? View.VISIBLE : View.GONE);
		findViewById(R.id.sync_layout).setVisibility((mRelease == RELEASE_NEW
				|| mRelease == RELEASE_SHARE) && Config.BIND_BLOG != null ? View.VISIBLE : View.GONE);
		// Set after readShare, which may already have filled the text.
		mCharNumText.setText(String.valueOf(MAX_LENGTH - mContentEdit.getText().length()));
		showMedia();
	}

	/**
	 * A share carries its text and a media item that is already on the server.
	 */
	private void readShare(Intent intent) {
		String text = intent.getStringExtra("share_content");
		mContentEdit.setText(text == null ? "" : text);
		mContentEdit.setSelection(mContentEdit.getText().length());
		// "type" carries one of the CLASS values. Any value other than CLASS_TEXT reads the media
		// fields, and a non-empty mMediaUrl means the upload is skipped later.
		mFeedClass = intent.getIntExtra("type", CLASS_TEXT);
		if (mFeedClass != CLASS_TEXT) {
			mFilePath = intent.getStringExtra("file_path");
			mMediaUrl = intent.getStringExtra("download_url");
			mThumbPath = intent.getStringExtra("thumb_url");
			mThumbUrl = intent.getStringExtra("video_media_url");
			mPlayTime = intent.getIntExtra(ShareContentActivity.EXTRA_KEY_TIME_LENG, 0);
		}
	}

	@Override
	protected void onStop() {
		// The emotion popup is closed whenever this screen is left.
		EmotionWindow.getCurrInstance(this).closePopWindow();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			send();
			break;
		case R.id.choose:
			// A CheckedTextView does not toggle itself on click.
			mSyncCheck.setChecked(!mSyncCheck.isChecked());
			break;
		case R.id.broadcast_photo:
			// No output file is given, so the picture may come back only as a bitmap in the "data"
			// extra, handled in onActivityResult.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
					REQUEST_TAKE_PICTURE);
			break;
		case R.id.broadcast_picture:
			Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
			picker.setType("image/*");
			startActivityForResult(picker, REQUEST_PICK_PICTURE);
			break;
		case R.id.broadcast_audio:
			startActivityForResult(new Intent(this, AudioRecordActivity.class), REQUEST_AUDIO);
			break;
		case R.id.broadcast_video:
			startActivityForResult(new Intent(this, VideoRecordActivity.class), REQUEST_VIDEO);
			break;
		case R.id.broadcast_expression:
			EmotionWindow.getInstance(this, mContentEdit).showEmotionWindow(1);
			hideInputWindow(mContentEdit);
			break;
		case R.id.broadcast_content:
			EmotionWindow.getCurrInstance(this).closePopWindow();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result keeps the media already attached.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_TAKE_PICTURE:
		case REQUEST_PICK_PICTURE:
			String path = null;
			Uri uri = data.getData();
			if (uri != null) {
				path = new URIUtils().getPathFromUri(uri);
			} else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				path = FileUtil.saveBitmapToFile((Bitmap) data.getExtras().get("data"),
						"broadcast_capture.jpg");
			}
			// Only an existing file is attached.
			if (FileUtil.isExistFile(path)) {
				setMedia(CLASS_IMAGE, path, null, 0);
			} else {
				showToast(R.string.camera_file_path_not_exist);
			}
			break;
		case REQUEST_AUDIO:
			String audioPath = data.getStringExtra(AudioRecordActivity.FILE_PATH_KEY);
			if (FileUtil.isExistFile(audioPath)) {
				setMedia(CLASS_AUDIO, audioPath, null,
						(int) data.getLongExtra(AudioRecordActivity.RECORD_TIME_KEY, 0));
			}
			break;
		case REQUEST_VIDEO:
			String videoPath = data.getStringExtra("MediaPath");
			if (FileUtil.isExistFile(videoPath)) {
				setMedia(CLASS_VIDEO, videoPath, data.getStringExtra("ImageThumbPath"),
						data.getIntExtra("VideoDuration", 1));
			}
			break;
		default:
			break;
		}
	}

	private void setMedia(int feedClass, String path, String thumbPath, int playTime) {
		mFeedClass = feedClass;
		mFilePath = path;
		mThumbPath = thumbPath;
		mPlayTime = playTime;
		// New media drops any server addresses from a share, so the file is uploaded before
		// sending.
		mMediaUrl = null;
		mThumbUrl = null;
		showMedia();
	}

	private void showMedia() {
		mMediaInfo.setVisibility(View.GONE);
		switch (mFeedClass) {
		case CLASS_IMAGE:
			Bitmap bitmap = ImageUtil.zoomBitmap(FileUtil.isExistFile(mThumbPath) ? mThumbPath
					: mFilePath, BroadcastAdapter.IMAGE_MAX_WIDTH);
			if (bitmap != null) {
				mMediaImage.setImageBitmap(bitmap);
			} else {
				mMediaImage.setImageResource(R.drawable.image_symbol);
			}
			mMediaImage.setVisibility(View.VISIBLE);
			break;
		case CLASS_AUDIO:
			mMediaImage.setImageResource(R.drawable.record_button_start);
			mMediaImage.setVisibility(View.VISIBLE);
			mMediaInfo.setText(mPlayTime + "\"");
			mMediaInfo.setVisibility(View.VISIBLE);
			break;
		case CLASS_VIDEO:
			Bitmap thumb = ImageUtil.zoomBitmap(mThumbPath, BroadcastAdapter.IMAGE_MAX_WIDTH);
			if (thumb != null) {
				mMediaImage.setImageBitmap(thumb);
			} else {
				mMediaImage.setImageResource(R.drawable.chat_video_symbol);
			}
			mMediaImage.setVisibility(View.VISIBLE);
			mMediaInfo.setText(mPlayTime + "\"");
			mMediaInfo.setVisibility(View.VISIBLE);
			break;
		default:
			mMediaImage.setVisibility(View.GONE);
			break;
		}
	}

	private void send() {
		// Trimmed, so text of only spaces counts as empty.
		String text = mContentEdit.getText().toString().trim();
		switch (mRelease) {
		case RELEASE_COMMENT:
			if (StringUtil.isNullOrEmpty(text)) {
				showToast(R.string.blog_comment_contet_null);
				return;
			}
			sendComment(text);
			break;
		case RELEASE_FORWARD:
			// A forward may carry no text.
			sendForward(text);
			break;
		default:
			// A new broadcast or share needs text or media.
			if (StringUtil.isNullOrEmpty(text) && mFeedClass == CLASS_TEXT) {
				showToast(R.string.blog_send_empty);
				return;
			}
			// Sending stays disabled until the upload fails or onResult answers, so one tap sends
			// once.
			mSendBtn.setEnabled(false);
			new ReleaseTask(text).execute();
			break;
		}
	}

	private String getMyNickName() {
		ContactInfoModel me = ContactInfoDbAdapter.getInstance(this).queryMyProfile(
				Config.getInstance().getUserid());
		if (me != null && !StringUtil.isNullOrEmpty(me.getNickName())) {
			return me.getNickName();
		}
		return Config.getInstance().getUserAccount();
	}

	private void sendComment(String text) {
		FeedCommentModel comment = new FeedCommentModel();
		comment.setFeedId(mFeed.getFeedId());
		comment.setFeedUserId(mFeed.getPublishUserId());
		comment.setCommentUserId(Config.getInstance().getUserAccount());
		comment.setCommentUserName(getMyNickName());
		comment.setCommentDesc(text);
		comment.setCommentTime(String.valueOf(System.currentTimeMillis()));
		// The channel is text in FeedModel but a number in FeedCommentModel.
		comment.setChannel(Integer.parseInt(FeedModel.CHANNEL_MOBILE_CLIENT));
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(BroadcastManager.COMMENT_MODEL, comment);
		new BroadcastManager().send(this, this, BroadcastManager.COMMENT_BROADCAST, map);
	}

	/**
	 * Forwards the original of the given feed (the feed itself when it is not a forward).
	 */
	private void sendForward(String text) {
		FeedModel origin = mFeed;
		// Forwarding a forward forwards its original, so a forward always points one level deep.
		if (mFeed.getFeedType() == FeedModel.FEED_TYPE_FORWARD
				&& !StringUtil.isNullOrEmpty(mFeed.getOriginFeedId())) {
			origin = FeedDbAdapter.getInstance(this).queryByFeedId(2,
					Config.getInstance().getUserid(), mFeed.getOriginFeedId());
			if (origin == null) {
				showToast(R.string.origin_feed_is_delete);
				return;
			}
		}
		FeedModel feed = newFeed(text, CLASS_TEXT);
		feed.setFeedType(FeedModel.FEED_TYPE_FORWARD);
		feed.setOriginFeedId(origin.getFeedId());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(BroadcastManager.FEED_MODEL, feed);
		map.put(BroadcastManager.ORIGIN_FEED_MODEL, origin);
		// The forward is addressed to the publisher of the original.
		map.put(BroadcastManager.SEND_USER, origin.getPublishUserId());
		new BroadcastManager().send(this, this, BroadcastManager.FORWARD_BROADCAST, map);
	}

	private FeedModel newFeed(String text, int feedClass) {
		FeedModel feed = new FeedModel();
		feed.setPublishUserId(Config.getInstance().getUserAccount());
		feed.setPublishUserName(getMyNickName());
		feed.setFeedContent(text);
		// Epoch milliseconds as text; BroadcastDetailActivity reads this with Long.parseLong.
		feed.setFeedTime(String.valueOf(System.currentTimeMillis()));
		feed.setFeedType(FeedModel.FEED_TYPE_PUBLISH);
		feed.setContentType(feedClass);
		feed.setChannel(FeedModel.CHANNEL_MOBILE_CLIENT);
		return feed;
	}

	/**
	 * Uploads the attached media (unless a share already has its address), then publishes.
	 */
	private class ReleaseTask extends AsyncTask<Void, Void, Boolean> {

		private final String mText;

		ReleaseTask(String text) {
			mText = text;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog shows only when doInBackground will upload.
			if (mFeedClass != CLASS_TEXT && StringUtil.isNullOrEmpty(mMediaUrl)) {
				showProgressDialog(R.string.broadcast_uploading);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Nothing to upload for plain text, or for a share that already has its address.
			if (mFeedClass == CLASS_TEXT || !StringUtil.isNullOrEmpty(mMediaUrl)) {
				return true;
			}
			// Upload runs on the worker thread; AsyncTask makes these writes visible in
			// onPostExecute.
			mMediaUrl = upload(mFilePath);
			if (mMediaUrl == null) {
				return false;
			}
			// A failed thumbnail upload leaves mThumbUrl null; the video is still published
			// without it.
			if (mFeedClass == CLASS_VIDEO && FileUtil.isExistFile(mThumbPath)) {
				mThumbUrl = upload(mThumbPath);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			closeProgressDialog();
			if (!uploaded) {
				mSendBtn.setEnabled(true);
				showToast(R.string.broadcast_upload_faild);
				return;
			}
			FeedModel feed = newFeed(mText, mFeedClass);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(BroadcastManager.FEED_MODEL, feed);
			if (mFeedClass != CLASS_TEXT) {
				FeedMediaMapModel media = new FeedMediaMapModel();
				// media types of FeedMediaMapModel: 1 image, 2 audio, 3 video
				media.setMediaType(mFeedClass - 1);
				media.setMediaUrl(mMediaUrl);
				media.setMediaSmallUrl(mThumbUrl);
				media.setPlayTime(mPlayTime);
				// A share may carry no local file, so local paths and size are set only for files
				// that exist.
				if (FileUtil.isExistFile(mFilePath)) {
					media.setMediaFilePath(mFilePath);
					media.setMediaSize(getFileSize(mFilePath));
				}
				if (FileUtil.isExistFile(mThumbPath)) {
					media.setMediaSmallFilePath(mThumbPath);
				}
				map.put(BroadcastManager.MEDIA_MODEL, media);
			}
			new BroadcastManager().send(ReleaseBroadcastActivity.this,
					ReleaseBroadcastActivity.this, BroadcastManager.RELEASE_BROADCAST, map);
		}
	}

	/**
	 * Uploads one file to the net disk; returns its download address, or null on failure.
	 */
	private static String upload(String path) {
		// The MIME type comes from the file extension; a file with no known type is not uploaded.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(path));
		if (!FileUtil.isExistFile(path) || StringUtil.isNullOrEmpty(mimeType)) {
			Log.warn(TAG, "cannot upload " + path + ", type " + mimeType);
			return null;
		}
		String account = Config.getInstance().getUserAccount();
		NetDiskMultiPart multiPart = new NetDiskMultiPart();
		multiPart.setAccount(account);
		multiPart.setOperation(1);
		multiPart.addFile(new File(path), mimeType);

		NetDiskConnInfo connectionInfo = new NetDiskConnInfo();
		connectionInfo.setUserAccount(account);
		connectionInfo.setToken(Config.getInstance().getToken());
		connectionInfo.setTargetUrl(Config.getInstance().getNdUploadUrl());

		// Blocking network call; upload is called only from doInBackground.
		UploadResult result = (UploadResult) MultiPartUploader.upload(new UploadRequestWrapper(
				multiPart, connectionInfo), new NetDiskUploadRespHandler());
		if (result == null || result.getResult() != UploadResult.RESULT_OK
				|| result.getServerFileInfos() == null || result.getServerFileInfos().length == 0) {
			Log.warn(TAG, "upload failed: " + path);
			return null;
		}
		// One file is sent per upload, so only the first server entry is used.
		return result.getServerFileInfos()[0].getDownloadUrl();
	}

	@Override
	public void onResult(int action, Response response) {
		if (action != BroadcastManager.RELEASE_BROADCAST
				&& action != BroadcastManager.FORWARD_BROADCAST
				&& action != BroadcastManager.COMMENT_BROADCAST) {
			super.onResult(action, response);
			return;
		}
		// Re-enabled for every answer, so a failed send can be tried again.
		mSendBtn.setEnabled(true);
		// Sent only when the response succeeded and the result object is the Integer 0.
		boolean sent = response != null
				&& response.getResponseCode() == Response.ResponseCode.Succeed
				&& response.getObj() instanceof Integer && (Integer) response.getObj() == 0;
		switch (action) {
		case BroadcastManager.COMMENT_BROADCAST:
			showToast(sent ? R.string.comment_broadcast_success : R.string.comment_broadcast_faild);
			if (sent) {
				// Set before finish so BroadcastDetailActivity reloads its comments and counts.
				setResult(RESULT_OK);
			}
			break;
		case BroadcastManager.FORWARD_BROADCAST:
			showToast(sent ? R.string.forward_broadcast_success : R.string.forward_broadcast_faild);
			break;
		default:
			showToast(sent ? R.string.release_broadcast_success : R.string.release_broadcast_faild);
			// The Sina sync runs only after the broadcast itself was sent.
			if (sent && mSyncCheck.isChecked()) {
				syncToWeibo();
			}
			break;
		}
		if (sent) {
			// the feed list reloads from the database when it shows again
			BroadcastActivity.setNeedRefresh();
			finish();
		}
	}

	/**
	 * Posts the text (and a picture) to the bound Sina weibo; BroadcastActivity reports how it
	 * went.
	 */
	private void syncToWeibo() {
		// Only a picture goes to weibo; voice and video send the text alone.
		boolean hasImage = mFeedClass == CLASS_IMAGE && FileUtil.isExistFile(mFilePath);
		String text = mContentEdit.getText().toString().trim();
		if (StringUtil.isNullOrEmpty(text)) {
			// Weibo gets a fixed text when the broadcast has none.
			text = WoYouApp.getContext().getString(R.string.blog_send_share);
		}
		BlogSendMsgManager.getInstance().sendSectionWeibo(null, hasImage, text,
				hasImage ? mFilePath : null, BlogSendMsgManager.SYNC_BROADCAST_NEW_BLOG);
	}

	/**
	 * Size of a file in bytes, as text ("0" when it does not exist).
	 */
	public static String getFileSize(String path) {
		return String.valueOf(FileUtil.getFileLength(path));
	}
}
