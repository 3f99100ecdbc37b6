/*
 * Receives broadcasts and passes the ones whose action matches the notify action held by
 * FastVoIPImpl to the FastVoIPNotify callback registered there. It reads the comId, funId and
 * param extras. comId picks one of three groups, funId picks the event within that group, and the
 * XML in param is parsed into a bean for that event. Along the way it updates shared state. A
 * registration flag in FastVoIPImpl is set by register and deregister responses and read on
 * service loss. The ring service is started on a queued notification and stopped on talking or
 * closed. FastCallSessionManager gains a session on alerting and loses it on closed.
 */
package com.huawei.fast.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.xml.parser.XmlParser;
import com.huawei.fast.voip.bean.AlertingNotifyBean;
import com.huawei.fast.voip.bean.CallResultBean;
import com.huawei.fast.voip.bean.MediaResultBean;
import com.huawei.fast.voip.bean.RegBean;
import com.huawei.fast.voip.bean.TalkingNotifyBean;

/**
 * voip通知广播接收器
 */
public class FastVoIPNotifyReceive extends BroadcastReceiver {
	private final String TAG = "FastVoIPNotifyReceive";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored entirely.
		String action = intent.getAction();
		// 判断接口通知action是否匹配
		if (action.equals(FastVoIPImpl.getInstance().getNotifyReceiveAction())) {
			String comId = intent.getStringExtra("comId");
			// A missing funId becomes -1, which matches no case, so only the group's default log
			// runs. A comId outside the three groups is ignored without logging.
			int ntfId = intent.getIntExtra("funId", -1);
			String param = intent.getStringExtra("param");

			// fastVoIPNotify是java层的通知类，从FastVoIPImpl中获取
			FastVoIPNotify fastRCSNotify = FastVoIPImpl.getInstance().getFastVoIPNotify();

			// With no callback registered, the notification is dropped after logging, and the
			// registration flag is not touched either.
			if (fastRCSNotify == null) {
				Log.error(TAG, "FastVoIPNotifyReceive.onReceive异常  FastVoIPNotify==null");
				return;
			} else if ("{8836E13D-A307-43DF-8C88-B7783DC728BF}".equals(comId)) {
				// The same funId values recur across groups, so comId must be checked first. For
				// example, 4098 is a registration state here but a ringing event in the next
				// group.
				switch (ntfId) {
				case 4096:
					Log.debug(TAG, "notifyCallBack | FAST_REGISTER_NTF_REGISTER_RSP" + param);
					RegBean regBean = (RegBean) FastVoIPUtils.getDeserializationXml(param, RegBean.class);
					// Only a result of 0 marks registration as successful. A nonzero result leaves
					// the flag unchanged but is still reported through onLogin.
					if (regBean.getResult() == 0) {
						FastVoIPImpl.getInstance().setRegSuccess(true);
					}
					fastRCSNotify.onLogin(regBean);
					break;
				case 4097:
					Log.debug(TAG, "notifyCallBack | FAST_REGISTER_NTF_DEREGISTER_RSP" + param);
					RegBean unregBean = (RegBean) FastVoIPUtils.getDeserializationXml(param, RegBean.class);
					// A result of 0 clears the flag, so a later service-lost notification is
					// handled as a login failure.
					if (unregBean.getResult() == 0) {
						FastVoIPImpl.getInstance().setRegSuccess(false);
					}
					fastRCSNotify.onLogout(unregBean);
					break;
				case 4098:
					Log.debug(TAG, "notifyCallBack | FAST_REGISTER_NTF_REGSTATE" + param);
					RegBean regStateBean = (RegBean) FastVoIPUtils.getDeserializationXml(param, RegBean.class);
					fastRCSNotify.onRegState(regStateBean.getId(), regStateBean.getState(), regStateBean.getEvent(),
							regStateBean.getRetryAfter());
					break;
				case 4099:
					Log.debug(TAG, "notifyCallBack | FAST_REGISTER_NTF_SERVICE_LOST" + param);
					RegBean regLostBean = (RegBean) FastVoIPUtils.getDeserializationXml(param, RegBean.class);
					// Service loss while not registered is reported through onLogin with
					// retryAfter 0. While registered, it goes to onRegState with retryAfter 1. The
					// bean gets errorcode 533 on both paths, but onRegState receives only id,
					// state, event and retryAfter, so the errorcode reaches only onLogin.
					if (!FastVoIPImpl.getInstance().isRegSuccess()) {
						regLostBean.setErrorcode(533);
						regLostBean.setRetryAfter(0);
						fastRCSNotify.onLogin(regLostBean);
					} else {
						regLostBean.setErrorcode(533);
						regLostBean.setRetryAfter(1);
						fastRCSNotify.onRegState(regLostBean.getId(), regLostBean.getState(), regLostBean.getEvent(),
								regLostBean.getRetryAfter());
					}
					break;
				default:
					Log.debug(TAG, "notifyCallBack | reg default");
					break;
				}
			} else if ("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}".equals(comId)) {

				switch (ntfId) {
				case 4098:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_RINGING" + param);
					CallResultBean callResultBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					// withSdp is passed to onRinging unchanged.
					int withSdp = callResultBean.getWithSdp();
					fastRCSNotify.onRinging(callResultBean.getId(), callResultBean.getRemoteUri(), withSdp);
					break;
				case 4100:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_QUEUE" + param);
					AlertingNotifyBean quertNotifyBean = (AlertingNotifyBean) FastVoIPUtils.getDeserializationXml(param,
							AlertingNotifyBean.class);
					fastRCSNotify.onQueue(quertNotifyBean);
					break;
				case 4101:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_QUEUED" + param);
					CallResultBean queuedBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					// The queued tone from FastVoIPConfig plays only when withSdp is 0, with -1
					// passed as the second argument. It keeps playing until a talking or closed
					// notification stops the ring service.
					if (queuedBean.getWithSdp() == 0) {
						// 启动播放排队铃音
						FastVoIPImpl.getInstance().startFastVoIPRingService(
								FastVoIPConfig.getInstance().getSipQueuedtone(), -1);
					}
					fastRCSNotify.onQueued(queuedBean.getId(), queuedBean.getRemoteUri(), queuedBean.getWithSdp());
					break;
				case 4102:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_ALERTING" + param);
					// This is parsed with XmlParser instead of FastVoIPUtils. The session is
					// stored with status 3 before onAlerting runs, so the manager already holds it
					// during the callback.
					AlertingNotifyBean alertingNotifyBean = new XmlParser(param).pullerT(AlertingNotifyBean.class);
					FastCallSession fastCallSession = new FastCallSession();
					fastCallSession.setCallId(alertingNotifyBean.getId());
					fastCallSession.setSessionId(alertingNotifyBean.getSessionId());
					fastCallSession.setStatus(3);
					FastCallSessionManager.getInstance().addCallSession(fastCallSession);
					fastRCSNotify.onAlerting(alertingNotifyBean);
					break;
				case 4104:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_TALKING" + param);
					// The ring service is stopped before param is parsed.
					FastVoIPImpl.getInstance().stopFastVoIPRingService();
					TalkingNotifyBean talkingNotifyBean = (TalkingNotifyBean) FastVoIPUtils.getDeserializationXml(param,
							TalkingNotifyBean.class);
					fastRCSNotify.onTalking(talkingNotifyBean);
					break;
				case 4105:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_CLOSED" + param);
					FastVoIPImpl.getInstance().stopFastVoIPRingService();
					// This reuses the callResultBean variable declared in the 4098 case, since all
					// cases of a switch share one scope. The session is removed by call id before
					// onClosed runs.
					callResultBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param, CallResultBean.class);
					FastCallSessionManager.getInstance().delCallSession(callResultBean.getId());
					fastRCSNotify.onClosed(callResultBean.getId(), callResultBean.getReason(),
							callResultBean.getRspcode());
					break;
				case 4106:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_HOLDING" + param);
					CallResultBean HoldingResultBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					fastRCSNotify.onHolding(HoldingResultBean.getId());
					break;
				case 4107:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_HELD" + param);
					CallResultBean heldResultBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					fastRCSNotify.onHeld(heldResultBean.getId());
					break;
				case 4108:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_RETRIEVED" + param);
					// Retrieved notifications are parsed into the same bean type as talking ones
					// and passed whole to the callback.
					TalkingNotifyBean retrievedNotifyBean = (TalkingNotifyBean) FastVoIPUtils.getDeserializationXml(
							param, TalkingNotifyBean.class);
					fastRCSNotify.onRetrieved(retrievedNotifyBean);
					break;
				case 4109:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_HOLD_FAILURE" + param);
					CallResultBean holdFailureBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					fastRCSNotify.onHoldFailure(holdFailureBean.getId());
					break;
				case 4110:
					Log.debug(TAG, "notifyCallBack | FAST_CALL_NTF_RETRIEVE_FAILURE" + param);
					CallResultBean retrieveFailureBean = (CallResultBean) FastVoIPUtils.getDeserializationXml(param,
							CallResultBean.class);
					fastRCSNotify.onHoldFailure(retrieveFailureBean.getId());
					break;
				default:
					Log.debug(TAG, "notifyCallBack | call default comId :" + comId);
					break;
				}
			} else if ("{9738FC28-424D-4a18-BA87-FCB19C629A14}".equals(comId)) {
				switch (ntfId) {
				case 4169:
					Log.debug(TAG, "notifyCallBack | E_MEDIA_NTF_NETQUALITY_CHANGE" + param);

					MediaResultBean mediaResultBean = (MediaResultBean) FastVoIPUtils.getDeserializationXml(param,
							MediaResultBean.class);
					// The send MOS is rounded to the nearest int, with halves rounding up. For
					// example, 3.5 gives 4 and 3.49 gives 3. The second argument to
					// onNetQualityChange is always 0.
					int sessionId = mediaResultBean.getSessionId();
					float mSend = mediaResultBean.getSend().getMos();
					int transMos = Math.round(mSend);
					fastRCSNotify.onNetQualityChange(sessionId, 0, transMos);
					break;
				// 4176 is consumed without logging or any callback.
				case 4176:
					break;

				case 4186:
					// Statistic changes are only logged; param is not parsed.
					Log.debug(TAG, "notifyCallBack | E_MEDIA_NTF_STATISTIC_CHANGE" + param);
					break;
				default:
					Log.debug(TAG, "notifyCallBack | media default");
					break;
				}
			}
		}
	}
}
