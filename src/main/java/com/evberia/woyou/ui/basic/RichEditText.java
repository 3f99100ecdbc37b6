package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evberia.woyou.ui.emotion.EmotionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input box that shows each emotion code it holds, such as "[微笑]", as the emotion's image. The
 * text itself keeps the codes, so getText() returns what is sent.
 */
public class RichEditText extends EditText {

	/** 表情代码，如 [微笑] */
	private static final Pattern EMOTION_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	public RichEditText(Context context) {
		super(context);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showEmotions(s);
			}
		});
	}

	/**
	 * 限制输入的最大字符数
	 */
	public void setMaxCharLength(int maxLength) {
		// LengthFilter counts chars, so "[微笑]" counts as 4 although it shows as one image.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	/**
	 * Drops image spans whose text is no longer a known emotion code, then puts an image span on
	 * every known emotion code that has none yet. Only spans change, so the watcher is not
	 * triggered again.
	 */
	private void showEmotions(Editable s) {
		// A span left over a code the user broke, for example "[微笑" after deleting "]", no longer
		// matches and is removed.
		for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
			String text = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
			if (!EMOTION_PATTERN.matcher(text).matches()
					|| EmotionManager.getResourceId(text.substring(1, text.length() - 1)) < 1) {
				s.removeSpan(span);
			}
		}
		Matcher matcher = EMOTION_PATTERN.matcher(s);
		while (matcher.find()) {
			String code = matcher.group();
			int resId = EmotionManager.getResourceId(code.substring(1, code.length() - 1));
			// Codes already covered are skipped, so spans are not stacked on every edit.
			if (resId < 1 || s.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) {
				continue;
			}
			Drawable drawable = getResources().getDrawable(resId);
			// The image is a square the size of the text in pixels.
			int size = (int) getTextSize();
			drawable.setBounds(0, 0, size, size);
			// EXCLUSIVE_EXCLUSIVE: text typed right before or after the code does not join the
			// span.
			s.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
