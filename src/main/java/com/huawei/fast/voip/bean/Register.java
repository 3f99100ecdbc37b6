package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A SIP registration.
 */
@Root(name = "register", strict = false)
public class Register {
	/**
	 * The Java fields use underscores and the XML elements use hyphens. Only each name attribute
	 * decides the element.
	 */
	@Element(name = "aor", required = false)
	private String aor;

	@Element(name = "registrar", required = false)
	private String registrar;

	/**
	 * expires and reregister-interval are ints, so they are written as 0 when never set.
	 */
	@Element(name = "expires", required = false)
	private int expires;

	/**
	 * These flags are always written, as false unless set.
	 */
	@Element(name = "auto-refresh", required = false)
	private boolean auto_refresh;

	@Element(name = "subscribe", required = false)
	private boolean subscribe;

	@Element(name = "auto-reregister", required = false)
	private boolean auto_reregister;

	@Element(name = "reregister-interval", required = false)
	private int reregister_interval;

	public void setAor(String aor) {
		this.aor = aor;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public void setAuto_refresh(boolean auto_refresh) {
		this.auto_refresh = auto_refresh;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public void setAuto_reregister(boolean auto_reregister) {
		this.auto_reregister = auto_reregister;
	}

	public void setReregister_interval(int reregister_interval) {
		this.reregister_interval = reregister_interval;
	}
}
