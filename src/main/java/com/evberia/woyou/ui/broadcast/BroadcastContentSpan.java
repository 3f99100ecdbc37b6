/*
 * Replaces the text it covers with a fixed string, drawn in the link blue color with no underline.
 * getSize reserves the string's width, the sum of its glyph widths rounded up, so layout fits the
 * replacement rather than the covered text.
 */
package com.evberia.woyou.ui.broadcast;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import com.evberia.woyou.WoYouApp;
import com.lorremex.R;

public class BroadcastContentSpan extends ReplacementSpan {

	private String mContent = "" ;

	public BroadcastContentSpan(String content) {
		mContent = content;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		// The color and underline settings are applied to the shared paint before it is copied for
		// drawing.
		paint.setColor(WoYouApp.getContext().getResources().getColor(R.color.http_blue));
		paint.setUnderlineText(false);
		
		TextPaint txtPaint = new TextPaint(paint) ;
		canvas.drawText(mContent, 0, mContent.length(), x, y, txtPaint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// The fm argument is left unchanged, so the line's metrics come from the surrounding text.
		float[] widths = new float[mContent.length()];
		paint.getTextWidths(mContent, widths);
		float textWidth = 0;
		for (int i = 0; i < widths.length; i++) {
			textWidth += widths[i];
		}
		return (int) Math.ceil(textWidth);
	}

}
