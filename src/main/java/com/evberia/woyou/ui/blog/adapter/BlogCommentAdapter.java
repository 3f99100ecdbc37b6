/*
 * Backs a comment list with one row per Comment plus a trailing footer row whose text depends on
 * how many comments are loaded. getView inflates or reuses a row and keeps its three TextViews in
 * a ViewHolder stored as the view tag. It then fills the name, formatted time and linkified text
 * from the Comment at that position. The attention-name list handed to TextAutoLink is read from
 * BlogDaoBean on first use and kept in atNameList. addMore appends to the same list object passed
 * to the constructor.
 */
package com.evberia.woyou.ui.blog.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.Comment;
import com.evberia.woyou.ui.blog.util.DateUtil;
import com.evberia.woyou.ui.blog.util.TextAutoLink;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import java.util.List;

public class BlogCommentAdapter extends BaseAdapter {

	private Activity 		activiy;
	private List<Comment>	 data;
	private List<String>	 atNameList;
	
	/*
	 * 构造方法
	 * */	
	public BlogCommentAdapter(Activity context, List<Comment> commentData) {
		this.activiy = context;
		this.data = commentData;
	}

	public void addMore(List<Comment> moreCommentData) {
		data.addAll(moreCommentData);
	}
	
	@Override
	public int getCount() {
		// The extra row is the footer; a null list gives zero rows, so there is no footer either.
		return data != null ? data.size() + 1 : 0;
	}

	public Object getItem(int position) {
		return data != null ?data.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		View retView = null;
		ViewHolder holder = new ViewHolder();

		// The last position is always the footer, inflated fresh each time and never recycled as a
		// comment row.
		if(position == getCount()-1) {
			retView = (LayoutInflater.from(activiy.getApplicationContext())).inflate(R.layout.listfooter, null);
			TextView showMore = (TextView)retView.findViewById(android.R.id.empty);
			// getCount() includes the footer, so 1 means no comments and the no_comment text
			// shows. With 5 comments getCount() is 6, under 20, so the footer is blank; from 19
			// comments on, the more label shows.
			if(getCount() == 1) {
				showMore.setText(activiy.getString(R.string.no_comment));
			}else if(getCount() < 20) {
				showMore.setText(" ");
			}else {
				showMore.setText(activiy.getString(R.string.tab_moreLabel));
			}
		}else {
			// A recycled view is reused with its tagged holder only when its id is
			// blog_home_listitem_layout; any other view, including a footer, leads to a fresh
			// inflate and a new holder.
			if (convertView != null && convertView.getId() == R.id.blog_home_listitem_layout) {
				retView = convertView;
				holder = (ViewHolder)convertView.getTag();
			}else {
				retView = LinearLayout.inflate(activiy, R.layout.blog_comment_listitem, null);
				do {
					holder.name = (TextView) retView.findViewById(R.id.name);
					
					holder.time = (TextView) retView.findViewById(R.id.time);
	
					holder.content = (TextView) retView.findViewById(R.id.content);
				} while (false);
			
				retView.setTag(holder);
			}
			
			do {
				if (data != null && !data.isEmpty()) {
					Comment status = data.get(position);
	
					if(status.getUser() != null && status.getUser().getScreenName() != null) {
						holder.name.setText(status.getUser().getScreenName());
					}
					
					String time = status.getCreatedAt();
					holder.time.setText(DateUtil.getCreateAt(time));
	
					TextAutoLink.addURLSpanByAtList(activiy, status.getText(), holder.content, false,  getMyAttentionList());
				}
			} while (false);
		}
		return retView;
	}

	private List<String> getMyAttentionList() {
		// Queried once on the first bound row and then cached for this adapter, so the database is
		// never re-queried by this instance.
		if (atNameList == null) {
			BlogDaoBean dao = new BlogDaoBean(activiy);
			atNameList = dao.getAttentionNameList(Config.getInstance()
					.getUserAccount());
		}
		return atNameList;
	}
	/*
	 * ViewHolder
	 * */
	public static class ViewHolder {
		private TextView name;

		private TextView time;

		private TextView content;
	}
}
