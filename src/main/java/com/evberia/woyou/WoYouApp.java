/*
 * Starts and binds the background service, keeps a static handle to its binder entry, and routes
 * traffic in both directions between the UI and that service. Outgoing requests from
 * executeCommand and the friend and presence helpers are built as XMPP command data and sent
 * through the entry, each with a component id and a command number. Incoming calls arrive on the
 * WoYouAppEntry stub. General events go to notifyMessage, which forwards them to the main tab
 * activity, the current activity or a static fallback. XMPP notifications are posted to a deferred
 * handler and handed to the listeners registered under a "componentID:notifyID" key. Every method
 * that uses the entry depends on the service connection having completed in the UI process.
 */
package com.evberia.woyou;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.PresenceCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.PresenceData;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.framework.service.DeferredHandler;
import com.evberia.woyou.framework.service.WoYouService;
import com.evberia.woyou.framework.service.WoYouServiceEntry;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.im.NewAudioMsgBroadcastReceiver;
import com.evberia.woyou.logic.im.MediaAutoDownloadManager;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.evberia.woyou.utils.Base64Util;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalExceptionHandler;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.UriUtil;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.VoipCmdExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WoYouApp extends Application {

    private static final String TAG = "WoYouApp";

    /**
     * Set in the constructor, so the static accessors work as soon as the Application object
     * exists, before onCreate runs.
     */
    private static WoYouApp mContext;
	/**
	 * Assigned only in onServiceConnected when serviceProcess is false, so it stays null in the
	 * service process and until the asynchronous bind completes.
	 */
	private static WoYouServiceEntry mWoYouServiceEntry = null;
    /**
     * Stays false until serviceMark runs, so onServiceConnected treats the current process as the
     * UI process unless serviceMark was called before binding.
     */
    private static boolean serviceProcess;
    /**
     * Loaded lazily by getAccount and not reset by any code in this class.
     */
    private static AccountModel accountModel;
    /**
     * Receives most notifyMessage events; when it is null, the events go to
     * BasicActivity.handleNotifyMessage instead.
     */
    private static BasicActivity curActivity;
    /**
     * Receives only the QUIT_BROADCAST and DEF_RECEIVE_BROADCAST events, each sent as an empty
     * message carrying just the event type.
     */
    private static MainTabActivity mainActivity;
	
	/**
	 * notifyXMPPMessage posts listener dispatch here instead of calling listeners directly inside
	 * the binder callback.
	 */
	private DeferredHandler mXMPPHandler = new DeferredHandler();
    /**
     * Keys join the component id and the notify id with a colon, for example "{X}" and 7 give
     * "{X}:7"; each set holds every listener for that pair.
     */
    private HashMap<String, Set<INotifyListener>> mNotifyListenerMap;
	
	/**
	 * Callback that register stores and notifyXMPPMessage calls with the raw notification data.
	 */
	public interface INotifyListener {
		void onReceiver(String compontentID, int notifyID, String data);
	}
	
	public WoYouApp() {
		mContext = this;
	}
	
	private MyFriendsActivity.ChangeViewHandler mChangeViewHandler = null;
	
	/**
	 * No code in this class reads this handler except getHandler.
	 */
	public void setHandler(MyFriendsActivity.ChangeViewHandler changeViewHandler){
		this.mChangeViewHandler = changeViewHandler;
	}
	public MyFriendsActivity.ChangeViewHandler getHandler(){
		return this.mChangeViewHandler ;
	}
	
    public static void setActivityEntry(BasicActivity inActivityEntry) {
        curActivity = inActivityEntry;
        Log.debug(TAG, "设置当前页面为:" + inActivityEntry);
    }
    
    public static BasicActivity getActivityEntry() {
        return curActivity;
    }
	
	public static void setMainActivityEntry(MainTabActivity mActivityEntry) {
		mainActivity = mActivityEntry;
	}
	
    /**
     * The global exception handler is installed first, so failures during binding and map setup
     * reach it. The listener map is created after bindService, but the connection callback arrives
     * asynchronously later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
        
        bindService(false);
		
		mNotifyListenerMap = new HashMap<String, Set<INotifyListener>>();
		
		// mApp must be set before mBMapMan.init, because the static MyGeneralListener reaches
		// m_bKeyRight through it.
		mApp = this;
		mBMapMan=new BMapManager(this);
	    mBMapMan.init(mStrKey,new MyGeneralListener());
	    NewAudioMsgBroadcastReceiver.registerBroadcastReceiver(this);
	}
	
	/**
	 * startService is called before bindService so the service keeps running on its own after an
	 * unbind. Any exception from binding is dropped, which leaves the entry null; getServiceEntry
	 * then tries to bind again.
	 */
	public void bindService(boolean startPhone) {
		Intent serviceintent=new Intent(this,WoYouService.class);
		startService(serviceintent);
		try {
	        bindService(serviceintent, mServiceConnection, BIND_AUTO_CREATE);
		}catch (Exception e){
		}
	}
	
	public void stopService() {
		Intent serviceintent=new Intent(this,WoYouService.class);
		stopService(serviceintent);
	}
	
	/**
	 * Copies the login result from the service into Config only when a user id exists. Both
	 * Authorization values use HTTP Basic: for userId "u1" and token "t", the CAB header is "Basic
	 * " plus the Base64 of "u1:t". The OSE header uses the user account in place of the id.
	 */
	public void setConfig() throws RemoteException {
		
		AasResult aasResult = mWoYouServiceEntry.getAasResult();
		String userId = aasResult == null ? null : aasResult.getUserid();
		
		Config config = Config.getInstance();
		if (userId != null && config != null && aasResult != null) {
			String token = aasResult.getToken();
			String userAccount = aasResult.getUserAccount();
			
			config.setToken(token);
			config.setUserid(userId);
			config.setUserAccount(userAccount);
			config.setCabSrvUrl(aasResult.getCabgroupurl());
			config.setCabHttpsUrl(aasResult.getCabhttpsurl());
			config.setOseSrvUrl(aasResult.getRifurl());
            config.setCabAuthReq("Basic " + Base64Util.encode((userId + ":" + token).getBytes()));
            config.setStrOseAuthReq("Basic " + Base64Util.encode((userAccount + ":" + token).getBytes()));
            config.setBlogServer(aasResult.getMbplaturl());
            config.setMailServiceUrl(aasResult.getEmailurl());
            config.setVoipaddr(aasResult.getVoipaddr());
            config.setImspwd(aasResult.getImspwd());
		}
	}
	
    public static WoYouApp getContext() {
        return mContext;
    }

    public static void serviceMark() {
        // Marks only a service running in a process of its own; sharing the UI's process, the UI keeps the entry.
        for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            // The default process of an app is named after its package, so a process named like
            // "pkg:remote" sets the flag to true. If no process entry matches this pid, the flag
            // keeps its previous value.
            if (info.pid == android.os.Process.myPid()) serviceProcess = !mContext.getPackageName().equals(info.processName);
        }
    }

    public static boolean isServiceProcess() {
        return serviceProcess;
    }

    /**
     * When the entry is missing, a new bind is started, but this call still returns null because
     * the connection completes asynchronously.
     */
    public static WoYouServiceEntry getServiceEntry() {
        if (null == mWoYouServiceEntry) {
            Log.error(TAG, "与 Service 的连接不存在！");
            mContext.bindService(false);
        }
        return mWoYouServiceEntry;
    }

    /**
     * Looks up the account by the "passport" preference. When the query returns null, nothing is
     * cached and the next call queries again.
     */
    public static AccountModel getAccount() {
        if (null == accountModel) {
            accountModel = AccountDbAdapter.getInstance(mContext)
                    .queryByLoginAccount(
                            mContext.getSharedPreferences("com.lorremex.woyou", 0)
                                    .getString("passport", null));
        }
        return accountModel;
    }

    /**
     * fromHandler is true when the event came from the service callback. Only events raised
     * locally for APN_WAP or disabled network trigger deregister on the service.
     */
    public static void notifyMessage(int inEventType, String inStrEventContent, boolean fromHandler) {
        if (Constants.MessageType.QUIT_BROADCAST == inEventType) {
            if (null != mainActivity) {
                Handler handler = mainActivity.getHandler();
                handler.sendEmptyMessage(inEventType);
            }
        } else {
            // DEF_RECEIVE_BROADCAST goes to the main activity and still falls through to the
            // current-activity routing below; QUIT_BROADCAST goes to the main activity only.
            if (Constants.MessageType.DEF_RECEIVE_BROADCAST == inEventType) {
                if (null != mainActivity) {
                    Handler handler = mainActivity.getHandler();
                    handler.sendEmptyMessage(inEventType);
                }
            }
            if (null != curActivity) {
                Handler woStatusHandler = curActivity.getHandler();
                if (null != woStatusHandler) {
                    woStatusHandler.sendMessage(woStatusHandler.obtainMessage(inEventType, inStrEventContent));
                }
            } else {
                BasicActivity.handleNotifyMessage(inEventType, inStrEventContent, mContext);
            }

            if (false == fromHandler
                    && (Constants.MessageType.DEF_MSGTYPE_APN_WAP == inEventType || Constants.MessageType.DEF_MSGTYPE_DISABLE_NETWORK == inEventType)) {
                if (null != mWoYouServiceEntry) {
        			try {
        				Log.debug(TAG, "对程序进行反注册");
        				mWoYouServiceEntry.deregister();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                }
            }
            
            // For event type 1 with non-null content, pending media downloads are resumed. Failed
            // VoIP commands are resent only outside call-none mode and only when isIpChanged()
            // returns true.
            if (1 == inEventType
            		&& null != inStrEventContent) {
                MediaAutoDownloadManager.getInstance(getContext())
                        .processAllNotDownloadMedia();
                
                if (CallModeManager.isCallNoneMode()) {
                    Log.info(TAG, "VOIP_IP 监听是否变化——当前处于【非呼叫模式】 忽略");
                } else {
                    Log.info(TAG, "VOIP_IP 监听是否变化——当前处于【呼叫模式】");
                    if (ConnectionChangedReceiver.isIpChanged()) {
                        Log.info(TAG, "VOIP_网络闪断IP未改变, 重发CMD...");
                        VoipCmdExecutor.getInstance().tryToSendFailedCmd();
                    }
                }
            }
        }
    }

    /**
     * Returns null both when no entry is bound and when the remote call throws, so callers cannot
     * tell these cases apart.
     */
    public String executeCommand(String componentID, int cmdID, String cmd) {
    	String resultString = null;
    	try {
    		if (null != mWoYouServiceEntry) {
    			resultString = mWoYouServiceEntry.executeCommand(componentID, cmdID, cmd);
    		} 
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return resultString;
    }

	/**
	 * Only the first register for a key subscribes with the service. Registering the same listener
	 * twice leaves one entry, because the set is a HashSet.
	 */
	public void register (String componentID, int notifyID, INotifyListener notifyListener) {
		String key = componentID + ":" + notifyID;
		// If subNotify throws, the method returns before adding the listener and removes the empty
		// set, so a later register for the same key sends subNotify again.
		if (!mNotifyListenerMap.containsKey(key)) {
			mNotifyListenerMap.put(key, new HashSet<INotifyListener>());
			try {
				mWoYouServiceEntry.subNotify(componentID, notifyID);
			} catch (Exception e) {
				e.printStackTrace();
				mNotifyListenerMap.remove(key);
				return;
			}
		}
		mNotifyListenerMap.get(key).add(notifyListener);
	}
	
	/**
	 * Sends unSubNotify to the service only when the last listener for the key is removed. Unknown
	 * keys are ignored.
	 */
	public void unregister (String componentID, int notifyID, INotifyListener notifyListener) {
		String key = componentID + ":" + notifyID;
		if (mNotifyListenerMap.containsKey(key)) {
			mNotifyListenerMap.get(key).remove(notifyListener);
			if (mNotifyListenerMap.get(key).size() == 0) {
				mNotifyListenerMap.remove(key);
				try {
					mWoYouServiceEntry.unSubNotify(componentID, notifyID);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the raw reply of command 203, or null if the remote call throws.
	 */
	public String doAddFriend(String friendUserId, String reason) {
		PresenceData.FriendAddCmdData addCmd = new PresenceData.FriendAddCmdData();
		addCmd.setFrom(UriUtil.buildXmppJid(Config.getInstance().getUserAccount()));
		addCmd.setTo(UriUtil.buildXmppJid(friendUserId));
		addCmd.setReason(reason);
		
		// attach own profile so the other side sees who is asking
		ContactInfoModel myProfile = ContactInfoDbAdapter.getInstance(mContext)
				.queryMyProfile(Config.getInstance().getUserid());
		if (myProfile != null) {
			XmppCommonClass.Person person = new XmppCommonClass.Person();
			person.setNick(myProfile.getNickName());
			person.setSign(myProfile.getSignature());
			person.setLogo(myProfile.getFaceUrl());
			addCmd.setPerson(person);
		}
		String cmdData = addCmd.makeCmdData();
		String addFriendRetData = null;
		try {
			addFriendRetData = mWoYouServiceEntry.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 203, cmdData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return addFriendRetData;
	}
	
	/**
	 * Command 204 either accepts or declines a friend request. Any failure while sending or
	 * parsing returns silently without touching the database. On ret 0, the matching friend rows
	 * of all three subservice types get status 6 when the request was accepted and 8 when it was
	 * declined.
	 */
	public void doAuth(String friendUserId, String friendUsername, boolean authResult) {
		PresenceData.FriendAddingConfirmCmdData auth = new PresenceData.FriendAddingConfirmCmdData();
		// From is built from the own account and to from the friend's id.
		auth.setFrom(UriUtil.buildXmppJid(Config.getInstance().getUserAccount()));
		auth.setTo(UriUtil.buildXmppJid(friendUserId));
		if (authResult) {
			auth.setType(PresenceData.FriendAddingConfirmCmdData.Type.SUBSCRIBED);
		} else {
			auth.setType(PresenceData.FriendAddingConfirmCmdData.Type.UNSUBSCRIBED);
		}
		String cmdData = auth.makeCmdData();
		BaseRetData.Presence retData;
		try {
			retData = new XmlParser().parseXmlString(BaseRetData.Presence.class,
					mWoYouServiceEntry.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 204, cmdData));
		} catch (Exception e) {
			return;
		}
		if (retData.getRet() == 0) {
			int[] subservices = {FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
					FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
					FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue};
			FriendManagerDbAdapter friendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mContext);
			String userSysId = Config.getInstance().getUserid();
			List<FriendManagerModel> friendManagerModelList = friendManagerDbAdapter
					.queryBySubServiceAndFriendUserId(userSysId, subservices, friendUserId);
			if (friendManagerModelList != null && friendManagerModelList.size() >= 1) {
				Map<String, Object> params = new HashMap<String, Object>();
				if (authResult) {
					params.put("status", 6);
				} else {
					params.put("status", 8);
				}
				friendManagerDbAdapter.updateByFriendUserId(userSysId, subservices, friendUserId, params, null, true);
			}
		} else {
			Log.error(TAG, "auth 执行命令错误:" + retData.getRet());
		}
	}
	
	/**
	 * The refresh flag is set before the command is sent, so the friend list reloads from the
	 * database even if command 205 fails.
	 */
	public void doDelete(String friendUserId) {
		MyFriendsActivity.setNeedFreshFromDb(true);
		PresenceData.FriendRemoveCmdData removeCmd = new PresenceData.FriendRemoveCmdData();
		removeCmd.setFrom(UriUtil.buildXmppJid(Config.getInstance().getUserAccount()));
		removeCmd.setTo(UriUtil.buildXmppJid(friendUserId));
		try {
			String cmdData = removeCmd.makeCmdData();
			String exeResult = mWoYouServiceEntry.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 205, cmdData);
			Log.info(TAG, "exe result:" + exeResult);
		} catch (RemoteException e) {
			Log.error(TAG, "doDel :" + e.getMessage());
		}
	}
	
	/**
	 * Announces this device as online with command 201, using priority "0" and no audio or video.
	 * Unlike the friend commands, the sender address is built with buildSmXmppJid.
	 */
	public void publishPresence() {
		PresenceData.PublishCmdData publishCmd = new PresenceData.PublishCmdData();
		publishCmd.setShow(PresenceCommonClass.Show.ONLINE);
		publishCmd.setStatus("");
		publishCmd.setFrom(UriUtil.buildSmXmppJid(Config.getInstance().getUserAccount()));
		publishCmd.setPriority("0");
		PresenceCommonClass.DeviceData device = new PresenceCommonClass.DeviceData();
		device.setAudio("no");
		device.setVideo("no");
		device.setType(PresenceCommonClass.DeviceData.Type.ANDROID.getValue());
		publishCmd.setDevice(device);
		String cmdData = publishCmd.makeCmdData();
		String publishRetData;
		try {
			publishRetData = mWoYouServiceEntry.executeCommand("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}", 201, cmdData);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(TAG, "executeCommand failed, the msg is: " + e.getMessage());
			return;
		}
		Log.info(TAG, "publish online cmd xml:" + publishRetData);
	}
	
	/**
	 * In the UI process, the connection stores the entry, registers the callback stub and, if the
	 * "isLogin" preference is set, restores the session. When the service reports online, the
	 * config is filled and the new entry registered. Otherwise, when checknet returns 103, event 3
	 * is fed through the stub as if the service had sent it. In the service process, it only
	 * broadcasts NEW_SERVICE.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder getBinder) {
            Log.info(TAG, "onServiceConnected");

            if (!serviceProcess) {
                Log.info(TAG, "onServiceConnected in UI");
                mWoYouServiceEntry = WoYouServiceEntry.Stub.asInterface(getBinder);
                try {


                    mWoYouServiceEntry.registerCallback(mWoDroidEntry);
					SharedPreferences sharedPreferences = getSharedPreferences("com.lorremex.woyou", 0);
					if (sharedPreferences.getBoolean("isLogin", false)) {
						if (Constants.UserStatus.DEF_USERSTATUS_ONLINE == mWoYouServiceEntry.getUserStatus()) {
							setConfig();
							mWoYouServiceEntry.registerNewEntry();
							BasicActivity.xmppStatus = Constants.XmppConnectStatus.CONNECTED;
							BasicActivity.logining = false;
						} else if (103 == ConnectionChangedReceiver.checknet(mContext)) {
							Log.info(TAG, "App启动绑定时重登录");
							mWoDroidEntry.notifyMessage(3, null);
						}
						// Restores the id and account from the stored account row when the service
						// did not supply a user id.
						if (!Config.getInstance().hasUserid()) {
							AccountModel account = WoYouApp.getAccount();
							if (account != null) {
								Config.getInstance().setUserid(account.getUserSysId());
								Config.getInstance().setUserAccount(account.getUserId());
							}
						}
					}
                } catch (RemoteException e) {
                    Log.error(TAG, "onServiceConnected RemoteException", e);
                }
            } else {
                Log.info(TAG, "onServiceConnected in service");
                Intent intent = new Intent("com.evberia.woyou.NEW_SERVICE");
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

	/**
	 * Drops event 514 and passes every other event on with fromHandler true, so service-originated
	 * network events never trigger deregister.
	 */
	private WoYouAppEntry mWoDroidEntry = new  WoYouAppEntry.Stub() {
		@Override
		public void notifyMessage(int inEventType, String inStrEventContent) {
			if (514 != inEventType) {
				WoYouApp.notifyMessage(inEventType, inStrEventContent, true);
			}
		}
		
		@Override
        public void notifyXMPPMessage(final String componentID, final int notifyID, final String data)
        		throws RemoteException {
			// VoIP messages go straight to the VoIP executor, the rest to the registered listeners
			if ("{A0059384-7620-49df-BBE0-62BE1D63C0BC}".equals(componentID)) {
				VoipCmdExecutor.getInstance().notifyVoIPMessage(notifyID, data);
			} else {
				// The key and map are read when the runnable runs, so a listener registered or
				// removed before that point is included or skipped accordingly.
				mXMPPHandler.post(new Runnable() {
					public void run() {
						String key = componentID + ":" + notifyID;
						Set<INotifyListener> setINotifyListener = null;
						if (mNotifyListenerMap == null) {
							setINotifyListener = null;
						} else {
							setINotifyListener = mNotifyListenerMap.get(key);
						}
						if (setINotifyListener != null) {
							for (INotifyListener listener : setINotifyListener) {
								listener.onReceiver(componentID, notifyID, data);
							}
						}
					}
				});
			}
        }
	};
	
	
	/**
	 * Static so that the static nested MyGeneralListener can reach this instance; it is set in
	 * onCreate.
	 */
	static WoYouApp mApp ;
	public BMapManager mBMapMan=null;
	public String mStrKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Cleared by onGetPermissionState when the map library reports error 300; nothing in this
	 * class reads it.
	 */
	boolean m_bKeyRight = true;
	public static class MyGeneralListener implements MKGeneralListener {
		
		@Override
		public void onGetNetworkState(int iError) {

		}

		@Override
		public void onGetPermissionState(int iError) {
	        if (iError == 300){
	        	mApp.m_bKeyRight = false;
	        }
	       
		}
	}
	/**
	 * Releases the map manager and nulls the field before the superclass call, so a repeated call
	 * skips destroy.
	 */
	@Override
	public void onTerminate() {
		if (mBMapMan!=null){
			mBMapMan.destroy();
			mBMapMan=null;
		}
		super.onTerminate();
	}
}
