/*
 * Groups shared constants into nested interfaces: integer codes for read state and for message
 * direction, and string tags for extended message types.
 */
package com.evberia.woyou.framework.database.upgrade.util;

public interface Constants {
	public interface ReadStatus {
		public static final int READ_STATUS_UNREAD = 0;// 未读
		public static final int READ_STATUS_READ = 1;// 已读
	}

	public interface ImExtMsgType {
		/**
		 * Each tag is a whole string, and many begin with IM, so a prefix test on IM would match
		 * several tags at once.
		 */
		public static final String IM = "IM";
		public static final String IM_G = "IM-G";
		public static final String IM_GA = "IM-GA";
		public static final String IM_GM = "IM-GM";
		public static final String IM_GB = "IM-GB";
		public static final String IM_SM = "IM-SM";
		public static final String IM_MM = "IM-MM";
		public static final String IM_FB = "IM-FB";// 朋友圈公告
		public static final String DISPLAY_REPORT = "DISPLAY-REPORT";
		public static final String REPORT = "REPORT";
		public static final String CHATROOM = "CHATROOM";
		public static final String SM = "SM";
		public static final String MM = "MM";
		public static final String FT = "FT";
		public static final String CHATROOM_FT = "CHATROOM-FT";
		public static final String FI = "FI";
		public static final String CHATROOM_FT_P = "CHATROOM-FT-P";
		public static final String CHATROOM_FT_V = "CHATROOM-FT-V";
		public static final String SYSTEM = "SYSTEM";
		public static final String IM_EMAILNOTIFICATION = "IM-EMAILNOTIFICATION";
	}

	public interface TYPE {
		/**
		 * Send is 0 and receive is 1, the same numbers as the read-status codes, so only the
		 * enclosing interface tells which meaning a value has.
		 */
		public static final int TYPE_SEND = 0;// 发送
		public static final int TYPE_RECEIVE = 1;// 接收
	}
}
