package com.evberia.woyou.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.model.blog.ThirdWeibo;

/**
 * 当前登录会话的配置：登录后由 AAS 结果填入的用户信息、令牌和各服务器地址。
 * <p>
 * 没有代码设置的地址（AAS、门户、网盘、版本更新）和终端标识来自随应用发布的设置文件
 * woyou.properties（类路径资源）：server 为根地址，其余各项为相对于它的路径。
 */
public class Config {
	private static final String TAG = "Config";

	private static final String SETTINGS_FILE = "woyou.properties";

	/**
	 * 已绑定的第三方微博；null 表示尚未查询或没有绑定
	 */
	public static List<ThirdWeibo> BIND_BLOG;

	/**
	 * This is created eagerly, so woyou.properties is read once, when the class loads.
	 */
	private static final Config instance = new Config();

	/**
	 * These stay null until login fills them in.
	 */
	private String token;
	private String userid;
	private String userAccount;
	private String cabSrvUrl;
	private String cabHttpsUrl;
	private String cabAuthReq;
	private String oseSrvUrl;
	private String strOseAuthReq;
	private String blogServer;
	private String mailServiceUrl;
	private String voipaddr;
	private String imspwd;
	private String aas_url;

	/**
	 * These are fixed for the life of the process. aas_url is the only file-based address that a
	 * setter can replace.
	 */
	private final String portal;
	private final String portalurl;
	private final String ndUploadUrl;
	private final String ndSyncUploadTaskInfoUrl;
	private final String updateUrl;
	private final String mapImageUrl;
	private final String placeSearchUrl;
	private final String terminalId;

	private Config() {
		Properties settings = new Properties();
		InputStream in = Config.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
		// If the file is missing or unreadable, settings stays empty and every address below
		// becomes "" rather than null.
		if (in == null) {
			Log.error(TAG, SETTINGS_FILE + " not found");
		} else {
			try {
				settings.load(in);
			} catch (IOException e) {
				Log.error(TAG, "read " + SETTINGS_FILE + " failed", e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Log.error(TAG, "close " + SETTINGS_FILE + " failed", e);
				}
			}
		}
		// Each address is the server value joined to the relative path by plain concatenation,
		// with no slash added. For example, server "S/" and aas "aas/" give "S/aas/". The trailing
		// "/" the getters promise has to come from the file.
		String server = settings.getProperty("server", "");
		aas_url = server + settings.getProperty("aas", "");
		portal = server + settings.getProperty("portal", "");
		portalurl = server + settings.getProperty("portalurl", "");
		ndUploadUrl = server + settings.getProperty("ndupload", "");
		ndSyncUploadTaskInfoUrl = server + settings.getProperty("ndsynctaskinfo", "");
		updateUrl = server + settings.getProperty("update", "");
		mapImageUrl = server + settings.getProperty("mapimage", "");
		placeSearchUrl = server + settings.getProperty("placesearch", "");
		// There is no default here, so this is null when the key or the file is missing, unlike
		// the addresses above.
		terminalId = settings.getProperty("terminalid");
	}

	public static Config getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * A null userid and an empty one both mean no user.
	 */
	public boolean hasUserid() {
		return !StringUtil.isNullOrEmpty(userid);
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getCabSrvUrl() {
		return cabSrvUrl;
	}

	public void setCabSrvUrl(String cabSrvUrl) {
		this.cabSrvUrl = cabSrvUrl;
	}

	public String getCabHttpsUrl() {
		return cabHttpsUrl;
	}

	public void setCabHttpsUrl(String cabHttpsUrl) {
		this.cabHttpsUrl = cabHttpsUrl;
	}

	public String getCabAuthReq() {
		return cabAuthReq;
	}

	public void setCabAuthReq(String cabAuthReq) {
		this.cabAuthReq = cabAuthReq;
	}

	public String getOseSrvUrl() {
		return oseSrvUrl;
	}

	public void setOseSrvUrl(String oseSrvUrl) {
		this.oseSrvUrl = oseSrvUrl;
	}

	public String getStrOseAuthReq() {
		return strOseAuthReq;
	}

	public void setStrOseAuthReq(String strOseAuthReq) {
		this.strOseAuthReq = strOseAuthReq;
	}

	public String getBlogServer() {
		return blogServer;
	}

	public void setBlogServer(String blogServer) {
		this.blogServer = blogServer;
	}

	public void setMailServiceUrl(String mailServiceUrl) {
		this.mailServiceUrl = mailServiceUrl;
	}

	public String getVoipaddr() {
		return voipaddr;
	}

	public void setVoipaddr(String voipaddr) {
		this.voipaddr = voipaddr;
	}

	public String getImspwd() {
		return imspwd;
	}

	public void setImspwd(String imspwd) {
		this.imspwd = imspwd;
	}

	/**
	 * AAS 地址，以 "/" 结尾（LoginManager 在其后接 login.do 等）
	 */
	public String getAas_url() {
		return aas_url;
	}

	public void setAas_url(String aas_url) {
		this.aas_url = aas_url;
	}

	/**
	 * 门户根地址，以 "/" 结尾
	 */
	public String getPortal() {
		return portal;
	}

	/**
	 * 门户 servlet 地址，以 "/" 结尾（UserManager 在其后接 servlet 名）
	 */
	public String getPortalurl() {
		return portalurl;
	}

	/**
	 * 网盘上传地址
	 */
	public String getNdUploadUrl() {
		return ndUploadUrl;
	}

	/**
	 * 网盘查询未完成上传任务的地址
	 */
	public String getNdSyncUploadTaskInfoUrl() {
		return ndSyncUploadTaskInfoUrl;
	}

	/**
	 * 版本更新服务器地址，以 "/" 结尾（供 UpdateManager 使用）
	 */
	public String getUpdateUrl() {
		return updateUrl;
	}

	/**
	 * 静态地图图片地址（位置消息的缩略图）
	 */
	public String getMapImageUrl() {
		return mapImageUrl;
	}

	/**
	 * 附近地点搜索地址
	 */
	public String getPlaceSearchUrl() {
		return placeSearchUrl;
	}

	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * 有令牌即已登录 AAS
	 */
	public int getUserStatus() {
		// An empty token counts as offline, the same as null.
		return StringUtil.isNullOrEmpty(token) ? Constants.UserStatus.DEF_USERSTATUS_OFFLINE
				: Constants.UserStatus.DEF_USERSTATUS_ONLINE;
	}
}
