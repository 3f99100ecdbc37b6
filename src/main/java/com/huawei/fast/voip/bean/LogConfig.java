package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Log switch of the stack.
 */
@Root(name = "log-config", strict = false)
public class LogConfig {
	/**
	 * Left null, no log-switch element is written.
	 */
	@Element(name = "log-switch", required = false)
	private LogSwitch logSwitch;

	public void setLogSwitch(LogSwitch logSwitch) {
		this.logSwitch = logSwitch;
	}

	/**
	 * Log file settings.
	 */
	@Root(name = "log-switch", strict = false)
	public static class LogSwitch {
		@Element(name = "path", required = false)
		private String path;

		/**
		 * The int settings here are always written, as 0 when never set.
		 */
		@Element(name = "max-size", required = false)
		private int maxSize;

		@Element(name = "file-count", required = false)
		private int fileCount;

		@Element(name = "level", required = false)
		private int level;

		/**
		 * The field is named logSwitch, but the XML element is "switch". Only the name attribute
		 * sets the element, so renaming the field leaves the XML unchanged.
		 */
		@Element(name = "switch", required = false)
		private int logSwitch;

		public void setPath(String path) {
			this.path = path;
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		public void setFileCount(int fileCount) {
			this.fileCount = fileCount;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public void setLogSwitch(int logSwitch) {
			this.logSwitch = logSwitch;
		}
	}
}
