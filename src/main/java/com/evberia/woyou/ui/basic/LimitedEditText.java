package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evberia.woyou.utils.StringUtil;

/**
 * Input box whose content is limited in StringUtil.getStringLeng units, where a Chinese
 * character counts 2 and an ASCII character 1. Input that would pass the limit is cut to what
 * still fits.
 */
public class LimitedEditText extends EditText {

	public LimitedEditText(Context context) {
		super(context);
	}

	public LimitedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置内容的最大长度（见 StringUtil.getStringLeng）
	 */
	public void setMaxCharLength(final int maxLength) {
		setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				// The old text with the range being replaced (dstart to dend) taken out. Only this
				// plus the input counts against the limit.
				String kept = dest.subSequence(0, dstart).toString()
						+ dest.subSequence(dend, dest.length()).toString();
				int room = maxLength - StringUtil.getStringLeng(kept);
				if (StringUtil.getStringLeng(source.subSequence(start, end).toString()) <= room) {
					// Returning null accepts the input unchanged.
					return null;
				}
				// Takes characters from the start of the input while they still fit.
				int i = start;
				int used = 0;
				while (i < end) {
					// Example: with room 3, the input "中a中" keeps "中a" (2 + 1), since the next 中
					// would make 5. When room is 0 or less, the input is dropped entirely.
					int len = StringUtil.getStringLeng(String.valueOf(source.charAt(i)));
					if (used + len > room) {
						break;
					}
					used += len;
					i++;
				}
				return source.subSequence(start, i);
			}
		} });
	}
}
