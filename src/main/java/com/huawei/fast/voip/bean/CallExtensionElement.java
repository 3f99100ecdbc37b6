package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One extension header of the call configuration.
 */
@Root(name = "extension-element", strict = false)
public class CallExtensionElement {
	/**
	 * Both elements are optional, and a field left null is not written to the XML at all.
	 */
	@Element(name = "name", required = false)
	private String name;

	@Element(name = "intension", required = false)
	private String intension;

	public void setName(String name) {
		this.name = name;
	}

	public void setIntension(String intension) {
		this.intension = intension;
	}
}
