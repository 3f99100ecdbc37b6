/*
 * Shows a list of Emotion items in an adapter view using a row layout the caller chooses. An item
 * with a resource ID is drawn as an image, and any other item as its name text. A null list passed
 * to the constructor becomes an empty one, so getCount and getItem never work on null.
 */
package com.evberia.woyou.ui.emotion;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

public class EmotionAdapter extends BaseAdapter {
	 
    private int layoutRes;
    private Activity context;
    private List<Emotion> emotionList;

    public EmotionAdapter(Activity context, List<Emotion> emotionList,
            int layoutRes) {
    	this.context = context;
    	this.emotionList = emotionList;
    	if(emotionList == null) {
    		this.emotionList = new ArrayList<Emotion>();
    	}
        this.layoutRes = layoutRes;
    }

	@Override
	public int getCount() {
		return emotionList.size();
	}

	@Override
	public Object getItem(int position) {
		return emotionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports ID 0, so item IDs cannot tell positions apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutRes,
					parent, false);
		}
		Emotion emotion = emotionList.get(position);
		// Only the view for the item's kind is set, and the other view keeps whatever the layout
		// or the recycled row already had.
		if (emotion.getResId() != null) {
			ImageView image = ((ImageView) convertView
					.findViewById(R.id.item_image));
			image.setImageResource(emotion.getResId());
		} else {
			TextView text = ((TextView) convertView.findViewById(R.id.item_text));
			text.setText(emotion.getName());
		}
		return convertView;
	}
	
}
