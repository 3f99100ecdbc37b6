package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Letter index bar beside a quick list. The height is split evenly among the letters; pressing
 * or sliding over the bar reports the letter under the finger, and lifting it reports the end.
 */
public class QuickBar extends ImageView {

	/**
	 * 字母按下/抬起的监听
	 */
	public interface OnLetterPressListener {
		void onPressDown(String letter);

		void onPressUp();
	}

	private String[] mLetters = new String[0];

	private OnLetterPressListener mOnLetterPressListener;

	/** 当前按下的字母序号，-1 表示没有 */
	private int mPressedIndex = -1;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickBar(Context context) {
		super(context);
	}

	public QuickBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLetterArray(String[] letters) {
		mLetters = letters != null ? letters : new String[0];
		invalidate();
	}

	public void setOnLetterPressListener(OnLetterPressListener listener) {
		mOnLetterPressListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no letters, the bar acts as a plain ImageView.
		if (mLetters.length == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setPressed(true);
			// Maps y to a band. Example: height 560 with 28 letters, y = 100 gives 100 * 28 / 560
			// = 5. Math.max avoids dividing by 0 before layout.
			int index = (int) (event.getY() * mLetters.length / Math.max(getHeight(), 1));
			// While sliding, y can fall above or below the bar, so the index is clamped to the
			// first or last letter.
			index = Math.max(0, Math.min(mLetters.length - 1, index));
			// Sliding within one letter's band reports it only once.
			if (index != mPressedIndex) {
				mPressedIndex = index;
				if (mOnLetterPressListener != null) {
					mOnLetterPressListener.onPressDown(mLetters[index]);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			// Reset, so the next press reports its letter even if it is the same one.
			mPressedIndex = -1;
			if (mOnLetterPressListener != null) {
				mOnLetterPressListener.onPressUp();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The letters are drawn over the bar image, one per band, centred.
		if (mLetters.length == 0) {
			return;
		}
		float band = (float) getHeight() / mLetters.length;
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// The text takes 80% of a band, but at most 60% of the bar's width.
		mPaint.setTextSize(Math.min(band * 0.8f, getWidth() * 0.6f));
		for (int i = 0; i < mLetters.length; i++) {
			String letter = mLetters[i].length() > 0 ? mLetters[i].substring(0, 1) : "";
			// The baseline sits at 80% of the band's height.
			canvas.drawText(letter, getWidth() / 2f, band * i + band * 0.8f, mPaint);
		}
	}
}
