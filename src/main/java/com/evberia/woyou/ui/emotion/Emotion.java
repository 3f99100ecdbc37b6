package com.evberia.woyou.ui.emotion;

/**
 * One emotion: the name written into the text (as "[name]") and its picture's resource id.
 */
public class Emotion {

	private final String name;

	private final Integer resId;

	/**
	 * The int is boxed on the way in, so getResId never returns null.
	 */
	public Emotion(String name, int resId) {
		this.name = name;
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public Integer getResId() {
		return resId;
	}
}
