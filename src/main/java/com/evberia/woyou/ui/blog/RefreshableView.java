package com.evberia.woyou.ui.blog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorremex.R;

/**
 * Pull-to-refresh container: a vertical layout around a list. When the list is at its top, a
 * downward drag pulls a header (refresh_pull_view) into sight; releasing it fully shown calls the
 * RefreshListener, and the header stays until onRefreshComplete().
 */
public class RefreshableView extends LinearLayout {

	/**
	 * Called when the user releases a fully pulled header.
	 */
	public interface RefreshListener {
		public void onRefresh(RefreshableView view);
	}

	/**
	 * NORMAL and PULL show the same header; only the internal state differs.
	 */
	private static final int STATE_NORMAL = 0;

	private static final int STATE_PULL = 1;

	private static final int STATE_RELEASE = 2;

	private static final int STATE_REFRESHING = 3;

	/**
	 * Finger movement is halved, so the header follows at half speed.
	 */
	private static final float DRAG_RATIO = 0.5f;

	private View mHeader;

	private ImageView mArrow;

	private ProgressBar mProgress;

	private TextView mHint;

	private int mHeaderHeight;

	private int mState = STATE_NORMAL;

	private float mDownY;

	private RefreshListener mRefreshListener;

	public RefreshableView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mHeader = LayoutInflater.from(context).inflate(R.layout.refresh_pull_view, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.refresh_arrow);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.refresh_progress);
		mHint = (TextView) mHeader.findViewById(R.id.refresh_hint);
		ViewGroup.LayoutParams params = mHeader.getLayoutParams();
		// A fixed height from the layout is used when given; otherwise the header is measured
		// without limits.
		if (params.height > 0) {
			mHeaderHeight = params.height;
		} else {
			mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeader.getMeasuredHeight();
		}
		// The header is always child 0, so the content must be child 1 (see isContentAtTop).
		addView(mHeader, 0);
		// Starts hidden by pulling the header up by its full height.
		setHeaderTopMargin(-mHeaderHeight);
	}

	/**
	 * A null listener turns refreshing off: a pulled header then springs back.
	 */
	public void setOnRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * Hides the header after a refresh.
	 */
	public void onRefreshComplete() {
		setState(STATE_NORMAL);
		setHeaderTopMargin(-mHeaderHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded here too because onTouchEvent never sees this DOWN when a child takes the
			// touch.
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward drag on a list scrolled to its top becomes a pull.
			if (mState != STATE_REFRESHING && ev.getY() - mDownY > 0 && isContentAtTop()) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, touches are not consumed and the header stays fixed until
		// onRefreshComplete().
		if (mState == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Example with a 100 px header: a 160 px drag gives 80 - 100 = -20 (PULL); a 200 px
			// drag gives 0 (RELEASE, fully shown).
			int margin = (int) ((event.getY() - mDownY) * DRAG_RATIO) - mHeaderHeight;
			// Dragging back above the start point cannot push the header further than hidden.
			margin = Math.max(-mHeaderHeight, margin);
			setHeaderTopMargin(margin);
			setState(margin >= 0 ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is handled like UP, so an interrupted pull also springs back or refreshes.
			if (mState == STATE_RELEASE && mRefreshListener != null) {
				setState(STATE_REFRESHING);
				setHeaderTopMargin(0);
				mRefreshListener.onRefresh(this);
			} else {
				onRefreshComplete();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * True when the first content child shows its first row at its top edge (or is not a list).
	 */
	private boolean isContentAtTop() {
		if (getChildCount() < 2) {
			return false;
		}
		View content = getChildAt(1);
		if (content instanceof AbsListView) {
			AbsListView list = (AbsListView) content;
			// An empty list counts as being at the top, so it can still be pulled.
			if (list.getChildCount() == 0) {
				return true;
			}
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		return content.getScrollY() == 0;
	}

	private void setHeaderTopMargin(int margin) {
		LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
		params.topMargin = margin;
		mHeader.setLayoutParams(params);
	}

	private void setState(int state) {
		// Skipped when unchanged, since every MOVE sets the state.
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_PULL:
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mProgress.setVisibility(View.GONE);
			mHint.setText(R.string.refresh_pull_down);
			break;
		case STATE_RELEASE:
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(180);
			mProgress.setVisibility(View.GONE);
			mHint.setText(R.string.refresh_release);
			break;
		case STATE_REFRESHING:
			mArrow.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			mHint.setText(R.string.refresh_loading);
			break;
		default:
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mProgress.setVisibility(View.GONE);
			mHint.setText(R.string.refresh_pull_down);
			break;
		}
	}
}
