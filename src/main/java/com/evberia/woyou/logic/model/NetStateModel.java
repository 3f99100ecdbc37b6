package com.evberia.woyou.logic.model;

/**
 * The network quality of a VoIP call, as reported to the call screen.
 */
public class NetStateModel {

	//网络质量等级
	private int level;

	public int getLevel() {
		return level;
	}
	/**
	 * Defaults to 0 until a level is reported.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
}
