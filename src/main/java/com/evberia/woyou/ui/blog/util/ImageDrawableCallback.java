/*
 * Receives a loaded image drawable with its target view, its URL and an extra name string.
 */
package com.evberia.woyou.ui.blog.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageDrawableCallback {
	public void imageLoaded(Drawable imageDrawable, ImageView imageView,
			String imageUrl,String name);
}
