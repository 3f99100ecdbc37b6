package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.blog.base.BaseBlogCardActivity;
import com.lorremex.R;

/**
 * Shows the card backgrounds (drawables blog_card_0..3) to choose from; the chosen index goes to
 * BlogCardSendActivity as "args", and a card sent there closes this screen too.
 */
public class BlogCardGridActivity extends BaseBlogCardActivity {

	/**
	 * Must match the number of card drawables. The grid position is used directly as the card
	 * index, so positions 0..3 are the only indexes ever sent.
	 */
	private static final int CARD_COUNT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_card_grid);

		((TextView) findViewById(R.id.title)).setText(R.string.blog_card);
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return CARD_COUNT;
			}

			@Override
			public Object getItem(int position) {
				return getCardBgResid(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused; only the picture is reset for the new position.
				if (convertView == null) {
					convertView = View.inflate(BlogCardGridActivity.this,
							R.layout.blog_card_grid_item, null);
				}
				((ImageView) convertView.findViewById(R.id.gridview))
						.setImageResource(getCardBgResid(position));
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BlogCardGridActivity.this, BlogCardSendActivity.class);
				// BlogCardSendActivity reads the chosen card index from "args".
				intent.putExtra("args", position);
				startActivityForResult(intent, Constants.REQUEST_CODE_BLOG_CARD_SEND);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a sent card closes the grid. Backing out of the send screen returns here, so
		// another card can be chosen.
		if (requestCode == Constants.REQUEST_CODE_BLOG_CARD_SEND && resultCode == RESULT_OK) {
			finish();
		}
	}
}
