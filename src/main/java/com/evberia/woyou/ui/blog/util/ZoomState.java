package com.evberia.woyou.ui.blog.util;

import java.util.Observable;

/**
 * Zoom and pan of an ImageZoomView. Zoom 1 fits the whole image in the view; pan is the image
 * point (0..1 of its width and height) shown at the view centre. Setters mark the state changed
 * only when the value differs, and observers hear of it at the next notifyObservers().
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;

	private float mPanX = 0.5f;

	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// Compared exactly; an equal value leaves the state unchanged, and the next
		// notifyObservers() does nothing.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom relative to the view width. aspectQuotient is the image aspect ratio divided
	 * by the view aspect ratio: an image wider than the view fills the width at zoom 1.
	 */
	public float getZoomX(float aspectQuotient) {
		// Example: with a quotient of 2 (image relatively twice as wide), zoomX = zoom and zoomY =
		// zoom / 2, so the width fills the view and the height keeps the image's proportions.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Vertical zoom relative to the view height; see getZoomX.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
