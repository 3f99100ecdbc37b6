/*
 * Button whose mute and speaker toggle states live in two static flags, so every instance reads
 * and flips the same pair. The draw methods choose a top compound drawable from a checked or
 * unchecked resource by the current flag. The non-Init versions flip the flag first and then
 * repaint, while the Init versions only repaint the present state.
 */
package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class CheckButton extends Button {

	/**
	 * Shared by all instances, and this is also the value isChecked reports.
	 */
	public static boolean isMuteChecked = false;

	public static boolean isSpeakChecked = false;

	public CheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckButton(Context context) {
		super(context);
	}

	public boolean isChecked() {
		return isMuteChecked;
	}

	public void setMuteChecked() {
		isMuteChecked = !isMuteChecked;
	}

	public void setSpeakerChecked() {
		isSpeakChecked = !isSpeakChecked;
	}

	/**
	 * Changes the enabled state and the background together, so the look can follow the state.
	 */
	public void setEnabled(boolean flag, int resourcesId) {
		this.setEnabled(flag);
		this.setBackgroundResource(resourcesId);
	}

	public void drawMuteDrawable(int checkedResource, int uncheckedResource) {
		setMuteChecked();
		drawInitMuteDrawable(checkedResource, uncheckedResource);
	}

	public void drawInitMuteDrawable(int checkedResource, int uncheckedResource) {
		int drawableId = isMuteChecked ? checkedResource : uncheckedResource;
		Drawable drawable = getResources().getDrawable(drawableId);
		// The drawable goes in the top slot, and the left, right and bottom slots are cleared.
		this.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	public void drawSpeakerDrawable(int addResource, int closeResource) {
		setSpeakerChecked();
		drawInitSpeakerDrawable(addResource, closeResource);
	}

	public void drawInitSpeakerDrawable(int checkedResource, int uncheckedResource) {
		int drawableId = isSpeakChecked ? checkedResource : uncheckedResource;
		Drawable drawable = getResources().getDrawable(drawableId);
		this.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}
}
