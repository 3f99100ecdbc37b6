/*
 * TextView that, after each normal draw, reports its line count to a registered listener once that
 * count goes above the limit given with the listener.
 */
package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.TextView;

import com.evberia.woyou.utils.UIUtil;

public class ContactTextView extends TextView {
	public static int TMP_SIZE = 5;

	private TextListener mTextListener;

	/**
	 * Threshold set by addTextListener; the callback fires only while getLineCount() is above it.
	 */
	private int line;

	// Number of lines the content needs at the given width
	private int autoSplit(String content, Paint p, float width) {
		float textWidth = p.measureText(content);
		return (int) FloatMath.ceil(textWidth / width);
	}

	public ContactTextView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public void addTextListener(TextListener textListener, int line) {
		this.mTextListener = textListener;
		this.line = line;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas == null) { return; }
		String contentStr = getText().toString();
		// Available width less a TMP_SIZE dip margin, clamped to 0 below.
		int width = getWidth() - UIUtil.dip2px(getContext(), TMP_SIZE);
		TextPaint tp = getPaint();
		autoSplit(contentStr, tp, width > 0 ? width : 0);
		// Runs on every redraw while over the threshold, so the listener can get the same count
		// many times.
		if (getLineCount() > line && mTextListener != null) {
			mTextListener.onTextLines(getLineCount());
		}
	}

	public interface TextListener {

		void onTextLines(int lineCount);

	}
}
