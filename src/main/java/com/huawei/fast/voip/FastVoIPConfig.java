package com.huawei.fast.voip;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the FAST stack is configured with: FastVoIPUtils builds the command XML from them.
 * CallManager fills the account and server values at login; the rest keep their defaults.
 */
public class FastVoIPConfig {

	/**
	 * One shared instance. Every accessor is synchronized, so values set at login on one thread
	 * are seen by the thread that builds the command XML.
	 */
	private static final FastVoIPConfig instance = new FastVoIPConfig();
	/** FAST日志目录 */
	private String fastVoIPLogDir;
	/** FAST工作目录 */
	private String workDir;
	/** 最大并发呼叫数 */
	private int maxCallNum = 1;
	/** 通话中加视频的方式，0为不支持 */
	private int addvideomode = 0;
	/** 会话刷新间隔（秒） */
	private int sessionExpires = 1800;
	/** 呼叫扩展头，每项为{intension, name} */
	private List<String[]> callExtension = new ArrayList<String[]>();
	/** 本地IP */
	private String localIp = "";
	/** 本地媒体端口 */
	private int trans_localPort = 10000;
	/** 本地媒体地址类型，0为IPv4 */
	private int translocal_addrType = 0;
	/** SDP中协商的音频编码 */
	private String sdp_audioCodec = "PCMA,PCMU";
	/** SDP中协商的视频编码 */
	private String sdp_videoCodec = "H264";
	/** 下一条媒体命令所针对的呼叫ID，0为不针对呼叫 */
	private int sessionId = 0;
	/** 采集设备，负数表示从文件输入 */
	private int device_capturerIndex = 0;
	/** 采集输入文件 */
	private String device_infilename = "";
	/** 播放设备 */
	private String device_playbackIndex = "0";
	/** 采样率 */
	private int device_clockrate = 8000;
	/** 声道数 */
	private int device_channel = 1;
	/** 采样位数 */
	private int device_bit = 16;
	/** 回声消除 */
	private boolean option_aec = true;
	/** 自动增益 */
	private boolean option_agc = true;
	/** 噪声抑制 */
	private boolean option_anc = true;
	/** 关闭话筒输入（静音） */
	private boolean option_dvi = false;
	/** 关闭声音输出 */
	private boolean option_dvo = false;
	/** 编码码率 */
	private int codec_datarate = 64000;
	/** 输入增益 */
	private int codec_ingain = 0;
	/** 输入音调 */
	private int codec_inpitch = 0;
	/** 编码名称 */
	private String codec_name = "PCMA";
	/** 输出增益 */
	private int codec_outgain = 0;
	/** 输出音调 */
	private int codec_outpitch = 0;
	/** RTP负载类型 */
	private int codec_pt = 8;
	/** 媒体QoS标记 */
	private int trans_qos = 0;
	/** 带宽档位 */
	private int bandwidthIndex = 0;
	/** 注册的AOR */
	private String aor;
	/** 注册服务器 */
	private String registrar;
	/** 注册有效期（秒） */
	private int expires = 3600;
	/** 注册失效后自动重注册 */
	private boolean auto_reregister = true;
	/** 注册后订阅reg事件 */
	private boolean subscribe = false;
	/** 重注册间隔（秒） */
	private int reregister_interval = 60;
	/** 用户URI */
	private String userUri;
	/** SIP密码 */
	private String password;
	/** 本地SIP端口 */
	private int localSipPort = 5060;
	/** SIP传输协议 */
	private String protocol = "udp";
	/** SIP域 */
	private String proxyDomain;
	/** 代理服务器地址 */
	private String proxyIp;
	/** 代理服务器端口 */
	private int proxyPort = 5060;
	/** 本地地址类型，0为IPv4 */
	private int localType = 0;
	/** IMS私有标识 */
	private String impi;
	/** AKA鉴权密钥K */
	private String akaK = "";
	/** AKA鉴权OPc */
	private String akaOpc = "";
	/** 鉴权方式，0为摘要鉴权 */
	private int authMode = 0;
	/** 是否鉴权，1为鉴权 */
	private int useAuth = 1;
	/** IMS方式，被叫URI按sip:号码@域组装 */
	private boolean imsType = true;
	/** 新呼叫类型 */
	private int newCallType = 0;
	/** 排队提示音文件 */
	private String sipQueuedtone;

	/**
	 * Private, so getInstance is the only way to reach the settings.
	 */
	private FastVoIPConfig() {
	}

	public static FastVoIPConfig getInstance() {
		return instance;
	}

	public synchronized String getFastVoIPLogDir() {
		return fastVoIPLogDir;
	}

	public synchronized void setFastVoIPLogDir(String fastVoIPLogDir) {
		this.fastVoIPLogDir = fastVoIPLogDir;
	}

	public synchronized String getWorkDir() {
		return workDir;
	}

	public synchronized void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

	/**
	 * Default 1: the stack handles one call at a time.
	 */
	public synchronized int getMaxCallNum() {
		return maxCallNum;
	}

	public synchronized int getAddvideomode() {
		return addvideomode;
	}

	/**
	 * Default 1800 seconds, half an hour.
	 */
	public synchronized int getSessionExpires() {
		return sessionExpires;
	}

	/**
	 * Returns the list itself, not a copy. Changes made through it alter the configuration and
	 * happen outside this lock.
	 */
	public synchronized List<String[]> getCallExtension() {
		return callExtension;
	}

	public synchronized String getLocalIp() {
		return localIp;
	}

	public synchronized void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public synchronized int getTrans_localPort() {
		return trans_localPort;
	}

	public synchronized int getTranslocal_addrType() {
		return translocal_addrType;
	}

	public synchronized String getSdp_audioCodec() {
		return sdp_audioCodec;
	}

	public synchronized String getSdp_videoCodec() {
		return sdp_videoCodec;
	}

	public synchronized int getSessionId() {
		return sessionId;
	}

	/**
	 * The value stays until set again, so later media commands go to the same call unless it is
	 * reset to 0.
	 */
	public synchronized void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public synchronized int getDevice_capturerIndex() {
		return device_capturerIndex;
	}

	public synchronized String getDevice_infilename() {
		return device_infilename;
	}

	public synchronized String getDevice_playbackIndex() {
		return device_playbackIndex;
	}

	public synchronized void setDevice_playbackIndex(String device_playbackIndex) {
		this.device_playbackIndex = device_playbackIndex;
	}

	/**
	 * 8000 Hz, 1 channel and 16 bits give 8000 * 1 * 16 = 128000 bit/s of raw PCM to the encoder.
	 */
	public synchronized int getDevice_clockrate() {
		return device_clockrate;
	}

	public synchronized int getDevice_channel() {
		return device_channel;
	}

	public synchronized int getDevice_bit() {
		return device_bit;
	}

	public synchronized boolean isOption_aec() {
		return option_aec;
	}

	public synchronized boolean isOption_agc() {
		return option_agc;
	}

	public synchronized boolean isOption_anc() {
		return option_anc;
	}

	public synchronized boolean isOption_dvi() {
		return option_dvi;
	}

	/**
	 * The only audio option with a setter here; echo cancellation, gain, noise and output options
	 * keep their defaults.
	 */
	public synchronized void setOption_dvi(boolean option_dvi) {
		this.option_dvi = option_dvi;
	}

	public synchronized boolean isOption_dvo() {
		return option_dvo;
	}

	/**
	 * 64000 matches PCMA: 8000 samples/s at 8 bits each.
	 */
	public synchronized int getCodec_datarate() {
		return codec_datarate;
	}

	public synchronized int getCodec_ingain() {
		return codec_ingain;
	}

	public synchronized int getCodec_inpitch() {
		return codec_inpitch;
	}

	public synchronized String getCodec_name() {
		return codec_name;
	}

	public synchronized int getCodec_outgain() {
		return codec_outgain;
	}

	public synchronized int getCodec_outpitch() {
		return codec_outpitch;
	}

	/**
	 * 8 is the static RTP payload type of PCMA, the same codec as codec_name.
	 */
	public synchronized int getCodec_pt() {
		return codec_pt;
	}

	public synchronized int getTrans_qos() {
		return trans_qos;
	}

	public synchronized int getBandwidthIndex() {
		return bandwidthIndex;
	}

	public synchronized String getAor() {
		return aor;
	}

	public synchronized void setAor(String aor) {
		this.aor = aor;
	}

	public synchronized String getRegistrar() {
		return registrar;
	}

	public synchronized void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	/**
	 * Registration lasts 3600 seconds, one hour, by default.
	 */
	public synchronized int getExpires() {
		return expires;
	}

	public synchronized boolean isAuto_reregister() {
		return auto_reregister;
	}

	public synchronized boolean isSubscribe() {
		return subscribe;
	}

	/**
	 * Default 60 seconds between re-register attempts.
	 */
	public synchronized int getReregister_interval() {
		return reregister_interval;
	}

	public synchronized String getUserUri() {
		return userUri;
	}

	public synchronized void setUserUri(String userUri) {
		this.userUri = userUri;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 5060 is the standard SIP port, which the proxy port also defaults to.
	 */
	public synchronized int getLocalSipPort() {
		return localSipPort;
	}

	public synchronized String getProtocol() {
		return protocol;
	}

	public synchronized String getProxyDomain() {
		return proxyDomain;
	}

	public synchronized void setProxyDomain(String proxyDomain) {
		this.proxyDomain = proxyDomain;
	}

	public synchronized String getProxyIp() {
		return proxyIp;
	}

	public synchronized void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	/**
	 * The only server value with a default, kept when login never sets it.
	 */
	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized int getLocalType() {
		return localType;
	}

	public synchronized String getImpi() {
		return impi;
	}

	public synchronized void setImpi(String impi) {
		this.impi = impi;
	}

	public synchronized String getAkaK() {
		return akaK;
	}

	public synchronized String getAkaOpc() {
		return akaOpc;
	}

	public synchronized int getAuthMode() {
		return authMode;
	}

	public synchronized int getUseAuth() {
		return useAuth;
	}

	public synchronized boolean isImsType() {
		return imsType;
	}

	public synchronized int getNewCallType() {
		return newCallType;
	}

	public synchronized String getSipQueuedtone() {
		return sipQueuedtone;
	}

	public synchronized void setSipQueuedtone(String sipQueuedtone) {
		this.sipQueuedtone = sipQueuedtone;
	}
}
