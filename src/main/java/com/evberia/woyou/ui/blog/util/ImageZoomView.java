package com.evberia.woyou.ui.blog.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws one bitmap at the zoom and pan of a ZoomState, and redraws whenever that state notifies
 * its observers.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final Rect mRectSrc = new Rect();

	private final Rect mRectDst = new Rect();

	private Bitmap mBitmap;

	private ZoomState mState;

	/**
	 * Image aspect ratio divided by view aspect ratio; 0 until both sizes are known.
	 */
	private float mAspectQuotient;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		calculateAspectQuotient();
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Stops redraws driven by the previous state.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view size is only known after layout, so the quotient is recomputed here.
		calculateAspectQuotient();
	}

	private void calculateAspectQuotient() {
		// With an unknown size the old quotient is kept; at 0, onDraw draws nothing.
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			mAspectQuotient = ((float) mBitmap.getWidth() / mBitmap.getHeight())
					/ ((float) getWidth() / getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || mState == null || mAspectQuotient == 0) {
			return;
		}
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();

		float panX = mState.getPanX();
		float panY = mState.getPanY();
		// view pixels per image pixel
		float zoomX = mState.getZoomX(mAspectQuotient) * viewWidth / bitmapWidth;
		float zoomY = mState.getZoomY(mAspectQuotient) * viewHeight / bitmapHeight;

		// the part of the image that covers the view, centred on the pan point
		mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
		mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
		mRectDst.set(0, 0, viewWidth, viewHeight);

		// clip to the image, shrinking the target by the same amount
		if (mRectSrc.left < 0) {
			mRectDst.left += -mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
			mRectSrc.right = bitmapWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
			mRectSrc.bottom = bitmapHeight;
		}
		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}
}
