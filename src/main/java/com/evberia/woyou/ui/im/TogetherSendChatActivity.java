/*
 * Composes one message (text, image, audio, video or a shared location) and sends it to several
 * receivers at once, then shows that send's history until it completes. onCreate reads intent
 * extras, initSharedData pre-fills the composer from a shared MessageModel, and
 * getTogetherSendData builds the receiver label. The receivers come either from a picked contact
 * list or, when the screen is reopened, from the stored conversation. The send click branches on
 * mediaType and mFilePath. Shared media that is not yet on disk is fetched through downMediaFile,
 * and onDownloadFinished resumes the action chosen by currentDownType. sendTogetherMessage stores
 * the conversation and registers a ContentObserver, and each change re-queries the history until
 * its status reads 2, which closes the screen.
 */
package com.evberia.woyou.ui.im;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.basic.AudioRecordButton;
import com.evberia.woyou.ui.basic.VideoRecordActivity;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.util.RequestCode;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFunction;
import com.evberia.woyou.utils.URIUtils;
import com.evberia.woyou.utils.WoYouCursorWrapper;
import com.lorremex.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the downloader callback so that shared media fetched on demand can resume a pending
 * preview, playback or send. The listener is added in onCreate and removed in onDestroy.
 */
public class TogetherSendChatActivity extends BaseChatActivity implements
		WoYouDownloader.DownloadFinishListener {
	/**
	 * Request code for ChooseUserActivity; onActivityResult matches it to rebuild the receiver
	 * list from the returned intent.
	 */
	public static final int REQUEST_CODE_TOGETHER_SEND_CHOOSE_USER = 204;
	/**
	 * Defaults to true, which means receivers come from the "extra_filter_list" extra. False means
	 * the screen was reopened from the conversation list, and mMsgId then names the stored
	 * conversation to load.
	 */
	public static final String EXTRA_IS_NEW_TOGETHER_SEND = "isNewTogetherSend";

	/**
	 * Carries a serialized MessageModel whose text and media pre-fill the composer in
	 * initSharedData.
	 */
	public static final String EXTRA_SHARED_MSG = "sharedMessage";
	/**
	 * Read with a default of 1 and handed to the downloader as its bisType when shared media must
	 * be fetched.
	 */
	public static final String EXTRA_SHARED_FROM = "sharedForm";

	/**
	 * Forwarded unchanged to ChooseUserActivity when more receivers are picked.
	 */
	public static final String EXTRA_HAS_SM_ABILITY = "hasSmAbility";
	public static final String EXTRA_HAS_CONTACTINDEX = "hasContactIndex";

	/**
	 * Created once by registerContentObserver after a send or a reopen; it triggers requery on
	 * every conversation change and is unregistered in onDestroy.
	 */
	private ContentObserver mHistoryObserver;
	private CursorAdapter mListAdapter;
	/**
	 * History cursor created by getListAdapter; it is null until the first requery call installs
	 * the adapter.
	 */
	private Cursor mCursor;

	private View chatEditorLayout;
	private TextView togetherSendReceiverNamesTxt;
	private ImageView togetherSendAddContactInfoBtn;

	private ListView mHistoryListView;

	/**
	 * Starts as the "_accountTo" extra and is replaced by the newly generated message id after a
	 * send. Both the stored-conversation lookup and the history cursor query by it.
	 */
	private String mMsgId;

	private boolean hasSmAbility = false;
	/**
	 * Set when any receiver is of type 2, meaning a phone-number contact. While it is set,
	 * onKeyBoardShown keeps the bottom bar hidden when the keyboard closes.
	 */
	private boolean hasContactIndex = false;
	private boolean isNewTogetherSend = true;
	private boolean mIsPlayingAudio = false;
	/**
	 * Set at the start of every sendTogetherMessage call, even one rejected for empty content.
	 * From then on, closing the keyboard keeps the bottom bar hidden.
	 */
	private boolean isSended = false;

	/**
	 * Selected receivers. Sending walks this list to build the conversation id, and the chooser
	 * receives it as the current selection.
	 */
	private ArrayList<ContactFriendCommon> togetherList;

	private View togetherSendMediaLayout;
	private ImageView showImageImg;
	private ImageView showVideoImg;
	private TextView showVideoPlayTimeTxt;
	private View togetherAutoLayout;
	private TextView autoTxt;
	private ImageView autoImg;
	private View togetherLocalLayout;
	private ImageView localImg;
	private TextView localTxt;

	private View togetherVedioLayout;
	private ImageView vedioImg;
	private LinearLayout msgHistoryLayout;

	private MyRecordInfoListener mRecordInfoListener;

	/**
	 * Row whose audio icon is reset to "start" when playback completes; it is cleared after that
	 * reset.
	 */
	private Holder mHolder;
	/**
	 * Last row bound by the adapter; onDestroy finalizes its progress text.
	 */
	private Holder holder;
	private String sharedLocalContent;
	private String sharedLocalDesc;
	/**
	 * True when a MessageModel arrived through EXTRA_SHARED_MSG. It picks the success toast
	 * wording and stops deleteTempMeidaFile from removing media files that belong to the shared
	 * message.
	 */
	private boolean isShared = false;

	/**
	 * Composer media kind, as labelled in the switches below: 0 none, 1 image, 2 audio, 3 video, 5
	 * location.
	 */
	private int mediaType;
	/**
	 * Local path of the media to send. When it is empty for a shared image, audio or video, the
	 * file must be downloaded from mSharedMediaUrl first.
	 */
	private String mFilePath;
	private String mThumbPath;

	/**
	 * Remote source of shared media. Together with mSharedFrom and mSharedMessageId it forms the
	 * downloader request, and mSharedMessageId also filters download callbacks.
	 */
	private String mSharedMediaUrl;
	private String mSharedVedioThumbUrl;
	private int mSharedFrom;
	private String mSharedMessageId;
	/**
	 * Length in seconds. Audio divides the recorded milliseconds by 1000, and video is clamped to
	 * 1..30 in onActivityResult.
	 */
	private long mediaPlayTime;
	private final int IMAGE_COMPRESS_QUALITY = 90;
	private final int IMAGE_THUMB_COMPRESS_QUALITY = 40;
	/**
	 * Written just before each downMediaFile call and read when the callback arrives. A newer
	 * request therefore replaces the purpose of an older one that is still running.
	 */
	private int currentDownType = 0;// 0 发送;1 图片;2音频;3视频10: 视频缩略图
	/**
	 * Produces a 14-digit, second-resolution name for compressed images. The full image and its
	 * ".thumb" copy share one stamp because compressAndSaveBitmap formats a single captured time.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * File name used when the camera returns only a bitmap in its "data" extra instead of a URI.
	 */
	public static final String TAKE_PICTURE_NAME = "together_send_temp_img.jpg";

	/**
	 * Message id of the history row shown with the "stop" icon in bindValue. It is cleared by
	 * stopPlayAudioAndReset.
	 */
	private String mLastPlayingAudioMsgId;

	private static final int CURRENT_DOWNTYPE_VEDIO_THUMB = 10;

	private final String TAG = "TogetherSendChatActivity";

	/**
	 * Shows or hides the bottom bar on request from onKeyBoardShown, showMediaView and the
	 * location case.
	 */
	private SyncHandler mHandler = new SyncHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.debug(TAG, "onCreate(" + savedInstanceState + ")");
		// Read before getTogetherSendData because the reopened path queries the stored
		// conversation by this id.
		mMsgId = getIntent().getStringExtra("_accountTo");
		setContentView(R.layout.together_send_chat);
		// initView must come first because initSharedData writes into its views. initSharedData
		// must also precede getTogetherSendData, which checks mediaType 5 to decide whether to
		// show the bottom bar.
		initView();
		initSharedData();
		getTogetherSendData(getIntent());
		// 添加下载的回调
		WoYouDownloader.getInstance(this).addDownloadFinishListener(this);
	}

	@Override
	protected void onDestroy() {
		Log.debug(TAG, "onDestroy()...");
		ContentResolver cr = getContentResolver();
		// Unregistering stops requery from running against this activity after it is gone.
		if (mHistoryObserver != null) {
			cr.unregisterContentObserver(mHistoryObserver);
			mHistoryObserver = null;
		}

		if (mListAdapter != null) {
			// Passing null to changeCursor closes the adapter's current cursor.
			mListAdapter.changeCursor(null);
		}

		if (holder != null) {
			holder.sendProgressText.doFinalize();
		}
		// 反注册下载的回调
		WoYouDownloader.getInstance(this).removeDownloadFinishListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.debug(TAG, "mFilePath: " + mFilePath);
		// Stops audio started from the preview or a history row so that it does not keep playing
		// after the screen leaves the foreground.
		stopPlayAudioAndReset();
		super.onPause();
	}

	@Override
	protected void initView() {
		super.initView();
		// Caps the editor at the same integer resource that initSharedData uses to truncate shared
		// text.
		getChatEditText().setMaxCharLength(
				getResources().getInteger(R.integer.text_max_length)); // 设置输入字数上线
		mHistoryListView = (ListView) findViewById(R.id.together_send_history);
		msgHistoryLayout = (LinearLayout) findViewById(R.id.msg_history_layout);
		msgHistoryLayout.setOnClickListener(this);
		mHistoryListView.setVerticalScrollBarEnabled(false);

		getTitleView().setText(R.string.together_send_title);
		// INVISIBLE rather than GONE keeps the title bar layout balanced while hiding its
		// right-hand control.
		findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);

		chatEditorLayout = findViewById(R.id.chat_editor_layout);
		togetherSendReceiverNamesTxt = (TextView) findViewById(R.id.together_send_receiver_names);
		togetherSendAddContactInfoBtn = (ImageView) findViewById(R.id.together_send_add_receiver);
		togetherSendAddContactInfoBtn.setOnClickListener(this);

		// Both flags are read here so that initSharedData and getTogetherSendData, which run next
		// in onCreate, see them.
		hasSmAbility = getIntent().getBooleanExtra(EXTRA_HAS_SM_ABILITY, false);
		isNewTogetherSend = getIntent().getBooleanExtra(
				EXTRA_IS_NEW_TOGETHER_SEND, true);

		togetherSendMediaLayout = findViewById(R.id.together_send_media_layout);
		togetherSendMediaLayout.setVerticalScrollBarEnabled(false);
		showImageImg = (ImageView) findViewById(R.id.together_send_media_content);
		showImageImg.setOnClickListener(this);
		showVideoImg = (ImageView) findViewById(R.id.together_send_play_vedio);
		showVideoPlayTimeTxt = (TextView) findViewById(R.id.together_send_vedio_playTime);
		togetherAutoLayout = findViewById(R.id.together_send_audio_layout);
		autoTxt = (TextView) findViewById(R.id.together_send_play_time);
		autoImg = (ImageView) findViewById(R.id.together_send_play_audio);
		autoImg.setOnClickListener(this);
		togetherVedioLayout = findViewById(R.id.together_send_vedio_layout);
		togetherVedioLayout.setOnClickListener(this);
		// Both fields are looked up with the same view id, so the video and audio play controls
		// resolve to one view.
		vedioImg = (ImageView) findViewById(R.id.together_send_play_audio);
		vedioImg.setOnClickListener(this);
		togetherLocalLayout = findViewById(R.id.together_send_local_layout);
		togetherLocalLayout.setOnClickListener(this);
		localImg = (ImageView) findViewById(R.id.together_send_local_img);
		localTxt = (TextView) findViewById(R.id.together_send_local_info);
	}

	private void initSharedData() {
		MessageModel sharedMsg = (MessageModel) getIntent().getSerializableExtra(
				EXTRA_SHARED_MSG);
		if (sharedMsg != null) {// 如果是分享过来的
			// Once set, this stays true for the activity's lifetime because resetNoShared leaves
			// it untouched.
			isShared = true;
			String sharedText = sharedMsg.getMsgContent();
			MediaIndexModel sharedMedia = sharedMsg.getMediaIndex();
			Log.debug(TAG, "分享传入的数据： " + sharedMsg.toString());
			Log.debug(TAG, "sharedText: " + sharedText);
			boolean isNeedToastKeyBoard = false;
			// 分享文字内容;
			if (!StringUtil.isNullOrEmpty(sharedText)) {
				isNeedToastKeyBoard = true;
				int maxSize = getResources().getInteger(
						R.integer.text_max_length);
				// Cut to the editor's maximum length so the pre-filled text is accepted as a
				// whole, and the cursor is then placed at its end.
				sharedText = StringUtil.subString(sharedText, maxSize);
				getChatEditText().setText(sharedText);
				getChatEditText().setSelection(sharedText.length());
			}
			if (sharedMedia != null) {
				Log.debug(TAG, "分享多媒体，传入参数： " + sharedMedia.toString());
				mFilePath = sharedMedia.getMediaPath();
				mThumbPath = sharedMedia.getMediaSmallPath();

				mSharedMediaUrl = sharedMedia.getMediaURL();
				mSharedVedioThumbUrl = sharedMedia.getMediaSmallURL();
				// Used only if the file must later be downloaded; it is passed as bisType to
				// downMediaFile.
				mSharedFrom = getIntent().getIntExtra(EXTRA_SHARED_FROM, 1);
				mSharedMessageId = sharedMedia.getMsgId();
				switch (sharedMedia.getMediaType()) {
				case 1:// 图片
					mediaType = 1;
					isNeedToastKeyBoard = true;
					// Without a local thumbnail a placeholder icon is shown instead of a decoded
					// bitmap. The full image is fetched later when the preview is tapped or the
					// message is sent.
					if (StringUtil.isNullOrEmpty(mThumbPath)) {
						showImageImg
								.setImageResource(R.drawable.image_symbol);
						showImageImg.setVisibility(View.VISIBLE);
						togetherSendMediaLayout.setVisibility(View.VISIBLE);
						togetherAutoLayout.setVisibility(View.GONE);
						msgHistoryLayout.setVisibility(View.GONE);
						getChatEditText().setHint(R.string.say_something);
						getChatEditText().setEnabled(true);
						getPickEmotionButton().setEnabled(true);
					} else {
						// The full file is preferred over the thumbnail when both paths exist,
						// because showMediaView scales whatever it loads down to 100x100.
						String tempPath = mThumbPath;
						if (!StringUtil.isNullOrEmpty(mFilePath)) {
							tempPath = mFilePath;
						}
						showMediaView(mediaType, tempPath, null, null);
					}
					break;
				case 2:// 音频
					mediaType = 2;
					mediaPlayTime = sharedMedia.getPlayTime();
					// Audio has no preview image, so only the play time is passed and the editor
					// is locked by showMediaView.
					showMediaView(mediaType, null, sharedMedia
							.getPlayTime(), null);
					break;
				case 3:// 视频
					mediaType = 3;
					mediaPlayTime = sharedMedia.getPlayTime();
					showMediaView(mediaType, mThumbPath, sharedMedia
							.getPlayTime(), null);
					// A shared video with no local thumbnail triggers a thumbnail download. The
					// fetch uses the video media type with the thumbnail URL, and the
					// CURRENT_DOWNTYPE_VEDIO_THUMB tag makes onDownloadFinished only refresh the
					// preview.
					if (StringUtil.isNullOrEmpty(mThumbPath)) {
						currentDownType = CURRENT_DOWNTYPE_VEDIO_THUMB;
						downMediaFile(mediaType, mSharedVedioThumbUrl,
								mSharedFrom, mSharedMessageId);
					}
					break;
				case 5:// 位置
					// Locations are sent without typed text, so the keyboard stays closed here.
					isNeedToastKeyBoard = false;
					sharedLocalContent = sharedMedia.getMediaContent();
					sharedLocalDesc = sharedMedia.getMediaRemark();
					mediaType = 5;
					mFilePath = sharedMedia.getMediaPath();
					mSharedMessageId = sharedMedia.getMsgId();
					// sharedLocalContent keeps the coordinate string for the map action and the
					// send path, while the description becomes the preview text.
					showMediaView(mediaType, mFilePath, null, sharedLocalDesc);
					break;
				default:
					break;
				}
			}
			if (isShared) {
				Log.debug(TAG, "shared to friends ....");
				getTitleView().setText(R.string.together_send_share_title);
				// Focus is requested at once, but the soft keyboard is toggled 400 ms later on a
				// Timer thread, giving the layout time to settle first.
				if (isNeedToastKeyBoard) {
					getChatEditText().requestFocus();
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}, 400);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_button:
			hideKeyboard();
			finish();
			break;
		case R.id.left_image:
			// Builds a pop-up menu with a single video entry. Index 0 opens the recorder, and
			// every choice closes the menu.
			Button[] btn = super.createNewPopMenus(R.string.im_video);
			for (int i = 0; i < btn.length; i++) {
				final int index = i;
				btn[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (index) {
						case 0:// 拍摄
							// Recording is refused with a toast when external storage is not
							// mounted or FileUtil reports too little free space.
							if (!StringUtil.equals(Environment
									.getExternalStorageState(),
									Environment.MEDIA_MOUNTED)) {
								showToast(R.string.no_sdcasd);
								break;
							}
							if (!FileUtil.isSuitableSizeForSDCard()) {
								showToast(R.string.sdcasd_no_size);
								break;
							}
							Intent takeVideo = new Intent(
									TogetherSendChatActivity.this,
									VideoRecordActivity.class);
							takeVideo.putExtra("VIDEO_SEND_BTN_TYPE", 1);
							// The recorder's result arrives as RequestCode.TAKE_VIDEO with
							// "MediaPath", "ImageThumbPath" and "VideoDuration" extras.
							startActivityForResult(takeVideo, RequestCode.TAKE_VIDEO);
							break;	
						}
						dismissCaptureMenu();
					}
				});
			}
			mPopupWindow.showAtLocation(mPopupContentView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.right_image:
			// Offers two choices: index 0 takes a camera picture and index 1 picks from the
			// gallery.
			Button[] imgPmenuBt = super.createNewPopMenus(
					R.string.im_camera,
					R.string.im_picture);
			for (int i = 0; i < imgPmenuBt.length; i++) {
				final int index = i;
				imgPmenuBt[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (index) {
						case 0:// 拍摄
							if (!StringUtil.equals(Environment
									.getExternalStorageState(),
									Environment.MEDIA_MOUNTED)) {
								showToast(R.string.no_sdcasd);
								break;
							}
							if (!FileUtil.isSuitableSizeForSDCard()) {
								showToast(R.string.sdcasd_no_size);
								break;
							}
							// Removes the composer's previous recorded audio or video before a new
							// picture replaces it. This is skipped when the content came from a
							// share.
							deleteTempMeidaFile(mediaType, mFilePath, mThumbPath);
							Intent takePicture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(takePicture, RequestCode.TAKE_PICTURE);
							break;
						case 1:// 相册
							Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
							photoPicker.setType("image/*");
							startActivityForResult(photoPicker, RequestCode.ATTACH_IMAGE);
							break;
						}
						dismissCaptureMenu();
					}
				});
			}
			mPopupWindow.showAtLocation(mPopupContentView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.send:
			// The text is trimmed, so input made only of spaces counts as empty in
			// sendTogetherMessage.
			String msgContent = getChatEditText().getText().toString().trim();
			if (StringUtil.isNullOrEmpty(mFilePath)
					&& mediaType == 0) {
				// With no file and no media type, only text is sent, as a text message.
				sendTogetherMessage(msgContent, null);
			} else {
				if (mediaType != 0) {
					// Shared image, audio or video that is not on disk yet is downloaded first.
					// currentDownType 0 makes onDownloadFinished send it once the file arrives.
					if (StringUtil.isNullOrEmpty(mFilePath)
							&& (mediaType == 1
									|| mediaType == 2 || mediaType == 3)) {
						currentDownType = 0;
						downMediaFile(mediaType, mSharedMediaUrl, mSharedFrom,
								mSharedMessageId);
						showToast(R.string.downloading);
					} else if (mediaType == 1) {// 普通图片
						// compressAndSaveBitmap also rewrites mFilePath to the compressed
						// full-size copy. Because mFilePath is read after the call, the compressed
						// file is the one that gets sent.
						mThumbPath = compressAndSaveBitmap(mFilePath);
						sendTogetherMessage(msgContent, mediaType, mFilePath,
								mThumbPath);
					} else if (mediaType == 2) {// 音频
						// Sending audio resets the preview's play flag. The message carries no
						// text, because the editor is locked for audio.
						mIsPlayingAudio = false;
						MediaIndexModel media = new MediaIndexModel();
						media.setMediaType(2);
						media.setMediaPath(mFilePath);
						media.setPlayTime((int) mediaPlayTime);
						// The size is stored as a string of the file length in bytes.
						media.setMediaSize(String.valueOf(FileUtil
								.getFileLength(mFilePath)));
						sendTogetherMessage(null, media);
					} else if (mediaType == 3) {// 视频
						MediaIndexModel media = new MediaIndexModel();
						media.setMediaType(3);
						media.setMediaPath(mFilePath);
						media.setMediaSmallPath(mThumbPath);
						media.setPlayTime((int) mediaPlayTime);
						media.setMediaSize(String.valueOf(FileUtil
								.getFileLength(mFilePath)));
						sendTogetherMessage(null, media);
					} else if (mediaType == 5) {// 位置
						MediaIndexModel mediaIndex = new MediaIndexModel();
						mediaIndex.setMediaType(mediaType);
						mediaIndex.setMediaPath(mFilePath);
						mediaIndex.setMediaContent(sharedLocalContent);
						mediaIndex.setMediaRemark(sharedLocalDesc);
						// The location's map image is compressed like a photo, which also moves
						// mFilePath to the compressed copy. The place description doubles as the
						// message text.
						mThumbPath = compressAndSaveBitmap(mFilePath);
						mediaIndex.setMediaSmallPath(mThumbPath);
						sendTogetherMessage(sharedLocalDesc,mediaIndex);
					}
				}
			}
			// Closes the emotion pop-up whichever branch was taken above.
			EmotionWindow.getCurrInstance(this).closePopWindow();
			break;
		case R.id.image_send:
			// Row controls find their Holder by climbing to the row view that carries it as a tag.
			// Image buttons go up five parents, location and media go up six, and audio goes up
			// five, so these depths must follow the row layout.
			Holder holder = (Holder) ((View) view.getParent()
					.getParent().getParent().getParent().getParent())
					.getTag();
			// Image preview is allowed only for media messages whose status is not 1, 100 or 2.
			if (holder.msgType == 2
					&& holder.iMsgStatus != 1
					&& holder.iMsgStatus != 100
					&& holder.iMsgStatus != 2
					&& holder.mediaType == 1) {
				viewImage(holder.mediaPath);
			}
			break;
		case R.id.location_send:
			holder = (Holder) ((View) view.getParent().getParent()
					.getParent().getParent().getParent().getParent()).getTag();
			// Location rows open the map for any status. Failures from the map call are turned
			// into a toast.
			if (holder.msgType == 2
					&& holder.mediaType == 5) {
				try {
					SystemFunction.showLocationInGoogleMaps(this,
							holder.longitude, holder.latitude);
				} catch (Exception e) {
					showToast(R.string.show_location_in_google_maps_failed);
				}
			}
			break;
		case R.id.media_send:
		case R.id.video_send_play_flag:
			holder = (Holder) ((View) view.getParent().getParent()
					.getParent().getParent().getParent().getParent()).getTag();
			if (holder.msgType == 2
					&& holder.iMsgStatus != 1
					&& holder.iMsgStatus != 100
					&& holder.iMsgStatus != 2) {
				// 允许多媒体预览
				if (holder.mediaType == 1) {
					viewImage(holder.mediaPath);
					// Returning here skips the final break; an image row never reaches the video
					// check below.
					return;
				}
				if (holder.mediaType == 3) {
					openMediaWithPlayVideo(holder.mediaPath);
				}
			}
			break;
		case R.id.audio_send:
			holder = (Holder) ((View) view.getParent().getParent()
					.getParent().getParent().getParent()).getTag();
			if (holder.msgType == 2
					&& holder.mediaType == 2
					&& holder.iMsgStatus != 1
					&& holder.iMsgStatus != 100
					&& holder.iMsgStatus != 2) {
				// stopPlayAudioAndReset runs before the toggle, so the row acts on the previous
				// mIsPlayingAudio value. The toggle starts playback when it was false and shows
				// "start" again when it was true.
				stopPlayAudioAndReset();
				if (!mIsPlayingAudio) {
					holder.sendAudio.setImageResource(R.drawable.record_button_stop);
					playAudio(holder.mediaPath);
					mIsPlayingAudio = true;
				} else {
					holder.sendAudio
							.setImageResource(R.drawable.record_button_start);
					stopPlayAudioAndReset();
					mIsPlayingAudio = false;
				}
			}
			break;
		case R.id.together_send_media_content: // 查看图片
			Log.debug(TAG, "=====>> 查看多媒体【图片】, mFilePath: " + mFilePath);
			// Tapping the image preview while the shared file is absent downloads it with
			// currentDownType 1, so the callback opens the image.
			if (StringUtil.isNullOrEmpty(mFilePath)
					&& mediaType == 1) {
				currentDownType = mediaType;
				downMediaFile(mediaType, mSharedMediaUrl, mSharedFrom,
						mSharedMessageId);
				showToast(R.string.downloading);
				return;
			}
			viewImage(mFilePath);
			break;
		case R.id.together_send_play_audio: // 查看音频
			Log.debug(TAG, "=====>> 查看多媒体【音频】, mFilePath: " + mFilePath);
			// The same download-then-play pattern applies to audio: tag 2 makes the callback play
			// the file once it arrives.
			if (StringUtil.isNullOrEmpty(mFilePath)
					&& mediaType == 2) {
				currentDownType = mediaType;
				downMediaFile(mediaType, mSharedMediaUrl, mSharedFrom,
						mSharedMessageId);
				showToast(R.string.downloading);
				return;
			}
			if (!mIsPlayingAudio) {
				autoImg.setImageResource(R.drawable.record_button_stop);
				playAudio(mFilePath);
				mIsPlayingAudio = true;
			} else {
				autoImg.setImageResource(R.drawable.record_button_start);
				stopPlayAudioAndReset();
				mIsPlayingAudio = false;
			}
			break;
		case R.id.together_send_vedio_layout:
		case R.id.together_send_video_preview: // 查看视频
			Log.debug(TAG, "=====>> 查看多媒体【视频】, mFilePath: " + mFilePath);
			// The video preview downloads with tag 3 when the file is absent, and opens the
			// external player otherwise.
			if (StringUtil.isNullOrEmpty(mFilePath) && mediaType == 3) {
				currentDownType = mediaType;
				downMediaFile(mediaType, mSharedMediaUrl, mSharedFrom,
						mSharedMessageId);
				showToast(R.string.downloading);
				return;
			}
			openMediaWithPlayVideo(mFilePath);
			break;
		case R.id.together_send_local_layout:// 查看位置
			Log.debug(TAG, "=====>> 查看分享位置【地图】, sharedLocalContent: "
					+ sharedLocalContent);
			// The coordinate string is split at its first comma into longitude and latitude, for
			// example "116.3,39.9" becomes "116.3" and "39.9".
			int firstCIndex = sharedLocalContent.indexOf(',');
			String longitude = sharedLocalContent.substring(0, firstCIndex);
			String latitude = sharedLocalContent.substring(firstCIndex + 1);
			stopPlayAudioAndReset();
			try {
				SystemFunction.showLocationInGoogleMaps(this, longitude,
						latitude);
			} catch (Exception e) {
				showToast(R.string.show_location_in_google_maps_failed);
			}
			break;
		case R.id.together_send_add_receiver:
			// Cleared here because getTogetherSendData recomputes it from the chooser's result.
			hasContactIndex = false;
			Intent chooseUserIntent = new Intent(this, ChooseUserActivity.class);
			chooseUserIntent.putExtra(EXTRA_HAS_SM_ABILITY, hasSmAbility);
			chooseUserIntent.putExtra("extra_filter_list", togetherList);
			boolean hasMedia = false;
			// Tells the chooser whether a media file is attached to the composer.
			if (!StringUtil.isNullOrEmpty(mFilePath)) {
				hasMedia = true;
			}
			chooseUserIntent.putExtra("extra_has_media", hasMedia);
			startActivityForResult(chooseUserIntent,
					REQUEST_CODE_TOGETHER_SEND_CHOOSE_USER);
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.debug(TAG, "requestCode:" + requestCode + ", resultCode:"
				+ resultCode + ", data:" + data);
		Uri selectUri;
		String photoPath;
		switch (requestCode) {
		case REQUEST_CODE_TOGETHER_SEND_CHOOSE_USER:
			// The chat type is set to 3 even when the chooser was cancelled, while the receiver
			// list is rebuilt only for RESULT_OK with data.
			setCurrentChatType(3);
			if (data != null && resultCode == RESULT_OK) {
				getTogetherSendData(data);
			}
			Log.debug(TAG, "mCurrentChatType==> " + getCurrentChatType());
			break;
		case 1091:// 选择音频
			Log.info(TAG, "================>> 录制音频 ");
			// Recordings shorter than 1000 ms are rejected. The check happens before the result
			// code or data are inspected.
			if (getAudioRecordTime() < 1000) {
				showToast(R.string.audio_record_time_too_short);
				return;
			}
			if (data != null && data.hasExtra("audioFilePath")) {
				deleteTempMeidaFile(mediaType, mFilePath, mThumbPath);
				getChatEditText().setText("");
				getChatEditText().setHint(R.string.say_something);
				mFilePath = null;
				mThumbPath = null;
				mediaType = 0;
				String audioFilePath = data.getStringExtra("audioFilePath");
				mFilePath = audioFilePath;
				Log.debug(TAG, "音频路径, filePath: " + mFilePath);
				mediaType = 2;
				// The length is truncated to whole seconds, for example 4500 ms becomes 4.
				mediaPlayTime = getAudioRecordTime() / 1000;
				mThumbPath = null;
				resetNoShared();
				showMediaView(mediaType, null, (int) mediaPlayTime, null);
			}
			break;
		case RequestCode.ATTACH_IMAGE:// 选择图片
			Log.info(TAG, "================>> 从相册获取");
			if (data != null && resultCode == RESULT_OK) {
				selectUri = data.getData();
				deleteTempMeidaFile(mediaType, mFilePath, mThumbPath);
				if (selectUri.toString().startsWith("content")) {
					photoPath = getPathFromUri(selectUri);
				} else {
					photoPath = selectUri.toString().substring(
							selectUri.toString().indexOf(":") + 3);
				}
				// An unresolved path shows a toast and clears the composer back to the history
				// view.
				if (StringUtil.isNullOrEmpty(photoPath)) {
					showToast(R.string.together_send_selected_photo_invalid);
					resetToPreSendView();
					break;
				}
				try {
					// Percent-escapes in the path are decoded, so "%20" becomes a space. A decode
					// failure keeps the raw path.
					photoPath = URLDecoder.decode(photoPath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				mFilePath = photoPath;
				Log.debug(TAG, "相册图片路径, filePath: " + mFilePath);
				mediaType = 1;
				mThumbPath = null;
				mediaPlayTime = 0;
				resetNoShared();
				showMediaView(mediaType, mFilePath, null, null);
			}
			break;
		case RequestCode.TAKE_PICTURE:// 照片
			Log.info(TAG, "================>> 拍摄照片选择, filePath: " + mFilePath);
			// No result-code check is made here; a cancelled capture normally returns null data
			// and leaves the composer unchanged.
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// A returned URI is turned into a file path. Otherwise the small bitmap in the
					// "data" extra is saved to TAKE_PICTURE_NAME and that file is used.
					mFilePath = new URIUtils().getPathFromUri(uri);
				} else {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						mFilePath = FileUtil.saveBitmapToFile(
								Bitmap.class.cast(bundle.get("data")),
								TAKE_PICTURE_NAME);
					}
				}
				if (StringUtil.isNullOrEmpty(mFilePath)) {
					Log.debug(TAG, "REQUEST_CODE_TAKE_PICTURE, filePath is null...");
					Toast.makeText(this, R.string.camera_file_path_not_exist,
							Toast.LENGTH_SHORT).show();
				} else {
					File file = new File(mFilePath);
					// The picture is shown only if the file exists. Otherwise a cancel toast is
					// shown and the composer is reset.
					if (file.exists()) {
						mFilePath = file.getAbsolutePath();
						mediaType = 1;
						mThumbPath = null;
						mediaPlayTime = 0;
						resetNoShared();
						showMediaView(mediaType, mFilePath, null, null);
					}else{
						showToast(R.string.cancel_operator);
						resetToPreSendView();
					}
				}
			}
			break;
		case RequestCode.TAKE_VIDEO:// 视频
			Log.info(TAG, "================>> 拍摄视频");
			if (data != null && resultCode == RESULT_OK) {
				String videoPath = data.getStringExtra("MediaPath");
				String videoThumbPath = data.getStringExtra("ImageThumbPath");
				// Defaults to 1 when the recorder omits the duration.
				int duration = data.getIntExtra("VideoDuration", 1);
				// 上限规定30s，不足1s按1s算
				Log.debug(TAG, "压缩后时长： " + duration);
				// Clamps the duration to 1..30 seconds, so 45 becomes 30 and 0 becomes 1.
				if (duration > 30) {
					duration = 30;
				} else if (duration < 1) {
					duration = 1;
				}
				if (!StringUtil.isNullOrEmpty(videoPath)) {
					// The previous media is deleted and the text cleared before the new video
					// takes over, because video messages carry no text.
					deleteTempMeidaFile(mediaType, mFilePath, mThumbPath);
					getChatEditText().setText("");
					getChatEditText().setHint(R.string.say_something);
					mFilePath = null;
					mThumbPath = null;
					mediaType = 0;
					mFilePath = videoPath;// 视频路径
					mThumbPath = videoThumbPath;// 视频缩略图路径
					mediaPlayTime = duration;
					if (StringUtil.isNullOrEmpty(mFilePath)) {
						Toast.makeText(this, R.string.vedio_file_path_not_exist,
								Toast.LENGTH_SHORT).show();
					} else {
						Log.debug(TAG, "视频路径： filePath: " + mFilePath + ", 缩略图路径："
								+ mThumbPath + ", 时长：" + mediaPlayTime);
						mediaType = 3;
						resetNoShared();
						showMediaView(mediaType, mThumbPath,
								(int) mediaPlayTime, null);
					}

				} else {
					Log.debug(TAG, "REQUEST_CODE_TAKE_VIDEO, filePath is null...");
					Toast.makeText(this, R.string.vedio_file_path_not_exist,
							Toast.LENGTH_SHORT).show();

				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	public void onKeyBoardShown(boolean shown) {
		Log.debug(TAG, "onKeyBoardShown... shown: " + shown);
		// The bottom bar is always hidden while the keyboard is up. When it closes, the bar stays
		// hidden after a send, for phone-number receivers, or for a location.
		if (shown) {
			mHandler.doHideBottomBar();
		} else {
			if (hasContactIndex || mediaType == 5
					|| isSended) {
				mHandler.doHideBottomBar();
				Log.debug(TAG, "onKeyBoardShown, hasContactIndex: "
						+ hasContactIndex + "mediaType: " + mediaType);
			} else {
				mHandler.doShowBottomBar();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		autoImg.setImageResource(R.drawable.record_button_start);
		// Resets both the preview button and the history row that was playing, then forgets that
		// row.
		if (mHolder != null) {
			mHolder.sendAudio.setImageResource(R.drawable.record_button_start);
			mHolder = null;
		}
		super.onCompletion(mediaPlayer);
	}

	@Override
	public boolean onRecordEvent(Context context, View view,
			AudioRecordButton.OnRecordEventListener.RecordEvent recordEvent) {
		// Any recording event first stops playback, so recording and playing never overlap.
		stopPlayAudioAndReset();
		return super.onRecordEvent(context, view, recordEvent);
	}

	@Override
	public void onRecordInfo(Context context, int maxTime, int timeNow) {
		getRecordInfoListener().onRecordInfo(context, maxTime, timeNow);
	}

	/**
	 * Creates the listener lazily on first use and reuses it for later record-progress updates.
	 */
	private MyRecordInfoListener getRecordInfoListener() {
		if (mRecordInfoListener == null) {
			mRecordInfoListener = new MyRecordInfoListener(this);
		}
		return mRecordInfoListener;
	}

	private void sendTogetherMessage(String textContent, int mediaType,
			String filePath, String thumbFilePath) {
		// Wraps a path and thumbnail into a MediaIndexModel so that image sends share the general
		// send path.
		MediaIndexModel mediaIndex = new MediaIndexModel();
		mediaIndex.setMediaType(mediaType);
		mediaIndex.setMediaPath(filePath);
		mediaIndex.setMediaSmallPath(thumbFilePath); // 添加媒体对应的缩略图
		sendTogetherMessage(textContent, mediaIndex);
	}

	private void sendTogetherMessage(String textContent, MediaIndexModel media) {
		// Set before the content check, so an empty, rejected send still counts for
		// onKeyBoardShown.
		isSended = true;
		StringBuilder conversationId = new StringBuilder();
		ArrayList<String> receiverNames = new ArrayList<String>();
		// Rejects a send that has neither media nor text. A receiver list that is null or empty is
		// rejected separately with its own toast.
		if (media == null && StringUtil.isNullOrEmpty(textContent)) {
			showToast(R.string.msgcontent_is_empty);
		} else {
			if (togetherList != null && togetherList.size() > 0) {
				for (ContactFriendCommon info : togetherList) {
					int commonType = info.getType();
					// Type 2 contacts add their mobile number with dashes removed, and type 1
					// contacts add their friend id with an "@" marker. For example "12-34" and
					// "u1" give "1234,u1@". Other types add only a display name.
					if (commonType == 2) {
						conversationId.append(
								info.getMobileNum().replaceAll("-", ""))
								.append(",");
					} else if (commonType == 1) {
						conversationId.append(info.getFriendUserId())
								.append("@,");
					}
					receiverNames.add(info.getDisplayName());
				}
				// Drops the trailing comma left by the last receiver.
				conversationId.deleteCharAt(conversationId.length() - 1);
				String msgId = MessageUtils.generateMsgId();
				// Stores the conversation with a new message id, then points mMsgId at it so the
				// history cursor queries this send.
				insertToDB(conversationId.toString(), msgId, textContent,
						receiverNames, media);
				mMsgId = msgId;
				// The first requery installs the adapter and cursor. The observer then reports
				// later status changes for this message.
				requery();
				scrollToLastItem();
				registerContentObserver(getUserId_2(), msgId);
				postToService(msgId);
				hideKeyboard();
				// Editing, sending and receiver picking are locked and the editor is hidden,
				// because the screen now only follows this send.
				setEnabled(false);
				setVisibility(false);
				isNewTogetherSend = false;
				// Clears the composer fields and swaps the media preview for the history list.
				resetToPreSendView();
			} else {
				showToast(R.string.together_send_alert_no_receiver);
			}
		}
	}

	private void insertToDB(String conversationId, String msgId,
			String textContent, List<String> receiverNames, MediaIndexModel media) {
		String msgTime = Constants.MyDateFormat.TIMESTAMP_DF
				.format(new Date());

		ConversationModel conversationModel = new ConversationModel();
		conversationModel.setConversationId(conversationId.toString());
		// Conversation type 3 marks a multi-receiver send. The initial last status of 1 is one
		// that setStatus shows as "sending".
		conversationModel.setConversationType(3);
		if (!StringUtil.isNullOrEmpty(textContent)) {
			conversationModel.setLastMsgContent(textContent);
		}
		conversationModel.setLastMsgId(msgId);
		conversationModel.setLastMsgStatus(1);
		conversationModel.setLastTime(msgTime);
		conversationModel.setReceiversName(receiverNames);
		if (media != null) {
			// The message type is 2 when media is attached and 1 for text only. The media record
			// takes the same message id so the two can be joined later.
			conversationModel.setLastMsgType(2);
			media.setMsgId(conversationModel.getLastMsgId());
			conversationModel.setMedia(media);
		} else {
			conversationModel.setLastMsgType(1);
		}
		getConversationDbAdapter().insertConversation(getUserId_2(),
				conversationModel);
	}

	// 在主线程中做
	private synchronized void requery() {
		// The first call only creates the adapter and cursor. Later calls return early when the
		// cursor is null or empty.
		if (mHistoryListView.getAdapter() == null) {
			mHistoryListView.setAdapter(getListAdapter());
		} else if (mCursor == null || mCursor.getCount() == 0) {
			Log.debug(TAG, "requery: mCursor == null || mCursor.getCount == 0"
					+ mCursor);
			return;
		} else {
			try {
				// After the requery, lastMsgStatus is read at the cursor's current row. A value of
				// 2 shows the success toast, worded for a share or a plain send, and closes the
				// screen. The check requires the column index to be above 0.
				mCursor.requery();
				int lastStatus = mCursor.getColumnIndex("lastMsgStatus");
				if (lastStatus > 0 && mCursor.getInt(lastStatus) == 2) {
					if (isShared) {
						Toast.makeText(TogetherSendChatActivity.this,
								R.string.together_send_shared_success,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(TogetherSendChatActivity.this,
								R.string.together_send_success,
								Toast.LENGTH_LONG).show();
					}
					Log.debug(TAG, "finish()当前页面...");
					TogetherSendChatActivity.this.finish();
				} else {
					Log.error(TAG, "mCursor.requery() error, >>>>>>>>>>>>>>> "
							+ mCursor);
				}
			} catch (Exception e) {
				Log.error(TAG,
						"mCursor.requery() error,  mCurrsor has been closed....");
			}
		}
	}

	/**
	 * Toggles every input on the screen together, including the record button and the title bar
	 * buttons.
	 */
	private void setEnabled(boolean enabled) {
		getPickEmotionButton().setEnabled(enabled);
		getChatEditText().setEnabled(enabled);
		getChatEditText().setFocusable(enabled);
		getChatEditText().setFocusableInTouchMode(enabled);
		getSendButton().setEnabled(enabled);
		getSendButton().setClickable(enabled);
		findViewById(R.id.record_button).setEnabled(enabled);
		getLeftButton().setEnabled(enabled);
		getRightButton().setEnabled(enabled);
		togetherSendAddContactInfoBtn.setClickable(enabled);
	}

	/**
	 * Shows or hides both the editor and the bottom bar. It also sets the add-receiver button's
	 * clickability, as setEnabled does.
	 */
	private void setVisibility(boolean enabled) {
		if (enabled) {
			chatEditorLayout.setVisibility(View.VISIBLE);
			getBottomBar().setVisibility(View.VISIBLE);
		} else {
			chatEditorLayout.setVisibility(View.GONE);
			getBottomBar().setVisibility(View.GONE);
		}
		togetherSendAddContactInfoBtn.setClickable(enabled);
	}

	private void getTogetherSendData(Intent intent) {
		StringBuilder sb = new StringBuilder();
		LinkedList<int[]> contactsColor = new LinkedList<int[]>();
		// A new send reads the receiver list from the given intent, which is either the start
		// intent or the chooser's result.
		if (isNewTogetherSend) {
			togetherList = (ArrayList<ContactFriendCommon>) intent
					.getSerializableExtra("extra_filter_list");
			if (togetherList != null) {
				for (ContactFriendCommon info : togetherList) {
					if (info.getType() == 2) {
						hasContactIndex = true;
						// Records the character range of each phone-number contact's name for
						// highlighting. For names "AB" of type 2 and then "CD", the range is 0..2
						// and the text becomes "AB; CD; ".
						contactsColor.add(new int[] {
								sb.length(),
								sb.length()
										+ info.getDisplayName().length() });
					}
					sb.append(info.getDisplayName()).append("; ");
				}
			}
		} else {
			Log.debug(TAG, "从会话列表界面进来的...");
			// A reopened conversation pairs stored receiver names with the comma-separated parts
			// of its id by index. Math.min keeps both lists in range, and parts without a trailing
			// "@" are highlighted.
			ConversationModel conversationModel = getConversationDbAdapter()
					.queryByMsgId(getUserId_2(), mMsgId);
			List<String> receivers = conversationModel.getReceiversName();
			String[] conversationId = conversationModel.getConversationId()
					.split(",");
			if (receivers != null) {
				int size = Math.min(receivers.size(), conversationId.length);
				for (int i = 0; i < size; i++) {
					if (!conversationId[i].endsWith("@")) {
						contactsColor.add(new int[] {
								sb.length(),
								sb.length() + receivers.get(i).length() });
					}
					sb.append(receivers.get(i)).append("; ");
				}
			}
			// requery installs the adapter on this first call. The explicit mCursor.requery that
			// follows then refreshes the new cursor.
			requery();
			scrollToLastItem();
			mCursor.requery();
			setEnabled(false);
			setVisibility(false);
			registerContentObserver(getUserId_2(), mMsgId);
		}
		if (sb.length() > 0) {
			// Deletes only the last semicolon of the final "; ", so "AB; CD; " becomes "AB; CD ".
			sb.delete(sb.length() - 2, sb.length() - 1); // 去除最后一个分号
			SpannableString ss = new SpannableString(sb.toString());
			int size = contactsColor.size();
			TextView textView = (TextView) findViewById(R.id.together_send_contact_count);
			// When at least one receiver is highlighted, the count label shows how many and the
			// bottom bar is hidden. Otherwise the label is hidden and the bar is shown, except for
			// a location.
			if (size > 0) {
				for (int[] contactColor : contactsColor) {
					BackgroundColorSpan span = new BackgroundColorSpan(
							getResources().getColor(R.color.croci));
					ss.setSpan(span, contactColor[0], contactColor[1],
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				getBottomBar().setVisibility(View.GONE);

				textView.setVisibility(View.VISIBLE);
				textView.setText(getResources().getString(
						R.string.together_send_contact_count, size));
			} else {
				textView.setVisibility(View.GONE);
				if (mediaType != 5) {
					getBottomBar().setVisibility(View.VISIBLE);
				}
			}
			togetherSendReceiverNamesTxt.setText(ss);
		}
	}

	private ListAdapter getListAdapter() {
		// The cursor is wrapped and kept in mCursor so that requery, scrollToLastItem and
		// onDestroy all reach the same one.
		mCursor = new WoYouCursorWrapper(getConversationDbAdapter()
				.queryTogetherSendByMsgIdWithCursor(
						getUserId_2(), mMsgId));
		mListAdapter = new MessageHistoryAdapter(this, mCursor, false);

		return mListAdapter;
	}

	private void scrollToLastItem() {
		// Selects the position equal to the row count, one past the last row, so the list scrolls
		// to the end. It uses 0 when no cursor exists.
		int position = (mCursor != null) ? mCursor.getCount() : 0;
		mHistoryListView.setSelection(position);
	}

	/**
	 * Its Handler is created in registerContentObserver on the calling thread, so onChange and
	 * requery run there.
	 */
	private class MessageHistoryObserver extends ContentObserver {
		public MessageHistoryObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.debug(TAG, "MessageHistoryObserver.onChange(" + selfChange
					+ ")");
			requery();
		}
	}

	private String getPathFromUri(Uri uri) {
		if (uri == null) {
			Log.error(TAG, "error:uri is null");
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		String tempPath = null;
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		// Reads the DATA column of the first row. It returns null when the URI is null or the
		// query yields no row.
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(projection[0]);
			tempPath = cursor.getString(columnIndex);
			cursor.close();
		}
		return tempPath;
	}

	/**
	 * Clears the composer's text and media fields and shows the history list again. Files on disk
	 * are left untouched.
	 */
	private void resetToPreSendView() {
		getChatEditText().setText("");
		getChatEditText().setHint(R.string.say_something);
		mFilePath = null;
		mThumbPath = null;
		mediaType = 0;
		togetherSendMediaLayout.setVisibility(View.GONE);
		msgHistoryLayout.setVisibility(View.VISIBLE);
	}

	private class MessageHistoryAdapter extends com.evberia.woyou.ui.im.BaseChatActivity.MessageHistoryAdapter {
		public MessageHistoryAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		protected View initView(Context context) {
			View item = super.initView(context);
			// Item clicks are routed to the activity's onClick, which dispatches on the clicked
			// view's id.
			item.setOnClickListener(TogetherSendChatActivity.this);

			Holder holder = (Holder) item.getTag();
			initTimelineItem(holder, item);
			initSendItems(holder, item);
			return item;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Holder holder = (Holder) view.getTag();
			bindValue(cursor, holder, view);
			// Remembers the most recently bound row for onDestroy.
			TogetherSendChatActivity.this.holder = holder;
		}

		private void bindValue(Cursor cursor, Holder holder, View view) {
			// Rows are recycled, so every optional view is hidden first and turned back on only by
			// the branch that needs it.
			holder.sendMedia.setVisibility(View.GONE);
			holder.sendVideoPlayFlag.setVisibility(View.GONE);
			holder.sendVideoDuration.setVisibility(View.GONE);
			holder.sendInsideProgressBar.setVisibility(View.GONE);
			holder.sendOutsideProgressBar.setVisibility(View.GONE);
			holder.sendProgressText.setVisibility(View.GONE);

			setTimeline(holder, cursor);
			String msgContent = cursor.getString(cursor
					.getColumnIndex("msgContent"));
			int msgStatus = cursor.getInt(cursor
					.getColumnIndex("lastMsgStatus"));
			String msgId = cursor.getString(cursor
					.getColumnIndex("msgId"));
			int msgType = cursor.getInt(cursor
					.getColumnIndex("msgType"));
			holder.iMsgStatus = msgStatus;
			holder.msgId = msgId;
			holder.msgType = msgType;
			TextView contentView = holder.sendMsgBody;
			ImageView mediaView = holder.sendMedia;
			LinearLayout paopaoView = holder.sendPaopao;
			TextView lengthView = holder.sendLength;
			ImageView audioView = holder.sendAudio;
			TextView htmlContentView = holder.sendHtmlBody;
			ImageView htmlMediaView = holder.sendImage;
			setStatus(holder, msgStatus, msgId);
			htmlContentView.setVisibility(View.GONE);
			htmlMediaView.setVisibility(View.GONE);
			holder.sendLocation.setVisibility(View.GONE);
			holder.sendLocationAddr.setVisibility(View.GONE);
			holder.sendInsideProgressBar.setVisibility(View.GONE);
			holder.sendOutsideProgressBar.setVisibility(View.GONE);
			if (msgType == 1) {
				mediaView.setVisibility(View.GONE);
				audioView.setVisibility(View.GONE);
				lengthView.setVisibility(View.GONE);
				htmlContentView.setVisibility(View.GONE);
				htmlMediaView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(ChatTextParser.parseText(msgContent,
						TogetherSendChatActivity.this));
			} else if (msgType == 2) {
				int mediaType = cursor.getInt(cursor
						.getColumnIndex("mediaType"));
				String mediaPath = cursor.getString(cursor
						.getColumnIndex("mediaFilePath"));
				String mediaUrl = cursor.getString(cursor
						.getColumnIndex("mediaURL"));
				String mediaThumbPath = null;
				// Only images, videos and locations carry a thumbnail path; audio rows keep null.
				if (mediaType == 1
						|| mediaType == 3
						|| mediaType == 5) {
					mediaThumbPath = cursor.getString(cursor
							.getColumnIndex("mediaSmallFilePath"));
				}
				holder.mediaType = mediaType;
				holder.mediaPath = mediaPath;
				holder.mediaUrl = mediaUrl;
				holder.mediaThumbPath = mediaThumbPath;
				// When the message has text, it goes into the HTML body. The inline image there is
				// used only for image messages.
				if (StringUtil.isNullOrEmpty(msgContent)) {
					htmlContentView.setVisibility(View.GONE);
					htmlMediaView.setVisibility(View.GONE);
				} else {
					htmlContentView.setVisibility(View.VISIBLE);
					htmlContentView.setText(ChatTextParser.parseText(msgContent,
							TogetherSendChatActivity.this));
					if (mediaType == 1) {
						htmlMediaView.setVisibility(View.VISIBLE);
					} else {
						htmlMediaView.setVisibility(View.GONE);
					}
				}

				// Audio bubbles are laid out horizontally so the play icon and length sit side by
				// side.
				if (mediaType == 2) {
					paopaoView.setOrientation(LinearLayout.HORIZONTAL);
					audioView.setVisibility(View.VISIBLE);
					lengthView.setVisibility(View.VISIBLE);
				} else {
					paopaoView.setOrientation(LinearLayout.VERTICAL);
					audioView.setVisibility(View.GONE);
					lengthView.setVisibility(View.GONE);
				}
				// An image without text appears in the large media view. With text, the thumbnail
				// moves into the inline image under the text.
				if (mediaType == 1) {
					contentView.setVisibility(View.GONE);
					if (StringUtil.isNullOrEmpty(msgContent)) {
						mediaView.setVisibility(View.VISIBLE);
						loadImage(mediaThumbPath, mediaView);
					} else {
						mediaView.setVisibility(View.GONE);
						loadImage(mediaThumbPath, htmlMediaView);
					}
				} else if (mediaType == 2) {
					contentView.setVisibility(View.GONE);
					mediaView.setVisibility(View.GONE);

					int playTime = cursor.getInt(cursor
							.getColumnIndex("playTime"));
					if (playTime < 1) {
						lengthView.setText("");
					} else {
						// Splits seconds into minutes and the remainder, so 75 becomes a 1-minute
						// part and a 15-second part. The minute part is left out when it is zero.
						int minute = playTime / 60;
						int second = playTime % 60;
						String text = "";
						if (minute > 0) {
							text += getResources().getString(
									R.string.audio_length_by_minutes, minute);
						}
						text += getResources().getString(
								R.string.audio_length_by_seconds, second);
						lengthView.setText(text);
					}
					// Only the row whose id matches mLastPlayingAudioMsgId shows the "stop" icon.
					if (StringUtil.equals(msgId, mLastPlayingAudioMsgId)) {
						audioView.setImageResource(R.drawable.record_button_stop);
					} else {
						audioView.setImageResource(R.drawable.record_button_start);
					}
				} else if (mediaType == 3) {
					contentView.setVisibility(View.GONE);
					mediaView.setVisibility(View.VISIBLE);
					int playTime = cursor.getInt(cursor
							.getColumnIndex("playTime"));
					holder.sendVideoPlayFlag.setVisibility(View.VISIBLE);
					holder.sendVideoDuration
							.setText(getPlayTimeText(playTime));
					holder.sendVideoDuration.setVisibility(View.VISIBLE);
					loadImage(mediaThumbPath, mediaView);
				} else if (mediaType == 5) {
					paopaoView.setOrientation(LinearLayout.VERTICAL);
					mediaView.setVisibility(View.GONE);
					audioView.setVisibility(View.GONE);
					lengthView.setVisibility(View.GONE);

					htmlContentView.setVisibility(View.GONE);
					htmlMediaView.setVisibility(View.GONE);
					contentView.setVisibility(View.GONE);

					String address = cursor.getString(cursor
							.getColumnIndex("mediaRemark"));
					if (StringUtil.isNullOrEmpty(address)) {
						address = getString(R.string.location_info);
					}
					String localPath = cursor.getString(cursor
							.getColumnIndex("mediaFilePath"));
					ImageView location = holder.sendLocation;
					TextView locationAddr = holder.sendLocationAddr;

					location.setVisibility(View.VISIBLE);
					locationAddr.setVisibility(View.VISIBLE);
					locationAddr.setText(address);
					// A missing path, or the literal "FAILED", shows the placeholder locating icon
					// instead of a decoded map image.
					if (StringUtil.isNullOrEmpty(localPath)
							|| "FAILED".equals(localPath)) {
						location.setImageResource(R.drawable.chat_locating_symbol);
					} else {
						location.setImageBitmap(BitmapFactory
								.decodeFile(localPath));
					}
				}
				// Statuses 1 and 100 show the progress text, bound to this message id, and the
				// outer bar. Status 101 hides them. The progress area turns horizontal for audio.
				if (msgStatus == 1
						|| msgStatus == 100) {
					holder.sendProgressText.setId(msgId);
					holder.sendProgressText.setVisibility(View.VISIBLE);
					holder.sendOutsideProgressBar.setVisibility(View.VISIBLE);
					if (mediaType == 2) {
						holder.sendProgressArea
								.setOrientation(LinearLayout.HORIZONTAL);
					} else {
						holder.sendProgressArea
								.setOrientation(LinearLayout.VERTICAL);
					}
				} else if (msgStatus == 101) {
					holder.sendProgressText.setVisibility(View.GONE);
					holder.sendOutsideProgressBar.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are never selectable; only the click listeners on their inner views act.
			return false;
		}

		private void setTimeline(Holder holder, Cursor cursor) {
			Date currentTimeStamp = null;
			String currentTimestampStr = cursor.getString(cursor
					.getColumnIndex("msgTime"));
			try {
				currentTimeStamp = Constants.MyDateFormat.TIMESTAMP_DF
						.parse(currentTimestampStr);
				// Stops without showing a timeline when the row's own time cannot be parsed.
				if (null == currentTimeStamp) {
					return;
				}
			} catch (Exception e) {
				Log.error(TAG, "Parse current msgTime failed", e);
				return;
			}

			Date prevTimeStamp = null;
			// Peeks at the previous row's time and then moves forward again. At the first row,
			// moveToPrevious goes to position -1 and moveToNext returns to 0, so the cursor always
			// ends where it started.
			boolean hasPrevRecord = cursor.moveToPrevious();
			if (hasPrevRecord) {
				String prevTimestampStr = cursor.getString(cursor
						.getColumnIndex("msgTime"));
				if (prevTimestampStr != null) {
					try {
						prevTimeStamp = Constants.MyDateFormat.TIMESTAMP_DF
								.parse(prevTimestampStr);
					} catch (Exception e) {
						Log.error(TAG, "Parse prev msgTime failed", e);
					}
				}
			}
			cursor.moveToNext();
			// With no previous time the difference is the epoch milliseconds, so the first row
			// always passes the 300000 ms (5 minute) check and gets a timeline.
			final long timeDiff = (prevTimeStamp != null) ? currentTimeStamp
					.getTime() - prevTimeStamp.getTime() : currentTimeStamp
					.getTime();
			// 间隔超过5分钟显示时间线
			if (timeDiff > 300000L) {
				holder.timeline.setVisibility(View.VISIBLE);
				holder.timelineText.setText(StringUtil.getString(MessageUtils
						.getFormatTime(TogetherSendChatActivity.this,
								currentTimeStamp)));
			}
		}

		private void setStatus(Holder holder, int msgStatus, String msgId) {
			holder.resend.setVisibility(View.GONE);
			holder.msgStatus.setVisibility(View.GONE);
			String strStatus = null;
			// Statuses 1 and 100 read as sending, 2 as sent, 3 as unread and 4 as read. Status 101
			// shows only the resend control, tagged with the message id, and returns before any
			// text is set.
			if (msgStatus == 1
					|| msgStatus == 100) {
				strStatus = getResources().getString(R.string.message_sending);
			} else if (msgStatus == 101) {
				holder.resend.setVisibility(View.VISIBLE);
				holder.resend.setTag(msgId);
				return;
			} else if (msgStatus == 2) {
				strStatus = getResources().getString(R.string.message_sent);
			} else if (msgStatus == 3) {
				strStatus = getResources()
						.getString(R.string.message_sent_unread);
			} else if (msgStatus == 4) {
				strStatus = getResources().getString(R.string.message_sent_read);
			}
			if (strStatus != null) {
				holder.msgStatus.setVisibility(View.VISIBLE);
				holder.msgStatus.setText(strStatus);
			}
		}
	}

	public static Intent getConversationIntent(Context context, String id,
			int type) {
		// Adds the "_accountTo" id that onCreate reads into mMsgId on top of the chat-type intent.
		Intent intent = getConversationIntent(context, type);
		intent.putExtra("_accountTo", id);
		return intent;
	}

	public static Intent getConversationIntent(Context context, int type) {
		Intent intent = new Intent(context, TogetherSendChatActivity.class);
		intent.putExtra("ChatType", type);
		return intent;
	}

	private void resetNoShared() {
		// Clearing the shared source means later download callbacks no longer match
		// mSharedMessageId, and the newly picked local media is used instead.
		sharedLocalContent = null;
		sharedLocalDesc = null;
		mSharedMediaUrl = null;
		mSharedMessageId = null;
		mSharedFrom = 0;
		currentDownType = 0;
		togetherLocalLayout.setVisibility(View.GONE);
	}

	/**
	 * 下载多媒体文件
	 * 
	 * @param mediaType
	 * @param url
	 * @param bisType
	 * @param bisId
	 */
	private void downMediaFile(int mediaType, String url, int bisType,
			String bisId) {
		WoYouDownloader.MediaType type = null;
		// Only types 1, 2 and 3 map to a downloader media type. Any other type passes null, and
		// the original-size file is always requested.
		switch (mediaType) {
		case 1:
			type = WoYouDownloader.MediaType.IMAGE;
			break;
		case 2:
			type = WoYouDownloader.MediaType.AUDIO;
			break;
		case 3:
			type = WoYouDownloader.MediaType.VIDEO;
			break;
		default:
			break;
		}
		WoYouDownloader.getInstance(this).getMediaAsync(url, type,
				WoYouDownloader.MediaSpec.ORIGIN, bisType, bisId);
	}

	@Override
	public void onDownloadFinished(final WoYouDownloader.DownloadInfoImpl downloadInfo) {
		final boolean success = downloadInfo.isSucceed();
		final String path = downloadInfo.getPath();
		String bisId = downloadInfo.getBisId();
		Log.debug(TAG, "==================>>>  下载完成，  success is :" + success
				+ "   ,currentDownType:" + currentDownType);
		Log.debug(TAG, "path is :" + path);
		// Callbacks for other downloads are ignored by comparing their business id with the shared
		// message id. The rest of the work is posted to the UI thread because it updates views.
		if (StringUtil.equals(bisId, mSharedMessageId)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (success && !StringUtil.isNullOrEmpty(path)) {
						switch (currentDownType) {
						// Any tag without its own case, including 0 from the send path, stores the
						// file and sends it according to mediaType.
						default:
							mFilePath = path;
							if (mediaType == 1) {
								sendTogetherMessage(getChatEditText().getText().toString().trim(), mediaType, mFilePath, mThumbPath);
							} else if (mediaType == 2) {
								MediaIndexModel media = new MediaIndexModel();
								media.setMediaType(2);
								media.setMediaPath(mFilePath);
								media.setPlayTime((int) mediaPlayTime);
								media.setMediaSize(String.valueOf(FileUtil.getFileLength(mFilePath)));
								sendTogetherMessage(null, media);
							} else if (mediaType == 3) {
								MediaIndexModel media = new MediaIndexModel();
								media.setMediaType(3);
								media.setMediaPath(mFilePath);
								media.setMediaSmallPath(mThumbPath);
								media.setPlayTime((int) mediaPlayTime);
								media.setMediaSize(String.valueOf(FileUtil.getFileLength(mFilePath)));
								sendTogetherMessage(null, media);
							}
							break;
						case 1:
							mFilePath = path;
							// A downloaded image gets a fresh thumbnail only if none existed, and
							// its preview is then opened.
							if (StringUtil.isNullOrEmpty(mThumbPath)) {
								mThumbPath = compressAndSaveBitmap(path);
								showMediaView(1,mThumbPath, null, null);
							}
							viewImage(mFilePath);
							break;
						case CURRENT_DOWNTYPE_VEDIO_THUMB:
							mThumbPath = path;
							showMediaView(3,
									mThumbPath, (int) mediaPlayTime, null);
							break;
						case 2:
							mFilePath = path;
							autoImg.setImageResource(R.drawable.record_button_stop);
							playAudio(mFilePath);
							break;
						case 3:
							mFilePath = path;
							openMediaWithPlayVideo(mFilePath);
							break;
						}
					} else {
						// A failed download or an empty path shows a toast and leaves the composer
						// as it was.
						showToast(R.string.together_send_operator_fail);
					}
				}
			});
		}
	}

	private String compressAndSaveBitmap(String filePath) {
		String newFilePath = "";
		// PNG input stays PNG, and every other type is written as JPEG.
		EditMediaActivity.FileType fileType = EditMediaActivity.getFileType(filePath);
		SoftReference<Bitmap> bmpRef = BitmapUtils
				.getFitBitmapAccordingWidth(filePath);
		String imageType = null;
		Bitmap.CompressFormat compressFormat = null;
		switch (fileType) {
		case PNG:
			imageType = ".png";
			compressFormat = Bitmap.CompressFormat.PNG;
			break;
		default:
			imageType = ".jpg";
			compressFormat = Bitmap.CompressFormat.JPEG;
			break;
		}
		long currentTime = System.currentTimeMillis();
		// If the image cannot be decoded, an empty string is returned and mFilePath is left
		// unchanged. Otherwise mFilePath moves to a quality-90 copy and the returned path is a
		// 160x160, quality-40 ".thumb" copy in the same folder.
		if (bmpRef != null && bmpRef.get() != null) {
			mFilePath = BitmapUtils.saveBitmapToFile(bmpRef.get(), Environment
					.getExternalStorageDirectory()
					+ "/woyou/"
					+ Config.getInstance().getUserAccount() + "/image/"
					+ df.format(new Date(currentTime)) + imageType,
					compressFormat, IMAGE_COMPRESS_QUALITY);
			SoftReference<Bitmap> tbmpRef = new SoftReference<Bitmap>(
					ImageUtil.zoomImage(this, bmpRef.get(), 160, 160));
			if (tbmpRef != null && tbmpRef.get() != null) {
				newFilePath = BitmapUtils
						.saveBitmapToFile(tbmpRef.get(), Environment
								.getExternalStorageDirectory()
								+ "/woyou/"
								+ Config.getInstance().getUserAccount()
								+ "/image/"
								+ df.format(new Date(currentTime))
								+ ".thumb"
								+ imageType, compressFormat,
								IMAGE_THUMB_COMPRESS_QUALITY);
			}
		}
		Log.debug(TAG, "newFilePath==" + newFilePath);
		return newFilePath;
	}

	/**
	 * 删除所有临时的多媒体文件
	 * 
	 * @param tempVideoType
	 *            类型
	 * @param tempVideoPath
	 *            图片、视频、录音文件路径
	 * @param tempVideoThumbPath
	 *            视频的缩略图文件
	 */
	private void deleteTempMeidaFile(int tempVideoType, String tempVideoPath,
			String tempVideoThumbPath) {
		// Shared media is never deleted because its files belong to the shared message. Only video
		// with its thumbnail, and audio, are removed; images are kept.
		if(!isShared){
			if (tempVideoType == 3) {
				FileUtil.deleteFile(tempVideoPath); // 视频文件
				FileUtil.deleteFile(tempVideoThumbPath); // 视频的缩略图
			} else if (tempVideoType == 2) {
				FileUtil.deleteFile(tempVideoPath); // 录音文件
			}
			
		}
	}

	/**
	 * 浏览视频
	 * 
	 * @param filePath
	 */
	private void openMediaWithPlayVideo(String filePath) {
		File file = new File(filePath);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setFlags(0);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "video/*");
		startActivity(intent);
	}

	private void stopPlayAudioAndReset() {
		// Clearing the id lets the next bindView show "start" on every audio row.
		mLastPlayingAudioMsgId = null;
		stopPlayAudio();
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Hides the keyboard only when a view has focus, since its window token is needed.
		View view = getCurrentFocus();
		if (view != null) {
			Log.debug(TAG, "hideKeyboard(), 隐藏软键盘.");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 注册会话的监听，当整个会话结束，则终止界面
	 * 
	 * @param userSysId
	 * @param msgId
	 */
	private void registerContentObserver(String userSysId, String msgId) {
		// Registers at most once per activity on the conversation URI. Later calls reuse the
		// existing observer whatever ids they pass.
		if (mHistoryObserver == null) {
			ContentResolver cr = getContentResolver();
			mHistoryObserver = new MessageHistoryObserver(new Handler());
			cr.registerContentObserver(URIField.CONVERSATION_URI, false,
					mHistoryObserver);
		}
	}

	private void showMediaView(int mType, String filePath,
			Integer recordTime, String localInfo) {
		switch (mType) {
		// An image that cannot be decoded shows a toast and resets the composer. Otherwise a
		// 100x100 preview is shown and the editor stays open for a caption.
		case 1:
			SoftReference<Bitmap> bmpRef = BitmapUtils
					.getFitBitmapAccordingWidth(filePath);
			if (bmpRef == null || bmpRef.get() == null) {
				showToast(R.string.together_send_selected_photo_invalid);
				resetToPreSendView();
			} else {
				SoftReference<Bitmap> showBmpRef = new SoftReference<Bitmap>(
						ImageUtil.zoomImage(this, bmpRef.get(), 100, 100));
				if (showBmpRef != null && showBmpRef.get() != null) {
					showImageImg.setImageBitmap(showBmpRef.get());
				}
				showImageImg.setVisibility(View.VISIBLE);
				togetherSendMediaLayout.setVisibility(View.VISIBLE);
				togetherAutoLayout.setVisibility(View.GONE);
				togetherVedioLayout.setVisibility(View.GONE);
				msgHistoryLayout.setVisibility(View.GONE);
				getChatEditText().setHint(R.string.say_something);
				getChatEditText().setEnabled(true);
				getChatEditText().setClickable(true);
				getChatEditText().setFocusable(true);
				getChatEditText().setFocusableInTouchMode(true);
				getPickEmotionButton().setEnabled(true);
			}
			break;
		case 2:
			// Shows the seconds followed by a double quote, so 4 becomes 4".
			autoTxt.setText(recordTime + "\"");
			showImageImg.setVisibility(View.GONE);
			togetherVedioLayout.setVisibility(View.GONE);
			togetherAutoLayout.setVisibility(View.VISIBLE);
			msgHistoryLayout.setVisibility(View.GONE);
			togetherSendMediaLayout.setVisibility(View.VISIBLE);

			// Audio, video and location clear and lock the editor because their send paths attach
			// no typed text.
			getChatEditText().setText("");
			getChatEditText().setHint(
					WoYouApp
							.getContext()
							.getResources()
							.getString(
									R.string.im_select_voice_notcant_input_word));
			getPickEmotionButton().setEnabled(false);
			getChatEditText().setEnabled(false);
			getChatEditText().setClickable(false);
			getChatEditText().setFocusable(false);
			getChatEditText().setFocusableInTouchMode(false);
			break;
		case 3:
			Log.debug(TAG, "显示到界面， mediaType: MEDIATYPE_VIDEO");
			showImageImg.setVisibility(View.GONE);
			vedioImg.setVisibility(View.VISIBLE);
			togetherAutoLayout.setVisibility(View.GONE);
			msgHistoryLayout.setVisibility(View.GONE);
			// The preview is decoded straight from the thumbnail path. A missing file leaves the
			// image empty.
			showVideoImg.setImageBitmap(BitmapFactory.decodeFile(filePath));
			togetherVedioLayout.setVisibility(View.VISIBLE);
			togetherSendMediaLayout.setVisibility(View.VISIBLE);
			showVideoPlayTimeTxt.setText(recordTime + "\"");

			getChatEditText().setText("");
			getChatEditText().setHint(
					WoYouApp
							.getContext()
							.getResources()
							.getString(
									R.string.im_select_video_notcant_input_word));
			getPickEmotionButton().setEnabled(false);
			getChatEditText().setEnabled(false);
			getChatEditText().setClickable(false);
			getChatEditText().setFocusable(false);
			getChatEditText().setFocusableInTouchMode(false);
			break;
		case 5:
			Log.debug(TAG, "showMediaView :: MessageModel.MSGTYPE_LOCATION.");
			SoftReference<Bitmap> mediaRef = BitmapUtils
					.getFitBitmapAccordingWidth(filePath);
			if (mediaRef != null && mediaRef.get() != null) {
				localImg.setImageBitmap(mediaRef.get());
			}
			if (!StringUtil.isNullOrEmpty(localInfo)) {
				localTxt.setText(localInfo);
			}
			togetherLocalLayout.setVisibility(View.VISIBLE);
			showImageImg.setVisibility(View.GONE);
			togetherSendMediaLayout.setVisibility(View.VISIBLE);
			togetherAutoLayout.setVisibility(View.GONE);
			togetherVedioLayout.setVisibility(View.GONE);
			msgHistoryLayout.setVisibility(View.GONE);
			// Locations also keep the bottom bar hidden, in line with onKeyBoardShown's mediaType
			// 5 check.
			mHandler.doHideBottomBar();

			getChatEditText().setText("");
			getChatEditText().setHint(
					WoYouApp
							.getContext()
							.getResources()
							.getString(
									R.string.together_notcant_shared_local));
			getPickEmotionButton().setEnabled(false);
			getChatEditText().setEnabled(false);
			getChatEditText().setClickable(false);
			getChatEditText().setFocusable(false);
			getChatEditText().setFocusableInTouchMode(false);
			break;
		}
	}

	@Override
	protected void showEmotionWin() {	
		// Opens the emotion window bound to the chat editor before the base class runs its own
		// handling.
		EmotionWindow.getInstance(this, mChatText)
				.showEmotionWindow(1);
		super.showEmotionWin();
	}
}
