package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.evberia.woyou.utils.Log;

/**
 * ViewFlipper that survives being detached: ViewFlipper can throw IllegalArgumentException from
 * onDetachedFromWindow (a receiver it never registered), which would crash the closing screen.
 */
public class SafeViewFlipper extends ViewFlipper {

	private static final String TAG = "SafeViewFlipper";

	public SafeViewFlipper(Context context) {
		super(context);
	}

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only IllegalArgumentException is caught; any other exception still propagates.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			Log.warn(TAG, "onDetachedFromWindow", e);
			// The flipping is stopped by hand, as the failed call may not have got that far.
			stopFlipping();
		}
	}
}
