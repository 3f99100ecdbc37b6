package com.evberia.woyou.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.OnGestureEvent;
import com.evberia.woyou.utils.android.WoYouAnimationUtils;
import com.lorremex.R;

/**
 * Tour of the app's features shown after a first login. The layout comes in the int extra
 * Constants.LAYOUT_ID (R.layout.features_welcome) and holds its pages in the ViewFlipper
 * "flipper". A tap or a leftward fling turns to the next page, a rightward fling back; turning
 * past the last page, or Back, opens the main screen.
 */
public class FeaturesActivity extends BasicActivity {

	private static final String TAG = "FeaturesActivity";

	private static final int FLING_MIN_DISTANCE = 50;

	private ViewFlipper mFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra(Constants.LAYOUT_ID, R.layout.features_welcome));
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.setOnTouchListener(new OnGestureEvent() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				showNextPage();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
					showNextPage();
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
						&& mFlipper.getDisplayedChild() > 0) {
					mFlipper.setInAnimation(WoYouAnimationUtils.getInstance().inFromLeftAnimation());
					mFlipper.setOutAnimation(WoYouAnimationUtils.getInstance().outToRightAnimation());
					mFlipper.showPrevious();
				}
				return true;
			}
		});
	}

	private void showNextPage() {
		if (mFlipper.getDisplayedChild() >= mFlipper.getChildCount() - 1) {
			enterMain();
		} else {
			mFlipper.setInAnimation(WoYouAnimationUtils.getInstance().inFromRightAnimation());
			mFlipper.setOutAnimation(WoYouAnimationUtils.getInstance().outToLeftAnimation());
			mFlipper.showNext();
		}
	}

	@Override
	public void onBackPressed() {
		enterMain();
	}

	/**
	 * Login has already finished its screen, so the tour hands over to the main screen.
	 */
	private void enterMain() {
		startActivity(new Intent(this, MainTabActivity.class));
		finish();
	}
}
