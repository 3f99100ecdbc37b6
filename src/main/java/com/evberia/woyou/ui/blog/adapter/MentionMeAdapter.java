/*
 * Binds a list of Weibo posts that mention the user to list rows, and adds one trailing footer row
 * for loading more. getView fills each row from its post: avatar, thumbnail, author, time, linked
 * text, the retweeted original with its picture, and the posting source. Images come from
 * WeiBoImageCach; on a miss the row shows a placeholder and asks for a background load. When
 * WeiBoImageMgr reports a loaded head image, the adapter rebinds all rows on the UI thread. The
 * adapter registers itself as an image listener when it is built and stays registered until recyle
 * is called.
 */
package com.evberia.woyou.ui.blog.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.ui.blog.BlogTabActivity;
import com.evberia.woyou.ui.blog.util.DateUtil;
import com.evberia.woyou.ui.blog.util.TextAutoLink;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr.ImageType;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr.WeiBoImageListener;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.List;

public class MentionMeAdapter extends BaseAdapter implements WeiBoImageListener {
	/**
	 * This is the caller's list object, so addMore appends into the same list that was passed in.
	 */
	private List<Weibo> weiboList;
	private Activity activity;
	/**
	 * Names loaded once by getMyAttentionList and reused for the link spans of every row.
	 */
	private List<String> atNameList;
	
	public MentionMeAdapter(List<Weibo> weiboListData,Activity activity){
		this.weiboList = weiboListData;
		this.activity = activity;
		// Pairs with recyle, which removes this listener again.
		WeiBoImageMgr.addWeiBoImageListener(this);
	}
	
	/**
	 * Neither addMore nor setDataSource notifies the list view, so the caller calls
	 * notifyDataSetChanged after changing the data.
	 */
	public void addMore(List<Weibo> moreWeiboData){
		weiboList.addAll(moreWeiboData);
	}
	
	public void setDataSource(List<Weibo> weiboListData){
		weiboList = weiboListData;
	}
	
	/**
	 * With 3 posts the count is 4 and position 3 is the footer; a null list gives 0 rows and no
	 * footer.
	 */
	@Override
	public int getCount() {
		// 多加一个Item，用于显示“更多”
			if (weiboList != null)
				return weiboList.size() + 1;

		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (weiboList != null)
			return weiboList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position == 0)
			return 0;
		else if (position > 0 && (position < this.getCount()-1))
			return getItemId(position - 1);
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call, and it is replaced by the tagged one when
		// convertView is reused.
		ViewHolder holder = new ViewHolder();
		View vi = null;
		// The footer is inflated anew on every call and carries no ViewHolder tag.
		if (position == this.getCount() - 1) { // 显示更多的item,最后一个为footview
			LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
			vi = inflater.inflate(R.layout.listfooter, null);
		} else {
			// A row is reused only when convertView is not null and has the expected id; any other
			// view, such as the footer, is inflated again so that its tag is a ViewHolder.
			if (convertView == null || convertView.getId() != R.id.blog_home_listitem_layout){
				vi = LinearLayout.inflate(activity, R.layout.blog_mention_listitem, null);
				holder.ivMsglistHead = (ImageView) vi.findViewById(R.id.blog_msglist_head);
				holder.tvMsglistName = (TextView) vi.findViewById(R.id.blog_msg_list_name);
				holder.tvMsglistTime = (TextView) vi.findViewById(R.id.blog_msg_list_time);
				holder.tvMsglistCommentContent = (TextView) vi.findViewById(R.id.blog_msg_comment_content);
				holder.tvMsglistMyMsgContent = (TextView) vi.findViewById(R.id.blog_my_msg_content);
				holder.tvMsglistMyMsgfromContent = (TextView) vi.findViewById(R.id.blog_msg_from_content);
				holder.tvTranmitPicture = (ImageView) vi.findViewById(R.id.image);
				holder.replayLayout = (LinearLayout) vi.findViewById(R.id.reply_layout);
				holder.weiboPicture = (ImageView) vi.findViewById(R.id.blog_home_listitem_picture_textview);
			    vi.setTag(holder);
			}else {
				vi = convertView;
				holder = (ViewHolder) vi.getTag();
			}
			
			// 显示博文数据
			if (weiboList != null && weiboList.size() > 0) {
				final Weibo weibo = weiboList.get(position);
				if (weibo != null) {
					// 显示头像
					// 从缓存中获取头像数据
					if (weibo.getUser() != null && weibo.getUser().getProfileImageUrl() != null) {
						// A cached entry whose bitmap is null keeps the placeholder without a new
						// request; only a missing key starts a background load, after which
						// notifyWeiBoHeadImage rebinds the row.
						if (WeiBoImageCach.hasWeiboHeadMapIcons(weibo.getUser()
								.getId())) {
							Bitmap bit = WeiBoImageCach
									.getWeiboHeadmapIcons(weibo.getUser()
											.getId());
							if (bit != null)
								holder.ivMsglistHead.setImageBitmap(bit);
							else
								holder.ivMsglistHead
										.setImageResource(R.drawable.blog_head_icon);
						} else {
							// 缓存中没有就后台去加载
							holder.ivMsglistHead.setImageResource(R.drawable.blog_head_icon);
							WeiBoImageCach.getweiboHeadIcons(weibo.getUser().getId(), weibo.getUser().getProfileImageUrl(), ImageType.HEAD_IAGE);
						}
					} else {
						holder.ivMsglistHead
								.setImageResource(R.drawable.blog_head_icon);
					}
					//显示缩略图
					if(!StringUtil.isNullOrEmpty(weibo.getThumbnailPic())){
						holder.weiboPicture.setVisibility(View.VISIBLE);
						// Clears any bitmap left over from a reused row before the cache lookup,
						// so the row does not briefly show another post's picture.
						holder.weiboPicture.setImageBitmap(null);
						if (WeiBoImageCach.hasWeiboHeadMapIcons(weibo.getId())) {
							Bitmap  bit = WeiBoImageCach.getWeiboHeadmapIcons(weibo.getId());
							// A recycled bitmap cannot be drawn, so it is requested again as if it
							// were missing.
							if (bit != null&&!bit.isRecycled())
								holder.weiboPicture.setImageBitmap(bit);
								else
									WeiBoImageCach.getweiboHeadIcons(weibo.getId(), weibo.getThumbnailPic(), ImageType.HEAD_IAGE);
						}else {
							//缓存中没有则从网络下载
							WeiBoImageCach.getweiboHeadIcons(weibo.getId(), weibo.getThumbnailPic(), ImageType.HEAD_IAGE);
						}
						holder.weiboPicture.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								// Tapping the thumbnail opens the middle-size picture, not the
								// thumbnail itself.
								BlogTabActivity.showImage(weibo.getBmiddlePic());								
							}
						});
					}else {
						holder.weiboPicture.setVisibility(View.GONE);
					}
					// 显示作者
					if (weibo.getUser() != null && weibo.getUser().getScreenName() != null)
						holder.tvMsglistName.setText(weibo.getUser().getScreenName());

					if (weibo.getCreatedAt() != null)
						// 显示日期
						holder.tvMsglistTime.setText(DateUtil.getCreateAt(weibo.getCreatedAt()));
					// 显示评论
					if (weibo.getText() != null) {
						// Link spans are added to the text using the names from
						// getMyAttentionList.
						TextAutoLink.addURLSpanByAtList(activity, weibo.getText(), holder.tvMsglistCommentContent, false, 
								getMyAttentionList());
					}
					// 显示转发内容作者名的前缀
					weibo.setWeibo(weibo.getRetweetedStatus());
					if (weibo.getWeibo() != null) {
						if (weibo.getWeibo().getText() != null && weibo.getWeibo().getUser() != null) {
							String replyText = null;
							// An empty author name shows the original text alone; otherwise the
							// text gets an "@name:" prefix, so name Ann and text Hi give
							// "@Ann:Hi".
							if ("".equals(weibo.getWeibo().getUser().getName())) {
								replyText = weibo.getWeibo().getText();
							} else {
								replyText = "@" + weibo.getWeibo().getUser().getName() + ":"+ weibo.getWeibo().getText();
							}
							TextAutoLink.addURLSpanByAtList(activity, replyText, holder.tvMsglistMyMsgContent, false, 
									getMyAttentionList());
							if (!StringUtil.isNullOrEmpty(replyText))
								holder.replayLayout.setVisibility(View.VISIBLE);
							else
								holder.replayLayout.setVisibility(View.GONE);
							
							// The retweet's middle-size URL is used for the download and for the
							// click, while the cached bitmap is keyed by the retweet's id.
							String pictureUrl = weibo.getWeibo().getBmiddlePic();
							if (!StringUtil.isNullOrEmpty(pictureUrl)) {
								holder.tvTranmitPicture.setVisibility(View.VISIBLE);
								//从缓存中获取图片
								if (WeiBoImageCach.hasWeiboHeadMapIcons(weibo.getWeibo()
										.getId())) {
									Bitmap bit = WeiBoImageCach.getWeiboHeadmapIcons(weibo
											.getWeibo().getId());
									if (bit != null)
										holder.tvTranmitPicture.setImageBitmap(bit);
									else {
										holder.tvTranmitPicture.setImageBitmap(null);}
								} else {
									//设置等待图片
									holder.tvTranmitPicture.setImageBitmap(null);
									//缓存中没有
									WeiBoImageCach.getweiboHeadIcons(weibo.getWeibo().getId(), pictureUrl, ImageType.HEAD_IAGE);
								}
								holder.tvTranmitPicture.setOnClickListener(new OnClickListener() {									
									@Override
									public void onClick(View v) {
										BlogTabActivity.showImage(pictureUrl);										
									}
								});
							}else{
								holder.tvTranmitPicture.setVisibility(View.GONE);
							}
						}
					} else {
						// Without a retweet, the whole quoted block is hidden.
						holder.replayLayout.setVisibility(View.GONE);
					}

					// 发表微博的途径
					if (weibo.getSource() != null) {
						// The label is the blog_from_where string followed by the source's text.
						holder.tvMsglistMyMsgfromContent
								.setText(activity.getResources().getString(
										R.string.blog_from_where)
										+ weibo.getSource().getText());
					}
				}
			}
		}
		return vi;
	}
	/**
	 * Reads the attention names from the database on first use only, keyed by the current account,
	 * and keeps the list for the adapter's lifetime.
	 */
	private List<String> getMyAttentionList() {
		if (atNameList == null) {
			BlogDaoBean dao = new BlogDaoBean(activity);
			atNameList = dao.getAttentionNameList(Config.getInstance().getUserAccount());
		}
		return atNameList;
	}
	
	@Override
	public void notifyWeiBoHeadImage(String key) {
		// The image manager may call back from another thread, so the refresh is posted to the UI
		// thread; getView then finds the bitmap in the cache.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
		
	}
	/**
	 * The remaining callbacks do nothing; only the key-only head image callback refreshes the
	 * list.
	 */
	@Override
	public void notifyWeiBoHeadImage(String key, Bitmap bitmap) {
		
	}
	@Override
	public void notifyWeiBoTraimitIage(String key) {
		
	}
	@Override
	public void notifyWeiBoThumImage(String key) {
		
	}
	/**
	 * Call this when the list is no longer used, so the image manager stops calling back into this
	 * adapter.
	 */
	public void recyle(){
		WeiBoImageMgr.removeWeiBoImageListener(this);
	}
	/**
	 * Holds a row's child views so that a reused row skips findViewById.
	 */
	private static class ViewHolder {
		private ImageView ivMsglistHead;
		private TextView tvMsglistName;
		private TextView tvMsglistTime;
		private TextView tvMsglistCommentContent; // 评论内容
		private TextView tvMsglistMyMsgContent; // 内容
		private TextView tvMsglistMyMsgfromContent; // 来自
		private ImageView tvTranmitPicture; // 转发原微博的图片
		private LinearLayout replayLayout; //转发原微博包括作者信息和原微博文字和图片
		private ImageView weiboPicture; //微博的缩略图
	}
}
