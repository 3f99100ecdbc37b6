package com.evberia.woyou.ui.basic;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.model.BaseContactModel;
import com.lorremex.R;

import java.util.List;

/**
 * Base of the screens that show contacts as an A-Z list with a search row on top and, when the
 * layout has one (fast_scroller), a letter bar that jumps to a section. Subclasses set
 * mListView from their layout, supply the adapter and turn their contacts into display rows.
 */
public abstract class QuickActivity extends BasicActivity implements AbsListView.OnScrollListener,
		QuickBar.OnLetterPressListener {

	protected ListView mListView;

	private QuickBar mQuickBar;

	/** 按下字母时居中显示的字母 */
	private TextView mFastPosition;

	/**
	 * 刷新列表: the contacts become display rows, the adapter takes them and is attached to
	 * mListView the first time. A subclass that has not set mListView gets the layout's
	 * "listview".
	 */
	protected void updateView(List<? extends BaseContactModel> list) {
		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.listview);
		}
		QuickAdapter adapter = getQuickAdapter();
		adapter.setDataSource(this, generateDisplayList(list), true);
		// Compared by identity: the adapter is attached, and the scroll listener and letter bar
		// set up, only the first time. getQuickAdapter must return the same object on every call,
		// or each update reattaches it.
		if (mListView.getAdapter() != adapter) {
			mListView.setAdapter(adapter);
			mListView.setOnScrollListener(this);
			initQuickBar();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void initQuickBar() {
		// The letter bar and the centre letter are optional in the layout; each may be null.
		mQuickBar = (QuickBar) findViewById(R.id.fast_scroller);
		mFastPosition = (TextView) findViewById(R.id.fast_position);
		if (mQuickBar != null) {
			mQuickBar.setImageResource(R.drawable.quick_bar_has_search);
			mQuickBar.setLetterArray(getLetterArray());
			mQuickBar.setOnLetterPressListener(this);
		}
	}

	protected abstract QuickAdapter getQuickAdapter();

	protected abstract List<Object> generateDisplayList(List<? extends BaseContactModel> list);

	/**
	 * 字母条的内容: the search entry, then A to Z and '#'.
	 */
	protected String[] getLetterArray() {
		return new String[] { getResources().getString(R.string.search_quick), "A", "B", "C", "D",
				"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z", "#" };
	}

	@Override
	public void onPressDown(String letter) {
		if (mFastPosition != null) {
			// Only the first character is shown, so the search entry shows the first character of
			// its label.
			mFastPosition.setText(letter.length() > 0 ? letter.subSequence(0, 1) : letter);
			mFastPosition.setVisibility(View.VISIBLE);
		}
		// The letter is looked up by equals among the displayed strings. The search label finds
		// the search row at 0. A letter with no section in the current, possibly searched, list
		// gives -1 and the list stays where it is.
		int index = getQuickAdapter().getIndexOfSpecifiedLetter(letter);
		if (index != -1) {
			mListView.setSelectionFromTop(index, 0);
		}
	}

	@Override
	public void onPressUp() {
		if (mFastPosition != null) {
			mFastPosition.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
