/*
 * Handles the signalling around a VoIP call, for both the calling and the called side. On the
 * calling side, requestForVoip saves the remote account and starts a VoIP login. It then retries
 * the INITIAL command once a second on a background handler until a session ID comes back or the
 * INITIAL session lapses. notifyVoIPMessage checks the called side's reply against the stored ID
 * and, on error code 0, polls until login succeeds before placing an audio call. Its other branch,
 * on the called side, either sends an error reply or registers a REPLY session and logs in.
 * VoipCmdGoing steps record progress, and tryToSendFailedCmd reads them to repeat the INITIAL or
 * REPLY stage using the saved fields.
 */
package com.huawei.basic.android.im.logic.voip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.voip.common.CommonPhoneStateListener;
import com.evberia.woyou.logic.xml.VoipXml;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.voip.BaseCallActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.xml.parser.XmlParser;
import com.huawei.fast.voip.FastVoIPConstant;

import java.util.HashSet;
import java.util.Set;

public class VoipCmdExecutor {
	private final String TAG = "VoipCmdExecutor";
	/**
	 * Parsed result of the last INITIAL send; its session ID stays null until a send succeeds,
	 * which is what the retry loop tests, and notifyVoIPMessage reads it to validate the reply.
	 */
	private VoipXml initialXml = null;
	private String mRemoteAccount;
	/**
	 * Raw XML of the latest notification, kept so tryToSendFailedCmd can repeat the called-side
	 * login with the same data.
	 */
	private String mReplyData;
	/**
	 * Session IDs returned by successful INITIAL sends; a reply is accepted only while the current
	 * ID is in here, and the set is emptied once a reply is accepted.
	 */
	private Set<String> sessionIdSet = new HashSet<String>();

	public static VoipCmdExecutor instance;

	private VoipCmdExecutor() {
		super();
	}

	/**
	 * Lazily creates the shared instance on first call and returns the same one afterwards.
	 */
	public static VoipCmdExecutor getInstance() {
		if (instance == null) {
			instance = new VoipCmdExecutor();
		}
		return instance;
	}

	/**
	 * 1.主叫，向服务器发送INITIAL
	 * 
	 * @param remoteAccount
	 */
	public void requestForVoip(String remoteAccount) {
		mRemoteAccount = remoteAccount;
		SessionLifeManager.removeSession(SessionLifeManager.SessionType.REPLY);
		// 获得登录IP
		String voipLoginIp = null;
		// When already logged in, the existing login IP is reused; otherwise the first entry of
		// the configured address list is used.
		if (VoipLogic.getInstance().getCallManager().isLogin()) {
			/** 用户已在登录状态 **/
			voipLoginIp = VoipLogic.getInstance().getVoipLoginIp();
			Log.info(TAG, "VOIP_Call 已登录>> IP_" + voipLoginIp);
		} else {
			/** 用户未登录 **/
			String sipIp = Config.getInstance().getVoipaddr();
			if (sipIp == null) {
				// Without a configured address the call cannot start, so message 5007 is sent and
				// nothing else happens.
				VoipLogic.getInstance().sendMessage(5007, null);
				return;
			}
			String ip = sipIp.replaceAll("http://", "");
			String[] ipLst = ip.split(",");
			voipLoginIp = ipLst[0];
			Log.info(TAG, "VOIP_Call 准备登录IP_" + voipLoginIp);
		}
		/** 为主叫发送INITIAL保存session信息 **/
		Log.info(
				TAG,
				"VOIP_Session VoIP呼叫iq请求发出到收到iq应答以及自身SIP注册完成——150s");
		// The INITIAL session entry with LIFE_150 bounds the whole retry loop below; once it is no
		// longer effective the runnable stops.
		SessionLifeManager.addToSessionSet(mRemoteAccount,
				SessionLifeManager.SessionType.INITIAL,
				SessionLifeManager.SessionLife.LIFE_150,
				VoipXml.ErrorCode.ERROR_TIME_OUT_IQ);

		// 登录VOIP
		VoipLogic.getInstance().loginVoipForOut(
				Config.getInstance().getUserAccount(),
				Config.getInstance().getImspwd(), voipLoginIp);
		// Recorded before the send so tryToSendFailedCmd can repeat this stage.
		VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_CMD_INITIAL);

		/** 发送INITIAL多次尝试处理 **/
		HandlerThread ht = new HandlerThread("new Thread");
		ht.start();
		final Handler initialHanlder = new Handler(ht.getLooper());
		// A fresh VoipXml has a null session ID, so the runnable attempts a send on its first run.
		initialXml = new VoipXml();
		initialHanlder.post(new Runnable() {

			@Override
			public void run() {
				// Checked on every run, so when the session lapses the retries end and message
				// 5007 is sent.
				if (!SessionLifeManager.isEffectSession(remoteAccount,
						SessionLifeManager.SessionType.INITIAL)) {
					/** session已经失效 **/
					VoipLogic.getInstance().sendMessage(5007, null);
					Log.error(TAG, "VOIP_主叫：INITIAL执行失败, 无法建立会话");
					initialHanlder.removeCallbacks(this);
				} else {
					/** session有效 **/
					if (initialXml.getSessionId() == null) {
						/** sessionId == null （尝试发送INITIAL） **/
						String sendXml = null;
						sendXml = WoYouApp.getContext().executeCommand(
								"{A0059384-7620-49df-BBE0-62BE1D63C0BC}",
								902,
								VoipXml.getInitialXml(remoteAccount,
										VoipLogic.getInstance()
												.getVoipLoginIp()));
						// An empty result leaves initialXml unchanged, so its null session ID
						// leads to another attempt.
						if (!StringUtil.isNullOrEmpty(sendXml)) {
							initialXml = new XmlParser(sendXml)
									.pullerT(VoipXml.class);
						}
						if (initialXml.getSessionId() != null) {
							Log.info(TAG, "VOIP_主叫>>发送INITIAL成功:" + sendXml);
							sessionIdSet.add(initialXml.getSessionId());
							initialHanlder.removeCallbacks(this);
						} else {
							Log.info(TAG, "VOIP_主叫_发送INITIAL>> 正在进行多次尝试",
									sendXml);
							// Retries every 1000 ms on the same looper until the ID arrives or the
							// session lapses.
							initialHanlder.postDelayed(this, 1000);
						}
					}
				}
			}
		});
	}

	/**
	 * 2.收到服务器通知，包括两种类型： 1）主叫收到被叫的reply 2）被叫收到主叫的initial
	 * 
	 * @param notifyID
	 * @param xml
	 */
	public void notifyVoIPMessage(int notifyID, String xml) {
		mReplyData = xml;
		// Parsed once and used by both branches; held in a final variable so the runnable can read
		// it.
		final VoipXml voip = new XmlParser(xml).pullerT(VoipXml.class);
		final VoipLogic voipLogic = VoipLogic.getInstance();
		if (4097 == notifyID) {
			/** 被叫：初始回复 REPLY **/
			Log.info(TAG, "VOIP_notifyVoIPMessage_被叫：收到initial请求  >> " + xml);
			final Config cfg = Config.getInstance();
			String sendXml = null;
			// On a network other than 3G or WiFi an error reply is prepared; the busy check below
			// may replace or clear it.
			if (!ConnectionChangedReceiver.is3GOrWifi()) {
				Log.error(TAG, "VOIP_notifyVoIPMessage_被叫：当前网络不支持..");
				/** 不支持3G,WIFI网络 **/
				sendXml = VoipXml.getReplyXml(voip.getAccountRemote(),
						voip.getSessionId(), VoipXml.ResultType.ERROR, VoipXml.ErrorType.TYPE_CANCAL.getCodeValue(),
						String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000022.getCodeValue()), "");
			}
			// Counts as busy when there is more than one INITIAL or REPLY session, a call is
			// marked as talking, or the phone state is not idle.
			if (SessionLifeManager
					.getSessionSize(SessionLifeManager.SessionType.INITIAL) > 1
					|| SessionLifeManager
							.getSessionSize(SessionLifeManager.SessionType.REPLY) > 1
					|| BaseCallActivity.isTalking
					|| !CommonPhoneStateListener.isCallStateIdle()) {
				/** 当前VOIP忙碌,已经发送过INITIAL或REPLY请求 **/
				if (SessionLifeManager.isEffectSession(
						voip.getAccountRemote(), SessionLifeManager.SessionType.REPLY)) {
					/** 已经发送过该Reply消息 **/
					sendXml = null;
				} else {
					Log.error(TAG, "VOIP_notifyVoIPMessage_Call_被叫：当前VOIP忙..");
					sendXml = VoipXml.getReplyXml(voip.getAccountRemote(),
							voip.getSessionId(), VoipXml.ResultType.ERROR, VoipXml.ErrorType.TYPE_CANCAL.getCodeValue(),
							String.valueOf(VoipXml.ErrorCode.ERROR_CODE_206000023.getCodeValue()), "");
				}
			}
			// A non-null XML means an error reply goes straight back; null means the call is being
			// accepted and the reply waits for SIP login.
			if (sendXml != null) {
				try {
					String result = WoYouApp.getServiceEntry().executeCommand(
							"{A0059384-7620-49df-BBE0-62BE1D63C0BC}",
							903,
							sendXml);
					Log.error(TAG, "VOIP_notifyVoIPMessage_Call_发送reply完毕:" + result);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			} else {
				/** 被叫的reply在SIP注册完成后发送 **/
				Log.info(
						TAG,
						"VOIP_Call_被叫：收到iq请求，到自身SIP注册完成并发出iq应答——30s");
				// REPLY session with LIFE_30 and no error code; while it is effective, the busy
				// check above treats a later notification from the same account as already replied
				// to.
				SessionLifeManager.addToSessionSet(voip.getAccountRemote(),
						SessionLifeManager.SessionType.REPLY,
						SessionLifeManager.SessionLife.LIFE_30, null);
				// 登录VOIP
				voipLogic.loginVoipForIn(cfg.getUserAccount(),
						cfg.getImspwd(), xml);
				VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_SIP_LOGIN);
			}
		} else if (4096 == notifyID) {
			/** 主叫：收到响应 **/
			Log.info(TAG, "VOIP_主叫：收到被叫的reply, 验证其有效性 >> " + xml);
			// The reply is accepted only while the INITIAL session is effective and the current
			// session ID was recorded; clearing the set afterwards makes a second reply for the
			// same ID fail this check.
			if (SessionLifeManager.isEffectSession(
					voip.getAccountRemote(), SessionLifeManager.SessionType.INITIAL)
					&& sessionIdSet.contains(initialXml.getSessionId())) {
				/** 请求Session有效 **/
				Log.info(TAG, "VOIP_Session有效>> 所有的session >>" + sessionIdSet
						+ ", 当前的session " + initialXml.getSessionId());
				sessionIdSet.clear();
				// The error code string is parsed as an int to choose the outcome. Example:
				// "206000023" matches the listed cases and is forwarded with message 5006.
				int errorCode = Integer.valueOf(voip.getErrorCode());
				switch (errorCode) {
				case 0:
					/** 错误码 0: INITIAL业务成功 **/
					/** 处理呼叫回调，执行会话Session：30s **/
					HandlerThread ht = new HandlerThread("new Thread");
					ht.start();
					final Handler replyHanlder = new Handler(ht.getLooper());
					replyHanlder.post(new Runnable() {

						@Override
						public void run() {
							// Polls each second until login succeeds or the INITIAL session
							// lapses.
							if (!SessionLifeManager.isEffectSession(
									voip.getAccountRemote(),
									SessionLifeManager.SessionType.INITIAL)) {
								/** session已经失效 **/
								Log.error(TAG,
										"VOIP_notifyVoIPMessage_主叫：VOIP登陆失败");
								replyHanlder.removeCallbacks(this);
							} else {
								/** session有效 **/
								if (voipLogic.getCallManager().isLogin()) {
									/** VOIP登陆成功 **/
									Log.info(TAG,
											"VOIP_notifyVoIPMessage_主叫：开始呼叫");
									VoipLogic.getInstance().sendMessage(
											5005,
											null);
									// Calls mRemoteAccount saved by requestForVoip, not the
									// account read from the reply.
									voipLogic.callVoip("displayName",
											mRemoteAccount,
											FastVoIPConstant.VoIPType.AUDIO);
									Log.info(
											TAG,
											"VOIP_Session: INVITE发出到收到180——30s");
									// Adds an INITIAL session entry with LIFE_30 and a VoIP
									// timeout code to bound the invite stage.
									SessionLifeManager.addToSessionSet(
											voip.getAccountRemote(),
											SessionLifeManager.SessionType.INITIAL,
											SessionLifeManager.SessionLife.LIFE_30,
											VoipXml.ErrorCode.ERROR_TIME_OUT_VOIP);
									VoipCmdGoing
											.setCurrentStep(VoipCmdGoing.Step.GOING_CALL_INVITE);
									replyHanlder.removeCallbacks(this);
								} else {
									/** VOIP未登录 **/
									Log.info(
											TAG,
											"VOIP_notifyVoIPMessage_主叫：VOIP还未登陆成功，正在等待__");
									replyHanlder.postDelayed(this, 1000);
								}
							}
						}
					});
					break;
				case 206000016:
				case 206000017:
				case 206000022:
					/** 错误码 206000022: 不支持3G,WIFI网络 **/
				case 206000023:
					/** 错误码 206000023: VOIP繁忙 **/
				case 206000021:
					voipLogic.sendMessage(5006,
							voip.getErrorCode());
					break;
				// Codes not listed are reported with message 5006 carrying the reconnection status
				// value instead of the raw code.
				default:
					/** 错误码 未处理 **/
					voipLogic
							.sendMessage(
									5006,
									Messages.VoipMsgStatus.MSGSTATUS_CALL_RECONNECTION.codeValue);
					Log.info(TAG, "VOIP_未知的错误码" + errorCode);
					break;
				}
			} else {
				/** 请求Session无效 请求失败 **/
				Log.warn(TAG, "VOIP_Session 被叫返回的reply失效,抛弃该次VOIP请求 ["
						+ sessionIdSet + "] ," + initialXml.getSessionId());
				// 还原所有状态
				VoipCmdGoing.setCurrentStep(VoipCmdGoing.Step.GOING_NONE);
			}
		}
	}

	/**
	 * 3.发送失败，尝试重新发送命令
	 * 
	 * @param steps
	 *            尝试重新发送的命令
	 */
	public void tryToSendFailedCmd(VoipCmdGoing.Step... steps) {
		/** 多次尝试处理 **/
		if (!VoipCmdGoing.isGoingNone()) {
			// Exactly one argument overrides the recorded step; zero or several leave it
			// unchanged.
			if (steps.length == 1) {
				/** 外部指定尝试发送的指令 **/
				VoipCmdGoing.setCurrentStep(steps[0]);
			}
			// 说明：存在CMD发送失败
			Log.error(TAG, "VOIP_tryToSendFailedCmd_CMD正在尝试重新发送命令");
			// Only the INITIAL and REPLY stages are resent; any other step does nothing.
			switch (VoipCmdGoing.getCurrentStep()) {
			case GOING_CMD_INITIAL:
				/** 主叫：INITIAL尝试发送 **/
				Log.error(TAG, "VOIP_tryToSendFailedCmd_主叫：尝试重新发送INITIAL命令");
				// Re-runs the whole calling path with the saved account, including a new session
				// entry and login.
				requestForVoip(mRemoteAccount);
				break;
			case GOING_CMD_REPLY:
				/** 被叫：REPLY尝试发送 **/
				Log.error(TAG, "VOIP_tryToSendFailedCmd_被叫：尝试重新发送REPLY命令");
				// Repeats the called-side login with the saved notification XML.
				VoipLogic.getInstance().loginVoipForIn(
						Config.getInstance().getUserAccount(),
						Config.getInstance().getImspwd(), mReplyData);
				break;
			default:
				break;
			}
		}
	}
}
