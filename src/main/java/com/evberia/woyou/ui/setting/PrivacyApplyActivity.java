/*
 * Shows two grids of apps for the current user: a hot list read from the system app table and the
 * user's own list read from the personal app table, padded with "add" cells. refresh() reloads
 * both lists from the database, rebinds the adapters and starts icon downloads; each successful
 * download notifies both adapters so the icons redraw. onResume sends request 25 only when the
 * formatted current date differs from the value stored under "app_timestamp", and onResult stores
 * that value and refreshes. A content observer on the system app URI, a return from the add screen
 * and a confirmed delete also call refresh().
 */
package com.evberia.woyou.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.MyAppDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppIconDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppInfoAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.logic.model.SysAppInfoModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.AppIconManager;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.CustomGridView;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Date;

public class PrivacyApplyActivity extends BasicActivity {

	private String tag = "PrivacyApplyActivity";

	private TextView title;
	private Button leftButton;
	private Button rightButton;

	/**
	 * Query suffix appended to a web app URL, followed by the config token, when the app's sso
	 * flag is "1".
	 */
	private final String token = "/?_token=";
	/**
	 * Item id of the only context menu entry; onCreateContextMenu adds it and
	 * onContextItemSelected switches on it.
	 */
	private final int menuDeleteApp = 0;
	/**
	 * Request code for AddApplyActivity, matched again in onActivityResult.
	 */
	private final int addApply = 1;

	private CustomGridView mHotApply;
	private CustomGridView mMyApply;
	private TextView mHotApplyText;

	private ArrayList<SysAppInfoModel> mHotAppInfoModelList = new ArrayList<SysAppInfoModel>();
	private ArrayList<SysAppInfoModel> mMyAppInfoModelList = new ArrayList<SysAppInfoModel>();
	/**
	 * Ids of the user's apps, passed to the add screen under "add apply list exist".
	 */
	private ArrayList<String> appIds;
	/**
	 * Number of real entries in the user's list. MyAdapter uses it to decide how many placeholders
	 * to add and which positions are real apps, because placeholders are appended to the same
	 * list.
	 */
	private int mMyAppNum = 0;
	private HotAdapter mHotAdapter;
	private MyAdapter mMyAdapter;
	private SysAppInfoAdapter mSysAppInfoAdapter;
	private SysAppIconDbAdapter mSysAppIconDbAdapter;
	private MyAppDbAdapter mMyAppDbAdapter;

	private String mUserSysId = Config.getInstance().getUserid();
	/**
	 * Set in onResume and written to the config in onResult, so a stored value equal to it means
	 * the request for this formatted date already completed.
	 */
	private String mTime = "";
	private UserConfigModel userConfigModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_apply);

		// The observer is removed again in onDestroy.
		registerObserver();

		mSysAppInfoAdapter = SysAppInfoAdapter.getInstance(this);
		mSysAppIconDbAdapter = SysAppIconDbAdapter.getInstance(this);
		mMyAppDbAdapter = MyAppDbAdapter.getInstance(this);

		// initView must run first because setData calls refresh(), which uses rightButton, both
		// grids and mHotApplyText.
		initView();
		setData();
	}

	/**
	 * 从数据库查询应用
	 */
	private void getAppInfoFromDB() {
		// These empty lists are replaced at once by the query results, which may be null; later
		// code checks for null.
		mHotAppInfoModelList = new ArrayList<SysAppInfoModel>();
		mMyAppInfoModelList = new ArrayList<SysAppInfoModel>();
		mHotAppInfoModelList = (ArrayList<SysAppInfoModel>) mSysAppInfoAdapter
				.queryAll(mUserSysId, 3);
		mMyAppInfoModelList = (ArrayList<SysAppInfoModel>) mMyAppDbAdapter
				.queryAll(mUserSysId);
		// A null result counts as zero apps, e.g. null gives 0 and a list of 5 gives 5.
		mMyAppNum = mMyAppInfoModelList == null ? 0 : mMyAppInfoModelList
				.size();
		appIds = mMyAppDbAdapter
				.queryAllAppIds(mUserSysId);

		Log.debug(tag, "mMyAppNum = " + mMyAppNum);
	}

	@Override
	protected void onResume() {
		// 获取应用时间戳
		mTime = Constants.MyDateFormat.BIRTHDAY_DF.format(new Date());

		// Reads the stored timestamp. The request goes out when none is stored or it differs from
		// mTime, so resuming again with the same formatted date sends nothing.
		userConfigModel = UserConfigDbAdapter
				.getInstance(WoYouApp.getContext()).queryByKey(mUserSysId,
						"app_timestamp");
		if (userConfigModel == null
				|| !mTime.equals(userConfigModel.getValue())) {
			Log.debug(tag, "onResume ------->发出获取应用列表请求 ");
			// Action 25 is the case that onResult handles.
			new UserManager(PrivacyApplyActivity.this).send(this,
					PrivacyApplyActivity.this, 25,
					null);
		}

		super.onResume();
	}

	/* 加载中 */
	@Override
	public void onProgress(boolean isInProgress) {

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterObserver();
	}

	/**
	 * 得到窗体View
	 */
	private void initView() {
		leftButton = (Button) findViewById(R.id.left_button);
		leftButton.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.tab_moreLabel);
		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText(R.string.setting);
		rightButton.setVisibility(View.VISIBLE);

		mHotApply = (CustomGridView) findViewById(R.id.hot_apply);
		// A transparent selector stops the grid from drawing a tap highlight over the cells.
		mHotApply.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mMyApply = (CustomGridView) findViewById(R.id.my_apply);
		mMyApply.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mHotApplyText = (TextView) findViewById(R.id.hot_apply_tv);
	}

	/**
	 * 适配器
	 */
	private void setData() {
		mHotAdapter = new HotAdapter();
		mMyAdapter = new MyAdapter();
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrivacyApplyActivity.this,
						SettingsActivity.class);
				startActivity(intent);
			}
		});

		// 初始化适配器
		Log.debug(tag, "setData 初始化数据 设置适配器 --------------");
		// The adapters were only just created, so the first bind does not need
		// notifyDataSetChanged.
		refresh(false);
	}

	/**
	 * 窗体关闭
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 请求返回
	 */
	@Override
	public void onResult(int action, Response response) {

		// On success the hot list is read again. The timestamp is stored only if the query returns
		// a list; a null list returns early and skips refresh().
		if (response.getResponseCode() == Response.ResponseCode.Succeed) {

			switch (action) {

			case 25:

				mHotAppInfoModelList = (ArrayList<SysAppInfoModel>) mSysAppInfoAdapter
						.queryAll(mUserSysId, 3);

				if (mHotAppInfoModelList != null) {

					addConfig(mUserSysId, "app_timestamp", mTime);
				} else {
					return;
				}

				break;

			}
		} else {

			switch (action) {

			case 25:

				// A "404" body or result code 202010018 still stores the timestamp, so the request
				// is not repeated until mTime changes. Any other error shows a toast and stores
				// nothing, so the next onResume asks again. Every failure path still reaches
				// refresh(true).
				if ("404".equals(response.getData())) {
					addConfig(mUserSysId, "app_timestamp", mTime);
				} else {
					if (202010018 == response.getResultCode()) {
						Log.debug(tag, "mTime = " + mTime);
						Log.debug(tag, "change timestamp");
						addConfig(mUserSysId, "app_timestamp", mTime);
					} else {
						GlobalErrorShowerUtil.getInstance().showToast(this,
								response,
								GlobalErrorShowerUtil.ErrorToastAction.GET_SYS_APPLICATION);
						// This break only leaves the inner switch; refresh(true) below still runs.
						break;
					}
				}
				break;

			}
		}

		refresh(true);
	}

	/**
	 * 按回退按钮 进入HOME桌面而不是退出应用
	 */
	@Override
	public void onBackPressed() {
		// Starts the home screen instead of calling super, so the activity is not finished and
		// stays in its task.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/*
	 * 创建ViewHolder控件减少findView次数
	 */
	private class ViewHolder {

		private ImageView appLogo;
		private TextView appName;

	}

	/*
	 * 获取头像
	 */
	public void downloadPicToDB(ArrayList<SysAppInfoModel> appModelList) {
		// For each app that has an icon row with a non-null face URL, asks AppIconManager to fetch
		// the icon. Apps with no icon row are skipped. getView reads the face bytes from the icon
		// table, so the notify calls on success redraw both grids with the new icons.
		SysAppIconModel appIconModel;
		if (appModelList != null) {
			for (final SysAppInfoModel sysAppInfoModel : appModelList) {

				appIconModel = mSysAppIconDbAdapter.queryByAppId(sysAppInfoModel
						.getAppId());
				if (appIconModel != null) {
					if (appIconModel.getFaceUrl() == null) {
						continue;
					}

					// Html.fromHtml turns entities such as &amp; in the stored URL back into plain
					// characters before the request.
					String iconUrl = Html.fromHtml(appIconModel.getFaceUrl())
							.toString();
					if (!StringUtil.isNullOrEmpty(iconUrl)) {
						HttpDataListener getFaceListener = new HttpDataListener() {
							public void onResult(int action, Response response) {
								if (response != null
										&& response.getResponseCode() == Response.ResponseCode.Succeed) {
									mHotAdapter.notifyDataSetChanged();
									mMyAdapter.notifyDataSetChanged();
								}
							}
						};
						AppIconManager iconManager = new AppIconManager(this);
						iconManager.getFace(getFaceListener,
								sysAppInfoModel.getAppId(), iconUrl, true);
					}
				}

			}
		}

	}

	/*
	 * 显示热门应用
	 */
	private void setHotAdapter(
			final ArrayList<SysAppInfoModel> appModelList,
			boolean needNotify) {
		Log.debug("refresh", "setHotAdapter------------->");
		// setData also shows or hides the hot label and grid.
		mHotAdapter.setData(appModelList);

		if (needNotify) {
			Log.debug("refresh", "notifyDataSetChanged------------->热门应用");
			mHotAdapter.notifyDataSetChanged();
		}
		mHotApply.setAdapter(mHotAdapter);

		mHotApply.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (appModelList != null && position < appModelList.size()) {

					SysAppInfoModel sysAppInfoModel = appModelList
							.get(position);
					String url = sysAppInfoModel.getAppUrl();
					if (url.endsWith("apk")) {
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));

						startActivity(it);
					} else {

						if ("1".equals(sysAppInfoModel.getSso())) {
							url += (token + Config.getInstance().getToken());
						}
						Intent intent = new Intent(PrivacyApplyActivity.this,
								AppWebView.class);
						intent.putExtra("app_url", url);
						intent.putExtra("app_name", sysAppInfoModel.getName());
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 显示我的应用
	 * 
	 * @param appModelList
	 */
	private void setMyAdapter(
			final ArrayList<SysAppInfoModel> appModelList,
			boolean needNotify) {
		Log.debug("refresh", "setMyAdapter------------->");
		// setData appends "add" placeholders to this same list object.
		mMyAdapter.setData(appModelList);

		if (needNotify) {
			Log.debug("refresh", "notifyDataSetChanged------------->我的应用");
			mMyAdapter.notifyDataSetChanged();
		}
		mMyApply.setAdapter(mMyAdapter);

		registerForContextMenu(mMyApply);
		mMyApply.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.debug(tag, "-------->onItemClick");
				// Positions below mMyAppNum are real apps. Any other position is a placeholder and
				// opens the add screen with the ids the user already has, so it can show which
				// apps are already added.
				if (appModelList != null && position < mMyAppNum) {

					SysAppInfoModel myAppInfoModel = appModelList
							.get(position);
					String url = myAppInfoModel.getAppUrl();
					if (url.endsWith("apk")) {

						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(it);
					} else {

						if ("1".equals(myAppInfoModel.getSso())) {
							url += (token + Config.getInstance().getToken());
						}
						Intent intent = new Intent(PrivacyApplyActivity.this,
								AppWebView.class);
						intent.putExtra("app_url", url);
						intent.putExtra("app_name", myAppInfoModel.getName());
						startActivity(intent);
					}
				} else {

					Intent intent = new Intent();
					intent.setClass(PrivacyApplyActivity.this,
							AddApplyActivity.class);

					intent.putStringArrayListExtra("add apply list exist",
							appIds);

					startActivityForResult(intent, addApply);

				}
			}

		});

	}

	/**
	 * Binds the hot app list to its grid and hides the label and grid when given null.
	 */
	private class HotAdapter extends BaseAdapter {
		private ArrayList<SysAppInfoModel> appList;

		public void setData(ArrayList<SysAppInfoModel> models) {
			appList = models;
			if (models == null) {
				mHotApplyText.setVisibility(View.GONE);
				mHotApply.setVisibility(View.GONE);
			} else {
				mHotApplyText.setVisibility(View.VISIBLE);
				mHotApply.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获取当前应用信息
			SysAppInfoModel sysAppInfoModel = appList.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = LinearLayout.inflate(PrivacyApplyActivity.this,
						R.layout.gridview_cell, null);
				viewHolder = new ViewHolder();

				viewHolder.appLogo = (ImageView) convertView
						.findViewById(R.id.imageview);
				viewHolder.appName = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.appName.setText(sysAppInfoModel.getName());
			viewHolder.appLogo.setBackgroundResource(R.drawable.gridview_selected);
			SysAppIconModel sysAppIconModel = mSysAppIconDbAdapter
					.queryByAppId(sysAppInfoModel.getAppId());
			// Without an icon row, showFace gets null id and bytes and shows apply_icon at 80 by
			// 80.
			if (sysAppIconModel != null) {
				AppIconManager.showFace(viewHolder.appLogo,
						sysAppIconModel.getAppId(),
						sysAppIconModel.getFaceBytes(), R.drawable.apply_icon, 80,
						80);
			} else {
				AppIconManager.showFace(viewHolder.appLogo, null, null,
						R.drawable.apply_icon, 80, 80);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return appList != null ? appList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Binds the user's apps plus trailing "add" placeholders; mMyAppNum separates the two kinds of
	 * entry.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<SysAppInfoModel> myAppList;

		public void setData(ArrayList<SysAppInfoModel> models) {
			myAppList = models;
			if (myAppList == null) {
				myAppList = new ArrayList<SysAppInfoModel>();
			}
			// 不足12个时用“添加”占位补齐
			if (mMyAppNum < 12) {
				// For example, 5 real apps add 7 placeholders, giving 12 cells. With 12 or more
				// real apps no placeholder is added, so the grid shows no add cell.
				for (int i = 12 - mMyAppNum; i > 0; i--) {
					// A placeholder has only a name and no app id; onContextItemSelected uses the
					// missing id to refuse deletion.
					SysAppInfoModel defaultModel = new SysAppInfoModel();
					defaultModel.setName(getString(R.string.default_add));
					myAppList.add(defaultModel);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获取当前应用信息
			SysAppInfoModel myAppInfoModel = myAppList.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = LinearLayout.inflate(PrivacyApplyActivity.this,
						R.layout.gridview_cell, null);
				viewHolder = new ViewHolder();
				viewHolder.appLogo = (ImageView) convertView
						.findViewById(R.id.imageview);
				viewHolder.appName = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.appName.setText(myAppInfoModel.getName());
			viewHolder.appLogo.setBackgroundResource(R.drawable.gridview_selected);
			SysAppIconModel sysAppIconModel = mSysAppIconDbAdapter
					.queryByAppId(myAppInfoModel.getAppId());
			// Placeholders always show app_to_add. Real apps with no icon row show the default
			// apply_icon.
			if (position < mMyAppNum) {
				if (sysAppIconModel != null) {
					AppIconManager.showFace(viewHolder.appLogo,
							sysAppIconModel.getAppId(),
							sysAppIconModel.getFaceBytes(),
							R.drawable.apply_icon, 80, 80);
				} else {
					viewHolder.appLogo.setImageResource(R.drawable.apply_icon);
				}
			} else {
				viewHolder.appLogo.setImageResource(R.drawable.app_to_add);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return myAppList != null ? myAppList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return myAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * 删除item
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Log.debug(tag, "---------->onContextItemSelected");
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus without adapter position info are not handled here.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		switch (item.getItemId()) {
		case menuDeleteApp:
			final SysAppInfoModel sysAppInfoModel = (SysAppInfoModel) mMyAdapter
					.getItem(info.position);
			// A missing app id marks an "add" placeholder, so a tip is shown instead of the delete
			// dialog.
			if (StringUtil.isNullOrEmpty(sysAppInfoModel.getAppId())) {
				Toast.makeText(this,
						getResources().getString(R.string.add_app_tip),
						Toast.LENGTH_SHORT).show();
				break;
			}
			new AlertDialog.Builder(PrivacyApplyActivity.this)
					.setTitle(R.string.submit_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.submit_delete)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String appId = sysAppInfoModel.getAppId();
									// A return of -1 from deleteByAppId means the delete failed.
									// Otherwise both grids reload from the database.
									if (mMyAppDbAdapter.deleteByAppId(
											mUserSysId, appId) == -1) {
										Toast.makeText(
												PrivacyApplyActivity.this,
												getResources().getString(
														R.string.delete_fail),
												Toast.LENGTH_SHORT).show();
									} else {
										
										
										Log.debug(tag,"onContextItemSelected-------------->点击删除");
										refresh(true);

										Toast.makeText(
												PrivacyApplyActivity.this,
												getResources()
														.getString(
																R.string.delete_success),
												Toast.LENGTH_SHORT).show();
									}

								}
							}).show();

		// The delete case falls through here after showing the dialog; the deletion itself runs
		// later in the OK handler.
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 长按显示item
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.operation);
		menu.add(0, menuDeleteApp, 0, R.string.delete_app);
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	/**
	 * 添加应用操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case addApply:
			// Refreshes whenever the add screen returns an Intent, whatever resultCode is.
			if (data != null) {

				Log.debug(tag,"onActivityResult  从添加界面跳回界面 ------------->");
				refresh(true);
			}
			break;
		}
	}

	/**
	 * Any change under the system app URI reloads both grids. The Handler is created on the thread
	 * that builds the activity, so onChange runs there.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.debug(tag, "onChange ---------> 应用表 数据库变化,更新界面");
			refresh(true);
		}
	};
	
	/**     
	 * <p>方法说明:注册内容观察者</p>
	 */
	private void registerObserver() {
		Log.debug(tag, "registerObserver ----------->加系统应用表 监听数据库表");
		// With notifyForDescendants set to true, changes to URIs below SYSAPPINFO_URI also fire
		// the observer.
		getContentResolver().registerContentObserver(URIField.SYSAPPINFO_URI, true, mObserver);
	}
	
	/**     
	 * <p>方法说明:取消注册内容观察者</p>
	 */	
	private void unregisterObserver() {
		Log.debug(tag, "unregisterObserver ---------->取消注册系统应用表 监听数据库表");
		getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * <p>方法说明:刷新界面</p>
	 */	
	private void refresh(boolean needNotify) {
		Log.debug("refresh", "refresh------------->刷新界面 ");
		getAppInfoFromDB();

		// The hot section is hidden when its list is null or empty, and icons are fetched only for
		// a non-empty list.
		if (mHotAppInfoModelList == null || mHotAppInfoModelList.size() == 0) {
			Log.debug(tag, "No hotApply");
			findViewById(R.id.app_hotapp_layout).setVisibility(View.GONE);
		} else {
			Log.debug(tag, "Has hotApply");
			findViewById(R.id.app_hotapp_layout).setVisibility(View.VISIBLE);
			setHotAdapter(mHotAppInfoModelList, needNotify);
			downloadPicToDB(mHotAppInfoModelList);
		}
		// The user's grid is always rebound; a null list still yields 12 placeholder cells.
		setMyAdapter(mMyAppInfoModelList,needNotify );
		downloadPicToDB(mMyAppInfoModelList);
	}
	
	/**
	 * 插入或更新数据库
	 * 
	 * @param userId
	 * @param key
	 * @param value
	 */
	private void addConfig(String userId, String key, String value) {
		Log.debug(tag, "插入或更新数据库");
		UserConfigModel config = new UserConfigModel();
		config.setKey(key);
		config.setValue(value);
		long res = -1;

		UserConfigDbAdapter configDbAdapter = UserConfigDbAdapter
				.getInstance(this);
		if (configDbAdapter.queryByKey(userId, key) == null) {
			res = configDbAdapter.insertUserConfig(userId, config);
			Log.debug(tag, "res = " + res);
		} else {
			int result = configDbAdapter.updateByKey(userId, key, config);
			Log.debug(tag, "result = " + result);
		}
	}
}
