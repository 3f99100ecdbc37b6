/*
 * Lets the user pick and return a map location (send mode) or shows a location received from
 * elsewhere (watch mode), chosen by the mode extra set by getSendIntent or getWatchIntent. In send
 * mode the user can centre the map on the current fix, pan and tap the centre label to
 * reverse-geocode the centre point, or run a keyword search. The search runs on a worker thread
 * that retries until results arrive, then hands them to a main-thread Handler that places tappable
 * markers. Every path that picks a location returns latitude, longitude and address through
 * setResult under the same bundle keys and then finishes. Watch mode only centres on the given
 * point and can jump back to it.
 */
package com.evberia.woyou.ui.map.baidu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.location.LocationImpl;
import com.evberia.woyou.framework.location.WoYouLocationManager;
import com.evberia.woyou.ui.im.BaseChatActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the click listener for its buttons and the callback target for
 * WoYouLocationManager fixes, which arrive in onLocationResult.
 */
public class LocationOverlayActivity extends Activity implements
		View.OnClickListener, WoYouLocationManager.LocationDataListenr {

	/**
	 * Filled by String.format in searchByAddressName: the first %s is the whitespace-stripped
	 * keyword, and the last two are the current latitude and longitude in degrees.
	 */
	private static final String SEARCHURL = Config.getInstance().getPlaceSearchUrl() + "?v=1.0&hl=zh_CN&q=%s&start=0&rsz=5&sll=%s,%s";
	private static final String TAG = "LocationOverlay";
	private static final int DEFAULT_ZOOM = 16;
	
	/**
	 * Extra keys shared by the launching intents and the result intents, so callers read results
	 * under the same names they launch with.
	 */
	public static final String BUNDLE_MODE = "mode";
	public static final String BUNDLE_LATITUDE = "latitude";
	public static final String BUNDLE_LONGITUDE = "longitude";
	public static final String BUNDLE_ADDRESS_INFO = "address_info";
	/**
	 * Values of the mode extra; mode decides which views, overlays and tap behaviour initView and
	 * onCreate set up.
	 */
	public static final int MODE_SEND = 0;
	public static final int MODE_WATCH = 1;

	private ImageView pointView;
	private TextView pointViewDesc, popViewDesc;
	private EditText searchEditText;
	private LinearLayout searchBar;
	private int mode;
	private GeoPoint watchPoint; // 观察模式下,接收到的经纬度坐标
	private View popView;

	/**
	 * mMapView/mMapController and mapView/mMapCtrl are both obtained from R.id.map_view; onCreate
	 * uses the first pair and the rest of the class mostly uses the second.
	 */
	private MapController mMapController = null;
	
	// 用于延迟显示指示文本
	Handler mviewDelayed = new Handler();
	
	MapView mMapView = null;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;

	private MyItemizedOverlay mItemizedOverlay;
	private WatchModeOverlay mWatchModeOverlay;

	private List<Overlay> mapOverlays;

	/**
	 * Values of Message.what that the search thread sends to mHandler.
	 */
	public final int MSG_VIEW_LOCATIONLATLNG = 0;
	public final int MSG_VIEW_LOCATIONLATLNG_FAIL = 1;;

	/**
	 * The most recently created marker item, reassigned by each animate method and by the search
	 * result handler.
	 */
	private OverlayItem overlayitem = null;

	private MapView mapView;
	private MapController mMapCtrl;
	private ProgressDialog mProgress;

	/**
	 * Expects the launching intent to carry extras, as built by getSendIntent or getWatchIntent,
	 * because mode is read from them without a null check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baidu_simple_map);
		WoYouApp app = (WoYouApp) this.getApplication();
		// The map manager is created and initialised once and kept on the application object, then
		// started on every creation of this activity.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(app.mStrKey, new WoYouApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		mode = getIntent().getExtras().getInt(BUNDLE_MODE);
		// mode must be read before initView, because initView builds different overlays and views
		// depending on it.
		initView();

		mMapView = (MapView) findViewById(R.id.map_view);
		mMapController = mMapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		mMapController.enableClick(true);
		mMapController.setZoom(DEFAULT_ZOOM); // 设置地图zoom级别
		mMapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件

		mMapView.setDoubleClickZooming(true); // 设置是否启用双击放大
		
		if (mode == MODE_WATCH) {
			double latitude = getIntent().getExtras().getDouble(BUNDLE_LATITUDE);
			double longitude = getIntent().getExtras().getDouble(BUNDLE_LONGITUDE);
			String addressInfo = getIntent().getExtras().getString(BUNDLE_ADDRESS_INFO);
			// Degrees are converted to the integer microdegree form GeoPoint uses, truncating
			// toward zero: 39.9 becomes 39900000.
			GeoPoint geoPoint = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
			popViewDesc.setText(addressInfo);
			
			searchBar.setVisibility(View.GONE); // 隐藏搜索栏
			pointView.setVisibility(View.GONE); // 隐藏中心点
			pointViewDesc.setVisibility(View.GONE); // 隐藏指示文本
			watchPoint = geoPoint;	// 保存观察模式下的经纬度坐标
			
			mMapView.getController().setCenter(watchPoint);
			
			animateTo(geoPoint, null);
			mapView.refresh();
		} else {
			// Send mode shows the device position overlay with compass and asks
			// WoYouLocationManager for a fix, which later arrives in onLocationResult.
			mLocationOverlay = new MyLocationOverlay(mMapView);
			mMapView.getOverlays().add(mLocationOverlay);
			mLocationOverlay.enableCompass();
			new WoYouLocationManager().getCurrentLocation(null, this, false,
					this);
			mMapView.refresh();
		}
	}
	
	/**
	 * Wires the buttons and centre pin, and creates the marker overlays for the current mode, so
	 * it relies on mode already being set.
	 */
	private void initView() {
		searchEditText = (EditText) findViewById(R.id.search_edit);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.location_info);
		searchBar = (LinearLayout) findViewById(R.id.map_search_bar);

		findViewById(R.id.location_button).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);
		findViewById(R.id.left_button).setOnClickListener(this);

		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setClickable(true);// 设置启动click事件
		mapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件

		mMapCtrl = mapView.getController();
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		mMapCtrl.setZoom(DEFAULT_ZOOM); // 设置地图zoom级别

		// 设置大头针
		pointView = (ImageView) findViewById(R.id.map_point_view);
		pointViewDesc = (TextView) findViewById(R.id.map_point_desc);

		mapOverlays = mapView.getOverlays();
		
		// Only send mode lets the user tap the centre label to return the map centre; the
		// map_search_location drawable is just the overlay's default marker.
		if (mode == MODE_SEND) {
			pointViewDesc.setOnClickListener(this);
			
			mItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
					R.drawable.map_search_location));
		}

		if (mode == MODE_WATCH) {
			// 回到观察模式的经纬度位置
			View rebackButton = findViewById(R.id.reback_button);
			rebackButton.setVisibility(View.VISIBLE);
			rebackButton.setOnClickListener(this);
			
			popView = getLayoutInflater().inflate(R.layout.map_pop, null);
			popViewDesc = (TextView) popView.findViewById(R.id.map_pop_desc);
			// Adds the pop-up label as a map child view with no geo position; gravity 81 is bottom
			// | center_horizontal.
			mapView.addView(popView,	// View view
					new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT,	// width
							MapView.LayoutParams.WRAP_CONTENT,	// height
							null,	// 地理坐标，可以随着地图的移动而更新它的屏幕位置
							81	// 对齐方式: 底部水平居中
					));

			// Watch mode gets two overlays: mItemizedOverlay, used by animateTo when opening, and
			// mWatchModeOverlay, used when a location fix arrives.
			mItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
					R.drawable.map_location));
			mWatchModeOverlay = new WatchModeOverlay(getResources().getDrawable(
					R.drawable.map_pointer));
		}
	}

	/**
	 * The map view's pause and resume are forwarded so it follows the activity lifecycle.
	 */
	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	// 对每个按钮进行View响应
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_button: // 点击找到我
			new WoYouLocationManager().getCurrentLocation(null, this, false,
					this);
			break;
		case R.id.search_button: { // 点击搜索
			// 获取搜索的keyword
			String queryStr = searchEditText.getText().toString();
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			// 如果查询字段为空
			if (StringUtil.isNullOrEmpty(queryStr)) {
				// Do nothing
			} else {
				// A blank keyword does nothing; otherwise a non-cancelable progress dialog stays
				// up until mHandler closes it with a success or a failure message.
				showProgress(LocationOverlayActivity.this, "正在搜索: " + queryStr);
				new Thread(new SearchAddressThread(queryStr)).start();
			}
		}
			break;
		case R.id.left_button:
			finish();
			break;
		case R.id.map_point_desc: // 点击发送地图中心点的位置
			// Only the map centre at this moment is handed to the reverse-geocoding task.
			GeoPoint geoPoint = mapView.getMapCenter();
			new GetAddressTask().execute(geoPoint);
			break;
		case R.id.reback_button: // 回到观察模式下的位置
			animateTo(watchPoint, null);
			break;
		default:
			break;
		}
	}

	// 手势时重画大头针位置
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In send mode the first drag after the pin has been hidden shows it again and schedules
		// the label, so repeated move events do not keep rescheduling it.
		if (mode == MODE_SEND && ev.getAction() == MotionEvent.ACTION_MOVE 
				&& pointView.getVisibility() == View.GONE) { // 保证在previous没有结束时，不会连续地弹出
			pointView.setVisibility(View.VISIBLE);// 显示
			showPointDesc();
		}
		return super.dispatchTouchEvent(ev);
	}

	// 显示进度，表示正在获取当前位置地址
	private class GetAddressTask extends AsyncTask<GeoPoint, Void, String> {
		/**
		 * Shows a blocking progress dialog while the address lookup runs; onPostExecute closes it.
		 */
		@Override
		protected void onPreExecute() {
			showProgress(
					LocationOverlayActivity.this,
					LocationOverlayActivity.this.getResources().getString(R.string.map_getting_address));
			super.onPreExecute();
		}

		// 获取当前位置的地址信息
		@Override
		protected String doInBackground(GeoPoint... params) {
			try {
				// A short pause before the lookup; an interrupt is only logged and the lookup
				// still proceeds.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Converts the microdegree point back to degrees for the lookup, so 39900000 becomes
			// 39.9.
			String address = LocationImpl
					.getLocationImpl(LocationOverlayActivity.this)
					.getAddress(params[0].getLatitudeE6() / 1e6,
							params[0].getLongitudeE6() / 1e6);

			Log.debug(TAG, "地址 =   " + address);
			return address;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 停止进度
			closeProgress();
			String address = "";
			// A null or empty lookup result is replaced by the default address string, so the
			// caller always receives some address text.
			if (result == null || result.equals("")) {
				address = LocationOverlayActivity.this.getResources().getString(R.string.map_default_address);
			} else {
				address = result;
			}

			// Coordinates are read again from the map centre when the result arrives, not from the
			// point passed to doInBackground.
			GeoPoint geoPoint = mapView.getMapCenter();
			double latitude = geoPoint.getLatitudeE6() / 1e6;
			double longitude = geoPoint.getLongitudeE6() / 1e6;

			// 封装数据传送给对应Activity
			Intent intent = new Intent();
			intent.putExtra(BUNDLE_LATITUDE, latitude);
			intent.putExtra(BUNDLE_LONGITUDE, longitude);
			intent.putExtra(BUNDLE_ADDRESS_INFO, address);

			Log.debug(TAG, "Location =   " + latitude + " --------- "
					+ longitude); // 输出对应信息到Logcat
			Log.debug(TAG, "address =   " + address);

			// Hands latitude, longitude and address back to the starting activity, then closes
			// this screen.
			LocationOverlayActivity.this.setResult(RESULT_OK, intent);
			LocationOverlayActivity.this.finish(); // 结束当前Activity
		}
	}

	// 生成发送模式的Intent
	public static Intent getSendIntent(Context context) {
		Intent intent = new Intent(context, LocationOverlayActivity.class);
		intent.putExtra(BUNDLE_MODE, MODE_SEND);
		return intent;
	}

	// 生成观察模式的Intent
	public static Intent getWatchIntent(Context context, double latitude,
			double longitude, String addressInfo) {
		// Coordinates are passed in degrees; onCreate converts them to microdegrees for display.
		Intent intent = new Intent(context, LocationOverlayActivity.class);
		intent.putExtra(BUNDLE_MODE, MODE_WATCH);
		intent.putExtra(BUNDLE_LATITUDE, latitude);
		intent.putExtra(BUNDLE_LONGITUDE, longitude);
		intent.putExtra(BUNDLE_ADDRESS_INFO, addressInfo);

		return intent;
	}

	/**
	 * Called with each location fix; a null location only shows a failure toast and leaves the map
	 * unchanged.
	 */
	@Override
	public void onLocationResult(WoYouLocationManager.LocationResult locationResult) {
		Location location = locationResult.getLocation();
		if (location != null) {
			GeoPoint geoPoint = new GeoPoint(
					(int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
			if (mode == MODE_SEND) {
				animateTo(geoPoint);
			} else if (mode == MODE_WATCH) {
				watchAddressAnimateTo(geoPoint);
			}
		} else {
			Toast.makeText(LocationOverlayActivity.this, R.string.map_get_location_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Places a single marker at the point, clears every map overlay (including the position
	 * overlay) so that only mItemizedOverlay remains, then pans to the point.
	 */
	private void animateTo(GeoPoint geoPoint, String addressInfo) {
		overlayitem = new OverlayItem(geoPoint, null, null);
		// Drops the first stored item, if any, before adding the new one.
		if (mItemizedOverlay.size() > 0) {
			mItemizedOverlay.removeOverlay(0);
		}
		overlayitem.setMarker(getResources().getDrawable(R.drawable.map_location));
		mItemizedOverlay.addItem(overlayitem);
		mapOverlays.clear();
		mapOverlays.add(mItemizedOverlay);
		mMapCtrl.animateTo(geoPoint);
		mapView.refresh();
	}
	
	/**
	 * The watch-mode version of the marker update: it uses mWatchModeOverlay and also schedules
	 * showPointDesc.
	 */
	private void watchAddressAnimateTo(GeoPoint geoPoint) {
		overlayitem = new OverlayItem(geoPoint, null, null);
		if (mWatchModeOverlay.size() > 0) {
			mWatchModeOverlay.removeOverlay(0);
		}
		
		overlayitem.setMarker(getResources().getDrawable(R.drawable.map_location));
		mWatchModeOverlay.addItem(overlayitem);
		mapOverlays.clear();
		mapOverlays.add(mWatchModeOverlay);
		mMapCtrl.animateTo(geoPoint);
		mapView.refresh();
		showPointDesc();
	}

	/**
	 * Only pans to the point and keeps the overlays as they are; send mode uses it for location
	 * fixes so the centre pin marks the position.
	 */
	private void animateTo(GeoPoint geoPoint) {
		mMapCtrl.animateTo(geoPoint);
		mapView.refresh();
		showPointDesc();
	}

	/**
	 * Shows the centre label one second later on the main thread; watch mode never shows it.
	 */
	private void showPointDesc() {
		mviewDelayed.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mode != MODE_WATCH) { // 观察模式下不显示指示点文本
					pointViewDesc.setVisibility(View.VISIBLE);// 显示
				}
			}
		}, 1000);
	}
	
	/**
	 * 显示位置和搜索结果地标的Overlay,点击搜索结果时弹出确认发送的对话框
	 */
	public class MyItemizedOverlay extends ItemizedOverlay {

		/**
		 * Backing list for createItem and size; addOverlay and removeOverlay change only this
		 * list.
		 */
		private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private int layout_x = -1;
		private int layout_y = -30;

		/**
		 * Tied to mapView, so it must be built after initView has assigned mapView.
		 */
		public MyItemizedOverlay(Drawable marker) {
			super(marker, mapView);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView map) {

			return super.onTap(p, map);

		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
		}

		public void removeOverlay(OverlayItem overlay) {
			mOverlays.remove(overlay);
		}

		public void removeOverlay(int location) {
			mOverlays.remove(location);
		}

		/**
		 * Empties both the local item list and the items held by the base overlay.
		 */
		public void clear() {
			mOverlays.clear();
			removeAll();
		}

		/**
		 * A tap on a search marker in send mode opens a confirm dialog for that result; watch mode
		 * and out-of-range indexes are ignored and return false.
		 */
		@Override
		protected boolean onTap(final int index) {
			if (mode == MODE_WATCH) {
				return false;
			}
			if (index >= mOverlays.size()) {
				return false;
			}
			
			OverlayItem itemClicked = mOverlays.get(index);
			final GeoPoint geoPoint = itemClicked.getPoint();
			final String titleStr = itemClicked.getTitle();
			final String addressStr = itemClicked.getSnippet();
			
			Log.debug(TAG, "itemClicked.getTitle()  =" + titleStr);
			Log.debug(TAG, "itemClicked.getSnippet()  =" + addressStr);
			
			
			final Dialog dialog = new Dialog(
					LocationOverlayActivity.this,
					R.style.new_dialog);
			
			dialog.setContentView(R.layout.map_search_dialog);
			TextView dialogTitleText = (TextView) dialog.findViewById(R.id.title);
			TextView dialogContentText = (TextView) dialog.findViewById(R.id.content);
			dialogTitleText.setText(titleStr);
			dialogContentText.setText(addressStr);

			// The returned address is the search box text, ": " and the result address, for
			// example "cafe: Main St 1"; the text is read at tap time, so edits after the search
			// change it.
			final StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(searchEditText.getText().toString());
			strBuffer.append(": ");
			strBuffer.append(addressStr);
			final String sentAddress = strBuffer.toString();
			
			dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					Intent intent = new Intent();
					/*
					 * 给intent设置class,此intent可以根据设置的class进行变化
					 */
					intent.setClass(LocationOverlayActivity.this,
							BaseChatActivity.class);

					intent.putExtra(BUNDLE_LATITUDE, geoPoint.getLatitudeE6() / 1e6);
					intent.putExtra(BUNDLE_LONGITUDE, geoPoint.getLongitudeE6() / 1e6);
					intent.putExtra(BUNDLE_ADDRESS_INFO, sentAddress);

					// On confirm the marker's coordinates, converted to degrees, and the combined
					// address become the activity result, the dialog is cancelled and the activity
					// finishes.
					setResult(RESULT_OK, intent);
					dialog.cancel();
					LocationOverlayActivity.this.finish();
				}
			});
			dialog.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					});
			dialog.show();
			
			return true;
		}
	}

	// 搜索地址
	private class SearchAddressThread implements Runnable {

		String query = "";

		public SearchAddressThread(String queryStr) {
			query = queryStr;
		}

		/**
		 * Retries the search every 400 ms until it returns results or six attempts have come back
		 * empty.
		 */
		@Override
		public void run() {

			List<SearchResult> resultList = null;
			int count = 0;
			Log.debug(TAG, "搜索地址名称  === " + query);
			do {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
				resultList = searchByAddressName(query);
				Log.debug(TAG, "搜索列表个数  === " + resultList.size());
				// After the sixth empty attempt (count 6) a failure message is sent and the loop
				// stops.
				if ((resultList.size() == 0) && (count > 5)) {
					Message message = new Message();
					message.what = MSG_VIEW_LOCATIONLATLNG_FAIL;
					mHandler.sendMessage(message);
					break;

				}
			} while (resultList.size() == 0);
			// The loop only ends with a non-empty list or through the failure break with count 6,
			// so this sends success exactly when results were found, and the handler never gets an
			// empty list.
			if ((resultList.size() != 0) || (count <= 5)) {
				Message message = new Message();
				message.what = MSG_VIEW_LOCATIONLATLNG;
				message.obj = resultList;
				mHandler.sendMessage(message);

			}
		}

	}

	// 根据关键词在当前位置附近从google搜索地点
	private List<SearchResult> searchByAddressName(String queryStr) {

		List<SearchResult> resultList = new ArrayList<SearchResult>();

		StringBuffer strBuffer = null;
		
		Double dLat = 0.0;
		Double dLon = 0.0;

		// Uses the last known location from LocationImpl; with no location the empty list is
		// returned and the search thread treats it as an empty attempt.
		WoYouLocationManager.LocationResult locationResult = LocationImpl
				.getLocationImpl(LocationOverlayActivity.this).getLocation();
		Location location = locationResult.getLocation();

		if (location != null) {
			// Whitespace is stripped from the keyword before it goes into the URL, so "coffee
			// shop" is sent as "coffeeshop".
			String showArea = String.format(SEARCHURL, replaceBlank(queryStr),
							location.getLatitude(), location.getLongitude());
			Log.debug(TAG, "Address send*****"+ showArea);
			JSONObject json = new JSONObject();
			HttpClient client = HttpUtil.getHttpClient();

			try {
				// 执行查询URL
				HttpGet get = new HttpGet(showArea);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity(); // 返回结果

				// Reads the whole response body line by line into one string before parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer();
				String result = "";
				while ((result = in.readLine()) != null) {
					Log.debug(TAG, "Search Result: result*****" + result);
					sb.append(result);
				}
				FileUtil.closeStream(in); // close stream

				result = sb.toString();
				// Expects a top-level responseData object holding a results array with numeric lat
				// and lng and string region, city and streetAddress fields.
				json = new JSONObject(result);
				JSONObject jsonResponse = (JSONObject) json.get("responseData");
				JSONArray result3 = jsonResponse.getJSONArray("results");

				// 循环遍历
				for (int i = 0; i < result3.length(); i++) {
					SearchResult searchResult = new SearchResult();
					// 获取地点的坐标
					dLon = ((JSONArray) (jsonResponse.get("results")))
							.getJSONObject(i).getDouble("lng");
					dLat = ((JSONArray) (jsonResponse.get("results")))
							.getJSONObject(i).getDouble("lat");
					// The address is region, city and street address joined with no separator.
					strBuffer = new StringBuffer();
					if (((JSONArray) (jsonResponse.get("results")))
							.getJSONObject(i).getString("region") != null)
						strBuffer.append(((JSONArray) (jsonResponse
								.get("results"))).getJSONObject(i).getString(
								"region"));
					if (((JSONArray) (jsonResponse.get("results")))
							.getJSONObject(i).getString("city") != null)
						strBuffer.append(((JSONArray) (jsonResponse
								.get("results"))).getJSONObject(i).getString(
								"city"));
				    if (((JSONArray) (jsonResponse.get("results")))
					       	.getJSONObject(i).getString("streetAddress") != null)
					    
					    strBuffer.append(((JSONArray) (jsonResponse.get("results")))
							   .getJSONObject(i).getString("streetAddress"));
					// Degrees are truncated to microdegrees for the map point.
					GeoPoint geoPoint = new GeoPoint(
							(int) (dLat * 1e6),
							(int) (dLon * 1e6));
					
					// Each result is titled with the keyword itself, which the tap dialog shows as
					// its title.
					searchResult.setTitle(queryStr); // 标题名字和搜索关键词保持一样
					searchResult.setAddressInfo(strBuffer.toString());
					searchResult.setGeoPoint(geoPoint);
					Log.debug(TAG, "Address =" + strBuffer.toString());
					// add to list
					resultList.add(searchResult);
				}
			} catch (Exception el) {
				// Any network or parse error ends parsing, and the results collected so far are
				// returned, so the list can be partial or empty.
				Log.debug(TAG, "getAddress Exception =" + el.toString());
			}
		}
		return resultList;
	}

	
	/**
	 * Each call creates a new dialog and overwrites mProgress, so closeProgress only dismisses the
	 * latest one.
	 */
	private void showProgress(Context context, CharSequence message) {
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(message);
		mProgress.setIndeterminate(false);
		mProgress.setCancelable(false);
		mProgress.show();
	}

	/**
	 * Safe to call more than once: mProgress is cleared after dismissal, and dismissal errors are
	 * only logged.
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 去除字符串中的空格、回车、换行符、制表符
	private String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Each whitespace character is removed; the empty matches of \s* are replaced by
			// nothing and change nothing; a null input yields "".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;

	}

	/**
	 * Created when the activity is constructed on the main thread, so search results posted by the
	 * worker thread are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Replaces earlier search markers with a pointer marker for each result, titled with
			// the keyword and with the address as snippet, then pans to the first result.
			case MSG_VIEW_LOCATIONLATLNG: {
				List<SearchResult> resultList = (List<SearchResult>) msg.obj;
				// 消除进度条
				closeProgress();
				// The overlay's items are cleared and all map overlays removed before the new
				// markers are added, so only the latest search's markers remain.
				mItemizedOverlay.clear(); // 每次搜索前，先置空Overlay
				mapView.postInvalidate();
				mapOverlays.clear();
				
				for (int index = 0; index < resultList.size(); index++) {
					Log.debug(TAG, "getAddressInfo() ="
							+ resultList.get(index).getAddressInfo());
					overlayitem = new OverlayItem(resultList.get(index).getGeoPoint(), 
							resultList.get(index).getTitle(), 
							resultList.get(index).getAddressInfo());
					overlayitem.setMarker(getResources().getDrawable(R.drawable.map_pointer));
					mItemizedOverlay.addItem(overlayitem);
					mItemizedOverlay.addOverlay(overlayitem);
				}
				
				mapOverlays.add(mItemizedOverlay);
				// get(0) relies on the search thread sending this message only with a non-empty
				// list.
				mMapCtrl.animateTo(resultList.get(0).getGeoPoint());
				mapView.refresh();
			}
				break;
			case MSG_VIEW_LOCATIONLATLNG_FAIL:
				// 请求失败
				closeProgress();
				Toast.makeText(LocationOverlayActivity.this,
						R.string.map_search_failed, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	
	/**
	 * Releases the map view when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Holds one parsed search hit: its map point, its title (the search keyword) and its
	 * concatenated address.
	 */
	private class SearchResult {
		private GeoPoint geoPoint; // 地址GeoPoint
		
		private String title, addressInfo; // 地址标题,地址详细信息
		
		public GeoPoint getGeoPoint() {
			return geoPoint;
		}

		public void setGeoPoint(GeoPoint geoPoint) {
			this.geoPoint = geoPoint;
		}

		public String getAddressInfo() {
			return addressInfo;
		}

		public void setAddressInfo(String addressInfo) {
			this.addressInfo = addressInfo;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
	
	/**
	 * 观察模式下显示地标的Overlay,点击地图时不做处理
	 */
	public class WatchModeOverlay extends ItemizedOverlay {
		
		/**
		 * Backing list for createItem and size in watch mode.
		 */
		private List<OverlayItem> overlays = new ArrayList<OverlayItem>();

		public WatchModeOverlay(Drawable marker) {
			super(marker, mapView); 
		}
		
		/**
		 * Returning true consumes every tap on the map, so watch mode reacts to no map taps
		 * through this overlay.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView map) {
			return true;
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return overlays.get(i);
		}

		@Override
		public int size() {
			return overlays.size();
		}
		
		//------------------------------自定义方法----------------------------
		public void addOverlay(OverlayItem overlay) {
			overlays.add(overlay);
		}
		
		public void removeOverlay(int location) {
			overlays.remove(location);
		}
		
		@Override
		protected boolean onTap(int index) {
			return super.onTap(index);
		}
	}

}
