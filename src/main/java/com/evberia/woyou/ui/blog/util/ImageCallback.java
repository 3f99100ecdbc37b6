/*
 * Receives a loaded image drawable together with the view and URL it was loaded for.
 */
package com.evberia.woyou.ui.blog.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageCallback {
	public void imageLoaded(Drawable imageDrawable, ImageView imageView,
			String imageUrl);
}
