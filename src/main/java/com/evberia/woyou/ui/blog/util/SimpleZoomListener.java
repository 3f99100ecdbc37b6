package com.evberia.woyou.ui.blog.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

/**
 * Touch handling for an ImageZoomView: one finger drags the image, two fingers pinch to zoom
 * (0.6 to 3 times, the range of the zoom buttons), and a tap shows or hides the zoom controls.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	/**
	 * Limits apply only to pinching; setZoom itself accepts any value.
	 */
	private static final float MIN_ZOOM = 0.6f;

	private static final float MAX_ZOOM = 3f;

	/**
	 * Movement in pixels below which a touch still counts as a tap.
	 */
	private static final float TAP_SLOP = 10f;

	private ZoomState mState;

	private ZoomControls mZoomControls;

	private float mX;

	private float mY;

	private float mDownX;

	private float mDownY;

	private float mPinchDistance;

	private boolean mMoved;

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	/**
	 * The controls to show or hide on a tap.
	 */
	public void setHideOrShow(ZoomControls zoomControls) {
		mZoomControls = zoomControls;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no state, touches are not consumed.
		if (mState == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// mX/mY follow the last position for step-by-step panning. mDownX/mDownY stay fixed
			// for the tap test.
			mX = mDownX = event.getX();
			mY = mDownY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mPinchDistance = distance(event);
			// A second finger means the gesture is never a tap.
			mMoved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float distance = distance(event);
				if (mPinchDistance > 0 && distance > 0) {
					// Zoom scales with finger spread; for example, 100 px growing to 150 px at
					// zoom 1 gives 1.5. The distance is reset after every move, so the scaling
					// compounds step by step.
					float zoom = mState.getZoom() * distance / mPinchDistance;
					mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
					mState.notifyObservers();
				}
				mPinchDistance = distance;
			} else {
				float x = event.getX();
				float y = event.getY();
				if (Math.abs(x - mDownX) > TAP_SLOP || Math.abs(y - mDownY) > TAP_SLOP) {
					mMoved = true;
				}
				// a drag of one view width moves the image by one view width at the current zoom
				float dx = (x - mX) / v.getWidth();
				float dy = (y - mY) / v.getHeight();
				// Divided by zoom: dragging half the view width at zoom 2 moves pan by 0.25. Pan
				// is not limited here; ImageZoomView clips what falls outside the image.
				mState.setPanX(mState.getPanX() - dx / mState.getZoom());
				mState.setPanY(mState.getPanY() - dy / mState.getZoom());
				mState.notifyObservers();
				mX = x;
				mY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on screen continues the drag from where it is
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(remaining);
			mY = event.getY(remaining);
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved && mZoomControls != null) {
				if (mZoomControls.getVisibility() == View.VISIBLE) {
					mZoomControls.hide();
				} else {
					mZoomControls.show();
				}
			}
			break;
		default:
			break;
		}
		// Always consumed, so the MOVE and UP events of the gesture keep arriving.
		return true;
	}

	private static float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
