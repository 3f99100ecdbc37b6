/*
 * Runs the account's login lifecycle: a credential login through LoginManager, then XMPP
 * registration through the engine bridge, and the reverse on logout. LoginManager replies enter
 * onResult. A successful reply stores the AasResult, copies its URLs into Config, subscribes
 * notifications and sends the register command. Register and deregister notifications from the
 * engine come back through handleNotification, which updates userStatus, reports to the
 * WoYouAppEntry callback, or calls relogin. relogin picks a backoff delay from retryTimes, and
 * scheduleLogin runs a single Timer task that reuses the stored token or falls back to the saved
 * passport and password. A CountDownLatch created by deregister holds registerXmpp until the
 * deregistration notification arrives, and a shared refreshCounter drives token refresh or a
 * forced relogin.
 */
package com.evberia.woyou.framework.service;

import android.content.SharedPreferences;
import android.os.RemoteException;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.PresenceCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.PresenceData;
import com.evberia.woyou.framework.net.xmpp.data.RegisterData;
import com.evberia.woyou.framework.net.xmpp.data.RegisterNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.im.Messenger;
import com.evberia.woyou.logic.login.LoginManager;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.ui.im.NotificationService;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Handle register events here. MPMS interact with Uim events here.
 */
public class RegisterServiceManager {

    private static final String TAG = "RegisterServiceManager";

    /**
     * Lazily created singleton; getInstance creates it on first use.
     */
    private static RegisterServiceManager instance = null;

    /**
     * Captured once in the constructor and used for every subNotify and executeCommand call. A
     * bridge replaced later in the service is not seen here.
     */
    private IEngineBridge mEngineBridge = null;
    // 手机刷新Token保持自动登录
    public static int refreshCounter = 0;
    // 达到此计数时刷新Token
    public static final int refreshCount = 6;
    // 达到此计数时强制重新登录
    public static final int reLoginCount = 11;

    /**
     * Current login state. doLogin reads it to decide whether to start an attempt. getUserStatus
     * reports OFFLINE instead of this initial value until a login result exists.
     */
    private int userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;

    /**
     * Result of the last login; null until onSucceedResult or getAasResult sets it. Whether its
     * token is non-null decides if a scheduled login registers directly or logs in again with
     * credentials. Several failure paths clear the token to force the credential path.
     */
    private AasResult aasLoginResult;

    /**
     * Receives every status message. Most paths call it without a null check, so registerCallback
     * has to run before logins or notifications arrive.
     */
    private WoYouAppEntry mWoDroidEntry;

    /**
     * Credentials from the latest doLogin. Scheduled logins reuse them when no token is stored.
     */
    private String passport;
    private String password;

    /**
     * Set true by a successful register notification and false by any deregister notification.
     * deregister sends the command only while this is true.
     */
    private boolean register;

    /**
     * At most one pending login task; scheduleLogin cancels the previous timer before creating a
     * new one.
     */
    private Timer loginTimer;
    /**
     * Count of consecutive relogin calls, which selects the backoff delay. It is reset by doLogin,
     * by a successful registration, by most failures reported to the UI, and when a scheduled
     * attempt finds no network.
     */
    private int retryTimes;

    // 注销完成前阻塞新的注册
    private CountDownLatch mAccessLatch;

    private RegisterServiceManager() {
        // Needs WoYouService.getInstance() to return a live service on the first getInstance call;
        // otherwise construction throws.
        mEngineBridge = WoYouService.getInstance().getEngineBridge();
    }

    public static RegisterServiceManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two managers.
        if (instance == null) {
            synchronized (RegisterServiceManager.class) {
                if (instance == null) {
                    instance = new RegisterServiceManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(WoYouAppEntry inWoYouAppEntry) {
        // Replaces any earlier callback; only the latest entry receives messages.
        mWoDroidEntry = inWoYouAppEntry;
    }

    public AasResult getAasResult() {
        // Fills the field from the shared AasResult instance when no login has stored one yet.
        // After that, getUserStatus stops forcing OFFLINE.
        if (aasLoginResult == null) {
            aasLoginResult = AasResult.getInstance();
        }
        return aasLoginResult;
    }

    public int getUserStatus() {
        // With no login result, status is forced to OFFLINE. A caller before any login therefore
        // sees OFFLINE, not the LOGIN_FAIL_NET initial value.
        if (aasLoginResult == null) {
            resetUserStatus();
        }
        return userStatus;
    }

    /**
     * 收到Uim抛送的所有register消息后进入此方法，根据不同的status做不同的处理
     * 
     * @param pushContent push信息
     */
    public void handleNotification(int notifyID, String pushContent) {

        RegisterNotification regData = null;
        // A push that fails to parse is logged and dropped, so it changes no state and sends no
        // message.
        try {
            XmlParser parser = new XmlParser();
            regData = parser.parseXmlString(RegisterNotification.class, pushContent);
        } catch (Exception e) {
            Log.error(TAG, "handleNotification parseXml failed, error msg is :" + e.getMessage());
            return;
        }

        // The two IDs match the ones subscribed in registerNotifications; any other ID is only
        // logged.
        switch (notifyID) {
        case 4096:
            handleRegisterNtf(pushContent, regData.getErrorCode());
            break;
        case 4097:
            handleDeRegisterNtf(pushContent, regData.getErrorCode());
            break;
        default:
            Log.error(TAG, "Unknown Register message, id =" + notifyID + ", msgContent= " + pushContent);
            break;
        }

    }
    
    /**
     * handle response of register
     * @param pushContent push信息
     * @param errorCode error code
     */
    private void handleRegisterNtf(String pushContent, int errorCode){
    	// The error code as text is the default message body. On success it is replaced by the
    	// passport, so the callback receives the account instead.
    	String msgContent = Integer.toString(errorCode); // 转成字符串
        int msgType = -1;
        Log.info(TAG, "handleRegisterNtf: pushContent=" + pushContent + ", errorCode=" + errorCode);
        switch (errorCode) {
        case 0:
            // Success marks the session registered and online and resets the backoff. It persists
            // isLogin, so later failure codes take the silent relogin branch instead of reporting
            // to the UI.
            register = true;
            Log.info(TAG, "XMPP 注册成功");
            userStatus = Constants.UserStatus.DEF_USERSTATUS_ONLINE;
            msgContent = passport;
            msgType = Constants.MessageType.DEF_MSGTYPE_ONLINE;
            retryTimes = 0;
            if(WoYouService.getInstance() != null){
            	WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou", 0)
            	.edit().putBoolean("isLogin", true).commit();
            }
            
            // Gives Messenger the user id, account and token from the current login result.
            Messenger.getInstance(WoYouApp.getContext()).setUserInfo(
            		getAasResult().getUserid(),
            		getAasResult().getUserAccount(),
            		getAasResult().getToken());
            
            break;
        case 1101:
            // Clearing the token makes the relogin's scheduled task take the credential path
            // instead of reusing a rejected token. retryTimes is reset, then control falls into
            // the shared failure branch.
            if (aasLoginResult != null) {
                aasLoginResult.setToken(null);
            }
            retryTimes = 0;
            // fall through
        case 1003:
        case 1004:
        case 1010:
        case 1012:
            // isLogin separates an established session from a first login. With isLogin set, the
            // code relogs in and returns without any UI message. Without it, the failure is
            // reported and no retry is made.
            if (WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou", 0)
                    .getBoolean("isLogin", false)) {
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                relogin();
                return;
            } else {
                Log.info(TAG, "handleRegisterNtf pushContent = " + pushContent);
                retryTimes = 0;
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                msgType = Constants.MessageType.DEF_MSGTYPE_XMPP_LOGIN_FAILED;
            }
            break;
        case 1103:
        case 1104:
            // These codes relog in whether or not isLogin is set. The token and retryTimes are
            // kept, so repeated occurrences move up the backoff table in relogin.
            userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
            relogin();
            return;
        case 1011:
            Log.info(TAG, "handleRegisterNtf pushContent(FASTXMPP_ERR_HEARTBEAT_TIMEOUT) = " + pushContent);
            // Reported as a login failure with no retry; the backoff counter is reset for the next
            // manual login.
            retryTimes = 0;
            userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
            msgType = Constants.MessageType.DEF_MSGTYPE_XMPP_LOGIN_FAILED;
            break;
        default:
            Log.info(TAG, "handleRegisterNtf pushContent = " + pushContent);
            // Any unlisted code is treated like a plain login failure.
            retryTimes = 0;
            userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
            msgType = Constants.MessageType.DEF_MSGTYPE_XMPP_LOGIN_FAILED;
            break;
        }
        
        try {
        	Log.info(TAG, "mWoDroidEntry.notifyMessage("+msgType+", "+msgContent+")");
            // Only branches that did not return reach here, and each of them has set msgType.
            mWoDroidEntry.notifyMessage(msgType, msgContent);
        } catch (Exception e) {
        	if(errorCode == 0 && WoYouService.getInstance() != null){
        		// 注册成功，清除退出标记
        		WoYouService.getInstance().
        			getSharedPreferences("com.lorremex.woyou", 0).
        			edit().putBoolean("isQuit",false).commit();
        		// 更新presence为可用状态
        		PresenceData.PublishCmdData pd = new PresenceData.PublishCmdData();
                PresenceCommonClass.DeviceData device = new PresenceCommonClass.DeviceData();
                device.setType(PresenceCommonClass.DeviceData.Type.ANDROID.getValue());
                device.setAudio("no");
                device.setVideo("no");
                pd.setShow(PresenceCommonClass.Show.ONLINE);
                pd.setStatus("");
                pd.setPriority("0");
                if(aasLoginResult != null){
                	pd.setFrom(UriUtil.buildSmXmppJid(aasLoginResult.getUserAccount()));
                }
                pd.setDevice(device);
                String cmdData = pd.makeCmdData();
                mEngineBridge.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 201, cmdData);
        	}
        	
            Log.error(TAG, "DroidEntry NotifyMessage failed:" + e.getMessage());
        }
    }
    
    private void handleDeRegisterNtf(String pushContent, int errorCode){
    	// Every deregister code clears the registered flag and first releases a pending latch, so
    	// a registerXmpp waiting in another thread proceeds whatever the code is.
    	register = false;
    	Log.info(TAG, "handleDeRegisterNtf: pushContent=" + pushContent + ", errorCode=" + errorCode);
    	int msgType = -1;
        String msgContent = Integer.toString(errorCode); // 转成字符串
        CountDownLatch pendingLatch = mAccessLatch;
        if (pendingLatch != null) {
            pendingLatch.countDown();
        }
        switch (errorCode) {
        case 0:
        case 1104:
            // Counting down again has no effect once the latch is at zero. These codes end without
            // a status change or UI message.
            CountDownLatch latch = mAccessLatch;
            if (latch != null) {
                latch.countDown();
            }
            return;
        case 1003:
        case 1004:
        case 1010:
        case 1012:
        case 1103:
            // For an established session, messages, conversation last messages and group messages
            // are marked failed, and the UI is told to refresh before the relogin. Only
            // RemoteException is caught around these steps.
            if (WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou", 0)
                    .getBoolean("isLogin", false)) {
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                try {
                    MessageDbAdapter.getInstance(WoYouApp.getContext()).changeAllMsgStatusToFail();
                    ConversationDbAdapter.getInstance(WoYouApp.getContext()).changLastMsgStatusToFailInConversation();
                    GroupMessageDbAdapter.getInstance(WoYouApp.getContext()).changeAllMsgStatusToFail();
                    mWoDroidEntry.notifyMessage(Constants.MessageType.REFRESH_MESSAGE_STATUS, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                relogin();
                return;
            } else {
                Log.info(TAG, "handleRegisterNtf pushContent = " + pushContent);
                // Before any successful login, the code is reported as an error with no retry.
                retryTimes = 0;
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                msgType = Constants.MessageType.DEF_MSGTYPE_ERROR;
            }
            break;
        case 1011:
            Log.info(TAG, "handleRegisterNtf(FASTXMPP_ERR_HEARTBEAT_TIMEOUT) pushContent = " + pushContent);
            retryTimes = 0;
            userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
            msgType = Constants.MessageType.DEF_MSGTYPE_ERROR;
            break;
        case 1102:
            // KICKOFF stops the refresh-token timer, so no counter-driven refresh or relogin
            // follows. doLogin still accepts KICKOFF, so the user can log in again.
            msgType = Constants.MessageType.DEF_MSGTYPE_ERROR;
            userStatus = Constants.UserStatus.DEF_USERSTATUS_KICKOFF;
            stopRefreshToken();
            break;
        case 1101:
            // Ignored here; the register path already handles this code by clearing the token.
            return;
        default:
            msgType = Constants.MessageType.DEF_MSGTYPE_ERROR;
            userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
            break;
        }

        Log.info(TAG, "Logout msgType = " + msgType + ", msgContent = " + msgContent);
        
        try {
            // The message carries the error code as text.
            mWoDroidEntry.notifyMessage(msgType, msgContent);
        } catch (Exception e) {
            Log.error(TAG, "DroidEntry NotifyMessage failed:" + e.getCause());
            if (1102 == errorCode) {
                if (WoYouService.getInstance() != null) {
                    NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_MSG);
                    WoYouService woyouService = WoYouService.getInstance();

                    SharedPreferences preferences = woyouService.getSharedPreferences(
                            "com.lorremex.woyou", 0);

                    AccountModel userInfo = AccountDbAdapter.getInstance(woyouService).queryByLoginAccount(
                            preferences.getString("passport", null));

                    if (userInfo != null) {
                        userInfo.setPassword(null);
                        AccountDbAdapter.getInstance(woyouService).updateByUserId(
                                userInfo.getUserId(), userInfo);
                    }

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isLogin", false);
                    editor.putBoolean("isQuit", false);
                    editor.commit();
                }
            }
        }
    }

    public void onResult(int action, Response response) {

        // A missing response or response code is ignored without touching userStatus.
        if (response == null || response.getResponseCode() == null) {
            return;
        }

        switch (action) {
        case Constants.LOGIN:
            // Only LOGIN replies change userStatus here. TOKEN_REFRESH and LOGOUT are handled
            // separately below.
            switch (response.getResponseCode()) {
            case Succeed:
                onSucceedResult(action, response.getObj());
                break;
            case Timeout:
            case NetworkError:
            case AuthError:
            case ParamError:
                // For these transport and parameter failures, an established session retries and a
                // first login reports the response code's name. Either way the status becomes
                // LOGIN_FAIL_NET.
                if (WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou", 0)
                        .getBoolean("isLogin", false)) {
                    Log.debug(TAG, "登录失败,尝试重新登录 code :" + response.getResponseCode());
                    relogin();
                } else {
                    try {
                        Log.debug(TAG, "登录失败");
                        mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_FAIL, response
                                .getResponseCode().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                break;
            case Failed:
                // A Failed reply retries only when the session was established and ErrorCodeUtil
                // classes the response data as a retryable HTTP code. Otherwise the data goes to
                // the UI as the failure body.
                if (WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou", 0).getBoolean(
                        "isLogin", false)
                        && ErrorCodeUtil.isRetryHttpCode(response.getData())) {

                    Log.debug(TAG, "登录失败,尝试重新登录 code :" + response.getResponseCode());
                    relogin();
                } else {
                    try {
                        Log.debug(TAG, "登录失败 code :" + response.getResponseCode());
                        mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_FAIL, response.getData());
                    } catch (Exception e) {
                        Log.debug(TAG, "mWoDroidEntry.notifyMessage crashed");
                        e.printStackTrace();
                    }
                }
                userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET;
                break;
            default:
                break;
            }

            break;
        case Constants.TOKEN_REFRESH:
            // 如果为数字，则服务器异常，令牌为非法格式
            if (response.getResponseCode() == Response.ResponseCode.Succeed) {
                // A numeric body is an error code, not a token. Only this one value clears the
                // token and forces a relogin. Other numeric values are ignored and refreshCounter
                // keeps climbing toward reLoginCount. A non-numeric body becomes the new token and
                // resets the counter, so with refreshCount 6 the next refresh comes six calls
                // later.
                String token = (String) response.getObj();
                if (StringUtil.isNumeric(token)) {
                    if ("200044006".equals(token)) {
                        Log.debug(TAG, "startRefreshToeken: reLogin refreshToekn 执行重新登录");
                        if (aasLoginResult != null) {
                            aasLoginResult.setToken(null);
                        }
                        relogin();
                    }
                } else {
                    refreshToken(token);
                    refreshCounter = 0;
                }
            }
            break;
        case Constants.LOGOUT:
            try {
                // On success the body is forwarded; otherwise the response code's text is
                // forwarded.
                if (response.getResponseCode() == Response.ResponseCode.Succeed) {
                    mWoDroidEntry.notifyMessage(Constants.LOGOUT, (String) response.getObj());
                } else {
                    mWoDroidEntry.notifyMessage(Constants.LOGOUT, response.getResponseCode().toString());
                }
            } catch (Exception e) {
                Log.debug(TAG, "");
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    private void onSucceedResult(int action, Object data) {
        switch (action) {
        // Stores the reply as the current login result before checking it, so a failed result
        // still replaces the previous one.
        case Constants.LOGIN:
            Log.info(TAG, "Constants.LOGIN");
            aasLoginResult = (AasResult) data;
            // A failed login retries only for an established session with a retryable login code,
            // and the status is left unchanged. Otherwise the login code goes to the UI and the
            // status becomes LOGIN_FAIL_USER.
            if (!aasLoginResult.isSucceed()) {
                if (WoYouService.getInstance().getSharedPreferences("com.lorremex.woyou",
                        0).getBoolean("isLogin", false)
                        && ErrorCodeUtil.isRetryCode(aasLoginResult.getLoginCode())) {
                    Log.debug(TAG, "登录失败，尝试重新登录");
                    relogin();
                } else {
                    try {
                        Log.debug(TAG, "登录失败");
                        mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_FAIL, aasLoginResult.getLoginCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    userStatus = Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_USER;
                }
                break;
            }
            String retString;

            // Config is filled before the CONFIG message goes out.
            initConfigParams(aasLoginResult);

            if (aasLoginResult.isSucceed()) {
                Log.debug(TAG, "AAS登录成功");

                try {
                    mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_CONFIG, null);
                } catch (Exception e) {
                    Log.debug(TAG, "mWoDroidEntry.notifyMessage crashed");
                    e.printStackTrace();
                }

                NotificationService.getInstance().initNotification();
                String token = aasLoginResult.getToken();
                // registerXmpp may block until a pending deregistration completes. The
                // refresh-token timer starts only after the register command has been sent.
                String jid = UriUtil.buildXmppJid(aasLoginResult.getUserAccount());
                retString = registerXmpp(token, jid);
                Log.info(TAG, "retString:" + retString);
                AlarmHeartbeatManager.getInstance().startTimer(AlarmHeartbeatManager.TYPE.REFRESH_TOKEN);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 初始化AAS配置的URL参数
     * 
     * @param aasResult
     */
    private void initConfigParams(AasResult aasResult) {
        // Copies the user id and four service URLs from the login result into the Config
        // singleton.
        Config config = Config.getInstance();
        config.setUserid(aasResult.getUserid());
        config.setCabSrvUrl(aasResult.getCabgroupurl());
        config.setCabHttpsUrl(aasResult.getCabhttpsurl());
        config.setMailServiceUrl(aasResult.getEmailurl());
        config.setOseSrvUrl(aasResult.getRifurl());
    }

    /**
     * Registers the notifications again for the current login, if there is one.
     */
    public void registerNewEntry() {
        // Does nothing without a callback and bridge, or without a login result that has both a
        // user id and an account.
        if (mWoDroidEntry == null || mEngineBridge == null) {
            return;
        }

        if (aasLoginResult == null || StringUtil.isNullOrEmpty(aasLoginResult.getUserid())
                || StringUtil.isNullOrEmpty(aasLoginResult.getUserAccount())) {
            return;
        }

        registerNotifications();
    }

    public void getNewToken() {
        // Runs the refresh request synchronously on the calling thread and feeds the reply to
        // onResult. It requires a non-null login result; startRefreshToeken only calls it when one
        // exists.
        HashMap<String, Object> sendData = new HashMap<String, Object>();
        sendData.put("userid", aasLoginResult.getUserid());
        sendData.put("token", aasLoginResult.getToken());
        onResult(Constants.TOKEN_REFRESH, new LoginManager().send(Constants.TOKEN_REFRESH, sendData));
    }

    /**
     * 注册相关的通知
     */
    private void registerNotifications() {

        Log.debug(TAG, "registerNotifications: mWoDroidEntry = " + mWoDroidEntry);
        Log.debug(TAG, "registerNotifications: mEngineBridge = " + mEngineBridge);

        String userID = aasLoginResult.getUserid();
        String userAccount = aasLoginResult.getUserAccount();
        // These two IDs are the ones handleNotification dispatches on.
        mEngineBridge.subNotify("{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}", 4096);
        mEngineBridge.subNotify("{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}", 4097);

        // Each manager gets the same user id, callback and bridge. Only the group manager also
        // receives the account.
        PresenceServiceManager.getInstance().registerNotification(
                WoYouService.getInstance().getApplicationContext(), userID, mWoDroidEntry, mEngineBridge);
        GroupServiceManager.getInstance().registerNotification(
                WoYouService.getInstance().getApplicationContext(), userID, userAccount, mWoDroidEntry,
                mEngineBridge);
        BroadcastServiceManager.getInstance().registerNotification(
                WoYouService.getInstance().getApplicationContext(), userID, mWoDroidEntry, mEngineBridge);
        EmailServiceManager.getInstance().registerNotification(
                WoYouService.getInstance().getApplicationContext(), userID, mEngineBridge);

        mEngineBridge.subNotify("{A0059384-7620-49df-BBE0-62BE1D63C0BC}", 4097);
        mEngineBridge.subNotify("{A0059384-7620-49df-BBE0-62BE1D63C0BC}", 4096);

    }

    private String registerXmpp(String token, String jid) {
        // Subscriptions are made before the register command is sent, so the register notification
        // has a subscriber when it arrives.
        registerNotifications();

        RegisterData.RegisterCmdData rd = new RegisterData.RegisterCmdData();
        rd.setClientType(RegisterData.RegisterCmdData.ClientType.MOBILE);
        rd.setJid(jid);
        rd.setMaxHeartbeatCount("3");
        // The address is prefixed so resolveHttpUrl can split it into host (index 0) and port
        // (index 1), which go into the command.
        String xmppUrl = "http://" + aasLoginResult.getXmppaddr();
        String[] strs = UriUtil.resolveHttpUrl(xmppUrl);
        Log.info(TAG, "registerXmpp: xmpp ip :" + strs[0]);
        Log.info(TAG, "registerXmpp: xmpp port:" + strs[1]);
        rd.setServerIp(strs[0]);
        rd.setServerPort((strs[1]));
        rd.setAuthToken(token);
        rd.setUseTls(false);
        rd.setUseZlib(false);
        String cmdData = rd.makeCmdData();

        // A latch left by deregister blocks this thread until the deregister notification, or a
        // deregister call made while unregistered, counts it down. It is then cleared, so later
        // registrations do not wait.
        CountDownLatch latch = mAccessLatch;
        Log.info(TAG,"before sync");
        if (latch != null) {
            try {
                latch.await();
                mAccessLatch = null;
            } catch (InterruptedException e) {
                // After an interrupt the latch stays set and the register command is still sent.
                Log.error(TAG, "latch interrupted", e);
            }
        }
        Log.info(TAG,"after sync");

        // The engine's raw reply is returned to callers, which only log it.
        String retString = mEngineBridge.executeCommand("{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}", 101,
                cmdData);

        return retString;
    }

    public void resetUserStatus() {
        // Used by getUserStatus when no login result exists.
        userStatus = Constants.UserStatus.DEF_USERSTATUS_OFFLINE;
    }

    public boolean doLogin(String inStrPassport, String inStrPassword, String inStrVerifyCode, long delay) {
        boolean ret = true;

        // Credentials are stored even when no login is started, for example while ONLINE.
        passport = inStrPassport;
        password = inStrPassword;

        retryTimes = 0;
        switch (userStatus) {
        case Constants.UserStatus.DEF_USERSTATUS_OFFLINE:
        case Constants.UserStatus.DEF_USERSTATUS_INLOGIN:
        case Constants.UserStatus.DEF_USERSTATUS_KICKOFF:
        case Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_USER:
        case Constants.UserStatus.DEF_USERSTATUS_LOGIN_FAIL_NET:
            userStatus = Constants.UserStatus.DEF_USERSTATUS_INLOGIN;
            // An immediate login clears the token, so the task logs in with the new credentials. A
            // delayed login keeps the token and re-registers with it.
            if (0 == delay && aasLoginResult != null) {
                aasLoginResult.setToken(null);
            }
            scheduleLogin(delay, inStrVerifyCode);
            break;
        case Constants.UserStatus.DEF_USERSTATUS_ONLINE:
            try {
                
                // Already online: only repeats the online message; no new login is started.
                mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_ONLINE, null);
                
            } catch (Exception e) {

                Log.error(TAG, "mWoDroidEntry.notifyMessage failed: " + e.getCause());
            }
            break;
        default:
            // Any status not listed above makes doLogin return false.
            ret = false;
            break;
        }
        return ret;
    }

    /**
     * xmpp登出操作
     * 
     */
    public int doXmppLogout() {

        Log.info(TAG, "xmpp logout !!!");
        // Cancels a pending login and stops token refresh first, so no scheduled attempt
        // re-registers after logout starts.
        if(loginTimer != null){
        	loginTimer.cancel();
        }
        stopRefreshToken();
        int curUserStatus = userStatus;
        userStatus = Constants.UserStatus.DEF_USERSTATUS_OFFLINE;
        int iReturnCode = -1;
        if (aasLoginResult != null) {

            // If the previous status was offline, logging in or kicked off, presence and
            // deregistration are skipped and only the server logout is sent. The method returns 0.
            if (curUserStatus == Constants.UserStatus.DEF_USERSTATUS_OFFLINE || curUserStatus == Constants.UserStatus.DEF_USERSTATUS_INLOGIN || curUserStatus == Constants.UserStatus.DEF_USERSTATUS_KICKOFF) {
                doAAsLogout();
                return 0;
            }

            // 发送Presence publish Unavailable命令
            publishUnavailable();

            String executeResult = deregister();

            Log.info(TAG, "execute Result:" + executeResult);
            // The deregister reply is parsed into the return code. When no command was sent, the
            // reply is null.
            iReturnCode = StringUtil.getCmdExecuteResult(BaseRetData.Register.class, executeResult);

            doAAsLogout();
        } else {
            try {

                // With no login result there is nothing to deregister; the UI gets a LOGOUT
                // message with "0" and the method returns -1.
                mWoDroidEntry.notifyMessage(Constants.LOGOUT, "0");

            } catch (Exception e) {

                Log.error(TAG, "doXmppLogout mWoDroidEntry.notifyMessage failed:" + e.getCause());
            }
        }
        return iReturnCode;
    }

    public String deregister() {
        String retString = null;
        // Status goes OFFLINE whether or not a deregister command is sent.
        userStatus = Constants.UserStatus.DEF_USERSTATUS_OFFLINE;
        if (register) {
            RegisterData.DeregisterCmdData dcd = new RegisterData.DeregisterCmdData();
            dcd.setJid(UriUtil.buildXmppJid(aasLoginResult.getUserAccount()));
            String cmdData = dcd.makeCmdData();
            Log.info(TAG, "Logout cmdData:" + cmdData);
            // The latch exists before the command runs, so the deregister notification has
            // something to release. The next registerXmpp then waits for that notification.
            if (mAccessLatch == null) {
                mAccessLatch = new CountDownLatch(1);
            }
            retString = mEngineBridge.executeCommand("{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}", 102,
                    cmdData);

        } else {
            // Nothing to deregister, so any waiting registration is released at once.
            CountDownLatch latch = mAccessLatch;
            if (latch != null) {
                latch.countDown();
            }

        }
        return retString;
    }

    private void publishUnavailable() {
        // 发送publish下线命令给mpms
        PresenceData.UnavailableCmdData ucd = new PresenceData.UnavailableCmdData();
        // Failures of the command are only logged, so logout continues after them.
        ucd.setFrom(UriUtil.buildXmppJid(aasLoginResult.getUserAccount()));
        String cmdData = ucd.makeCmdData();
        String strRet = null;
        try {
            strRet = mEngineBridge.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 202, cmdData);
        } catch (Exception e) {
            Log.error(TAG, "publishUnavailable ExecuteCommand failed, msg is:" + e.getMessage());
        }

        Log.info(TAG, "publishUnavailable result String：" + strRet);
    }
    
	private void doAAsLogout(){
		// The request values are read on the calling thread. The background thread sends them and
		// passes the reply to onResult as LOGOUT, which forwards it to the UI.
		final HashMap<String, Object> mSendData = new HashMap<String, Object>();
		mSendData.put("username", aasLoginResult.getUserAccount());
		mSendData.put("userid", aasLoginResult.getUserid());
		mSendData.put("token", aasLoginResult.getToken());
		mSendData.put("loginid", aasLoginResult.getLoginid());
		new Thread(){
			public void run(){
				onResult(Constants.LOGOUT, new LoginManager().send(Constants.LOGOUT, mSendData));
			}
		}.start();
		
	}
    
    public void startRefreshToeken() {
    	
    	// Each call adds one. The sixth to tenth calls request a new token; a successful refresh
    	// resets the counter to 0. The eleventh call, or any call with no stored token, clears the
    	// token and forces a credential relogin.
    	refreshCounter++;
    	Log.debug(TAG, "refreshCounter is :"+refreshCounter);
    	if (refreshCounter >= reLoginCount || aasLoginResult == null
                || StringUtil.isNullOrEmpty(aasLoginResult.getToken())) { // 达到重新登录的临界值，请求登录
            
    		Log.debug(TAG, "startRefreshToeken: reLogin refreshToekn 执行重新登录");
            if (aasLoginResult != null) {
                aasLoginResult.setToken(null);
            }
            relogin();
        } else if (aasLoginResult != null && (refreshCounter >= refreshCount)) { // 达到刷新的临界值
            // Refresh token.
            Log.debug(TAG, "startRefreshToeken");
            getNewToken();
        }
    	
    }
    
    private void stopRefreshToken() {
    	
    	Log.debug(TAG, "stopRefreshToken");
    	// Resetting the counter here means a later login starts a full refresh cycle from zero.
    	refreshCounter = 0;
    	AlarmHeartbeatManager.getInstance().stopTimer(AlarmHeartbeatManager.TYPE.REFRESH_TOKEN);
    	
    }
    
    private void refreshToken(String newToke) {
    	
    	Log.info(TAG, "refreshToken----aasLoginResult="+aasLoginResult);
    	// The stored token is replaced and then sent to the callback as a CONFIG message.
    	if (aasLoginResult != null) {
            aasLoginResult.setToken(newToke);
        }
    	
        try {
        	mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_CONFIG, newToke);
        	
        } catch (Exception e) {
            Log.error(TAG, "notifyMessage failed: " + e.getCause());
        }
    	
    }

    public void relogin() {
        Log.info(TAG, "XMPP_Login relogin");

        long delay = 0;

        // Backoff by attempt: the first three run at once, then 5 s, 15 s, 30 s, 60 s and 2 min,
        // and from the ninth on 5 min. For example, the fourth consecutive call waits 5000 ms. A
        // counter at zero or below, which the increment does not normally give, falls to no delay.
        retryTimes++;
        switch (retryTimes) {
        case 1:
        case 2:
        case 3:
            delay = 0;
            break;
        case 4:
            delay = 5 * 1000;
            break;
        case 5:
            delay = 15 * 1000;
            break;
        case 6:
            delay = 30 * 1000;
            break;
        case 7:
            delay = 60 * 1000;
            break;
        case 8:
            delay = 2 * 60 * 1000;
            break;
        default:
            if (retryTimes > 8) {
                delay = 5 * 60 * 1000;
            } else {
                delay = 0;

            }
            break;
        }
        Log.info(TAG, "relogin: retryTimes=" + retryTimes + ", delay = " + delay);
        // The UI is told the login is paused only when the attempt is actually delayed.
        if (delay > 0) {
            try {
                mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_INLOGIN_BREAK, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        scheduleLogin(delay, null);
    }

    private synchronized void scheduleLogin(long freq, final String verifycode) {

        // Synchronized so concurrent callers cannot both keep a timer. The previous task is
        // cancelled before the new one is scheduled.
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;

        }

        loginTimer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                // The task runs on the Timer thread after the delay. Without a network it resets
                // the backoff and schedules nothing further.
                if(ConnectionChangedReceiver.isNet()){
                    try {
                        mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_INLOGIN, null);
                    } catch (Exception e) {
                        Log.error(TAG, "notifyMessage DEF_MSGTYPE_INLOGIN error", e);
                    }
                	
                	// With a stored token the credential login is skipped and the session
                	// re-registers directly. registerXmpp may block this timer thread on a pending
                	// deregistration.
                	if (aasLoginResult != null && aasLoginResult.getToken() != null) {
                        // 如果已经请求过aas登录，则aasLoginResult有值
                        String token = aasLoginResult.getToken();
                        String jid = UriUtil.buildXmppJid(aasLoginResult.getUserAccount());
                        Log.info(TAG, "XMPP_开始登录 scheduleLogin" + " jid:" + jid);
                        
                        String retString = registerXmpp(token, jid);
                        Log.info(TAG, "XMPP_登录成功_retString:" + retString);
                        
                	}else if (passport != null && password != null) {
                        // No token: a full login runs synchronously on the timer thread, and its
                        // reply goes through onResult, which may call relogin again.
                        HashMap<String, Object> mSendData = new HashMap<String, Object>();
                        mSendData.put("username", passport);
                        mSendData.put("password", password);
                        mSendData.put("verifycode", verifycode);
                        
                        Log.start("Login_ASS-XMPP_RegisterServiceManager", "XMPP_ 准备登录ASS—XMPP");
                        onResult(Constants.LOGIN, new LoginManager().send(Constants.LOGIN, mSendData));
                        Log.end("Login_ASS-XMPP_RegisterServiceManager", "XMPP_登录ASS—XMPP结束");
                        
                    } else { 
                        // else post to UI.
                        try {
                            // Neither a token nor saved credentials, so the attempt is reported as
                            // failed.
                            mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_MSGTYPE_FAIL, null);
                        } catch (Exception e) {
                            Log.error(TAG, "notifyMessage DEF_MSGTYPE_FAIL error", e);
                        }
                    }
                	
                } else {
                	retryTimes = 0;
                }

            }

        };
        // The delay is in milliseconds; 0 runs the task as soon as the timer thread starts.
        loginTimer.schedule(timerTask, freq);
    }

}
