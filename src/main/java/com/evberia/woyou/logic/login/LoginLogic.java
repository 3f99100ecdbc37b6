/*
 * Runs sign-in, sign-out and re-login through the app's remote service entry, then drives a chain
 * of post-login requests: profile, group list, friend list, friend photos with common settings,
 * black list, and contact upload. nextStep issues the first unfinished step, and each async
 * callback (onResult, onResponse) calls nextStep with the following step. sucMap records which
 * steps succeeded, so a restart skips them. retry caps how many full passes the chain may make.
 */
package com.evberia.woyou.logic.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.contact.ContactEventListener;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.im.Message;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.StrangerResult;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.util.TrafficStatsObserver;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录逻辑
 * 
 */
public class LoginLogic implements HttpDataListener, ContactEventListener,
		GroupListener {
	/**
	 * Created lazily by getInstance with the private constructor, so this shared instance has no
	 * Context.
	 */
	private static LoginLogic instance;
	private String TAG = "LoginLogic";
	private ContactManager mContactManager;
	private Context mContext;
	/**
	 * Holds true for each step that has succeeded; a missing key counts as not done.
	 */
	private Map<ActionType, Boolean> sucMap = new HashMap<LoginLogic.ActionType, Boolean>();
	/**
	 * Number of full passes nextStep allows; once retry reaches 2, nextStep does nothing.
	 */
	private final int MAX_RETRY_TIMES = 2;
	/**
	 * Filled by the friend-list response and read by requestPhoto; stays null if that request
	 * failed.
	 */
	private List<ContactSectionModel> contactSectionList;
	/**
	 * Counts passes that reached the default branch of nextStep; it is never reset.
	 */
	private int retry;
	/**
	 * Copied from afterLogin; on a first login nextStep leaves contact upload to the delayed
	 * timer.
	 */
	private boolean mFirstLogin;

	private LoginLogic() {
		mContactManager = ContactManager.getInstance();
	}

	/**
	 * Only this constructor sets mContext, which afterLogin and the request methods need.
	 */
	public LoginLogic(Context c) {
		mContactManager = ContactManager.getInstance();
		mContext = c;
	}

	public static LoginLogic getInstance() {
		if (instance == null) {
			instance = new LoginLogic();
		}

		return instance;
	}

	/**
	 * Returns false when there is no service entry or a RemoteException occurs; otherwise returns
	 * the service's own result.
	 */
	public boolean doLogin(String inStrPassport, String inStrPassword,
			String inStrVerifyCode, long inLastReLoginTime) {
		boolean result = false;
		if (WoYouApp.getServiceEntry() == null) {
			BasicActivity activity = WoYouApp.getActivityEntry();
			if (activity != null) {
				Handler handler = activity.getHandler();
				if (handler != null) {
					// With no service yet, asks the current activity's handler to handle message
					// 101 two seconds later, and this call returns false.
					handler.sendEmptyMessageDelayed(101, 2000);
				}
			}
		} else {
			try {
				WoYouApp.getServiceEntry().setAas_url(Config.getInstance().getAas_url());
				// The passport is normalized before it reaches the service, after the AAS URL from
				// Config is set on it.
				inStrPassport = StringUtil.fixAasPhoneNumber(inStrPassport);
				result = WoYouApp.getServiceEntry().doLogin(inStrPassport, inStrPassword,
						inStrVerifyCode, inLastReLoginTime);
			} catch (RemoteException e) {
				Log.error(TAG, "RemoteException");
			}
		}
		return result;
	}

	/**
	 * Returns -1 when there is no service entry or the remote call fails; BIND_BLOG is cleared in
	 * every case.
	 */
	public int doLogout() {
		int result = -1;
		Config.BIND_BLOG = null;
		if (WoYouApp.getServiceEntry() != null) {
			try {
				Log.error(TAG, "loginlogic logout");
				result = WoYouApp.getServiceEntry().doLogout();
			} catch (RemoteException e) {
				Log.error(TAG, "RemoteException");
			}
		}
		return result;
	}

	public boolean reLogin(long inLastReLoginTime) {
		Log.debug(TAG, "XMPP_重新登录");
		AccountModel accountModel = WoYouApp.getAccount();

		boolean result = false;

		if (accountModel != null) {
			String LoginAccount = accountModel.getLoginAccount();
			// The stored password is decrypted with the login account as the first argument, then
			// passed to doLogin with no verify code.
			String password = DecodeUtil.decrypt(LoginAccount,
					accountModel.getPassword());
			result = doLogin(LoginAccount, password, null, inLastReLoginTime);
		}
		return result;
	}

	/**
	 * Needs mContext to be set, so it fails on the instance from getInstance.
	 */
	public void afterLogin(boolean isFirstLogin, boolean isBindPhone) {
		Log.info(TAG, "afterLogin" + isFirstLogin + isBindPhone);
		mFirstLogin = isFirstLogin;
		SharedPreferences impreference = mContext.getSharedPreferences(
				"com.lorremex.woyou", 0);
		SharedPreferences.Editor editor = impreference.edit();
		// Set to true here and cleared only when the profile request in onResult succeeds.
		editor.putBoolean("need_updata", true);
		editor.commit();
		if (isFirstLogin) {
			MessageUtils.initTips(mContext);
			Timer uploadContactTimer = new Timer();
			// 10 * 60 * 1000 = 600,000 ms, so a first login uploads contacts after ten minutes
			// instead of inside the chain.
			uploadContactTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					uploadContacts();
				}
			}, 10 * 60 * 1000);
			sendSecretaryMessage();
		}

		TrafficStatsObserver.getInstance().startUpload();

		// 设置通知参数
		UserManager uManager = new UserManager(49);
		uManager.send(null, null, "setNotificationParam", uManager.getBody());
		// Starts the chain; the rest continues from the response callbacks.
		nextStep(ActionType.GET_MY_PROFILE);
	}

	/**
	 * Cases fall through on purpose: each case issues its request and breaks when that step is not
	 * yet done, otherwise it drops to the next case. For example, with profile and group list
	 * done, nextStep(GET_MY_PROFILE) skips both and calls requestFriendList.
	 */
	private void nextStep(ActionType action) {
		Log.info(TAG, "action: " + action + ", retry: " + retry);
		if (retry < MAX_RETRY_TIMES) {
			switch (action) {
			case GET_MY_PROFILE:
				// A missing key gives String.valueOf(null) = "null", which does not equal "true",
				// so the step counts as unfinished.
				if (!String.valueOf(sucMap.get(ActionType.GET_MY_PROFILE))
						.equals("" + true)) {
					requesrProfile();
					break;
				}
			case GET_GROUP_LIST:
				if (!String.valueOf(sucMap.get(ActionType.GET_GROUP_LIST))
						.equals("" + true)) {
					requestGroupList();
					break;
				}
			case GET_FRIEND_LIST:
				if (!String.valueOf(sucMap.get(ActionType.GET_FRIEND_LIST))
						.equals("" + true)) {
					requestFriendList();
					break;
				}
			case GET_FRIEND_PHOTO:
				// Presence is published every time this case is reached, even when photos are
				// skipped.
				sendPresence();
				// Photos and common settings are requested only after the friend list succeeded;
				// after a failed friend list the chain goes on to the black list.
				if (String.valueOf(sucMap.get(ActionType.GET_FRIEND_LIST))
						.equals("" + true)
						&& !String.valueOf(
								sucMap.get(ActionType.GET_FRIEND_PHOTO))
								.equals("" + true)) {
					requestPhoto();
					queryComCnfg();
					break;
				}
			case GET_BLACK_LIST:
				if (!String.valueOf(sucMap.get(ActionType.GET_BLACK_LIST))
						.equals("" + true)) {
					requestBlackList();
					break;
				}
			case UPLOAD_CONTACTS:
				if (!String.valueOf(sucMap.get(ActionType.UPLOAD_CONTACTS))
						.equals("" + true)) {
					// Not a first login: upload now and wait; the chain does not resume on its own
					// after the upload.
					if (!mFirstLogin) {
						uploadContacts();
						break;
					}
				}
				// On a first login the chain stops here, because the timer does the upload.
				if (mFirstLogin) {
					break;
				}
			default:
				// Reached when every step up to upload is done, or upload is done on a later
				// login; this begins another pass until retry hits MAX_RETRY_TIMES.
				retry++;
				nextStep(ActionType.GET_MY_PROFILE);
				break;
			}
		}
	}

	private void requesrProfile() {
		Log.start("Login_Profile_" + TAG, "【个人信息】");
		ContactInfoDbAdapter contactDB = ContactInfoDbAdapter
				.getInstance(mContext);
		ContactInfoModel contactInfo = contactDB.queryMyProfile(Config
				.getInstance().getUserid());
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		// The cached profile's last-update time is sent only when a local profile exists;
		// otherwise the body is an empty map.
		if (contactInfo != null) {
			sendData.put("time_stamp", contactInfo.getLastUpdate());
		}
		UserManager uManager = new UserManager(mContext);
		// Request code 9 is answered in onResult case 9.
		uManager.send(this, null, 9,
				sendData);
		Log.end("Login_Profile_" + TAG, "【个人信息】");
	}

	private void requestGroupList() {
		Log.start("Login_Group_" + TAG, "【群组】");
		// The answer comes back through onResponse with Action.GetGroupList.
		GroupManager.getInstance().getGroupList(this);
		Log.end("Login_Group_" + TAG, "【群组】");
	}

	/**
	 * 获取好友列表
	 * 
	 */
	private void requestFriendList() {
		Log.start("Login_Friend_List_" + TAG, "【好友列表】");
		ContactInfoManager manager = new ContactInfoManager(mContext);
		// Request code 1 is answered in onResult case 1.
		manager.send(this,
				null,
				1,
				null);
		Log.end("Login_Friend_List_" + TAG, "【好友列表】");
	}

	public void sendPresence() {
		WoYouApp.getContext().publishPresence();
	}

	private void sendSecretaryMessage() {
		Log.start("Login_Friend_Secretary_" + TAG, "【小秘书】");
		Message message = new Message();
		// Sends an empty type-102 message to the fixed recipient "10010"; this is called only on a
		// first login.
		message.setType(102);
		message.setTo("10010");
		message.setTxtBody("");
		try {
			WoYouApp.getServiceEntry().sendMessage(message);
		} catch (RemoteException e) {
			Log.start("Login_Friend_Secretary_error" + TAG, "【小秘书】");
			e.printStackTrace();
		}
	}

	/**
	 * 刷新头像
	 */
	private void requestPhoto() {
		// The step is marked done before any download starts, so photos are requested at most once
		// per instance, whatever the downloads do.
		sucMap.put(ActionType.GET_FRIEND_PHOTO, true);
		if (contactSectionList != null) {
			for (ContactSectionModel contactSec : contactSectionList) {
				if (contactSec.getFriendList() != null) {
					for (ContactInfoModel contactInf : contactSec
							.getFriendList()) {
						String url = contactInf.getFaceUrl();
						// Fetches a face only for a non-empty, non-system URL whose bytes are not
						// cached yet.
						if (!StringUtil.isNullOrEmpty(url)
								&& !SystemFacesUtil.isSystemFaceUrl(url)
								&& contactInf.getFaceBytes() == null) {
							FaceManager None = new FaceManager(mContext);
							None.getFace(null, contactInf.getFriendUserId(), url,
									true);
						}
					}
				}
			}
		}

	}

	/* 发送请求获取黑名单 */
	private void requestBlackList() {
		ContactInfoManager manager = new ContactInfoManager(mContext);
		manager.send(this,
				null,
				22,
				null);
	}

	/**
	 * Registers for contact events so onContactEvent can mark the upload as done.
	 */
	private void uploadContacts() {
		mContactManager.registerEventListener(this);
		mContactManager.uploadModifyContacts();
	}

	/**
	 * 查询通用属性设置
	 */
	private void queryComCnfg() {
		Log.info(TAG, "查询通用消息属性设置");
		UserManager uManager = new UserManager(mContext);
		// Request code 48 is answered in onResult case 48.
		uManager.send(
				this,
				null,
				48,
				null);
	}

	/**
	 * 保存通用属性设置
	 */
	private void saveComCnfg(String key, UserConfigDbAdapter userConfigDB,
			String value) {
		Log.info(TAG, "保存通用属性设置 key is ：" + key);
		Log.info(TAG, "保存通用属性设置 value is ：" + value);
		UserConfigModel userConfig = userConfigDB.queryByKey(Config
				.getInstance().getUserid(), key);
		UserConfigModel newUserConfig = new UserConfigModel();
		newUserConfig.setKey(key);
		newUserConfig.setValue(value);
		// Upserts by key for the current user id: updates an existing row, otherwise inserts one.
		if (userConfig != null) {
			userConfigDB.updateByKey(
					Config.getInstance().getUserid(),
					key, newUserConfig);
		} else {
			userConfigDB.insertUserConfig(
					Config.getInstance().getUserid(),
					newUserConfig);
		}
	}

	@Override
	public void onResponse(GroupListener.Action action, int result, Object obj) {
		// Other group actions are ignored; the group list moves the chain on to the friend list
		// whether or not it succeeded.
		if (GroupListener.Action.GetGroupList == action) {
			if (result == 0) {
				sucMap.put(ActionType.GET_GROUP_LIST, true);
				// Also drops this object's contact-event registration when the group list
				// succeeds.
				mContactManager.unregisterEventListener(this);
				Log.info(TAG, "获取群信息成功");
			}
			nextStep(ActionType.GET_FRIEND_LIST);
		}

	}

	@Override
	public void onResult(int action, Response response) {
		// Action codes match the codes sent in the request methods; any other code restarts at
		// GET_MY_PROFILE.
		switch (action) {
		// 好友列表
		case 1:
			if (response.getResponseCode() == Response.ResponseCode.Succeed
					&& response.getResultCode() == 0) {
				contactSectionList = (List<ContactSectionModel>) response
						.getObj();
				sucMap.put(ActionType.GET_FRIEND_LIST, true);
				Log.info("Login_Friend_List" + TAG, "【好友列表】__获取成功");
			} else {
				GlobalErrorShowerUtil.getInstance().showToast(mContext,
						response, GlobalErrorShowerUtil.ErrorToastAction.GET_FRIENDLIST);
			}
			// Runs after success or failure; a failure first shows an error toast.
			nextStep(ActionType.GET_FRIEND_PHOTO);
			break;
		// 个人信息
		case 9:
			if (response.getResponseCode() == Response.ResponseCode.Succeed
					&& response.getResultCode() == 0) {
				SharedPreferences impreference = mContext
						.getSharedPreferences("com.lorremex.woyou", 0);
				SharedPreferences.Editor editor = impreference.edit();
				editor.putBoolean("need_updata", false);
				editor.commit();
				sucMap.put(ActionType.GET_MY_PROFILE, true);
				Log.info("Login_Profile_" + TAG, "【个人信息】__获取成功");
				ContactInfoModel contactInf = (ContactInfoModel) response
						.getObj();
				if (contactInf != null) {
					FaceManager.updateFace(mContext, Config.getInstance()
							.getUserAccount(), contactInf.getFaceUrl());
				}
			}
			// A failed profile request still moves on to the group list; its sucMap entry stays
			// unset, so a later pass retries it.
			nextStep(ActionType.GET_GROUP_LIST);
			break;
		// 黑名单
		case 22:
			if (response.getResponseCode() == Response.ResponseCode.Succeed
					&& response.getResultCode() == 0) {
				Log.info(TAG, "黑名单获取成功");
				sucMap.put(ActionType.GET_BLACK_LIST, true);
				// Only a successful black list advances the chain; after a failure the chain stops
				// here.
				nextStep(ActionType.UPLOAD_CONTACTS);
			}
			break;
		// 通用属性设置
		case 48:
			Log.info(TAG, "消息通用属性查询接口查询返回");
			if (response.getResponseCode() == Response.ResponseCode.Succeed
					&& response.getResultCode() == 0) {
				Log.info(TAG, "消息通用属性查询接口查询返回成功");
				StrangerResult strangerResult = (StrangerResult) response
						.getObj();
				// Settings are stored only when both the response and the inner StrangerResult
				// report result 0.
				if (strangerResult != null
						&& strangerResult.getResultCode() == 0) {
					List<StrangerResult.Setting> settingsList = strangerResult.getSettings();
					UserConfigDbAdapter userConfigDB = UserConfigDbAdapter
							.getInstance(mContext);

					if (settingsList != null && !settingsList.isEmpty()) {
						for (StrangerResult.Setting setting : settingsList) {
							saveComCnfg(setting.getName(), userConfigDB,
									setting.getValue());
						}
					}

				}
			}

			Log.info(TAG, "开始获取黑名单");
			// Moves on to the black list whether or not the settings were saved.
			nextStep(ActionType.GET_BLACK_LIST);
			break;
		default:
			nextStep(ActionType.GET_MY_PROFILE);
			break;
		}
	}

	@Override
	public void onContactEvent(ContactEvent contactEvent,
			ContactEventResult contactEventResult,
			Map<String, Object> reasonInfoMap) {
		// Only a successful upload is recorded; other events are only logged, and none of them
		// advance the chain.
		if (contactEvent == ContactEvent.UploadContacts
				&& contactEventResult == ContactEventResult.Succeed) {
			mContactManager.unregisterEventListener(this);
			Log.info("Login_Contacts" + TAG, "【通讯录】__上传成功");
			sucMap.put(ActionType.UPLOAD_CONTACTS, true);
		}
		Log.info(TAG, "onContactEvent:" + contactEventResult + ","
				+ contactEvent);

	}

	/**
	 * nextStep's cases appear in this order, and its fall-through depends on that case order.
	 */
	enum ActionType {
		GET_MY_PROFILE(0), GET_GROUP_LIST(1), GET_FRIEND_LIST(2), GET_FRIEND_PHOTO(
				3), GET_BLACK_LIST(4), UPLOAD_CONTACTS(5);

		int value;

		private ActionType(int value) {
			this.value = value;
		}
	}

}
