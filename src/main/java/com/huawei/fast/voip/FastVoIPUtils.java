/*
 * Builds the XML parameter strings for a VoIP engine and reads some of its XML replies back. Most
 * build methods read the current values from the FastVoIPConfig singleton, copy them into bean
 * objects, and hand the beans to getSerializationXml, which serializes them with the Simple XML
 * Persister. The config singleton is the state they share, and buildMediaAudioCapsMuteParam
 * changes it by clearing the stored session id. The remaining helpers find a local IPv4 address,
 * create directories, and pull the text between a named pair of tags.
 */
package com.huawei.fast.voip;

import com.evberia.woyou.utils.Log;
import com.huawei.fast.voip.bean.AudioCapsBean;
import com.huawei.fast.voip.bean.CallConfig;
import com.huawei.fast.voip.bean.CallExtension;
import com.huawei.fast.voip.bean.CallExtensionElement;
import com.huawei.fast.voip.bean.LogConfig;
import com.huawei.fast.voip.bean.MediaAudioCapsSetting;
import com.huawei.fast.voip.bean.MediaConfig;
import com.huawei.fast.voip.bean.NewCallSetting;
import com.huawei.fast.voip.bean.RefreshRegister;
import com.huawei.fast.voip.bean.RegBean;
import com.huawei.fast.voip.bean.Register;
import com.huawei.fast.voip.bean.SipConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FastVoIPUtils {

	private static final String TAG = "FastVoIPUtils";

	/**
	 * Serializes any Simple XML annotated bean into an XML string. Any exception is logged and
	 * swallowed, so the caller gets an empty string rather than an error. The bytes are decoded
	 * with the platform default charset.
	 */
	public static String getSerializationXml(Object object) {
		String xmlparam = "";
		try {
			Serializer serializer = new Persister();
			// The initial capacity of 8 is only a starting size, because the stream grows as the
			// serializer writes.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8);
			serializer.write(object, outputStream);
			xmlparam = new String(outputStream.toByteArray());
		} catch (Exception e) {
			Log.error(TAG, "getSerializationXml | error :" + e.getMessage());
		}
		return xmlparam;
	}

	/**
	 * Parses the XML into an instance of clazz, or returns null if parsing fails. A null xmlparam
	 * also ends up as null, because the NullPointerException from getBytes is raised inside the
	 * try and caught. Callers must cast the result themselves.
	 */
	public static Object getDeserializationXml(String xmlparam, Class<?> clazz) {
		Object object = null;
		Serializer serializer = new Persister();
		try {
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlparam.getBytes());
			object = serializer.read(clazz, xmlStream);
		} catch (Exception e) {
			Log.error(TAG, "getDeserializationXml | error :" + e.getMessage());
		}
		return object;
	}

	// build log config xml param
	public static String buildLogSwitchParam() {
		Log.debug(TAG, "buildLogSwitchParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String logxml = "";
		LogConfig logconfig = new LogConfig();
		LogConfig.LogSwitch logSwitch = new LogConfig.LogSwitch();
		logSwitch.setPath(config.getFastVoIPLogDir());
		logSwitch.setMaxSize(5);
		logSwitch.setFileCount(2);
		// The application's own log switch picks the engine log level: 2 when it is on and 0 when
		// it is off. The switch value itself is always set to 1.
		if (Log.getLogSwitch())
			logSwitch.setLevel(2);
		else
			logSwitch.setLevel(0);
		logSwitch.setLogSwitch(1);

		logconfig.setLogSwitch(logSwitch);
		logxml = getSerializationXml(logconfig);
		Log.debug(TAG, "buildLogSwitchParam | logxml : " + logxml);
		Log.debug(TAG, "buildLogSwitchParam | End");
		return logxml;
	}

	/**
	 * build call config xml param
	 */
	protected static String buildCallConfigParam() {
		Log.debug(TAG, "buildCallConfigParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String callconfigxml = "";
		CallConfig callconfig = new CallConfig();
		callconfig.setMaxCallNum(config.getMaxCallNum());
		callconfig.setAddvideomode(config.getAddvideomode());
		config.getSessionExpires();
		CallExtension callextension = new CallExtension();
		List<CallExtensionElement> cList = new ArrayList<CallExtensionElement>();
		// Each String[] in the extension list is read as index 0 for the intension and index 1 for
		// the name. An array shorter than two elements throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		if(config.getCallExtension()!=null){
			List<String[]> temp = config.getCallExtension();
			if(temp.size()>0){
				// The count is set only when the list has entries. An empty or null list still
				// attaches an empty element list to the call config.
				callextension.setCount(temp.size());
				for(int i=0;i<temp.size();i++){
					CallExtensionElement cExtension =  new CallExtensionElement();
					String[] t = temp.get(i);
					cExtension.setName(t[1]);
					cExtension.setIntension(t[0]);
					cList.add(cExtension);
				}
			}
		}
		callextension.setcList(cList);
		callconfig.setCallExtension(callextension);

		callconfigxml = getSerializationXml(callconfig);
		Log.debug(TAG, "buildCallConfigParam | callconfigxml : " + callconfigxml);
		Log.debug(TAG, "buildCallConfigParam | End");
		return callconfigxml;
	}

	/**
	 * build media config xml param
	 */
	protected static String buildMediaConfigParam() {
		Log.debug(TAG, "buildMediaConfigParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String mediaconfigxml = "";
		MediaConfig mac = new MediaConfig();

		MediaConfig.Translocal translocal = new MediaConfig.Translocal();
		// The local transport uses the same local IP as the SIP config and the same
		// trans_localPort as the audio caps transport. Changing either value in the config affects
		// every one of these messages.
		translocal.setAddr(config.getLocalIp());
		translocal.setPort(config.getTrans_localPort());
		translocal.setAddrType(config.getTranslocal_addrType());

		MediaConfig.Sdp sdp = new MediaConfig.Sdp();
		sdp.setAudioCodec(config.getSdp_audioCodec());
		sdp.setVideoCodec(config.getSdp_videoCodec());

		mac.setTranslocal(translocal);
		mac.setSdp(sdp);

		mediaconfigxml = getSerializationXml(mac);
		Log.debug(TAG, "buildMediaConfigParam | Mediaconfigxml : " + mediaconfigxml);
		Log.debug(TAG, "buildMediaConfigParam | End");
		return mediaconfigxml;
	}

	/**
	 * build media audio caps xml param
	 */
	protected static String buildMediaAudioCapsParam() {
		Log.debug(TAG, "buildMediaAudioCapsParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String mediaAudioCapsxml = "";
		MediaAudioCapsSetting mac = new MediaAudioCapsSetting();
		// The call id is written only for a positive session id. When it is 0, as it is after
		// buildMediaAudioCapsMuteParam runs, the element is left unset.
		if (config.getSessionId() > 0)
			mac.setCallId(config.getSessionId());
		MediaAudioCapsSetting.Device device = new MediaAudioCapsSetting.Device();
		device.setCapturerIndex(config.getDevice_capturerIndex());
		// The input file name is included only when the capturer index is negative. For a capturer
		// index of 0 or above, only the index is sent.
		if (config.getDevice_capturerIndex() < 0)
			device.setInfilename(config.getDevice_infilename());
		device.setPlaybackIndex(config.getDevice_playbackIndex());
		device.setClockrate(config.getDevice_clockrate());
		device.setChannel(config.getDevice_channel());
		device.setBit(config.getDevice_bit());
		MediaAudioCapsSetting.DeviceOption deviceOption = new MediaAudioCapsSetting.DeviceOption();
		deviceOption.setAec(config.isOption_aec());
		deviceOption.setAgc(config.isOption_agc());
		deviceOption.setAnc(config.isOption_anc());
		device.setDeviceOption(deviceOption);
		mac.setDevice(device);

		MediaAudioCapsSetting.Codec codec = new MediaAudioCapsSetting.Codec();
		codec.setDatarate(config.getCodec_datarate());
		codec.setIngain(config.getCodec_ingain());
		codec.setInpitch(config.getCodec_inpitch());
		codec.setName(config.getCodec_name());
		codec.setOutgain(config.getCodec_outgain());
		codec.setOutpitch(config.getCodec_outpitch());
		codec.setPt(config.getCodec_pt());
		MediaAudioCapsSetting.CodecOption codecOption = new MediaAudioCapsSetting.CodecOption();
		codecOption.setDvi(config.isOption_dvi());
		codecOption.setDvo(config.isOption_dvo());
		codec.setCodecOption(codecOption);
		mac.setCodec(codec);

		MediaAudioCapsSetting.Trans trans = new MediaAudioCapsSetting.Trans();
		trans.setLocalPort(config.getTrans_localPort());
		trans.setQos(config.getTrans_qos());
		mac.setTrans(trans);
		mac.setBandwidthIndex(config.getBandwidthIndex());

		mediaAudioCapsxml = getSerializationXml(mac);
		Log.debug(TAG, "buildMediaAudioCapsParam | MediaAudioCapsxml : " + mediaAudioCapsxml);
		Log.debug(TAG, "buildMediaAudioCapsParam | End ");
		return mediaAudioCapsxml;
	}

	/**
	 * Builds a reduced audio caps message that carries only the codec option flags and the
	 * transport settings. It has no device or codec details, unlike buildMediaAudioCapsParam.
	 */
	protected static String buildMediaAudioCapsMuteParam() {
		Log.debug(TAG, "buildMediaAudioCapsMuteParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String mediaAudioCapsxml = "";
		MediaAudioCapsSetting mac = new MediaAudioCapsSetting();
		if (config.getSessionId() > 0) {
			if (config.getSessionId() > 0) {
				// The stored session id is mapped through FastCallSessionManager to the id that is
				// written as the call id.
				int tid = FastCallSessionManager.getInstance().getSessionId(config.getSessionId());
				mac.setCallId(tid);
				// Resetting the session id to 0 means a later call to this method or
				// buildMediaAudioCapsParam leaves the call id out until the config is given a new
				// session id.
				config.setSessionId(0);
			}
		}

		MediaAudioCapsSetting.Codec codec = new MediaAudioCapsSetting.Codec();
		MediaAudioCapsSetting.CodecOption codecOption = new MediaAudioCapsSetting.CodecOption();
		codecOption.setDvi(config.isOption_dvi());
		codecOption.setDvo(config.isOption_dvo());
		codec.setCodecOption(codecOption);
		mac.setCodec(codec);

		MediaAudioCapsSetting.Trans trans = new MediaAudioCapsSetting.Trans();
		trans.setLocalPort(config.getTrans_localPort());
		trans.setQos(config.getTrans_qos());
		mac.setTrans(trans);

		mediaAudioCapsxml = getSerializationXml(mac);
		Log.debug(TAG, "buildMediaAudioCapsMuteParam | MediaAudioCapsMutexml : " + mediaAudioCapsxml);
		Log.debug(TAG, "buildMediaAudioCapsMuteParam | End ");
		return mediaAudioCapsxml;
	}

	/**
	 * 组装注册信息
	 */
	protected static String buildRegisterParam() {
		Log.debug(TAG, "buildRegisterParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();
		String regxml = "";

		Register register = new Register();
		// Copies the registration target, expiry and re-registration settings from the config.
		// Both auto_refresh and auto_reregister are filled from isAuto_reregister.
		register.setAor(config.getAor());
		register.setRegistrar(config.getRegistrar());
		register.setExpires(config.getExpires());
		register.setAuto_refresh(config.isAuto_reregister());
		register.setSubscribe(config.isSubscribe());
		register.setAuto_reregister(config.isAuto_reregister());
		register.setReregister_interval(config.getReregister_interval());
		regxml = getSerializationXml(register);
		Log.debug(TAG, "buildRegisterParam | regxml :" + regxml);
		Log.debug(TAG, "buildRegisterParam | End ");

		return regxml;
	}

	/**
	 * 组装刷新注册信息
	 */
	protected static String buildRefreshRegisterParam(int regId){
		Log.debug(TAG, "buildRefreshRegisterParam | Enter");
		String refreshRegisterxml = "";
		RefreshRegister refreshRegister = new RefreshRegister();
		// Only the registration id goes into this message, so the caller must keep the id from the
		// earlier registration. The result is logged at info level, not debug.
		refreshRegister.setRegID(regId);
		refreshRegisterxml = getSerializationXml(refreshRegister);
		Log.info(TAG, "buildRefreshRegisterParam | refreshRegisterxml :" + refreshRegisterxml);
		Log.debug(TAG, "buildRefreshRegisterParam | End ");
		return refreshRegisterxml;
	}

	/**
	 * 组装注销信息
	 */
	protected static String buildUnRegisterParam(int regId){
		Log.debug(TAG, "buildUnRegisterParam | Enter");
		String unregisterxml = "";
		RegBean unRegBean = new RegBean();
		// Unregistering sends just the registration id, wrapped in a RegBean.
		unRegBean.setId(regId);
		unregisterxml = getSerializationXml(unRegBean);
		Log.debug(TAG, "buildUnRegisterParam | unregxml :" + unregisterxml);
		Log.debug(TAG, "buildUnRegisterParam | End ");
		return unregisterxml;
	}

	/**
	 * build init sip xml param
	 */
	protected static String buildInitSipParam() {
		Log.debug(TAG, "buildInitSipParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();

		String temp = "";
		SipConfig sipConfig = new SipConfig();
		sipConfig.setUserUri(config.getUserUri());
		sipConfig.setPassword(config.getPassword());
		sipConfig.setLocalIp(config.getLocalIp());
		sipConfig.setLocalSipPort(config.getLocalSipPort());
		sipConfig.setProtocol(config.getProtocol());
		sipConfig.setProxyDomain(config.getProxyDomain());
		sipConfig.setProxyIp(config.getProxyIp());
		sipConfig.setProxyPort(config.getProxyPort());
		// The destination address and port are always the proxy address and port, so no separate
		// destination setting is read.
		sipConfig.setDestIp(config.getProxyIp());
		sipConfig.setDestPort(config.getProxyPort());
		sipConfig.setLocalType(config.getLocalType());
		sipConfig.setImpi(config.getImpi());
		sipConfig.setAkaK(config.getAkaK());
		sipConfig.setAkaOpc(config.getAkaOpc());
		sipConfig.setAuthMode(config.getAuthMode());
		sipConfig.setUseAuth(config.getUseAuth());
		temp = getSerializationXml(sipConfig);
		// The serialized SIP config includes the password and AKA values, so it is not written to
		// the debug log.
		Log.debug(TAG, "buildInitSipParam | create initsipxml");
		Log.debug(TAG, "buildInitSipParam | End ");

		return temp;
	}

	/**
	 * 组装xml初始化对象
	 */
	protected static String buildNewCallParam(String to, String callType){
		Log.debug(TAG, "buildNewCallParam | Enter");
		FastVoIPConfig config = FastVoIPConfig.getInstance();

		String newcallsettingxml = "";
		String toSipAccount = null;
		// The callee URI is built only for IMS type configs. For example, "1001" with proxy domain
		// "d" becomes "sip:1001@d". Otherwise toSipAccount stays null and is passed to setTo as
		// null.
		if (config.isImsType())
			toSipAccount = "sip:" + to + "@" + config.getProxyDomain();
		NewCallSetting newCallSetting = new NewCallSetting();
		newCallSetting.setFrom(config.getUserUri());
		newCallSetting.setTo(toSipAccount);
		newCallSetting.setNewCallType(config.getNewCallType());
		NewCallSetting.Session session = new NewCallSetting.Session();
		List<NewCallSetting.SessionContent> pList = new ArrayList<NewCallSetting.SessionContent>();

		// Any call type other than the AUDIO code value, video included, gets two sendrecv
		// streams, audio then video. Audio gets one. A null callType throws NullPointerException
		// here.
		if (callType.equals(FastVoIPConstant.VoIPType.AUDIO.getCodeValue())) {
			session.setCount(1);
			NewCallSetting.SessionContent sessionContent = new NewCallSetting.SessionContent();
			sessionContent.setSendmode("sendrecv");
			sessionContent.setContent("audio");
			pList.add(sessionContent);
		}
		else {
			session.setCount(2);
			NewCallSetting.SessionContent sessionContent1 = new NewCallSetting.SessionContent();
			sessionContent1.setSendmode("sendrecv");
			sessionContent1.setContent("audio");
			pList.add(sessionContent1);

			NewCallSetting.SessionContent sessionContent2 = new NewCallSetting.SessionContent();
			sessionContent2.setSendmode("sendrecv");
			sessionContent2.setContent("video");
			pList.add(sessionContent2);
		}
		session.setcList(pList);
		newCallSetting.setSession(session);

		newcallsettingxml = getSerializationXml(newCallSetting);
		Log.debug(TAG, "buildNewCallParam | newcallsettingxml :" + newcallsettingxml);
		Log.debug(TAG, "buildNewCallParam | End ");

		return newcallsettingxml;
	}

	protected static String getLocalIpAddress() {
		String ret = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (intf.isUp() && inetAddress instanceof Inet4Address
							&& !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						// The first IPv4 address on an active interface that is neither loopback
						// nor link-local is returned. With none found the empty string is returned.
						ret = inetAddress.getHostAddress();
						Log.debug(TAG, "getLocalIpAddress | local address :" + ret);
						return ret;
					}
				}
			}
		} catch (SocketException ex) {
			// A SocketException from listing the interfaces is logged, and the empty string is
			// returned.
			Log.error(TAG, "getLocalIpAddress | error :" + ex.toString());
		}
		return ret;
	}

	/**
	 * 解析音频设备列表
	 */
	 protected static AudioCapsBean parseAudioCaps(String audioCapsXml) {
		AudioCapsBean audioBean = null;
		// Null or empty input is rejected before parsing. Both that case and a failed parse return
		// null, so callers must check for null.
		if (audioCapsXml == null || audioCapsXml.equals("")) {
			Log.error(TAG, "parseAudioCaps | xml error");
		} else {
			audioBean = (AudioCapsBean) getDeserializationXml(audioCapsXml, AudioCapsBean.class);
		}
		return audioBean;
	}

	/**
	 * mkdirs also creates any missing parent directories. An existing path is left untouched.
	 */
	public static void makeDir(String filePath) {
		File f = new File(filePath);
		if (f == null || !f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Returns the integer between <subString> and </subString>. For example, "<id>7</id>" with
	 * "id" gives a startIndex of 0+4=4 and an endIndex of 5, so the substring is "7" and the
	 * result is 7. A null or empty argument, or no matching span, returns -1.
	 */
	public static int getXmlId(String param, String subString) {
		int id = -1;
		if (param == null || param.equals("")) {
			return id;
		}
		if (subString == null || subString.equals("")) {
			return id;
		}
		Log.debug(TAG, "getXmlId | Enter subString : " + subString);
		String subParam = null;
		String startString = "<" + subString + ">";
		String endString = "</" + subString + ">";
		int startIndex = param.indexOf(startString) + startString.length();
		int endIndex = param.indexOf(endString);
		if (startIndex > 0 && endIndex > startIndex) {
			subParam = param.substring(startIndex, endIndex);
			// Integer.valueOf throws NumberFormatException for text that is not numeric, such as
			// "7 " or "abc", and that exception is not caught here.
			id = Integer.valueOf(subParam);
		}
		Log.debug(TAG, "getXmlId | End id : " + id);
		return id;
	}

	/**
	 * Uses the same tag search as getXmlId but returns the raw text, or null when subString is
	 * null or empty or no matching span is found. For example, "<uri>sip:a@b</uri>" with "uri"
	 * returns "sip:a@b". Unlike getXmlId, param itself is not checked for null or empty.
	 */
	public static String getXmlUri(String param, String subString) {
		String uri = null;
		if (subString == null || subString.equals("")) {
			return uri;
		}
		Log.debug(TAG, "getXmlUri | Enter subString : " + subString);
		String startString = "<" + subString + ">";
		String endString = "</" + subString + ">";
		int startIndex = param.indexOf(startString) + startString.length();
		int endIndex = param.indexOf(endString);
		// The search uses only the first start tag and the first end tag. The text between them is
		// returned only when the end tag comes after the start tag's content begins.
		if (startIndex > 0 && endIndex > startIndex) {
			uri = param.substring(startIndex, endIndex);
		}
		Log.debug(TAG, "getXmlUri | End uri : " + uri);
		return uri;
	}
	
}
