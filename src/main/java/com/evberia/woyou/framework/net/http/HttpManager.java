/*
 * Runs one HTTP exchange per instance on an AsyncTask. send stores the listener, action and
 * parameters. doInBackground may first take a cached Response from onPreConnect, then builds a
 * Request from the RequestAdapter methods, calls HttpConnector.connect, reads the common result
 * block and has the subclass convert successful data in handleData. Results and progress reach the
 * HttpDataListener and ProgressListener on the main thread through onProgressUpdate and
 * onPostExecute. Subclasses supply getUrl, getBody and handleData, and may override the defaults
 * and the cache hooks.
 */
package com.evberia.woyou.framework.net.http;

import android.os.AsyncTask;

import com.evberia.woyou.framework.net.http.Request.ContentType;
import com.evberia.woyou.framework.net.http.Request.RequestMethod;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpManager extends AsyncTask<Void, Void, Response> implements RequestAdapter {
	
	private static final String TAG = "HttpManager";
	
	protected int mAction;
	
	private HttpDataListener mDataListener;

	private Request mRequest;
	
	/***加载进度***/
	private Request.ProgressListener mProgressListener;
	
	private Map<String, Object> mSendData;
	
	/**
	 * Makes each instance single use: a second send throws IllegalStateException.
	 */
	private boolean mSent;
	private boolean mPreConnectAvailable;
	/**
	 * Cached response from onPreConnect, waiting for onProgressUpdate to deliver it and clear it.
	 */
	private Response tmpResponseBeforeConnect;
	
	
	public Response buildResponse(Response.ResponseCode code, Object obj){
		Response rsp = new Response();
		rsp.setResponseCode(code);
		rsp.setObj(obj);
		return rsp;
	}
	
	/**
	 * readFromDb turns on the onPreConnect cache step. An exception from execute is only logged,
	 * so the listener then never gets a result.
	 */
	public void send(HttpDataListener l, Request.ProgressListener pl, int action, HashMap<String, Object> data, boolean readFromDb) {
		if (mSent)
			throw new IllegalStateException(
					"Cannot be sent: the send() method has already been executed (send() method can be executed only once)");

		mDataListener = l;
		mProgressListener = pl;
		mAction = action;
		mSendData = data;
		mSent = true;
		mPreConnectAvailable = readFromDb;
		try {
			this.execute();
		} catch (Exception e) {
			Log.error(TAG, "httpmanager execute()"+e.getMessage());
		}
		
	}
	
	
	public void send(HttpDataListener l, Request.ProgressListener pl, int action, HashMap<String, Object> data) {
		send(l, pl, action, data,false);
	}
	
	public void send(HttpDataListener l, Request.ProgressListener pl, int action, Map<String, Object> data) {
		send(l, pl, action, new HashMap<String, Object>(data));
	}
	
	public HttpManager() {
		
	}
	
	public HttpManager(int action) {
		mAction = action;
	}
	
	/**
	 * Reads params as key/value pairs and uses the action set by the constructor; a trailing odd
	 * key is dropped, e.g. ("a","1","b") gives {a=1}.
	 */
	public void send(HttpDataListener l, Request.ProgressListener pl, String... params){
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		for(int idx = 0; idx < params.length; idx++){
			if(idx + 1 < params.length){
				requestParams.put(params[idx], params[idx + 1]);
				idx++;
			}
		}
		send(l, pl, mAction, requestParams);
	}
	
	public String getBasicUrl() {
		return Config.getInstance().getCabSrvUrl();
	}
	
	
	@Override
	public RequestMethod getRequestMethod() {
		return RequestMethod.POST;
	}
	
	@Override
	public ContentType getContentType() {
		return ContentType.JSON;
	}
	
	@Override
	public boolean isNeedByte() {
		return false;
	}
	
	@Override
	public List<NameValuePair> getRequestProperties() {
	
		List<NameValuePair> property = new ArrayList<NameValuePair>();
	
		// Every request carries the configured Authorization value; the log shows only whether it
		// is empty.
		property.add(new BasicNameValuePair("Authorization", Config.getInstance().getCabAuthReq()));
		Log.debug("http-Authorization", StringUtil.isNullOrEmpty(Config.getInstance().getCabAuthReq()) ? "<empty>" : "<hidden>");
		Log.debug("http-UserStatus", ""+Config.getInstance().getUserStatus());
	
		return property;
	}
	
	@Override
	public Request.ProgressListener getProgressListener(){
		return mProgressListener;
	}
	
	/**
	 * Default returns null, meaning no cached response.
	 */
	protected Response onPreConnect() {
		return null;
	};
	
	/**
	 * Default true: a cached response is delivered first and the network request still runs.
	 */
	protected boolean needConnectIfDBExist() {
		return true;
	};
	
	/**
	 * Nothing is delivered without a listener or when the response is null.
	 */
	protected void callback(Response response) {
		if(mDataListener != null && response != null) 
			mDataListener.onResult(mAction, response);
	}
	
 
	@Override
	protected Response doInBackground(Void... arg0) {
		
		// 获取缓存中的数据
		if(mPreConnectAvailable){
			// With caching on, onPreConnect runs on this background thread. If it returns a
			// response, that response either ends the task (needConnectIfDBExist false) or is
			// handed to the listener by publishProgress before the network call, so onResult can
			// fire twice for one send.
			publishProgress();
			tmpResponseBeforeConnect = onPreConnect();
		
			if(tmpResponseBeforeConnect != null){
				if(!needConnectIfDBExist()) 
					return tmpResponseBeforeConnect;
				else
					publishProgress();
			}
		}
		
		// mRequest stays null until here, so earlier progress updates cannot reach the
		// ProgressListener.
		mRequest = buildRequest();
		
		
		publishProgress();
		
		Response response = HttpConnector.connect(mRequest);
		
		// Only these status codes get their body parsed for the Result block; any other code is
		// returned unparsed and without handleData.
		if(response.getResponseCode() == ResponseCode.Succeed || response.getResponseCode() == ResponseCode.BadRequest
				|| response.getResponseCode() == ResponseCode.UnAuthorized
				|| response.getResponseCode() == ResponseCode.Forbidden
				|| response.getResponseCode() == ResponseCode.NotFound
				|| response.getResponseCode() == ResponseCode.Conflict
				|| response.getResponseCode() == ResponseCode.InternalError) {
			
			parserResult(response);
			
			Log.debug(TAG, "doInBackground response.result code["+ response.getResultCode() + "] result desc["+response.getResultDesc() + "]");
			


			// The value handleData returns replaces the response object; error codes keep only the
			// parsed result code and description.
			if(response.getResponseCode() == ResponseCode.Succeed) {
				Log.debug("HttpManager", "doInBackground start handledata!");
				response.setObj(handleData(response.getData() ));
			}
				
			
		}
		
		return response;
	}
	
	
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		
		// A pending cached response is delivered and progress switched off; otherwise the update
		// marks loading as in progress.
		if(tmpResponseBeforeConnect != null) {		
			
			callback(tmpResponseBeforeConnect);
			
			tmpResponseBeforeConnect = null;
			
			if(mRequest != null && mRequest.getProgressListener() != null)
				mRequest.getProgressListener().onProgress(false);
			
		}
		else {
			if(mRequest != null && mRequest.getProgressListener() != null)
				mRequest.getProgressListener().onProgress(true);
		}				
	}
	
	@Override
	protected void onPostExecute(Response response) {
		super.onPostExecute(response);
		
		if(mRequest != null && mRequest.getProgressListener() != null)
			mRequest.getProgressListener().onProgress(false);
		
		callback(response);
	}
	
	
	private Request buildRequest() {
		Request request = new Request();
		request.setUrl(getUrl());
		request.setBody(getBody());
		request.setRequestMethod(getRequestMethod());
		request.setContentType(getContentType());
		request.setRequestProperties(getRequestProperties());
		request.setProgressListener(getProgressListener());
		request.setNeedByte(isNeedByte());
		return request;
	}
	
	
	protected int getAction() {
		return mAction;
	}
	
	protected Map<String, Object> getSendData() {
		return mSendData;
	}
	
	protected HttpDataListener getHttpDataListener() {
		return mDataListener;
	}
	
	/**
	 * 解析公共错误
	 */
	private void parserResult(Response response) {
		
		String data = response.getData();
		
		// Only JSON text bodies are read, e.g. {"Result":{"resultCode":0,"resultDesc":"ok"}} sets
		// code 0 and description ok. Invalid JSON or a missing field throws JSONException, which
		// is printed and leaves both fields unset.
		if(!StringUtil.isNullOrEmpty(data) && getContentType() == ContentType.JSON && !isNeedByte()) {
			
			try {
				JSONObject rootJsonObj = new JSONObject(data);
				if(rootJsonObj.has("Result")) {
					
					JSONObject jo = rootJsonObj.getJSONObject("Result");
					int resultCode = jo.getInt("resultCode");
					String resultDesc = jo.getString("resultDesc");
					response.setResultCode(resultCode);
					response.setResultDesc(resultDesc);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	
		
	}
	
	
	/**
	 * 处理返回数据
	 */
	public abstract Object handleData(String data);
}
