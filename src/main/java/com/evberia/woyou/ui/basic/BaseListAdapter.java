package com.evberia.woyou.ui.basic;

import java.util.List;

/**
 * List adapter over one data list. Subclasses supply getView and read their rows through
 * getDataSrc(); a null list counts as empty.
 */
public abstract class BaseListAdapter extends android.widget.BaseAdapter {

	/** 数据源 */
	private List<?> mDataSrc;

	/**
	 * 设置数据源，可以为null
	 * 
	 * @param data
	 */
	public void setData(List<?> data) {
		mDataSrc = data;
	}

	/**
	 * 获取数据源
	 * 
	 * @return 当前数据源，未设置时为null
	 */
	public List<?> getDataSrc() {
		return mDataSrc;
	}

	@Override
	public int getCount() {
		return mDataSrc != null ? mDataSrc.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// The position is not range-checked; an out-of-range position throws from the list.
		return mDataSrc != null ? mDataSrc.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow rows only while the list stays unchanged.
		return position;
	}
}
