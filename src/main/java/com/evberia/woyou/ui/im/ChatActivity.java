package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.framework.service.WoYouServiceEntry;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.DraftContentDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.im.Message;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.DraftContentModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.AudioRecordButton;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.group.ChatbarMemberActivity;
import com.evberia.woyou.ui.group.GroupDetailActivity;
import com.evberia.woyou.ui.map.baidu.LocationOverlayActivity;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.WoYouCursorWrapper;
import com.lorremex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat screen shared by one-to-one chats (friend or stranger, ChatOneToOneActivity) and group
 * chats (fixed group or chatbar, ChatOneToManyActivity): the message history with paging, sending
 * text, pictures, video, audio and locations, resending, playing and viewing media, read reports,
 * the long-press menu and the draft. The subclasses register the history observer and call their
 * init after onCreate.
 */
public class ChatActivity extends BaseChatActivity implements WoYouDownloader.DownloadFinishListener,
        GroupListener {

    private static final String TAG = "ChatActivity";

    /** 每页的消息条数 */
    private static final int PAGE_SIZE = 20;

    /** 聊天草稿的类型 */
    private static final int DRAFT_TYPE_CHAT = 1;

    private static final int REQUEST_CODE_PICK_PICTURE = 1992;
    private static final int REQUEST_CODE_TAKE_PICTURE = 1993;
    private static final int REQUEST_CODE_TAKE_VIDEO = 1994;
    private static final int REQUEST_CODE_LOCATION = 1995;
    private static final int REQUEST_CODE_CREATE_CHATBAR = 1996;
    private static final int REQUEST_CODE_CHATBAR_MEMBER = 1997;

    /** ChatbarMemberActivity's result after the user quit the chatbar */
    private static final int RESULT_CODE_QUIT_CHATBAR = 202;

    /** 录像的最长时长（秒） */
    private static final int MAX_VIDEO_DURATION = 30;

    private static final int MENU_COPY = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_DELETE = 3;

    /** Rows being uploaded have their percentage refreshed this often. */
    private static final long UPLOAD_PROGRESS_INTERVAL = 1000L;

    protected Handler mObserverHandler = new Handler();
    protected ContentObserver mHistoryObserver;
    protected ListView mHistoryListView;
    /** 聊天对象的头像 */
    protected Bitmap mUserFaceBmp;
    protected ContactInfoModel mContactInfoModel;
    protected String mTitleText;
    protected BaseAdapter mListAdapter;
    /** set when the screen must close but is paused; onResume closes it */
    protected boolean needFinish;
    protected Button mRightTitleButton;
    protected ImageView mRightTitleImage;

    private Cursor mCursor;
    /** how many pages of the newest messages are shown */
    private int mPageCount = 1;
    private View mPrevMessagesButton;
    private Bitmap mMyFaceBmp;
    private boolean mWasPaused;
    /** the newest received message already unread when last looked at, so it does not ring again */
    private long mLastUnreadId;

    /** the audio message playing now, or null */
    private String mPlayingAudioMsgId;
    /** the audio message that plays once its download finishes, or null */
    private String mWaitingAudioMsgId;
    /** thumbnails already asked for on this screen, so a failed one is not asked for again */
    private final Set<String> mRequestedDownloads = new HashSet<String>();
    private boolean mProgressRefreshPosted;

    private MyRecordInfoListener mRecordInfoListener;

    /** {JID, nick} of each member of the chatbar being created */
    private List<String[]> mChatbarMemberAccounts;

    /**
     * The screen for a conversation: ChatOneToOneActivity for a friend (0) or a stranger (5),
     * ChatOneToManyActivity for a fixed group (1) or a chatbar (2), TogetherSendChatActivity for
     * a together-send (3).
     */
    public static Intent getConversationIntent(Context context, String id, int chatType) {
        Intent intent = getConversationIntent(context, chatType);
        intent.putExtra(EXTRA_ACCOUNT_TO, id);
        return intent;
    }

    /**
     * Friends, strangers and any unknown type open the one-to-one screen.
     */
    public static Intent getConversationIntent(Context context, int chatType) {
        Class<?> screen;
        switch (chatType) {
        case ConstIM.ChatType.TYPE_GROUP:
        case ConstIM.ChatType.TYPE_TEMP_GROUP:
            screen = ChatOneToManyActivity.class;
            break;
        case ConstIM.ChatType.TYPE_TOGETHER_SEND:
            screen = TogetherSendChatActivity.class;
            break;
        default:
            screen = ChatOneToOneActivity.class;
            break;
        }
        Intent intent = new Intent(context, screen);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_chat);
        initView();
        mMyFaceBmp = loadMyFace();
        // The tip is stored before the subclass loads the history, so it is among the first rows.
        if (getCurrentChatType() == 5) {
            addStrangerTip();
        }
        WoYouDownloader.getInstance(this).addDownloadFinishListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needFinish) {
            finish();
            return;
        }
        // The first resume follows init, which has already done this.
        if (mWasPaused && mListAdapter != null) {
            // Taking the max here means messages that came while paused do not ring at the next
            // change. Received audio stays unread until it is played, so it would otherwise look
            // new again.
            mLastUnreadId = Math.max(mLastUnreadId, queryLastUnreadId());
            changeAllTextOrImageMsgToReaded();
            onCursorRequery();
        }
    }

    @Override
    protected void onPause() {
        // This flag lets onResume tell a return from the first resume after init.
        mWasPaused = true;
        // The draft is saved on every pause, so it survives the screen being closed from the
        // background.
        saveDraft();
        // Playback stops when the screen leaves the foreground.
        stopPlayAudio();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The observer is unregistered so no change reaches a destroyed screen.
        if (mHistoryObserver != null) {
            getContentResolver().unregisterContentObserver(mHistoryObserver);
            mHistoryObserver = null;
        }
        // Without this the downloader would go on calling back into this destroyed screen.
        WoYouDownloader.getInstance(this).removeDownloadFinishListener(this);
        if (mListAdapter != null) {
            // Swapping in no cursor closes the current one.
            ((CursorAdapter) mListAdapter).changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    protected void initView() {
        super.initView();
        mHistoryListView = (ListView) findViewById(R.id.history_list);
        showBackground();
        mRightTitleButton = (Button) findViewById(R.id.right_button);
        mRightTitleButton.setOnClickListener(this);
        mRightTitleImage = (ImageView) findViewById(R.id.right_title_image);
        mRightTitleImage.setOnClickListener(this);
        findViewById(R.id.location_button).setOnClickListener(this);
        getChatEditText().setMaxCharLength(getResources().getInteger(R.integer.text_max_length));

        // The header is added before loadAdapter sets the adapter, and as not selectable, so it
        // never becomes a history row.
        View header = LayoutInflater.from(this).inflate(R.layout.show_prev_messages_button, mHistoryListView, false);
        // The one header shifts adapter positions by one, which onClick accounts for with
        // getHeaderViewsCount.
        mHistoryListView.addHeaderView(header, null, false);
        mPrevMessagesButton = header.findViewById(R.id.show_prev_messages);
        mPrevMessagesButton.setOnClickListener(this);
        registerForContextMenu(mHistoryListView);

        initTitleButtons();
        setBottomBar();
    }

    /**
     * Friend: an image that starts a chatbar with this friend (none for the secretary 10010).
     * Stranger: a button to the stranger's details, where he can be added. Group: an image to the
     * group's details or the chatbar's members.
     */
    private void initTitleButtons() {
        mRightTitleButton.setVisibility(View.GONE);
        mRightTitleImage.setVisibility(View.GONE);
        if (getCurrentChatType() == 5) {
            mRightTitleButton.setText(R.string.add_as_friend);
            mRightTitleButton.setVisibility(View.VISIBLE);
        } else if (isConvsationMode()) {
            // The secretary 10010 gets no chatbar button.
            if (!"10010".equals(mAccountTo)) {
                mRightTitleImage.setImageResource(R.drawable.add_friend_bg);
                mRightTitleImage.setVisibility(View.VISIBLE);
            }
        } else if (isFixedGroupMode()) {
            mRightTitleImage.setImageResource(R.drawable.icon_detail);
            mRightTitleImage.setVisibility(View.VISIBLE);
        } else if (isTempGroupMode()) {
            mRightTitleImage.setImageResource(R.drawable.icon_chatbar);
            mRightTitleImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The media buttons are offered in every chat but the secretary's.
     */
    protected void setBottomBar() {
        View bottomBar = getBottomBar();
        if (bottomBar != null) {
            bottomBar.setVisibility("10010".equals(mAccountTo) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onKeyBoardShown(boolean shown) {
        if (shown) {
            // The media bar is hidden while the keyboard is up, and restored through setBottomBar
            // so the secretary's chat keeps it hidden.
            getBottomBar().setVisibility(View.GONE);
        } else {
            setBottomBar();
        }
    }

    /**
     * Fixed groups show their notice here (ChatOneToManyActivity); other chats have none.
     */
    protected void showGroupNotice() {
    }

    public boolean isConvsationMode() {
        return getCurrentChatType() == 0 || getCurrentChatType() == 5;
    }

    public boolean isFixedGroupMode() {
        return getCurrentChatType() == 1;
    }

    public boolean isTempGroupMode() {
        return getCurrentChatType() == 2;
    }

    private boolean isGroupMode() {
        return isFixedGroupMode() || isTempGroupMode();
    }

    /**
     * Whether the peer is still in the local contacts (as a friend or as a stranger met).
     */
    public boolean isContactor() {
        return ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(getUserId_2(), mAccountTo) != null;
    }

    private int getBisType() {
        return isGroupMode() ? WoYouDownloader.BIS_TYPE_GROUP_CHAT : WoYouDownloader.BIS_TYPE_CHAT;
    }

    protected BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes half the memory of the default 32-bit decode and drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    private Bitmap loadMyFace() {
        Bitmap face = null;
        ContactInfoModel me = ContactInfoDbAdapter.getInstance(this).queryMyProfile(getUserId_2());
        if (me != null) {
            if (SystemFacesUtil.isSystemFaceUrl(me.getFaceUrl())) {
                int faceIconId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(me.getFaceUrl());
                // -1 means the system face was not found, and the default icon is used.
                if (faceIconId != -1) {
                    face = BitmapFactory.decodeResource(getResources(), faceIconId);
                }
            } else if (me.getFaceBytes() != null) {
                face = BitmapFactory.decodeByteArray(me.getFaceBytes(), 0, me.getFaceBytes().length,
                        getBitmapOptions());
            }
        }
        if (face == null) {
            face = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact_icon);
        }
        return face;
    }

    /**
     * A first talk with a stranger starts with a greeting tip (message type 3, never sent). With
     * it the history of the first real message has two rows, which is how the send adds the
     * stranger subscription (XmppCmdDataProducer).
     */
    private void addStrangerTip() {
        // Any message already in the conversation, the tip included, means no tip is added.
        if (MessageDbAdapter.getInstance(this).queryCountInConversation(getUserId_2(), mAccountTo) > 0) {
            return;
        }
        MessageModel tip = new MessageModel();
        tip.setMsgId(MessageUtils.generateMsgId());
        tip.setFriendUserId(mAccountTo);
        tip.setMsgSendOrRecv(1);
        tip.setMsgType(3);
        tip.setMsgContent(getString(R.string.say_hi_to_stranger));
        tip.setMsgTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
        MessageDbAdapter.getInstance(this).insertMessage(getUserId_2(), 1, tip);
    }

    /*—————————————————— history ——————————————————*/

    protected void loadAdapter(ListView listView) {
        mCursor = queryHistory();
        mLastUnreadId = queryLastUnreadId();
        ChatHistoryAdapter adapter = new ChatHistoryAdapter(this, mCursor);
        mListAdapter = adapter;
        listView.setAdapter(adapter);
    }

    /**
     * Reloads the shown pages of the history and whether older messages are left.
     */
    protected void onCursorRequery() {
        if (mListAdapter == null) {
            return;
        }
        mCursor = queryHistory();
        ((CursorAdapter) mListAdapter).changeCursor(mCursor);
        int total = isGroupMode()
                ? GroupMessageDbAdapter.getInstance(this).queryCountInGroup(getUserId_2(), mAccountTo)
                : MessageDbAdapter.getInstance(this).queryCountInConversation(getUserId_2(), mAccountTo);
        // The button shows only while older messages are left. With 45 messages, page 2 (40 shown)
        // keeps it visible; page 3 (up to 60) hides it.
        mPrevMessagesButton.setVisibility(total > mPageCount * PAGE_SIZE ? View.VISIBLE : View.GONE);
    }

    /**
     * The newest mPageCount pages, oldest first.
     */
    private Cursor queryHistory() {
        Cursor cursor;
        if (isGroupMode()) {
            cursor = GroupMessageDbAdapter.getInstance(this).queryForPageWithCursor(getUserId_2(), mAccountTo, 1,
                    mPageCount, PAGE_SIZE);
        } else {
            cursor = MessageDbAdapter.getInstance(this).queryForPageWithCursor(getUserId_2(), mAccountTo, 1,
                    mPageCount, PAGE_SIZE);
        }
        // The tables' key column is "_ID"; the wrapper lets CursorAdapter find it as "_id".
        return cursor == null ? null : new WoYouCursorWrapper(cursor);
    }

    protected void scrollToLastItemOnUI() {
        mHistoryListView.post(new Runnable() {
            @Override
            public void run() {
                mHistoryListView.setSelection(mHistoryListView.getCount() - 1);
            }
        });
    }

    /**
     * Marks the shown messages read. In a one-to-one chat the peer is told: the service sends a
     * read report for every message that asked for one (audio is reported when it is played).
     */
    protected void changeAllTextOrImageMsgToReaded() {
        if (isGroupMode()) {
            // Group chats send no read report.
            GroupMessageDbAdapter.getInstance(this).changeAllMsgToReaded(getUserId_2(), mAccountTo);
        } else {
            MessageDbAdapter.getInstance(this).changeAllMsgToReaded(getUserId_2(), mAccountTo);
            Message report = new Message();
            report.setType(104);
            report.setTo(mAccountTo);
            report.setReportType(102);
            sendToService(report);
        }
    }

    /**
     * Without a bound service the message is dropped and only logged. Errors from the service are
     * logged, not passed on.
     */
    private void sendToService(Message message) {
        WoYouServiceEntry entry = WoYouApp.getServiceEntry();
        if (entry == null) {
            Log.error(TAG, "service not bound, message type " + message.getType() + " not sent");
            return;
        }
        try {
            entry.sendMessage(message);
        } catch (Exception e) {
            Log.error(TAG, "sendMessage failed", e);
        }
    }

    /**
     * Watches this chat's history: the rows are reloaded and, while the screen is shown, the new
     * messages are read.
     */
    protected class MessageHistoryObserver extends ContentObserver {

        public MessageHistoryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.debug(TAG, "MessageHistoryObserver.onChange(" + selfChange + ")");
            if (mListAdapter == null) {
                return;
            }
            // This is measured before the requery, while the count still matches the rows on
            // screen. With 21 rows, the last visible position 19 or 20 counts as at the end, so
            // the list follows new messages only if the user had not scrolled up.
            boolean atEnd = mHistoryListView.getLastVisiblePosition() >= mHistoryListView.getCount() - 2;
            // While paused, the rows are still reloaded, but nothing rings and nothing is marked
            // read. onResume does that instead.
            if (!isPaused) {
                // The ring check runs before the messages are marked read. Once they are read,
                // text messages drop out of the unread query and nothing would ring.
                notifyNewMessage();
                changeAllTextOrImageMsgToReaded();
            }
            onCursorRequery();
            if (atEnd) {
                scrollToLastItemOnUI();
            }
        }
    }

    /**
     * A friend's message that arrives while the 1:1 chat is shown rings, or only vibrates when the
     * sound of all chats (VoiceTips) or of 1:1 chats (VoiceTips1V1) is off ("1"), as the group
     * chat does for a notice.
     */
    private void notifyNewMessage() {
        if (!isConvsationMode()) {
            return;
        }
        long lastUnreadId = queryLastUnreadId();
        // Only a larger _ID than any seen before counts as arrived. With mLastUnreadId 40, a new
        // unread row 42 rings and 42 is stored; a later change that still sees 42 stays silent.
        boolean arrived = lastUnreadId > mLastUnreadId;
        // The value never goes down, so unread rows later marked read do not reset it and cause a
        // second ring.
        mLastUnreadId = Math.max(mLastUnreadId, lastUnreadId);
        if (arrived) {
            NotificationUtils.notifyChat(NotificationUtils.ID.NTF_ID_UNREAD_MSG, isOff("VoiceTips") || isOff("VoiceTips1V1")
                    ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_SOUND);
        }
    }

    /**
     * The newest received message of this 1:1 chat still unread (an audio message stays so until
     * played), or 0.
     */
    private long queryLastUnreadId() {
        if (!isConvsationMode()) {
            return 0;
        }
        // Only received rows (2) with status 10 or 11 count. This is the same pair bindRecv and
        // markAudioRead treat as not yet played.
        Cursor unread = getContentResolver().query(URIField.MESSAGE_QUERY_URI, new String[] { "_ID" },
                "userSysId=? AND friendUserId=? AND msgSendOrRecv=2 AND msgStatus IN (10, 11)",
                new String[] { getUserId_2(), mAccountTo }, null);
        long last = 0;
        while (unread != null && unread.moveToNext()) {
            last = Math.max(last, unread.getLong(0));
        }
        FileUtil.closeStream(unread);
        return last;
    }

    private boolean isOff(String voiceTips) {
        UserConfigModel config = UserConfigDbAdapter.getInstance(this).queryByKey(getUserId_2(), voiceTips);
        // Only the value "1" counts as off; a missing setting means the sound is on.
        return config != null && "1".equals(config.getValue());
    }

    /**
     * The chat background chosen in the settings (BGPath): a number is a built-in picture (its
     * image index counts from 2001, as SystemBackgroundActivity shows it), anything else the file
     * of the user's own.
     */
    private void showBackground() {
        UserConfigModel background = UserConfigDbAdapter.getInstance(this).queryByKey(getUserId_2(), "BGPath");
        if (background == null || StringUtil.isNullOrEmpty(background.getValue())) {
            return;
        }
        if (StringUtil.isNumeric(background.getValue())) {
            // The setting counts from 0 and the picture index from 2001, so "3" shows index 2004.
            mHistoryListView.setBackgroundResource(SystemFacesUtil.getFaceImageResourceIdByIndex(
                    Integer.parseInt(background.getValue()) + 2001));
        } else {
            mHistoryListView.setBackground(Drawable.createFromPath(background.getValue()));
        }
    }

    /*—————————————————— draft ——————————————————*/

    protected void loadDraft() {
        List<DraftContentModel> drafts = DraftContentDbAdapter.getInstance(this).queryBy(getUserId_2(),
                DRAFT_TYPE_CHAT, mAccountTo);
        // Only the first draft of this chat is used.
        if (drafts != null && !drafts.isEmpty()) {
            String text = drafts.get(0).getMsgContent();
            if (!StringUtil.isNullOrEmpty(text)) {
                getChatEditText().setText(text);
                getChatEditText().setSelection(getChatEditText().getText().length());
            }
        }
    }

    /**
     * Keeps the unsent text of a one-to-one chat for loadDraft; an empty box drops the draft.
     */
    private void saveDraft() {
        // Group chats keep no draft.
        if (!isConvsationMode() || getChatEditText() == null) {
            return;
        }
        String text = getChatEditText().getText().toString();
        DraftContentDbAdapter adapter = DraftContentDbAdapter.getInstance(this);
        List<DraftContentModel> drafts = adapter.queryBy(getUserId_2(), DRAFT_TYPE_CHAT, mAccountTo);
        DraftContentModel draft = (drafts == null || drafts.isEmpty()) ? null : drafts.get(0);
        // A box holding only spaces counts as empty and removes the draft.
        if (StringUtil.isNullOrEmpty(text.trim())) {
            if (draft != null) {
                adapter.deleteByMsgId(getUserId_2(), draft.getMsgId());
            }
        } else if (draft != null) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("msgContent", text);
            adapter.updateByMsgId(getUserId_2(), draft.getMsgId(), values);
        } else {
            draft = new DraftContentModel();
            draft.setDraftType(DRAFT_TYPE_CHAT);
            draft.setMsgId(MessageUtils.generateMsgId());
            draft.setObjectId(mAccountTo);
            draft.setMsgType(1);
            draft.setMsgContent(text);
            adapter.insert(getUserId_2(), draft);
        }
    }

    /*—————————————————— sending ——————————————————*/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send:
            sendTextMessage();
            break;
        case R.id.location_button:
            startActivityForResult(LocationOverlayActivity.getSendIntent(this), REQUEST_CODE_LOCATION);
            break;
        case R.id.right_button:
            // 陌生人资料，可加为好友
            Intent details = new Intent(this, ContactDetailsActivity.class);
            details.putExtra(ContactDetailsActivity.BUNDLE_CONTACT_MODE, 3);
            details.putExtra(ContactDetailsActivity.BUNDLE_FRIEND_WOYOU_ID, mAccountTo);
            startActivity(details);
            break;
        case R.id.right_title_image:
            onTitleImageClick();
            break;
        case R.id.show_prev_messages:
            int shown = mCursor != null ? mCursor.getCount() : 0;
            mPageCount++;
            onCursorRequery();
            // The rows just prepended are the difference in count. With 20 shown before and 40
            // after, added is 20, and the selection lands on position 21 past the one header,
            // which is the row that was on top.
            int added = (mCursor != null ? mCursor.getCount() : 0) - shown;
            // Keeps the row that was on top in view, below the older ones just loaded.
            mHistoryListView.setSelection(added + mHistoryListView.getHeaderViewsCount());
            break;
        case R.id.resend:
            resendMessage((String) v.getTag());
            break;
        case R.id.image_send:
        case R.id.media_send:
        case R.id.video_send_play_flag:
        case R.id.audio_send:
        case R.id.location_send:
        case R.id.image_recv:
        case R.id.media_recv:
        case R.id.video_recv_play_flag:
        case R.id.audio_recv:
        case R.id.location_recv:
            Holder holder = findHolder(v);
            if (holder != null) {
                openMedia(holder);
            }
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    private void onTitleImageClick() {
        if (isFixedGroupMode()) {
            Intent intent = new Intent(this, GroupDetailActivity.class);
            intent.putExtra("group_id", mAccountTo);
            startActivity(intent);
        } else if (isTempGroupMode()) {
            Intent intent = new Intent(this, ChatbarMemberActivity.class);
            intent.putExtra("group_id", mAccountTo);
            startActivityForResult(intent, REQUEST_CODE_CHATBAR_MEMBER);
        } else if (mContactInfoModel != null) {
            // Friends picked here join this friend in a new chatbar.
            List<ContactInfoModel> chatbarMember = new ArrayList<ContactInfoModel>();
            chatbarMember.add(mContactInfoModel);
            ChooseMemberActivity.startChooseMemberActivity(this, null, null,
                    ContactInfoDbAdapter.getInstance(this).queryAllWithAZ(getUserId_2()),
                    ChooseMemberActivity.TYPE_CHAT_CREATE_CHATBAR, true, REQUEST_CODE_CREATE_CHATBAR, 0, true,
                    chatbarMember, 0);
        }
    }

    private void sendTextMessage() {
        String text = getChatEditText().getText().toString();
        if (StringUtil.isNullOrEmpty(text.trim())) {
            showToast(R.string.msgcontent_is_empty);
            return;
        }
        // The text stays in the box when the message could not be stored.
        if (insertAndPost(text, null)) {
            getChatEditText().setText("");
        }
        EmotionWindow.getCurrInstance(this).closePopWindow();
    }

    /**
     * Stores an outgoing message (status 1, sending) with its media, shows it, and hands it to
     * the service. Returns false when it could not be stored.
     */
    private boolean insertAndPost(String text, MediaIndexModel media) {
        String msgId = MessageUtils.generateMsgId();
        String msgTime = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
        int msgType = (media == null) ? 1 : 2;
        if (media != null) {
            // The media row gets the message's id, which links the two.
            media.setMsgId(msgId);
        }
        long result;
        if (isGroupMode()) {
            GroupMessageModel msg = new GroupMessageModel();
            msg.setMsgId(msgId);
            msg.setGroupId(mAccountTo);
            msg.setMemberUserId(Config.getInstance().getUserAccount());
            msg.setMsgSendOrRecv(1);
            msg.setMsgStatus(1);
            msg.setMsgType(msgType);
            msg.setMsgContent(text);
            msg.setMsgTime(msgTime);
            msg.setMediaIndex(media);
            result = GroupMessageDbAdapter.getInstance(this).insertGroupMsg(getUserId_2(), 2, msg);
        } else {
            MessageModel msg = new MessageModel();
            msg.setMsgId(msgId);
            msg.setFriendUserId(mAccountTo);
            msg.setMsgSendOrRecv(1);
            msg.setMsgStatus(1);
            msg.setMsgType(msgType);
            msg.setMsgContent(text);
            msg.setMsgTime(msgTime);
            msg.setMediaIndex(media);
            result = MessageDbAdapter.getInstance(this).insertMessage(getUserId_2(), 1, msg);
        }
        // -1 is the adapters' failure result. The message is then neither shown nor sent.
        if (result == -1) {
            Log.error(TAG, "insert message failed: " + msgId);
            showToast(R.string.message_send_failed);
            return false;
        }
        // The service is handed only the id, after the row is stored.
        postToService(msgId);
        onCursorRequery();
        scrollToLastItemOnUI();
        return true;
    }

    /**
     * A failed message goes back to sending and to the service again.
     */
    private void resendMessage(String msgId) {
        if (StringUtil.isNullOrEmpty(msgId)) {
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        // Status 1 makes the row show sending again and hides the resend button.
        values.put("msgStatus", 1);
        if (isGroupMode()) {
            GroupMessageDbAdapter.getInstance(this).updateByMsgId(getUserId_2(), mAccountTo, msgId, values);
        } else {
            MessageDbAdapter.getInstance(this).updateByMsgId(getUserId_2(), mAccountTo, msgId, values);
        }
        postToService(msgId);
    }

    private MediaIndexModel newMedia(int mediaType, String path) {
        MediaIndexModel media = new MediaIndexModel();
        media.setMediaType(mediaType);
        media.setMediaPath(path);
        // A location has no file, so it has no size.
        if (path != null) {
            media.setMediaSize(String.valueOf(FileUtil.getFileLength(path)));
        }
        return media;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_CODE_AUDIO_RECORD: {
            if (data == null) {
                break;
            }
            String audioPath = data.getStringExtra(INTENT_KEY_AUDIO_FILEPATH);
            long recordTime = getAudioRecordTime();
            // A recording shorter than audio_min_duration is dropped together with its file.
            if (recordTime < getResources().getInteger(R.integer.audio_min_duration)) {
                showToast(R.string.audio_record_time_too_short);
                FileUtil.deleteFile(audioPath);
                break;
            }
            if (!StringUtil.isNullOrEmpty(audioPath) && new File(audioPath).exists()) {
                MediaIndexModel media = newMedia(2, audioPath);
                // The record time is in milliseconds and playTime in whole seconds, so 4500 ms is
                // stored as 4.
                media.setPlayTime((int) (recordTime / 1000));
                insertAndPost(null, media);
            }
            break;
        }
        case REQUEST_CODE_PICK_PICTURE:
        case REQUEST_CODE_TAKE_PICTURE: {
            if (resultCode != Activity.RESULT_OK || data == null) {
                break;
            }
            String text = data.getStringExtra(EditMediaActivity.RETURN_KEY_TEXT_CONTENT);
            // BACK means the editor was left without sending, so nothing is stored.
            if (data.getBooleanExtra(EditMediaActivity.BACK, false)) {
                // Left the editor without sending: the text typed there comes back to the box.
                if (text != null) {
                    getChatEditText().setText(text);
                    getChatEditText().setSelection(getChatEditText().getText().length());
                }
                break;
            }
            String path = data.getStringExtra(EditMediaActivity.RETURN_KEY_MEDIA_PATH);
            if (StringUtil.isNullOrEmpty(path)) {
                break;
            }
            MediaIndexModel media = newMedia(1, path);
            media.setMediaSmallPath(data.getStringExtra(EditMediaActivity.RETURN_KEY_IMAGE_THUMB_PATH));
            // An empty caption is stored as null. The text box is cleared only once the message is
            // stored.
            if (insertAndPost(StringUtil.isNullOrEmpty(text) ? null : text, media)) {
                getChatEditText().setText("");
            }
            break;
        }
        case REQUEST_CODE_TAKE_VIDEO: {
            if (resultCode != Activity.RESULT_OK || data == null) {
                break;
            }
            String path = data.getStringExtra(EditMediaActivity.RETURN_KEY_MEDIA_PATH);
            if (StringUtil.isNullOrEmpty(path)) {
                showToast(R.string.vedio_file_path_not_exist);
                break;
            }
            int duration = data.getIntExtra(EditMediaActivity.RETURN_KEY_VIDEO_DURATION, 1);
            // The duration is kept between 1 and 30 seconds. A missing extra gives 1, 0 or less
            // gives 1, and 45 gives 30.
            duration = Math.max(1, Math.min(duration, MAX_VIDEO_DURATION));
            MediaIndexModel media = newMedia(3, path);
            media.setMediaSmallPath(data.getStringExtra(EditMediaActivity.RETURN_KEY_IMAGE_THUMB_PATH));
            media.setPlayTime(duration);
            insertAndPost(null, media);
            break;
        }
        case REQUEST_CODE_LOCATION: {
            if (resultCode != Activity.RESULT_OK || data == null) {
                break;
            }
            double latitude = data.getDoubleExtra(LocationOverlayActivity.BUNDLE_LATITUDE, 0);
            double longitude = data.getDoubleExtra(LocationOverlayActivity.BUNDLE_LONGITUDE, 0);
            MediaIndexModel media = newMedia(5, null);
            // Stored as "longitude,latitude", the order bindRow splits it back in. A missing extra
            // is 0.
            media.setMediaContent(longitude + "," + latitude);
            media.setMediaRemark(data.getStringExtra(LocationOverlayActivity.BUNDLE_ADDRESS_INFO));
            insertAndPost(null, media);
            break;
        }
        case REQUEST_CODE_CREATE_CHATBAR:
            if (resultCode == Activity.RESULT_OK && data != null) {
                @SuppressWarnings("unchecked")
                List<ContactInfoModel> picked = (List<ContactInfoModel>) data
                        .getSerializableExtra(ChooseMemberActivity.EXTRA_FILTER_LIST);
                createChatbar(picked);
            }
            break;
        case REQUEST_CODE_CHATBAR_MEMBER:
            // Only a quit reported by the member screen closes this chat.
            if (resultCode == RESULT_CODE_QUIT_CHATBAR && data != null && data.getBooleanExtra("exit", false)) {
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Creates a chatbar (NVN group) with this friend and the friends picked, then invites them
     * once the group exists (onResponse) and opens it.
     */
    private void createChatbar(List<ContactInfoModel> picked) {
        if (picked == null || picked.isEmpty() || mContactInfoModel == null) {
            return;
        }
        List<ContactInfoModel> members = new ArrayList<ContactInfoModel>();
        members.add(mContactInfoModel);
        for (ContactInfoModel model : picked) {
            // The friend of this chat is already first in members, so picking him again is skipped
            // to keep him from being invited twice.
            if (!mAccountTo.equals(model.getFriendUserId())) {
                members.add(model);
            }
        }
        // This is kept for onResponse, which invites these accounts once the group is created.
        mChatbarMemberAccounts = new ArrayList<String[]>();
        ContactInfoModel me = ContactInfoDbAdapter.getInstance(this).queryByFriendSysIdWithPrivate(getUserId_2(),
                getUserId_2());
        StringBuilder names = new StringBuilder();
        if (me != null) {
            names.append(me.getNickName());
        }
        for (ContactInfoModel model : members) {
            mChatbarMemberAccounts.add(new String[] { UriUtil.buildXmppJidNoWo(model.getFriendUserId()),
                    model.getNickName() });
            names.append(",").append(model.getNickName());
        }
        GroupInfoModel group = new GroupInfoModel();
        // The default name is followed by my nick and the members' nicks, comma-separated, and cut
        // with StringUtil.subString to 20.
        group.setGroupName(StringUtil.subString(getString(R.string.charbar_default_name) + names, 20));
        group.setGroupType(GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue);
        group.setGroupSort(0);
        showProgressDialog(R.string.create_chatbar);
        GroupManager.getInstance().createGroup(group, this);
    }

    @Override
    public void onResponse(final Action action, final int statusCode, final Object obj) {
        // Other group actions, including the reply to inviteMember here, are ignored.
        if (action != Action.CreateGroup) {
            return;
        }
        // The response may come off the UI thread. The dialog, the toast and startActivity run on
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                if (statusCode != 0) {
                    showToast(ErrorCodeUtil.getXmppErrInfo(String.valueOf(statusCode)));
                    return;
                }
                GroupInfoModel groupInfo = (GroupInfoModel) obj;
                ContactInfoModel me = ContactInfoDbAdapter.getInstance(ChatActivity.this)
                        .queryByFriendSysIdWithPrivate(getUserId_2(), getUserId_2());
                int result = GroupManager.getInstance().inviteMember(groupInfo.getGroupId(),
                        me != null ? me.getNickName() : "", me != null ? me.getFaceUrl() : "",
                        mChatbarMemberAccounts, getString(R.string.group_invite_reason), ChatActivity.this);
                // The chatbar opens only when the invitation was handed over (0). Otherwise the
                // group exists but the user stays here.
                if (result == 0) {
                    startActivity(getConversationIntent(ChatActivity.this, groupInfo.getGroupId(), ConstIM.ChatType.TYPE_TEMP_GROUP));
                } else {
                    showToast(R.string.create_chatbar_faild);
                }
            }
        });
    }

    /*—————————————————— media ——————————————————*/

    @Override
    protected void showEmotionWin() {
        EmotionWindow.getInstance(this, mChatText).showEmotionWindow(1);
        super.showEmotionWin();
    }

    @Override
    public boolean onRecordEvent(Context context, View view, AudioRecordButton.OnRecordEventListener.RecordEvent event) {
        stopPlayAudio();
        return super.onRecordEvent(context, view, event);
    }

    @Override
    public void onRecordInfo(Context context, int what, int extra) {
        if (mRecordInfoListener == null) {
            mRecordInfoListener = new MyRecordInfoListener(this);
        }
        mRecordInfoListener.onRecordInfo(context, what, extra);
    }

    /**
     * The holder is the tag of the history row the clicked view belongs to.
     */
    private Holder findHolder(View view) {
        View current = view;
        while (current != null) {
            if (current.getTag() instanceof Holder) {
                return (Holder) current.getTag();
            }
            // The walk goes up the parents until a view tagged with a Holder, which is the row. It
            // gives null if the view is not in a row.
            current = (current.getParent() instanceof View) ? (View) current.getParent() : null;
        }
        return null;
    }

    private static boolean fileExists(String path) {
        // The downloader stores DOWNLOAD_FAILED_PATH in place of a path when a download fails, so
        // it never counts as a file.
        return !StringUtil.isNullOrEmpty(path) && !WoYouDownloader.DOWNLOAD_FAILED_PATH.equals(path)
                && new File(path).exists();
    }

    /**
     * Views a picture, plays audio or video, or shows a location; a received file that is not here
     * yet is downloaded first.
     */
    private void openMedia(Holder holder) {
        // A sent message whose file is gone is neither downloaded nor shown; only received ones
        // are fetched.
        boolean received = holder.msgSendOrRecv != 1;
        switch (holder.mediaType) {
        case 1:
            if (fileExists(holder.mediaPath)) {
                viewImage(holder.mediaPath);
            } else if (received && !StringUtil.isNullOrEmpty(holder.mediaUrl)) {
                startActivity(ViewImageActivity.getIntentByBisId(this, holder.msgId, getBisType(), holder.mediaUrl,
                        WoYouDownloader.MediaSpec.ORIGIN, WoYouDownloader.MediaType.IMAGE));
            }
            break;
        case 2:
            toggleAudio(holder);
            break;
        case 3:
            if (fileExists(holder.mediaPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(holder.mediaPath)), "video/*");
                startActivity(intent);
            } else if (received && !StringUtil.isNullOrEmpty(holder.mediaUrl)) {
                startActivity(ViewImageActivity.getIntentByBisId(this, holder.msgId, getBisType(), holder.mediaUrl,
                        WoYouDownloader.MediaSpec.ORIGIN, WoYouDownloader.MediaType.VIDEO));
            }
            break;
        case 5:
            // A missing or malformed coordinate makes parseDouble throw, and the tap is then only
            // logged.
            try {
                startActivity(LocationOverlayActivity.getWatchIntent(this, Double.parseDouble(holder.latitude),
                        Double.parseDouble(holder.longitude), holder.locationAddr));
            } catch (Exception e) {
                Log.error(TAG, "bad location: " + holder.longitude + "," + holder.latitude);
            }
            break;
        default:
            break;
        }
    }

    private void toggleAudio(Holder holder) {
        // A second tap on the audio playing now stops it.
        if (holder.msgId.equals(mPlayingAudioMsgId)) {
            stopPlayAudio();
            return;
        }
        if (fileExists(holder.mediaPath)) {
            startAudio(holder.msgId, holder.mediaPath, holder.msgSendOrRecv != 1, holder.iMsgStatus,
                    holder.msgSequence);
        } else if (holder.msgSendOrRecv != 1 && !StringUtil.isNullOrEmpty(holder.mediaUrl)) {
            // The download only starts here. onDownloadFinished plays it once the file is in, if
            // this is still the awaited message.
            mWaitingAudioMsgId = holder.msgId;
            WoYouDownloader.getInstance(this).getMediaAsync(holder.mediaUrl, WoYouDownloader.MediaType.AUDIO,
                    WoYouDownloader.MediaSpec.ORIGIN, getBisType(), holder.msgId);
            showToast(R.string.downloading);
            // The redraw lets bindRecv show the download progress on the row.
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void startAudio(String msgId, String path, boolean received, int msgStatus, String msgSequence) {
        // Any audio playing is stopped first, so only one message plays. mPlayingAudioMsgId is
        // then set before the redraw, so this row shows the stop button.
        stopPlayAudio();
        mPlayingAudioMsgId = msgId;
        playAudio(path);
        if (received) {
            markAudioRead(msgId, msgStatus, msgSequence);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * A played audio message is read; in a one-to-one chat the peer gets the read report it asked
     * for (status 10).
     */
    private void markAudioRead(String msgId, int msgStatus, String msgSequence) {
        // Only a message not yet played (10 or 11) is changed, to 13. Playing it again changes
        // nothing and sends no second report.
        if (msgStatus != 10 && msgStatus != 11) {
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("msgStatus", 13);
        if (isGroupMode()) {
            GroupMessageDbAdapter.getInstance(this).updateByMsgId(getUserId_2(), mAccountTo, msgId, values);
        } else {
            MessageDbAdapter.getInstance(this).updateByMsgId(getUserId_2(), mAccountTo, msgId, values);
            // Only a one-to-one message in status 10 with a sequence number gets a report, for
            // that sequence. Group audio is only marked.
            if (msgStatus == 10 && !StringUtil.isNullOrEmpty(msgSequence)) {
                Message report = new Message();
                report.setType(103);
                report.setTo(mAccountTo);
                report.setReportType(102);
                report.setMessageSequence(msgSequence);
                sendToService(report);
            }
        }
    }

    @Override
    protected void onPlayAudioFinished(boolean experted) {
        mPlayingAudioMsgId = null;
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadFinished(final WoYouDownloader.DownloadInfoImpl downloadInfo) {
        // Downloads from the other kind of chat (group or one-to-one) are ignored.
        if (downloadInfo.getBisType() != getBisType()) {
            return;
        }
        // The listener may be called off the UI thread, and the adapter and views must only be
        // touched on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The waiting id is cleared before the success check, so a failed download does
                // not leave the message waiting.
                boolean waited = StringUtil.equals(downloadInfo.getBisId(), mWaitingAudioMsgId)
                        && downloadInfo.getMediaType() == WoYouDownloader.MediaType.AUDIO;
                if (waited) {
                    mWaitingAudioMsgId = null;
                }
                if (!downloadInfo.isSucceed()) {
                    if (waited) {
                        showToast(R.string.download_failed);
                        mListAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                onCursorRequery();
                // A download that finishes while the screen is paused is not played, but its row
                // is still reloaded.
                if (waited && !isPaused) {
                    startAudio(downloadInfo.getBisId(), downloadInfo.getPath(), true,
                            findMsgStatus(downloadInfo.getBisId()), findMsgSequence(downloadInfo.getBisId()));
                }
            }
        });
    }

    private int findMsgStatus(String msgId) {
        if (isGroupMode()) {
            GroupMessageModel msg = GroupMessageDbAdapter.getInstance(this).queryByMsgId(getUserId_2(), msgId);
            return msg != null ? msg.getMsgStatus() : 0;
        }
        MessageModel msg = MessageDbAdapter.getInstance(this).queryByMsgId(getUserId_2(), msgId);
        return msg != null ? msg.getMsgStatus() : 0;
    }

    private String findMsgSequence(String msgId) {
        if (isGroupMode()) {
            GroupMessageModel msg = GroupMessageDbAdapter.getInstance(this).queryByMsgId(getUserId_2(), msgId);
            return msg != null ? msg.getMsgSequence() : null;
        }
        MessageModel msg = MessageDbAdapter.getInstance(this).queryByMsgId(getUserId_2(), msgId);
        return msg != null ? msg.getMsgSequence() : null;
    }

    /**
     * Asks once per screen for a picture a row shows (thumbnail or map); the row is redrawn when
     * it arrives.
     */
    private void requestDownload(String msgId, String url, WoYouDownloader.MediaType type,
            WoYouDownloader.MediaSpec spec) {
        // An empty url, or one equal to the failed-download marker, is never requested.
        if (StringUtil.isNullOrEmpty(url) || WoYouDownloader.DOWNLOAD_FAILED_PATH.equals(url)) {
            return;
        }
        // The key is message id, media type and spec. It stays in the set for the life of this
        // screen, so a failed thumbnail is not asked for again until the screen is created anew.
        if (mRequestedDownloads.add(msgId + "." + type + "." + spec)) {
            WoYouDownloader.getInstance(this).getMediaAsync(url, type, spec, getBisType(), msgId);
        }
    }

    /**
     * While rows are uploading, the list is redrawn every second with the service's percentage.
     */
    private void scheduleUploadProgressRefresh() {
        // At most one refresh is pending at a time. bindSend calls this for every uploading row on
        // every bind, and each redraw binds them again, so the refresh repeats every second until
        // no row is uploading.
        if (mProgressRefreshPosted) {
            return;
        }
        mProgressRefreshPosted = true;
        mObserverHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the redraw so that binding an uploading row can post
                // the next one.
                mProgressRefreshPosted = false;
                if (!isPaused && !isFinishing() && mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }, UPLOAD_PROGRESS_INTERVAL);
    }

    /**
     * Without the service, or on its error, the progress reads 0.
     */
    private int getUploadProgress(String msgId) {
        WoYouServiceEntry entry = WoYouApp.getServiceEntry();
        if (entry != null) {
            try {
                return entry.getUploadProgress(msgId);
            } catch (Exception e) {
                Log.error(TAG, "getUploadProgress failed", e);
            }
        }
        return 0;
    }

    /*—————————————————— long press ——————————————————*/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }
        Object tag = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
        // Tips (type 3) get no menu.
        if (!(tag instanceof Holder) || ((Holder) tag).msgType == 3) {
            return;
        }
        Holder holder = (Holder) tag;
        menu.setHeaderTitle(R.string.operation);
        // Only text can be copied. Text and media can be shared, and every other row can only be
        // deleted.
        if (holder.msgType == 1) {
            menu.add(0, MENU_COPY, 0, R.string.copy_message);
        }
        if (holder.msgType == 1 || holder.msgType == 2) {
            menu.add(0, MENU_SHARE, 1, R.string.share);
        }
        menu.add(0, MENU_DELETE, 2, R.string.delete_message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        Object tag = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getTag();
        if (!(tag instanceof Holder)) {
            return super.onContextItemSelected(item);
        }
        String msgId = ((Holder) tag).msgId;
        switch (item.getItemId()) {
        case MENU_COPY:
            if (MessageUtils.copyMessage(this, getCurrentChatType(), msgId, getUserId_2())) {
                showToast(R.string.message_copied);
            }
            return true;
        case MENU_SHARE:
            MessageUtils.shareMessage(this, getCurrentChatType(), msgId, getUserId_2());
            return true;
        case MENU_DELETE:
            // A playing message is stopped before its row is deleted.
            if (msgId.equals(mPlayingAudioMsgId)) {
                stopPlayAudio();
            }
            // The conversation id goes in the last argument (MessageUtils passes it on as such).
            MessageUtils.deleteMessage(this, getCurrentChatType(), msgId, getUserId_2(), mAccountTo);
            onCursorRequery();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /*—————————————————— rows ——————————————————*/

    private static String columnString(Cursor cursor, String column) {
        // A column the cursor lacks reads as null rather than throwing; columnInt reads it as 0.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static int columnInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private void initRecvItems(Holder holder, View item) {
        holder.containerRecv = item.findViewById(R.id.container_recv);
        holder.recvHead = (ImageView) item.findViewById(R.id.head_image_recv);
        holder.recvMemberName = (TextView) item.findViewById(R.id.member_name_recv);
        holder.recvPaopao = (LinearLayout) item.findViewById(R.id.recv_paopao);
        holder.recvMsgBody = (TextView) item.findViewById(R.id.msg_body_recv);
        holder.recvHtmlBody = (TextView) item.findViewById(R.id.html_body_recv);
        holder.recvImage = (ImageView) item.findViewById(R.id.image_recv);
        holder.recvAudio = (ImageView) item.findViewById(R.id.audio_recv);
        holder.recvLength = (TextView) item.findViewById(R.id.length_recv);
        holder.recvUnreadFlag = item.findViewById(R.id.unread_flag_recv);
        holder.recvMedia = (ImageView) item.findViewById(R.id.media_recv);
        holder.recvVideoPlayFlag = item.findViewById(R.id.video_recv_play_flag);
        holder.recvVideoDuration = (TextView) item.findViewById(R.id.video_recv_duration);
        holder.recvLocation = (ImageView) item.findViewById(R.id.location_recv);
        holder.recvLocationAddr = (TextView) item.findViewById(R.id.location_addr_recv);
        holder.recvProgressArea = item.findViewById(R.id.recv_progress_area);
        holder.recvProgressText = (DownloadProgressTextView) item.findViewById(R.id.recv_progress_text);
        holder.sendHead = (ImageView) item.findViewById(R.id.head_image_send);
        holder.tipText = (TextView) item.findViewById(R.id.tip_text);

        holder.recvImage.setOnClickListener(this);
        holder.recvAudio.setOnClickListener(this);
        holder.recvMedia.setOnClickListener(this);
        holder.recvVideoPlayFlag.setOnClickListener(this);
        holder.recvLocation.setOnClickListener(this);
    }

    private void bindRow(Holder holder, Cursor cursor) {
        holder.msgId = columnString(cursor, "msgId");
        holder.msgSequence = columnString(cursor, "msgSequence");
        holder.msgType = columnInt(cursor, "msgType");
        holder.iMsgStatus = columnInt(cursor, "msgStatus");
        holder.msgSendOrRecv = columnInt(cursor, "msgSendOrRecv");
        // Holders are recycled between rows. The media fields are cleared so one row's path, url
        // or location never reaches openMedia for another row.
        holder.mediaType = 0;
        holder.mediaPath = null;
        holder.mediaUrl = null;
        holder.mediaThumbPath = null;
        holder.longitude = null;
        holder.latitude = null;
        holder.locationAddr = null;
        bindTimeline(holder, cursor);

        String content = columnString(cursor, "msgContent");
        if (holder.msgType == 5) {
            bindCallRecord(holder, content);
            return;
        }
        if (holder.msgType != 1 && holder.msgType != 2) {
            // tips (3), notices (6) and messages of unknown type (99) are one line of text
            holder.containerSend.setVisibility(View.GONE);
            holder.containerRecv.setVisibility(View.GONE);
            holder.tipText.setVisibility(View.VISIBLE);
            holder.tipText.setText(holder.msgType == 99 ? getString(R.string.unknown_type)
                    : StringUtil.getString(content));
            return;
        }
        holder.tipText.setVisibility(View.GONE);
        if (holder.msgType == 2) {
            holder.mediaType = columnInt(cursor, "mediaType");
            holder.mediaPath = columnString(cursor, "mediaFilePath");
            holder.mediaUrl = columnString(cursor, "mediaURL");
            holder.mediaThumbPath = columnString(cursor, "mediaSmallFilePath");
            if (holder.mediaType == 5) {
                String lonLat = columnString(cursor, "mediaContent");
                int comma = lonLat == null ? -1 : lonLat.indexOf(',');
                // comma > 0 requires text before the comma. The value is stored as
                // "longitude,latitude", so "116.4,39.9" gives longitude 116.4 and latitude 39.9. A
                // value without a comma leaves both null.
                if (comma > 0) {
                    holder.longitude = lonLat.substring(0, comma);
                    holder.latitude = lonLat.substring(comma + 1);
                }
                holder.locationAddr = columnString(cursor, "mediaRemark");
            }
        }
        if (holder.msgSendOrRecv == 1) {
            holder.containerSend.setVisibility(View.VISIBLE);
            holder.containerRecv.setVisibility(View.GONE);
            bindSend(holder, cursor, content);
        } else {
            holder.containerSend.setVisibility(View.GONE);
            holder.containerRecv.setVisibility(View.VISIBLE);
            bindRecv(holder, cursor, content);
        }
    }

    /**
     * The time shows above a message sent more than five minutes after the one before it.
     */
    private void bindTimeline(Holder holder, Cursor cursor) {
        holder.timeline.setVisibility(View.GONE);
        Date current;
        try {
            current = Constants.MyDateFormat.TIMESTAMP_DF.parse(columnString(cursor, "msgTime"));
        } catch (Exception e) {
            return;
        }
        Date previous = null;
        int position = cursor.getPosition();
        // On the first row moveToPosition(-1) fails, so previous stays null and the first message
        // always shows its time.
        if (cursor.moveToPosition(position - 1)) {
            try {
                previous = Constants.MyDateFormat.TIMESTAMP_DF.parse(columnString(cursor, "msgTime"));
            } catch (Exception e) {
                previous = null;
            }
        }
        // The cursor must come back to this row before returning, because bindRow reads msgContent
        // and the other columns right after this call.
        cursor.moveToPosition(position);
        // 300000 ms is five minutes. Messages at 10:00:00 and 10:04:59 share a time line; a third
        // at 10:06:00 gets its own.
        if (previous == null || current.getTime() - previous.getTime() > 300000L) {
            holder.timeline.setVisibility(View.VISIBLE);
            holder.timelineText.setText(StringUtil.getString(MessageUtils.getFormatTime(this, current)));
        }
    }

    private void bindCallRecord(Holder holder, String content) {
        boolean closed = holder.iMsgStatus == Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.codeValue;
        int label;
        if (holder.msgSendOrRecv == 1) {
            label = closed ? R.string.voip_conversation_call : R.string.voip_conversation_failure;
        } else {
            label = closed ? R.string.voip_conversation_incoming : R.string.voip_conversation_missed;
        }
        String text = getString(label);
        if (!StringUtil.isNullOrEmpty(content)) {
            text = text + " " + content;
        }
        holder.tipText.setText(text);
    }

    private void bindSend(Holder holder, Cursor cursor, String content) {
        holder.sendHead.setImageBitmap(mMyFaceBmp);
        holder.resend.setVisibility(View.GONE);
        holder.msgStatus.setVisibility(View.GONE);
        int status = holder.iMsgStatus;
        String statusText = null;
        // Statuses 1 and 100 read as sending. 101 shows only the resend button, tagged with the
        // message id for resendMessage. 2, 3 and 4 show their texts. Any other status shows
        // nothing.
        if (status == 1 || status == 100) {
            statusText = getString(R.string.message_sending);
        } else if (status == 101) {
            holder.resend.setVisibility(View.VISIBLE);
            holder.resend.setTag(holder.msgId);
        } else if (status == 2) {
            statusText = getString(R.string.message_sent);
        } else if (status == 3) {
            statusText = getString(R.string.message_sent_unread);
        } else if (status == 4) {
            statusText = getString(R.string.message_sent_read);
        }
        if (statusText != null) {
            holder.msgStatus.setVisibility(View.VISIBLE);
            holder.msgStatus.setText(statusText);
        }

        bindBody(holder, cursor, content, holder.sendPaopao, holder.sendMsgBody, holder.sendHtmlBody,
                holder.sendImage, holder.sendAudio, holder.sendLength, holder.sendMedia, holder.sendVideoPlayFlag,
                holder.sendVideoDuration, holder.sendLocation, holder.sendLocationAddr);
        holder.sendInsideProgressBar.setVisibility(View.GONE);

        // Only pictures (1), audio (2) and video (3) show upload progress, and only while the
        // status is 1 or 100.
        boolean uploading = (status == 1 || status == 100) && holder.msgType == 2
                && holder.mediaType >= 1 && holder.mediaType <= 3;
        if (uploading) {
            holder.sendProgressArea.setVisibility(View.VISIBLE);
            holder.sendProgressArea.setOrientation(holder.mediaType == 2 ? LinearLayout.HORIZONTAL
                    : LinearLayout.VERTICAL);
            holder.sendOutsideProgressBar.setVisibility(View.VISIBLE);
            holder.sendProgressText.setVisibility(View.VISIBLE);
            holder.sendProgressText.setProgressText(getUploadProgress(holder.msgId));
            scheduleUploadProgressRefresh();
        } else {
            holder.sendProgressArea.setVisibility(View.GONE);
            holder.sendOutsideProgressBar.setVisibility(View.GONE);
            holder.sendProgressText.setVisibility(View.GONE);
        }
    }

    private void bindRecv(Holder holder, Cursor cursor, String content) {
        if (isGroupMode()) {
            holder.recvHead.setImageResource(R.drawable.default_contact_icon);
            String name = columnString(cursor, "memberName");
            holder.recvMemberName.setVisibility(View.VISIBLE);
            // A member without a stored name is shown by memberUserId.
            holder.recvMemberName.setText(StringUtil.isNullOrEmpty(name) ? columnString(cursor, "memberUserId") : name);
        } else {
            if (mUserFaceBmp != null) {
                holder.recvHead.setImageBitmap(mUserFaceBmp);
            } else {
                holder.recvHead.setImageResource(R.drawable.default_contact_icon);
            }
            holder.recvMemberName.setVisibility(View.GONE);
        }

        bindBody(holder, cursor, content, holder.recvPaopao, holder.recvMsgBody, holder.recvHtmlBody,
                holder.recvImage, holder.recvAudio, holder.recvLength, holder.recvMedia, holder.recvVideoPlayFlag,
                holder.recvVideoDuration, holder.recvLocation, holder.recvLocationAddr);

        // an audio message not played yet
        holder.recvUnreadFlag.setVisibility(holder.mediaType == 2
                && (holder.iMsgStatus == 10 || holder.iMsgStatus == 11) ? View.VISIBLE : View.GONE);

        WoYouDownloader.MediaType downloading = null;
        if (holder.mediaType == 2) {
            downloading = WoYouDownloader.MediaType.AUDIO;
        } else if (holder.mediaType == 3) {
            downloading = WoYouDownloader.MediaType.VIDEO;
        }
        WoYouDownloader downloader = WoYouDownloader.getInstance(this);
        if (downloading != null && downloader.isDownloading(holder.msgId, getBisType(), downloading,
                WoYouDownloader.MediaSpec.ORIGIN)) {
            holder.recvProgressArea.setVisibility(View.VISIBLE);
            holder.recvProgressText.setVisibility(View.VISIBLE);
            // The progress view is given the message id, which ties it to that download.
            holder.recvProgressText.setId(holder.msgId);
            Integer percent = downloader.getDownloadProgress(holder.msgId, getBisType(), downloading,
                    WoYouDownloader.MediaSpec.ORIGIN);
            holder.recvProgressText.setProgressText(percent == null ? 0 : percent);
        } else {
            holder.recvProgressArea.setVisibility(View.GONE);
            holder.recvProgressText.setVisibility(View.GONE);
        }
    }

    /**
     * The bubble of one message, sent or received: text, or the media with its caption.
     */
    private void bindBody(Holder holder, Cursor cursor, String content, LinearLayout paopao, TextView msgBody,
            TextView htmlBody, ImageView image, ImageView audio, TextView length, ImageView media,
            View videoPlayFlag, TextView videoDuration, ImageView location, TextView locationAddr) {
        // Every part of the bubble is hidden first, because the row may have shown another kind of
        // message before.
        msgBody.setVisibility(View.GONE);
        htmlBody.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        audio.setVisibility(View.GONE);
        length.setVisibility(View.GONE);
        media.setVisibility(View.GONE);
        videoPlayFlag.setVisibility(View.GONE);
        videoDuration.setVisibility(View.GONE);
        location.setVisibility(View.GONE);
        locationAddr.setVisibility(View.GONE);
        paopao.setOrientation(holder.mediaType == 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        if (holder.msgType == 1) {
            msgBody.setVisibility(View.VISIBLE);
            msgBody.setText(ChatTextParser.parseText(content, this));
            return;
        }
        boolean received = holder.msgSendOrRecv != 1;
        switch (holder.mediaType) {
        case 1: {
            // When there is no thumbnail on disk, the full picture path is shown instead. For a
            // received picture without a thumbnail, the small one is requested.
            String thumb = fileExists(holder.mediaThumbPath) ? holder.mediaThumbPath : holder.mediaPath;
            if (received && !fileExists(holder.mediaThumbPath)) {
                requestDownload(holder.msgId, holder.mediaUrl, WoYouDownloader.MediaType.IMAGE,
                        WoYouDownloader.MediaSpec.SMALL_THUMB);
            }
            // A picture with a caption uses the caption layout (htmlBody plus image). Without one,
            // it shows the bare media view.
            if (StringUtil.isNullOrEmpty(content)) {
                media.setVisibility(View.VISIBLE);
                loadImage(thumb, media);
            } else {
                htmlBody.setVisibility(View.VISIBLE);
                htmlBody.setText(ChatTextParser.parseText(content, this));
                image.setVisibility(View.VISIBLE);
                loadImage(thumb, image);
            }
            break;
        }
        case 2: {
            audio.setVisibility(View.VISIBLE);
            audio.setImageResource(holder.msgId.equals(mPlayingAudioMsgId) ? R.drawable.record_button_stop
                    : R.drawable.record_button_start);
            int playTime = columnInt(cursor, "playTime");
            length.setVisibility(View.VISIBLE);
            length.setText(getAudioLengthText(playTime));
            break;
        }
        case 3: {
            if (received && !fileExists(holder.mediaThumbPath)) {
                requestDownload(holder.msgId, columnString(cursor, "mediaSmallURL"), WoYouDownloader.MediaType.IMAGE,
                        WoYouDownloader.MediaSpec.SMALL_THUMB);
            }
            media.setVisibility(View.VISIBLE);
            loadImage(holder.mediaThumbPath, media);
            videoPlayFlag.setVisibility(View.VISIBLE);
            videoDuration.setVisibility(View.VISIBLE);
            videoDuration.setText(getPlayTimeText(columnInt(cursor, "playTime")));
            break;
        }
        case 4: {
            // an emotion: its name is kept in the media path
            int resId = StringUtil.isNullOrEmpty(holder.mediaPath) ? 0
                    : getResources().getIdentifier(holder.mediaPath, "drawable", getPackageName());
            if (resId != 0) {
                media.setVisibility(View.VISIBLE);
                media.setImageResource(resId);
            } else {
                msgBody.setVisibility(View.VISIBLE);
                msgBody.setText(StringUtil.getString(columnString(cursor, "mediaRemark")));
            }
            break;
        }
        case 5: {
            location.setVisibility(View.VISIBLE);
            locationAddr.setVisibility(View.VISIBLE);
            locationAddr.setText(StringUtil.isNullOrEmpty(holder.locationAddr) ? getString(R.string.location_info)
                    : holder.locationAddr);
            if (fileExists(holder.mediaPath)) {
                location.setImageBitmap(BitmapFactory.decodeFile(holder.mediaPath));
            } else {
                location.setImageResource(R.drawable.chat_locating_symbol);
                // A map is requested only when no path is stored at all. A path holding the
                // failed-download marker is not empty, so a failed map is not fetched again.
                if (StringUtil.isNullOrEmpty(holder.mediaPath)) {
                    requestDownload(holder.msgId, columnString(cursor, "mediaContent"),
                            WoYouDownloader.MediaType.LOCATION_THUMB_IMAGE, WoYouDownloader.MediaSpec.ORIGIN);
                }
            }
            break;
        }
        default:
            msgBody.setVisibility(View.VISIBLE);
            msgBody.setText(R.string.unknown_type);
            break;
        }
    }

    /**
     * 75 seconds read as 1 minute 15 seconds; nothing under one second.
     */
    private String getAudioLengthText(int playTime) {
        if (playTime < 1) {
            return "";
        }
        String text = "";
        // Under a minute only the seconds are shown: 59 is 59 seconds, and 60 is 1 minute 0
        // seconds.
        if (playTime / 60 > 0) {
            text += getString(R.string.audio_length_by_minutes, playTime / 60);
        }
        return text + getString(R.string.audio_length_by_seconds, playTime % 60);
    }

    /**
     * Chat rows, with call records (message type 5) in their own row layout.
     */
    private class ChatHistoryAdapter extends MessageHistoryAdapter {

        ChatHistoryAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, a call-record row is never recycled into a chat row, or a chat
            // row into a call-record row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
            // The cursor is already moved to position, so the type comes from the row being laid
            // out.
            return (cursor != null && columnInt(cursor, "msgType") == 5) ? 1 : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // This test must match getItemViewType. A call-record row only has the timeline and
            // tipText, and bindRow returns before touching any other view for message type 5.
            if (columnInt(cursor, "msgType") == 5) {
                // Call records use their own layout, built here instead of by the parent adapter.
                View item = LayoutInflater.from(context).inflate(R.layout.chat_item_voip, null);
                Holder holder = new Holder();
                initTimelineItem(holder, item);
                holder.tipText = (TextView) item.findViewById(R.id.voip_status);
                item.setTag(holder);
                return item;
            }
            return super.newView(context, cursor, parent);
        }

        @Override
        protected View initView(Context context) {
            View item = super.initView(context);
            Holder holder = (Holder) item.getTag();
            initTimelineItem(holder, item);
            initSendItems(holder, item);
            initRecvItems(holder, item);
            return item;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            bindRow((Holder) view.getTag(), cursor);
        }
    }
}
