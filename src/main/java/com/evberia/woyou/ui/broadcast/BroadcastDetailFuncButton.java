/*
 * A RelativeLayout with the two standard constructors, for creation from code and from XML
 * inflation; it adds no behaviour beyond them.
 */
package com.evberia.woyou.ui.broadcast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BroadcastDetailFuncButton extends RelativeLayout {
	
	private TextView mText ;
	private TextView mCountText ;
	private ImageView mIcon ;

	public BroadcastDetailFuncButton(Context context) {
		super(context);
	}
	
	public BroadcastDetailFuncButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
