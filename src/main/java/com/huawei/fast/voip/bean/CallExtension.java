package com.huawei.fast.voip.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Extension headers of the call configuration.
 */
@Root(name = "call-extension", strict = false)
public class CallExtension {
	/**
	 * Nothing here ties count to cList, so the caller must set count to the list's size.
	 */
	@Element(name = "count", required = false)
	private int count;

	/**
	 * Inline: each extension-element sits directly under call-extension.
	 */
	@ElementList(entry = "extension-element", inline = true, required = false)
	private List<CallExtensionElement> cList;

	public void setCount(int count) {
		this.count = count;
	}

	public void setcList(List<CallExtensionElement> cList) {
		this.cList = cList;
	}
}
