/*
 * Runs one contact request on its own background thread and reports the outcome through a
 * ContactEventListener callback. takeAction fills a new instance with the event, listener and
 * parameter map, then starts it. run dispatches on the event, and only GetContactUserIds has a
 * handler. That handler sends an authenticated GET for the user's contacts, checks the reply's
 * Result envelope, turns each complete record into a PhoneContactBean and returns the list in the
 * parameter map. Every outcome of that handler is reported to the listener on this worker thread.
 */
package com.evberia.woyou.logic.contact;

import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.JSONUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves exactly one request; its fields are set before start() and only read by the
 * worker thread afterwards.
 */
public final class ContactActioner extends Thread
{
	private static final String TAG = "ContactActioner";
	
	private ContactEventListener.ContactEvent event;			//请求事件
	private ContactEventListener listener;							//监听器
	private Map<String, Object> paramsIn;							//调用参数

	/**
	 * 构造方法
	 * 
	 */
	private ContactActioner()
	{
		super();
	}

	/**
	 * 触发事件执行事件
	 * 
	 * @param event
	 * @param listener
	 * @param paramsIn
	 */
	public static void takeAction(ContactEventListener.ContactEvent event, ContactEventListener listener, Map<String, Object> paramsIn)
	{
		// A fresh thread per call, so concurrent requests never share event, listener or parameter
		// map.
		ContactActioner contactActioner = new ContactActioner();
		contactActioner.event = event;
		contactActioner.listener = listener;
		contactActioner.paramsIn = paramsIn;
		// From here on the listener is called on this worker thread, not on the caller's thread.
		contactActioner.start();
	}
	
	/**
	 * 获取请求token验证串
	 */
	private String getReqToken()
	{
		return Config.getInstance().getCabAuthReq();
	}

	@Override
	public void run()
	{
		// Any other event ends the thread without calling the listener.
		if (this.event == ContactEventListener.ContactEvent.GetContactUserIds)
		{
			getContactUserIds();
		}
	}
	
	/**
	 * 获取用户所有联系人的UserId
	 */
	private void getContactUserIds()
	{
		//发送获取所有联系人请求
		String responseJSON = null;
		try 
		{
			String method = "GET";
			String token = getReqToken();
			String url = Config.getInstance().getCabSrvUrl() + "v1/contacts/user/me/get/all";
			// A GET with no body; any exception thrown while building or sending it is reported as
			// Failed below.
			responseJSON = HttpUtil.sendHttpRequest(method, token, url, null);
		} 
		catch (Exception e) 
		{
			Log.warn(TAG, "发送获取所有联系人的UserId请求失败", e);
			this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Failed, this.paramsIn);
			return;
		}

		//解析返回json
		if (StringUtil.isNullOrEmpty(responseJSON))
		{
			// A null or empty body counts as failure, not as an empty contact list.
			Log.warn(TAG, "返回数据为空");
			this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Failed, this.paramsIn);
			return;
		}
		JSONObject objJSON = JSONUtil.newJSONObject(responseJSON);
		if (objJSON == null)
		{
			Log.warn(TAG, "解析返回数据异常");
			this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Failed, this.paramsIn);
			return;
		}
		// Stays 0 when the reply has no Result object, so such a reply is treated as success.
		int resultCode = 0;
		JSONObject objResult = JSONUtil.getJSONObject(objJSON, "Result");
		if (objResult != null)
		{
			String resultCodeStr = "";
			try
			{
				// A missing or non-numeric resultCode throws and is reported as Failed; "0"
				// continues, while "2" parses to 2 and fails at the check below.
				resultCodeStr = objResult.getString("resultCode");
				resultCode = Integer.parseInt(resultCodeStr);
			}
			catch (Exception ex)
			{
				Log.warn(TAG, "解析resuleCode失败", ex);
				this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Failed, this.paramsIn);
				return;
			}
		}
		if (resultCode != 0)
		{
			Log.warn(TAG, "返回码: " + resultCode);
			this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Failed, this.paramsIn);
			return;
		}

		//解析返回的所有联系人数据
		JSONArray contactUsers = null;
		if (objJSON.has("ContactUsers"))
		{
			contactUsers = JSONUtil.getJSONArray(objJSON, "ContactUsers");
		}
		
		// No ContactUsers key or an empty array still reports Succeed, but without a contactUsers
		// entry in the map, so listeners must handle its absence.
		if (contactUsers == null || contactUsers.length() < 1)
		{
			this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Succeed, this.paramsIn);
			return;
		}
		
		List<PhoneContactBean> lstContact = new ArrayList<PhoneContactBean>();
		for (int i = 0; i<contactUsers.length(); i++)
		{
			JSONObject objContactUser = JSONUtil.getJSONObject(contactUsers, i);
			String ContactID = JSONUtil.getString(objContactUser, "ContactID");
			String UserID = JSONUtil.getString(objContactUser, "UserID");
			String Account = JSONUtil.getString(objContactUser, "Account");
			String FP = JSONUtil.getString(objContactUser, "FP");
			String ACF = JSONUtil.getString(objContactUser, "ACF");
			// Records lacking ContactID, UserID or Account are skipped; FP and ACF may be empty.
			if (StringUtil.isNullOrEmpty(ContactID) || StringUtil.isNullOrEmpty(UserID) || StringUtil.isNullOrEmpty(Account))
			{
				continue;
			}
			PhoneContactBean contactBean = new PhoneContactBean();
			// ContactID maps to the GUID, UserID to the sys id, and Account to the contact user
			// id.
			contactBean.setContactGUID(ContactID);
			contactBean.setContactSysId(UserID);
			contactBean.setContactUserId(Account);
			contactBean.setFp(FP);
			contactBean.setAcf(ACF);
			lstContact.add(contactBean);
		}
		
		//回调所有的联系UserId
		if (lstContact != null && !lstContact.isEmpty())
		{
			// A null input map is replaced, so the listener then receives this new map instead of
			// null; a non-null caller map is modified in place.
			if (this.paramsIn == null)
			{
				this.paramsIn = new HashMap<String, Object>();
			}
			this.paramsIn.put("contactUsers", lstContact);
		}
		
		//回调接口调用成功
		this.listener.onContactEvent(this.event, ContactEventListener.ContactEventResult.Succeed, this.paramsIn);
		return;
	}
}
