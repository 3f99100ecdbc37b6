/*
 * Renders a list of feed posts (original or forwarded) and handles taps on their images, voice
 * clips and videos. getView binds each FeedModel into a recycled row, takes the media of the
 * forwarded original when there is one, and records each media model in feedMediaMap by feed id.
 * Missing media files are fetched through the WoYouDownloader singleton; onDownloadFinished writes
 * the file path back into that map and then redraws the list or starts the voice clip. A single
 * lazily built MediaPlayer plays one clip at a time, and mFeedId plus mPlayAudioView track which
 * feed's clip is playing or awaited so row icons stay in step.
 */
package com.evberia.woyou.ui.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.logic.adapter.FeedMediaMapDbAdapter;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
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

import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives playback completion and error callbacks from its own MediaPlayer and download results
 * from the downloader, so one instance holds all playback and download state for the list.
 */
public class BroadcastAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, WoYouDownloader.DownloadFinishListener {
    public static final String TAG = "BroadcastAdapter";

    /**
     * Target width passed to ImageUtil.zoomBitmap when decoding feed pictures and video thumbnails
     * for rows.
     */
    public static final int IMAGE_MAX_WIDTH = 120;
    /**
     * Compared with FeedModel.getFeedType() to decide whether a row shows the forwarded-original
     * block.
     */
    public static final int FORWARD_TYPE = 2;
    public static final int RELEASE_TYPE = 1;
    
    /**
     * Intent extra key under which the tapped FeedModel is sent to ReleaseBroadcastActivity.
     */
    public static final String FEED_MODEL = "feed_model";

    private Context mContext;
    /**
     * Rows in display order; when null, getCount reports zero.
     */
    private List<FeedModel> feedList;
    /**
     * Original posts keyed by feed id and looked up by a row's getOriginFeedId(); a miss on a
     * forward row means the original is shown as deleted.
     */
    private Map<String, FeedModel> originFeedMap;
    /**
     * Contacts keyed by publisher user id, used for avatars and display names.
     */
    private Map<String, ContactInfoModel> mContactInfoMap;
    /**
     * Media models keyed by feed id and filled only on first sight in getView, so later path
     * updates from downloads land on the same instance that showImage and the click handlers read.
     */
    private Map<String, FeedMediaMapModel> feedMediaMap = new HashMap<String, FeedMediaMapModel>();
    public BroadcastActivity mActivity;

    /**
     * Decoded thumbnails keyed by feed id; soft references let the VM reclaim bitmaps under memory
     * pressure, so each get() may return null and forces a re-decode.
     */
    private Map<String, SoftReference<Bitmap>> imageCache;
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * True from a successful start until stopPlayAudio; loadAudio uses it to decide whether a tap
     * stops the current clip first.
     */
    private boolean isPlaying = false;
    private Handler myHandler = null;
    private PhotoLoader mPhotoLoader = null;
    private MediaPlayer mMediaPlayer;
    
    private ImageView mPlayAudioView;
    /**
     * Feed id of the clip playing or being downloaded, or "" after completion, failure or
     * stopPlayVideo; setAudioDefaultItem draws the stop icon for the row that matches it.
     */
    private String mFeedId;
    
    /**
     * Registers with the downloader singleton at once, so download results can arrive before
     * setData has run.
     */
    public BroadcastAdapter(BroadcastActivity activity, Context context,
            Handler handler) {
        mContext = context;
        mActivity = activity;
        WoYouDownloader.getInstance(context).addDownloadFinishListener(this);
        if (imageCache == null) {
            imageCache = new HashMap<String, SoftReference<Bitmap>>();
        }
        if (myHandler == null) {
            myHandler = handler;
        }
    }

    /**
     * Replaces the rows and both lookup maps on every call, but keeps the PhotoLoader from the
     * first call; call notifyDataSetChanged afterwards to redraw.
     */
    public void setData(List<FeedModel> feedModelList,
            Map<String, ContactInfoModel> contactInfoMap,
            Map<String, FeedModel> originFeedModelMap, PhotoLoader photoLoader) {
        feedList = feedModelList;
        mContactInfoMap = contactInfoMap;
        originFeedMap = originFeedModelMap;
        if (mPhotoLoader == null) {
            mPhotoLoader = photoLoader;
        }
    }

    /**
     * Recycles each bitmap still held by a live soft reference, then empties the cache so the next
     * bind decodes from disk again.
     */
    public void clearImageCache() {
        if (imageCache != null && imageCache.size() > 0) {
            Set<String> keySet = imageCache.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) { // 循环删除
                String key = it.next();
                if (imageCache.get(key) != null) {
                    Bitmap bitmap = imageCache.get(key).get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            imageCache.clear();
        }
    }

    /**
     * Drops the media models, so the next getView calls repopulate the map from the feed models.
     */
    public void clearMediaCache() {
        if (feedMediaMap != null) {
            feedMediaMap.clear();
        }
    }

    @Override
    public int getCount() {
        return feedList != null ? feedList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when no data has been set, but an out-of-range position
        // still throws.
        return feedList != null ? feedList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds a row in a fixed order: header (avatar, name, text, time, counts), the post's own
     * media, the forwarded-original block, then click listeners. Every view's visibility and
     * listener is set on each call because convertView may still show another feed.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final FeedModel model = feedList.get(position);
        // The origin map is queried even for non-forward rows; a null result there just means the
        // row's own media is used.
        final FeedModel originFeedModel = originFeedMap.get(model.getOriginFeedId());
        FeedMediaMapModel mediaModel = null;
        // A forward row shows the original's media, so for a found original mediaModel and the tap
        // handlers refer to the original's feed id, not the row's.
        if (originFeedModel == null) {
            mediaModel = model.getFeedMedia();
        } else {
            mediaModel = originFeedModel.getFeedMedia();
        }
        // Insert only when absent so a path already filled in by onDownloadFinished is not
        // replaced by a fresh model without one.
        if (mediaModel != null
                && !feedMediaMap.containsKey(mediaModel.getFeedId())) {
            feedMediaMap.put(mediaModel.getFeedId(), mediaModel);
        }
        final FeedMediaMapModel mediaForClick = mediaModel;
        // Inflates and caches child lookups only for a new row; a recycled row reuses its
        // ViewHolder from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.broadcast_list_item, null);
            holder.headImg = (ImageView) convertView
                    .findViewById(R.id.friend_head);
            holder.nickNameText = (TextView) convertView
                    .findViewById(R.id.nick_name);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.release_time);
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.broadcast_content);
            holder.pictureImg = (ImageView) convertView
                    .findViewById(R.id.broadcast_image);
            holder.commentImg = (LinearLayout) convertView
                    .findViewById(R.id.comment_broadcast);
            holder.commentNumText = (TextView) convertView
                    .findViewById(R.id.comment_number);
            holder.forwardImg = (LinearLayout) convertView
                    .findViewById(R.id.forward_broadcast);
            holder.forwardNumText = (TextView) convertView
                    .findViewById(R.id.forward_number);
            holder.audioLayout = (LinearLayout) convertView
                    .findViewById(R.id.audio_layout);
            holder.audioTime = (TextView) convertView
                    .findViewById(R.id.play_time);
            holder.audioImg = (ImageView) convertView
                    .findViewById(R.id.play_audio);

            holder.originLayout = (LinearLayout) convertView
                    .findViewById(R.id.forward_broadcast_layout);
            holder.originContentText = (TextView) convertView
                    .findViewById(R.id.forward_content);
            holder.originPictureImg = (ImageView) convertView
                    .findViewById(R.id.forward_image);

            holder.originAudioLayout = (LinearLayout) convertView
                    .findViewById(R.id.origin_audio_layout);
            holder.originAudioTime = (TextView) convertView
                    .findViewById(R.id.origin_play_time);
            holder.originAudioImg = (ImageView) convertView
                    .findViewById(R.id.origin_play_audio);
            
            holder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
            holder.videoImg = (ImageView) convertView.findViewById(R.id.video_img);
            holder.videoInfo = (TextView) convertView.findViewById(R.id.video_info);
            holder.videoPlayImg = (ImageView) convertView.findViewById(R.id.video_play);
            
            holder.originVideoLayout = (RelativeLayout) convertView.findViewById(R.id.origin_video_layout);
            holder.originVideoImg = (ImageView) convertView.findViewById(R.id.origin_video_img);
            holder.originVideoInfo = (TextView) convertView.findViewById(R.id.origin_video_info);
            holder.originVideoPlayImg = (ImageView) convertView.findViewById(R.id.origin_video_play);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A publisher missing from the contact map keeps whatever avatar the recycled view last
        // showed, since loadPhoto is skipped.
        ContactInfoModel contactInfo = mContactInfoMap.get(model.getPublishUserId());
        if (contactInfo != null) {
            mPhotoLoader.loadPhoto(holder.headImg, Long.parseLong(contactInfo
                    .getFriendUserId()));
        }
        // The own account shows the localized "me" string; others fall back from contact display
        // name to raw user id.
        if (Config.getInstance().getUserAccount() != null
                && Config.getInstance().getUserAccount()
                        .equals(model.getPublishUserId())) {
            holder.nickNameText.setText(mContext.getResources().getString(
                    R.string.me));
        } else {
            String displayName;
            if (contactInfo != null) {
                displayName = contactInfo.getDisplayName();
            } else {
                displayName = model.getPublishUserId();
            }
            holder.nickNameText.setText(displayName);
        }
        SpannableStringBuilder style = null;
        if (StringUtil.isNullOrEmpty(model.getFeedContent())) {
            holder.contentText.setVisibility(View.GONE);
        } else if (!model.getFeedContent().contains("@")) {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(ChatTextParser.parseText(model
                    .getFeedContent(), mContext));
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            style = dealContent(style, model.getFeedContent());
            holder.contentText.setText(style);
            // Empties the shared builder after use so the same local can be reused for the
            // forwarded text below.
            style.delete(0, style.length());
        }
        // Feed time is a millisecond count stored as a string; it is turned into a yyyyMMddHHmmss
        // string in the device time zone for MessageUtils.getFormatTime. A non-numeric value
        // throws NumberFormatException.
        String timeStr = format.format(Long.parseLong(model.getFeedTime()));
        holder.timeText.setText(MessageUtils
                .getFormatTime(mContext, timeStr));
        holder.commentNumText.setText(model.getCommentCount() + "");
        holder.forwardNumText.setText(model.getForwardCount() + "");
        // Content type 1 hides all three media views; any other value relies on mediaModel's media
        // type, and with a null mediaModel the views keep their recycled visibility.
        if (model.getContentType() == 1) {
            holder.pictureImg.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
            holder.videoLayout.setVisibility(View.GONE);
        } else {
            if (mediaModel != null) {
                switch (mediaModel.getMediaType()) {
                case FeedMediaMapModel.MEDIATYPE_IMG:
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    showImage(holder.pictureImg, mediaModel, false);
                    break;
                case FeedMediaMapModel.MEDIATYPE_AUDIO:
                    holder.pictureImg.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.GONE);
                    // Resets the play icon before showing the layout, so a recycled row does not
                    // keep a stop icon from another feed.
                    setAudioDefaultItem(holder, model.getFeedId());
                    holder.audioLayout.setVisibility(View.VISIBLE);
                    // Play time is shown with a trailing double quote, so a value of 12 appears as
                    // 12".
                    holder.audioTime.setText(mediaModel.getPlayTime() + "\"");
                    break;
                case FeedMediaMapModel.MEDIATYPE_VIDEO:
                    // show the video layout with its play time and thumbnail
                    holder.pictureImg.setVisibility(View.GONE);
                    holder.audioLayout.setVisibility(View.GONE);
                    holder.videoLayout.setVisibility(View.VISIBLE);
                    holder.videoInfo.setText(mediaModel.getPlayTime() + "\"");
                    // The true flag makes showImage use the small-file path and thumbnail download
                    // type instead of the full image.
                    showImage(holder.videoImg, mediaModel, true);
                    break;
                default:
                    break;
                }
            }
        }

        // Non-forward rows hide the whole original block; forward rows show it either filled or
        // with the deleted-original message.
        if (model.getFeedType() == FORWARD_TYPE) {
            holder.originLayout.setVisibility(View.VISIBLE);
            if (originFeedModel != null) {
                ContactInfoModel infoModel = mContactInfoMap.get(originFeedModel
                        .getPublishUserId());
                String displayName;
                if (Config.getInstance().getUserAccount() != null
                        && Config.getInstance().getUserAccount()
                                .equals(originFeedModel.getPublishUserId())) {
                    displayName = mContext.getResources().getString(R.string.me);
                } else {
                    if (infoModel != null) {
                        displayName = infoModel.getDisplayName();
                    } else {
                        if (StringUtil.isNullOrEmpty(originFeedModel
                                .getPublishUserName())) {
                            displayName = originFeedModel.getPublishUserId();
                        } else {
                            displayName = originFeedModel.getPublishUserName();
                        }
                    }
                }
                // Builds "@name<userId> : text" so dealContent can color "@name" and drop
                // "<userId>"; the id must be all digits for the mention pattern to match.
                String content = "@" + displayName + "<"
                        + originFeedModel.getPublishUserId() + ">" + " : "
                        + originFeedModel.getFeedContent();
                style = dealContent(style, content);
                holder.originContentText.setText(style);
                style.delete(0, style.length());
                // The original's own content type decides whether its media block is hidden,
                // independent of the forwarding post's type.
                if (originFeedModel.getContentType() == 1) {
                    setOriginMediaLayoutVisible(holder, View.GONE);
                } else {
                    if (mediaModel != null) {
                        switch (mediaModel.getMediaType()) {
                        case FeedMediaMapModel.MEDIATYPE_IMG:
                            holder.originAudioLayout.setVisibility(View.GONE);
                            holder.originVideoLayout.setVisibility(View.GONE);
                            showImage(holder.originPictureImg, mediaModel, false);
                            break;
                        case FeedMediaMapModel.MEDIATYPE_AUDIO:
                            holder.originPictureImg.setVisibility(View.GONE);
                            holder.originVideoLayout.setVisibility(View.GONE);
                            holder.originAudioLayout.setVisibility(View.VISIBLE);
                            holder.originAudioTime.setText(mediaModel
                                    .getPlayTime() + "\"");
                            setAudioDefaultItem(holder, model.getOriginFeedId());
                            break;
                        case FeedMediaMapModel.MEDIATYPE_VIDEO:
                            holder.originPictureImg.setVisibility(View.GONE);
                            holder.originAudioLayout.setVisibility(View.GONE);
                            holder.originVideoLayout.setVisibility(View.VISIBLE);
                            holder.originVideoInfo.setText(mediaModel
                                    .getPlayTime() + "\"");
                            showImage(holder.originVideoImg, mediaModel, true);
                            break;
                        }
                    }
                }
            } else {
                // A forward whose original is not in the map shows the deleted message and hides
                // all original media views.
                holder.originContentText.setText(mContext.getResources()
                        .getString(R.string.origin_feed_is_delete));
                setOriginMediaLayoutVisible(holder, View.GONE);
            }
        } else {
            holder.originLayout.setVisibility(View.GONE);
        }

        // Listeners are created on every bind so each captures this position's model and original,
        // not those of the feed the recycled view last held.
        holder.headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        ContactDetailsActivity.class);
                // Blacklisted publishers open the details screen in mode 4, others in mode 1.
                if (new ContactInfoManager().checkIsBlack(model
                        .getPublishUserId())) {
                    intent.putExtra("contact_mode", 4);
                } else {
                    intent.putExtra("contact_mode", 1);
                }
                intent.putExtra("friend_woyou_id", model.getPublishUserId());
                mContext.startActivity(intent);
            }
        });

        // Both picture views and both audio and video buttons share mediaForClick, which is the
        // original's media for forward rows.
        holder.pictureImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadImageOnclick(mediaForClick);
            }
        });
        holder.originPictureImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageOnclick(mediaForClick);
            }
        });
        holder.audioImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAudioOnclick(mediaForClick, v);
            }
        });
        holder.originAudioImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAudioOnclick(mediaForClick, v);
            }
        });
        holder.videoPlayImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideoOnclick(mediaForClick, v);
            }
        });
        holder.originVideoPlayImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideoOnclick(mediaForClick, v);
            }
        });
        holder.commentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        ReleaseBroadcastActivity.class);
                // Reads the list at click time, so the extra is whatever model sits at this
                // position when tapped.
                intent.putExtra(FEED_MODEL, (Serializable) feedList
                        .get(position));
                intent.putExtra("release", 8);
                // Comment is launched for a result with request code 101 only when the context is
                // an Activity; otherwise the tap does nothing.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).startActivityForResult(intent,
                            101);
                }
            }
        });

        holder.forwardImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding a forward whose original is gone only shows a toast; in all other
                // cases it opens the release screen with mode 6.
                if (model.getFeedType() == FORWARD_TYPE
                        && originFeedModel == null) {
                    mActivity.showToast(mContext.getResources().getString(
                            R.string.origin_feed_is_delete));
                } else {
                    Intent intent = new Intent(mContext,
                            ReleaseBroadcastActivity.class);
                    intent.putExtra(FEED_MODEL, (Serializable) feedList
                            .get(position));
                    intent.putExtra("release", 6);
                    mContext.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    /**
     * Applies one visibility value to the picture, audio and video views of the original block
     * together.
     */
    private void setOriginMediaLayoutVisible(ViewHolder holder, int visibie) {
        holder.originPictureImg.setVisibility(visibie);
        holder.originAudioLayout.setVisibility(visibie);
        holder.originVideoLayout.setVisibility(visibie);
    }
    
    /**
     * Shows the stop icon when feedID matches mFeedId, meaning that clip is playing or
     * downloading, and the start icon for any other id or an empty one.
     */
    private void setAudioDefaultItem(ViewHolder holder, String feedID) {
      if (holder.audioImg != null) {
          if (!StringUtil.isNullOrEmpty(feedID) && feedID.equals(mFeedId)) {
              holder.audioImg.setImageResource(R.drawable.record_button_stop);
          } else {
              holder.audioImg.setImageResource(R.drawable.record_button_start);
          }
      }
    }
    
    private SpannableStringBuilder dealContent(SpannableStringBuilder style,
            String content) {
        // Lazy ".+?" stops at the first "<digits>" after each '@', so several mentions in one
        // string match separately.
        String regexStr = "@.+?<\\d+>";
        Pattern regex = Pattern.compile(regexStr);
        Matcher matcher = regex.matcher(content);
        CharSequence expressionParsedSequence = ChatTextParser.parseText(
                content, mContext);
        SpannableStringBuilder spannable;
        if (expressionParsedSequence instanceof SpannableStringBuilder) {
            spannable = (SpannableStringBuilder) expressionParsedSequence;
        } else {
            spannable = new SpannableStringBuilder(content);
        }
        // need to change the start position of the string according to length
        // of the change before
        int offset = 0;
        // Matches are found in the unmodified content string, so each start and end is shifted
        // back by the total length of ids already deleted.
        while (matcher.find()) {
            int start = matcher.start() - offset;
            String parseContent = matcher.group();
            int offsetBase = 0;
            // offsetBase is the length of "<id>"; for "@Tom<123>" at index 0 it is 9 - 4 = 5,
            // giving start 0 and end 9 - 5 = 4.
            offsetBase = (parseContent.lastIndexOf('>') + 1)
                    - (parseContent.lastIndexOf('<'));
            offset += offsetBase;
            int end = matcher.end() - offset;
            // Spans "@Tom" (0 to 4) in blue, then deletes indexes 4 to 9, which removes "<123>" so
            // the text reads "@Tom : hi".
            spannable
                    .setSpan(new ForegroundColorSpan(mActivity.getResources()
                            .getColor(R.color.http_blue)), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            /**
             * remove the "<id>" part so that only the display name is shown
             */
            spannable.delete(end, end + offsetBase);

        }
        return spannable;
    }

    /**
     * Static so any caller can queue a download; the feed id is passed as the business id that
     * onDownloadFinished later reads back through getBisId.
     */
    public static void downloadMediaFile(String feedId, WoYouDownloader.MediaType mediaType, 
            String url) {
        Log.debug(TAG, "downloadMediaFile url==" + url);
        // When the storage size check fails nothing is queued and no callback follows, so the row
        // keeps its placeholder.
        if (FileUtil.isSuitableSizeForSDCard()) {
            WoYouDownloader.getInstance(WoYouApp.getContext()).getMediaAsync(
                    url, mediaType, WoYouDownloader.MediaSpec.ORIGIN, 3,
                    feedId);
        }
    }

    /**
     * Shows a picture or video thumbnail for the feed from the row's media model. Only the
     * argument's feed id is used; paths are read from the feedMediaMap entry that downloads
     * update.
     */
    public void showImage(ImageView imageview, FeedMediaMapModel model, boolean videoZoomPicture) {
        imageview.setVisibility(View.VISIBLE);
        if (model != null) {
            SoftReference<Bitmap> bmpRef;
            FeedMediaMapModel mediaModel = feedMediaMap.get(model.getFeedId());
            String filePath;
            // Video rows use the small-file path and thumbnail URL; picture rows use the full file
            // path and URL.
            if (videoZoomPicture) {
                filePath = mediaModel.getMediaSmallFilePath();
            } else {
                filePath = mediaModel.getMediaFilePath();
            }
            // With no local path the download is queued and a placeholder shown;
            // onDownloadFinished stores the path and redraws so this method decodes the file on
            // the next bind.
            if (StringUtil.isNullOrEmpty(filePath)) {
                downloadMediaFile(mediaModel.getFeedId(),
                        videoZoomPicture ? WoYouDownloader.MediaType.VIDEO_THUMB_IMAGE : WoYouDownloader.MediaType.IMAGE,
                        videoZoomPicture ? mediaModel.getMediaSmallUrl() : mediaModel.getMediaUrl());
                imageview.setImageResource(videoZoomPicture ? R.drawable.chat_video_symbol : R.drawable.image_symbol);
            } else {
                // A cached bitmap whose soft reference is still live is reused without touching
                // the disk.
                if (imageCache.get(mediaModel.getFeedId()) != null
                        && imageCache.get(mediaModel.getFeedId()).get() != null) {
                    bmpRef = imageCache.get(mediaModel.getFeedId());
                    imageview.setImageBitmap(bmpRef.get());
                } else {
                    // Decodes the file scaled to IMAGE_MAX_WIDTH and caches it under the feed id;
                    // picture and thumbnail of one feed share that key.
                    bmpRef = new SoftReference<Bitmap>(ImageUtil.zoomBitmap(
                            filePath, IMAGE_MAX_WIDTH));
                    if (bmpRef != null && bmpRef.get() != null) {
                        imageview.setImageBitmap(bmpRef.get());
                        imageCache.put(mediaModel.getFeedId(), bmpRef);
                    } else {
                        imageview.setImageResource(videoZoomPicture ? R.drawable.chat_video_symbol : R.drawable.image_symbol);
                        // A file that cannot be decoded has its paths cleared so the next bind
                        // takes the download branch again.
                        updataMediaDB(model);
                    }
                }
            }
        }
    }

    /**
     * Blanks both file paths in memory and in the database row for the feed and sets the stored
     * size to "0".
     */
    private void updataMediaDB(FeedMediaMapModel model) {
        if (model != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mediaFilePath", "");
            params.put("mediaSmallFilePath", "");
            params.put("mediaSize", "0");
            model.setMediaFilePath("");
            model.setMediaSmallFilePath("");
            FeedMediaMapDbAdapter.getInstance(mContext).updateByFeedId(
                    model.getFeedId(), params);
        }
    }
    
    /**
     * Records the feed and its button before the download completes, so onDownloadFinished can
     * start playback and swap the icon on that view.
     */
    private void downloadAudioFile(String feedId, String url, ImageView view) {
        downloadMediaFile(feedId, WoYouDownloader.MediaType.AUDIO, url);
        mActivity.showToast(R.string.downloading);
        mPlayAudioView = view;
        mFeedId = feedId;
    }
    
    /**
     * Handles a tap on a voice clip. A local file either plays or toggles: when a clip is playing
     * it is stopped first, and a new one starts only if the tapped feed differs, so tapping the
     * playing clip just stops it. Without a local file any playback stops and a download starts
     * unless one for this feed is already awaited.
     */
    private void loadAudio(String feedId, String filePath, ImageView view, String url) {
        if (!StringUtil.isNullOrEmpty(filePath) && FileUtil.isExistFile(filePath)) {
            if (isPlaying) {
                stopPlayAudio(true);
                // mFeedId still names the clip just stopped, because stopPlayAudio leaves it
                // unchanged.
                if (!StringUtil.equals(feedId, mFeedId)) {
                    File file = new File(filePath);
                    if (file != null && file.exists()) {
                        boolean succeed = startPlayAudio(filePath);
                        if (succeed) {
                            mPlayAudioView = view;
                            mFeedId = feedId;
                            view.setImageResource(R.drawable.record_button_stop);
                        }
                    } else {
                        downloadAudioFile(feedId, url, view);
                    }
                }
            } else {

                // Nothing is playing, so the clip starts even when mFeedId already equals this
                // feed.
                boolean succeed = startPlayAudio(filePath);
                if (succeed) {
                    mPlayAudioView = view;
                    mFeedId = feedId;
                    mPlayAudioView
                            .setImageResource(R.drawable.record_button_stop);
                }
            }
        } else {
            if (isPlaying) {
                stopPlayAudio(true);
            }
            // A repeated tap while the same clip is downloading queues no second download.
            if (!StringUtil.equals(mFeedId, feedId)) {
                downloadAudioFile(feedId, url, view);
            }
        }
    }

    /**
     * Opens a local picture in the viewer, or lets the viewer fetch the original by URL when the
     * stored path points to a missing file; an empty path makes the tap do nothing.
     */
    private void loadImageOnclick(final FeedMediaMapModel model) {
        Log.debug(TAG, "loadImageOnclick");
        if (model == null) {
            Log.debug(TAG, "loadImageOnclick model==null");
        } else {
            FeedMediaMapModel mediaModel = feedMediaMap.get(model.getFeedId());
            if (mediaModel == null) {
                Log.debug(TAG, "loadImageOnclick mediaModel==null");
            } else {
                String filePath = mediaModel.getMediaFilePath();
                Log.debug(TAG, "filePath==" + filePath);
                if (!StringUtil.isNullOrEmpty(filePath)) {
                    if (!FileUtil.isExistFile(filePath)) {
                        Intent intent = ViewImageActivity.getIntentByBisId(
                                mActivity, mediaModel.getFeedId(),
                                3, mediaModel.getMediaUrl(),
                                WoYouDownloader.MediaSpec.ORIGIN, WoYouDownloader.MediaType.IMAGE);
                        mContext.startActivity(intent);
                    } else {
                        // Both branches start ViewImageActivity; they differ in whether it gets a
                        // local path or a feed id plus URL to download.
                        Intent intent = ViewImageActivity.getIntentByMediaPath(
                                mActivity, filePath, WoYouDownloader.MediaType.IMAGE);
                        mActivity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Resolves the tapped row's media through feedMediaMap, so a path set by an earlier download
     * is used, and passes the tapped button along for icon changes.
     */
    private void loadAudioOnclick(final FeedMediaMapModel model, View v) {
        Log.debug(TAG, "loadAudioOnclick");
        if (model == null) {
            Log.debug(TAG, "loadAudioOnclick model==null");
        } else {
            FeedMediaMapModel mediaModel = feedMediaMap.get(model.getFeedId());
            if (mediaModel != null) {
                String feedId = mediaModel.getFeedId();
                String filePath = mediaModel.getMediaFilePath();
                String url = mediaModel.getMediaUrl();
                loadAudio(feedId, filePath, (ImageView) v, url);
            }
        }
    }
    
    /**
     * Before playing, an empty in-memory video path is refreshed from the database row, and the
     * map entry is replaced so later taps see it.
     */
    private void loadVideoOnclick(final FeedMediaMapModel model, View v) {
        if (model != null) {
            FeedMediaMapModel mediaModel = feedMediaMap.get(model.getFeedId());
            if (mediaModel != null) {
                if (StringUtil.isNullOrEmpty(mediaModel.getMediaFilePath())) {
                    FeedMediaMapModel dbModel = FeedMediaMapDbAdapter.getInstance(mContext)
                            .queryByFeedId(model.getFeedId());
                    if (dbModel != null) {
                        mediaModel = dbModel;
                        feedMediaMap.put(model.getFeedId(), mediaModel);
                    }
                }
                String feedId = mediaModel.getFeedId();
                String filePath = mediaModel.getMediaFilePath();
                String url = mediaModel.getMediaUrl();
                loadVideo(feedId, filePath, (ImageView) v, url);
            }
        }
    }

    /**
     * Plays a local video through MediaManager, or opens the viewer to download and show it from
     * the URL.
     */
    private void loadVideo(String feedId, String filePath, ImageView view, String url) {
        if (!StringUtil.isNullOrEmpty(filePath) && FileUtil.isExistFile(filePath)) {
            MediaManager.getInstance().playVideo(filePath);
        } else {
            Intent intent = ViewImageActivity.getIntentByBisId(
                    mActivity, feedId, 3, url,
                    WoYouDownloader.MediaSpec.ORIGIN, WoYouDownloader.MediaType.VIDEO);
            mContext.startActivity(intent);
        }
    }

    /**
     * Clears the tracked feed id, so no row shows the stop icon on the next redraw.
     */
    public void stopPlayVideo() {
        mFeedId = "";
    }
    
    /**
     * Loads, prepares synchronously and starts the shared player, returning true only when all
     * three succeed; callers set mFeedId and the icon only on true.
     */
    protected boolean startPlayAudio(String path) {

        boolean result = false;
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer == null) {
            Log.warn(TAG, "Play audio error,mediaplayer is null");
        } else {
            try {
                // setDataSource needs an idle player, which holds because stopPlayAudio and the
                // error path both reset it.
                mediaPlayer.setDataSource(mContext, Uri.parse(path));
                mediaPlayer.prepare();
                mediaPlayer.start();
                Log.debug(TAG, "Playing audio: " + path);

                isPlaying = true;
                result = true;
            } catch (Exception e) {
                Log.error(TAG, "Play audio error, path: " + path, e);
                // Reset puts the player back to idle so the next attempt can set a new data
                // source.
                mediaPlayer.reset();
            }
        }
        return result;
    }

    /**
     * Stops a playing clip, resets the player to idle and restores the start icon on the last
     * tracked button, then clears isPlaying.
     */
    public void stopPlayAudio(boolean experted) {

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    Log.error(TAG, "Stop play audio error", e);
                }
            }
            mMediaPlayer.reset();
            if (mPlayAudioView != null) {
                mPlayAudioView.setImageResource(R.drawable.record_button_start);
            }
        }
        isPlaying = false;
    }

    /**
     * Builds the single MediaPlayer on first use, routing its events to this adapter; if
     * construction throws, it returns null and startPlayAudio logs and fails.
     */
    protected final synchronized MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
            } catch (Exception e) {
                mMediaPlayer = null;
            }
        }
        return mMediaPlayer;
    }

    /**
     * Reacts only to this adapter's player and only when a button is tracked.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mPlayAudioView != null && mp == mMediaPlayer) {
            Log.debug(TAG, "Play audio completed.");
            stopPlayAudio(true);
            // Clearing the id makes setAudioDefaultItem show the start icon when the row is next
            // bound.
            mFeedId = "";
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion for it; errors from other players return false.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        boolean result = false;
        if (mp == mMediaPlayer) {
            stopPlayAudio(false);
            result = true;
        }
        return result;
    }

    /**
     * Maps download results back to rows through the feed id carried as business id. Each UI
     * change is posted with runOnUiThread.
     */
    @Override
    public void onDownloadFinished(WoYouDownloader.DownloadInfoImpl downloadInfo) {

        boolean success = downloadInfo.isSucceed();
        final String bisId = downloadInfo.getBisId();
        WoYouDownloader.MediaType mediaType = downloadInfo.getMediaType();
        final String path = downloadInfo.getPath();
        FeedMediaMapModel feedMediaModel;
        if (success) {
            // A finished voice clip plays only if it belongs to the feed still awaited; a voice
            // download for any other feed matches neither branch and is ignored.
            if (StringUtil.equals(mFeedId, bisId)
                    && mediaType == WoYouDownloader.MediaType.AUDIO) {
                feedMediaModel = feedMediaMap.get(bisId);
                if (null != feedMediaModel) {
                    feedMediaModel.setMediaFilePath(path);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPlayAudio(path);
                            mPlayAudioView
                                    .setImageResource(R.drawable.record_button_stop);
                        }
                    });
                }
            } else if (mediaType == WoYouDownloader.MediaType.IMAGE
                    || mediaType == WoYouDownloader.MediaType.VIDEO_THUMB_IMAGE) {
                // Stores the full path for pictures or the small path for thumbnails on the cached
                // model, then redraws so showImage decodes the new file.
                Log.debug(TAG, "onDownloadFinishonDownloadFinish bisId==" + bisId);
                feedMediaModel = feedMediaMap.get(bisId);
                if (null != feedMediaModel) {
                    if (mediaType == WoYouDownloader.MediaType.IMAGE) {
                        feedMediaModel.setMediaFilePath(path);
                    } else {
                        feedMediaModel.setMediaSmallFilePath(path);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (mediaType == WoYouDownloader.MediaType.AUDIO) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtil.equals(mFeedId, bisId)) {
                        mFeedId = "";
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
    /**
     * Holds child views for one inflated row, stored as its tag so recycled rows skip
     * findViewById; it has plain and origin versions of the media views because a forward row
     * shows both.
     */
    private static class ViewHolder {
        private ImageView headImg;
        private TextView nickNameText;
        private TextView timeText;
        private TextView contentText;
        private ImageView pictureImg;
        private LinearLayout commentImg;
        private TextView commentNumText;
        private LinearLayout forwardImg;
        private TextView forwardNumText;

        private LinearLayout audioLayout;
        private TextView audioTime;
        private ImageView audioImg;
        
        private RelativeLayout videoLayout;
        private ImageView videoImg;
        private TextView videoInfo;
        private ImageView videoPlayImg;

        private LinearLayout originLayout;
        private TextView originContentText;
        private ImageView originPictureImg;

        private LinearLayout originAudioLayout;
        private TextView originAudioTime;
        private ImageView originAudioImg;
        
        private RelativeLayout originVideoLayout;
        private ImageView originVideoImg;
        private TextView originVideoInfo;
        private ImageView originVideoPlayImg;
    }
}
