package com.evberia.woyou.ui.broadcast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FeedCommentDbAdapter;
import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.broadcast.BroadcastManager;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.im.ChatTextParser;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.im.ViewImageActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.media.MediaManager;
import com.lorremex.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One broadcast ("feed_model" extra) with its comments. Comments and the comment and forward
 * counts are fetched on opening and whenever a comment on this feed is pushed; from here the
 * feed can be commented on, forwarded, and, if it is mine, deleted.
 */
public class BroadcastDetailActivity extends BasicActivity implements View.OnClickListener,
		WoYouDownloader.DownloadFinishListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "BroadcastDetailActivity";

	private static final int REQUEST_COMMENT = 101;

	/**
	 * Broadcast telling the feed list that a feed was deleted.
	 */
	public static final String ACTION_FEED_DELETE = "feed.delete.broadcast";

	private FeedModel mFeed;

	/**
	 * The feed shown as forwarded, or null.
	 */
	private FeedModel mOriginFeed;

	/**
	 * Media of the feed, or of its original for a forward.
	 */
	private FeedMediaMapModel mMedia;

	private ListView mCommentList;

	private CommentAdapter mAdapter;

	private TextView mCommentCount;

	private TextView mForwardCount;

	private ImageView mMediaImage;

	private PhotoLoader mPhotoLoader;

	private MediaPlayer mMediaPlayer;

	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broadcast_detail);

		mFeed = (FeedModel) getIntent().getSerializableExtra(BroadcastManager.FEED_MODEL);
		// Without the feed extra there is nothing to show, so the screen closes before any
		// listener or loader exists; the null checks in onPause, onResume and onDestroy cover this
		// early exit.
		if (mFeed == null) {
			finish();
			return;
		}
		// The original is looked up in the local database only. When it is not stored, mOriginFeed
		// stays null, and the forward shows as deleted and cannot be forwarded.
		if (!StringUtil.isNullOrEmpty(mFeed.getOriginFeedId())) {
			mOriginFeed = FeedDbAdapter.getInstance(this).queryByFeedId(2,
					Config.getInstance().getUserid(), mFeed.getOriginFeedId());
		}
		// A forward shows the media of its original, so a download or tap on the media concerns
		// the original's feed id.
		mMedia = mOriginFeed != null ? mOriginFeed.getFeedMedia() : mFeed.getFeedMedia();

		// Replacing the base handler lets pushed comment messages reach DetailHandler; all other
		// messages still reach the base class.
		woStatusHandler = new DetailHandler();
		mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 44, 44, 2, null);
		// Every finished download is reported here and filtered in onDownloadFinished. The
		// listener is removed in onDestroy.
		WoYouDownloader.getInstance(this).addDownloadFinishListener(this);

		((TextView) findViewById(R.id.title)).setText(R.string.broadcast_detail);
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.comment_broadcast).setOnClickListener(this);
		findViewById(R.id.forward_broadcast).setOnClickListener(this);
		View delete = findViewById(R.id.delete);
		delete.setOnClickListener(this);
		// Ownership compares the publisher with the user account, not the user id used for the
		// contact queries.
		delete.setVisibility(isMine(mFeed) ? View.VISIBLE : View.GONE);

		mCommentList = (ListView) findViewById(R.id.broadcast_comment_list);
		View header = LayoutInflater.from(this).inflate(R.layout.broadcast_comment_list_header,
				mCommentList, false);
		// The header is not selectable. It is added before setAdapter, which older Android
		// versions require.
		mCommentList.addHeaderView(header, null, false);
		initHeader(header);
		mAdapter = new CommentAdapter(this);
		mCommentList.setAdapter(mAdapter);

		// Stored comments show at once; the server fetch and the counts request follow and refresh
		// the screen through onResult.
		loadComments();
		requestComments();
		requestCounts();
	}

	@Override
	protected void onPause() {
		// Stopping resets the player, so a voice never keeps playing after the screen is left.
		stopAudio();
		if (mPhotoLoader != null) {
			mPhotoLoader.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPhotoLoader != null) {
			mPhotoLoader.resume();
		}
	}

	@Override
	protected void onDestroy() {
		WoYouDownloader.getInstance(this).removeDownloadFinishListener(this);
		if (mPhotoLoader != null) {
			mPhotoLoader.stop();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	private boolean isMine(FeedModel feed) {
		return StringUtil.equals(feed.getPublishUserId(), Config.getInstance().getUserAccount());
	}

	/**
	 * Name order: "me" for my own feed, then the contact's name, then the publisher's name, then
	 * the publisher id.
	 */
	private String getDisplayName(FeedModel feed) {
		if (isMine(feed)) {
			return getString(R.string.me);
		}
		ContactInfoModel contact = ContactInfoDbAdapter.getInstance(this)
				.queryByFriendUserIdWithPrivate(Config.getInstance().getUserid(),
						feed.getPublishUserId());
		if (contact != null) {
			return contact.getDisplayName();
		}
		return StringUtil.isNullOrEmpty(feed.getPublishUserName()) ? feed.getPublishUserId()
				: feed.getPublishUserName();
	}

	private void initHeader(View header) {
		ImageView head = (ImageView) header.findViewById(R.id.friend_head);
		ContactInfoModel contact = ContactInfoDbAdapter.getInstance(this)
				.queryByFriendUserIdNoUnion(Config.getInstance().getUserid(),
						mFeed.getPublishUserId());
		// The photo key is the friend user id read as a long, so it must be numeric.
		if (contact != null && !StringUtil.isNullOrEmpty(contact.getFriendUserId())) {
			mPhotoLoader.loadPhoto(head, Long.parseLong(contact.getFriendUserId()));
		}
		((TextView) header.findViewById(R.id.nick_name)).setText(getDisplayName(mFeed));
		((TextView) header.findViewById(R.id.release_time)).setText(MessageUtils.getFormatTime(
				this, mFormat.format(Long.parseLong(mFeed.getFeedTime()))));
		setContent((TextView) header.findViewById(R.id.broadcast_content),
				mFeed.getFeedContent());

		View originLayout = header.findViewById(R.id.forward_broadcast_layout);
		if (mFeed.getFeedType() == FeedModel.FEED_TYPE_FORWARD) {
			originLayout.setVisibility(View.VISIBLE);
			TextView originContent = (TextView) header.findViewById(R.id.forward_content);
			if (mOriginFeed != null) {
				// The original is written in the same "@name<account>" form that setContent turns
				// into a link, for example "@name<42> : text".
				setContent(originContent, "@" + getDisplayName(mOriginFeed) + "<"
						+ mOriginFeed.getPublishUserId() + "> : " + mOriginFeed.getFeedContent());
			} else {
				originContent.setText(R.string.origin_feed_is_delete);
			}
		} else {
			originLayout.setVisibility(View.GONE);
		}

		mCommentCount = (TextView) header.findViewById(R.id.comment_count);
		mForwardCount = (TextView) header.findViewById(R.id.forward_count);
		// The counts carried by the feed are shown until GET_BROADCAST_INFO answers.
		showCounts(String.valueOf(mFeed.getCommentCount()),
				String.valueOf(mFeed.getForwardCount()));

		mMediaImage = (ImageView) header.findViewById(R.id.broadcast_image);
		mMediaImage.setOnClickListener(this);
		TextView mediaInfo = (TextView) header.findViewById(R.id.video_info);
		// Voice and video show their length with a trailing quote mark; a play time of 12 shows as
		// 12".
		if (mMedia != null && mMedia.getMediaType() != FeedMediaMapModel.MEDIATYPE_IMG) {
			mediaInfo.setText(mMedia.getPlayTime() + "\"");
			mediaInfo.setVisibility(View.VISIBLE);
		} else {
			mediaInfo.setVisibility(View.GONE);
		}
		showMedia();
	}

	/**
	 * Shows the text with emotions; each "@name&lt;account&gt;" shows as a coloured "@name" that
	 * opens the contact.
	 */
	private void setContent(TextView view, String content) {
		if (StringUtil.isNullOrEmpty(content)) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		CharSequence parsed = ChatTextParser.parseText(content, this);
		// If parseText returns another type, the emotions are dropped and the plain content is
		// used. Span offsets come from the raw content, so the parsed text must keep the same
		// characters at the same positions.
		SpannableStringBuilder text = parsed instanceof SpannableStringBuilder
				? (SpannableStringBuilder) parsed : new SpannableStringBuilder(content);
		// The name is matched lazily and the account must be digits. In "@a<42> hi" the span
		// covers "@a<42>", with the name "a" and the account "42".
		Matcher matcher = Pattern.compile("@(.+?)<(\\d+)>").matcher(content);
		while (matcher.find()) {
			text.setSpan(new BroadcastContentSpan("@" + matcher.group(1)), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new BroadCastSpan(this, matcher.group(2)), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(text);
		// Clickable spans receive taps only with a link movement method.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showCounts(String comments, String forwards) {
		mCommentCount.setText(comments);
		mForwardCount.setText(forwards);
	}

	/**
	 * Picture or video thumbnail (fetched when missing), or the play button of a voice.
	 */
	private void showMedia() {
		if (mMedia == null) {
			mMediaImage.setVisibility(View.GONE);
			return;
		}
		mMediaImage.setVisibility(View.VISIBLE);
		switch (mMedia.getMediaType()) {
		case FeedMediaMapModel.MEDIATYPE_AUDIO:
			// The icon follows the player state; playAudio and stopAudio call showMedia again
			// after each change.
			mMediaImage.setImageResource(mMediaPlayer != null && mMediaPlayer.isPlaying()
					? R.drawable.record_button_stop : R.drawable.record_button_start);
			break;
		case FeedMediaMapModel.MEDIATYPE_VIDEO:
			showThumbnail(mMedia.getMediaSmallFilePath(), mMedia.getMediaSmallUrl(),
					WoYouDownloader.MediaType.VIDEO_THUMB_IMAGE, R.drawable.chat_video_symbol);
			break;
		default:
			showThumbnail(mMedia.getMediaFilePath(), mMedia.getMediaUrl(),
					WoYouDownloader.MediaType.IMAGE, R.drawable.image_symbol);
			break;
		}
	}

	private void showThumbnail(String path, String url, WoYouDownloader.MediaType type,
			int placeholder) {
		// A missing or undecodable file shows the placeholder and starts a download keyed by the
		// feed id; onDownloadFinished draws the result.
		Bitmap bitmap = FileUtil.isExistFile(path) ? ImageUtil.zoomBitmap(path,
				BroadcastAdapter.IMAGE_MAX_WIDTH) : null;
		if (bitmap != null) {
			mMediaImage.setImageBitmap(bitmap);
		} else {
			mMediaImage.setImageResource(placeholder);
			BroadcastAdapter.downloadMediaFile(mMedia.getFeedId(), type, url);
		}
	}

	@Override
	public void onDownloadFinished(WoYouDownloader.DownloadInfoImpl downloadInfo) {
		// Only successful downloads whose business id is this feed's id matter. Views and the
		// player are then touched on the UI thread.
		if (mMedia == null || !downloadInfo.isSucceed()
				|| !StringUtil.equals(downloadInfo.getBisId(), mMedia.getFeedId())) {
			return;
		}
		final String path = downloadInfo.getPath();
		final WoYouDownloader.MediaType type = downloadInfo.getMediaType();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (type == WoYouDownloader.MediaType.VIDEO_THUMB_IMAGE) {
					mMedia.setMediaSmallFilePath(path);
				} else {
					mMedia.setMediaFilePath(path);
				}
				// The audio download here is started by tapping play, so the voice plays as soon
				// as it arrives.
				if (type == WoYouDownloader.MediaType.AUDIO) {
					playAudio(path);
				}
				showMedia();
			}
		});
	}

	private void onMediaClick() {
		if (mMedia == null) {
			return;
		}
		String path = mMedia.getMediaFilePath();
		boolean local = FileUtil.isExistFile(path);
		switch (mMedia.getMediaType()) {
		case FeedMediaMapModel.MEDIATYPE_AUDIO:
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				stopAudio();
			} else if (local) {
				playAudio(path);
			} else {
				showToast(R.string.downloading);
				BroadcastAdapter.downloadMediaFile(mMedia.getFeedId(),
						WoYouDownloader.MediaType.AUDIO, mMedia.getMediaUrl());
			}
			break;
		case FeedMediaMapModel.MEDIATYPE_VIDEO:
			if (local) {
				MediaManager.getInstance().playVideo(path);
			} else {
				startActivity(ViewImageActivity.getIntentByBisId(this, mMedia.getFeedId(), 3,
						mMedia.getMediaUrl(), WoYouDownloader.MediaSpec.ORIGIN,
						WoYouDownloader.MediaType.VIDEO));
			}
			break;
		default:
			if (local) {
				startActivity(ViewImageActivity.getIntentByMediaPath(this, path,
						WoYouDownloader.MediaType.IMAGE));
			} else {
				startActivity(ViewImageActivity.getIntentByBisId(this, mMedia.getFeedId(), 3,
						mMedia.getMediaUrl(), WoYouDownloader.MediaSpec.ORIGIN,
						WoYouDownloader.MediaType.IMAGE));
			}
			break;
		}
	}

	private void playAudio(String path) {
		// Stopping first resets the player to idle; setDataSource is allowed only in that state.
		stopAudio();
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
			}
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.error(TAG, "play audio failed: " + path, e);
			// Resetting after a failure leaves the player idle, so the next playAudio can set a
			// new source.
			mMediaPlayer.reset();
			showToast(R.string.audio_play_failed);
		}
		showMedia();
	}

	private void stopAudio() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// Reset rather than release keeps one player for the whole screen; it is released in
			// onDestroy.
			mMediaPlayer.reset();
			showMedia();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopAudio();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.comment_broadcast:
			Intent comment = new Intent(this, ReleaseBroadcastActivity.class);
			comment.putExtra(BroadcastManager.FEED_MODEL, (Serializable) mFeed);
			comment.putExtra("release", ReleaseBroadcastActivity.RELEASE_COMMENT);
			// RESULT_OK from a sent comment reloads the comments and counts in onActivityResult.
			startActivityForResult(comment, REQUEST_COMMENT);
			break;
		case R.id.forward_broadcast:
			// A forward whose original is not stored cannot be forwarded; ReleaseBroadcastActivity
			// checks this again.
			if (mFeed.getFeedType() == FeedModel.FEED_TYPE_FORWARD && mOriginFeed == null) {
				showToast(R.string.origin_feed_is_delete);
				break;
			}
			Intent forward = new Intent(this, ReleaseBroadcastActivity.class);
			forward.putExtra(BroadcastManager.FEED_MODEL, (Serializable) mFeed);
			forward.putExtra("release", ReleaseBroadcastActivity.RELEASE_FORWARD);
			startActivity(forward);
			break;
		case R.id.delete:
			showConfirmDialog(R.string.broadcast_delete_confirm,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put(BroadcastManager.FEED_MODEL, mFeed);
							// This activity is the listener, so the result comes back to onResult
							// as DELETE_BROADCAST.
							new BroadcastManager().send(BroadcastDetailActivity.this,
									BroadcastDetailActivity.this,
									BroadcastManager.DELETE_BROADCAST, map);
						}
					});
			break;
		case R.id.broadcast_image:
			onMediaClick();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COMMENT && resultCode == RESULT_OK) {
			// the sent comment is already stored; the counts come from the server
			loadComments();
			requestCounts();
		}
	}

	private void loadComments() {
		List<FeedCommentModel> comments = FeedCommentDbAdapter.getInstance(this).queryByFeedId(
				mFeed.getFeedId());
		mAdapter.setData(comments);
		mAdapter.notifyDataSetChanged();
	}

	private void requestComments() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(BroadcastManager.FEED_MODEL, mFeed);
		new BroadcastManager().send(this, null, BroadcastManager.GET_NEW_COMMENT, map);
	}

	private void requestCounts() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(BroadcastManager.SEND_USER, mFeed.getPublishUserId());
		map.put(BroadcastManager.FEED_ID, mFeed.getFeedId());
		new BroadcastManager().send(this, null, BroadcastManager.GET_BROADCAST_INFO, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResult(int action, Response response) {
		// A null response or any code other than Succeed counts as failure.
		boolean succeed = response != null
				&& response.getResponseCode() == Response.ResponseCode.Succeed;
		switch (action) {
		case BroadcastManager.GET_NEW_COMMENT:
			if (succeed) {
				loadComments();
			}
			break;
		case BroadcastManager.GET_BROADCAST_INFO:
			if (succeed && response.getObj() instanceof Map) {
				Map<String, Object> counts = (Map<String, Object>) response.getObj();
				// The counts arrive as text in a map; they are shown only when the comment count
				// is present.
				if (counts.containsKey(BroadcastManager.COMMENT_COUNT)) {
					showCounts((String) counts.get(BroadcastManager.COMMENT_COUNT),
							(String) counts.get(BroadcastManager.FORWARD_COUNT));
				}
			}
			break;
		case BroadcastManager.DELETE_BROADCAST:
			// Deletion succeeded only when the result object is the Integer 0.
			if (succeed && Integer.valueOf(0).equals(response.getObj())) {
				// The feed list is told before this screen closes.
				sendBroadcast(new Intent(ACTION_FEED_DELETE));
				showToast(R.string.broadcast_delete_success);
				finish();
			} else {
				showToast(R.string.broadcast_delete_faild);
			}
			break;
		default:
			super.onResult(action, response);
			break;
		}
	}

	/**
	 * A comment pushed for this feed fetches the comments again.
	 */
	private class DetailHandler extends WoStatusHandler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.MessageType.DEF_FRESH_MYBROADCAST_COMMENTS_UI) {
				// msg.obj carries the feed id; pushes for other feeds are ignored.
				if (StringUtil.equals((String) msg.obj, mFeed.getFeedId())) {
					requestComments();
					requestCounts();
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
