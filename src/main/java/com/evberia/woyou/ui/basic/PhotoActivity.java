package com.evberia.woyou.ui.basic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

/**
 * Shows a face picture full size. Extras: "photo_large" (byte[], the stored face, shown at once;
 * may be missing) and "photo_large_url" (the face's address). A built-in face is taken from the
 * resources; any other address is fetched in original size and replaces the stored picture when
 * it arrives. A tap closes the screen.
 */
public class PhotoActivity extends BasicActivity {

	private static final String TAG = "PhotoActivity";

	public static final String EXTRA_PHOTO_LARGE = "photo_large";

	public static final String EXTRA_PHOTO_LARGE_URL = "photo_large_url";

	private ImageView mPhotoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_large);
		mPhotoView = (ImageView) findViewById(R.id.photo_large_view);
		mPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The stored bytes are shown first, so a picture appears while any larger one loads.
		boolean shown = showBytes(getIntent().getByteArrayExtra(EXTRA_PHOTO_LARGE));
		String faceUrl = getIntent().getStringExtra(EXTRA_PHOTO_LARGE_URL);
		// A built-in face replaces the stored bytes. A resource id of 0 or less leaves them
		// showing.
		if (SystemFacesUtil.isSystemFaceUrl(faceUrl)) {
			int resId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(faceUrl);
			if (resId > 0) {
				mPhotoView.setImageResource(resId);
				shown = true;
			}
		} else if (!StringUtil.isNullOrEmpty(faceUrl)) {
			// The result arrives later and replaces the picture only when its bytes decode.
			// Otherwise the picture already shown stays.
			new FaceManager(this).getFace(new HttpDataListener() {
				@Override
				public void onResult(int action, Response response) {
					if (response != null
							&& response.getResponseCode() == Response.ResponseCode.Succeed) {
						showBytes(response.getByteData());
					} else {
						Log.warn(TAG, "large face not loaded: " + faceUrl);
					}
				}
			}, null, faceUrl, false);
		}
		// The default icon is used only when neither the extra bytes nor a built-in face gave a
		// picture. A fetch still running may replace it.
		if (!shown) {
			mPhotoView.setImageResource(R.drawable.default_contact_icon);
		}
	}

	/**
	 * @return whether the bytes held a picture
	 */
	private boolean showBytes(byte[] data) {
		// Null, empty and undecodable data all return false and leave the view as it was.
		if (data == null || data.length == 0) {
			return false;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return false;
		}
		mPhotoView.setImageBitmap(bitmap);
		return true;
	}
}
