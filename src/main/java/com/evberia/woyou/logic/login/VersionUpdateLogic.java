/*
 * Checks a server for a newer app version and asks the user to update. A lazily created singleton
 * starts a version-update heartbeat timer when first made and stops it in destroy.
 * cheackVersionUpdate sends the screen size as request action 5, fetches a file list off the UI
 * thread, and packs the result into a comma-separated key:value string. That string either goes to
 * the shared handler as message 1 or is parsed straight into a dialog. The dialog records update
 * state in shared preferences; confirming opens the download URL and kills the process.
 */
package com.evberia.woyou.logic.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.service.AlarmHeartbeatManager;
import com.evberia.woyou.logic.model.CheckUpdateInfoModel;
import com.evberia.woyou.logic.setting.UpdateManager;
import com.evberia.woyou.ui.util.WoYouHandler;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;

public class VersionUpdateLogic {
	private final String TAG = "VersionUpdateLogic";

	private String updateUrl = null;
	private String updateMsg = null;
	private String updateVersion = null;
	private Boolean forceUpdate = false;
	private static VersionUpdateLogic instance;

	private VersionUpdateLogic()
	{

	}

	/**
	 * The first call creates the instance and starts the timer. After destroy, the next call
	 * starts it again.
	 */
	public static VersionUpdateLogic getInstance()
	{
		if (instance == null)
		{
			instance = new VersionUpdateLogic();
			AlarmHeartbeatManager.getInstance().startTimer(AlarmHeartbeatManager.TYPE.VERSION_UPDATE);
		}
		return instance;
	}

	/**
	 * Clears the instance as well as stopping the timer, so a later getInstance builds a fresh one
	 * and restarts the timer.
	 */
	public void destroy()
	{
		AlarmHeartbeatManager.getInstance().stopTimer(AlarmHeartbeatManager.TYPE.VERSION_UPDATE);
		instance = null;
	}

	public void cheackVersionUpdate(final boolean in_isStopService)
	{
		// 获取屏幕分辨率
		WindowManager wm = (WindowManager) WoYouApp.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("width", String.valueOf(dm.widthPixels));
		sendData.put("height", String.valueOf(dm.heightPixels));
		HttpDataListener dataListener = new HttpDataListener(){
			@Override
			public void onResult(int action, Response response) {
				if(action == 5
						&& response.getResponseCode() == Response.ResponseCode.Succeed){
					Object obj = response.getObj();
					if(obj instanceof CheckUpdateInfoModel){
						CheckUpdateInfoModel model = (CheckUpdateInfoModel) obj;
						int flag = model.getStatus();
						// Statuses 1, 2 and -1 never prompt. Any other status prompts only if the
						// model carries a component.
						if(flag != 1 && flag != 2 && flag != -1){
							final CheckUpdateInfoModel.Component cp = model.getComponent();
							if(null != cp){
								updateVersion = cp.getVersion();
								final int force = cp.getForceUpdate();
								// 文件列表在后台线程取，结果回到界面线程再提示
								new AsyncTask<Void, Void, String>() {
									@Override
									protected String doInBackground(Void... params) {
										// Runs on a background thread. onPostExecute then runs on
										// the UI thread, where it shows the dialog.
										return HttpUtil.sendHttpRequest(cp.getFilelistUrl(), "POST", null);
									}

									@Override
									protected void onPostExecute(String content) {
										// The raw file-list response is passed through
										// getSpathValue before the component derives the download
										// URL from it.
										content = StringUtil.getSpathValue(content);
										updateUrl = cp.getUrl(content);
										updateMsg = cp.getDescription();
										// Builds the format parsed by
										// showVersionUpdateDialog(String). force becomes "true"
										// only when it equals 1.
										String title = "update_url" + ":" + updateUrl + ","
												+ "update_msg" + ":" + updateMsg + ","
												+ "update_version" + ":" + updateVersion + ","
												+ "force_update" + ":" + String.valueOf(force == 1);

										Message message =  Message.obtain();
										message.what = 1;
										message.obj = title;

										// 通知UI提示更新
										if(in_isStopService) {
											WoYouHandler.getHandler().sendMessage(message);
										} else {
											showVersionUpdateDialog(title);
										}

										if(force == 1)
										{
											// Only the field changes here. The dialog's forced
											// state comes from the "force_update" text.
											forceUpdate = true;
										}
										Log.debug(TAG, "发送版本更新广播");
									}
								}.execute();
							}
						}
					}
				}
			}
		};
		UpdateManager updateMgr = new UpdateManager();
		updateMgr.send(dataListener, null, 5, sendData);
	}

	/**
	 *
	 * @param inStrEventContent 接受的内容：update_url:[url地址],update_msg:[更新描述],update_version:[版本号],force_update:[true|false]
	 */
	public void showVersionUpdateDialog(String inStrEventContent) {
		if (StringUtil.isNullOrEmpty(inStrEventContent)) {
			return;
		}

		// These locals shadow the fields of the same names, so parsing never changes the
		// singleton's state.
		Boolean forceUpdate = false;
		String updateMsg = null;
		String updateUrl = null;
		String updateVersion = null;
		String lastKey = null;

		// Splitting on commas also cuts a message that contains commas. For example,
		// "update_msg:a,b" gives the pieces "update_msg:a" and "b".
		String[] arrContent = inStrEventContent.split(",");
		for (String content : arrContent) {
			if (content == null) {
				continue;
			}
			String[] keyValue = content.split(":", 2);
			String key = keyValue[0];
			if (keyValue.length < 2 || !(key.equals("update_url") || key.equals("update_msg")
					|| key.equals("update_version") || key.equals("force_update"))) {
				// A piece with no colon or with an unknown key is appended back onto the message
				// only when the previous known key was update_msg. In the example above, "b"
				// rejoins the message as "a,b". Otherwise the piece is dropped.
				if ("update_msg".equals(lastKey)) {
					updateMsg += "," + content;
				}
				continue;
			}
			lastKey = key;
			String value = keyValue[1];
			if (key.equals("update_msg")) {
				updateMsg = value;
			} else if (key.equals("force_update")) {
				// Gives true only for "true", ignoring case. Any other text gives false.
				forceUpdate = Boolean.valueOf(value);
			}else if(key.equals("update_url")){
				for(int i = 2; i < keyValue.length; i++){
					if(keyValue[i] != null){
						if(value.contains("http")){
							value += ":" + keyValue[i];
						}else{
							value += keyValue[i];
						}
					}
				}
				updateUrl = value;
			}else if(key.equals("update_version")){
				updateVersion = value;
			}
		}
		showVersionUpdateDialog(forceUpdate, updateUrl, updateMsg, updateVersion);
	}

	public void showVersionUpdateDialog(Boolean forceUpdate,String updateUrl,String msg,String updateVersion) {
		Context context = WoYouApp.getActivityEntry();
		// With no entry activity, nothing is shown and no preference is written.
		if(context != null){

			// 标记有新版本
			SharedPreferences sp = context.getSharedPreferences("com.lorremex.woyou", 0);
			SharedPreferences.Editor editor = sp.edit();

			// Marks that a new version exists before the dialog appears.
			editor.putBoolean("update_show_new", true).commit();

			String info = msg;
			int cancelButtonInfo = R.string.update_skip;
			if(forceUpdate)
			{
				cancelButtonInfo = R.string.update_exit;
			}
			// A missing message falls back to the default update text.
			if (info == null) {
				info = context.getResources().getString(R.string.update_info);
			}
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String info1 = info;
			builder.setTitle(R.string.update_title).setMessage(info)
					.setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences sp = context.getSharedPreferences("com.lorremex.woyou", 0);
							// Confirming clears the stored status and version and marks the user
							// as quit and logged out. It then opens the URL, stops the service,
							// waits 100 ms and kills the process.
							sp.edit().putInt("update_status", 0)
									.putString("update_version", "")
									.putBoolean("isQuit", true)
									.putBoolean("isLogin", false)
									.commit();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
							context.startActivity(intent);
							WoYouApp.getContext().stopService();
							SystemClock.sleep(100);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton(cancelButtonInfo, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences sp = context.getSharedPreferences("com.lorremex.woyou", 0);
							SharedPreferences.Editor editor = sp.edit();
							// Stores status 2 for a forced update and 0 otherwise, along with the
							// version, URL and message, so they can be read later.
							editor.putInt("update_status", forceUpdate
									? 2
									: 0)
									.putString("update_version", updateVersion)
									.putString("update_url", updateUrl)
									.putString("update_msg", info1)
									.commit();
							if(forceUpdate)
							{
								WoYouApp.getContext().stopService();
								SystemClock.sleep(100);
								android.os.Process.killProcess(android.os.Process.myPid());
							}
							else
							{
								// For a skip, clears the check flag and sends message 202 to the
								// entry activity's handler.
								editor.putBoolean("VERSION_UPDATE_REQUIRED_TO_CHECK", false).commit();
								WoYouApp.getActivityEntry().getHandler().sendEmptyMessage(202);
							}
						}
					}).setCancelable(false).create();
			builder.show();
		} catch (Exception e) {
			Log.error(TAG, e.getMessage());
			e.printStackTrace();
		}
		}
	}
}
