/*
 * Wraps a native VoIP engine reached through the UniSwitch singleton. Each operation builds an XML
 * string, sends it with executeCommand to a component id and command number, and reads fields such
 * as ret, id, handle or volume back out of the XML reply through FastVoIPUtils. Loading the class
 * loads the native libraries and creates the single instance. login refuses to run until init has
 * set isInit, and unInit clears it again. The shared state is the context and notify object passed
 * to init, the isInit flag, and the ring play handle that links starting and stopping the ring.
 * Notifications passed to notifyCallBack are rebroadcast as Intents limited to the app's own
 * package.
 */
package com.huawei.fast.voip;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.huawei.fast.voip.bean.AudioCapsBean;
import com.huawei.fast.voip.bean.BaseBean;
import com.huawei.fast.voip.bean.RedialBean;
import com.huawei.fast.voip.bean.SystemSetting;
import com.huawei.fast.voip.uniswichcallback.IUniSwitchCallBack;
import com.lorremex.R;

import dorranex.UniSwitch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * Singleton with a private constructor. Every public command method is synchronous: it blocks on
 * executeCommand and turns the reply into an int code, a String or a bean, while results that
 * arrive later come in through notifyCallBack.
 */
public class FastVoIPImpl implements IUniSwitchCallBack {
    
    /**
     * File name the raw resource is copied to under DATA_FOLDER, used only on the non-armv7 branch
     * of the static block.
     */
    private final static String LIB_NAME = "libfastmedia.so";
    
    private static final String TAG = "FastVoIPImpl";
    
    /**
     * APP程序目录
     */
    private final static String DATA_FOLDER = String.format("/data/data/%s",
        WoYouApp.getContext().getPackageName());
    
    /**
     * Assigned only at the end of the static block, after every library has loaded, so getInstance
     * hands out an object whose native code is already in place.
     */
    private static FastVoIPImpl instance;
    
    /**
     * <br>功能简述:静态代码块，进行加载so库
     * <br>功能详细描述:
     * <br>注意:
     */
    static {
        // Static initializers run in source order, so DATA_FOLDER above is already set when
        // copyMediaLib runs here. Lower-casing lets the armv7 test match text such as "ARMv7
        // Processor". If the test fails, the other media manager build is loaded and the media
        // library is loaded from the copied file path rather than by library name.
        String cpuInfo = getCpuInfo().toLowerCase();
        Log.info(TAG, "cpuinfo:" + cpuInfo);
        if (cpuInfo.indexOf("armv7") > -1) {

    		System.loadLibrary("media_manager_gcc.armv7n");
    		System.loadLibrary("fastmedia");
        } else {

    		System.loadLibrary("media_manager_gcc.arm9e");
            String libpath = copyMediaLib();
            System.load(libpath);
    		
        }
 
        
        // These loads are shared by both CPU branches and happen before the instance is created,
        // so the UniSwitch field initializer in the constructor runs with the native libraries
        // present.
        System.loadLibrary("FastKDCore");
        System.loadLibrary("us");
        System.loadLibrary("sipstack");

        
        System.loadLibrary("FastFx");
        System.loadLibrary("sdp");
        instance = new FastVoIPImpl();
		
    }

    /**
     * <br>功能简述:获取当前CPU信息
     * <br>功能详细描述:
     * <br>注意:
     */
    private static String getCpuInfo(){
        // Reads only the first line of /proc/cpuinfo, splits it on runs of whitespace and keeps
        // the tokens from index 2 on, each followed by a space. For example, "Processor : ARMv7
        // Processor rev 2 (v7l)" becomes "ARMv7 Processor rev 2 (v7l) ". An IOException is
        // swallowed and leaves the empty string, which takes the non-armv7 branch.
        String str1="/proc/cpuinfo";
        String cpuInfo="";
        String[] arrayOfString;
        try{
            FileReader fr=new FileReader(str1);
            BufferedReader localBufferedReader=new BufferedReader(fr,8192);
            arrayOfString=localBufferedReader.readLine().split("\\s+");
            for(int i=2;i<arrayOfString.length;i++){
          cpuInfo=cpuInfo+arrayOfString[i]+" ";
            }
            localBufferedReader.close();
        }catch(IOException e){

        }
        Log.info(TAG, "cpuinfo:" + cpuInfo);
        return cpuInfo;
        }
    
    /**
     * Notify object passed to init. notifyCallBack only checks it for null and does not call it,
     * so it decides whether notifications are forwarded at all.
     */
    private FastVoIPNotify fastRCSNotify = null;
    
    /**
     * Context from init. It supplies the package name for the library path and the broadcast
     * action, sends the broadcasts, and gives access to the Wi-Fi service. It is null until init
     * runs.
     */
    private Context mContext = null;
    
    /**
     * Set by init and cleared by unInit. login is the only method that checks it.
     */
    private boolean isInit = false;
    
    /**
     * Only stored and returned through its accessor pair. Nothing in this class sets it from
     * registration results.
     */
    private boolean isRegSuccess = false;
    
    /**
     * UniSwitch 操作。
     */
    private UniSwitch uniSwitch = UniSwitch.getInstance();
    
    /**
     * <br>功能简述:媒体库拷贝
     * <br>功能详细描述:
     * <br>注意:
     */
    static private String copyMediaLib() {
        // Copies the R.raw.libfastmedia resource to DATA_FOLDER/LIB_NAME and returns that path for
        // System.load.
        String libpath = String.format("%s/%s", DATA_FOLDER, LIB_NAME);
        Log.info(TAG, libpath);
        File file = new File(libpath);

        OutputStream os = null;
        InputStream is = null;

        try {
            // The resource is streamed in 1024-byte chunks, and each write uses the byte count
            // that read returned, so the last partial chunk is not padded.
            byte[] buffer = new byte[1024];

            // A file already at the path is reused only if it is not older than the installed
            // package, so an updated raw resource is copied out again.
            if (file.exists() && file.lastModified() >= new File(
                WoYouApp.getContext().getApplicationInfo().sourceDir).lastModified()) {

                return libpath;
            }

            is = WoYouApp.getContext().getResources().openRawResource(R.raw.libfastmedia);
            Log.info(TAG, is.toString());

            os = new FileOutputStream(libpath);
            int redBytes = 0;

            while ((redBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, redBytes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Removes a partly written file so the timestamp check above cannot reuse it on the
            // next start.
            file.delete();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        // The path is returned after the streams are closed in finally, so the file is complete on
        // disk when the static block loads it.
        return libpath;

    }
    
    /**
     * 私有化构造器
     */
    private FastVoIPImpl(){
    }
    
    /**
     * <br>功能简述: 获取 FastVoIPImpl 实现类
     * <br>功能详细描述: 
     */
    public static FastVoIPImpl getInstance(){
        // Never creates an instance. The static block has already set it before any caller can
        // reach this method.
        return instance;
    }
    
    /**
     * <br>功能简述: 获取通知实现类
     * <br>功能详细描述: 
     */
    public FastVoIPNotify getFastVoIPNotify(){
        return fastRCSNotify;
    }
    
    /**
     * <br>功能简述:初始化函数
     * <br>功能详细描述:初始化工作
     * <br>注意:
     * @param  context 上下文
     * @param  fastRCSNotify 通知实现类
     * @param  isOpenFastVoIPLog 是否打开fast voip日志
     * @return  boolean 初始化是否成功
     */
    public boolean init(Context context, FastVoIPNotify fastRCSNotify, boolean isOpenFastVoIPLog){
        // The context must be stored before initModule, because initModule builds the component
        // directory from getPackageName, which reads mContext. Next the engine frame is brought up
        // and components are loaded, notifications are subscribed, and the log switch is applied.
        // The method always returns true, whatever the engine return codes are.
        Log.debug(TAG, "init| Enter");
        this.fastRCSNotify = fastRCSNotify;
        this.mContext = context;
        
        /*
         * 初始化平台
         */
        initModule();
        /*
         * 注册通知
         */
        subNotify();
        /*
         * 设置fast voip的日志
         */
        initFastVoIPLog(isOpenFastVoIPLog);
        
        isInit = true;
        
        Log.debug(TAG, "init| End");
        return true;
    }
    
    /**
     * <br>功能简述:Fast SDK初始化
     * <br>功能详细描述:
     * <br>注意:
     */
    public void initFastSdk(){
        // Kept apart from init. It sends the work-directory system setting first and then the call
        // and audio configuration.
        initSystemSetting();
        initCallConfig();
    }
    
    /**
     * <br>功能简述:初始化Fast 平台
     * <br>功能详细描述:
     * <br>注意:
     */
    private void initModule(){
        // initializeFrame comes before any loadComponent call. Every return code is only logged,
        // so a failed load does not stop the components after it. The .so files are expected in
        // the app's lib directory under /data/data/<package>/lib/.
        Log.debug(TAG, "initModule| Enter");
        
        int iRet = uniSwitch.initializeFrame();
        Log.debug(TAG, "initModule |initializeFrame:" + iRet);
        //获取libSipStackService的路径
        
        String libPath = "/data/data/"+getPackageName()+"/lib/";
        // 加载 libSipStackService.so
        iRet = uniSwitch.loadComponent(libPath+"libSipStackService.so");
        Log.debug(TAG, "initModule |loadmodule libSipStackService.so:" + iRet);
        // 加载 libSubService.so
        iRet = uniSwitch.loadComponent(libPath+"libSubService.so");
        Log.debug(TAG, "initModule |loadmodule libSubService.so:" + iRet);
        // 加载 libRegService.so
        iRet = uniSwitch.loadComponent(libPath+"libRegService.so");
        Log.debug(TAG, "initModule |loadmodule libRegService.so:" + iRet);
        // 加载 libMediaService.so
        iRet = uniSwitch.loadComponent(libPath+"libMediaService.so");
        Log.debug(TAG, "initModule |loadmodule libMediaService.so:" + iRet);
        // 加载 libCallService.so
        iRet = uniSwitch.loadComponent(libPath+"libCallService.so");
        Log.debug(TAG, "initModule |loadmodule libCallService.so:" + iRet);
        
        Log.debug(TAG, "initModule| End");
    }
    
    /**
     * <br>功能简述：注册通知，加载回调函数
     * <br>功能详细描述：
     * <br>注意
     */
    private void subNotify(){
        // Registers notification ids with three component ids on the engine. Any matching
        // notification that reaches notifyCallBack is forwarded with its component id and
        // notification id. The same number, 4098, is subscribed under two different component ids,
        // and the engine tells them apart by the component.
        Log.debug(TAG, "subNotify| Enter");
        //注册通知
        uniSwitch.subNotify("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 4096);  
        uniSwitch.subNotify("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 4097);  
        uniSwitch.subNotify("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 4098);  
        uniSwitch.subNotify("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 4099);

        //注册呼叫服务回调
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4102);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4098);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4104);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4105);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4100);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4101);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4107);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4109);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4106);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4108);
        uniSwitch.subNotify("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4110);
        
        uniSwitch.subNotify("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 4186);
        uniSwitch.subNotify("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 4169);
        uniSwitch.subNotify("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 4176);
        Log.debug(TAG, "subNotify| End");
    }
    
    /**
     * <br>功能简述：注销
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public int logout(int regId) {
        // Thin wrapper that returns the ret field from sendLogoutCommand for the given
        // registration id.
        Log.debug(TAG, "longout| Enter");
        int iRet = sendLogoutCommand(regId);
        Log.debug(TAG, "longout| End");
        return iRet;
    }
    
    /**
     * <br>功能简述:退出时反初始化
     * <br>功能详细描述:
     * <br>注意:
     */
    public void unInit(){
        // The ring is stopped first, while the media component is still loaded. The components are
        // then unloaded one by one and the frame is released last, after everything that depends
        // on it. Clearing isInit makes later login calls return -1 until init runs again.
        Log.debug(TAG, "unInit| Enter");
        /*
         * 停止铃音
         */
        stopFastVoIPRingService();
        //发送系统组件命令
    	UniSwitch.getInstance().executeCommand("{79A93AC2-47E8-4985-A75B-7EC4C79C0FD0}",
            65537, "");
        
        //退出正常释放
        int iRet = UniSwitch.getInstance().unloadComponent("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}");
        Log.debug(TAG, "unInit |unloadmodule FAST_COM_CALL_ID : " + iRet);
        
        iRet = UniSwitch.getInstance().unloadComponent("{8836E13D-A307-43DF-8C88-B7783DC728BF}");
        Log.debug(TAG, "unInit |unloadmodule FAST_COM_REGISTER_ID : " + iRet);
        
        iRet = UniSwitch.getInstance().unloadComponent("{C560987C-AD84-40B7-8D17-84583CC090ED}");
        Log.debug(TAG, "unInit |unloadmodule FAST_COM_SUBSCRIBE_ID : " + iRet);
        
        iRet = UniSwitch.getInstance().unloadComponent("{3F765D68-5BE7-4BF1-A413-A02AF614461B}");
        Log.debug(TAG, "unInit |unloadmodule FAST_COM_SIPSTACK_ID : " + iRet);
        
        //释放平台
        UniSwitch.getInstance().uninitializeFrame();
        isInit = false;
        Log.debug(TAG, "unInit | End");
    }
    
    /**
     * <br>功能简述：初始化协议栈
     * <br>功能详细描述：
     * <br>注意
     */
    private void initSipStack(){
        //下发协议栈命令1后再下发协议栈配置
        uniSwitch.executeCommand("{3F765D68-5BE7-4BF1-A413-A02AF614461B}", 1, "");
        // Only the reply to the configuration command is logged. The reply to the command sent
        // before it is discarded.
        String result = uniSwitch.executeCommand("{3F765D68-5BE7-4BF1-A413-A02AF614461B}", 2, FastVoIPUtils.buildInitSipParam());
        Log.debug(TAG, "initSipStack | FAST_SIPSTACK_CMD_CONFIG  result:" + result);
    } 
    
    /**
     * <br>功能简述：初始化呼叫配置信息
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    private String initCallConfig(){
        // The call configuration is sent first. The engine's audio capabilities are then queried,
        // and if at least one playback device is reported, the first entry's index is stored in
        // FastVoIPConfig as a string. After that the audio capability command goes out, and its
        // reply is what the method returns.
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 1, FastVoIPUtils.buildCallConfigParam());
        Log.debug(TAG, "initCallConfig | FAST_CALL_CMD_CONFIG  result:" + result);
        
        //获取音频播放设备的index
        AudioCapsBean audioCapsBean = sendGetAudioCapsCommand();
        if (null != audioCapsBean && null != audioCapsBean.getDevice() && null != audioCapsBean.getDevice().getPlaybackListInfo() && !audioCapsBean.getDevice().getPlaybackListInfo().getpList().isEmpty()) {
            List<AudioCapsBean.PlaybackInfo>  pList = audioCapsBean.getDevice().getPlaybackListInfo().getpList();
            if(pList.size() >= 1){
                //默认指向第一个
                FastVoIPConfig.getInstance().setDevice_playbackIndex(String.valueOf(pList.get(0).getIndex()));
            }
        }
        //设置音频能力
        result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 4, FastVoIPUtils.buildMediaAudioCapsParam());
        Log.debug(TAG, "initCallConfig | E_MEDIA_CMD_SET_AUDIO_CAPS  result:" + result);
        Log.debug(TAG, "initCallConfig | End");
        return result;
    } 
    
    /**
     * <br>功能简述：设置日志开关
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    private boolean initFastVoIPLog(boolean isOpenFastVoIPLog){
        // When logging is off, nothing is sent to the engine. The log directory is created before
        // the switch command so the engine has somewhere to write. The method always returns true.
        if (isOpenFastVoIPLog) {
            FastVoIPUtils.makeDir(FastVoIPConfig.getInstance().getFastVoIPLogDir());
            String result = uniSwitch.executeCommand("{79A93AC2-47E8-4985-A75B-7EC4C79C0FD0}", 65540, FastVoIPUtils.buildLogSwitchParam());
            Log.debug(TAG, "initFastVoIPLog | FAST_SYSTEM_CMD_LOGSWITCH  result:" + result);
        }
        return true;
    } 
    /**
     * <br>功能简述：系统设置
     * <br>功能详细描述：
     * <br>注意
     */
    private void initSystemSetting(){
        // The work directory is created on disk first, then a SystemSetting bean holding that path
        // is serialized to XML and sent as a system component command.
        Log.debug(TAG, "initSystemSetting | Enter");
        // 判断目录是否存在，如果不存在则创建目录
        FastVoIPUtils.makeDir(FastVoIPConfig.getInstance().getWorkDir());
        SystemSetting systemSetting = new SystemSetting();
        systemSetting.setWorkDir(FastVoIPConfig.getInstance().getWorkDir());
        String result = uniSwitch.executeCommand("{79A93AC2-47E8-4985-A75B-7EC4C79C0FD0}", 65536, FastVoIPUtils.getSerializationXml(systemSetting));
        Log.debug(TAG, "initSystemSetting | End : "+result);
    }
    
    
    /**
     * <br>功能简述：发送登录信息
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public int login(){
        // Returns -1 when init has not run. Otherwise the local IP is stored in FastVoIPConfig
        // before the SIP stack, media and register parameter builders are called. The returned
        // registration id is the reply's id field, which callers later pass to refreshLogin and
        // logout.
        Log.debug(TAG, "login | Enter");
        if(!isInit){
        	Log.debug(TAG, "login | not init ");
        	return -1;
        }
        // 读取本地IP
        FastVoIPConfig.getInstance().setLocalIp(getLocalIpAddress());
        // 初始化协议栈
        initSipStack();
        // 初始化媒体配置
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 1, FastVoIPUtils.buildMediaConfigParam());
        Log.debug(TAG, "initMediaConfig | E_MEDIA_CMD_CONFIG  result:" + result);
        // 初始化注册
        result = uniSwitch.executeCommand("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 3,
            FastVoIPUtils.buildRegisterParam());
        Log.debug(TAG, "login | send reg result : " + result);
        //解析注册ID
        int regid = FastVoIPUtils.getXmlId(result, "id");
        Log.debug(TAG, "login | End login regid : " + regid);
        return regid;
    }
        
    /**
     * <br>功能简述：重复登录的方法
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public int refreshLogin(int regId){
        // Sends the same register command number as login, but with refresh parameters for an
        // existing registration id. It returns the ret field rather than an id.
        Log.debug(TAG, "refreshLogin | Enter");
        String result = uniSwitch.executeCommand("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 3,
            FastVoIPUtils.buildRefreshRegisterParam(regId));
        Log.debug(TAG, "refreshLogin | send reg result : " + result);
        //解析返回值
        int ret = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "login | End login result : " + ret);
        return ret;
    }
    
    /**
     * <br>功能简述：发送注销请求
     * <br>功能详细描述：
     * <br>注意
     * @return
    */
    public int sendLogoutCommand(int regId){
        // Sends the unregister command for regId and returns the reply's ret field. The full reply
        // is logged.
        Log.debug(TAG, "sendLogoutCommand | Enter");       
        String result = uniSwitch.executeCommand("{8836E13D-A307-43DF-8C88-B7783DC728BF}", 4,
            FastVoIPUtils.buildUnRegisterParam(regId));
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendLogoutCommand | End result : " + result);
        return iRet;
    }
    
    /**
     * <br>功能简述：发送新呼叫请求
     * <br>功能详细描述：
     * <br>注意
     * @return callId
     */ 
    public int sendNewCallCommand(String callNum ,String callType){
        // ret, id and session-id are all read from one reply. Any nonzero ret forces callId to -1,
        // so no session is recorded. For example, ret 0 with id 5 and session-id 9 stores a
        // session (5, 9) with status 2 and returns 5, while ret 1 returns -1 even if an id is
        // present.
        Log.debug(TAG, "sendNewCallCommand | Enter");       
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 2,
            FastVoIPUtils.buildNewCallParam(callNum,callType));
        int ret = FastVoIPUtils.getXmlId(result, "ret");
        int callId = FastVoIPUtils.getXmlId(result, "id");
        int sessionId = FastVoIPUtils.getXmlId(result, "session-id");
        if(ret != 0){
            callId = -1;
        }
        if(callId != -1 ){
            //添加操作
            FastCallSession callSession = new FastCallSession();
            
            callSession.setCallId(callId);
            callSession.setSessionId(sessionId);
            callSession.setStatus(2);
            FastCallSessionManager.getInstance().addCallSession(callSession);
        }
        
        Log.debug(TAG, "sendNewCallCommand | End : " + result);
        return callId;
    }
    
    /**
     * <br>功能简述：发送接听请求
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendAnswerCallCommand(int callId, String callType){
        // Serializes a BaseBean that carries only the call id, sends the answer command to the
        // call component and returns ret. callType is not used in the request.
        Log.debug(TAG, "sendAnswerCallCommand | Enter");  
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 3,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendAnswerCallCommand | End : " + result);
        return iRet;
    } 
    
    /**
     * <br>功能简述：发送挂断请求
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendCloseCallCommand(int callId, int code){
        // The ring is stopped and the local session record removed before the close command is
        // sent. Both happen whatever ret the engine returns.
        Log.debug(TAG, "sendCloseCallCommand | Enter");
        //停止铃音
        stopFastVoIPRingService();
        //删除呼叫会话记录
        FastCallSessionManager.getInstance().delCallSession(callId);
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        baseBean.setCode(code);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 4,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendCloseCallCommand | End : " + result);
        return iRet;
    }
    
    /**
     * <br>功能简述:停止铃音
     * <br>功能详细描述:
     * <br>注意:
     */
    public int stopFastVoIPRingService() {
        // Stops whatever handle startFastVoIPRingService last stored. If no ring was ever started,
        // -1 is sent. The field is not reset afterwards, so a later stop sends the same handle
        // again.
        Log.debug(TAG, "stopFastVoIPRingService | Enter");
        
        int iRet = sendEndFileCommand(playFileHandle);
        Log.debug(TAG, "stopFastVoIPRingService | iRet :" + iRet);
        
        Log.debug(TAG, "stopFastVoIPRingService | End");

        return iRet;
    }
    
    /**
     * <br>功能简述:发送停止播放文件命令
     * <br>功能详细描述:
     * <br>注意:
     */
    public int sendEndFileCommand(int handle) {
        // Builds <media><handle>h</handle></media> and returns the ret field of the media
        // component's reply.
        Log.debug(TAG, "stopEndFileCommand | Enter");
        StringBuffer sb = new StringBuffer();
        sb.append("<media>");
        sb.append("<handle>" + handle + "</handle>");
        sb.append("</media>");
        
        int iRet = FastVoIPUtils.getXmlId(uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            41, sb.toString()), "ret");
        Log.debug(TAG, "stopEndFileCommand | iRet :" + iRet);
        
        Log.debug(TAG, "stopEndFileCommand | End");
        
        return iRet;
    }
    
    /**
     * <br>功能简述:发送播放音频命令
     * <br>功能详细描述:
     * <br>注意:
     */
    public int sendPlayFileCommand(String filename, int loop, int playback_index) {
        // The file name, loop count and playback index go into the XML as given. The handle is
        // read only when ret is not -1. For example, a reply with ret 0 and handle 3 returns 3,
        // and a reply with ret -1 returns -1.
        Log.debug(TAG, "sendPlayFileCommand | Enter");
        StringBuffer sb = new StringBuffer();
        sb.append("<media>");
        sb.append("<filename>" + filename + "</filename>");
        sb.append("<loops>" + loop + "</loops>");
        sb.append("<playback-index>" + playback_index + "</playback-index>");
        sb.append("</media>");
        
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            40, sb.toString());
        int ret = FastVoIPUtils.getXmlId(result, "ret");
        int iRet = -1;
        if (ret != -1) {
            iRet = FastVoIPUtils.getXmlId(result, "handle");
            Log.debug(TAG, "sendPlayFileCommand | handle :" + iRet);
            Log.debug(TAG, "sendPlayFileCommand | End");
        }
        return iRet;
    }
    
    /**
     * Links startFastVoIPRingService to stopFastVoIPRingService. It is -1 until a ring is started
     * and is overwritten by each start, so only the most recent ring can be stopped.
     */
    private int playFileHandle = -1;
    
    /**
     * Always plays on playback index 0, not the index stored by initCallConfig. A failed play
     * stores -1 as the handle.
     */
    public void startFastVoIPRingService(String filename, int loop) {
        Log.debug(TAG, "startFastVoIPRingService | Enter");
        
        playFileHandle = sendPlayFileCommand(filename, loop, 0);
        Log.debug(TAG, "startFastVoIPRingService | playFileHandle :" + playFileHandle);
        Log.debug(TAG, "startFastVoIPRingService | End");
        
    }
    
    /**
     * <br>功能简述：发送保持请求
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendHoldCommand(int callId){
        // Same request pattern as answer: a BaseBean holding the call id, sent to the call
        // component, returning ret.
        Log.debug(TAG, "sendHoldCommand | Enter");  
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 5, xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendHoldCommand | End : " + result);
        return iRet;
    } 
    
    /**
     * <br>功能简述：发送取回请求
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendRetrieveCommand(int callId){
        // Mirror of sendHoldCommand that uses the next call command number. It returns ret.
        Log.debug(TAG, "sendRetrieveCommand | Enter");  
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 6,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendRetrieveCommand | End : " + result);
        return iRet;
    }
    
    /**
     * <br>功能简述：发送获取远端号码
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public String sendGetRemoteNumCommand(int callId){
        // Returns null unless ret is exactly 0. In that case it returns the remote-number field
        // read with getXmlUri.
        Log.debug(TAG, "sendGetRemoteNumCommand | Enter");  
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 34,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        String remoteNum = null;
        if(iRet == 0){
            remoteNum = FastVoIPUtils.getXmlUri(result, "remote-number");
        }
        Log.debug(TAG, "sendGetRemoteNumCommand | End : " + result);
        return remoteNum;
    }
    
    /**
     * <br>功能简述：发送获取通话状态
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public String sendGetCallStateCommand(int callId){
        // Same ret-0 gate as sendGetRemoteNumCommand, but it reads the state field instead.
        Log.debug(TAG, "sendGetCallStateCommand | Enter");  
        BaseBean baseBean = new BaseBean();
        baseBean.setCallId(callId);
        String xml = FastVoIPUtils.getSerializationXml(baseBean);
        String result = uniSwitch.executeCommand("{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}", 38,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        String state = null;
        if(iRet == 0){
            state = FastVoIPUtils.getXmlUri(result, "state");
        }         
        Log.debug(TAG, "sendGetCallStateCommand | End : " + result);
        return state;
    }
    
    /**
     * <br>功能简述：发送重呼请求
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendRedialCommand(int callId, String code){
        // Serializes a RedialBean with the call id and code and sends it to the media component
        // id, unlike the other call-id commands. It returns ret.
        Log.debug(TAG, "sendRedialCommand | Enter");  
        RedialBean redialBean = new RedialBean();
        redialBean.setCallId(callId);
        redialBean.setCode(code);
        String xml = FastVoIPUtils.getSerializationXml(redialBean);
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 62,
            xml);
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendRedialCommand | End : " + result);
        return iRet;
    } 
    
    /**
     * <br>功能简述：获取音频设备Index
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public AudioCapsBean sendGetAudioCapsCommand() {
        // Sends an empty input string and leaves all parsing of the reply to
        // FastVoIPUtils.parseAudioCaps. initCallConfig null-checks each level of the returned bean
        // before use.
        Log.debug(TAG, "sendGetAudioCapsCommand | Enter");
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
                2, "");
        Log.debug(TAG, "sendGetAudioCapsCommand | GetAudioCaps : " + result);
        AudioCapsBean temp = FastVoIPUtils.parseAudioCaps(result);
        Log.debug(TAG, "sendGetAudioCapsCommand | End");
        return temp ;
    }
    
    /**
     * <br>功能简述：发送静音控制
     * <br>功能详细描述：
     * <br>注意
     * @return
     */ 
    public int sendSetAudioCapsMuteCommand(){
        // Uses the same media command number as the audio capability step in initCallConfig, but
        // with the mute variant of the parameters. It returns ret.
        Log.debug(TAG, "sendSetAudioCapsCommand | Enter");
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}", 4,FastVoIPUtils.buildMediaAudioCapsMuteParam());
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendSetAudioCapsCommand | End : " + result);   
        return iRet;
    }
    
    /**
     * 开始录音，当前不下发任何命令
     * 
     * @param callId
     *            该路通话ID
     * @param type
     *            音频类型
     * @param captureIndex
     *            音频的索引
     * @param savePath
     *            文件路径名
     * @return 始终返回 0
     */
    public int sendStartRecordCommand(int callId, int type, int captureIndex, String savePath) {
        // Logs entry and exit only. All four arguments are ignored.
        Log.debug(TAG, "sendStartRecordCommand | Enter");
        Log.debug(TAG, "sendStartRecordCommand | End ");
        return 0;
    }
    
    /**
     * 停止录音，当前不下发任何命令
     * 
     * @param callId
     *            该路通话ID
     * @param type
     *            音频类型
     * @param captureIndex
     *            音频的索引
     * @return 始终返回 0
     */
    public int sendStopRecord(int callId, int type, int captureIndex) {
        // Logs entry and exit only. All three arguments are ignored.
        Log.debug(TAG, "sendStopRecord | Enter");
        Log.debug(TAG, "sendStopRecord | End ");
        return 0;
    }
    
    /**
     * <br>功能简述：获取当前音频输出音量
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public int sendGetAudioVolumeCommand() {
        // Sends a fixed template XML and returns the reply's volume field rather than ret, so the
        // caller cannot tell a failure from a reported volume.
        Log.debug(TAG, "sendGetAudioVolumeCommand | Enter");

        int audioVolume = 0;
        String inputXml = "<media><ret>0</ret><volume>0</volume></media>";
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            15, inputXml);
        audioVolume = FastVoIPUtils.getXmlId(result, "volume");
        Log.debug(TAG, "sendGetAudioVolumeCommand | End : " + result);
        return audioVolume;
    }
    
    /**
     * <br>功能简述：设置音频输出音量
     * @return
     */
    public int sendSetAudioVolumeCommand(int audioVolume) {
        // The device index is fixed at 0, and audioVolume is inserted into the XML as given with
        // no range check.
        Log.debug(TAG, "sendSetAudioVolumeCommand | Enter");
        
        StringBuffer sb = new StringBuffer();
        sb.append("<media>");
        sb.append("<index>0</index>");
        sb.append("<volume>" + audioVolume + "</volume>");
        sb.append("</media>");
        
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            16, sb.toString());
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendSetAudioVolumeCommand | End : " + result);
        return iRet;
    }
    
    /**
     * <br>功能简述：获取当前麦克风输出增益
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public int sendGetMicrophoneVolumeCommand() {
        // Same pattern as sendGetAudioVolumeCommand, using the next media command number to read
        // microphone gain from the volume field.
        Log.debug(TAG, "sendGetMicrosoftVolumeCommand | Enter");

        int audioVolume = 0;
        String inputXml = "<media><ret>0</ret><volume>0</volume></media>";
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            17, inputXml);
        audioVolume = FastVoIPUtils.getXmlId(result, "volume");
        Log.debug(TAG, "sendGetMicrosoftVolumeCommand | End : " + result);
        return audioVolume;
    }
    
    /**
     * <br>功能简述：设置麦克风音量
     * @return
     */
    public int sendSetMicrophoneVolumeCommand(int microsoftVolume) {
        // Same XML shape as the output-volume setter with index fixed at 0, sent with the
        // microphone set command number. It returns ret.
        Log.debug(TAG, "sendSetMicrosoftVolumeCommand | Enter");
        
        StringBuffer sb = new StringBuffer();
        sb.append("<media>");
        sb.append("<index>0</index>");
        sb.append("<volume>" + microsoftVolume + "</volume>");
        sb.append("</media>");
        
        String result = uniSwitch.executeCommand("{9738FC28-424D-4a18-BA87-FCB19C629A14}",
            18, sb.toString());
        
        int iRet = FastVoIPUtils.getXmlId(result, "ret");
        Log.debug(TAG, "sendSetMicrosoftVolumeCommand | End : " + result);
        return iRet;
    }
    
    /**
     * <br>功能简述：接收平台的通知消息
     * <br>功能详细描述：
     * <br>注意
     * @params String comId:组件ID，
     * @params int ntfId：通知ID
     * @params String param 通知参数
     */
    @Override
    public int notifyCallBack(String comId, int ntfId, String param){
        // Returns -1 when init has not supplied a notify object. It also returns -1 when the
        // component id or parameter is null or the notification id is negative, and in those cases
        // nothing is broadcast.
        Log.debug(TAG, "notifyCallBack | Enter");
        if(null == fastRCSNotify){
            Log.debug(TAG, "notifyCallBack | fastRCSNotify == null");
            return -1;
        }
        if(null == comId || ntfId < 0 || null == param ){
            Log.debug(TAG, "notifyCallBack | param error");
            return -1;
        }
        // The notification is delivered as a broadcast with extras param, funId and comId.
        // setPackage limits delivery to receivers in this app. The method returns 0 once the
        // broadcast is sent.
        Intent intent = new Intent();
        intent.putExtra("param", param);
        intent.putExtra("funId", ntfId);
        intent.putExtra("comId", comId);
        intent.setAction(getNotifyReceiveAction());
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        Log.debug(TAG, "notifyCallBack | End");
        return 0;
    }
    
    /**
     * <br>功能简述：获取广播Action
     * <br>功能详细描述：
     * <br>注意
     */
    public String getNotifyReceiveAction() {
    	// The action is the package name plus a fixed suffix, for example
    	// "com.example.app.fast.voip.FastVoIPNotifyReceive". A receiver must register this exact
    	// action string to get the broadcasts.
    	String temp = getPackageName() + "." + "fast.voip.FastVoIPNotifyReceive";
    	Log.debug(TAG, "getNotifyreceiveaction | current Broadcast action :" + temp);
        return temp;
    }
    
    /**
     * <br>功能简述：获取包名称
     * <br>功能详细描述：
     * <br>注意
     * @return
     */
    public String getPackageName(){
        // Returns null until init has stored a context.
        String pName = null;
        if(null != mContext){
            pName = mContext.getPackageName();
        }
        return pName;
    }

    /**
     * @return 返回 isRegSuccess
     */
    public boolean isRegSuccess() {
        // Plain accessor. The flag is only changed by the setter below.
        return isRegSuccess;
    }

    /**
     * @param 对isRegSuccess进行赋值
     */
    public void setRegSuccess(boolean isRegSuccess) {
        // Callers outside this class are responsible for keeping this flag in step with the
        // registration state.
        this.isRegSuccess = isRegSuccess;
    }
    
    /**
     * 获取本地ip地址
     */
    private String getLocalIpAddress() {
        // The Wi-Fi address is preferred. When it is empty, interfaces are scanned in enumeration
        // order and the first non-loopback IPv4 address is returned at once. If there is none, or
        // a SocketException occurs, the result is the empty string, so callers never receive null.
        String ipAddr = getWifiIpAddress();
        if (!"".equals(ipAddr)) {
            Log.debug(TAG, "WifiIpAddress:" + ipAddr);
        } else {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                            Log.debug(TAG, "IpAddress:" + inetAddress.getHostAddress());
                            ipAddr = inetAddress.getHostAddress();
                            return ipAddr;
                        }
                    }
                }
            } catch (SocketException ex) {
                Log.debug(TAG, "getLocalIpAddress | error :" + ex.toString());
            }
            ipAddr = "";
        }
        return ipAddr;
    }
    
    /**
     * 从wifi获得本地ip地址
     */
    private String getWifiIpAddress() {
        // Returns "" when there is no context or Wi-Fi service, or when getIpAddress is 0, which
        // is what WifiInfo reports with no assigned address.
        String ipAddress = "";
        if (null == mContext) {
            return ipAddress;
        }
        WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // 根据连接信息判断
        if (mWifiManager != null) {
            WifiInfo wiffInfo = mWifiManager.getConnectionInfo();
            if (null != wiffInfo && wiffInfo.getIpAddress() != 0) {
                ipAddress = transformIp(wiffInfo.getIpAddress());
            }
        }
        return ipAddress;
    }
    
    /**
     * long型的ip值转成dotted-decimal格式（eg:192.168.1.62）
     * 
     * @return
     */
    public String transformIp(long ipAddress) {
        StringBuilder builder = new StringBuilder();

        builder.append(ipAddress & 0xff).append(".");
        builder.append((ipAddress = ipAddress >> 8) & 0xff).append(".");
        builder.append((ipAddress = ipAddress >> 8) & 0xff).append(".");
        builder.append(ipAddress >> 8 & 0xff);
        return builder.toString();
    }
    
}
