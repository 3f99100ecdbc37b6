package com.evberia.woyou.ui.basic;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a view's touches into gestures: set it with setOnTouchListener and
 * override the gesture methods wanted, such as onFling.
 */
public class OnGestureEvent extends GestureDetector.SimpleOnGestureListener implements
		View.OnTouchListener {

	private GestureDetector mGestureDetector;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector is built on the first touch because it needs a Context, taken from the
		// touched view. Views sharing one listener share this detector.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(v.getContext(), this);
		}
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * The down event is taken so that the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
}
