package com.huawei.basic.android.im.logic.voip;

/**
 * The step the call set-up has reached, so a command that failed with the network can be sent
 * again (VoipCmdExecutor.tryToSendFailedCmd).
 */
public class VoipCmdGoing {

	public enum Step {
		/** 无进行中的步骤 */
		GOING_NONE,
		/** 主叫：发送INITIAL */
		GOING_CMD_INITIAL,
		/** 被叫：发送REPLY */
		GOING_CMD_REPLY,
		/** SIP注册 */
		GOING_SIP_LOGIN,
		/** 发起呼叫 */
		GOING_CALL_INVITE,
		/** 通话中 */
		GOING_CALL_TAKING
	}

	/**
	 * Volatile, and each set replaces the step outright. It starts at GOING_NONE.
	 */
	private static volatile Step sCurrentStep = Step.GOING_NONE;

	private VoipCmdGoing() {
	}

	public static void setCurrentStep(Step step) {
		sCurrentStep = step;
	}

	public static Step getCurrentStep() {
		return sCurrentStep;
	}

	public static boolean isGoingNone() {
		return sCurrentStep == Step.GOING_NONE;
	}
}
