/*
 * Runs the shared part of a voice-call screen. It reads the peer number, loads the contact and its
 * photo, wires up the common buttons and the network indicator, and reacts to call-status messages
 * that mVoipLogic delivers to the handler returned by getHandler. Static fields such as
 * mAccountTo, isTalking and isSpeakerOpen carry call state across screen instances, and only
 * finishDelay resets them. End-of-call statuses set the status text, write a call record through
 * MessageDbAdapter and close the screen after one second. Other codes drive the text,
 * notification, ringtone, speaker and network display, and unknown codes go to the parent class
 * handler.
 */
package com.evberia.woyou.ui.voip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.NetStateModel;
import com.evberia.woyou.logic.xml.VoipXml;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.CheckButton;
import com.evberia.woyou.ui.im.ChatActivity;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.media.RingtonePlayer;
import com.evberia.woyou.utils.media.Speaker;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.SessionLifeManager;
import com.huawei.basic.android.im.logic.voip.VoipCmdGoing;
import com.huawei.basic.android.im.logic.voip.VoipLogic;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class BaseCallActivity extends BasicActivity implements View.OnClickListener {

    private final String TAG = "BaseCallActivity";

    /**
     * Last display name seen by isChangeName. Because it is static, the comparison carries over
     * between call screens.
     */
    public static String nowDisName;//昵称改变后的名称;
    /**
     * Set to true when the calling message arrives, and cleared in finishDelay.
     */
    protected static boolean isWaitTalking = false;//标记当前服务是否在等待通话状态
    /**
     * Set to true when the talking message arrives, and cleared in finishDelay. It stops the dot
     * animation, routes the speaker button to the call manager, turns the volume keys into
     * call-volume keys and picks the record written when a call is closed.
     */
    public static boolean isTalking = false;//当前是否是通话状态
    /**
     * While true, each network update hides the moving dots and shows the reading text before the
     * level is applied. Nothing in this class changes it.
     */
    public static boolean isNetInfoConnecting = true;//当前网络状态是否处于"正在连接"状态
    /**
     * The user's speaker choice. Before the call is answered it switches the ringtone output.
     * About 500 ms after talking starts it is applied to the call itself.
     */
    private static boolean isSpeakerOpen = false;

    /**
     * 传递过来的通话号码
     */
    public static String mAccountTo;
    /**
     * 是否首次通知的标记
     */
    protected static String mFirstNotify;
    
    protected ImageView headView;
    protected TextView nikeView;
    /**
     * 通话状态的View
     */
    protected TextView mCallStateView;
    /**
     * Shows the elapsed call time. setCallStateView hides it and the timer message shows it again.
     */
    protected TextView mTimeView;
    protected View mMuteBtn;
    protected View mSpeakerBtn;
    protected View mHideBtn;
    protected Button mHangBtn;
    protected ContactInfoModel mAccountInfo;
    protected RingtonePlayer mRingtonePlayer;
    protected ImageView mNetInfoWo;
    protected ImageView mNetInfoConnLineL;
    protected ImageView mNetInfoConnLineR;
    protected ImageView mNetInfoConningL;
    protected ImageView mNetInfoConningR;
    protected LinearLayout mNetInfoPointsL;
    protected LinearLayout mNetInfoPointsR;
    protected TextView mNetInfoStateText;
    /**
     * After initView this holds 13 views: indexes 0 to 5 are the left dots, 6 is mNetInfoWo and 7
     * to 12 are the right dots. The animation and the network update both rely on this order.
     */
    protected List<ImageView> mImageViews = new ArrayList<ImageView>();
    /**
     * Index of the next view to animate. It wraps from 13 back to 0.
     */
    protected int mImageViewsI = 0;
    protected LinearLayout mVoipNetState;

    /**
     * Passed to NotificationUtils.showVoIP so the call notification can reopen the screen. This
     * class never assigns it.
     */
    protected Intent intent;

    private PhotoLoader mPhotoLoader;

    /**
     * Latest elapsed-time text from the timer message, which getTalking appends to the talking
     * label.
     */
    private String talkingTime;

    /**
     * 与好友的关系发生变化
     */
    private ContentObserver mFriendManagerObserver;
    
    
    /**
     * Hours, minutes and seconds pattern used to format the call length. A leading zero-hours part
     * is cut off before the record is saved.
     */
    private String mFormatTime = "%02d时%02d分%02d秒";
    
    public static final SimpleDateFormat VOIP_TALKING_TIME = new SimpleDateFormat("hh:mm:ss"); //通话时间
    
    /**
     * Used by onKeyDown to change the voice-call stream volume.
     */
    AudioManager audio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.info(TAG, "oncreate");

        // Fetched before anything can return early, because onKeyDown uses it whenever the screen
        // is alive.
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        //未处于通话时从Intent中获取通话号码
        if (CallModeManager.isCallNoneMode()) {
            // 获取页面值
            try {
                // The number is read only when no call is active. During a call the static value
                // from the running call is kept, so reopening the screen shows the same peer.
                mAccountTo = getIntent().getStringExtra("PHONE_NUMBER");
                // With no number there is nothing to show: the notification is cancelled and the
                // return skips the contact lookup and loader setup.
                if (mAccountTo == null) {
                    Log.info(TAG, "当前会话无效" + mAccountTo);
                    cancelNotify();
                    finish();
                    return;
                } else {
                    Log.debug(TAG, "标记mAccoutTo" + (mAccountTo == null ? "赋值为空" : mAccountTo) + ":" + CallModeManager.isCallNoneMode());
                }
            } catch (Exception e) {
                // A failure here is only logged, and creation goes on with whatever mAccountTo
                // already holds.
                Log.error(TAG, "" + e);
            }
        }
        // 判断是否是第一次Notify
        if (!"IS_FIRST".equals(mFirstNotify)) {
            // Once IS_FIRST has been stored, later intents cannot overwrite it until finishDelay
            // sets the field back to an empty string.
            mFirstNotify = getIntent().getStringExtra("IS_FIRST");
        }
        // Looks up the peer as a friend of the logged-in user. The result is null for strangers,
        // and getInfo, initView and onResume all check for that.
        mAccountInfo = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), mAccountTo);
        // 初始化图片
        mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 100, 100, 2, null);
        // Shared player. It is started by the ring message and stopped by finishDelay.
        mRingtonePlayer = RingtonePlayer.getInstance();
        // 把上次通话时间设置为0
        mVoipLogic.resetDisplayTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info(TAG, "VOIP_onResume_");
        // Clearing the list first means only this screen's handlers get status messages, and
        // handlers left by an earlier call screen are dropped.
        mVoipLogic.mHandlerList.clear();
        mVoipLogic.addHandler(woStatusHandler);
        mVoipLogic.addHandler(getHandler());
        WoYouApp.setActivityEntry(this);
        mVoipLogic.changeNetStateUI(1);
        // With no contact and no number there is no peer, so any call in progress is hung up.
        if (mAccountInfo == null && StringUtil.isNullOrEmpty(mAccountTo)) {
            VoipLogic.getInstance().doHangUpIfNeeded();
        }
    }

    /**
     * 设置通话状态
     * 
     * @param view 显示状态的View
     * @param resid 状态文字资源
     */
    private void setCallStateView(TextView view, int resid) {
        // Both views may still be null if initView has not run or returned early.
        if (view != null) {
            view.setText(resid);
        }
        // The timer is hidden so the new status text takes its place. The next timer message makes
        // it visible again.
        if (mTimeView != null) {
            mTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化View
     */
    protected void initView() {
        // Every lookup needs the subclass layout to be set already, or findViewById returns null
        // and the casts and listeners fail.
        mHangBtn = (Button) findViewById(R.id.voip_call_hangup);
        mHangBtn.setOnClickListener(this);

        headView = (ImageView) findViewById(R.id.voip_friend_head);
        nikeView = (TextView) findViewById(R.id.voip_friend_name);

        mCallStateView = (TextView) findViewById(R.id.voip_call_status);
        mTimeView = (TextView) findViewById(R.id.voip_timing);

        TextView accountView = (TextView) findViewById(R.id.voip_friend_id);

        // Shows the friend user id when the peer is a known contact, and otherwise the raw number.
        if (mAccountInfo != null) {
            accountView.setText(mAccountInfo.getFriendUserId());
        } else {
            accountView.setText(mAccountTo);
        }

        mVoipNetState = (LinearLayout) findViewById(R.id.voip_net_state);
        mNetInfoConningL = (ImageView) findViewById(R.id.net_info_conning_l);
        mNetInfoConningR = (ImageView) findViewById(R.id.net_info_conning_r);
        mNetInfoPointsL = (LinearLayout) findViewById(R.id.net_info_points_l);
        mNetInfoPointsR = (LinearLayout) findViewById(R.id.net_info_points_r);
        mNetInfoWo = (ImageView) findViewById(R.id.net_info_wo);
        mNetInfoConnLineL = (ImageView) findViewById(R.id.net_info_conn_line_l);
        mNetInfoConnLineR = (ImageView) findViewById(R.id.net_info_conn_line_r);
        mNetInfoStateText = (TextView) findViewById(R.id.net_info_state_text);
        int i;
        // Six dots on each side, with the centre image added between the two loops, gives the
        // 13-entry list whose index 6 is mNetInfoWo.
        int count = 6;
        for (i = 0; i < count; i++) {
            ImageView point = new ImageView(this);
            point.setBackgroundResource(R.drawable.net_info_point1);
            point.setVisibility(View.VISIBLE);
            mNetInfoPointsL.addView(point);
            mImageViews.add(point);
        }
        // Added between the loops so it lands at index 6, the slot the animation and network code
        // treat as the centre.
        mImageViews.add(mNetInfoWo);
        for (i = 0; i < count; i++) {
            ImageView point = new ImageView(this);
            point.setBackgroundResource(R.drawable.net_info_point1);
            point.setVisibility(View.VISIBLE);
            mNetInfoPointsR.addView(point);
            mImageViews.add(point);
        }
        // 设置昵称
        if (mAccountInfo != null) {
            nikeView.setText(mAccountInfo.getDisplayName());
        }
        try {
            // The photo is keyed by the number parsed as a long. If parsing fails, the
            // notification is cancelled and the return skips the mute, speaker and hide buttons
            // and the observer registration.
            mPhotoLoader.loadPhoto(headView, Long.parseLong(mAccountTo));
        } catch (Exception e) {
            Log.error(TAG, "Call_Account错误." + e);
            cancelNotify();
            return;
        }

        mMuteBtn = findViewById(R.id.voip_mute);
        mSpeakerBtn = findViewById(R.id.voip_hands_free);
        ((CheckButton) mMuteBtn).drawInitMuteDrawable(R.drawable.voip_icon_mute_on, R.drawable.voip_silent);
        ((CheckButton) mSpeakerBtn).drawInitSpeakerDrawable(R.drawable.voip_icon_speaker_on, R.drawable.voip_speakerphone);
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mHideBtn = findViewById(R.id.voip_hide);
        mHideBtn.setOnClickListener(this);
        // Registered once per instance. It watches the friend record for this number and is
        // unregistered in onDestroy.
        if (mFriendManagerObserver == null) {
            mFriendManagerObserver = new FriendManagerObserver(new Handler());
            getContentResolver().registerContentObserver(Uri.withAppendedPath(URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI, mAccountTo), false, mFriendManagerObserver);
        }
    }

    /**
     * Used only by startAnimationInDelayed to space the dot steps 300 ms apart.
     */
    Handler mAnimationHandler = new Handler();

    /**
     * 父类的Handler，未处理的消息转发给它
     */
    final Handler superHandler = super.getHandler();

    /**
     * Moves a highlight across mImageViews while a call is being set up. Each run lights one view
     * and posts the next run. The chain stops when no call is active or talking has begun, because
     * then nothing is posted again.
     */
    protected void startAnimationInDelayed() {
        mAnimationHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!CallModeManager.isCallNoneMode()) {
                    if (isTalking) {
                        return;
                    } else {
                        // While the call command is at the reply or invite step, the right-hand
                        // connecting image is shown.
                        if (VoipCmdGoing.Step.GOING_CMD_REPLY.equals(VoipCmdGoing.getCurrentStep()) || VoipCmdGoing.Step.GOING_CALL_INVITE.equals(VoipCmdGoing.getCurrentStep())) {
                            mNetInfoConningR.setBackgroundResource(R.drawable.net_info_conning_r);
                        }
                        // Wraps after the last right dot at index 12, so the sweep starts again
                        // from the first left dot.
                        if (mImageViewsI == 13) {
                            mImageViewsI = 0;
                        }
                        // At index 1, dot 0 is set back to the static image so a new sweep starts
                        // from a plain left edge.
                        if (mImageViewsI == 1) {
                            mImageViews.get(mImageViewsI - 1).setBackgroundResource(R.drawable.net_info_point1);
                        }
                        ImageView iv = mImageViews.get(mImageViewsI);
                        iv.setBackgroundResource(R.drawable.net_info_point);
                        if (mImageViewsI == 6) {
                            // Index 6 is the centre image, which gets its own animation instead of
                            // the dot one.
                            iv.setBackgroundResource(R.drawable.net_info_wo_anim);
                        }
                        // The cast holds because every background set just above is expected to be
                        // an animation drawable.
                        AnimationDrawable ad = (AnimationDrawable) iv.getBackground();
                        ad.run();
                        // The next run happens 300 ms later, so the increment below is already
                        // done by then. For example, a run that lights dot 5 is followed by a run
                        // that lights the centre at 6.
                        startAnimationInDelayed();
                        mImageViewsI++;
                    }
                }
            }
        }, 300);
    }

    /**
     * 刷新菜单
     * 
     * @param isTalk 是否是通话状态,false不可点击 ,true可点击
     */
    protected void initCallMenu(boolean isTalk) {
        // Only mute depends on the talking state. The speaker button stays clickable because
        // before answering it switches the ringtone output.
        if (mMuteBtn != null) {
            if (isTalk) {
                mMuteBtn.setClickable(true);
            } else {
                mMuteBtn.setClickable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voip_mute: {
                ((CheckButton) mMuteBtn).drawMuteDrawable(R.drawable.voip_icon_mute_on, R.drawable.voip_silent);
                // The icon is flipped before the state is read, so icon and mute state change
                // together on every tap.
                if (mVoipLogic.getCallManager().isMute()) {
                    Log.verbose(TAG, "VOIP_onClick_关闭静音");
                    mVoipLogic.getCallManager().closeMute();
                } else {
                    Log.verbose(TAG, "VOIP_onClick_开启静音");
                    mVoipLogic.getCallManager().openMute();
                }
            }
                break;
            case R.id.voip_hands_free: {
                ((CheckButton) mSpeakerBtn).drawSpeakerDrawable(R.drawable.voip_icon_speaker_on, R.drawable.voip_speakerphone);
                // Before answering, the button switches only where the ringtone plays and records
                // the choice in isSpeakerOpen for later.
                if (!isTalking) {
                    if (!isSpeakerOpen) {
                        isSpeakerOpen = true;
                        mRingtonePlayer.setMediaSpeakerOn();
                    } else {
                        isSpeakerOpen = false;
                        mRingtonePlayer.setMediaSpeakerOff();
                    }
                } else {
                    // During a call, the speaker is switched through the call manager based on its
                    // current state.
                    if (!mVoipLogic.getCallManager().isOpenSpeaker()) {
                        mVoipLogic.getCallManager().openSpeaker();
                        Log.verbose(TAG, "VOIP_onClick_开启免提");
                    } else {
                        mVoipLogic.getCallManager().closeSpeaker();
                        Log.verbose(TAG, "VOIP_onClick_关闭免提");
                    }
                }
            }
                break;

            case R.id.voip_hide: {// 隐藏
                // This branch only closes the screen. It does not end the call.
                finish();
                break;
            }
            default:
                break;

        }
    }

    /**
     * 关闭通知
     */
    protected void cancelNotify() {
        Log.info(TAG, "VOIP_取消Notify");
        NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_VOIP);
    }

    /**
     * 获取标题及文本
     */
    protected String getInfo() {
        // Returns null for a peer who is not a contact. The result is used as both the title and
        // the text of the call notification.
        return mAccountInfo != null ? String.format("%s(沃友:%s)", mAccountInfo.getDisplayName(), mAccountInfo.getFriendUserId()) : null;
    }

    protected String getTalking() {
        // Joins the talking label with the latest elapsed time received from the timer message.
        return String.format("%s%s", getString(R.string.voip_state_talking), talkingTime);
    }

    protected String getCalling() {
        return String.format("%s", getString(R.string.voip_state_calling));
    }

    protected String getTalkpre() {
        return String.format("%s", getString(R.string.voip_state_talk_pre));
    }

    protected String getCallin() {
        return String.format("%s", getString(R.string.voip_state_call_in));
    }

    protected String getConnection() {
        return String.format("%s", getString(R.string.voip_state_connection));
    }

    /**
     * 查询昵称是否改变
     */
    protected Boolean isChangeName() {
        // Returns true when the contact name differs from the one last seen, and stores the new
        // name either way. For example, with nowDisName "A", a contact named "B" returns true and
        // sets nowDisName to "B", and the next call returns false.
        if (mAccountInfo != null && mAccountInfo.getDisplayName() != null) {
            if (!mAccountInfo.getDisplayName().equals(nowDisName)) {
                nowDisName = mAccountInfo.getDisplayName();
                return true;
            } else {
                nowDisName = mAccountInfo.getDisplayName();
                return false;
            }
        }
        return false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "VOIP_onDeatory");

        if (mFriendManagerObserver != null) {
            // Unregistered and cleared so the observer does not outlive the screen or get
            // registered twice.
            getContentResolver().unregisterContentObserver(mFriendManagerObserver);
            mFriendManagerObserver = null;
        }
    }

    /**
     * Receives every status code mVoipLogic sends to this screen. The end-of-call codes are
     * handled together first. The rest are matched by value in the switch below, and anything
     * unmatched is passed on to the parent handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.info(TAG, "VOIP_MSG ", msg);
            // 通话结束类的状态
            if (msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_ISTALKING.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_OFFLINE.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UN3GWIFI.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCALL.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNKOWN.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE_RETRY.getCodeValue()
                    || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_RECONNECTION.getCodeValue()) {
                // Only outgoing calls show a final reason text here, and only for refuse, failure
                // and retry-failure.
                if (CallModeManager.isCallOutMode()) {
                    if (msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE.getCodeValue()) {
                        setCallStateView(mCallStateView, R.string.voip_state_busy);
                    } else if (msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE.getCodeValue()) {
                        setCallStateView(mCallStateView, R.string.voip_state_failure);
                    } else if (msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE_RETRY.getCodeValue()) {
                        setCallStateView(mCallStateView, R.string.voip_state_failure_retry);
                    }
                }
                String formatTimeSuccess = null;
                String formatTimeFailure = null;
                if (msg.obj != null) {
                    // msg.obj carries the call length as text when the call was connected. It is
                    // formatted with mFormatTime.
                    long callPeriod = Long.valueOf(msg.obj.toString());
                    formatTimeSuccess = StringUtil.formatTime(mFormatTime, callPeriod);
                }

                // For example, "00时05分12秒" becomes the call-time label followed by "05分12秒". Any
                // other result, including an hour count other than zero, leaves the text as it is
                // and also builds a failure description.
                if (formatTimeSuccess != null && formatTimeSuccess.startsWith("00时")) {
                    formatTimeSuccess = new StringBuilder(getString(R.string.voip_msg_calltime)).append(formatTimeSuccess.substring(3)).toString();
                } else {
                    formatTimeFailure = MessageUtils.getVoipMessageType(BaseCallActivity.this, mAccountTo, CallModeManager.getCurrentCallMode(), msg.what);
                }
                /**
                 * 被叫不记录下面的状态
                 */
                if (CallModeManager.isCallInMode() && (msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_OFFLINE.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCALL.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UN3GWIFI.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_RECONNECTION.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNKOWN.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT.getCodeValue()
                        || msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE_RETRY.getCodeValue())) {

                } else {
                    // 1:主叫 2:被叫
                    int status = 0;
                    // Stays 0 if the mode is neither outgoing nor incoming when the message
                    // arrives.
                    if (CallModeManager.isCallOutMode()) {
                        status = 1;
                    } else if (CallModeManager.isCallInMode()) {
                        status = 2;
                    }

                    // A known call length is always recorded as a closed call with its duration.
                    if (!StringUtil.isNullOrEmpty(formatTimeSuccess)) {
                        //计算通话时间
                        MessageDbAdapter.getInstance(BaseCallActivity.this).exeSqlVoipMessage("", mAccountTo, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue(), formatTimeSuccess, status);
                    } else if (StringUtil.isNullOrEmpty(formatTimeSuccess) && msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue() && CallModeManager.isCallOutMode()) {
                        int code;
                        String desc;
                        // Closed with no duration on an outgoing call: if talking had started, it
                        // is saved as a one-second call, otherwise as a cancelled call.
                        if (isTalking) {
                            code = Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue();
                            desc = new StringBuilder(getString(R.string.voip_msg_calltime)).append("00分01秒").toString();
                        } else {
                            code = Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL.getCodeValue();
                            desc = getString(R.string.voip_msg_cancel);
                        }
                        MessageDbAdapter.getInstance(BaseCallActivity.this).exeSqlVoipMessage("", mAccountTo, code, desc, 1);
                    } else if (StringUtil.isNullOrEmpty(formatTimeSuccess) && msg.what == Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue() && CallModeManager.isCallInMode()) {
                        // Closed with no duration on an incoming call is always saved as a
                        // one-second call.
                        MessageDbAdapter.getInstance(BaseCallActivity.this).exeSqlVoipMessage("", mAccountTo, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue(),
                                new StringBuilder(getString(R.string.voip_msg_calltime)).append("00分01秒").toString(), 2);
                    } else if (!StringUtil.isNullOrEmpty(formatTimeFailure) && Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue() != msg.what) {
                        // Any other status that has a failure description is recorded under its
                        // own code.
                        MessageDbAdapter.getInstance(BaseCallActivity.this).exeSqlVoipMessage("", mAccountTo, msg.what, formatTimeFailure, status);
                    }

                }
                // Every end-of-call status resets state and closes the screen. The return keeps
                // the message out of the switch below.
                finishDelay();
                return;
            }
            switch (msg.what) {
            case 103:// 非3G/WiFi网络时挂断
                // The hang-up happens only if the connection is not 3G or Wi-Fi when the message
                // is handled.
                if (!ConnectionChangedReceiver.is3GOrWifi()) {
                    setCallStateView(mCallStateView, R.string.voip_toast_net_not3gwifi);
                    mVoipLogic.doHangUpIfNeeded();
                }
                break;
            case 5005:// 正在呼叫
                setCallStateView(mCallStateView, R.string.voip_state_calling);
                isWaitTalking = true;

                // Shows an ongoing call notification with the calling text.
                NotificationUtils.showVoIP(intent, getInfo(), getInfo(), getCalling(), true);
                break;
            case 5006: {// 被叫失败
                try {
                    VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_NONE);
                    // Concatenation turns a null obj into the text "null", which matches no
                    // branch, so nothing happens.
                    String errorCode = "" + msg.obj;
                    Log.info(TAG, "VOIP_mHandler_被叫失败  errorCode = " + errorCode);
                    // Error codes are compared as text. Most branches act only on outgoing calls
                    // and leave incoming calls untouched.
                    if (String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000016.getCodeValue()).equals(errorCode)) {
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_offline);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_OFFLINE);
                        }
                    } else if (String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000017.getCodeValue()).equals(errorCode)) {
                        // This code closes the call in either mode. The status text is set only
                        // for outgoing calls.
                        mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
                        switch (CallModeManager.getCurrentCallMode()) {
                        case MODE_CALL_OUT:
                            setCallStateView(mCallStateView, R.string.voip_state_unconntect);
                            break;
                        default:
                            break;
                        }
                    } else if (String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000021.getCodeValue()).equals(errorCode)) {
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_uncall);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCALL);
                        }
                    } else if (String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000022.getCodeValue()).equals(errorCode)) {// 当前非3G/WIFI网络
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_not3gwifi);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UN3GWIFI);
                        }
                    } else if (String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000023.getCodeValue()).equals(errorCode)) {// 沃友正在通话中
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_busy);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_ISTALKING);
                        }
                    } else if (String.valueOf(Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT.getCodeValue()).equals(errorCode)) {// 超过IQ包发送超时时间
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_iqtimeout);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT);
                        }
                    } else if (String.valueOf(Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT.getCodeValue()).equals(errorCode)) {// 呼叫超时
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_unconntect);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT);
                        }
                    } else if (String.valueOf(Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT.getCodeValue()).equals(errorCode)) {// 响铃超时
                        if (CallModeManager.isCallOutMode()) {
                            setCallStateView(mCallStateView, R.string.voip_state_unanswer);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT);
                        }
                    } else if (String.valueOf(Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT.getCodeValue()).equals(errorCode)) {// 未接通
                        if (CallModeManager.isCallOutMode()) {
                            // Unlike setCallStateView, setting the text directly leaves the timer
                            // view as it is.
                            mCallStateView.setText(R.string.voip_state_unconntect);
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
                        }
                    } else if (String.valueOf(Messages.VoipMsgStatus.MSGSTATUS_CALL_RECONNECTION.getCodeValue()).equals(errorCode)) {// 重连
                        if (CallModeManager.isCallOutMode()) {
                            mCallStateView.setText(R.string.voip_state_reconnection);
                            // A reconnection error is closed with the not-connected status, so it
                            // is recorded and handled as that.
                            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the branches above ends the call with the unknown status
                    // and closes the screen.
                    mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNKOWN);
                    Log.error(TAG, "VOIP_mHandler_被叫呼叫能力 errorCode 解析失败");
                    finishDelay();
                }
            }
                break;
            case 5007: {
                setCallStateView(mCallStateView, R.string.voip_state_unconntect);
                // The status text shows not connected, while the call is closed with the
                // IQ-timeout status.
                mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT);
            }
                break;
            case 5008:// 播放呼出铃声
                // Whether the ring plays through the speaker follows the user's choice so far.
                mRingtonePlayer.start(RingtonePlayer.RingType.RING_CALL_OUT, isSpeakerOpen);
                break;
            case 5010: {// 更新网络状态
                // A null model is ignored.
                NetStateModel ns = (NetStateModel) msg.obj;
                if (ns != null) {
                    int level = ns.getLevel();
                    if (isNetInfoConnecting) {
                        for (int i = 0; i < mImageViews.size(); i++) {
                            ImageView iv = mImageViews.get(i);
                            // Every dot is hidden but the centre image at index 6, which then
                            // shows the reading state.
                            if (i != 6) {
                                iv.setVisibility(View.GONE);
                            }
                        }
                        mNetInfoConnLineL.setVisibility(View.VISIBLE);
                        mNetInfoConnLineR.setVisibility(View.VISIBLE);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_conning);
                        mNetInfoStateText.setText(R.string.voip_net_state_reading);
                    }
                    // Levels 1 to 3 show a weak line in orange, 4 normal in blue and 5 good in
                    // green. Any other level leaves the images from the step above.
                    switch (level) {
                    case 1:
                        mNetInfoConnLineL.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConnLineR.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConningL.setBackgroundResource(R.drawable.net_info_signal1_l);
                        mNetInfoConningR.setBackgroundResource(R.drawable.net_info_signal1_r);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_orange);
                        mNetInfoStateText.setText(R.string.voip_net_state_bad);
                        break;
                    case 2:
                        mNetInfoConnLineL.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConnLineR.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConningL.setBackgroundResource(R.drawable.net_info_signal2_l);
                        mNetInfoConningR.setBackgroundResource(R.drawable.net_info_signal2_r);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_orange);
                        mNetInfoStateText.setText(R.string.voip_net_state_bad);
                        break;
                    case 3:
                        mNetInfoConnLineL.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConnLineR.setBackgroundResource(R.drawable.net_info_conn_line_bad);
                        mNetInfoConningL.setBackgroundResource(R.drawable.net_info_signal3_l);
                        mNetInfoConningR.setBackgroundResource(R.drawable.net_info_signal3_r);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_orange);
                        mNetInfoStateText.setText(R.string.voip_net_state_bad);
                        break;
                    case 4:
                        mNetInfoConnLineL.setBackgroundResource(R.drawable.net_info_conn_line_normal);
                        mNetInfoConnLineR.setBackgroundResource(R.drawable.net_info_conn_line_normal);
                        mNetInfoConningL.setBackgroundResource(R.drawable.net_info_signal4_l);
                        mNetInfoConningR.setBackgroundResource(R.drawable.net_info_signal4_r);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_blue);
                        mNetInfoStateText.setText(R.string.voip_net_state_normal);
                        break;
                    case 5:
                        mNetInfoConnLineL.setBackgroundResource(R.drawable.net_info_conn_line_good);
                        mNetInfoConnLineR.setBackgroundResource(R.drawable.net_info_conn_line_good);
                        mNetInfoConningL.setBackgroundResource(R.drawable.net_info_signal5_l);
                        mNetInfoConningR.setBackgroundResource(R.drawable.net_info_signal5_r);
                        mNetInfoWo.setBackgroundResource(R.drawable.net_info_wo_green);
                        mNetInfoStateText.setText(R.string.voip_net_state_good);
                        break;
                    }
                }
            }
                break;
            case 5011: {// 隐藏网络状态
                mVoipNetState.setVisibility(View.INVISIBLE);
                mNetInfoStateText.setVisibility(View.INVISIBLE);
            }
                break;
            // Matched here so this code is consumed and not passed on to the parent handler.
            case 385875970:
                break;
            case 385875971: {// 网络差故挂断
                setCallStateView(mCallStateView, R.string.voip_state_netpoor);
                // Shows the poor-network text and then closes the screen.
                finishDelay();
            }
                break;
            case 385875976:// 准备通话
                setCallStateView(mCallStateView, R.string.voip_state_talk_pre);
                NotificationUtils.showVoIP(intent, getInfo(), getInfo(), getTalkpre(), true);
                break;
            case 385875977:// 进入通话状态
                // Must be set before initCallMenu and the speaker step so the speaker button
                // starts driving the call manager.
                isTalking = true;
                setCallStateView(mCallStateView, R.string.voip_state_talking);
                NotificationUtils.showVoIP(intent, getInfo(), getInfo(), getTalking(), true);
                initCallMenu(true);
                // On devices where OsBuild reports the speaker as on by default, it is opened and
                // closed again after 200 ms.
                if (OsBuild.isSpeakerDefault()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Speaker.getInstance().open();
                            Speaker.getInstance().close();
                        }
                    }, 200);
                }
                // After 500 ms, a speaker choice made while ringing is applied to the call.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(isSpeakerOpen) {
                            mVoipLogic.getCallManager().openSpeaker();
                        }
                    }
                }, 500);
                break;
            case 385875989: {// 登录失败
                showToast(R.string.voip_login_failed);
                finishDelay();
                break;
            }
            case 385875993:// 通话计时
                // The text is ignored when empty. Otherwise it updates both the on-screen timer
                // and the notification.
                talkingTime = msg.obj.toString();
                if (!StringUtil.isNullOrEmpty(talkingTime)) {
                    if (mTimeView != null) {
                        mTimeView.setVisibility(View.VISIBLE);
                        mTimeView.setText(talkingTime);
                    }
                    NotificationUtils.notify(NotificationUtils.ID.NTF_ID_VOIP, getInfo(), getTalking());
                }
                break;
            default:
                // 转发消息
                Message message = Message.obtain(msg);
                // The parent handler is read once when the field is initialised and may be null,
                // so the message is dropped then.
                if (superHandler != null) {
                    superHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * 获取Handler
     */
    @Override
    public Handler getHandler() {
        // Returns this class's handler, which onResume registers with mVoipLogic and finishDelay
        // removes.
        return mHandler;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * 重置通话状态并延迟关闭界面
     */
    private void finishDelay() {
        // Resets every static call field, the call mode, the command step and the sessions, so the
        // next screen starts from no call.
        Log.info(TAG, "VOIP_finishDelay");

        // The buttons are disabled at once so no tap acts on a call that is being torn down.
        if (mMuteBtn != null) {
            mMuteBtn.setClickable(false);
        }
        if (mSpeakerBtn != null) {
            mSpeakerBtn.setClickable(false);
        }

        // 初始化
        mFirstNotify = "";
        // Emptied so the next onCreate with no call active reads the number from its intent again.
        mAccountTo = "";
        isWaitTalking = false;
        isTalking = false;
        isSpeakerOpen = false;
        CallModeManager.setCurrentCallMode(CallModeManager.CallMode.MODE_CALL_NONE);
        VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_NONE);
        SessionLifeManager.clearSessionsAndStopTimer();

        cancelNotify();
        // Removed right away so no further status messages reach this screen during the delay.
        mVoipLogic.removeHandler(woStatusHandler);
        mVoipLogic.removeHandler(getHandler());
        if(!Speaker.getInstance().isOpen()) {
            Speaker.getInstance().open();
        }
        
        // The one-second delay keeps the final status text visible before the ringtone stops and
        // the screen closes.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                RingtonePlayer.getInstance().stop();
                finish();
            }
        }, 1000);
    }

    /**
     * 开启通话Chat
     */
    protected void startChatActivity() {
        // Looks the contact up again and opens the chat only when the peer is a known friend.
        mAccountInfo = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), mAccountTo);
        if (mAccountInfo != null) {
            Intent intent = ChatActivity.getConversationIntent(this, mAccountTo, 0);
            startActivity(intent);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a call, the volume keys change the voice-call stream and the key counts as
        // handled. Otherwise every key goes to the default handling.
        boolean bD = true;
        switch(keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if(isTalking) {
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } else {
                bD = super.onKeyDown(keyCode, event);
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if(isTalking) {
                audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, 
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } else {
                bD = super.onKeyDown(keyCode, event);
            }
            break;
        default:
            bD = super.onKeyDown(keyCode, event);
            break;
        }
        return bD;
    }
    
    /**
     * 好友状态变化监控.
     */
    private class FriendManagerObserver extends ContentObserver {

        public FriendManagerObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Refreshes the contact after its friend record changes, then asks whether to end the
            // call.
            mAccountInfo = ContactInfoDbAdapter.getInstance(BaseCallActivity.this).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), mAccountTo);

            new AlertDialog.Builder(BaseCallActivity.this).setTitle(R.string.voip_alert_end_call).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.voip_sure_end_call)
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(BaseCallActivity.this, getResources().getString(R.string.voip_end_call), Toast.LENGTH_SHORT).show();
                            // Pressing OK closes the call with the close status. The end-of-call
                            // handling then records it and closes the screen.
                            mVoipLogic.closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
                        }
                    }).show();

        }
    }
}
