/*
 * Builds horizontal slide animations for swapping views: two bring a view in from either edge and
 * two move it out to either edge. All four share a 500 ms duration and an accelerating
 * interpolator. Each call returns a fresh Animation, so one object is not shared between views. A
 * single lazily created instance is handed out by getInstance.
 */
package com.evberia.woyou.utils.android;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * <p>Title: 卧游 动画工具类</p>
 */
public class WoYouAnimationUtils {

	/**
	 * 动画时间 ms
	 */
	private static final int DURATION_TIME = 500;

	private static WoYouAnimationUtils mAnimation;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static WoYouAnimationUtils getInstance() {
		if (mAnimation == null) {
			mAnimation = new WoYouAnimationUtils();
		}
		return mAnimation;
	}

	/***
	 * 
	 * <p>Title: inFromRightAnimation</p> 
	 * <p>@tags方法说明：从右往左移动  </p> 
	 * <p>@return 返回值Animation  </p>
	 */
	public Animation inFromRightAnimation() {
		// X runs from +1.0 to 0.0 of the parent's width, so the view starts one full parent width
		// to the right and ends at its laid-out place; Y stays at 0.
		Animation inFromRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(DURATION_TIME);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/***
	 * 
	 * <p>Title: outToLeftAnimation</p> 
	 * <p>@tags方法说明：向左移出   </p> 
	 * <p>@return 返回值Animation  </p>
	 */
	public Animation outToLeftAnimation() {
		// X goes from 0.0 to -1.0, ending one parent width to the left, fully outside the parent.
		Animation outtoLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(DURATION_TIME);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/***
	 * 
	 * <p>Title: inFromLeftAnimation</p> 
	 * <p>@tags方法说明：从左到右移动  </p> 
	 * <p>@return 返回值Animation  </p>
	 */
	public Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(DURATION_TIME);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/***
	 * 
	 * <p>Title: outToRightAnimation</p> 
	 * <p>@tags方法说明：向右移出    </p> 
	 * <p>@return 返回值Animation  </p>
	 */
	public Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, +1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(DURATION_TIME);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

}
