/*
 * TextView that paints its own text instead of calling the superclass draw. It breaks the string
 * into lines by measured pixel width and draws each line one line height below the last. autoSplit
 * grows a substring from start and closes a line once its measured width passes the available
 * width.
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

public class CustomTextView extends TextView {
	public static int TMP_SIZE = 5;

	private String[] autoSplit(String content, Paint p, float width) {
		int length = content.length();
		float textWidth = p.measureText(content);
		// Single-line cases: the text fits, the width is 0, or the TextView already reports one
		// line.
		if (textWidth <= width || width == 0f || getLineCount() == 1) { return new String[] { content }; }
		int start = 0, end = 1, i = 0;
		// The array size is the width ratio rounded up, e.g. 250px of text in 100px gives 3;
		// unfilled slots stay null and onDraw skips them.
		int lines = (int) FloatMath.ceil(textWidth / width);
		String[] lineTexts = new String[lines];
		for (; end <= length; end++) {
			String streamText = content.subSequence(start, end).toString();
			if (p.measureText(content, start, end) > width) {
				lineTexts[i++] = streamText;
				start = end;
			}
			if (end == length) {
				lineTexts[i++] = content.subSequence(start, end).toString();
				break;
			}
		}
		return lineTexts;
	}

	public CustomTextView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) { return; }
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		float x = 0;
		// drawText takes y as the baseline, so the first line starts one text height below the
		// top.
		float y = fm.descent - fm.ascent;
		String contentStr = getText().toString();
		int width = getWidth() - UIUtil.dip2px(getContext(), TMP_SIZE);
		TextPaint tp = getPaint();
		String[] lineTexts = autoSplit(contentStr, tp, width > 0 ? width : 0);
		for (String lineText : lineTexts) {
			if (lineText != null) {
				canvas.drawText(lineText, x, y, getPaint());
				// Adds leading so that consecutive lines keep the font's spacing.
				y += fm.descent - fm.ascent + fm.leading;
			}
		}
	}
}
