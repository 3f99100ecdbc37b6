package com.evberia.woyou.framework.net.aas;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberia.woyou.utils.Log;

/**
 * 获取aas返回关键信息
 * 
 * 
 */
public class AasResult implements Parcelable {

	/**
	 * Instance field, not static, so each object carries its own copy.
	 */
	String TAG = "AasResult";
	/**
	 * result：状态实体类
	 * */
	private String result;
	/**
	 * 登录返回code
	 * */
	private String loginCode;
	/**
	 * 登录返回错误详情
	 * */
	private String desc;
	/**
	 * userID：用户账号
	 * */
	private String userid;
	/**
	 * loginID：登录标志
	 * */
	private String loginid;
	/**
	 * token：登录凭证
	 * */
	private String token;
	/**
	 * expiretime：过期时间
	 * */
	private String expiretime;
	/**
	 * userAccount：用户名称
	 * */
	private String userAccount;

	/**
	 * NDUID：NDUID
	 * */
	private String nduid;
	/**
	 * Language：语言
	 * */
	private String language;
	/**
	 * loginfirsttime：返回首次登陆标志，1为首次登陆，0为非首次登陆
	 * */
	private String loginfirsttime;
	/**
	 * cabsyncmlurl：scheme及服务器IP地址及端口
	 * */
	private String cabsyncmlurl;
	/**
	 * portalurl：Portal地址
	 * */
	private String portalurl;
	/**
	 * Xmppaddr：XMPP协议服务器地址
	 * */
	private String xmppaddr = "http://192.168.9.104:5222";

	/**
	 * RIFURL：RIF地址
	 */
	private String RIFURL;
	/**
	 * Boshurl:基于Http长连接的BOSH服务器的地址
	 * 格式：http://203.0.113.1:7070/http-bind/
	 */
	private String Boshurl;

	/**
	 * SVNuser:svn用户名
	 * */
	private String SVNuser;

	/**
	 * SVNpwd:svn密码
	 * */
	private String SVNpwd;

	/**
	 * SVNlist:需要同步的svn仓库的路径
	 * */
	private String SVNlist;

	private String cabgroupurl;

	private String cabhttpsurl;

	private String liveupdateurl;

	private String voipaddr;

	private String imspwd;

	/**
	 * 企业邮箱领取(设置)地址
	 */
	private String emailurl;

	private String mbplaturl;

	/**
	 * 小窗参数，1表示弹出，0表示不弹
	 */
	private String popup_mini_window;

	public String getEmailurl() {
		return emailurl;
	}

	public void setEmailurl(String emailurl) {
		this.emailurl = emailurl;
	}

	public String getMbplaturl() {
		return mbplaturl;
	}

	public void setMbplaturl(String mbplaturl) {
		this.mbplaturl = mbplaturl;
	}

	/**
	 * Process-wide shared instance; CREATOR builds separate objects that are not this instance.
	 */
	private static AasResult instance;

	private AasResult() {

	}

	/**
	 * @return 用户信息
	 */
	static public AasResult getInstance() {
		// Double-checked lazy creation; the field is not volatile, so the code does not guarantee
		// another thread sees a fully built object.
		if (instance == null) {
			synchronized (AasResult.class) {
				if (instance == null) {
					instance = new AasResult();
				}
			}
		}
		return instance;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * @return the loginCode
	 */
	public String getLoginCode() {
		return loginCode;
	}

	/**
	 * @param loginCode
	 *            the loginCode to set
	 */
	public void setLoginCode(String loginCode) {
		this.loginCode = loginCode;
	}

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the loginid
	 */
	public String getLoginid() {
		return loginid;
	}

	/**
	 * @param loginid
	 *            the loginid to set
	 */
	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the expiretime
	 */
	public String getExpiretime() {
		return expiretime;
	}

	/**
	 * @param expiretime
	 *            the expiretime to set
	 */
	public void setExpiretime(String expiretime) {
		this.expiretime = expiretime;
	}

	/**
	 * @return the userAccount
	 */
	public String getUserAccount() {
		return userAccount;
	}

	/**
	 * @param userAccount
	 *            the userAccount to set
	 */
	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * @return the nduid
	 */
	public String getNduid() {
		return nduid;
	}

	/**
	 * @param nduid
	 *            the nduid to set
	 */
	public void setNduid(String nduid) {
		this.nduid = nduid;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the loginfirsttime
	 */
	public String getLoginfirsttime() {
		return loginfirsttime;
	}

	/**
	 * @param loginfirsttime
	 *            the loginfirsttime to set
	 */
	public void setLoginfirsttime(String loginfirsttime) {
		this.loginfirsttime = loginfirsttime;
	}

	/**
	 * @return the cabsyncmlurl
	 */
	public String getCabsyncmlurl() {
		return cabsyncmlurl;
	}

	/**
	 * @param cabsyncmlurl
	 *            the cabsyncmlurl to set
	 */
	public void setCabsyncmlurl(String cabsyncmlurl) {
		this.cabsyncmlurl = cabsyncmlurl;
	}

	/**
	 * @return the portalurl
	 */
	public String getPortalurl() {
		return portalurl;
	}

	/**
	 * @param portalurl
	 *            the portalurl to set
	 */
	public void setPortalurl(String portalurl) {
		this.portalurl = portalurl;
	}

	/**
	 * @return the xmppaddr, 多个地址时只取第一个
	 */
	public String getXmppaddr() {

		// For "a,b" this returns "a"; a value with no comma, or null, is returned as it is.
		if (null != xmppaddr) {
			if (-1 != xmppaddr.indexOf(",")) {
				// A value starting with a comma, such as ",b", gives an empty string here.
				return xmppaddr.split(",")[0];
			} else {
				return xmppaddr;
			}
		}
		return xmppaddr;
	}

	/**
	 * @param xmppaddr
	 *            the xmppaddr to set
	 */
	public void setXmppaddr(String xmppaddr) {
		this.xmppaddr = xmppaddr;
	}

	/**
	 * @return the rifurl
	 */
	public String getRifurl() {
		return RIFURL;
	}

	/**
	 * @param rifurl
	 *            the rifurl to set
	 */
	public void setRifurl(String rifurl) {
		RIFURL = rifurl;
	}

	/**
	 * @return the boshurl
	 */
	public String getBoshurl() {
		return Boshurl;
	}

	/**
	 * @param boshurl
	 *            the boshurl to set
	 */
	public void setBoshurl(String boshurl) {
		Boshurl = boshurl;
	}

	/**
	 * @return SVNuser
	 */
	public String getSvnuser() {
		return SVNuser;
	}

	/**
	 * @param svnuser
	 *            the SVNuser to set
	 */
	public void setSvnuser(String svnuser) {
		SVNuser = svnuser;
	}

	/**
	 * @param svnpwd
	 *            the SVNpwd to set
	 */
	public void setSvnpwd(String svnpwd) {
		SVNpwd = svnpwd;
	}

	/**
	 * @return SVNpwd
	 */
	public String getSvnpwd() {
		return SVNpwd;
	}

	/**
	 * @return SVNlist
	 */
	public String getSvnlist() {
		return SVNlist;
	}

	/**
	 * @param svnlist
	 *            the SVNlist to set
	 */
	public void setSvnlist(String svnlist) {
		SVNlist = svnlist;
	}

	public String getCabgroupurl() {
		return cabgroupurl;
	}

	public void setCabgroupurl(String cabgroup) {
		this.cabgroupurl = cabgroup;
	}

	public String getLiveupdateurl() {
		return liveupdateurl;
	}

	public void setLiveupdateurl(String liveupdateurl) {
		this.liveupdateurl = liveupdateurl;
	}

	public String getPopup_mini_window() {
		return popup_mini_window;
	}

	public void setPopup_mini_window(String popup_mini_window) {
		this.popup_mini_window = popup_mini_window;
	}

	public String getCabhttpsurl() {
		return cabhttpsurl;
	}

	public void setCabhttpsurl(String cabhttpsurl) {
		this.cabhttpsurl = cabhttpsurl;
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

	@Override
	public String toString() {
		// The text includes the token, so anything that logs this object also logs the credential.
		return "Userid = " + userid + "loginid=" + loginid + "token=" + token
				+ "user=" + userAccount;
	}

	/**
	 * 判断登录是否成功
	 */
	public boolean isSucceed() {
		// Only the exact code "0" counts as success; null or any other code counts as failure.
		return loginCode == null ? false : loginCode.equals("0");
	}

	/**
	 * 反序列化
	 */
	public static Creator<AasResult> CREATOR = new Creator<AasResult>() {

		@Override
		public AasResult[] newArray(int size) {
			// Returns null rather than an array, so anything that needs newArray to create an
			// array of this type gets nothing back.
			return null;
		}

		@Override
		public AasResult createFromParcel(Parcel source) {// Parcel参数就是序列化后数据的所有。
			// Uses the private constructor, so each unparcelled object is separate from
			// getInstance().
			AasResult aas = new AasResult();
			// 解析数据
			try {
				// Reads must match writeToParcel one for one in order; adding or moving a field on
				// one side only shifts every later value.
				aas.setResult(source.readString());
				aas.setLoginCode(source.readString());
				aas.setDesc(source.readString());
				aas.setUserid(source.readString());
				aas.setLoginid(source.readString());
				aas.setToken(source.readString());
				aas.setExpiretime(source.readString());
				aas.setUserAccount(source.readString());
				aas.setNduid(source.readString());
				aas.setLanguage(source.readString());
				aas.setLoginfirsttime(source.readString());
				aas.setCabsyncmlurl(source.readString());
				aas.setPortalurl(source.readString());
				aas.setXmppaddr(source.readString());
				aas.setRifurl(source.readString());
				aas.setBoshurl(source.readString());
				aas.setSvnuser(source.readString());
				aas.setSvnpwd(source.readString());
				aas.setSvnlist(source.readString());
				aas.setCabgroupurl(source.readString());
				aas.setCabhttpsurl(source.readString());
				aas.setLiveupdateurl(source.readString());
				aas.setPopup_mini_window(source.readString());
				aas.setVoipaddr(source.readString());
				aas.setImspwd(source.readString());
				// expiretime is read a second time to match the second write, so the later value
				// is the one kept.
				aas.setExpiretime(source.readString());
				aas.setEmailurl(source.readString());
				aas.setMbplaturl(source.readString());
			} catch (Exception e) {
				// On failure the partly filled object is still returned, and any fields not yet
				// read stay null.
				Log.warn("AasResult.CREATOR", "反射异常：");
			}
			return aas;
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * 序列化,按字段顺序写入。
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(result);
			dest.writeString(loginCode);
			dest.writeString(desc);
			dest.writeString(userid);
			dest.writeString(loginid);
			dest.writeString(token);
			// Written here and again after imspwd; both writes must stay so the reader's positions
			// keep lining up.
			dest.writeString(expiretime);
			dest.writeString(userAccount);
			dest.writeString(nduid);
			dest.writeString(language);
			dest.writeString(loginfirsttime);
			dest.writeString(cabsyncmlurl);
			dest.writeString(portalurl);
			dest.writeString(xmppaddr);
			dest.writeString(RIFURL);
			dest.writeString(Boshurl);
			dest.writeString(SVNuser);
			// The svn and ims passwords are written in plain form into the parcel.
			dest.writeString(SVNpwd);
			dest.writeString(SVNlist);
			dest.writeString(cabgroupurl);
			dest.writeString(cabhttpsurl);
			dest.writeString(liveupdateurl);
			dest.writeString(popup_mini_window);
			dest.writeString(voipaddr);
			dest.writeString(imspwd);
			dest.writeString(expiretime);
			dest.writeString(emailurl);
			dest.writeString(mbplaturl);
		} catch (Exception e) {
			Log.warn("AasResult.CREATOR", "反射异常：");
		}

	}

}
