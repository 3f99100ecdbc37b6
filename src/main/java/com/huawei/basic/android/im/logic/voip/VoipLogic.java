/*
 * Runs one voice call at a time, outgoing or incoming, through the shared CallManager. It signs in
 * to a SIP server, then places or answers the call, and tracks the alerting, ringing and talking
 * flags. All teardown goes through closeVoip. Results reach the screen only as numeric codes
 * posted with sendMessage or sendMessageDelayed. Every hang-up callback passes its SIP response
 * code to close, which picks a VoipMsgStatus from that code and the current flags. While a call is
 * talking, DisplayTimeThread counts the seconds, and its last count is sent with the closing
 * status.
 */
package com.huawei.basic.android.im.logic.voip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.model.NetStateModel;
import com.evberia.woyou.logic.xml.VoipXml;
import com.evberia.woyou.ui.basic.CheckButton;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.voip.BaseCallActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.media.RingtonePlayer;
import com.evberia.woyou.utils.xml.parser.XmlParser;
import com.huawei.basic.android.im.component.voip.AnswerAdapterListener;
import com.huawei.basic.android.im.component.voip.CallAdapterListener;
import com.huawei.basic.android.im.component.voip.CallBackEventListener;
import com.huawei.basic.android.im.component.voip.CallManager;
import com.huawei.basic.android.im.component.voip.CallSession;
import com.huawei.basic.android.im.component.voip.ICallLoginListener;
import com.huawei.basic.android.im.component.voip.NetInfoChangedListener;
import com.huawei.basic.android.im.framework.logic.BaseLogic;
import com.huawei.fast.voip.FastVoIPConstant;
import com.huawei.fast.voip.bean.AlertingNotifyBean;
import com.huawei.fast.voip.bean.TalkingNotifyBean;
import com.lorremex.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used as a singleton. The three state flags, netStateModel and the timer thread are shared
 * between the listener callbacks and the public methods. closeVoip resets all of them together.
 */
public class VoipLogic extends BaseLogic {

    private final String TAG = "VoipLogic";
    /**
     * Set lazily by getInstance and cleared by destroy, so the next getInstance builds a new
     * object and runs CallManager init again.
     */
    private static VoipLogic instance;
    private boolean isRinging = false;
    private boolean isTalking = false;
    /**
     * isAlerting marks an incoming call that is waiting for an answer. isRinging marks an outgoing
     * call whose callee is ringing. isTalking marks a call that has connected.
     */
    private boolean isAlerting = false;
    private DisplayTimeThread mDisplayTimeThread;
    /**
     * Filled when the object is built. getCallManager fetches it again if it is ever null.
     */
    private CallManager mCallManager = CallManager.getInstance();
    /**
     * Held in "address:port" form. It stays empty until loginVoipForOut or setVoiPAddr sets it,
     * and loginVoip skips the login while it is empty. closeVoip does not clear it, so setVoiPAddr
     * sees the previous call's server.
     */
    private String mVoipLoginIp = "";
    /**
     * Created when a call starts talking and set to null by closeVoip. The quality listener checks
     * for null, so reports that arrive after a close are ignored.
     */
    private NetStateModel netStateModel;

    /**
     * Installed on the CallManager only after a login succeeds, in both directions. Its onClosed
     * goes through the same close mapping as the per-call listeners.
     */
    private CallBackEventListener mCallBackEventListener = new CallBackEventListener() {
        @Override
        protected void onClosed(int callId, String reason, int repCode) {
            Log.info(TAG, "VOIP_mCallBackEventListener.onClosed_callId = " + callId + ",reason = " + reason + ",repCode = " + repCode);
            close(repCode);
        }

        @Override
        protected void onAlerting(AlertingNotifyBean alertingNotifyBean) {
            // An incoming call has reached this device. The call screen is started from the
            // application context, which is why FLAG_ACTIVITY_NEW_TASK is needed. A REPLY session
            // with a 60 lifetime is registered, tagged with the alerting-timeout error code.
            Log.info(TAG, "VOIP_mCallBackEventListener.onAlerting_被叫-来电——通话ID: " + alertingNotifyBean.getId());
            isAlerting = true;
            Intent intent = new Intent("ACTION_CALL_IN");
            intent.putExtra("PHONE_NUMBER", alertingNotifyBean.getRemoteNumber());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            WoYouApp.getContext().startActivity(intent);
            SessionLifeManager.addToSessionSet(alertingNotifyBean.getRemoteNumber(), SessionLifeManager.SessionType.REPLY, SessionLifeManager.SessionLife.LIFE_60, VoipXml.ErrorCode.ERROR_TIME_OUT_ALERTING);
            // Zeroes the count of any timer thread left from an earlier call, so an old duration
            // is not read before a new timer starts.
            if (null != mDisplayTimeThread) {
                mDisplayTimeThread.callPeriod = 0;
            }
        }

        // These callbacks take no action in this class.
        @Override
        protected void onQueue(AlertingNotifyBean alertingNotifyBean) {
        }

        @Override
        protected void onHeld(int callId) {
        }

        @Override
        protected void onRetrieved(TalkingNotifyBean talkingNotifyBean) {
        }

        @Override
        protected void onRegState(int regId, String regState, String event) {

        }
    };

    /**
     * The first call copies the ring file if needed and gives its path to CallManager.init. Later
     * calls return the same object without running init again.
     */
    public static VoipLogic getInstance() {
        if (instance == null) {
            instance = new VoipLogic();
            String filePath = instance.getRingFilePath();
            instance.getCallManager().init(filePath);
        }
        return instance;
    }

    /**
     * Goes through the static instance rather than this, so getInstance must have run and destroy
     * must not have cleared it since.
     */
    public void initActivity(Activity activity) {
        instance.getCallManager().initActivity(activity);
    }

    /**
     * Releases the CallManager before dropping the singleton. A later getInstance then starts
     * again from a clean init.
     */
    public void destroy() {
        getCallManager().unInit();
        instance = null;
    }

    public CallManager getCallManager() {
        if (null == mCallManager) {
            mCallManager = CallManager.getInstance();
        }
        return mCallManager;
    }

    public String getVoipLoginIp() {
        return mVoipLoginIp;
    }

    /**
     * Resets local state first, then media, then sessions, and finally ends the call and logs out.
     * The return value is true only when a current session existed and CallManager.close reported
     * success. The isRefuse argument is not read here.
     */
    public boolean closeVoip(boolean isRefuse, Messages.VoipMsgStatus voipMsgStatus) {// 关闭voip
        boolean result = false;
        netStateModel = null;
        VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_NONE);
        isRinging = false;
        isTalking = false;
        isAlerting = false;
        // Setting this back to true lets the next call's first quality report cancel that call's
        // delayed 5011 message again.
        BaseCallActivity.isNetInfoConnecting = true;
        // 停止播放铃声
        mCallManager.getRingtonePlayer().stop();

        // 如果是打开喇叭状态，就关掉
        if (getCallManager().isOpenSpeaker()) {
            getCallManager().closeSpeaker();
        }

        // 如果是静音状态，就关掉
        if (getCallManager().isMute()) {
            getCallManager().closeMute();
        }

        // 重置內存中两个按钮点击状态
        CheckButton.isMuteChecked = false;
        CheckButton.isSpeakChecked = false;

        // Drops both the outgoing (INITIAL) and incoming (REPLY) session timeouts, so neither can
        // fire after the call is gone.
        SessionLifeManager.removeSession(SessionLifeManager.SessionType.INITIAL);
        SessionLifeManager.removeSession(SessionLifeManager.SessionType.REPLY);

        // Captured before anything is posted. A null session means no call was set up, and then
        // only the status and logout are sent.
        CallSession csm = mCallManager.getCurrentCallSession();
        // Clears any queued message with this status code before a new one is sent with the call
        // period.
        removeMessage(voipMsgStatus.getCodeValue(), null);
        // Read before stopDisplayTime. Stopping only clears the thread's run flag, so the last
        // counted second is still there to read.
        Long callPeriod = getCallPeriodString();
        stopDisplayTime();
        if (null == csm) {
            sendMessage(voipMsgStatus.getCodeValue(), callPeriod);
            logout();
        } else {
            result = mCallManager.close(csm.getCallId(), null);
            sendMessage(voipMsgStatus.getCodeValue(), callPeriod);
            // 5008 is the early message from onRinging that is posted when no SDP came with the
            // ringing.
            removeMessage(5008, null);
            logout();
        }

        return result;
    }

    /**
     * Copies the raw ring sound into the app's private files once, in 1024-byte chunks. A shared
     * preference flag records that the copy was done. The same fixed path is returned whether or
     * not the copy worked.
     */
    public String getRingFilePath() {
        if (!WoYouApp.getContext().getSharedPreferences("RCS", 0).getBoolean("EXISTS_RING_FILE", false)) {
            InputStream in = null;
            OutputStream os = null;
            try {
                in = WoYouApp.getContext().getResources()
                        .openRawResource(R.raw.voip_ring);
                os = WoYouApp.getContext().openFileOutput("voip_ring.wav",
                        Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                // Written only after the copy loop finishes. If reading or writing throws, the
                // flag stays false and the copy is tried again on the next call.
                WoYouApp.getContext().getSharedPreferences("RCS", 0).edit()
                        .putBoolean("EXISTS_RING_FILE", true).commit();
            } catch (FileNotFoundException e) {
                Log.debug(TAG,
                        "VOIP_getRingFilePath_ring file not exists");
            } catch (IOException e) {
                Log.debug(TAG, e.getMessage());
            } finally {
                // Each stream is closed in its own try, so a failure closing the input does not
                // stop the output from being closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.debug(
                                TAG,
                                "VOIP_getRingFilePath_raw voip_ring.wav close exception");
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.debug(
                                TAG,
                                "VOIP_getRingFilePath_data voip_ring.wav close exception");
                    }
                }

            }

        }

        // The path is built by hand from the package name, not taken from the Context.
        String ringPath = "/data/data/" + WoYouApp.getContext().getPackageName()
                + "/files/voip_ring.wav";

        return ringPath;
    }

    /**
     * 登录VOIP(主叫)
     *
     * @param username 用户名
     * @param password 密码
     * @param voipAddr IP地址
     */
    public void loginVoipForOut(final String username, final String password, String voipAddr) {

        // Only logs that a login already exists. No logout is done before the new login.
        if (getCallManager().isLogin()) {
            Log.info(
                    TAG,
                    "VOIP_Login 主叫>>登录前检测已经注册，先注销 ");
        }

        // The caller supplies the server here, while the incoming path works one out in
        // setVoiPAddr. The value must be in "address:port" form for loginVoip.
        mVoipLoginIp = voipAddr;
        VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_SIP_LOGIN);

        ICallLoginListener callLoginListenerNew = new ICallLoginListener() {
            @Override
            public void onLoginSuccessful(int regId, String userData) {
                Log.info(TAG, "VOIP_LoginVoipForOut.onLoginSuccessful_主叫：登录成功");
                getCallManager().setCallBackEventListener(mCallBackEventListener);
                // A successful login installs the shared event listener before reporting, so later
                // alerting and close events are handled.
                sendMessage(385875970, username);
            }

            @Override
            public void onLoginFailure(int regId, int errorCode) {
                Log.info(TAG, "VOIP_LoginVoipForOut.onLoginFailure_主叫：登录失败");

                // Responses 404 and 401 are reported with their own code. Every other failure
                // shares a second code. The incoming path uses the same split.
                if (errorCode == 404 || errorCode == 401) {
                    sendMessage(385875989, null);
                } else {
                    sendMessage(385875971, null);
                }
            }
        };
        Log.info(TAG, "VOIP_Login主叫>> 开始登录VOIP..." + username + ","
                + mVoipLoginIp);

        loginVoip(username, password, callLoginListenerNew);
    }

    /**
     * 通知主叫-已经收到来电
     *
     * @param voip 来电通知解析出的数据
     */
    private void toReply(VoipXml voip) {
        // Builds a RESULT reply addressed to the remote account and session taken from the
        // notification. It is sent with command 903 and the step is recorded afterwards.
        String content = VoipXml.getReplyXml(voip.getAccountRemote(), voip.getSessionId(), VoipXml.ResultType.RESULT);
        Log.info(TAG, "VOIP_toReply_被叫: 登录成功=" + content);
        String result = WoYouApp.getContext()
                .executeCommand("{A0059384-7620-49df-BBE0-62BE1D63C0BC}", 903, content);
        VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_CMD_REPLY);
        Log.info(TAG,
                "VOIP_toReply_被叫发送REPLY >> 返回结果" + result);

    }

    /**
     * 登录VOIP (被叫)
     *
     * @param woyouId          用户名
     * @param password         密码
     * @param notificationData 来电通知数据
     */
    public void loginVoipForIn(String woyouId, String password, final String notificationData) {
        Log.info(TAG, "VOIP_LoginVoipForIn_>>Enter="
                + notificationData);
        // The notification text is parsed once. The final voip object is used by both listener
        // branches and by setVoiPAddr.
        XmlParser parser = new XmlParser(notificationData);
        final VoipXml voip = parser.pullerT(VoipXml.class);
        ICallLoginListener callLoginListenerNew = new ICallLoginListener() {
            @Override
            public void onLoginSuccessful(int regId, String userData) {
                Log.info(TAG, "VOIP_loginVoipForIn.callLoginListener.onLoginSuccessful_注册成功,regId = " + regId + ", uri = " + userData);
                getCallManager().setCallBackEventListener(mCallBackEventListener);
                toReply(voip);
            }

            @Override
            public void onLoginFailure(int regId, int errorCode) {
                Log.info(TAG, "VOIP_loginVoipForIn.callLoginListener.onLoginFailure_注册失败,regId = " + regId + ", errorCode = " + errorCode);
                // Besides posting a failure code, the callee also sends an ERROR reply with the
                // cancel type and a fixed error code. This tells the caller's side that
                // registration failed.
                if (errorCode == 404 || errorCode == 401) {
                    sendMessage(385875989, null);
                } else {
                    sendMessage(385875971, null);
                }
                String content = VoipXml.getReplyXml(voip.getAccountRemote(), voip.getSessionId(), VoipXml.ResultType.ERROR, VoipXml.ErrorType.TYPE_CANCAL.getCodeValue(), String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000016.getCodeValue()), "");
                String result = WoYouApp.getContext().executeCommand("{A0059384-7620-49df-BBE0-62BE1D63C0BC}", 903, content.toString());
                Log.info(TAG, "VOIP_" + result);
            }
        };

        // Must run before loginVoip, because loginVoip reads the mVoipLoginIp that this method
        // chooses.
        setVoiPAddr(voip);

        Log.info(TAG, "VOIP_Login被叫>> 开始登录VOIP..." + woyouId + ","
                + mVoipLoginIp);

        loginVoip(woyouId, password, callLoginListenerNew);
    }

    private void loginVoip(String username, String password, ICallLoginListener callLoginListenerNew) {
        int csmId = -1;

        if (!StringUtil.isNullOrEmpty(mVoipLoginIp)) {
            // mVoipLoginIp 格式为 地址:端口
            final String address = mVoipLoginIp.substring(0,
                    mVoipLoginIp.lastIndexOf(":"));
            final int port = Integer.valueOf(mVoipLoginIp.substring(
                    mVoipLoginIp.lastIndexOf(":") + 1, mVoipLoginIp.length()));
            // A fixed host name and an empty domain are passed along with the parsed address and
            // port.
            String host = "sip.example";
            String domain = "";
            csmId = getCallManager().login(domain, username, password,
                    host, address, port, callLoginListenerNew);
        }

        // Still -1 when no server address is set or when login returns -1. Both cases post the
        // same failure code.
        if (csmId == -1) {
            sendMessage(385875996, null);
        }
    }



    private void setVoiPAddr(VoipXml voip) {
        String addrs = Config.getInstance().getVoipaddr();
        String[] arrayVoip = addrs.replaceAll("http://", "").split(",");

        // With a single configured server it is used even if it matches the caller's server.
        if (arrayVoip.length == 1) {
            Log.info(TAG, "VOIP_Login ** 未登录 ** 单SIP服务器");
            mVoipLoginIp = arrayVoip[0];
        } else {
            Log.info(TAG, "VOIP_Login ** 未登录 ** 多SIP服务器");

            if (mVoipLoginIp.trim().length() == 0) {
                Log.info(TAG, "VOIP_Login >> 未登录,且是第一次登录, mVoIPLoginIp为空");
                for (String ip : arrayVoip) {
                    if (!ip.equals(voip.getAddr())) {
                        mVoipLoginIp = ip;
                        Log.info(TAG, "VOIP_Login 切换到>>" + mVoipLoginIp);
                        break;
                    }
                }
            } else {
                Log.info(TAG, "VOIP_Login >> 未登录, mVoIPLoginIp不为空 >> "
                        + mVoipLoginIp);

                // A value kept from an earlier call is replaced only when it equals the caller's
                // server, using the first entry that differs from it.
                if (mVoipLoginIp.equals(voip.getAddr())) {
                    Log.info(TAG, "VOIP_Login 与主叫的IP一致, 准备切换");
                    for (String ip : arrayVoip) {
                        if (!mVoipLoginIp.equals(ip)) {
                            mVoipLoginIp = ip;
                            Log.info(TAG, "VOIP_Login 切换到>>"
                                    + mVoipLoginIp);
                            break;
                        }
                    }
                } else {
                    Log.info(TAG, "VOIP_Login 与主叫的IP不一致,不需切换  "
                            + mVoipLoginIp);
                }
            }
        }
    }

    /**
     * 注销
     *
     * @return 是否注销成功，未登录时返回false
     */
    public boolean logout() {
        Log.debug(TAG, "VOIP_Logout 注销...");
        boolean result = false;
        // Returns false without calling logout when no login is active, so repeated closes are
        // harmless.
        if (!CallManager.getInstance().isLogin()) {
            Log.info(TAG, "VOIP_Logout 未登录");
        } else {
            result = mCallManager.logout(null);
        }
        return result;
    }

    /**
     * Places an outgoing call. The call id returned by CallManager.call is only logged. All later
     * progress arrives through the listener below.
     */
    public void callVoip(final String displayName, final String phoneNum, final FastVoIPConstant.VoIPType type) {
        VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_CALL_INVITE);

        CallAdapterListener callAdapterListener = new CallAdapterListener() {
            @Override
            public void onClosed(int callId, String reason, int repCode) {
                Log.info(TAG, "VOIP_CallVoip_主叫端监听:被叫端挂断 callId:" + callId + ", reason:" + reason + ", repCode:" + repCode);
                close(repCode);
            }

            @Override
            public void onTalking(TalkingNotifyBean talkingNotifyBean) {
                // Connected: clears the waiting flags, unmutes, and posts a level-0 net state. It
                // also schedules 5011 for ten seconds later, which the first quality report
                // cancels through BaseCallActivity.isNetInfoConnecting.
                isAlerting = false;
                isRinging = false;
                getCallManager().closeMute();
                netStateModel = new NetStateModel();
                netStateModel.setLevel(0);
                sendMessage(5010, netStateModel);
                sendMessageDelayed(5011, null, 10 * 1000L);
                isTalking = true;
                VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_CALL_TAKING);
                sendMessage(385875977, null);
                startDisplayTime();
                Log.info(TAG, "VOIP_主叫：开始通话 -- 取消对session的超时0>>>stopTimerToSession  onTalking");
                // Once talking, session timeouts must not end the call, so all sessions and their
                // timer are cleared.
                SessionLifeManager.clearSessionsAndStopTimer();
                RingtonePlayer.getInstance().stop();
                setNetChangedListener();
            }

            @Override
            public void onRinging(int callId, String remoteUri, int withSdp) {
                Log.info(TAG, "VOIP_CallVoip.callAdapterListener.onRinging_被叫端开始响铃，取消Session的超时请求");
                isRinging = true;
                // Takes the number between the four-character scheme prefix and "@". For example,
                // "sip:12345@host" gives "12345". The URI must contain "@", otherwise substring
                // throws.
                SessionLifeManager.addToSessionSet(remoteUri.substring(4, remoteUri.indexOf("@")), SessionLifeManager.SessionType.INITIAL, SessionLifeManager.SessionLife.LIFE_60, VoipXml.ErrorCode.ERROR_TIME_OUT_ALERTING);
                // When ringing carries no SDP, 5008 is posted. closeVoip removes it again on a
                // session close.
                if (withSdp == 0) {
                    sendMessage(5008, null);
                }
            }

            @Override
            public void onQueued(int callId, String remoteUri) {
                Log.info(TAG, "VOIP_callVoip.callAdapterListener.onQueued_callId:" + callId + ",remoteUri:" + remoteUri);
            }
        };

        // 发起通话
        int callId = getCallManager().call(displayName, phoneNum,
                type.getCodeValue(), callAdapterListener);

        Log.info(TAG, "VOIP_callVoip_通话callId:" + callId);
    }

    /**
     * Answers the incoming call. The ringtone is stopped and 385875976 is posted right after
     * answer is requested, without waiting for onTalking.
     */
    public void answerVoip() {
        AnswerAdapterListener answerAdapterListenerNew = new AnswerAdapterListener() {

            @Override
            public void onTalking(TalkingNotifyBean talkingNotifyBean) {
                // Follows the same talking setup as callVoip's onTalking, except that the ringtone
                // is stopped in answerVoip instead.
                isAlerting = false;
                isRinging = false;
                getCallManager().closeMute();
                isTalking = true;
                netStateModel = new NetStateModel();
                netStateModel.setLevel(0);
                sendMessage(5010, netStateModel);
                sendMessageDelayed(5011, null, 10 * 1000L);
                VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_CALL_TAKING);
                Log.info(TAG, "VOIP_answerVoip.answerAdapterListener.onTalking_");
                sendMessage(385875977, null);
                startDisplayTime();
                SessionLifeManager.clearSessionsAndStopTimer();
                setNetChangedListener();
            }

            @Override
            public void onClosed(int callId, String reason, int repCode) {
                Log.info(TAG, "VOIP_answerVoip.answerAdapterListener.onClosed_被叫：主叫端已结束通话_callId:" + callId + ",reason:" + reason + ",repCode:" + repCode);
                close(repCode);
            }
        };

        getCallManager().answer(answerAdapterListenerNew);

        RingtonePlayer.getInstance().stop();
        sendMessage(385875976, null);

    }

    /**
     * Replaces netStateModel with a new object and registers a listener for quality reports on the
     * CallManager's notifier.
     */
    public void setNetChangedListener() {
        netStateModel = new NetStateModel();
        NetInfoChangedListener mNetInfoChangedListener = new NetInfoChangedListener() {

            int currentNetLevel = -1;

            @Override
            protected void onStatisticNetInfo(int callId, int localLost,
                                              int localDelay, int localJitter) {
            }

            @Override
            protected void onStatisticChange(int tagType, int quality) {
            }

            @Override
            protected void onNetQualityChange(int callId, int localQuality,
                                              int remoteQuality) {
                // Reports apply only while netStateModel is non-null, which means until closeVoip
                // clears it. The first report to apply also cancels the pending 5011 and clears
                // the shared connecting flag.
                if (currentNetLevel != remoteQuality
                        && null != netStateModel) {
                    if (BaseCallActivity.isNetInfoConnecting) {
                        BaseCallActivity.isNetInfoConnecting = false;
                        removeMessage(5011, null);
                    }
                    // The remote side's quality becomes the level that is posted to the screen.
                    netStateModel.setLevel(remoteQuality);
                    changeNetStateUI(1);
                }
            }
        };
        getCallManager().getCallNotify().setmNetInfoChangedListener(
                mNetInfoChangedListener);
    }

    /**
     * Only tag 1 posts the current model under 5010. Other tags do nothing.
     */
    public void changeNetStateUI(int tagType) {

        switch (tagType) {
            case 1:
                sendMessage(5010, netStateModel);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a SIP response code and the current flags to the status that closeVoip reports. The raw
     * isRinging field is used here, not isRinging(), so ringing counts in either call mode.
     */
    private void close(int repCode) {
        Log.info(TAG, "VOIP_close_isAlerting:" + isAlerting + ",isRinging:" + isRinging + ",isTalking:" + isTalking);
        // A 404 triggers no close here, so flags and the session stay as they are.
        if (404 == repCode) {
            // User not found
        } else if (408 == repCode) {
            // Request Timeout
            if (isAlerting || isRinging) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT);
            } else {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
            }
        } else if (480 == repCode) {

            // Temporarily Unavailable
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
        } else if (486 == repCode) {
            // Busy Here
            if (isAlerting) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
            } else if (isTalking) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_ISTALKING);
            } else if (isRinging) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
            }
        } else if (487 == repCode) {
            // Request Terminated
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
        } else if (500 == repCode) {
            // Server Error
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT);
        } else if (503 == repCode) {
            // Service Unavailable
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE_RETRY);
        } else if (0 == repCode) {
            // Code 0 is a normal end. A talking call is closed, an alerting one refused, and a
            // ringing one is cancelled or refused depending on call mode. With no flag set, it is
            // a timeout.
            if (isTalking) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
            } else if (isAlerting) {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
            } else if (isRinging) {
                if (CallModeManager.isCallOutMode()) {
                    closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL);
                } else if (CallModeManager.isCallInMode()) {
                    closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
                }
            } else {
                closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT);
            }
        } else {
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE);
        }
    }

    /**
     * Returns whole seconds from the timer, or null when no timer exists or it counted zero. A
     * call that ended within its first second therefore reports null.
     */
    private Long getCallPeriodString() {
        Long callPeriod = null;
        if (null != mDisplayTimeThread) {
            callPeriod = mDisplayTimeThread.getCallPeriod();
        }

        if (null != callPeriod && callPeriod == 0) {
            callPeriod = null;
        }

        return callPeriod;
    }

    /**
     * Stops any earlier thread before starting a new one, so only one thread keeps posting elapsed
     * time.
     */
    void startDisplayTime() {
        if (null != mDisplayTimeThread) {
            mDisplayTimeThread.stopSelf();
        }
        mDisplayTimeThread = new DisplayTimeThread();
        mDisplayTimeThread.start();
    }

    void stopDisplayTime() {
        if (null != mDisplayTimeThread) {
            mDisplayTimeThread.stopSelf();
        }
    }

    /**
     * Zeroes the stored count, which getCallPeriodString reads until the thread's next tick
     * recalculates it from its start time.
     */
    public void resetDisplayTime() {
        if (null != mDisplayTimeThread) {
            mDisplayTimeThread.callPeriod = 0;
        }
    }

    /**
     * Hangs up in order of priority: talking, then outgoing ringing, then incoming alerting, then
     * any outgoing attempt. An incoming call with no flag set is left alone.
     */
    public void doHangUpIfNeeded() {
        if (isTalking()) {
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
        } else if (isRinging()) {
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL);
        } else if (isAlerting()) {
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
        } else if (CallModeManager.isCallOutMode()) {
            closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL);
        }
    }

    public boolean isTalking() {
        return isTalking;
    }

    public boolean isRinging() {
        // True only for outgoing calls, because isRinging is set only in callVoip's onRinging.
        return isRinging && CallModeManager.isCallOutMode();
    }

    public boolean isAlerting() {
        return isAlerting;
    }

    /**
     * Each tick works out the elapsed whole seconds from the wall clock and posts them as
     * "%02d:%02d:%02d" text via StringUtil.formatTime. The last count stays readable through
     * getCallPeriod.
     */
    protected class DisplayTimeThread extends Thread {
        private long callPeriod = 0;
        private boolean isRun = true;
        private String mFormatTime = "%02d:%02d:%02d";

        public void stopSelf() {
            this.isRun = false;
        }

        public boolean isRun() {
            return isRun;
        }

        /**
         * Resets the flag and the counter so that a restarted count begins at zero.
         */
        @Override
        public synchronized void start() {
            super.start();
            this.isRun = true;
            callPeriod = 0;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            while (isRun) {
                Message msg = Message.obtain();
                // Integer division drops the fraction, so 2999 ms counts as 2 seconds.
                callPeriod = (System.currentTimeMillis() - startTime) / 1000;
                String time = StringUtil.formatTime(mFormatTime, callPeriod);
                msg.obj = time;
                sendMessage(385875993, msg.obj);
                try {
                    // About one tick per second. stopSelf takes effect at the next loop check, up
                    // to a second later.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public long getCallPeriod() {
            return callPeriod;
        }

    }

}
