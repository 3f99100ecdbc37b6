package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择系统头像。
 * <p>
 * The "head_type" extra picks the set shown: 1 (default) the user heads, 2 the group heads. A tap
 * returns RESULT_OK with "head_id" = the face URL of that head ("PortraitID_" and the four-digit
 * index, the form SystemFacesUtil maps back to the image); Back returns RESULT_CANCELED.
 */
public class SystemHeadActivity extends BasicActivity {

	private static final String TAG = "SystemHeadActivity";

	/** head_type：用户头像 */
	private static final int HEAD_TYPE_USER = 1;
	/** head_type：群头像 */
	private static final int HEAD_TYPE_GROUP = 2;

	/** 用户头像的索引从 1 开始，群头像从 1001 开始 */
	private static final int USER_HEAD_FIRST_INDEX = 1;
	private static final int GROUP_HEAD_FIRST_INDEX = 1001;
	/** 每类头像的索引都在起始索引之后的 1000 个之内 */
	private static final int INDEX_RANGE = 1000;

	/** 系统头像地址：前缀 PortraitID 加 "_" 加四位索引 */
	private static final String FACE_URL_FORMAT = "PortraitID_%04d";

	/** 头像格子的边长（dp） */
	private static final int CELL_SIZE_DP = 64;

	/** 网格中各头像的索引，按索引从小到大 */
	private List<Integer> mHeadIndexes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_head);

		int headType = getIntent().getIntExtra(Constants.SettingType.HEAD_TYPE, HEAD_TYPE_USER);
		Log.debug(TAG, "head_type = " + headType);
		mHeadIndexes = getHeadIndexes(headType);

		((TextView) findViewById(R.id.title)).setText(R.string.pop_menu_system_head);
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.system_head_grid);
		gridView.setAdapter(new HeadAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mHeadIndexes, the same list the adapter draws from, so the
				// tapped cell and the returned URL always match.
				String faceUrl = getFaceUrl(mHeadIndexes.get(position));
				Log.debug(TAG, "choose system head: " + faceUrl);
				Intent intent = new Intent();
				intent.putExtra(Constants.SettingType.HEAD, faceUrl);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result has to be set before super, because super finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * The indexes that have an image, walked up from the first index of the type until
	 * SystemFacesUtil.getCount(type) of them are found (the user heads leave gaps, e.g. 15-20).
	 * An unknown type shows the user heads.
	 */
	private static List<Integer> getHeadIndexes(int headType) {
		int type = headType == HEAD_TYPE_GROUP ? HEAD_TYPE_GROUP : HEAD_TYPE_USER;
		int first = type == HEAD_TYPE_GROUP ? GROUP_HEAD_FIRST_INDEX : USER_HEAD_FIRST_INDEX;
		int count = SystemFacesUtil.getCount(type);
		List<Integer> indexes = new ArrayList<Integer>();
		// The scan stops after INDEX_RANGE indexes even if fewer than count were found, so the
		// list can be shorter than getCount. User heads scan 1-1000 and group heads 1001-2000.
		for (int index = first; index < first + INDEX_RANGE && indexes.size() < count; index++) {
			// An index whose lookup gives -1 has no image and is left out of the grid.
			if (SystemFacesUtil.getFaceImageResourceIdByIndex(index) != -1) {
				indexes.add(index);
			}
		}
		return indexes;
	}

	private static String getFaceUrl(int index) {
		// Locale.US keeps the digits ASCII whatever the device locale is. Index 7 gives
		// "PortraitID_0007" and 1001 gives "PortraitID_1001".
		return String.format(Locale.US, FACE_URL_FORMAT, index);
	}

	/**
	 * 头像网格的适配器：每格一个头像图片
	 */
	private class HeadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mHeadIndexes.size();
		}

		@Override
		public Object getItem(int position) {
			return mHeadIndexes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the head index itself, not the position.
			return mHeadIndexes.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled cell keeps the size and scale type set when it was created, so only new
			// cells need them.
			if (convertView == null) {
				// This converts dp to pixels, truncating. At density 1.5 a cell is 96 px.
				int size = (int) (CELL_SIZE_DP * getResources().getDisplayMetrics().density);
				imageView = new ImageView(SystemHeadActivity.this);
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView = (ImageView) convertView;
			}
			// The image is set on every call because a recycled cell still shows its previous
			// head.
			imageView.setImageResource(SystemFacesUtil
					.getFaceImageResourceIdByIndex(mHeadIndexes.get(position)));
			return imageView;
		}
	}
}
