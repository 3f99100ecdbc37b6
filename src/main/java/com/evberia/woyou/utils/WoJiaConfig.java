package com.evberia.woyou.utils;

/**
 * 从"沃家"应用启动时带来的账号信息
 */
public class WoJiaConfig {

	/**
	 * The instance is created when the class loads, so getInstance never returns null. All callers
	 * share these fields without synchronization.
	 */
	private static final WoJiaConfig instance = new WoJiaConfig();

	private String cell;
	private String password;
	private String token;
	private boolean fromWoJia;

	private WoJiaConfig() {
	}

	public static WoJiaConfig getInstance() {
		return instance;
	}

	public void setCell(String cell) {
		this.cell = cell;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isFromWoJia() {
		return fromWoJia;
	}

	public void setFromWoJia(boolean fromWoJia) {
		this.fromWoJia = fromWoJia;
	}
}
