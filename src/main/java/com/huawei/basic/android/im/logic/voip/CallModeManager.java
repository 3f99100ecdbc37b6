package com.huawei.basic.android.im.logic.voip;

/**
 * Which side of a VoIP call this client is on, if any. Read by every screen that must not record
 * or play sound during a call.
 */
public class CallModeManager {

	public enum CallMode {
		/** 无通话 */
		MODE_CALL_NONE,
		/** 来电 */
		MODE_CALL_IN,
		/** 去电 */
		MODE_CALL_OUT
	}

	/**
	 * Volatile so a mode set on one thread is seen at once by readers on any other. It starts as
	 * no call.
	 */
	private static volatile CallMode sCurrentCallMode = CallMode.MODE_CALL_NONE;

	private CallModeManager() {
	}

	/**
	 * A null mode makes all three isCall checks return false.
	 */
	public static void setCurrentCallMode(CallMode callMode) {
		sCurrentCallMode = callMode;
	}

	public static CallMode getCurrentCallMode() {
		return sCurrentCallMode;
	}

	public static boolean isCallNoneMode() {
		return sCurrentCallMode == CallMode.MODE_CALL_NONE;
	}

	public static boolean isCallInMode() {
		return sCurrentCallMode == CallMode.MODE_CALL_IN;
	}

	public static boolean isCallOutMode() {
		return sCurrentCallMode == CallMode.MODE_CALL_OUT;
	}
}
