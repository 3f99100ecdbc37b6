/*
 * Serves as the app's start screen. It stores launch extras in WoJiaConfig, shows a cached start
 * image as the background when today falls inside its stored validity window, and then routes to
 * the main tabs or the login screen through a delayed message to MainHandler. It also requests
 * start-interface data under key 397. When the returned timestamp differs from the cached one,
 * onResult starts MyDownloadTask, which saves the new image and rewrites the preference keys that
 * the next onCreate reads.
 */
package com.evberia.woyou;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.login.LoginLogic;
import com.evberia.woyou.logic.login.VersionUpdateLogic;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.startinterface.StartInterfaceData;
import com.evberia.woyou.logic.startinterface.StartInterfaceManeger;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.WoJiaConfig;
import com.evberia.woyou.utils.file.FileManager;
import com.lorremex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class Main extends BasicActivity {
	private final String TAG = "Main";
	private Bitmap bmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取我家抛出的信息
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String cell = bundle.getString("cell");
			String password = bundle.getString("password");
			String token = bundle.getString("token");
			boolean fromWoJia;
			// A cell value that is null or only whitespace sets fromWoJia to false. Password and
			// token are stored whether they are null or not.
			if (null != cell && cell.trim().length() > 0) {
				fromWoJia = true;
			} else {
				fromWoJia = false;
			}

			WoJiaConfig wjc = WoJiaConfig.getInstance();
			wjc.setCell(cell);
			wjc.setPassword(password);
			wjc.setToken(token);
			wjc.setFromWoJia(fromWoJia);
		}

		if (WoYouApp.getContext() != null)
			WoYouApp.getContext().bindService(true);

		// 修改背景图片
		SharedPreferences sp = getSharedPreferences();
		String timestamp = sp.getString("timestamp", "");
		String extensionName = sp.getString("extension_name", ".jpg");
		// 获取图片有效时间
		long validStart = 99999999;
		long validEnd = 0;
		// The defaults leave an empty window, because a start of 99999999 is above an end of 0. A
		// missing or unparsable value keeps its default, so no custom image is shown.
		try {
			// 开始日期
			validStart = Long.parseLong(sp.getString("valid_start", "99999999"));
			// 结束日期
			validEnd = Long.parseLong(sp.getString("valid_end", "0"));
		} catch (Exception e) {

		}
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		// Builds a yyyymmdd number so that numeric order matches calendar order. MONTH is
		// zero-based, so index 0 becomes 01, giving year*10000 + 100 + day for January.
		long date = (calendar.get(Calendar.YEAR)) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);

		setContentView(R.layout.main);
		LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.start_bg);
		//时间范围内，显示自定义图片
		if (validStart <= date && date <= validEnd) {
			try {
				// decodeFile returns null when the file is missing or not a decodable image. That
				// case is handled in the else branch.
				bmp = BitmapFactory.decodeFile(FileManager.getInstance().getWoyouStartInterfaceDir() + timestamp + extensionName);
				if (bmp != null) {
					Drawable drawable = new BitmapDrawable(bmp);
					mLinearLayout.setBackgroundDrawable(drawable);
				} else {
					// Removing the four keys stops later launches from retrying the bad file. It
					// also empties the stored timestamp, so the next 397 response always differs
					// and a fresh download starts.
					mLinearLayout.setBackgroundResource(R.drawable.main_bg);
					// 图片有错，清空配置文件信息
					SharedPreferences.Editor editor = sp.edit();
					editor.remove("timestamp");
					editor.remove("extension_name");
					editor.remove("valid_start");
					editor.remove("valid_end");
					editor.commit();
				}
			} catch (Exception e) {
				// Any exception while loading gets the same fallback and cleanup as a null bitmap.
				mLinearLayout.setBackgroundResource(R.drawable.main_bg);
				// 图片有错，清空配置文件信息
				SharedPreferences.Editor editor = sp.edit();
				editor.remove("timestamp");
				editor.remove("extension_name");
				editor.remove("valid_start");
				editor.remove("valid_end");
				editor.commit();
			}
		}

		int msg = -1;
		long time = 0;
		AccountModel result = AccountDbAdapter.getInstance(Main.this).queryByLoginAccount(getSharedPreferences().getString("passport", null));
		//判断是否有帐户保存过，若没有，则要清空数据
		if(result == null && "GT-I9088".equals(Build.MODEL)){
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.clear();
			editor.commit();
			Log.info(TAG, "clear SharedPreferences");
		}
		
		
		Boolean islogin = getSharedPreferences().getBoolean("isLogin", false);
		// A user who is not logged in gets message 203 after 1200 ms, with the update check posted
		// at the same delay. A logged-in user gets 201 after 1000 ms.
		if ( !islogin ) {
			msg = 203;
			time = 1200;
			// 主动检查版本升级
			new Handler().postDelayed(new Runnable(){ 
                public void run() { 
                	VersionUpdateLogic.getInstance().cheackVersionUpdate(false);
                } 
            }, 1200); 
		} else {
			msg = 201;
			time = 1000;
		}
		// Installed as this screen's handler so that messages sent to the front activity, such as
		// 202 after the user skips an update, reach MainHandler.
		setHandler(woMainHandler);
		woMainHandler.sendEmptyMessageDelayed(msg, time);
		
		//启动界面
		new StartInterfaceManeger().send(Main.this, null, 397, null);
	}

	/**
	 * These keys are only read here, by case 203.
	 */
	private final String UPDATE_STATUS = "update_status";// 更新状态
	private final String UPDATE_VERSION = "update_version";// 版本号
	private final String UPDATE_URL = "update_url";// 下载站点
	private final String UPDATE_MSG = "update_msg";// 提示信息
	private WoStatusHandler woMainHandler = new MainHandler();

	/**
	 * Every branch that handles 201 or 202 starts the next activity and finishes this one. Case
	 * 203 either shows the update dialog or falls through to 202.
	 */
	public class MainHandler extends WoStatusHandler {

		@Override
		public void handleMessage(Message inMessage) {
			switch (inMessage.what) {
			// 已经登录成功过(正常登陆)：直接进入主菜单
			case 201:
				// The return value of reLogin is ignored, so this path always opens
				// MainTabActivity. Config is synced only when a saved account exists.
				LoginLogic.getInstance().reLogin(1000);
				AccountModel result = AccountDbAdapter.getInstance(Main.this).queryByLoginAccount(getSharedPreferences().getString("passport", null));
				if (result != null) {
					// 更新到数据库后 ,同步config信息
					Config.getInstance().setUserAccount(result.getUserId());
					Config.getInstance().setUserid(result.getUserSysId());
				}
				// 跳转到主界面
				startActivity(new Intent(Main.this, MainTabActivity.class));
				finish();
				break;

			// 登陆版本升级检查，无需升级时继续进入登录流程
			case 203:
				int status = getSharedPreferences().getInt(UPDATE_STATUS, 0);
				String getUrl = getSharedPreferences().getString(UPDATE_URL, null);
				String getMsg = getSharedPreferences().getString(UPDATE_MSG, null);
				String getVersion = getSharedPreferences().getString(UPDATE_VERSION, null);
				String version = StringUtil.getAppVersionName();
				// The dialog is shown only when an update status is stored and its version differs
				// from the installed one. Status 2 passes true.
				if (status != 0 && !StringUtil.equals(getVersion, version)) {
					// 升级
					VersionUpdateLogic.getInstance().showVersionUpdateDialog((status == 2 ? true : false), getUrl, getMsg, getVersion);
					// Breaking here keeps this screen open behind the dialog. Without this break,
					// control would fall through to case 202 and leave immediately.
					break;
				}

			// 仅仅显示登录界面
			case 202:
				AccountModel r = AccountDbAdapter.getInstance(Main.this).queryByLoginAccount(getSharedPreferences().getString("passport", null));
				// Auto-login needs a saved account with autoLogin equal to 1, the isQuit flag set,
				// and reLogin(0) to succeed. Every other combination opens LoginActivity.
				if (r != null && r.getAutoLogin() == 1) {// 自动登录
					// 全业务切后台标志
					Boolean isQuit = getSharedPreferences().getBoolean("isQuit", false);
					if (isQuit) {
						// 更新到数据库后 ,同步config信息
						Config.getInstance().setUserAccount(r.getUserId());
						Config.getInstance().setUserid(r.getUserSysId());
						// 登录
						if (LoginLogic.getInstance().reLogin(0)) {
							// 跳转到主界面
							startActivity(new Intent(Main.this, MainTabActivity.class));
							// isLogin is written only after a successful relogin, so the next
							// launch takes the 201 path.
							getSharedPreferences().edit().putBoolean("isLogin", true).commit();
							finish();
						} else {
							// 跳转到登录界面
							startActivity(new Intent(Main.this, LoginActivity.class));
							finish();
						}
					} else {
						// 跳转到登录界面
						startActivity(new Intent(Main.this, LoginActivity.class));
						finish();
					}
				} else {
					// 跳转到登录界面
					startActivity(new Intent(Main.this, LoginActivity.class));
					finish();
				}

				break;

			default:
				super.handleMessage(inMessage);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// bmp is set only when the validity window matched, so it may be null here.
		if(this.bmp != null && !this.bmp.isRecycled()){
			this.bmp.recycle();
			this.bmp = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResult(int accessKey, Response response) {
		super.onResult(accessKey, response);
		// Null responses are ignored, and key 397 is the only key acted on.
		if (null != response) {
			switch (accessKey) {
			case 397://取启动界面成功，与本地对比，如果不同就下载新图
				StartInterfaceData.Result r = (StartInterfaceData.Result) response.getObj();
				if(r != null){
					String name_native = getSharedPreferences().getString("timestamp", "");
					String name_portal = r.getTimestamp();
					// An empty local timestamp, left after the cleanup in onCreate, never equals a
					// non-empty portal timestamp, so a download always starts in that case.
					if (!name_native.equals(name_portal)) {
						MyDownloadTask mTask = new MyDownloadTask(name_portal, r.getResUrl(), r.getValid_start(), r.getValid_end());
						mTask.execute((Object[]) null);
					}
				}
				break;
			}
		}

	}

	/**
	 * 判断文件是否直接位于启动界面图片目录中
	 */
	private boolean isInStartInterfaceDir(String dir, File file) throws IOException {
		// Appending "x" and taking the parent resolves the directory the same way a file inside it
		// would be resolved. A name such as "a/b" makes the candidate's parent dir/a, so the check
		// returns false.
		File expected = new File(dir + "x").getCanonicalFile().getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return expected != null && expected.equals(parent);
	}

	class MyDownloadTask extends AsyncTask<Object, Object, Object> {
		String url = null;
		String name = null;
		String start = null;
		String end = null;

		public MyDownloadTask(String name, String url, String start, String end) {
			this.name = name;
			this.url = url;
			this.start = start;
			this.end = end;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				if (null != url) {
					SharedPreferences sp = getSharedPreferences();
					String extensionNameOld = sp.getString("extension_name", ".jpg");
					String stringarray[] = url.split("\\.");
					// Takes the text after the last dot of the URL. For example, ".../pic.png"
					// yields ".png".
					String extensionNameNew = "." + stringarray[stringarray.length - 1];
					String dir = FileManager.getInstance().getWoyouStartInterfaceDir();
					// The name check runs before any network connection is opened, so a rejected
					// name costs no download.
					if (!isInStartInterfaceDir(dir, new File(dir + name + extensionNameNew))) {
						Log.error(TAG, "下载开始界面图片失败：文件名无效 " + name + extensionNameNew);
						return null;
					}
					/* 下载图片 */
					URL picurl = new URL(url);
					// 获得连接
					HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
					conn.setDoInput(true);
					// 建立连接
					conn.connect();
					// 得到数据流
					InputStream is = conn.getInputStream();

					File file = new File(FileManager.getInstance().getWoyouStartInterfaceDir());
					if (!file.exists()) {
						file.mkdirs();
					}

					File wFile = new File(FileManager.getInstance().getWoyouStartInterfaceDir() + name + extensionNameNew);
					// An existing file with the same name is deleted and recreated, so the stream
					// below writes into an empty file.
					if (!wFile.exists()) {
						wFile.createNewFile();
					} else {
						wFile.delete();
						wFile.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(wFile);
					// 计算缓存
					byte[] buffer = new byte[1024];
					int nNetDataLen;
					// 读取网络数据流
					while (-1 != (nNetDataLen = is.read(buffer, 0, 1024))) {
						// 写入挂载用户磁盘文件中
						fos.write(buffer, 0, nNetDataLen);
					}
					is.close();
					// 关闭文件流
					fos.close();
					
					// The old file's extension was read before the download. The old name differs
					// from the new one, because onResult only starts this task on a timestamp
					// mismatch.
					String oldName = sp.getString("timestamp", "");
					File oldFile = new File(FileManager.getInstance().getWoyouStartInterfaceDir() + oldName + extensionNameOld);
					if (oldFile.exists()) {
						oldFile.delete();
					}
					// 更新配置文件信息
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("timestamp", name);
					editor.putString("valid_start", start);
					editor.putString("valid_end", end);
					editor.putString("extension_name", extensionNameNew);
					editor.commit();

				}
			} catch (IOException ex) {
				Log.error(TAG, "下载开始界面图片失败：" + ex.getMessage());
				ex.printStackTrace();
			}

			return null;
		}
	}
}
