package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * SIP stack configuration: account, proxy and authentication.
 */
@Root(name = "sip-config", strict = false)
public class SipConfig {
	/**
	 * strict = false lets reading skip elements that have no field here. Null strings are left out
	 * when writing.
	 */
	@Element(name = "user-uri", required = false)
	private String userUri;

	@Element(name = "password", required = false)
	private String password;

	@Element(name = "local-ip", required = false)
	private String localIp;

	/**
	 * Every port and int field is written, as 0 when never set.
	 */
	@Element(name = "local-sip-port", required = false)
	private int localSipPort;

	@Element(name = "protocol", required = false)
	private String protocol;

	/**
	 * proxy-domain and proxy-ip are separate elements, and nothing here fills one from the other.
	 */
	@Element(name = "proxy-domain", required = false)
	private String proxyDomain;

	@Element(name = "proxy-ip", required = false)
	private String proxyIp;

	@Element(name = "proxy-port", required = false)
	private int proxyPort;

	@Element(name = "dest-ip", required = false)
	private String destIp;

	@Element(name = "dest-port", required = false)
	private int destPort;

	@Element(name = "local-type", required = false)
	private int localType;

	@Element(name = "impi", required = false)
	private String impi;

	@Element(name = "aka-k", required = false)
	private String akaK;

	@Element(name = "aka-opc", required = false)
	private String akaOpc;

	/**
	 * auth-mode and use-auth are both written, 0 by default. Neither is checked against the other
	 * here.
	 */
	@Element(name = "auth-mode", required = false)
	private int authMode;

	@Element(name = "use-auth", required = false)
	private int useAuth;

	public void setUserUri(String userUri) {
		this.userUri = userUri;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public void setLocalSipPort(int localSipPort) {
		this.localSipPort = localSipPort;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setProxyDomain(String proxyDomain) {
		this.proxyDomain = proxyDomain;
	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setDestIp(String destIp) {
		this.destIp = destIp;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public void setLocalType(int localType) {
		this.localType = localType;
	}

	public void setImpi(String impi) {
		this.impi = impi;
	}

	public void setAkaK(String akaK) {
		this.akaK = akaK;
	}

	public void setAkaOpc(String akaOpc) {
		this.akaOpc = akaOpc;
	}

	public void setAuthMode(int authMode) {
		this.authMode = authMode;
	}

	public void setUseAuth(int useAuth) {
		this.useAuth = useAuth;
	}
}
