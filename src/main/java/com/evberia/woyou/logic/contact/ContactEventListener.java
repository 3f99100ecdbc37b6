package com.evberia.woyou.logic.contact;

import java.util.Map;

/**
 * Callback for ContactActioner; it is invoked on the worker thread, so implementations must switch
 * threads before touching UI.
 */
public interface ContactEventListener 
{
	/**
	 * 联系人操作事件
	 *
	 */
	public static enum ContactEvent 
	{
		UploadContacts,										//上传联系人
		GetContactUserIds,									//获取有效的联系人ContactUserId列表
		GetAllContacts,										//获取所有联系人列表
		GetAllConatctFriendCommons,							//获取所有好友的群组信息
		GetContactFriendCommonPhoto,						//获取群组头像
		GetAllFriends										//获取联系人Friend
	}
	
	/**
	 * 联系人操作事件执行结果
	 *
	 */
	public static enum ContactEventResult 
	{
		Succeed,											//成功
		Timeout,											//超时
		NetworkError,										//网络无连接
		AuthError,											//认证失败
		Failed												//失败
	}
	
	/**
	 * 事件完成回调处理
	 * 
	 * @param event
	 * @param eventResult
	 * @param paramsOut
	 */
	public void onContactEvent(ContactEvent event, ContactEventResult eventResult, Map<String, Object> paramsOut);
}
