package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * System setting: the stack's work directory.
 */
@Root(name = "system", strict = false)
public class SystemSetting {
	/**
	 * With workDir left null, only the empty system element is written.
	 */
	@Element(name = "work-dir", required = false)
	private String workDir;

	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}
}
