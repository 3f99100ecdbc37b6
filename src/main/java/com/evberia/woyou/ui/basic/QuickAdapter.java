package com.evberia.woyou.ui.basic;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the quick (A-Z) lists. The display list holds String entries, which are section
 * headers (the first one is the search row when hasSearch is set), and item objects, which the
 * subclass draws in getItemView. Searching keeps the items isMatched accepts, each under its
 * header.
 */
public abstract class QuickAdapter extends android.widget.BaseAdapter {

	private static final String TAG = "QuickAdapter";

	/**
	 * The search row and the letter headers share one view type; getView tells them apart by the
	 * holder kept in the recycled view's tag.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	/**
	 * ListView needs view types from 0 to VIEW_TYPE_COUNT - 1.
	 */
	private static final int VIEW_TYPE_MAIN_ITEM = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	private BasicActivity mBelongedActivity;

	/** 全部数据 */
	private List<Object> mOriginalList;

	/** 显示列表 */
	private List<Object> mDisplayList;

	/** 是否有搜索框 */
	private boolean mHasSearch;

	/** 当前搜索关键字 */
	private String mSearchKey = "";

	public List<Object> getDisplayList() {
		return mDisplayList;
	}

	public BasicActivity getBelongedActivity() {
		return mBelongedActivity;
	}

	/**
	 * 设置数据源. With hasSearch the search label is put in front of the list, so position 0 is the
	 * search row. A search already typed is applied to the new data.
	 */
	public void setDataSource(BasicActivity belongedActivity, List<Object> originalList, boolean hasSearch) {
		mBelongedActivity = belongedActivity;
		mHasSearch = hasSearch;
		// A fresh list each time, so the caller's list is never changed and the search label is
		// never added twice.
		mOriginalList = new ArrayList<Object>();
		if (hasSearch) {
			mOriginalList.add(belongedActivity.getResources().getString(R.string.search_quick));
		}
		if (originalList != null) {
			mOriginalList.addAll(originalList);
		}
		mDisplayList = new ArrayList<Object>();
		// The current search key is applied to the new data. No notify happens here; the caller
		// notifies or attaches the adapter.
		filter();
	}

	/**
	 * 获取某一个字母模块开始位置索引, -1 when the letter has no section.
	 */
	public int getIndexOfSpecifiedLetter(String letter) {
		// indexOf uses equals, so this finds the first display entry equal to the letter. A
		// section whose items are all filtered out has no header and gives -1.
		return mDisplayList != null ? mDisplayList.indexOf(letter) : -1;
	}

	/**
	 * 搜索列表内容; an empty key shows everything again.
	 */
	public void search(String searchKey) {
		// Trimmed, so a key of only spaces shows everything.
		mSearchKey = searchKey == null ? "" : searchKey.trim();
		Log.debug(TAG, "search: " + mSearchKey);
		filter();
		notifyDataSetChanged();
	}

	private void filter() {
		mDisplayList.clear();
		String header = null;
		for (int i = 0; i < mOriginalList.size(); i++) {
			Object obj = mOriginalList.get(i);
			// With hasSearch, position 0 is always kept, even when nothing matches, because that
			// row holds the search box being typed in.
			if (i == 0 && mHasSearch) {
				mDisplayList.add(obj);
			} else if (obj instanceof String) {
				// A header is held until one of its items is kept, so sections with no match
				// vanish. Example: ["搜索", "A", a1, "B", b1] with a key matching only b1 shows
				// ["搜索", "B", b1].
				header = (String) obj;
			} else if (StringUtil.isNullOrEmpty(mSearchKey) || isMatched(obj, mSearchKey)) {
				// A header is shown once, before the first of its items that is kept.
				if (header != null) {
					mDisplayList.add(header);
					header = null;
				}
				mDisplayList.add(obj);
			}
		}
	}

	/**
	 * Draws one item row; position indexes the display list.
	 */
	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * Whether the item answers the search key.
	 */
	public abstract boolean isMatched(Object item, String key);

	@Override
	public int getCount() {
		return mDisplayList != null ? mDisplayList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDisplayList != null ? mDisplayList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The search row has the header view type, so a recycled view passed here may be a letter
		// header; getSearchView checks the tag before reusing it.
		if (position == 0 && mHasSearch) {
			return getSearchView(convertView);
		}
		Object obj = mDisplayList.get(position);
		if (!(obj instanceof String)) {
			return getItemView(position, convertView, parent);
		}
		TextView initialTV;
		// A recycled header-type view may be the search row, whose tag is a SearchViewHolder, not
		// a TextView.
		if (convertView == null || !(convertView.getTag() instanceof TextView)) {
			convertView = LinearLayout.inflate(mBelongedActivity,
					R.layout.component_contact_initial_letter_item, null);
			initialTV = (TextView) convertView.findViewById(R.id.group);
			convertView.setTag(initialTV);
		} else {
			initialTV = (TextView) convertView.getTag();
		}
		initialTV.setText(obj.toString());
		return convertView;
	}

	private View getSearchView(View convertView) {
		final SearchViewHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof SearchViewHolder)) {
			convertView = LinearLayout.inflate(mBelongedActivity, R.layout.component_quick_search, null);
			holder = new SearchViewHolder();
			holder.mSearch = (EditText) convertView.findViewById(R.id.search_friend_edittext);
			holder.mCancel = (ImageView) convertView.findViewById(R.id.cancel_title_image);
			// The key is set before the watcher is added, so filling the box does not start a
			// search.
			holder.mSearch.setText(mSearchKey);
			holder.mSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit refilters and notifies the list.
					search(s.toString());
				}
			});
			holder.mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires the watcher, which searches with "" and shows
					// everything again.
					holder.mSearch.setText("");
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
		}
		// Visibility is refreshed on every getView, since each search notifies the list.
		holder.mCancel.setVisibility(mSearchKey.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False so that ListView consults isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The search row and the section headers are not clickable.
		return !(mDisplayList.get(position) instanceof String);
	}

	@Override
	public int getItemViewType(int position) {
		// Every String, the search label included, is the header type.
		return mDisplayList.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_MAIN_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	private static class SearchViewHolder {
		private EditText mSearch;
		private ImageView mCancel;
	}
}
