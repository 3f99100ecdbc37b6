package com.evberia.woyou.ui.basic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evberia.woyou.logic.model.ContactInfoModel;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery adapter showing one picture per contact: the stored face when there is one, otherwise
 * the default contact picture.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {

	/** 头像边长（dp） */
	private static final int FACE_SIZE_DP = 48;

	private List<ContactInfoModel> mContacts = new ArrayList<ContactInfoModel>();

	/**
	 * 设置要显示的联系人，null 表示没有
	 */
	public void setResurceData(List<ContactInfoModel> contacts) {
		mContacts = contacts != null ? contacts : new ArrayList<ContactInfoModel>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view is reused only when it is an ImageView; any other view gets a new ImageView,
	 * sized and scaled once here.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(parent.getContext());
			// Converts dp to pixels and truncates. For example, 48 dp at density 1.5 gives 72 px.
			int size = (int) (FACE_SIZE_DP * parent.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		byte[] face = mContacts.get(position).getFaceBytes();
		// decodeByteArray gives null for bytes that are not a picture. Those faces fall back to
		// the default icon like missing ones, so a recycled view never keeps the previous
		// contact's picture.
		Bitmap bitmap = face != null ? BitmapFactory.decodeByteArray(face, 0, face.length) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.default_contact_icon);
		}
		return imageView;
	}
}
