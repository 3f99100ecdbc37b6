/*
 * Shows the bound Sina Weibo timeline in a list. It first reads the cached first page for the
 * current account from BlogDaoBean, and only if that is empty asks BlogManager for action 103.
 * onResult handles two actions: 103 either replaces the list (refresh) or appends to it (load
 * more, marked by isLoadMore), moves the maxId cursor and rewrites the cache; 111 sets the
 * new-status tip. The global Var.isCurrentLoading flag keeps footer taps from starting overlapping
 * load-more requests. The pull-to-refresh listener is detached when a pull starts and reattached
 * as the 103 response is handled.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.BlogResultSet;
import com.evberia.woyou.logic.model.blog.NewTip;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.adapter.BlogListAdapter;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;

public class BlogListActivity extends BasicActivity implements
		WeiBoImageMgr.WeiBoImageListener
{
	private final String TAG = "BlogListActivity";

	private ListView listView;

	private BlogListAdapter adapter;

	/**
	 * Paging cursor sent as "MaxId". It is empty for a first page and is later taken from the last
	 * cached item or from the first cursor of a 103 result.
	 */
	private String maxId = "";

	/**
	 * Page size, sent as a string in every 103 request.
	 */
	private String count = "20";

	private List<Weibo> blogData;

	/**
	 * Set by loadMoreData and cleared after a 103 response. While it is true the response is
	 * appended instead of replacing the list, and the pull header is left alone.
	 */
	private boolean isLoadMore = false;

	private RefreshableView refreshView;

	private BlogDaoBean blogDb;

	private FrameLayout blogTipLayout;

	private TextView blogTipTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_home_list);
		Log.debug(TAG, "进入微博列表页面");
		init();
		WeiBoImageMgr.addWeiBoImageListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (Config.BIND_BLOG == null)
		{
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	private void init()
	{

		blogDb = new BlogDaoBean(this);
		listView = (ListView) findViewById(R.id.blog_list);
		refreshView = (RefreshableView) findViewById(R.id.sns_list_refresh);
		blogTipTxt = (TextView) findViewById(R.id.blog_tip_txt);
		blogTipLayout = (FrameLayout) findViewById(R.id.blog_tip_layout);

		// The cache key is the account plus "0", the same key that onResult deletes and rewrites
		// after each successful refresh.
		blogData = blogDb.getWeibo(Config.getInstance().getUserAccount(), "0");

		findViewById(R.id.send_blog).setOnClickListener(click);

		if (null != blogData && blogData.size() > 0)
		{
			if (adapter == null)
			{
				adapter = new BlogListAdapter(this, blogData, listView);
				listView.setAdapter(adapter);
				// Continue paging after the oldest cached item, so the first load-more fetches
				// older posts.
				maxId = blogData.get(blogData.size() - 1).getId();
			}
		}
		else
		{
			// Raised before sending so that footer taps show the loading toast until onResult
			// clears it.
			Var.isCurrentLoading = true;
			HashMap<String, Object> sendData = new HashMap<String, Object>();
			String[] weiboIds = { "SINA_WEIBO" };
			sendData.put("weiboIds", weiboIds);
			sendData.put("MaxId", maxId);
			sendData.put("count", count);
			new BlogManager().send(this, this, 103, sendData);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3)
			{
				// The adapter's last row is the "load more" footer. With 20 adapter rows, position
				// 19 triggers paging, and positions 0 to 18 open a post.
				if (position == adapter.getCount() - 1)
				{
					// Paging stops at 85 items. At 85 or more the max-size toast is shown instead
					// of a request.
					if (blogData != null && blogData.size() < 85)
					{
						if (!Var.isCurrentLoading)
						{
							loadMoreData(false);
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									showToast(getString(R.string.loading));
								}
							});
						}
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showToast(getString(R.string.weibo_max_size));
							}
						});
					}
				}
				else
				{
					// The detail screen gets both the item's own id and its weibo id.
					String weiboId = blogData.get(position).getId();
					String weiboid = blogData.get(position).getWeiboId();
					Intent blogDetailIntent = new Intent(BlogListActivity.this,
							BlogDetailMsgActivity.class);
					blogDetailIntent.putExtra("id", weiboId);
					blogDetailIntent.putExtra("weiboid", weiboid);
					startActivity(blogDetailIntent);
				}
			}
		});
		mRefreshListener = new RefreshableView.RefreshListener()
		{
			@Override
			public void onRefresh(RefreshableView view)
			{
				loadMoreNewBlogs();
				// Detached so that repeated pulls send no further requests until onResult
				// reattaches the listener.
				refreshView.setOnRefreshListener(null);
			}
		};
		refreshView.setOnRefreshListener(mRefreshListener);
	}

	@Override
	public void onResult(int action, Response response)
	{
		switch (action)
		{
			case 103:
				// Cleared for every 103 response, including a null one, so that the footer can
				// request again.
				Var.isCurrentLoading = false;
				Log.debug(TAG, "response==" + response);
				if (null != response)
				{
					// An empty body completes the refresh and restores the refresh listener.
					if ("".equals(response.getData()))
					{
						if (!isLoadMore)
						{
							refreshView.onRefreshComplete();
						}
						isLoadMore = false;
						refreshView.setOnRefreshListener(mRefreshListener);
						break;
					}
					try
					{
						// The return code is the digits inside a retn tag, with an optional
						// trailing comma. Codes 0293 and 0203 reset the list state and send the
						// user to BindBlogActivity.
						String retn = RegexUtils.match(response.getData(),
								"<retn>(\\d+?),?</retn>", 1);
						if ("0293".equals(retn) || "0203".equals(retn))
						{
							if (!isLoadMore)
							{
								refreshView.onRefreshComplete();
							}
							isLoadMore = false;
							listView.setSelection(0);
							refreshView.setOnRefreshListener(mRefreshListener);
							Intent intent = new Intent(this, BindBlogActivity.class);
							startActivity(intent);
							break;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						break;
					}
				}
				// Success needs both the Succeed response code and result code 0. Any other
				// outcome only resets the refresh state, in the else branch below.
				if (null != response
						&& response.getResponseCode() == Response.ResponseCode.Succeed
						&& response.getResultCode() == 0)
				{
					BlogResultSet<Weibo> resultSet = (BlogResultSet<Weibo>) response
							.getObj();
					if (null != resultSet)
					{
						// Load-more appends rows and advances maxId, but leaves the database cache
						// holding only the first page.
						if (isLoadMore)
						{
							if (null != resultSet.getResultList()
									&& resultSet.getResultList().size() > 0)
							{
								adapter.addMoreDatas(resultSet.getResultList());
								adapter.notifyDataSetInvalidated();
								adapter.notifyDataSetChanged();
								if (null != resultSet.getCursorList()
										&& resultSet.getCursorList().size() > 0)
								{
									maxId = resultSet.getCursorList().get(0).getLastId();
								}
							}
						}
						else
						{
							// No adapter yet means the cache was empty at start. This first
							// network page creates the adapter.
							if (adapter == null)
							{
								blogData = resultSet.getResultList();
								if (null != blogData)
								{
									adapter = new BlogListAdapter(this, blogData, listView);
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									if (null != resultSet.getCursorList()
											&& resultSet.getCursorList().size() > 0)
									{
										maxId = resultSet.getCursorList().get(0).getLastId();

										Log.debug(TAG, "maxId==" + maxId);
									}

									if (blogDb == null)
									{
										blogDb = new BlogDaoBean(WoYouApp.getContext());
									}
									// Delete then insert, so the cache holds only the newest first
									// page for this account.
									blogDb.deleteWeibo(Config.getInstance().getUserAccount(), "0");
									blogDb.insertWeibo(blogData, Config.getInstance().getUserAccount(),
											"0");
								}
							}
							else
							{
								// A refresh with an existing adapter swaps the data source and
								// scrolls back to the top.
								blogData = resultSet.getResultList();
								if (null != blogData)
								{
									adapter.setDataSource(blogData);
									adapter.notifyDataSetInvalidated();
									adapter.notifyDataSetChanged();
									listView.setSelection(0);
									if (null != resultSet.getCursorList()
											&& resultSet.getCursorList().size() > 0)
									{
										maxId = resultSet.getCursorList().get(0).getLastId();
									}

									if (blogDb == null)
									{
										blogDb = new BlogDaoBean(WoYouApp.getContext());
									}
									blogDb.deleteWeibo(Config.getInstance().getUserAccount(), "0");
									blogDb.insertWeibo(blogData, Config.getInstance().getUserAccount(),
											"0");
								}
								// isShowTip is set by the 111 response. loadMoreNewBlogs sends 111
								// before 103, so the tip animates only if the 111 result has
								// already arrived, and it plays once per nonzero count.
								if (isShowTip)
								{
									isShowTip = false;
									showTipAnimation();
								}
							}
						}
					}
					// Only a refresh opened the pull header, so only a refresh closes it.
					if (!isLoadMore)
					{
						refreshView.onRefreshComplete();
					}
					refreshView.setOnRefreshListener(mRefreshListener);
					isLoadMore = false;
				}
				else
				{
					if (!isLoadMore)
					{
						refreshView.onRefreshComplete();
					}
					isLoadMore = false;
					refreshView.setOnRefreshListener(mRefreshListener);
				}
				break;
			// Reads the new-status count for Sina Weibo. "0" shows the zero text with no
			// animation; "5" shows the count text with 5 and sets isShowTip for the next refresh
			// result.
			case 111:
				if (null != response
						&& response.getResponseCode() == Response.ResponseCode.Succeed)
				{
					String retn = RegexUtils.match(response.getData(),
							"<retn>(\\d+?)</retn>", 1);
					if (!"0293".equals(retn) && !"0203".equals(retn))
					{
						List<NewTip> list = (List<NewTip>) response.getObj();
						if (null != list)
						{
							for (NewTip newTip : list)
							{
								if ("SINA_WEIBO".equals(newTip.getWeiboId()))
								{
									String str = newTip.getNewStatus();
									if (!StringUtil.isNullOrEmpty(str))
									{
										if ("0".equals(str))
										{
											isShowTip = false;
											blogTipTxt.setText(getString(R.string.blog_tip_zero));
										}
										else
										{
											isShowTip = true;
											blogTipTxt.setText(getString(R.string.blog_tip_count,
													newTip.getNewStatus()));
										}
									}
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
		// The base class still sees every action once the handling above is done.
		super.onResult(action, response);
	}

	/**
	 * Shared between the 111 and 103 handling. It is true only while a nonzero new-status count
	 * waits to be shown.
	 */
	private boolean isShowTip = false;

	/**
	 * Fades the tip from 0.1 to full opacity over 1000 ms. When that ends, a 1000 ms fade-out
	 * starts and the layout is set to GONE.
	 */
	private void showTipAnimation()
	{
		// 创建出透明0.1度-1.0为例
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(1000);
		blogTipLayout.setVisibility(View.VISIBLE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.1f);
				alphaAnimation.setDuration(1000);
				blogTipLayout.startAnimation(alphaAnimation);
				blogTipLayout.setVisibility(View.GONE);
			}
		});
		// The layout is made visible before the animation is attached, so the fade-in runs when it
		// is next drawn.
		blogTipLayout.setAnimation(alphaAnimation);
	}

	/**
	 * Kept in a field so that onResult can reattach it after onRefresh detached it.
	 */
	private RefreshableView.RefreshListener mRefreshListener;

	/**
	 * Requests the page after maxId. isLoadMore routes the reply to the append branch, and the
	 * global flag blocks a second request.
	 */
	private void loadMoreData(boolean isLoading)
	{
		Var.isCurrentLoading = true;
		isLoadMore = true;
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		String[] weiboIds = { "SINA_WEIBO" };
		sendData.put("weiboIds", weiboIds);
		sendData.put("MaxId", maxId);
		sendData.put("count", count);
		new BlogManager().send(this, this, 103, sendData);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The adapter exists only if some page was loaded, from the cache or the network.
		if (null != adapter)
		{
			adapter.stop();
			adapter.recyle();
		}
		// Clears the static image cache and unregisters, so the image manager stops calling this
		// activity.
		WeiBoImageCach.clearWeiBoImageCach();
		WeiBoImageMgr.removeWeiBoImageListener(this);
	}

	@Override
	public void notifyWeiBoHeadImage(String url)
	{
		// Posted to the UI thread because the image manager may call back from another thread. The
		// redraw lets rows pick up newly cached images.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * This screen ignores the bitmap form of the callback; rows read images from the cache on
	 * redraw.
	 */
	@Override
	public void notifyWeiBoHeadImage(String url, Bitmap bitmap)
	{

	}

	@Override
	public void notifyWeiBoThumImage(String url)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void notifyWeiBoTraimitIage(String url)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * A pull-to-refresh sends two requests: 111 for new-status counts, then 103 with an empty
	 * MaxId for the newest page. Because isLoadMore stays false, the reply replaces the list.
	 */
	private void loadMoreNewBlogs()
	{
		HashMap<String, Object> sendNewTipsData = new HashMap<String, Object>();
		String[] weiboIdTips = { "SINA_WEIBO" };
		sendNewTipsData.put("weiboIds", weiboIdTips);
		sendNewTipsData.put("with_new_status", "1");
		sendNewTipsData.put("since_id", null);
		new BlogManager().send(this, null, 111, sendNewTipsData);
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		String[] weiboIds = { "SINA_WEIBO" };
		sendData.put("weiboIds", weiboIds);
		sendData.put("MaxId", "");
		sendData.put("count", count);
		new BlogManager().send(this, null, 103, sendData);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first goes to BlogTabActivity.closeImage. If that returns true, the key is used
			// up and the activity stays open.
			if (BlogTabActivity.closeImage())
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles the compose button, which opens BlogSendMsgActivity.
	 */
	private View.OnClickListener click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.send_blog:
					Intent intent = new Intent(BlogListActivity.this,
							BlogSendMsgActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};
}
