package com.evberia.woyou.ui.util;

/**
 * request请求码
 */
public interface RequestCode {
	/** 结果代码:挑选表情 */
	int PICK_CUSTOM_FACE = 0x07c7;
	/** 结果代码:添加照片 */
	int ATTACH_IMAGE = 0x07c8;
	/** 结果代码:拍照 */
	int TAKE_PICTURE = 0x07c9;
	/** 结果代码:拍视频 */
	int TAKE_VIDEO = 0x07ca;
	/** 结果代码:分享位置 */
	int NEW_LOCATION = 0x07cb;
	/** 结果代码:VOIP呼叫 */
	int VOIP_TO_CALL = 1996;
}
