package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Refresh of an existing registration.
 */
@Root(name = "refresh-register", strict = false)
public class RefreshRegister {
	/**
	 * reg-id is always written, as 0 unless setRegID is called.
	 */
	@Element(name = "reg-id", required = false)
	private int regID;

	public void setRegID(int regID) {
		this.regID = regID;
	}
}
