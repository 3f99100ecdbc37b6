package com.evberia.woyou.ui.im;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.framework.service.WoYouServiceEntry;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.MultiSendMessageDbAdapter;
import com.evberia.woyou.ui.basic.MediaAbilityActivity;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.util.ClickListener;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.File;

/**
 * Base of the chat-like screens (one-to-one and group chat, together-send, SMS multi-send, the
 * picture editor): the chat editor with its text box, emotion and send buttons, the bottom bar
 * with the media buttons, the pop-up menus, handing a stored message to the service, and the
 * rows of the message history. onCreate only reads the intent: each subclass sets its layout and
 * then calls initView itself (EditMediaActivity has no layout until a picture comes back).
 */
public abstract class BaseChatActivity extends MediaAbilityActivity implements View.OnClickListener {

    private static final String TAG = "BaseChatActivity";

    /** intent extra: the peer (friend or group id), or the message id of a together-send */
    public static final String EXTRA_ACCOUNT_TO = "_accountTo";

    /** intent extra: the chat type, see setCurrentChatType */
    public static final String EXTRA_CHAT_TYPE = "ChatType";

    /** 聊天对象ID */
    protected String mAccountTo;

    /** 输入框 */
    protected RichEditText mChatText;

    /** 弹出菜单 */
    protected PopupWindow mPopupWindow;

    /** The screen's content view, over which the pop-up menus are shown. */
    protected View mPopupContentView;

    /**
     * 0 friend, 1 fixed group, 2 temporary group (chatbar), 3 together-send, 4 SMS multi-send,
     * 5 stranger, 6 share to chosen users.
     */
    private int mCurrentChatType;

    private TextView mTitleView;
    private View mPickEmotionButton;
    private View mSendButton;
    private View mLeftButton;
    private View mRightButton;
    private View mBottomBar;

    private boolean mKeyBoardShown;

    private ConversationDbAdapter mConversationDbAdapter;
    private MultiSendMessageDbAdapter mMultiSendMessageDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountTo = getIntent().getStringExtra(EXTRA_ACCOUNT_TO);
        // When the extra is missing, the screen is treated as a one-to-one chat.
        mCurrentChatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, ConstIM.ChatType.TYPE_1TO1);
    }

    @Override
    protected void onDestroy() {
        dismissCaptureMenu();
        // The emotion window is closed so it does not outlive the screen.
        EmotionWindow.getCurrInstance(this).closePopWindow();
        super.onDestroy();
    }

    /**
     * Finds the title, the chat editor and the bottom bar of the layout just set, and listens to
     * their buttons. Views a layout does not have stay null.
     */
    protected void initView() {
        mTitleView = (TextView) findViewById(R.id.title);
        listen(findViewById(R.id.left_button));

        mChatText = (RichEditText) findViewById(R.id.chatText);
        // Layouts without a text box leave mChatText null, and later code checks for that.
        if (mChatText != null) {
            mChatText.setOnClickListener(this);
            mChatText.setOnLongClickListener(mEditLongClickListener);
            mChatText.setOnTouchListener(mEditOnTouchListener);
        }
        mPickEmotionButton = listen(findViewById(R.id.pick_emotion));
        mSendButton = listen(findViewById(R.id.send));
        mLeftButton = listen(findViewById(R.id.left_image));
        mRightButton = listen(findViewById(R.id.right_image));
        mBottomBar = findViewById(R.id.bottom_bar);

        // This is the anchor for showAtLocation of the pop-up menus.
        mPopupContentView = findViewById(android.R.id.content);
        watchKeyBoard();
    }

    private View listen(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * The soft keyboard counts as shown while it covers more than a quarter of the window; each
     * change is reported once to onKeyBoardShown.
     */
    private void watchKeyBoard() {
        final View root = getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getRootView().getHeight();
                // Before the first layout the height is 0, which counts as not shown. Example:
                // height 1920 and visible bottom 1000 give 920 > 480, so the keyboard is shown.
                boolean shown = height > 0 && (height - visible.bottom) > height / 4;
                // Global layout fires on every pass, so only a change is reported.
                if (shown != mKeyBoardShown) {
                    mKeyBoardShown = shown;
                    onKeyBoardShown(shown);
                }
            }
        });
    }

    /**
     * The bottom bar makes room for the keyboard and comes back when it closes.
     */
    public void onKeyBoardShown(boolean shown) {
        if (shown) {
            // The visibility change is posted to the handler, so it runs after the current layout
            // callback instead of inside it.
            mSyncHandler.doHideBottomBar();
        } else {
            mSyncHandler.doShowBottomBar();
        }
    }

    /**
     * The handler is created while the activity is being constructed on the main thread, so its
     * messages are handled on the UI thread.
     */
    private final SyncHandler mSyncHandler = new SyncHandler();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        case R.id.chatText:
            // Tapping the text box closes the emotion window so the keyboard can take over.
            EmotionWindow.getCurrInstance(this).closePopWindow();
            break;
        case R.id.pick_emotion:
            showEmotionWin();
            break;
        case R.id.left_image: {
            // 拍摄视频
            Button[] buttons = createNewPopMenus(R.string.im_video);
            // The menu was built with one string, so only buttons[0] exists.
            buttons[0].setOnClickListener(ClickListener.clickPopupVideo(this, mPopupWindow));
            mPopupWindow.showAtLocation(mPopupContentView, android.view.Gravity.BOTTOM, 0, 0);
            break;
        }
        case R.id.right_image: {
            // 拍照 / 相册: the text typed so far goes to the picture editor and comes back with it
            String content = mChatText != null ? mChatText.getText().toString() : "";
            Button[] buttons = createNewPopMenus(R.string.im_camera, R.string.im_picture);
            buttons[0].setOnClickListener(ClickListener.clickPopupCamera(this, mPopupWindow, mAccountTo, content));
            buttons[1].setOnClickListener(ClickListener.clickPopupPic(this, mPopupWindow, mAccountTo, content));
            mPopupWindow.showAtLocation(mPopupContentView, android.view.Gravity.BOTTOM, 0, 0);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Builds the pop-up menu (layout popwindow) into mPopupWindow, with one button per string
     * from the top; a touch beside the buttons closes it. The caller sets the buttons' listeners
     * and shows the window over mPopupContentView.
     */
    protected Button[] createNewPopMenus(int... stringResIds) {
        // Any previous menu is dismissed before mPopupWindow is replaced. Otherwise it would stay
        // on screen with no reference left to close it.
        dismissCaptureMenu();
        View content = LayoutInflater.from(this).inflate(R.layout.popwindow, null);
        int[] menuIds = { R.id.pop_menu_0, R.id.pop_menu_1, R.id.pop_menu_2 };
        Button[] buttons = new Button[stringResIds.length];
        // The layout has three slots. Slots beyond the given strings are hidden.
        for (int i = 0; i < menuIds.length; i++) {
            Button button = (Button) content.findViewById(menuIds[i]);
            if (i < stringResIds.length) {
                button.setText(stringResIds[i]);
                button.setVisibility(View.VISIBLE);
                buttons[i] = button;
            } else {
                button.setVisibility(View.GONE);
            }
        }
        // The window fills the screen, so a touch outside the buttons lands on content and closes
        // the menu.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCaptureMenu();
            }
        });
        // The window is focusable so it gets touches and the back key. The transparent background
        // is what lets PopupWindow be dismissed with the back key.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // This gives an anchor to subclasses that build a menu before or without initView.
        if (mPopupContentView == null) {
            mPopupContentView = findViewById(android.R.id.content);
        }
        return buttons;
    }

    protected void dismissCaptureMenu() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Subclasses show the emotion window for their input box and then call this: the soft
     * keyboard and the pop-up menu make way for it.
     */
    protected void showEmotionWin() {
        dismissCaptureMenu();
        // This hides the keyboard of whatever view has focus, which may not be mChatText.
        hideInputWindow(getCurrentFocus());
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public RichEditText getChatEditText() {
        return mChatText;
    }

    public View getPickEmotionButton() {
        return mPickEmotionButton;
    }

    public View getSendButton() {
        return mSendButton;
    }

    /** the video button of the bottom bar */
    public View getLeftButton() {
        return mLeftButton;
    }

    /** the picture button of the bottom bar */
    public View getRightButton() {
        return mRightButton;
    }

    public View getBottomBar() {
        return mBottomBar;
    }

    public void setCurrentChatType(int chatType) {
        mCurrentChatType = chatType;
    }

    public int getCurrentChatType() {
        return mCurrentChatType;
    }

    public String getUserId_2() {
        return Config.getInstance().getUserid();
    }

    public ConversationDbAdapter getConversationDbAdapter() {
        // The adapter is fetched lazily on first use and then reused.
        if (mConversationDbAdapter == null) {
            mConversationDbAdapter = ConversationDbAdapter.getInstance(this);
        }
        return mConversationDbAdapter;
    }

    public MultiSendMessageDbAdapter getMultiSendMessageDbAdapter() {
        if (mMultiSendMessageDbAdapter == null) {
            mMultiSendMessageDbAdapter = MultiSendMessageDbAdapter.getInstance(this);
        }
        return mMultiSendMessageDbAdapter;
    }

    /**
     * Hands the stored message msgId to the service's send queue. The queue type follows the chat
     * type: 101 friend, 102 group, 103 together-send, 104 stranger, 105 SMS multi-send.
     */
    public void postToService(String msgId) {
        com.evberia.woyou.logic.im.Message message = new com.evberia.woyou.logic.im.Message();
        // setType is always 101. The queue is chosen by setMessageType below.
        message.setType(101);
        message.setMessageId(msgId);
        message.setMessageType(getQueueMessageType(mCurrentChatType));
        WoYouServiceEntry entry = WoYouApp.getServiceEntry();
        // When the service is not bound, the message stays stored but is not queued, and the
        // caller is not told.
        if (entry == null) {
            Log.error(TAG, "postToService failed, service not bound: " + msgId);
            return;
        }
        try {
            entry.sendMessage(message);
        } catch (Exception e) {
            Log.error(TAG, "postToService failed: " + msgId, e);
        }
    }

    private static int getQueueMessageType(int chatType) {
        switch (chatType) {
        case ConstIM.ChatType.TYPE_GROUP:
        // Fixed and temporary groups share queue 102.
        case ConstIM.ChatType.TYPE_TEMP_GROUP:
            return 102;
        case ConstIM.ChatType.TYPE_TOGETHER_SEND:
            return 103;
        case ConstIM.ChatType.TYPE_MULTI_SEND:
            return 105;
        case ConstIM.ChatType.TYPE_STRANGER:
            return 104;
        // Friend chats, share to chosen users, and any unknown type use 101.
        default:
            return 101;
        }
    }

    protected void viewImage(String path) {
        if (!StringUtil.isNullOrEmpty(path)) {
            startActivity(ViewImageActivity.getIntentByMediaPath(this, path,
                    WoYouDownloader.MediaType.IMAGE));
        }
    }

    /**
     * Shows the picture file at path scaled down to about 160 pixels, or the picture placeholder
     * when there is no such file.
     */
    protected void loadImage(String path, ImageView view) {
        Bitmap bitmap = null;
        if (!StringUtil.isNullOrEmpty(path) && new File(path).exists()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This bounds-only pass reads the size without allocating pixels.
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // Example: 1000x600 gives largest 1000 and sample 6, about 166x100. The decoder may
            // round the sample down to a power of two, which leaves the picture larger.
            options.inSampleSize = largest > 160 ? largest / 160 : 1;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // The placeholder is also shown when the file exists but cannot be decoded.
            view.setImageResource(R.drawable.image_symbol);
        }
    }

    /**
     * Play time as minutes and seconds, e.g. 75 gives "01:15".
     */
    protected String getPlayTimeText(int seconds) {
        if (seconds < 0) {
            // A negative value shows "00:00". Minutes do not wrap, so 3600 gives "60:00".
            seconds = 0;
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    protected void initTimelineItem(Holder holder, View item) {
        holder.timeline = item.findViewById(R.id.timeline);
        holder.timelineText = (TextView) item.findViewById(R.id.timeline_text);
    }

    /**
     * The sent-message half of a history row; its pictures, media, audio, location and resend
     * button report clicks to this activity.
     */
    protected void initSendItems(Holder holder, View item) {
        holder.containerSend = item.findViewById(R.id.container_send);
        holder.msgStatus = (TextView) item.findViewById(R.id.msg_status);
        holder.resend = item.findViewById(R.id.resend);
        holder.sendPaopao = (LinearLayout) item.findViewById(R.id.send_paopao);
        holder.sendMsgBody = (TextView) item.findViewById(R.id.msg_body_send);
        holder.sendHtmlBody = (TextView) item.findViewById(R.id.html_body_send);
        holder.sendImage = (ImageView) item.findViewById(R.id.image_send);
        holder.sendAudio = (ImageView) item.findViewById(R.id.audio_send);
        holder.sendLength = (TextView) item.findViewById(R.id.length_send);
        holder.sendMedia = (ImageView) item.findViewById(R.id.media_send);
        holder.sendVideoPlayFlag = item.findViewById(R.id.video_send_play_flag);
        holder.sendVideoDuration = (TextView) item.findViewById(R.id.video_send_duration);
        holder.sendInsideProgressBar = item.findViewById(R.id.send_inside_progress_bar);
        holder.sendLocation = (ImageView) item.findViewById(R.id.location_send);
        holder.sendLocationAddr = (TextView) item.findViewById(R.id.location_addr_send);
        holder.sendProgressArea = (LinearLayout) item.findViewById(R.id.send_progress_area);
        holder.sendOutsideProgressBar = item.findViewById(R.id.send_outside_progress_bar);
        holder.sendProgressText = (DownloadProgressTextView) item.findViewById(R.id.send_progress_text);

        // These calls require chat_history_item to have all of these views. A missing one throws
        // here.
        holder.sendImage.setOnClickListener(this);
        holder.sendAudio.setOnClickListener(this);
        holder.sendMedia.setOnClickListener(this);
        holder.sendVideoPlayFlag.setOnClickListener(this);
        holder.sendLocation.setOnClickListener(this);
        holder.resend.setOnClickListener(this);
    }

    /**
     * Views of one history row (layout chat_history_item); the holder is the tag of the row.
     */
    static class Holder {
        String msgId;
        String msgSequence;
        String mediaPath;
        String mediaUrl;
        String mediaThumbPath;
        String longitude;
        String latitude;
        String locationAddr;
        int msgType;
        int iMsgStatus;
        int msgSendOrRecv;
        int mediaType;

        View timeline;
        TextView timelineText;
        TextView tipText;

        View containerSend;
        View resend;
        TextView msgStatus;
        LinearLayout sendPaopao;
        TextView sendMsgBody;
        TextView sendHtmlBody;
        ImageView sendImage;
        ImageView sendAudio;
        TextView sendLength;
        ImageView sendMedia;
        View sendVideoPlayFlag;
        TextView sendVideoDuration;
        View sendInsideProgressBar;
        ImageView sendLocation;
        TextView sendLocationAddr;
        LinearLayout sendProgressArea;
        View sendOutsideProgressBar;
        DownloadProgressTextView sendProgressText;
        ImageView sendHead;

        View containerRecv;
        ImageView recvHead;
        TextView recvMemberName;
        LinearLayout recvPaopao;
        TextView recvMsgBody;
        TextView recvHtmlBody;
        ImageView recvImage;
        ImageView recvAudio;
        TextView recvLength;
        View recvUnreadFlag;
        ImageView recvMedia;
        View recvVideoPlayFlag;
        TextView recvVideoDuration;
        ImageView recvLocation;
        TextView recvLocationAddr;
        View recvProgressArea;
        DownloadProgressTextView recvProgressText;
    }

    /**
     * History rows from a cursor: newView inflates chat_history_item through initView, with an
     * empty Holder as its tag; subclasses fill the holder and bind the rows.
     */
    protected abstract class MessageHistoryAdapter extends CursorAdapter {

        public MessageHistoryAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The cursor is not read here. Binding is done by subclasses through the row's Holder.
            return initView(context);
        }

        protected View initView(Context context) {
            View item = LayoutInflater.from(context).inflate(R.layout.chat_history_item, null);
            item.setTag(new Holder());
            return item;
        }
    }

    /**
     * Shows or hides the bottom bar on the UI thread.
     */
    class SyncHandler extends Handler {
        private static final int HIDE_BOTTOM_BAR = 1;
        private static final int SHOW_BOTTOM_BAR = 2;

        public void doHideBottomBar() {
            sendEmptyMessage(HIDE_BOTTOM_BAR);
        }

        public void doShowBottomBar() {
            sendEmptyMessage(SHOW_BOTTOM_BAR);
        }

        @Override
        public void handleMessage(Message msg) {
            View bottomBar = getBottomBar();
            // Layouts without a bottom bar, or a message that arrives before initView, are
            // ignored.
            if (bottomBar == null) {
                return;
            }
            if (msg.what == HIDE_BOTTOM_BAR) {
                bottomBar.setVisibility(View.GONE);
            } else if (msg.what == SHOW_BOTTOM_BAR) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
