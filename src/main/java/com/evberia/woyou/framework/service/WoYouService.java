/*
 * A bound Android service that hosts the XMPP engine bridge, sends each engine notification to a
 * manager chosen by its component ID, and gives clients login, messaging and command calls through
 * a binder stub. onCreate registers a headset-plug receiver, a broadcast receiver and a
 * conversation-table observer, publishes the static instance, starts the engine, and fetches the
 * Messenger and RegisterServiceManager singletons; onDestroy unregisters the receivers and the
 * observer. Engine callbacks arrive through mEngineListener, and most of them are posted to
 * mHandler so the managers run on that handler's thread rather than the engine's. Notifications
 * can reach the client only after registerCallback has stored its WoYouAppEntry, because
 * mWoDroidEntry stays null until then.
 */
package com.evberia.woyou.framework.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.IBinder;
import android.os.RemoteException;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineListener;
import com.evberia.woyou.framework.net.xmpp.bridge.impl.EngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.logic.im.Message;
import com.evberia.woyou.logic.im.Messenger;
import com.evberia.woyou.logic.login.VersionUpdateLogic;
import com.evberia.woyou.logic.voip.common.HeadSetStateListener;
import com.evberia.woyou.ui.im.NotificationService;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.ui.util.WoYouHandler;
import com.evberia.woyou.utils.Base64Util;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.broadcast.BroadcastNotify;
import com.evberia.woyou.utils.lang.EnumUtils;
import com.evberia.woyou.utils.lang.RegexUtils;

import java.lang.ref.WeakReference;

/**
 * @Description: 注册服务用于处理注册和状态
 */
public class WoYouService extends Service{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private final String TAG = "WoYouService";
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static WoYouService instance;
	/**
     * 内部类WoYouServiceEntryStub的实例，扩展于WoYouServiceEntry.Stub
     * 
     */
    private final IBinder mBinder;
    
    /**
     * XMPP的引擎
     * 
     */
    private IEngineBridge mEngineBridge;
    
    /**
     * XMPP应用实例
     * 
     */
    private WoYouAppEntry mWoDroidEntry;
    
    //会话表变化监听
	private ContentObserver mObserver;
	/**
	 * Receives the two custom actions registered in onCreate; it is set to null after
	 * unregistering, so the null check in onDestroy skips a second unregister.
	 */
	private BroadcastNotify mBroadcastNotify;
	
	//注册服务管理器
    private RegisterServiceManager mRegisterManager;
    
    //消息收发管理器
	private Messenger mMessenger;
    
    //带耳机插拔的静音监听器
    private HeadSetStateListener mHeadSetStateListener;
    
    /**
     * Every engine callback except VoIP posts its work here; it is created at field
     * initialization, so it exists before onCreate runs.
     */
    private DeferredHandler mHandler = new DeferredHandler();
    
    /**
     * Returns the client callback stored by registerCallback, or null if no client has registered
     * yet.
     */
    public WoYouAppEntry getWoYouAppEntry(){
    	return mWoDroidEntry;
    }
    
    public static WoYouService getInstance(){
    	return instance;
    }
    
    /**
     * 构造函数，对代理实例进行赋值
     */
    public WoYouService()
    {
        // The stub is built once in the constructor, so onBind hands the same binder to every
        // client; the stub holds the service only through a weak reference.
        mBinder = new WoYouServiceEntryStub(this);
    }
    
    /**
     * 更新aas地址
     * 
     * @param aas_url
     */
    private void setAas_url(String aas_url) {
       	// Reached only through the binder stub; the URL is stored in the Config singleton.
       	Config.getInstance().setAas_url(aas_url);        
    }
    
    /**
     * 初始化XMPP框架并且加载动态库
     */
    private void initXMPP() {

        //xmpp通信框架的引擎
        mEngineBridge = EngineBridge.getInstance();
        //设置消息监听
        mEngineBridge.setListener(mEngineListener);
        
        //初始化框架
        int iRet = mEngineBridge.initializeFrame();
        // The result is only logged, and the component load below runs whatever value this
        // returns.
        Log.debug(TAG, "Result of initialize XMPP frame : " + iRet);
        
        //载入组件
        iRet = mEngineBridge.loadComponent("/data/data/com.lorremex/lib/libxmppservice.so");
        // Loads the native XMPP component from a fixed absolute path; this result is also only
        // logged.
        Log.debug(TAG, "Result of load component : " + iRet);
     
        //若未开启日志配置，则关闭组件日志
		 if(!Log.getLogSwitch()){
			 // When the logging switch is off, a fixed command with empty data is sent to a fixed
			 // component; its return value is ignored.
			 mEngineBridge.executeCommand("{589DBC58-96E4-416b-B946-5B51322788F9}", 65543, "");
        }
    }
    
    /**
     * 
     * @return 返回mEngineBridge实例，尚未初始化时先初始化
     */
    public IEngineBridge getEngineBridge(){
        // Lazy start for callers that arrive before onCreate; onCreate calls initXMPP
        // unconditionally, so the engine setup can run twice if this getter is used first.
        if(mEngineBridge == null){
            initXMPP();
        }
        return mEngineBridge;
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
        WoYouApp.serviceMark();
        
        //注册耳机插拔监听
        mHeadSetStateListener = new HeadSetStateListener();
        // The receiver stays registered for the life of the service and is released in onDestroy.
        registerReceiver(mHeadSetStateListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Callbacks run on WoYouHandler's handler; the null check inside guards against it having
        // been destroyed.
        mObserver = new ContentObserver(WoYouHandler.getHandler()) {					
			@Override
			public void onChange(boolean selfChange) {	
				Log.debug(TAG,"onChange ---------> 监听到会话表变化，播放提示音");
				if(WoYouHandler.getHandler() != null){
					// Debounce: any pending message 0 is removed and a new one is queued 3000 ms
					// later, so a burst of changes yields one message. For example, changes at 0
					// s, 1 s and 2.5 s produce a single message at 5.5 s.
					WoYouHandler.getHandler().removeMessages(0);
					WoYouHandler.getHandler().sendEmptyMessageDelayed(0,3000L);
				}
				
			}
		};
		// Passing true also delivers changes to URIs below the conversation URI.
		getContentResolver().registerContentObserver(URIField.CONVERSATION_URI, true, mObserver);
		
        //注册监听广播通知的广播接收器
        mBroadcastNotify = new BroadcastNotify();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("contact_notify_action");
        mFilter.addAction("feedbroadcast_notify_action");
        registerReceiver(mBroadcastNotify, mFilter);
        
        // The instance is published before initXMPP and before mMessenger and mRegisterManager are
        // assigned, so code that reaches the service through getInstance in between sees those
        // fields as null.
        instance = this;
        initXMPP();
        
        //获取消息管理器
        mMessenger=Messenger.getInstance(WoYouApp.getContext());
        mRegisterManager = RegisterServiceManager.getInstance();        
        // The user status is reset each time the service is created.
        mRegisterManager.resetUserStatus();
        
    }
    
	@Override
    public IBinder onBind(final Intent i)
    {
        // Every client gets the same stub.
        return mBinder;
    }
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.debug("PROCESS_SERVICE", android.os.Process.myUid() +"_"+ android.os.Process.myPid() );
		if(intent!=null){
			String action = intent.getAction();
			// Tokens are refreshed only when the intent's action matches REFRESH_TOKEN and the
			// register manager has been assigned.
			if(!StringUtil.isNullOrEmpty(action)&&action.equals(AlarmHeartbeatManager.TYPE.REFRESH_TOKEN.action)&&mRegisterManager!=null){
				Log.debug(TAG, "refresh Token");
				mRegisterManager.startRefreshToeken();
			}
			// This check is separate from the token check; it runs a version check with true as
			// its argument.
			if(!StringUtil.isNullOrEmpty(action)&&action.equals(AlarmHeartbeatManager.TYPE.VERSION_UPDATE.action)){
				VersionUpdateLogic.getInstance().cheackVersionUpdate(true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Only the VERSION_UPDATE timer is stopped in this method.
		AlarmHeartbeatManager.getInstance().stopTimer(AlarmHeartbeatManager.TYPE.VERSION_UPDATE);
		
	    // The static instance is cleared first, so getInstance returns null during the rest of the
	    // teardown.
	    instance = null;
	    getContentResolver().unregisterContentObserver(mObserver);
	    // The observer is unregistered before WoYouHandler is destroyed, so no new onChange
	    // callback is delivered afterwards.
	    WoYouHandler.destroy();
	   
	    if(mHeadSetStateListener != null)
	    {
	         this.unregisterReceiver(mHeadSetStateListener);
	         mHeadSetStateListener=null;
	    }
	    
		if (mBroadcastNotify != null) {
			this.unregisterReceiver(mBroadcastNotify);
			mBroadcastNotify = null;
		}
		// The superclass teardown runs after all receivers are released.
		super.onDestroy();
     }
    
    /**
     * XMPP稳定层的监听
     * 
     */
    private IEngineListener mEngineListener = new IEngineListener() {
        
        @Override
        public void notifyCallback(String componentID, int notifyID, String notificationData) {
            
            	  Log.info(TAG, "comId:" + componentID + "ntfId:" + notifyID);
			 
              // 其他组件返回错误码1003或1104时，交给注册服务处理
              if (!"{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}".equals(componentID) 
            		    && !StringUtil.equalsIgnoreCase(componentID, "{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}") 
            		    && notificationData != null
            		    && (notificationData.contains("<error-code>1003</error-code>") || notificationData.contains("<error-code>1104</error-code>"))) {
					// Runs for 1003 or 1104 error codes from any component other than the register
					// component and the one routed to PresenceServiceManager. A 1003 error from
					// any component except the VoIP one first triggers deregister. Every matching
					// case then passes a fixed 1003 registration payload to the register manager,
					// so a 1104 from the message component calls only handleNotification(4097,
					// ...1003...). This check does not return, so the same notification is also
					// routed by the branches below.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (notificationData.contains("<error-code>1003</error-code>") 
									&& !componentID.equals("{A0059384-7620-49df-BBE0-62BE1D63C0BC}")) {
								// 触发自动注销
								mRegisterManager.deregister();
							}
							mRegisterManager.handleNotification(4097, "<reg><error-code>1003</error-code></reg>");
						}
					});
					
           	}
              
              // 业务组件的消息交给PresenceServiceManager处理
              if (StringUtil.equalsIgnoreCase(componentID, "{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}")) {
            	  	// The component ID is compared ignoring case and sent to
            	  	// PresenceServiceManager with its original notifyID.
            	  	mHandler.post(new Runnable() {
						@Override
						public void run() {
							PresenceServiceManager.getInstance().handleNotification(notifyID, notificationData);
						}
					});
            	 // 消息组件
              } else if (StringUtil.equalsIgnoreCase(componentID, "{470DDA2C-3EAB-43db-AEFC-9169069B485C}")) {
            	// The type attribute of the first message element is taken from regex group 1 on
            	// the engine thread before posting, and IM_CHAT is given as the default when no
            	// type maps to an enum value.
            	String type = RegexUtils.match(notificationData, "message.+?type=\"(.+?)\"", 1);
            	final XmppConstant.MessageType msgType = EnumUtils.get(XmppConstant.MessageType.values(), type, XmppConstant.MessageType.IM_CHAT);
            	mHandler.post(new Runnable() {
					@Override
					public void run() {
						// msgType is final and captured, so the switch runs on the handler with
						// the type parsed at callback time.
						switch(msgType) {
							// 账户的Email列表主题
							case IM_EM:
								EmailServiceManager.getInstance().handleNotification(notifyID, notificationData);
								break;
								// 订阅号
							case IM_FNDBRDCST:
							case IM_FNDCMNT:
								// Both broadcast types go to BroadcastServiceManager, which
								// receives the message type in place of notifyID.
								BroadcastServiceManager.getInstance().handleNotification(msgType, notificationData);
								break;
							default:
								// Every other type, including the IM_CHAT default, goes to
								// Messenger with the raw notification.
								mMessenger.notifyCallback(componentID, notifyID, notificationData);
								break;
						}
					}
				});
              // 群组组件
              } else if ("{32B8580E-E3D7-4a7a-8919-342A67928489}".equals(componentID)) {
            	  // These three notify IDs go straight to Messenger; every other group
            	  // notification goes to GroupServiceManager and is also forwarded to the client.
            	  if(notifyID == 4131 || notifyID == 4130
            			  		|| notifyID == 4138) {
            		// 直接通知 Message
            		  mHandler.post(new Runnable() {
							@Override
							public void run() {
								mMessenger.notifyCallback(componentID, notifyID, notificationData);
							}
						});
            		  	
            	  } else {
            		// 其他群组通知
              		  mHandler.post(new Runnable() {
							@Override
							public void run() {
								GroupServiceManager.getInstance().handleNotification(notifyID, notificationData);
								try {
									// It is forwarded only if a client has registered; a
									// RemoteException is printed and the next notification is
									// still processed.
									if (mWoDroidEntry != null) mWoDroidEntry.notifyXMPPMessage(componentID, notifyID, notificationData);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						});
            	  }
            	// 注册服务通知
                } else if ("{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}".equals(componentID)) {
                	// Registration notifications go to the register manager unchanged, with their
                	// own notifyID.
                	mHandler.post(new Runnable() {
						@Override
						public void run() {
                			Log.info(TAG, "Register notifyID = "+notifyID);
            				mRegisterManager.handleNotification(notifyID, notificationData);
						
						}
					});
            		
            	} else if ("{A0059384-7620-49df-BBE0-62BE1D63C0BC}".equals(componentID)) {
            		// VoIP消息直接转发
            		try {
            			// VoIP notifications are forwarded on the calling engine thread rather
            			// than posted, so they can reach the client ahead of earlier notifications
            			// that are still queued on mHandler.
            			if (mWoDroidEntry != null) mWoDroidEntry.notifyXMPPMessage(componentID, notifyID, notificationData);
			        } catch (RemoteException e) {
			            Log.error(TAG, "VOIP_CMD>>" + e);
			        }   
            	}
              else
              {
            	  // Notifications from unmatched components are forwarded to the client unchanged
            	  // if one is registered.
            	  mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (mWoDroidEntry != null) mWoDroidEntry.notifyXMPPMessage(componentID, notifyID, notificationData);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
              }
              
        }
    };
    
    /**
     * 
     * @Title: subNotify
     * @Description: 订阅消息
     * @param @param comId
     * @param @param cmdId
     * @param @return
     * @return int
     */
    public int subNotify(String comId, int cmdId){
        // Uses mEngineBridge directly rather than getEngineBridge, so it relies on initXMPP having
        // already run in onCreate.
        return mEngineBridge.subNotify(comId, cmdId);
    }
    
    public int unSubNotify(String comId, int cmdId){
        return mEngineBridge.unSubNotify(comId, cmdId);
    }

    /**
     * 
     * @Title: executeCommand
     * @Description: 执行命令和收发消息
     * @param @param comId
     * @param @param cmdId
     * @param @param data
     * @param @return
     * @return String
     */
    public String executeCommand(String comId, int cmdId, String data) {
        // Like subNotify, this goes straight to the field and does not start the engine lazily.
        return mEngineBridge.executeCommand(comId, cmdId, data);
    }
    
    /**
     * 代理内部类
     * 
     * 注册服务的远程接口代理类的实例
     * 
     */
    static class WoYouServiceEntryStub extends WoYouServiceEntry.Stub
    {
        /**
         * Weakly held so that the binder, which clients can keep, does not keep the service alive;
         * once it is cleared, each method returns its fallback value.
         */
        WeakReference<WoYouService> mService;
        
        WoYouServiceEntryStub(WoYouService service)
        {
            mService = new WeakReference<WoYouService>(service);
        }


        @Override
        public void registerCallback(WoYouAppEntry inWoYouAppEntry) throws RemoteException {
            if (mService.get() != null)
            {
                mService.get().registerCallback(inWoYouAppEntry);
            }
        }
     
        @Override
        public int getUserStatus() throws RemoteException
        {
            if (mService.get() != null)
            {
                return mService.get().getUserStatus();
            }
            
            // 1 is the status reported when the service is gone.
            return 1;
        }
        
        @Override
        public boolean doLogin(String inStrPassport, String inStrPassword, String inStrVerifyCode, long delayType) throws RemoteException {
            if (mService.get() == null)
            {
                return false;
            }
            else
            {
                return mService.get().doLogin(inStrPassport, inStrPassword, inStrVerifyCode, delayType);
            }
        }
        
        @Override
        public String deregister() throws RemoteException {
            
            if (mService.get() != null)
            {
                return mService.get().deregister();
            }
            
            return null;
        }
        
        @Override
        public int getUploadProgress(String id) throws RemoteException {
        	 if (mService.get() != null)
             {
                 // Reads the service's mMessenger field directly; the fallback below returns a
                 // progress of 0.
                 return mService.get().mMessenger.getUploadProgress(id);
             }
             return 0;
        }
        
        @Override
        public boolean sendMessage(Message message) throws RemoteException {
            if (mService.get() != null) {
    			return mService.get().sendMessage(message);
    		} else {
    			return false;
    		}
        }

        @Override
        public int subNotify(String comId, int cmdId) throws RemoteException
        {
            if (mService.get() != null)
            {
                return mService.get().subNotify(comId, cmdId);
            }
            
            // -1 signals that the service is gone; unSubNotify and doLogout use the same value.
            return -1;
        }

        @Override
        public int unSubNotify(String comId, int cmdId) throws RemoteException
        {
            if (mService.get() != null)
            {
                return mService.get().unSubNotify(comId, cmdId);
            }
            
            return -1;
        }

        @Override
        public String executeCommand(String comId, int cmdId, String data) throws RemoteException
        {
            if (mService.get() != null) {
                return mService.get().executeCommand(comId, cmdId, data);
            }
            
            return null;
        
        }
        /**
         * 注销
         * @return int  状态码
         * @throws RemoteException
         */
        @Override
        public int doLogout() throws RemoteException
        {
        	if (mService.get() != null) {
                // Logout also clears the unread-message notification; see doXmppLogout.
                return mService.get().doXmppLogout();
            }
        	return -1;
        }
        /**
         * 设置Aas服务地址
         * @param aas_url  aas服务地址
         * @throws RemoteException
         */
        @Override
        public void setAas_url(String aas_url) throws RemoteException {
         	 if (mService.get() != null) {
         		mService.get().setAas_url(aas_url);
         	 }
        }
        /**
         * 重置用户状态
         */
        @Override
        public void resetUserStatus(){
        	if (mService.get() != null) {
         		mService.get().resetUserStatus();
         	 }
        }
        /**
         * 注册新用户
         * @throws RemoteException
         */
        @Override
        public void registerNewEntry() throws RemoteException{
        	if (mService.get() != null) {
         		mService.get().registerNewEntry();
         	}
        }
        /**
         * 获取新token
         * @throws RemoteException
         */
        @Override
        public void getNewToken() throws RemoteException{
        	if (mService.get() != null) {
         		mService.get().getNewToken();
         	}
        }
        /**
         * 获取AasResult
         * @return AasResult
         * @throws RemoteException
         */
        @Override
        public AasResult getAasResult() throws RemoteException{
        	if (mService.get() != null) {
         		return mService.get().getAasResult();
         	}
        	return null;
        }
        @Override
		public boolean showMsgNotification() throws RemoteException {
        	if (mService.get() != null) {
                // The service is only checked for presence; the result comes from the
                // NotificationService singleton.
                return  NotificationService.getInstance().showMsgNotification();
            }
			return false;
		}
    } 
    
    /**
     * 
     * @Title: getUserStatus
     * @Description: 获得用户状态并返回
     * @param @return
     * @return int
     */
    public int getUserStatus() {
     
        // mRegisterManager is assigned in onCreate, so this relies on the service having been
        // created.
        return mRegisterManager.getUserStatus();
    }
    
    /**
     * 
     * @Title: deregister
     * @Description: xmpp注销
     * @param @return
     * @return String
     */
    public String deregister(){
        
        String flag = null;
        try {
        	// Any exception from the manager is printed and swallowed, and null is returned in
        	// that case.
        	flag = mRegisterManager.deregister();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return flag;
    }
    
    /**
     * 
     * @Title: getAasResult
     * @Description: 获得当前用户信息(AasResult)
     * @param @return
     * @return AasResult
     * 
     */
    public AasResult getAasResult(){
    	return mRegisterManager.getAasResult();
    }
    
    /**
     * 刷新Token
     */
    public void getNewToken(){
    	mRegisterManager.getNewToken();
    }
    
    
    /***
     * 保存客户端接口，即之后只通过此接口函数来调用功能
     * 
     * @param inWoYouAppEntry
     * @throws RemoteException
     */
	public void registerCallback(WoYouAppEntry inWoYouAppEntry) throws RemoteException {
		
		// Storing the callback replaces any earlier client, and the same entry is also handed to
		// the register manager.
		mWoDroidEntry = inWoYouAppEntry;
		
		mRegisterManager.registerCallback(inWoYouAppEntry);
	}


	
	/**
	 * 用户登录
	 * 
	 * @param passport
	 * @param psw
	 * @param delayType
	 * @return
	 */
	public boolean doLogin(String passport, String psw, String inStrVerifyCode, long delayType) throws RemoteException {
		return mRegisterManager.doLogin(passport, psw, inStrVerifyCode, delayType);
	}
	
	/**
	 * 重置用户状态
	 */
	public void resetUserStatus()
	{
		mRegisterManager.resetUserStatus();
	}
	
	/**
	 * xmpp注销
	 * @return  注销结果
	 */
	public int doXmppLogout() throws RemoteException {
        int idRet = -1;
        
        // The unread-message notification is cancelled before logout, whatever logout returns.
        NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_MSG);
        
        // idRet starts at -1 but is always overwritten by the manager's result.
        idRet = mRegisterManager.doXmppLogout();
        
        return idRet;
    }
	
	/**
	 * 注册新用户
	 */
	public void registerNewEntry(){
		mRegisterManager.registerNewEntry();
	}
	
	/**
	 * 发送消息
	 * 
	 * @param message
	 * @return
	 */
	public boolean sendMessage(Message message) {
		return mMessenger.sendMessage(message);
		
	}
	
	 
	public String getRequestAuth() {
		// Builds an HTTP Basic header from "userid:token", encoded with the platform default
		// charset. For example, userid 42 and token "abc" give "42:abc", which becomes "Basic
		// NDI6YWJj"; getAasResult is called once for each part.
		return "Basic " + Base64Util.encode((String.valueOf(getAasResult().getUserid())
				+ ":" + getAasResult().getToken())
				.getBytes());

	}
    
}
