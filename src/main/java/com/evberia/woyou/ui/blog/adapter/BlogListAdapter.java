/*
 * Binds a list of Weibo posts to feed rows and loads avatars and thumbnails in the background.
 * getView fills each row from a Weibo, its user and any retweeted post, takes bitmaps from
 * WeiBoImageCach, and queues misses in weiBoImageRequests. A main-thread Handler coalesces queued
 * misses into one start message, which wakes a HandlerThread that drains the queue into
 * WeiBoImageCach.getweiboHeadIcons. Bitmaps reported through the WeiBoImageMgr listener are posted
 * back and set on whichever ImageView carries the matching key as its tag. pause, resume and stop
 * gate that loading, and recyle undoes the listener registration made in the constructor.
 */
package com.evberia.woyou.ui.blog.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.ui.blog.BlogPersonalProfileActivity;
import com.evberia.woyou.ui.blog.BlogTabActivity;
import com.evberia.woyou.ui.blog.util.DateUtil;
import com.evberia.woyou.ui.blog.util.TextAutoLink;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * blogListView 的适配器类
 * */
public class BlogListAdapter extends BaseAdapter implements Handler.Callback,WeiBoImageMgr.WeiBoImageListener {
	
	private final String TAG = "BlogListAdapter";
	
	private Activity activity;
	
	/**
	 * ListView传递的数据
	 */
	private List<Weibo> blogData;
	
	private List<String> atNameList;
	
	/**
	 * Message codes for mainHandler: REFERSH_HEADIMAGE carries a HeadImageIcon to display, and
	 * START_LOAD_HEADIMAGE asks for the loader thread to be woken.
	 */
	private final int REFERSH_HEADIMAGE = 1;
	
	private final int START_LOAD_HEADIMAGE = 2;
	
	/**
	 * While true, misses still queue in weiBoImageRequests but no load is started; resume flushes
	 * them.
	 */
	private boolean pause = false;
	
	// 请求的图片, key为id, value为URL
	private Map<String, String> weiBoImageRequests = new HashMap<String, String>();

	/**
	 * Set when a START_LOAD_HEADIMAGE message is pending and cleared when it is handled. Many
	 * misses queued during one layout pass therefore produce a single wake-up; for example, three
	 * rows missing avatars post one message, and the loader takes all three keys in one batch.
	 */
	private boolean loadingIcon = false;
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the adapter, so both refresh
	 * and start messages are handled on that thread.
	 */
	private Handler mainHandler = new Handler(this);

	// 加载图片的线程
	private LoadWeiBoIconThread loadWeiBoIcoThread = null;

	
	/**
	 * Searched by tag in handleMessage to find the ImageView whose tag equals a loaded image's
	 * key.
	 */
	private ListView mlistView;

	/**
	 * 构造函数
	 * @param context
	 * @param blogListData  List<Weibo>
	 * @param lv
	 */
	public BlogListAdapter(Activity context, List<Weibo> blogListData, ListView lv) {
		this.blogData = blogListData;
		this.activity = context;
		mlistView = lv;
		
		// Registers for image callbacks; recyle removes this registration.
		WeiBoImageMgr.addWeiBoImageListener(this);
	}
	
	/**
	 * 外部重置数据
	 */
	public void setDataSource(List<Weibo> blogListData) {
		// Replaces only the reference; the list redraws only after notifyDataSetChanged is called.
		blogData= blogListData;
	}

	@Override
	public int getCount() {
		// The extra position is the footer row; a null list yields no rows at all.
		return blogData != null ? blogData.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return blogData != null ? blogData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The recursion walks any data position down to 0, so every data row returns 0; for
		// example, position 3 calls 2, then 1, then 0. The footer position and anything past it
		// return -1.
		if(position == 0) {
			return 0;
		}else if(position > 0 && position < getCount()-1) {
			return getItemId(position-1);
		}else {
			return -1;
		}
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		// The footer is inflated fresh on every call and never gets a holder tag.
		if(position == getCount()-1) {
			convertView = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.listfooter, null);
		}else {
			// Only views with the row layout id are recycled; anything else, such as the footer
			// view, is replaced by a new inflate.
			if (convertView != null && convertView.getId() == R.id.blog_home_listitem_layout) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else{
				convertView = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.blog_home_listitem, null);
			
				do {
					viewHolder.ivUserIcon = (ImageView) convertView.findViewById(R.id.blog_home_userIcon_imageview);
					viewHolder.ivHavePic = (ImageView) convertView.findViewById(R.id.blog_home_listitem_havePic_imageview);
					viewHolder.ivIsV = (ImageView) convertView.findViewById(R.id.blog_home_isV_imageview);
					viewHolder.ivPicture = (ImageView) convertView.findViewById(R.id.blog_home_listitem_picture_textview);
					viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.blog_home_listitem_userName_textview);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.blog_home_listitem_time_textview);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.blog_home_listitem_content_textview);
					viewHolder.tvSource = (TextView) convertView.findViewById(R.id.blog_home_listitem_source_textview);
					
					viewHolder.tvComments = (TextView) convertView.findViewById(R.id.blog_home_listitem_comments_textview);
					viewHolder.tvTransmit = (TextView) convertView.findViewById(R.id.blog_home_listitem_transmit_textview);
					viewHolder.ivTransmitPicture = (ImageView) convertView.findViewById(R.id.blog_home_listitem_transmit_picture_textview);
					viewHolder.tvTransmitContent = (TextView) convertView.findViewById(R.id.blog_home_listitem_transmit_content_textview);
					viewHolder.transmitLayout = (LinearLayout) convertView.findViewById(R.id.blog_home_listitem_transmit_layout);
					viewHolder.ivComments = (ImageView)convertView.findViewById(R.id.blog_home_listitem_comments_imageview);
					viewHolder.ivTransmit = (ImageView)convertView.findViewById(R.id.blog_home_listitem_transmit_imageview);
				} while (false);

				convertView.setTag(viewHolder);

			}

			do {
				final Weibo weibo = blogData.get(position);
				if (weibo != null) {
					// The avatar view is tagged with the user id, the same key its bitmap is
					// queued under and later looked up by in handleMessage.
					viewHolder.ivUserIcon.setTag(weibo.getUser().getId());
					User user = weibo.getUser();
					// 用户名 String
					viewHolder.tvUserName.setText(user.getScreenName());

					// 是否加v
					if (user.isVerified()) {
						viewHolder.ivIsV.setImageResource(R.drawable.is_v);
						viewHolder.ivIsV.setVisibility(View.VISIBLE);
					} else {
						viewHolder.ivIsV.setVisibility(View.INVISIBLE);
					}

					String url = user.getProfileImageUrl();
					// A cached live bitmap is shown directly, and a recycled one is blanked and
					// reloaded. A cache entry holding null is blanked without a reload, and a miss
					// is blanked and queued.
					if(WeiBoImageCach.hasWeiboHeadMapIcons(user.getId())) {
						Bitmap bitmap = WeiBoImageCach.getWeiboHeadmapIcons(user.getId());
						if(bitmap != null) {
							if(!bitmap.isRecycled()) {
								viewHolder.ivUserIcon.setImageBitmap(bitmap);
							}else {
								viewHolder.ivUserIcon.setImageBitmap(null);
								loadWeiBoIcon(user.getId(), url);
							}
						}else {
							viewHolder.ivUserIcon.setImageBitmap(null);
						}
					}else {
						viewHolder.ivUserIcon.setImageBitmap(null);
						loadWeiBoIcon(user.getId(), url);
					}

					// 缩略图的加载
					String thumbnailUrl = weibo.getThumbnailPic();
					if (!StringUtil.isNullOrEmpty(thumbnailUrl)) {
						// The picture view's tag is the weibo id, matching the key used for its
						// thumbnail request; the same four cache cases follow, with image_symbol
						// as the placeholder.
						viewHolder.ivPicture.setTag(weibo.getId());
						viewHolder.ivPicture.setVisibility(View.VISIBLE);
						viewHolder.ivHavePic.setVisibility(View.VISIBLE);
						viewHolder.ivHavePic.setImageResource(R.drawable.pic);
						// 暂时使用一个临时图标
						
						if(WeiBoImageCach.hasWeiboHeadMapIcons(weibo.getId())) {
							Bitmap bitmap = WeiBoImageCach.getWeiboHeadmapIcons(weibo.getId());
							if(bitmap != null) {
								if(!bitmap.isRecycled()) {
									viewHolder.ivPicture.setImageBitmap(bitmap);
								}else {
									viewHolder.ivPicture.setImageResource(R.drawable.image_symbol);
									loadWeiBoIcon(weibo.getId(), thumbnailUrl);
								}
							}else {
								viewHolder.ivPicture.setImageResource(R.drawable.image_symbol);
							}
						}else {
							viewHolder.ivPicture.setImageResource(R.drawable.image_symbol);
							loadWeiBoIcon(weibo.getId(), thumbnailUrl);
						}
			
						viewHolder.ivPicture.setVisibility(View.VISIBLE);
						viewHolder.ivPicture.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The click shows the bmiddle image, not the thumbnail loaded into
								// the row.
								BlogTabActivity.showImage(weibo.getBmiddlePic());
							}
						});
					} else {
						viewHolder.ivPicture.setVisibility(View.GONE);
						viewHolder.ivHavePic.setVisibility(View.GONE);
					}
					// 时间戳 设置空判断
					String time = weibo.getCreatedAt();
					if(time != null && !"".equals(time)) {
						viewHolder.tvTime.setText(DateUtil.getCreateAt(time));
					}
					
					
					String tempText = weibo.getText();
					// Entities are decoded before linkification so TextAutoLink sees plain
					// characters.
					tempText = decodeString(tempText);
					TextAutoLink.addURLSpanByAtList(activity, tempText, viewHolder.tvContent, false,  getMyAttentionList());

					// 信息来源
					if(weibo.getSources() != null) {
						Log.debug(TAG, "" +weibo.getSources());
						Log.debug(TAG, "" +weibo.getSource().getText());
						viewHolder.tvSource.setText(activity.getResources().getString(R.string.blog_from_where)
								+ weibo.getSource().getText());
					}else{
						viewHolder.tvSource.setText(activity.getResources().getString(R.string.blog_from_where)
								+ weibo.getSources());
					} 
					
					Weibo tempWeibo = null; 
					// A post counts as a retweet when it has a retweeted status or is flagged as
					// one; the embedded status is preferred, and getWeibo() is the fallback.
					if (weibo.getRetweetedStatus() != null|| weibo.isRetweetedStatus()) { // 如果这是一条转发的微博
						if (weibo.getRetweetedStatus() != null) {
							tempWeibo = weibo.getRetweetedStatus();
						} else {
							tempWeibo = weibo.getWeibo();
						}
						// 图片加载完成后按此tag查找对应的控件
						viewHolder.ivTransmitPicture.setTag(tempWeibo.getId());
					
						viewHolder.transmitLayout.setVisibility(View.VISIBLE);
						
						if (tempWeibo.getUser() != null) {
							String tempText2 = tempWeibo.getText();
							tempText2 = decodeString(tempText2);
							// The quoted author is prefixed as @name: so the same @-link handling
							// applies to it.
							TextAutoLink.addURLSpanByAtList(activity, "@" + tempWeibo.getUser().getScreenName()
									+ ":" + tempText2, viewHolder.tvTransmitContent, false,  getMyAttentionList());
						} 

						// 转发微博的图片
						String transmitBmiddlePicURL = tempWeibo.getThumbnailPic();
						if (!StringUtil.isNullOrEmpty(transmitBmiddlePicURL)) {
							if(WeiBoImageCach.hasWeiboHeadMapIcons(tempWeibo.getId())) {
								Bitmap bitmap = WeiBoImageCach.getWeiboHeadmapIcons(tempWeibo.getId());
								if(bitmap != null) {
									if(!bitmap.isRecycled()) {
										viewHolder.ivTransmitPicture.setImageBitmap(bitmap);
									}else {
										viewHolder.ivTransmitPicture.setImageResource(R.drawable.image_symbol);
										loadWeiBoIcon(tempWeibo.getId(), transmitBmiddlePicURL);
									}
								}else {
									viewHolder.ivTransmitPicture.setImageResource(R.drawable.image_symbol);
								}
							}else {
								viewHolder.ivTransmitPicture.setImageResource(R.drawable.image_symbol);
								loadWeiBoIcon(tempWeibo.getId(), transmitBmiddlePicURL);
							}
							viewHolder.ivTransmitPicture.setVisibility(View.VISIBLE);
							final String imgUrl = tempWeibo.getBmiddlePic();
							viewHolder.ivTransmitPicture.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									BlogTabActivity.showImage(imgUrl);
								}
							});
							// This runs after the main thumbnail block, so the retweet's picture
							// decides ivHavePic's final visibility.
							viewHolder.ivHavePic.setVisibility(View.VISIBLE);
						} else {
							viewHolder.ivTransmitPicture.setVisibility(View.GONE);
							viewHolder.ivHavePic.setVisibility(View.GONE);
						}

						viewHolder.transmitLayout.setBackgroundResource(R.drawable.forward_broadcast_bg);
					}else{
						viewHolder.transmitLayout.setVisibility(View.GONE);
					}

					String comments = weibo.getComments();
					String transmit = weibo.getRt();
					
					// 评论微博提示字
					if (!StringUtil.isNullOrEmpty(comments) && !"0".equals(comments)) {
						viewHolder.ivComments.setVisibility(View.VISIBLE);
						viewHolder.tvComments.setVisibility(View.VISIBLE);
						viewHolder.tvComments.setText(decodeString(comments));
					} else {
						viewHolder.ivComments.setVisibility(View.GONE);
						viewHolder.tvComments.setVisibility(View.GONE);
					}

					// 转发微博提示字
					if (!StringUtil.isNullOrEmpty(transmit) && !"0".equals(transmit)) {
						viewHolder.ivTransmit.setVisibility(View.VISIBLE);
						viewHolder.tvTransmit.setVisibility(View.VISIBLE);
						viewHolder.tvTransmit.setText(decodeString(transmit));
					} else {
						viewHolder.ivTransmit.setVisibility(View.GONE);
						viewHolder.tvTransmit.setVisibility(View.GONE);
					}

					/**
					 * 给用户头像添加监听, 点击头像跳转到对应的用户微博首页
					 */
					viewHolder.ivUserIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, BlogPersonalProfileActivity.class);
							intent.putExtra("WEIBO_USER_ID", weibo.getUser().getId());
							intent.putExtra("WEIBO_SCREEN_NAME", weibo.getUser().getScreenName());
							activity.startActivity(intent);
						}

					});
				}
			} while (false);
		}

		return convertView;
	}

	/**
	 * Queried once on first use and cached for this adapter's lifetime.
	 */
	private List<String> getMyAttentionList() {
		if (atNameList == null) {
			BlogDaoBean dao = new BlogDaoBean(activity);
			atNameList = dao
					.getAttentionNameList(Config.getInstance().getUserAccount());
		}
		return atNameList;
	}
	
	/**
	 * Appends into the list given to the constructor or setDataSource, so that list must be
	 * non-null and modifiable.
	 */
	public void addMoreDatas(List<Weibo> moreWeiboData) {
		blogData.addAll(moreWeiboData);
	}
	
	public static class ViewHolder{
		// 转发微博的layout
		private LinearLayout transmitLayout;
		// 用户头像
		private ImageView ivUserIcon;
		// 是否有图片
		private ImageView ivHavePic;
		// 用户是否加v
		private ImageView ivIsV;
		// 微博是否有图片
		private ImageView ivPicture;
		// 转发微博是否有图片
		private ImageView ivTransmitPicture;
		// 用户名称
		private TextView tvUserName;
		// 发布时间
		private TextView tvTime;
		// 微博内容
		private TextView tvContent;
		// 微博来源
		private TextView tvSource;
		// 评论
		private TextView tvComments;
		// 转发
		private TextView tvTransmit;
		// 转发微博内容
		private TextView tvTransmitContent;
		// 评论微博icon
		private ImageView ivComments;
		// 转发微博icon
		private ImageView ivTransmit;
		
	}
	
	/**
	 * Carries a key and its bitmap from the listener callback to the main-thread handler in a
	 * single Message.obj.
	 */
	public static class HeadImageIcon {
		private String key;
		private Bitmap icon;
	}
	
	public void pause() {
		pause = true;
	}

	/**
	 * Restarts loading only if misses built up while paused.
	 */
	public void resume() {
		pause = false;
		if (!weiBoImageRequests.isEmpty()) {
			loadIconActually();
		}
	}

	private void loadIconActually() {
		// Skipped while paused or while a start message is already pending; queued entries then
		// wait for resume or for the pending message.
		if (pause || loadingIcon) {
			return;
		}
		loadingIcon = true;
		mainHandler.sendEmptyMessage(START_LOAD_HEADIMAGE);
	}
	
	public void stop() {
		// 停止耗时的操作
		pause = true;

		// Quitting stops the thread's looper; nulling the field lets a later start message create
		// and start a new thread.
		if (loadWeiBoIcoThread != null) {
			loadWeiBoIcoThread.quit();
			loadWeiBoIcoThread = null;
		}
	}
	
	private void loadWeiBoIcon(String key, String url) {
		// The lock is shared with the loader thread's drain. A key that is already queued is not
		// queued again, and its first URL is kept.
		synchronized (weiBoImageRequests) {
			if (!weiBoImageRequests.containsKey(key)) {
				weiBoImageRequests.put(key, url);
				loadIconActually();
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case REFERSH_HEADIMAGE:
			 HeadImageIcon icons = (HeadImageIcon)msg.obj;
			 String key = icons.key;
			 Bitmap bitmap = icons.icon;
			 
			 // The key is an ImageView tag set in getView. If no row in the list currently has
			 // that tag, for example because it scrolled away, the bitmap is not shown here; a
			 // null bitmap clears the image.
			 ImageView img = (ImageView)mlistView.findViewWithTag(key);
			 if(img != null) {
				 if(bitmap != null) {
					 img.setImageBitmap(bitmap);
				 }else {
					 img.setImageBitmap(null);
				 }
			 }
			 break;
		case START_LOAD_HEADIMAGE:
			// Clearing the flag first lets the next miss schedule a new start message; when
			// paused, the queue is left for resume.
			loadingIcon = false;
			if (!pause) {
				// The loader thread is created and started lazily, on first use and again after
				// stop.
				if (loadWeiBoIcoThread == null) {
					loadWeiBoIcoThread = new LoadWeiBoIconThread("weiboImage");
					loadWeiBoIcoThread.start();
				}
				loadWeiBoIcoThread.loadWeiBoHeadimage();
			}
			break;
		}
		return false;
	}
	
	private class LoadWeiBoIconThread extends HandlerThread implements Handler.Callback {

		private Handler handler;
		
		public LoadWeiBoIconThread(String name) {
			super(name);
		}

		private void loadWeiBoHeadimage() {
			// The worker Handler is built on first use, after start(), because
			// HandlerThread.getLooper() waits until the thread's looper exists.
			if (handler == null) {
				handler = new Handler(getLooper(), this);
			}
			handler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (weiBoImageRequests == null
					|| weiBoImageRequests.size() < 1) {
				return true;
			}

			// Snapshot and clear under the lock, so misses queued while this batch loads go into
			// the next batch instead of being lost.
			Map<String, String> loadWeiBoImageRequest = new HashMap<String, String>();
			synchronized (weiBoImageRequests) {
				for (Map.Entry<String, String> entry : weiBoImageRequests.entrySet()) {
					loadWeiBoImageRequest.put(entry.getKey(), entry.getValue());
				}
				weiBoImageRequests.clear();
			}
			// The fetch runs on this worker thread, off the thread that handles mainHandler.
			WeiBoImageCach.getweiboHeadIcons(loadWeiBoImageRequest);
			return false;
		}
	}
	
	/**
	 * @param content 微博
	 * @return 解析过后的微博文
	 */
	private String decodeString(String content) {
		// Null becomes an empty string; for example, "&lt;b&gt;" becomes "<b>". The patterns
		// contain no regex metacharacters, so replaceAll matches them literally.
		if (content == null) {
			return "";
		}
		content = content.replaceAll("&lt;", "<");
		content = content.replaceAll("&gt;", ">");
		content = content.replaceAll("&apos;", "'");
		content = content.replaceAll("&quot;", "\"");
		// &amp; is replaced last so that, e.g., "&amp;lt;" becomes "&lt;" and not "<".
		content = content.replaceAll("&amp;", "&");
		return content;
	}

	@Override
	public void notifyWeiBoThumImage(String key) {}

	@Override
	public void notifyWeiBoTraimitIage(String key) {}
	
	@Override
	public void notifyWeiBoHeadImage(String key) {}

	@Override
	public void notifyWeiBoHeadImage(String key, Bitmap bitmap) {
		Message msg = new Message();
		msg.what = REFERSH_HEADIMAGE;
		HeadImageIcon icons = new HeadImageIcon();
		icons.key = key;
		icons.icon = bitmap;
		msg.obj = icons;
		mainHandler.sendMessage(msg);
	}
	
	
	public void recyle() {
		// Undoes the registration made in the constructor.
		WeiBoImageMgr.removeWeiBoImageListener(this);
	}
}
