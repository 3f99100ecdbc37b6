package com.huawei.basic.android.im.component.voip;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.media.RingtonePlayer;
import com.huawei.fast.voip.FastVoIPConfig;
import com.huawei.fast.voip.FastVoIPConstant;
import com.huawei.fast.voip.FastVoIPImpl;
import com.huawei.fast.voip.FastVoIPNotify;
import com.huawei.fast.voip.bean.AlertingNotifyBean;
import com.huawei.fast.voip.bean.RegBean;
import com.huawei.fast.voip.bean.TalkingNotifyBean;

import java.lang.ref.WeakReference;

/**
 * Process-wide entry to the FAST VoIP stack: SIP registration, one call at a time, mute and
 * speaker. The stack's notifications arrive in CallNotify, which hands each one to exactly one
 * listener: the listener of the call this side placed or answered, otherwise the
 * CallBackEventListener.
 */
public class CallManager {

	private static final String TAG = "CallManager";

	/**
	 * SIP response sent when an incoming call is ended before it was answered (Busy Here).
	 */
	private static final int CODE_REFUSE = 486;

	/**
	 * Created lazily under the class lock; one instance serves the whole process.
	 */
	private static CallManager instance;

	private FastVoIPImpl mFastVoIP;

	private final CallNotify mCallNotify = new CallNotify();

	private Context mContext;

	/**
	 * The screen in front, whose volume keys follow the call while one is talking.
	 */
	private WeakReference<Activity> mActivity;

	private boolean isInit = false;

	/**
	 * Volatile because isLogin() may be read on any thread while notifications change it.
	 */
	private volatile boolean isLogin = false;

	private int mRegId = -1;

	private String mUserUri;

	private boolean isMute = false;

	private ICallLoginListener mLoginListener;

	private CallBackEventListener mCallBackEventListener;

	private CallAdapterListener mCallAdapterListener;

	private AnswerAdapterListener mAnswerAdapterListener;

	private CallSession mCurrentCallSession;

	private CallManager() {
	}

	public static synchronized CallManager getInstance() {
		if (instance == null) {
			instance = new CallManager();
		}
		return instance;
	}

	/**
	 * <pre>
	 * 初始化FAST协议栈
	 * </pre>
	 * @param ringFilePath 排队时由协议栈播放的铃音文件
	 */
	public void init(String ringFilePath) {
		Log.debug(TAG, "init | ringFilePath:" + ringFilePath);
		mContext = WoYouApp.getContext();
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String workDir = mContext.getFilesDir().getAbsolutePath() + "/fastvoip";
		config.setWorkDir(workDir);
		config.setFastVoIPLogDir(workDir + "/log");
		config.setSipQueuedtone(ringFilePath);
		mFastVoIP = FastVoIPImpl.getInstance();
		// login() refuses to run unless the stack's init reported success.
		isInit = mFastVoIP.init(mContext, mCallNotify, Log.getLogSwitch());
		mFastVoIP.initFastSdk();
	}

	/**
	 * <pre>
	 * 记录当前界面
	 * </pre>
	 * @param activity 当前界面
	 */
	public void initActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		// A screen shown during a talking call takes over the call volume, as onTalking does for
		// the screen in front.
		if (isTalking()) {
			activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		}
	}

	/**
	 * <pre>
	 * 反初始化FAST协议栈
	 * </pre>
	 */
	public void unInit() {
		if (mFastVoIP != null) {
			mFastVoIP.unInit();
		}
		isInit = false;
		isLogin = false;
		// Cleared under the lock because the notification callbacks read the session inside it.
		synchronized (this) {
			mCurrentCallSession = null;
		}
	}

	/**
	 * <pre>
	 * SIP注册
	 * </pre>
	 * @param domain SIP域，为空时使用host
	 * @param username 用户名
	 * @param password 密码
	 * @param host SIP服务器域名
	 * @param address 代理服务器地址
	 * @param port 代理服务器端口
	 * @param listener 注册结果监听
	 * @return 注册ID，-1表示未能发起注册
	 */
	public int login(String domain, String username, String password, String host, String address, int port,
			ICallLoginListener listener) {
		if (!isInit) {
			Log.error(TAG, "login | not init");
			return -1;
		}
		// With an empty domain, username 1001 gives the URI "sip:1001@" followed by host.
		String sipDomain = StringUtil.isNullOrEmpty(domain) ? host : domain;
		mUserUri = "sip:" + username + "@" + sipDomain;
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		config.setUserUri(mUserUri);
		config.setAor(mUserUri);
		config.setImpi(username + "@" + sipDomain);
		config.setPassword(password);
		config.setRegistrar("sip:" + sipDomain);
		config.setProxyDomain(sipDomain);
		config.setProxyIp(address);
		config.setProxyPort(port);
		mLoginListener = listener;
		// Kept so notifications for an earlier registration id can be recognised and ignored.
		mRegId = mFastVoIP.login();
		Log.info(TAG, "login | " + mUserUri + " via " + address + ":" + port + ", regId:" + mRegId);
		return mRegId;
	}

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * <pre>
	 * 注销SIP注册
	 * </pre>
	 * @param reason 注销原因，仅记录日志
	 * @return 注销命令是否被协议栈接受
	 */
	public boolean logout(String reason) {
		Log.info(TAG, "logout | regId:" + mRegId + ", reason:" + reason);
		if (!isLogin) {
			return false;
		}
		// A call placed after this must register again, so the flag drops as soon as the
		// unregister is sent rather than when the stack confirms it.
		isLogin = false;
		return mFastVoIP.logout(mRegId) == 0;
	}

	/**
	 * <pre>
	 * 发起呼叫
	 * </pre>
	 * @param displayName 显示名，仅记录日志
	 * @param number 被叫号码
	 * @param callType 呼叫类型，见FastVoIPConstant.VoIPType
	 * @param listener 本次呼叫的事件监听
	 * @return 呼叫ID，-1表示失败
	 */
	public int call(String displayName, String number, String callType, CallAdapterListener listener) {
		Log.info(TAG, "call | " + displayName + " <" + number + "> type:" + callType);
		synchronized (this) {
			// One call at a time: refused while any call, incoming or outgoing, is in progress.
			if (mCurrentCallSession != null) {
				Log.error(TAG, "call | busy with call " + mCurrentCallSession.getCallId());
				return -1;
			}
			// Set before the command goes out: the stack may report ringing before it returns.
			mCallAdapterListener = listener;
			// Cleared so onTalking and onClosed for this call reach the caller's listener.
			mAnswerAdapterListener = null;
		}
		int callId = mFastVoIP.sendNewCallCommand(number, callType);
		synchronized (this) {
			if (callId == -1) {
				mCallAdapterListener = null;
			} else if (mCallAdapterListener == listener) {
				mCurrentCallSession = new CallSession(callId, number, true);
				// The config's session id follows the current call for later stack commands.
				FastVoIPConfig.getInstance().setSessionId(callId);
			}
		}
		return callId;
	}

	/**
	 * <pre>
	 * 接听当前来电
	 * </pre>
	 * @param listener 本次通话的事件监听
	 * @return 协议栈返回值，0表示成功
	 */
	public int answer(AnswerAdapterListener listener) {
		CallSession session;
		synchronized (this) {
			session = mCurrentCallSession;
			// Only an incoming call can be answered; with no call or an outgoing one, no command
			// is sent.
			if (session == null || session.isOutgoing()) {
				Log.error(TAG, "answer | no incoming call");
				return -1;
			}
			mAnswerAdapterListener = listener;
		}
		// Always answered as audio, whatever type was offered.
		return mFastVoIP.sendAnswerCallCommand(session.getCallId(), FastVoIPConstant.VoIPType.AUDIO.getCodeValue());
	}

	/**
	 * <pre>
	 * 挂断：未接听的来电以486拒绝，其余以0结束
	 * </pre>
	 * @param callId 呼叫ID
	 * @param listener 挂断完成后通知，可为空
	 * @return 协议栈是否接受挂断
	 */
	public boolean close(int callId, BaseAdapterListener listener) {
		int code = 0;
		synchronized (this) {
			CallSession session = mCurrentCallSession;
			// Only an unanswered incoming call with this id gets 486; everything else closes with
			// 0.
			if (session != null && session.getCallId() == callId && !session.isOutgoing() && !session.isTalking()) {
				code = CODE_REFUSE;
			}
			// Ended before the command goes out, so the stack's later onClosed finds no call and
			// is dropped. The listener here is the only one told.
			endSession(callId);
		}
		int ret = mFastVoIP.sendCloseCallCommand(callId, code);
		Log.info(TAG, "close | callId:" + callId + ", code:" + code + ", ret:" + ret);
		if (listener != null) {
			// Told even when the stack rejects the close; the reason is always null.
			listener.onClosed(callId, null, code);
		}
		return ret == 0;
	}

	public synchronized CallSession getCurrentCallSession() {
		return mCurrentCallSession;
	}

	public void setCallBackEventListener(CallBackEventListener listener) {
		mCallBackEventListener = listener;
	}

	public CallNotify getCallNotify() {
		return mCallNotify;
	}

	public RingtonePlayer getRingtonePlayer() {
		return RingtonePlayer.getInstance();
	}

	public boolean isMute() {
		return isMute;
	}

	/**
	 * <pre>
	 * 静音：关闭话筒输入
	 * </pre>
	 */
	public void openMute() {
		// The flag changes only when the stack accepts the command.
		if (sendMute(true) == 0) {
			isMute = true;
		}
	}

	public void closeMute() {
		if (sendMute(false) == 0) {
			isMute = false;
		}
	}

	private int sendMute(boolean mute) {
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		config.setOption_dvi(mute);
		CallSession session = getCurrentCallSession();
		if (session != null) {
			// With no current call, the session id set last is used.
			config.setSessionId(session.getCallId());
		}
		return mFastVoIP.sendSetAudioCapsMuteCommand();
	}

	public boolean isOpenSpeaker() {
		return getAudioManager().isSpeakerphoneOn();
	}

	public void openSpeaker() {
		getAudioManager().setSpeakerphoneOn(true);
	}

	public void closeSpeaker() {
		getAudioManager().setSpeakerphoneOn(false);
	}

	private AudioManager getAudioManager() {
		// Falls back to the application context so speaker calls work before init().
		Context context = mContext != null ? mContext : WoYouApp.getContext();
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private synchronized boolean isTalking() {
		return mCurrentCallSession != null && mCurrentCallSession.isTalking();
	}

	/**
	 * Forgets the call and its listeners and gives the audio back to normal use. Caller holds
	 * the lock.
	 */
	private void endSession(int callId) {
		// A close for a different call leaves the current one alone. With no session, listeners
		// are still cleared, which covers an outgoing call whose id never arrived.
		if (mCurrentCallSession != null && mCurrentCallSession.getCallId() != callId) {
			return;
		}
		boolean wasTalking = mCurrentCallSession != null && mCurrentCallSession.isTalking();
		mCurrentCallSession = null;
		mCallAdapterListener = null;
		mAnswerAdapterListener = null;
		mCallNotify.mNetInfoChangedListener = null;
		// Only a talking call changed the audio mode and volume stream (in onTalking), so only
		// then are they restored.
		if (wasTalking) {
			getAudioManager().setMode(AudioManager.MODE_NORMAL);
			Activity activity = mActivity != null ? mActivity.get() : null;
			if (activity != null) {
				activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			}
		}
	}

	/**
	 * Receives the FAST stack's notifications (from FastVoIPNotifyReceive, on the main thread).
	 */
	public class CallNotify implements FastVoIPNotify {

		private NetInfoChangedListener mNetInfoChangedListener;

		public void setmNetInfoChangedListener(NetInfoChangedListener listener) {
			mNetInfoChangedListener = listener;
		}

		@Override
		public void onLogin(RegBean regBean) {
			Log.info(TAG, "onLogin | id:" + regBean.getId() + ", result:" + regBean.getResult() + ", errorcode:"
					+ regBean.getErrorcode());
			// Ignores results for an earlier login; mLoginListener is not told.
			if (regBean.getId() != mRegId) {
				Log.info(TAG, "onLogin | stale registration " + regBean.getId());
				return;
			}
			ICallLoginListener listener = mLoginListener;
			// A lost service reaches here with result 0 and only the error code set, so both are
			// checked.
			if (regBean.getResult() == 0 && regBean.getErrorcode() == 0) {
				isLogin = true;
				if (listener != null) {
					listener.onLoginSuccessful(regBean.getId(), mUserUri);
				}
			} else {
				isLogin = false;
				if (listener != null) {
					// The error code is reported in preference to the result.
					int code = regBean.getErrorcode() != 0 ? regBean.getErrorcode() : regBean.getResult();
					listener.onLoginFailure(regBean.getId(), code);
				}
			}
		}

		@Override
		public void onLogout(RegBean regBean) {
			Log.info(TAG, "onLogout | id:" + regBean.getId() + ", result:" + regBean.getResult());
			// A logout counts only for the current registration and only on result 0.
			if (regBean.getId() == mRegId && regBean.getResult() == 0) {
				isLogin = false;
			}
		}

		@Override
		public void onRegState(int id, String state, String event, int retryAfter) {
			Log.info(TAG, "onRegState | id:" + id + ", state:" + state + ", event:" + event + ", retryAfter:"
					+ retryAfter);
			if (id == mRegId) {
				// Login state follows only the current registration, but the listener hears about
				// every id.
				isLogin = FastVoIPConstant.REG_STATE_REGISTERED.equals(state);
			}
			CallBackEventListener listener = mCallBackEventListener;
			if (listener != null) {
				listener.onRegState(id, state, event);
			}
		}

		@Override
		public void onRinging(int callId, String remoteUri, int withSdp) {
			CallAdapterListener listener = mCallAdapterListener;
			if (listener != null) {
				listener.onRinging(callId, remoteUri, withSdp);
			}
		}

		@Override
		public void onQueue(AlertingNotifyBean alertingNotifyBean) {
			CallBackEventListener listener = mCallBackEventListener;
			if (listener != null) {
				listener.onQueue(alertingNotifyBean);
			}
		}

		@Override
		public void onQueued(int callId, String remoteUri, int withSdp) {
			CallAdapterListener listener = mCallAdapterListener;
			if (listener != null) {
				listener.onQueued(callId, remoteUri);
			}
		}

		@Override
		public void onAlerting(AlertingNotifyBean alertingNotifyBean) {
			int callId = alertingNotifyBean.getId();
			synchronized (CallManager.this) {
				// A pending outgoing call, with its listener set but no id yet, also counts as
				// busy.
				if (mCurrentCallSession != null || mCallAdapterListener != null) {
					// One call at a time: a second caller gets Busy Here.
					Log.info(TAG, "onAlerting | busy, refusing call " + callId);
					// The refused call never becomes a session, and CallBackEventListener is not
					// told about it.
					mFastVoIP.sendCloseCallCommand(callId, CODE_REFUSE);
					return;
				}
				mCurrentCallSession = new CallSession(callId, alertingNotifyBean.getRemoteNumber(), false);
				mAnswerAdapterListener = null;
				FastVoIPConfig.getInstance().setSessionId(callId);
			}
			CallBackEventListener listener = mCallBackEventListener;
			if (listener != null) {
				listener.onAlerting(alertingNotifyBean);
			}
		}

		@Override
		public void onTalking(TalkingNotifyBean talkingNotifyBean) {
			CallAdapterListener callListener;
			AnswerAdapterListener answerListener;
			synchronized (CallManager.this) {
				if (mCurrentCallSession != null) {
					// Marked talking so close() uses 0 rather than 486 and endSession() restores
					// the audio mode.
					mCurrentCallSession.setTalking(true);
				}
				callListener = mCallAdapterListener;
				answerListener = mAnswerAdapterListener;
			}
			getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
			Activity activity = mActivity != null ? mActivity.get() : null;
			if (activity != null) {
				activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			}
			// The caller's listener takes precedence. The answer listener is used only for an
			// answered incoming call, and CallBackEventListener is not told.
			if (callListener != null) {
				callListener.onTalking(talkingNotifyBean);
			} else if (answerListener != null) {
				answerListener.onTalking(talkingNotifyBean);
			}
		}

		@Override
		public void onClosed(int callId, String reason, int rspcode) {
			Log.info(TAG, "onClosed | callId:" + callId + ", reason:" + reason + ", rspcode:" + rspcode);
			BaseAdapterListener listener;
			synchronized (CallManager.this) {
				CallSession session = mCurrentCallSession;
				// A close for a call other than the current one is ignored.
				if (session != null && session.getCallId() != callId) {
					Log.info(TAG, "onClosed | not the current call " + session.getCallId());
					return;
				}
				// Nothing in progress, e.g. already ended by close(), so the notification is
				// dropped.
				if (session == null && mCallAdapterListener == null) {
					Log.info(TAG, "onClosed | no call");
					return;
				}
				// An unanswered incoming call has neither listener, so its close goes to
				// CallBackEventListener.
				listener = mCallAdapterListener != null ? mCallAdapterListener : mAnswerAdapterListener;
				endSession(callId);
			}
			if (listener != null) {
				listener.onClosed(callId, reason, rspcode);
			} else if (mCallBackEventListener != null) {
				mCallBackEventListener.onClosed(callId, reason, rspcode);
			}
		}

		@Override
		public void onHolding(int callId) {
			Log.info(TAG, "onHolding | callId:" + callId);
		}

		@Override
		public void onHeld(int callId) {
			CallBackEventListener listener = mCallBackEventListener;
			if (listener != null) {
				listener.onHeld(callId);
			}
		}

		@Override
		public void onRetrieved(TalkingNotifyBean talkingNotifyBean) {
			CallBackEventListener listener = mCallBackEventListener;
			if (listener != null) {
				listener.onRetrieved(talkingNotifyBean);
			}
		}

		@Override
		public void onHoldFailure(int callId) {
			Log.info(TAG, "onHoldFailure | callId:" + callId);
		}

		@Override
		public void onNetQualityChange(int sessionId, int localQuality, int remoteQuality) {
			NetInfoChangedListener listener = mNetInfoChangedListener;
			CallSession session = getCurrentCallSession();
			if (listener != null && session != null) {
				// Reports the current call's id, not the stack's sessionId argument.
				listener.onNetQualityChange(session.getCallId(), localQuality, remoteQuality);
			}
		}
	}
}
