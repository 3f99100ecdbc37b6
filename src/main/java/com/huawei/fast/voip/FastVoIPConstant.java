package com.huawei.fast.voip;

/**
 * Values shared with the FAST stack.
 */
public class FastVoIPConstant {

	/**
	 * Registration state the stack reports while the account is registered.
	 */
	public static final String REG_STATE_REGISTERED = "registered";

	/**
	 * Registration state the stack reports once the registration is gone.
	 */
	public static final String REG_STATE_UNREGISTERED = "unregistered";

	/**
	 * Holds constants only; it is never instantiated.
	 */
	private FastVoIPConstant() {
	}

	public enum VoIPType {
		/** 语音呼叫 */
		AUDIO("audio"),
		/** 视频呼叫 */
		VIDEO("video");

		private final String codeValue;

		private VoIPType(String codeValue) {
			this.codeValue = codeValue;
		}

		/**
		 * The stack receives the lowercase value, "audio" or "video", not the enum name.
		 */
		public String getCodeValue() {
			return codeValue;
		}
	}
}
