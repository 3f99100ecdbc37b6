package com.evberia.woyou.ui.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of pictures, used for the members already in a chat bar (TreeGroupActivity).
 */
@SuppressWarnings("deprecation")
public class CoffeeGallery extends Gallery {

	public CoffeeGallery(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor; without it the view cannot be declared in XML.
	 */
	public CoffeeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
