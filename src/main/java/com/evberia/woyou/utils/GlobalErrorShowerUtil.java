/*
 * Turns a failed network Response into a short toast, choosing the text from the response's status
 * code, its numeric result code and the action that made the request. Callers reach it through a
 * lazily created singleton. showToast picks either a string resource or the text that
 * ErrorCodeUtil finds for the result code, then hands it to one of two showToastonUIthread
 * overloads, which post the toast to the UI thread of the app's current activity. An UnAuthorized
 * response also asks the service entry for a new token before the toast is shown.
 */
package com.evberia.woyou.utils;

import android.content.Context;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.lorremex.R;

//本类 负责处理 全局的ui消息提示框
public class GlobalErrorShowerUtil {
	private static final String TAG = "GlobalErrorShowerUtil";
	
	/**
	 * Only GET_MYPROFILE and UPDATE_MYPROFILE change which message showToast picks; every other
	 * value takes the same branches and only shows up in the log.
	 */
	public enum ErrorToastAction {
		UPDATE_MYPROFILE,    //登录后自己更新自己 个人信息
		GET_MYPROFILE,       //获取自己的个人信息
		GET_FRIENDPROFILE,   //获取好友的个人信息
		SERACH_USER,         //搜索好友
		GET_FRIENDLIST,      //获取好友列表
		SERACH_MAYBEKNOWUSER,//搜索可能认识的人
		SER_FRIENDMEMO,      //设置好友备注
		GET_FRIENDMEMO,      //获取好友备注
		GET_ALLFRIENDMEMO,   //获取全部好友备注
		UPDATE_FRIENDGROUP,  //更新好友群
		DELETE_FRIENDGROUP,  //删除好友群
		GET_FRIENDGROUP,     //获取好友群
		GET_AllFRIENDGROUP,  //获取全部好友群组
		ADD_FRIENDINTOGROUP, //添加新的好友或群组
		MOVEOUT_FRIENDFROMGROUP,//从某个群中移除全部或某个成员
		SERACH_ALLFRIENDUSERID,//返回所有好友和好友所在各组
		GET_SYS_APPLICATION,//获取系统提示
	}
	
	private static GlobalErrorShowerUtil instance = null;
	/**
	 * The outer null test skips the lock once the instance exists; the inner test stops two
	 * threads that both passed the outer test from each creating an instance.
	 */
	public static GlobalErrorShowerUtil getInstance()
	{
		if(null == instance) 
		{
			synchronized (GlobalErrorShowerUtil.class) 
			{
				if(null == instance) 
				{
					instance = new GlobalErrorShowerUtil();	
				}				
			}
		}
		return instance;
	}

	
    /**根据响应显示错误提示信息
     *
     * @param action 错误提示信息的 触发的上下文
     */
    public void showToast(Context mContext, Response response, ErrorToastAction action) {
    	Log.debug(TAG, "showToast get responseCode : action : resultCode [ " + response.getResponseCode() +
        		"]:[" + action.toString() + 
        		"]:[" + response.getResultCode() + "]");
        // The result code becomes a string so it can be looked up in ErrorCodeUtil and compared
        // with the string literals below.
        String resultCode = String.valueOf(response.getResultCode());
        String error = ErrorCodeUtil.getErrorInfo(resultCode);	
        // This fallback text is shown only by the NotFound/Conflict branch and the final else; the
        // other branches use fixed resources.
        if (error == null) {
    		error = "没有匹配的错误信息!";
    	}
        if (response.getResponseCode() == ResponseCode.AuthError ) {
        	showToastonUIthread(mContext, R.string.error_code_auth_error, Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.Failed) {
			showToastonUIthread(mContext, R.string.error_code_failed, Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.ParamError) {
        	showToastonUIthread(mContext, R.string.error_code_param_error, Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.Timeout) {
        	showToastonUIthread(mContext, R.string.error_code_timeout, Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.NetworkError) {
        	Log.debug(TAG, "showToast networkError!");
        	showToastonUIthread(mContext, R.string.error_code_network_error, Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.BadRequest) {
        	// BadRequest shows a toast only for result code "202100003"; any other result code
        	// here shows nothing. For example, GET_FRIENDLIST with that code shows
        	// error_code_202010005.
        	if(resultCode.equals("202100003")) {
	        	if(action == ErrorToastAction.GET_MYPROFILE || action == ErrorToastAction.UPDATE_MYPROFILE)
	        		showToastonUIthread(mContext, R.string.error_code_202100003, Toast.LENGTH_SHORT);
	        	else 
	        		showToastonUIthread(mContext, R.string.error_code_202010005, Toast.LENGTH_SHORT);
	        }
        }else if (response.getResponseCode() == ResponseCode.UnAuthorized) {
        	//重新获取令牌
        	try {
        	// A failed token refresh is only logged, so the tip toast below still appears.
        	WoYouApp.getServiceEntry().getNewToken();
        	} catch (Exception e) {
        		Log.error(TAG, "getNewToken failed: message = " + e.getMessage());
        	}
        	showToastonUIthread(mContext, R.string.error_code_auth_failed_tips , Toast.LENGTH_SHORT);
        }else if (response.getResponseCode() == ResponseCode.Forbidden) {
        	// Only the two listed result codes show anything under Forbidden, and here only
        	// UPDATE_MYPROFILE picks the profile resource; GET_MYPROFILE gets the general one.
        	if(resultCode.equals("202200002")) {
        		if(action == ErrorToastAction.UPDATE_MYPROFILE)
        			showToastonUIthread(mContext, R.string.error_code_202200002, Toast.LENGTH_SHORT);
        		else
        			showToastonUIthread(mContext, R.string.error_code_202010010, Toast.LENGTH_SHORT);
        	} else if(resultCode.equals("202200004")) {
        		if(action == ErrorToastAction.UPDATE_MYPROFILE) 
        			showToastonUIthread(mContext, R.string.error_code_202200004, Toast.LENGTH_SHORT);
        		else
        			showToastonUIthread(mContext, R.string.error_code_202010012, Toast.LENGTH_SHORT);
        	}
        } else if (response.getResponseCode() == ResponseCode.NotFound || response.getResponseCode() == ResponseCode.Conflict) {
        	showToastonUIthread(mContext, error, Toast.LENGTH_SHORT);
        }else if(response.getResponseCode() == ResponseCode.InternalError) {
        	//服务器内部错误
        	if(resultCode.equals("202100001")) {
        		if(action == ErrorToastAction.GET_MYPROFILE || action == ErrorToastAction.UPDATE_MYPROFILE) 
        			showToastonUIthread(mContext, R.string.error_code_202100001, Toast.LENGTH_SHORT);
        		else
        			showToastonUIthread(mContext, R.string.error_code_202010001, Toast.LENGTH_SHORT);
        	}
        	else if(resultCode.equals("202100002")) {
        		if(action == ErrorToastAction.GET_MYPROFILE || action == ErrorToastAction.UPDATE_MYPROFILE) 
        			showToastonUIthread(mContext, R.string.error_code_202100002, Toast.LENGTH_SHORT);
        		else
        			showToastonUIthread(mContext, R.string.error_code_202010019, Toast.LENGTH_SHORT);
        	}
        } else {
        	// Any response code not tested above shows the looked-up text or its fallback.
        	showToastonUIthread(mContext, error, Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Written by both overloads inside their UI-thread runnables; it holds the last toast made.
     */
    Toast toast;
    /**
     * If no activity is registered, the toast is dropped. The toast is built from the given
     * context, not from the activity that runs it, so callers on background threads can use this.
     */
    void showToastonUIthread(final Context context,final int res, final int duration)
    {
    	BasicActivity activity = WoYouApp.getActivityEntry();
    	if(activity!=null)
    		 activity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					  toast = Toast.makeText(context, res, duration);
    					  toast.show();
    				}
    			});
    }
    
    /**
     * Same as the resource overload, but it shows literal text.
     */
    void showToastonUIthread(final Context context,final String res, final int duration)
    {
    	BasicActivity activity = WoYouApp.getActivityEntry();
    	if(activity!=null)
    		 activity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					  toast = Toast.makeText(context, res, duration);
    					  toast.show();
    				}
    			});
    }
}
