/*
 * Base activity that subclasses extend to share dialog and toast helpers, login-state tracking,
 * HTTP result handling and the VoIP call entry point. Connection events arrive as Messages on
 * WoStatusHandler, which updates the static xmppStatus and logining fields, partly by delegating
 * to the static handleNotifyMessage. It then redraws the login bar on the activity that onResume
 * registered as WoYouApp's activity entry. Those statics, kickOutInfo and the preference flags
 * isLogin, isQuit and errorCode are shared by all instances, so a state change made on one screen
 * shows on whichever screen resumes next. Each instance joins activityList in onCreate and leaves
 * it in finish(), and quit() relies on that to close every screen.
 */
package com.evberia.woyou.ui.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.constant.Constants.XmppConnectStatus;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.login.LoginLogic;
import com.evberia.woyou.logic.login.VersionUpdateLogic;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.voip.common.CommonPhoneStateListener;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.util.RequestCode;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.ui.voip.CallOutActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.SessionLifeManager;
import com.huawei.basic.android.im.logic.voip.VoipLogic;
import com.lorremex.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements Request.ProgressListener so HTTP requests can show or close the shared progress
 * dialog, and HttpDataListener so their results reach onResult.
 */
public class BasicActivity extends Activity implements Request.ProgressListener,
		HttpDataListener {
	private static final String TAG = "BasicActivity";
	/**
	 * Every live instance in creation order, added in onCreate and removed in finish(). quit()
	 * keeps finishing element 0 until the list is empty, so any activity placed here must leave it
	 * when finished or that loop never ends.
	 */
	public static List<Activity> activityList = new LinkedList<Activity>();
	/**
	 * Created during field initialisation with the default Handler constructor, so it binds to the
	 * looper of the thread that constructs the activity; messages sent through getHandler() are
	 * handled on that thread.
	 */
	protected WoStatusHandler woStatusHandler = new WoStatusHandler();
	/** 记录用户的登录状态 */
	public static XmppConnectStatus xmppStatus = XmppConnectStatus.NONE;
	/**
	 * True while a login attempt is in progress; showLoginBar gives it priority over xmppStatus.
	 * It is set by DEF_MSGTYPE_INLOGIN and by the retry button, and cleared by online, failure,
	 * break and network-loss events.
	 */
	public static boolean logining = false;
	/** 记录登录失败之后登录失败的原因 */
	private static String kickOutInfo;
	/** 记录是否有正在显示的错误或者思考 */
	protected static boolean hasErrorShow = false;
	/** 记录版本升级的内容 */
	public static String versionContent;
	/** 显示确定框 */
	private AlertDialog mShowConfirmDialog;
	/** 显示提示框 */
	private AlertDialog mShowPromptDialog;
	/**
	 * Single progress dialog reused across showProgressDialog calls until closeProgressDialog
	 * dismisses and drops it.
	 */
	private ProgressDialog mProDialog;
	/**
	 * Set when the user cancels the progress dialog and reset to false each time a dialog is
	 * actually shown; read through getProgressIsCanceled.
	 */
	private boolean isCanceled = false;
	/**
	 * Per-instance flag set when a 1102 failure asks for the kick-out dialog and cleared when the
	 * user confirms it; while it stays set, each onResume shows the dialog again through
	 * showError.
	 */
	private boolean mNeedShowKickOutDig;
	/**
	 * True between onPause and onResume; the confirm, progress and kick-out dialogs are not shown
	 * while it is set.
	 */
	protected boolean isPaused;

	protected boolean needUpdate;
	// 用于显示Toast
	private Toast mToast;
	// 是否已结束
	private boolean isDestroyed;
	/**
	 * Fetched in onCreate; it stays null if VoipLogic.getInstance() or initActivity throws before
	 * the assignment, because the exception is only printed.
	 */
	protected VoipLogic mVoipLogic;
	public RichEditText contentEdit;

	/*
	 * 按键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// For BACK, when the emotion window reports status 0 it is closed, its status is set to 8
		// and the key is consumed; otherwise control falls through to default, so BACK and every
		// other key get the platform behaviour.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (EmotionWindow.getCurrInstance(this).getWindowStatus() == 0) {
				EmotionWindow.getCurrInstance(this).closePopWindow();
				EmotionWindow.getCurrInstance(this).setWindowStatus(8);
				result =true;
				break;
			}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * show "Prompt" dialog
	 * 
	 * @param displayMessage
	 */
	public void showPromptDialog(String displayMessage) {
		showPromptDialog(displayMessage, null, true);
	}

	public void showPromptDialog(int resourceId) {
		showPromptDialog(getResources().getString(resourceId));
	}

	public void showPromptDialog(final String displayMessage,
			DialogInterface.OnClickListener onClickListener, boolean cancelable) {
		// Nothing is shown for a null or empty message or after finish() has marked the activity
		// destroyed; unlike the confirm dialogs, a paused activity still shows it.
		if (!StringUtil.isNullOrEmpty(displayMessage) && !isDestroyed) {
			// Overwrites mShowPromptDialog, so onDestroy only dismisses the most recent prompt.
			mShowPromptDialog = getBuilder()
					.setTitle(R.string.prompt)
					.setMessage(displayMessage)
					.setNeutralButton(R.string.confirm, onClickListener)
					.create();
			mShowPromptDialog.setCancelable(cancelable);
			mShowPromptDialog.show();
		}
	}

	/**
	 * show "Yes" or "No" dialog
	 * 
	 * @param resourceId
	 * @param onConfirmListener
	 */
	public void showConfirmDialog(int resourceId,
			DialogInterface.OnClickListener onConfirmListener) {
		showConfirmDialog(getResources().getString(resourceId),
				onConfirmListener);
	}

	/**
	 * show "Yes" or "No" dialog
	 * 
	 * @param displayMsg
	 * @param onConfirmListener
	 */
	public void showConfirmDialog(String displayMsg,
			DialogInterface.OnClickListener onConfirmListener) {
		showConfirmDialog(displayMsg, onConfirmListener, R.string.confirm,
				R.string.cancel);
	}

	public void showConfirmDialog(int resourceId,
			DialogInterface.OnClickListener onConfirmListener, int confirm, int cancel) {
		showConfirmDialog(getResources().getString(resourceId),
				onConfirmListener, confirm, cancel);
	}

	public void showConfirmDialog(String displayMsg,
			DialogInterface.OnClickListener onConfirmListener, int confirm, int cancel) {
		// Skipped entirely while paused, so a confirm request made in the background is dropped,
		// not queued.
		if (!isPaused) {
			mShowConfirmDialog = getBuilder().setTitle(R.string.prompt)
					.setMessage(displayMsg)
					.setPositiveButton(confirm, onConfirmListener)
					.setNegativeButton(cancel, null).create();
			mShowConfirmDialog.show();
		}
	}

	/**
	 * show dialog with "Yes" and "No" button
	 * 
	 * @param displayMsg
	 * @param onConfirmListener
	 * @param onCancelListener
	 * @param title
	 * @param confirm
	 * @param cancel
	 * @param canceled
	 */
	public void showConfirmDialog(String displayMsg,
			DialogInterface.OnClickListener onConfirmListener,
			DialogInterface.OnClickListener onCancelListener, int title, int confirm,
			int cancel, boolean canceled) {
		// Same as the four-argument variant, but with a caller-chosen title, a cancel-button
		// listener and a cancelable flag.
		if (!isPaused) {
			mShowConfirmDialog = getBuilder().setTitle(title)
					.setMessage(displayMsg)
					.setPositiveButton(confirm, onConfirmListener)
					.setNegativeButton(cancel, onCancelListener)
					.setCancelable(canceled).create();
			mShowConfirmDialog.show();
		}
	}

	/**
	 * Builds dialogs on the parent activity when this one is embedded in another, otherwise on
	 * this activity; every prompt and confirm dialog goes through here.
	 */
	private AlertDialog.Builder getBuilder() {
		AlertDialog.Builder builder = null;
		if (getParent() != null) {
			builder = new AlertDialog.Builder(getParent());
		} else {
			builder = new AlertDialog.Builder(this);
		}
		return builder;
	}

	public void showProgressDialog(String displayMsg) {
		// The dialog is created once, on the parent when embedded, and then reused; later calls
		// only change its message.
		if (mProDialog == null) {
			if (getParent() != null) {
				mProDialog = new ProgressDialog(getParent());
			} else {
				mProDialog = new ProgressDialog(this);
			}
		}
		mProDialog.setMessage(displayMsg);
		// A new cancel listener replaces the old one on each call; cancelling marks isCanceled so
		// callers can poll getProgressIsCanceled.
		mProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				isCanceled = true;
			}

		});
		showProgressDialog(mProDialog);
	}

	public void showProgressDialog(final ProgressDialog progressDialog) {
		if (!isPaused) {
			// isCanceled is reset only when the dialog is really shown; while paused neither
			// happens, so an earlier cancel stays visible to callers.
			progressDialog.show();
			isCanceled = false;
		}
	}

	public void showProgressDialog(int resourceId) {
		showProgressDialog(getResources().getString(resourceId));
	}

	public void closeProgressDialog() {
		// Nulling the field makes the next showProgressDialog(String) build a new dialog.
		if (mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}
	}

	public void showToast(final int stringId) {
		showToast(getResources().getString(stringId));
	}

	public void showToast(final CharSequence text) {
		// One Toast is kept and its text replaced, so rapid calls update the visible toast instead
		// of queuing a new one each time.
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

	public SharedPreferences getSharedPreferences() {
		// The login flags isLogin, isQuit and errorCode live in this private preferences file,
		// which the static code also opens by the same name.
		return getSharedPreferences("com.lorremex.woyou", MODE_PRIVATE);
	}

	/**
	 * Receives connection and login events. Online and failure events are handled here with
	 * instance work such as preferences, VoIP hang-up and the kick-out dialog, and most other
	 * types are passed to handleNotifyMessage. Every message, including unknown ones, ends with a
	 * login-bar refresh.
	 */
	public class WoStatusHandler extends Handler {
		@Override
		public void handleMessage(final Message inMessage) {
			switch (inMessage.what) {
			case Constants.MessageType.DEF_MSGTYPE_ONLINE:
				xmppStatus = XmppConnectStatus.CONNECTED;
				logining = false;
				final SharedPreferences.Editor onlineEdit = getSharedPreferences()
						.edit();
				onlineEdit.putBoolean("isQuit", false);
				onlineEdit.putBoolean("isLogin", true);
				onlineEdit.commit();
				// The token is captured before setConfig so a change can be detected: an unchanged
				// token only needs presence sent, while a new one runs afterLogin on this
				// handler's thread.
				String oldToken = Config.getInstance().getToken();
				try {
					WoYouApp.getContext().setConfig();
				} catch (final RemoteException e) {
					e.printStackTrace();
				}
				if (StringUtil.equals(oldToken, Config.getInstance().getToken())) {
					new LoginLogic(BasicActivity.this).sendPresence();
				} else {
					new LoginLogic(BasicActivity.this)
							.afterLogin(false, false);
				}
				break;
			// These types need no activity, so they go to the static handler; the failure types
			// are not among them and are handled below.
			case 3:
			case Constants.MessageType.DEF_MSGTYPE_CONFIG:
			case Constants.MessageType.DEF_MSGTYPE_INLOGIN:
			case Constants.MessageType.DEF_MSGTYPE_INLOGIN_BREAK:
			case Constants.MessageType.DEF_MSGTYPE_DISABLE_NETWORK:
			case Constants.MessageType.DEF_MSGTYPE_ENABLE_NETWORK:
			case Constants.MessageType.DEF_MSGTYPE_APN_WAP:
			case Constants.MessageType.DEF_MSGTYPE_FAIL_TOKEN:
			case Constants.LOGOUT:
			case Constants.MessageType.DEF_FRESH_MYFRIENDS_UI:
			case Constants.MessageType.DEF_FRESH_MYFRIENDS_FROM_DB_UI:
				handleNotifyMessage(inMessage.what, null, BasicActivity.this);
				break;
			case Constants.MessageType.DEF_MSGTYPE_ERROR:
			case Constants.MessageType.DEF_MSGTYPE_FAIL:
			case Constants.MessageType.DEF_MSGTYPE_XMPP_LOGIN_FAILED:
				logining = false;
				// While xmppStatus is DISABLE_NETWORK or WAP_APN, a failure only clears logining
				// and everything below is skipped.
				if (XmppConnectStatus.DISABLE_NETWORK != xmppStatus
						&& XmppConnectStatus.WAP_APN != xmppStatus) {
					// Code 1011 only marks the user offline, which makes showLoginBar offer a
					// retry; no logout happens.
					if ("1011".equals(inMessage.obj)) {
						xmppStatus = XmppConnectStatus.OFF_LINE;
						break;
					}
					// For 1102 the readable reason is stored first so it can be saved under
					// errorCode and shown in the kick-out dialog; other codes keep whatever
					// kickOutInfo already holds.
					if ("1102".equals(inMessage.obj)) {
						kickOutInfo = ErrorCodeUtil
								.getLoginErrorInfo((String) inMessage.obj);
					}
					LoginLogic.getInstance().doLogout();
					// On 1102 the saved password is also cleared in the account database.
					if ("1102".equals(inMessage.obj)) {
						final AccountModel accountModel = WoYouApp
								.getAccount();
						accountModel.setPassword(null);
						AccountDbAdapter
								.getInstance(BasicActivity.this).updateByUserId(
										accountModel.getUserId(), accountModel);
					}
					hasErrorShow = true;
					mVoipLogic.doHangUpIfNeeded();
					if ("1102".equals(inMessage.obj)) {
						setNeedShowKickOutDig(true);
						showKickOutDialog();
					}
					// Same file as getSharedPreferences(); with isLogin false, the ENABLE_NETWORK
					// branch does not request a relogin.
					final SharedPreferences.Editor edit = getSharedPreferences(
							"com.lorremex.woyou", MODE_PRIVATE).edit();
					edit.putBoolean("isLogin", false);
					edit.putBoolean("isQuit", false);
					edit.putString("errorCode", kickOutInfo);
					edit.commit();
				}
				break;
			case Constants.VERSIONUPDATE:
				// The stored text is what SHOW_NOTIFY_ACTION and VersionUpdateBroadcast later pass
				// to the update dialog.
				versionContent = inMessage.obj.toString();
				handleNotifyMessage(inMessage.what, versionContent,
						BasicActivity.this);
				break;
			case Constants.SHOW_NOTIFY_ACTION:
				handleNotifyMessage(inMessage.what, versionContent,
						BasicActivity.this);
				break;
			case Constants.MessageType.DEF_SHOW_TOAST:
				// DEF_SHOW_TOAST also writes its text into versionContent before showing it.
				versionContent = inMessage.obj.toString();
				Toast.makeText(getApplicationContext(), versionContent,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			// The bar is redrawn on the activity registered by the latest onResume, so a handler
			// owned by a background screen still updates the visible one; this instance is used
			// when none is registered.
			BasicActivity activity = WoYouApp.getActivityEntry();
			if (activity == null) {
				activity = BasicActivity.this;
			}
			activity.showLoginBar();
		}
	}

	/**
	 * @return true: need show; false: no need to show
	 */
	public boolean isNeedShowKickOutDig() {
		return mNeedShowKickOutDig;
	}

	/**
	 * @param needShowKickOutDig
	 *            true: need show;false: need not showed
	 */
	public void setNeedShowKickOutDig(boolean needShowKickOutDig) {
		mNeedShowKickOutDig = needShowKickOutDig;
	}

	public void setHandler(final WoStatusHandler inWoStatusHandler) {
		this.woStatusHandler = inWoStatusHandler;
	}

	public Handler getHandler() {
		return this.woStatusHandler;
	}

	public boolean getProgressIsCanceled() {
		return this.isCanceled;
	}

	@Override
	public void finish() {
		// isDestroyed is set first so prompt and kick-out dialogs requested afterwards are
		// skipped; removal from activityList is what lets the loop in quit() end.
		isDestroyed = true;
		activityList.remove(this);
		super.finish();
	}

	/**
	 * 处理请求后的数据
	 */
	@Override
	public void onResult(final int action, final Response response) {
		// Responses without a response code are ignored: no toast and no onSucceedResult.
		if (response == null || response.getResponseCode() == null) {
			return;
		}

		String emsg = "";
		switch (response.getResponseCode()) {
		case Succeed:
			// A Succeed status can still carry a non-zero business result code, which becomes a
			// toast; 202010007 also requests a new token. Only result code 0 reaches
			// onSucceedResult.
			if (response.getResultCode() != 0) {
				emsg = ErrorCodeUtil.getErrorInfo(Integer.toString(response
						.getResultCode()));
				this.showToast(emsg);
				if (response.getResultCode() == 202010007) {
					try {
						WoYouApp.getServiceEntry().getNewToken();
					} catch (Exception e) {
						Log.error(TAG, "getNewToken", e);
					}
				}
			} else {
				onSucceedResult(action, response);
			}
			break;
		case BadRequest:
		case Forbidden:
		case NotFound:
		case Conflict:
		case InternalError:
			// These statuses show a toast only for a non-zero result code other than 202010018 and
			// 202010015; those two codes and 0 stay silent.
			if (response.getResultCode() != 0
					&& 202010018 != response.getResultCode()
					&& 202010015 != response.getResultCode()) {
				emsg = ErrorCodeUtil.getErrorInfo(Integer.toString(response
						.getResultCode()));
				this.showToast(emsg);
			}
			break;
		case Timeout:
		case NetworkError:
		case AuthError:
		case ParamError:
		case Failed:
			// These statuses carry no business code, so the toast text is looked up from the
			// response code's string form.
			emsg = ErrorCodeUtil.getErrorInfo(response.getResponseCode()
					.toString());
			this.showToast(emsg);
			break;
		case UnAuthorized:
			// UnAuthorized only asks the service for a new token and shows no toast; a failure
			// there is logged.
			try {
				WoYouApp.getServiceEntry().getNewToken();
			} catch (Exception e) {
				Log.error(TAG, "getNewToken", e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hook for subclasses, called only for Succeed responses with result code 0.
	 */
	protected void onSucceedResult(final int action, final Response response) {
	}

	/**
	 * 退出整个程序，toLoginActivity 为 true 时只关闭所有页面，否则结束进程
	 * 
	 * @param toLoginActivity
	 */
	protected void quit(final boolean toLoginActivity) {
		// isQuit records whether the whole app is exiting; isLogin is cleared either way.
		final SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putBoolean("isQuit", !toLoginActivity);
		edit.putBoolean("isLogin", false);
		edit.commit();
		// finish() removes each activity from activityList, so element 0 changes on every pass;
		// this activity is finished too.
		while (activityList.size() > 0) {
			activityList.get(0).finish();
		}
		mVoipLogic.logout();
		if (!toLoginActivity) {
			WoYouApp.getContext().stopService();
			// Blocks this thread for 100 ms between stopping the service and killing the process.
			SystemClock.sleep(100);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering as the activity entry makes this the screen that WoStatusHandler redraws and
		// VersionUpdateBroadcast relaunches.
		WoYouApp.setActivityEntry(this);
		this.setHandler(this.woStatusHandler);
		isPaused = false;
		showLoginBar();
		// Re-shows a kick-out dialog that was requested while this screen was paused.
		showError();
	}

	/**
	 * 需要时弹出踢出确认框
	 */
	protected void showError() {
		if (isNeedShowKickOutDig()) {
			hasErrorShow = true;
			showKickOutDialog();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// VoIP setup failures are printed and ignored, so the screen still opens and is still
			// added to activityList.
			mVoipLogic = VoipLogic.getInstance();
			mVoipLogic.initActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		activityList.add(this);
	}

	@Override
	protected void onPause() {
		// Set before super.onPause so any dialog helper called from then on sees the paused state.
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Showing dialogs are dismissed here so none of them outlives the window it was built on.
		if (mProDialog != null && mProDialog.isShowing()) {
			mProDialog.dismiss();
		}
		if (mShowConfirmDialog != null && mShowConfirmDialog.isShowing()) {
			mShowConfirmDialog.dismiss();
		}
		if (mShowPromptDialog != null && mShowPromptDialog.isShowing()) {
			mShowPromptDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onProgress(final boolean inboolean) {
		// true shows the shared progress dialog with the connecting text; false closes and drops
		// it.
		if (inboolean) {
			this.showProgressDialog(R.string.connecting);
		} else {
			this.closeProgressDialog();
		}
	}

	@Override
	public void onProgress(final double progressPercent) {
	}

	/**
	 * Needs kickOutInfo, which only a 1102 failure sets. The dialog cannot be cancelled; its
	 * button clears the flag and the reason, resets hasErrorShow and returns to login. When the
	 * dialog is skipped, mNeedShowKickOutDig stays set for the next onResume.
	 */
	private void showKickOutDialog() {
		// 仅在界面可见、有踢出信息且未销毁时显示
		if (isPaused || kickOutInfo == null || isDestroyed) {
			return;
		}
		showPromptDialog(kickOutInfo, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				setNeedShowKickOutDig(false);
				// quit(true) inside backToLoginActivity finishes every listed activity before the
				// reason is cleared.
				backToLoginActivity();
				kickOutInfo = null;
				hasErrorShow = false;
			}
		}, false);
	}

	/**
	 * 拨打VOIP电话的统一逻辑处理
	 * 
	 * @param mAccountTo
	 *            拨打的账号
	 */
	protected void clickToVoipCall(String mAccountTo, int extra_voip_activity) {
		// Checks run in this order, and the first failure shows its toast and returns: empty
		// account, the blocked number, no network, a network that is not 3G or Wi-Fi, then a busy
		// line.
		if (StringUtil.isNullOrEmpty(mAccountTo)) {
			showToast(getString(R.string.voip_toast_nullaccount));
			return;
		}
		// voip 不允许拨打10010
		if ("10010".equals(mAccountTo)) {
			showToast(getString(R.string.voip_uncall_secretary));
			return;
		}
		// 无网络，离线，提示用户
		if (!ConnectionChangedReceiver.isNet()) {
			showToast(getString(R.string.voip_toast_net_offline));
			return;
		}
		// 仅支持3G或WiFi网络
		if (!is3GOrWifi()) {
			showToast(getString(R.string.voip_toast_net_not3gwifi));
			return;
		}

		// 当前没有其他通话时转到CallOutActivity
		if (SessionLifeManager.getSessionSize(SessionLifeManager.SessionType.INITIAL) <= 1
				&& mVoipLogic.isTalking() == false
				&& CallModeManager.isCallNoneMode()
				&& CommonPhoneStateListener.isCallStateIdle()) {
			// Reached only when at most one INITIAL session exists, VoIP is not talking, the call
			// mode is none and the phone call state is idle; otherwise the busy toast is shown.
			Intent mIntentCallOut = new Intent(BasicActivity.this,
					CallOutActivity.class);
			mIntentCallOut.putExtra("PHONE_NUMBER", mAccountTo);
			mIntentCallOut.putExtra(
					"extra_voip_activity_type", extra_voip_activity);
			// The outcome returns to onActivityResult with RequestCode.VOIP_TO_CALL.
			startActivityForResult(mIntentCallOut,
					RequestCode.VOIP_TO_CALL);

		} else {
			showToast(getString(R.string.voip_isbusy));
		}
	}

	/**
	 * 判断当前是否为3G或WiFi网络
	 * 
	 * @return 是否为3G或WiFi网络
	 */
	protected boolean is3GOrWifi() {
		return ConnectionChangedReceiver.isNet()
				&& ConnectionChangedReceiver.is3GOrWifi();
	}

	/**
	 * 关闭所有页面并回到登录页面
	 */
	protected void backToLoginActivity() {
		// quit(true) finishes every listed activity, this one included, and keeps the process
		// alive so LoginActivity can start; it receives isLogout set to true.
		quit(true);
		Intent intend = new Intent(this, LoginActivity.class);
		intend.putExtra("isLogout", true);
		startActivity(intend);
		finish();
	}

	/**
	 * Brings up the home screen in a new task without finishing any activity.
	 */
	protected void backToHome() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/**
	 * Static so it can run with any Context, including the one VersionUpdateBroadcast passes.
	 * Failures other than 1011 set KICK_OUT, which then blocks the INLOGIN, INLOGIN_BREAK,
	 * DISABLE_NETWORK, APN_WAP and ENABLE_NETWORK changes until an online event sets CONNECTED.
	 */
	public static void handleNotifyMessage(int inEventType,
			String inStrEventContent, final Context context) {
		switch (inEventType) {
		case Constants.MessageType.DEF_MSGTYPE_ERROR:
		case Constants.MessageType.DEF_MSGTYPE_FAIL:
		case Constants.MessageType.DEF_MSGTYPE_XMPP_LOGIN_FAILED:
			logining = false;
			if (XmppConnectStatus.DISABLE_NETWORK != xmppStatus
					&& XmppConnectStatus.WAP_APN != xmppStatus) {
				if ("1011".equals(inStrEventContent)) {
					xmppStatus = XmppConnectStatus.OFF_LINE;
					break;
				}
				// Unlike the failure branch in WoStatusHandler, this one sets KICK_OUT for every
				// code except 1011, and it neither hangs up VoIP nor shows a dialog.
				xmppStatus = XmppConnectStatus.KICK_OUT;
				if ("1102".equals(inStrEventContent)) {
					kickOutInfo = ErrorCodeUtil
							.getLoginErrorInfo(inStrEventContent);
				}
				LoginLogic.getInstance().doLogout();
				if ("1102".equals(inStrEventContent)) {
					final AccountModel accountModel = WoYouApp.getAccount();
					accountModel.setPassword(null);
					AccountDbAdapter.getInstance(context).updateByUserId(
							accountModel.getUserId(), accountModel);
				}
				hasErrorShow = true;
				final SharedPreferences.Editor edit = context.getSharedPreferences(
						"com.lorremex.woyou", MODE_PRIVATE).edit();
				edit.putBoolean("isLogin", false);
				edit.putBoolean("isQuit", false);
				edit.putString("errorCode", kickOutInfo);
				edit.commit();
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_ONLINE:
			xmppStatus = XmppConnectStatus.CONNECTED;
			logining = false;
			final SharedPreferences.Editor onlineEdit = context.getSharedPreferences(
					"com.lorremex.woyou", MODE_PRIVATE).edit();
			onlineEdit.putBoolean("isQuit", false);
			onlineEdit.putBoolean("isLogin", true);
			onlineEdit.commit();
			String oldToken = Config.getInstance().getToken();
			try {
				WoYouApp.getContext().setConfig();
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
			if (StringUtil.equals(oldToken, Config.getInstance().getToken())) {
				new LoginLogic(context).sendPresence();
			} else {
				// With no activity Handler available, afterLogin is posted to a new
				// HandlerThread's looper so it runs off the caller's thread.
				final HandlerThread handlerThread = new HandlerThread(TAG);
				handlerThread.start();
				final Handler handler = new Handler(handlerThread
						.getLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						new LoginLogic(context)
								.afterLogin(false, false);
					}

				});
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_CONFIG:
			try {
				WoYouApp.getContext().setConfig();
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_INLOGIN:
			// Login in progress is shown only when the user is not kicked out and the network is
			// usable.
			if (Constants.XmppConnectStatus.KICK_OUT != xmppStatus
					&& XmppConnectStatus.DISABLE_NETWORK != xmppStatus
					&& XmppConnectStatus.WAP_APN != xmppStatus) {
				logining = true;
			}
			break;
		case Constants.SHOW_NOTIFY_ACTION:
			// A true VERSION_UPDATE_REQUIRED_TO_CHECK preference suppresses the update dialog here
			// and the notification below; a missing value reads as false, so both show.
			Boolean NoDisplayDialog = isNeedSeed(context);
			if (!NoDisplayDialog) {
				VersionUpdateLogic.getInstance().showVersionUpdateDialog(
						inStrEventContent);
			}
			break;
		case Constants.VERSIONUPDATE:
			Boolean NoSendNotifity = isNeedSeed(context);
			if (!NoSendNotifity) {
				NotificationUtils.showVersonUpdate();
			}
			break;
		case Constants.LOGOUT:
			// Only isLogin is cleared; isQuit is left as it is.
			SharedPreferences.Editor sharedPreferences = context.getSharedPreferences(
					"com.lorremex.woyou", MODE_PRIVATE).edit();
			sharedPreferences.putBoolean("isLogin", false);
			sharedPreferences.commit();
			break;
		case 3:
		case Constants.MessageType.DEF_MSGTYPE_FAIL_TOKEN:
			// Both types request an immediate relogin by passing 0.
			LoginLogic.getInstance().reLogin(0);
			break;
		case Constants.MessageType.DEF_FRESH_MYFRIENDS_UI:
			Log.info(TAG, "联网刷新好友列表");
			MyFriendsActivity.setNeedFresh(true);
			break;
		case Constants.MessageType.DEF_FRESH_MYFRIENDS_FROM_DB_UI:
			MyFriendsActivity.setNeedFreshFromDb(true);
			break;
		case Constants.MessageType.DEF_SHOW_TOAST:
			Toast.makeText(context, inStrEventContent, Toast.LENGTH_SHORT).show();
			break;
		case Constants.MessageType.DEF_MSGTYPE_INLOGIN_BREAK:
			if (Constants.XmppConnectStatus.KICK_OUT != xmppStatus) {
				xmppStatus = XmppConnectStatus.OFF_LINE;
				logining = false;
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_DISABLE_NETWORK:
			if (Constants.XmppConnectStatus.KICK_OUT != xmppStatus) {
				xmppStatus = XmppConnectStatus.DISABLE_NETWORK;
				logining = false;
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_APN_WAP:
			if (Constants.XmppConnectStatus.KICK_OUT != xmppStatus) {
				xmppStatus = XmppConnectStatus.WAP_APN;
				logining = false;
			}
			break;
		case Constants.MessageType.DEF_MSGTYPE_ENABLE_NETWORK:
			Log.info(TAG, "XMPP_ handleNotifyMessage: xmppStatus = "
					+ xmppStatus);
			// In KICK_OUT nothing changes and no relogin is requested.
			if (xmppStatus == XmppConnectStatus.KICK_OUT) {
				Log.info(TAG, "当前处于踢出状态，不需要处理，");
				break;
			}
			// Resetting the network-specific states to NONE hides the login bar until login events
			// arrive.
			if (XmppConnectStatus.DISABLE_NETWORK == xmppStatus
					|| XmppConnectStatus.WAP_APN == xmppStatus) {
				xmppStatus = XmppConnectStatus.NONE;
			}
			// Relogin happens only if the preferences still say isLogin, which quit, LOGOUT and
			// failures set to false; reLogin receives 1 * 1000 here, while the retry button passes
			// 0.
			boolean login = context.getSharedPreferences(
					"com.lorremex.woyou", MODE_PRIVATE).getBoolean(
					"isLogin", false);
			if (login) {
				Log.debug(TAG, "XMPP_收到网络变更网络可用,开始重新登录");
				LoginLogic.getInstance().reLogin(1 * 1000);
			} else {
				Log.info(TAG, "不在登录状态");
			}
			break;
		case Constants.MessageType.DEF_FRESH_MYFRIENDS_PHOTO_UI:
			// The content must be a decimal user id; Long.parseLong throws NumberFormatException
			// for null or non-numeric text. WoStatusHandler does not forward this type.
			Intent clearPhotoIntent = new Intent(
					"com.lorremex.PHOTO_CLEAR");
			clearPhotoIntent.putExtra("woyou_id",
					Long.parseLong(inStrEventContent));
			context.sendBroadcast(clearPhotoIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the VERSION_UPDATE_REQUIRED_TO_CHECK preference, or false when it is absent; true
	 * means the update dialog and notification are skipped.
	 */
	private static Boolean isNeedSeed(Context context) {
		Boolean NoSendDialog = context.getSharedPreferences("com.lorremex.woyou",
				MODE_PRIVATE).getBoolean(
				"VERSION_UPDATE_REQUIRED_TO_CHECK", false);
		return NoSendDialog;

	}

	/**
	 * Does nothing on screens whose layout lacks login_bar. logining takes priority, then OFF_LINE
	 * with a retry button, DISABLE_NETWORK with no button and WAP_APN with a button to the APN
	 * settings; any other status hides the bar.
	 */
	protected void showLoginBar() {
		View loginBar = this.findViewById(R.id.login_bar);
		if (loginBar != null) {
			if (BasicActivity.logining) {
				loginBar.setBackgroundResource(R.drawable.login_bar_logining);
				findViewById(R.id.login_text_logining)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.login_text_retry).setVisibility(View.GONE);
				findViewById(R.id.login_bar_button).setVisibility(View.GONE);
				loginBar.setVisibility(View.VISIBLE);
			} else if (xmppStatus == Constants.XmppConnectStatus.OFF_LINE) {
				loginBar.setBackgroundResource(R.drawable.login_bar_retry);
				findViewById(R.id.login_text_logining).setVisibility(View.GONE);
				((TextView) findViewById(R.id.login_text_retry))
						.setText(R.string.retry_login);
				findViewById(R.id.login_text_retry)
						.setVisibility(View.VISIBLE);
				Button button = (Button) findViewById(R.id.login_bar_button);
				button.setText(R.string.retry);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// logining is set and the bar redrawn at once, so the retry button
						// disappears before any login event arrives.
						LoginLogic.getInstance().reLogin(0);
						BasicActivity.logining = true;
						showLoginBar();
					}

				});
				loginBar.setVisibility(View.VISIBLE);
			} else if (xmppStatus == Constants.XmppConnectStatus.DISABLE_NETWORK) {
				loginBar.setBackgroundResource(R.drawable.login_bar_retry);
				findViewById(R.id.login_text_logining).setVisibility(View.GONE);
				((TextView) findViewById(R.id.login_text_retry))
						.setText(R.string.check_network);
				findViewById(R.id.login_text_retry)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.login_bar_button).setVisibility(View.GONE);
				loginBar.setVisibility(View.VISIBLE);
			} else if (xmppStatus == Constants.XmppConnectStatus.WAP_APN) {
				loginBar.setBackgroundResource(R.drawable.login_bar_retry);
				findViewById(R.id.login_text_logining).setVisibility(View.GONE);
				((TextView) findViewById(R.id.login_text_retry))
						.setText(R.string.wap_apn);
				findViewById(R.id.login_text_retry)
						.setVisibility(View.VISIBLE);
				Button button = (Button) findViewById(R.id.login_bar_button);
				button.setText(R.string.switch_over);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
					}

				});
				loginBar.setVisibility(View.VISIBLE);
			} else {
				loginBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * When an activity is registered, it is relaunched in a new task with the launcher category to
	 * bring the app forward, and the update dialog is then shown with the stored versionContent.
	 * With none registered, the broadcast is ignored. Errors from the dialog step are printed.
	 */
	public static class VersionUpdateBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent receivedIntent) {
			Intent intent = new Intent();
			Log.info(TAG,
					"getActivityEntry is:" + WoYouApp.getActivityEntry());
			if (WoYouApp.getActivityEntry() != null) {
				ComponentName componentName = new ComponentName(WoYouApp
						.getActivityEntry().getPackageName(), WoYouApp
						.getActivityEntry().getLocalClassName());
				intent.setComponent(componentName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(intent);
				try {
					handleNotifyMessage(Constants.SHOW_NOTIFY_ACTION,
							versionContent, WoYouApp.getActivityEntry());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Repeated events of key code 82 (repeat count above zero) are consumed; the first press
		// and all other keys pass through normally.
		if (event.getRepeatCount() > 0 && event.getKeyCode() == 82) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Does nothing when v or the input service is null; HIDE_NOT_ALWAYS leaves a keyboard that was
	 * forced open.
	 */
	protected void hideInputWindow(View v) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/*
	 * 处理长按
	 */
	protected boolean isLongPress = false;
	/**
	 * Closes the emotion popup on a long press and sets the flag so the next ACTION_UP in
	 * mEditOnTouchListener does not close it again; returning false lets the view's default
	 * long-click handling run.
	 */
	protected View.OnLongClickListener mEditLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			EmotionWindow.getCurrInstance(BasicActivity.this)
					.closePopWindow();
			isLongPress = true;
			return false;
		}
	};
	/*
	 * 点击输入框取消弹出框
	 */
	protected View.OnTouchListener mEditOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// ACTION_DOWN clears the flag so each gesture starts fresh, and a plain tap closes the
			// popup on ACTION_UP; returning false leaves the event to the view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isLongPress = false;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isLongPress) {
					isLongPress = false;
				} else {
					EmotionWindow.getCurrInstance(BasicActivity.this)
							.closePopWindow();
				}
			}
			return false;
		}
	};

}
