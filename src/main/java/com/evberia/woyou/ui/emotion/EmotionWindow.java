package com.evberia.woyou.ui.emotion;

import android.app.Activity;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Emotion picker shown at the bottom of an activity: a grid with one page of emotions and a row
 * of page tabs. Picking an emotion writes its code ("[name]") into the input box at the cursor.
 * There is one window per activity; its status is View.VISIBLE (0) while shown and View.GONE (8)
 * otherwise. The windows are held weakly, as each holds its activity: a shown one is kept by its
 * popup, and one dropped while closed is made anew.
 */
public class EmotionWindow {

	private static final String TAG = "EmotionWindow";

	private static final Map<Activity, WeakReference<EmotionWindow>> sInstances = new WeakHashMap<Activity, WeakReference<EmotionWindow>>();

	private final Activity mActivity;

	/** 表情写入的输入框 */
	private EditText mEditText;

	private PopupWindow mPopupWindow;

	private GridView mEmotionGrid;

	private GridView mTabGrid;

	/** 非空的表情页 */
	private final List<List<Emotion>> mPages = new ArrayList<List<Emotion>>();

	/** 当前页，从0开始 */
	private int mCurrentPage;

	private int mWindowStatus = View.GONE;

	private EmotionWindow(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The activity's window; one that was never shown is made closed, so this never returns null.
	 */
	public static synchronized EmotionWindow getCurrInstance(Activity activity) {
		WeakReference<EmotionWindow> ref = sInstances.get(activity);
		EmotionWindow window = ref == null ? null : ref.get();
		if (window == null) {
			window = new EmotionWindow(activity);
			sInstances.put(activity, new WeakReference<EmotionWindow>(window));
		}
		return window;
	}

	/**
	 * The activity's window, writing into editText from now on.
	 */
	public static synchronized EmotionWindow getInstance(Activity activity, EditText editText) {
		EmotionWindow window = getCurrInstance(activity);
		window.mEditText = editText;
		return window;
	}

	public int getWindowStatus() {
		return mWindowStatus;
	}

	public void setWindowStatus(int status) {
		mWindowStatus = status;
	}

	/**
	 * Shows the window with the given page (1 is the first).
	 */
	public void showEmotionWindow(int page) {
		if (mPopupWindow == null) {
			createWindow();
		}
		showPage(Math.max(0, Math.min(page - 1, mPages.size() - 1)));
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
		mWindowStatus = View.VISIBLE;
	}

	public void closePopWindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	private void createWindow() {
		for (List<Emotion> page : EmotionManager.getExpressionsForAdapter()) {
			if (!page.isEmpty()) {
				mPages.add(page);
			}
		}
		View content = LayoutInflater.from(mActivity).inflate(R.layout.emotion, null);
		mEmotionGrid = (GridView) content.findViewById(R.id.gv_mid_emotions1);
		mEmotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertEmotion((Emotion) parent.getItemAtPosition(position));
			}
		});

		List<String> tabs = new ArrayList<String>();
		for (int i = 1; i <= mPages.size(); i++) {
			tabs.add(String.valueOf(i));
		}
		mTabGrid = (GridView) content.findViewById(R.id.gv_down_tab);
		mTabGrid.setNumColumns(Math.max(1, tabs.size()));
		mTabGrid.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.emotion_item_tab,
				R.id.item_tab, tabs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setSelected(position == mCurrentPage);
				return view;
			}
		});
		mTabGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPage(position);
			}
		});

		mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mWindowStatus = View.GONE;
			}
		});
	}

	private void showPage(int page) {
		mCurrentPage = page;
		List<Emotion> emotions = mPages.isEmpty() ? new ArrayList<Emotion>() : mPages.get(page);
		mEmotionGrid.setAdapter(new EmotionAdapter(mActivity, emotions, R.layout.emotion_item_maps));
		((ArrayAdapter<?>) mTabGrid.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Writes the emotion's code over the input box's selection (at the cursor when none).
	 */
	private void insertEmotion(Emotion emotion) {
		if (mEditText == null) {
			Log.warn(TAG, "no input box for " + emotion.getName());
			return;
		}
		Editable text = mEditText.getText();
		int start = Math.max(mEditText.getSelectionStart(), 0);
		int end = Math.max(mEditText.getSelectionEnd(), 0);
		text.replace(Math.min(start, end), Math.max(start, end), EmotionManager.format(emotion.getName()));
	}
}
