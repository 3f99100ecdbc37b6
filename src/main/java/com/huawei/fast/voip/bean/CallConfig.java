package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Call configuration.
 */
@Root(name = "call-config", strict = false)
public class CallConfig {
	/**
	 * Written only. The two ints are always written, 0 if unset, while a null callExtension leaves
	 * that element out.
	 */
	@Element(name = "max-call-num", required = false)
	private int maxCallNum;

	@Element(name = "add-video-mode", required = false)
	private int addvideomode;

	@Element(name = "call-extension", required = false)
	private CallExtension callExtension;

	public void setMaxCallNum(int maxCallNum) {
		this.maxCallNum = maxCallNum;
	}

	public void setAddvideomode(int addvideomode) {
		this.addvideomode = addvideomode;
	}

	public void setCallExtension(CallExtension callExtension) {
		this.callExtension = callExtension;
	}
}
