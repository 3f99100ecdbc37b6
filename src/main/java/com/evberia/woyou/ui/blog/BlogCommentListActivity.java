/*
 * Lists the comments of one blog post and pages through them 20 at a time. init reads the post id
 * and the expected comment total from the intent and sends request 108 for page 1. onResult either
 * builds a new adapter from a response or appends a later page to the existing one. Tapping the
 * last row asks for the next page, and onResume fetches page 1 again when the shared Var.isRefrech
 * flag is set. The fields page, isMore and isFirstLoading carry the paging state between these
 * callbacks.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.Comment;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.adapter.BlogCommentAdapter;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;

/**
 * 微博评论列表界面
 *
 */
public class BlogCommentListActivity extends BasicActivity {
	public final String TAG = "BlogCommentListActivity";
	private ListView listView;
	private List<Comment> commentList;
	/**
	 * Set only by a refresh in onResume; it makes the next response replace the list instead of
	 * being appended to it.
	 */
	private boolean isFirstLoading = false;
	private String id = "";
	private int page = 1;
	private int count = 20;
	private int commentCount = 0;
	/**
	 * True when the last response held at least 20 comments, so another page may exist.
	 */
	private boolean isMore = false;

	private BlogCommentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_comment_list);
		init();
		// Clearing the flag after init stops the onResume that follows onCreate from sending a
		// second page-1 request.
		Var.isRefrech = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Config.BIND_BLOG == null) {
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
		if (Var.isRefrech) {
			// Resetting page to 1 restarts paging, so loadMoreComment counts on from the refreshed
			// first page.
			isFirstLoading = true;
			page = 1;
			HashMap<String, Object> sendData = new HashMap<String, Object>();
			sendData.put("weiboIds", new String[] { "SINA_WEIBO" });
			sendData.put("id", id);
			Log.debug(TAG, "onResume id is :" + id);
			sendData.put("page", page + "");
			sendData.put("count", count + "");
			// 108: request for the comment list
			new BlogManager().send(this, this, 108, sendData);
		}
	}

	private void init() {
		id = getIntent().getStringExtra("id");
		commentCount = getIntent().getIntExtra("commentCount", 0);
		listView = (ListView) findViewById(R.id.comment_list);
		findViewById(R.id.blog_comment_btnBack).setOnClickListener(click);
		findViewById(R.id.blog_comment_btnSend).setOnClickListener(click);
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("weiboIds", new String[] { "SINA_WEIBO" });
		sendData.put("id", id);
		sendData.put("page", page + "");
		sendData.put("count", count + "");
		new BlogManager().send(this, this, 108, sendData);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long rowId) {
				// Only the last row acts as a load-more trigger; if it is the sole row and no more
				// pages are expected, the user is told there are no comments.
				if (postion == adapter.getCount() - 1) {
					if (isMore) {
						loadMoreComment();
					} else if(adapter.getCount() - 1 == 0) {
						showToast(R.string.no_comment);
					}
				}
			}
		});

	}

	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		// Takes the digits inside the retn tag of the raw response; a trailing comma is left
		// outside the captured group.
		String errCode = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
		// these codes mean the blog account is not bound
		if ("0293".equals(errCode) || "0203".equals(errCode)) {
			Intent intent = new Intent(this, BindBlogActivity.class);
			startActivity(intent);
		} else {
			switch (action) {
				case 108:
					// An existing adapter outside a refresh means this is a later page, so it is
					// appended; otherwise the list is rebuilt from scratch.
					if (adapter != null && !isFirstLoading) {
						if (response.getObj() != null) {
							List<Comment> list = (List<Comment>) response.getObj();
							if (adapter != null && list == null) {
								isMore = false;
							}
							// A page shorter than the requested count of 20 is taken as the last
							// one, so 19 items stop paging and 20 allow another tap.
							if (list != null && list.size() < 20) {
								isMore = false;
							} else {
								isMore = true;
							}
							adapter.addMore((List<Comment>) response.getObj());
							adapter.notifyDataSetInvalidated();
							adapter.notifyDataSetChanged();
						}
					} else {
						commentList = (List<Comment>) response.getObj();
						if (commentList != null) {
							adapter = new BlogCommentAdapter(this, commentList);
							listView.setAdapter(adapter);
							if (isFirstLoading) {
								listView.setSelection(0);
							}
							if (commentList.size() < 20) {
								isMore = false;
							} else {
								isMore = true;
							}
						}
						isFirstLoading = false;
					}
					// Lowered so that coming back to this screen does not refetch unless another
					// screen sets the flag again.
					Var.isRefrech = false;
					break;
			}
		}
	}

	private OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.blog_comment_btnBack:
					finish();
					break;
				case R.id.blog_comment_btnSend:
					Intent toCommentIntent = new Intent(BlogCommentListActivity.this, BlogCommentActivity.class);
					toCommentIntent.putExtra("WEIBO_ID", id);
					startActivity(toCommentIntent);
					break;
			}

		}
	};

	private void loadMoreComment() {
		// page is advanced before the bound check, so it keeps growing even when no request is
		// sent.
		page++;
		int tempPage;
		// Computes the page total as a ceiling division: with 45 comments and count 20, 45 % 20 =
		// 5 adds 1 to 45 / 20 = 2, giving 3 pages. With 40 comments it gives 2, and with 0
		// comments no further page is requested.
		if (commentCount % count != 0) {
			tempPage = 1;
		} else {
			tempPage = 0;
		}
		tempPage += commentCount / count;
		if (page <= tempPage) {
			HashMap<String, Object> sendData = new HashMap<String, Object>();
			sendData.put("weiboIds", new String[] { "SINA_WEIBO" });
			sendData.put("id", id);
			sendData.put("page", page + "");
			sendData.put("count", count + "");
			new BlogManager().send(this, this, 108, sendData);
		}
	}

}
