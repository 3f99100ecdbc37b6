/*
 * Lists the apps the current user can still add and lets the user tick them and save the
 * selection. onCreate reads the ids of apps already added from an intent extra. getData loads the
 * user's apps from SysAppInfoAdapter and drops those ids, and setData binds what remains to the
 * list. downloadPicToDB then fetches icons asynchronously into the bitmap cache and refreshes the
 * list. Checkbox changes fill selMap, and the add button writes its ids to MyAppDbAdapter for the
 * user only while existing plus selected apps stay below twelve.
 */
package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.MyAppDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppIconDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppInfoAdapter;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.logic.model.SysAppInfoModel;
import com.evberia.woyou.logic.setting.AppIconManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 添加应用酷应用列表
 */
public class AddApplyActivity extends BasicActivity {

	private final String tag = "AddApplyActivity";

	private Button mAddButton; // 添加到首页
	private AppAddAdapter mAppAddAdapter;

	private ListView mListView;
	private ArrayList<SysAppInfoModel> addAppList = new ArrayList<SysAppInfoModel>();
	
	
	private SysAppIconDbAdapter mSysAppIconDbAdapter = SysAppIconDbAdapter.getInstance(this);

	/**
	 * Maps a list position to the parsed app id of each ticked row; the add button stores the
	 * values.
	 */
	private Map<Integer, Integer> selMap;
	
	/**
	 * Ids of apps already added, compared as strings with each candidate's app id in getData;
	 * never null once onCreate has run.
	 */
	private ArrayList<String> appExitList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.debug(tag, "----------->onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_apply_add);
		appExitList =getIntent().getStringArrayListExtra("add apply list exist");
		// A missing extra becomes an empty list, so the size checks and loops later need no null
		// test.
		if(appExitList==null)
			appExitList=new ArrayList<String>();

		initView();
		setData();
	}


	private void initView() {
		selMap = new HashMap<Integer, Integer>();

		Button mLeftButton = (Button) findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.add_app_title);
		mAddButton = (Button) findViewById(R.id.add_apply_add_button);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with 10 existing apps and 2 ticked, 12 <= 12 refuses the add with a
				// toast and nothing is written; with only 1 ticked, the total of 11 passes.
				if(12<=appExitList.size()+selMap.size()){
					Toast.makeText(AddApplyActivity.this, 
							getString(R.string.app_reach_max), Toast.LENGTH_SHORT).show();
				}else if (selMap.size() != 0) {
					MyAppDbAdapter myAppDbAdapter = MyAppDbAdapter.getInstance(AddApplyActivity.this);

					// Each selected id is inserted as a string for the current user; with no ticks
					// the button just closes the screen.
					for (Integer id : selMap.keySet()) {
						myAppDbAdapter.insert(Config.getInstance().getUserid(), 
								selMap.get(id) + "");
					}
					Intent intent=new Intent();
					// Only this path sets a result, code 0 with an empty intent, before finishing.
					setResult(0, intent);
					finish();
				} else {
					finish();
				}
			}
		});

		mListView = (ListView) findViewById(R.id.add_apply_lv);
	}

	private void setData() {
		int i = 0;
		mAppAddAdapter = new AppAddAdapter();
		addAppList = getData();
		// i counts the apps left after filtering; the icon download starts only when at least one
		// remains.
		i = addAppList == null ? 0 : addAppList.size();
		mAppAddAdapter.setData(addAppList);
		mListView.setAdapter(mAppAddAdapter);

		if (i != 0) {
			downloadPicToDB(addAppList);
		}
	}

	/**
	 * download id icon from file server
	 * 
	 * @param appModelList
	 */
	public void downloadPicToDB(ArrayList<SysAppInfoModel> appModelList) {
		if (null != appModelList) {
			for (SysAppInfoModel sysAppInfoModel : appModelList) {
				// Apps with no stored icon record or no icon URL are skipped and get no download.
				SysAppIconModel appIconModel = mSysAppIconDbAdapter.queryByAppId(sysAppInfoModel.getAppId());
				if (appIconModel == null || appIconModel.getFaceUrl() == null) {
					continue;
				}
				// Html.fromHtml decodes any HTML entities in the stored URL into plain text before
				// the empty check.
				String iconUrl = Html.fromHtml(appIconModel.getFaceUrl()).toString();
				Log.debug("MY", "----------->downloadPicToDB ; iconUrl = " + iconUrl);
				if (!StringUtil.isNullOrEmpty(iconUrl)) {
					// Starts one request per app; each successful response with a decodable image
					// refreshes the whole list.
					new AppIconManager(this).getFace(new HttpDataListener() {

						@Override
						public void onResult(int action, Response response) {
							if (response != null && response.getResponseCode() == Response.ResponseCode.Succeed) {

								if (response != null && response.getResponseCode() == Response.ResponseCode.Succeed) {
									byte[] faceBytes = response.getByteData();
									if (faceBytes != null && response.getObj() instanceof SysAppIconModel) {
										Bitmap bmp = BitmapFactory.decodeByteArray(faceBytes, 0,
												faceBytes.length);
										if (bmp != null) {
									        // The key joins appId and faceUrl from the response's
									        // model, the same pattern getView builds from the
									        // database record, so the loader there can find this
									        // bitmap; the old entry is removed before the new one
									        // is stored.
									        String cacheKey = "addapp_"
									                + ((SysAppIconModel) response.getObj()).getAppId() + "_"
									                + ((SysAppIconModel) response.getObj()).getFaceUrl();
											Cache.removeCache(Cache.TYPE.ADDAPPLY_ACTIVITY, cacheKey);
											Cache.cacheBitmap(Cache.TYPE.ADDAPPLY_ACTIVITY, cacheKey, bmp);

											mAppAddAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						}

					}, sysAppInfoModel.getAppId(), iconUrl, true);
				}
			}
		}
	}

	private ArrayList<SysAppInfoModel> getData() {
		SysAppInfoAdapter sysAppInfoAdapter = SysAppInfoAdapter.getInstance(this);
		ArrayList<SysAppInfoModel> addAppInfoModelList = (ArrayList<SysAppInfoModel>) sysAppInfoAdapter.queryAll(
				Config.getInstance().getUserid(), 2);
		int len=addAppInfoModelList==null?0:addAppInfoModelList.size();
		// Both loops run backwards so that remove(j) does not shift entries still to be visited;
		// break stops at the first matching id. Example: candidates 5, 7, 9 with existing 7 leave
		// 5, 9.
		for(int j=len-1;j>=0;j--) {
			for(int i=appExitList.size()-1;i>=0;i--) {
				Log.debug("MY", i+" "+j);
				if(StringUtil.equals(
						addAppInfoModelList.get(j).getAppId(),String.valueOf(appExitList.get(i)))){
					Log.debug("MY", "---------------->>>Remove!!!");
					addAppInfoModelList.remove(j);
					break;
				}
			}
		}
		// Returns null when the query returned null; setData and the adapter then treat the list
		// as empty.
		return addAppInfoModelList;
	}

	private class AppAddAdapter extends BaseAdapter {
		/**
		 * Holds the list given to setData as is; getCount reports zero while it is null.
		 */
		private ArrayList<SysAppInfoModel> appList;

		public void setData(ArrayList<SysAppInfoModel> lists) {
			this.appList = lists;
		}

		public int getCount() {
			return appList != null ? appList.size() : 0;
		}

		public Object getItem(int position) {
			return appList != null ? appList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final SysAppInfoModel sysAppInfoBean = appList.get(position);
			// A new row is inflated on every call and the passed convertView is not reused, so
			// each row gets fresh views and a fresh listener.
			convertView = LinearLayout.inflate(AddApplyActivity.this, R.layout.add_app_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(R.id.app_icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.app_name);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.app_cb);
			// The checked state is restored before the listener is attached, so restoring it does
			// not change selMap.
			if (selMap.containsKey(position)) {
				viewHolder.checkbox.setChecked(true);
			} else {
				viewHolder.checkbox.setChecked(false);
			}
			SysAppIconModel sysAppIconModel = SysAppIconDbAdapter.getInstance(AddApplyActivity.this).queryByAppId(
					sysAppInfoBean.getAppId());
			if (sysAppIconModel != null) {
				Log.debug(tag, "已添加应用图标----");
				String cacheKey = "addapp_"
						+ sysAppIconModel.getAppId() + "_"
						+ sysAppIconModel.getFaceUrl();
				new ImageLoader(viewHolder.image).load(AddApplyActivity.this, sysAppIconModel, Cache.TYPE.ADDAPPLY_ACTIVITY, cacheKey, ImageLoader.TYPE.DEFAULT);
			}
			viewHolder.name.setText(sysAppInfoBean.getName());
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// App ids must be numeric; a non-numeric id makes parseInt throw
					// NumberFormatException when the box is toggled.
					Integer id = Integer.parseInt(sysAppInfoBean.getAppId());
					if (isChecked) {
						selMap.put(position, id);
						// The button label shows the selection count, for example 添加(3) after
						// three ticks.
						mAddButton.setText("添加(" + selMap.size() + ")");
					} else if (selMap.keySet().contains(position)) {
						selMap.remove(position);
						mAddButton.setText("添加(" + selMap.size() + ")");
					} else {
						Log.error(tag, "mIds does not contain this id");
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Used only inside getView, since every row is inflated fresh and no holder is kept on the
	 * view.
	 */
	private class ViewHolder {
		private ImageView image;
		private TextView name;
		private CheckBox checkbox;
	}
}
