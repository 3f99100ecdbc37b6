/*
 * Loads and shows one microblog post whose ids come from the launching Intent. refresh reads the
 * forward and comment counts straight from BlogManager.getStatusCount, then sends detail request
 * 107; the reply comes back in onResult, is stored in the weibo field and drawn by setDataAdapter.
 * Each image is looked up in WeiBoImageCach by a key that is also set as its ImageView's tag; on a
 * miss a placeholder is shown and a load is started, and notifyWeiBoHeadImage later finds the view
 * by that tag. One ViewOnClickListener dispatches clicks by view id, and a long press on either
 * text offers copying. If no blog account is bound, or the reply carries one of two return codes,
 * the screen closes.
 */
package com.evberia.woyou.ui.blog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.ShareMessageModel;
import com.evberia.woyou.logic.model.blog.StatusCount;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.util.DateUtil;
import com.evberia.woyou.ui.blog.util.TextAutoLink;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 微博详细页面.
 * <p>
 * Class Path: com.evberia.woyou.ui.blog.BlogDetailMsgActivity
 */
public class BlogDetailMsgActivity extends BasicActivity implements
		WeiBoImageMgr.WeiBoImageListener {

	/**
	 * Button:返回
	 */
	private Button btnBack;

	/**
	 * Button:主页
	 */
	private ImageButton btnHome;

	/**
	 * ImageView:用户头像
	 */
	private ImageView ivUserIcon;

	/**
	 * ImageView: IS_V
	 */
	private ImageView ivIsV;

	/**
	 * TextView:用户名
	 */
	private TextView tvUserName;

	/**
	 * 用户信息布局
	 */
	private RelativeLayout userInfoLayout;

	/**
	 * TextView:微博内容
	 */
	private TextView tvContent;

	/**
	 * ImageView:微博图片
	 */
	private ImageView weiboMiddlePic;

	/**
	 * 转发内容整体布局
	 */
	private RelativeLayout transmitnLayout;

	/**
	 * 转发内容文本
	 */
	private TextView tvTransmitContent;

	/**
	 * 转发内容图片
	 */
	private ImageView ivTransmitPic;

	/**
	 * 转发量
	 */
	private TextView trnasmitForwar;

	/**
	 * 评论量
	 */
	private TextView transmitComments;

	/**
	 * 来源
	 */
	private TextView tvSource;

	/**
	 * 发表时间
	 */
	private TextView tvTime;

	/**
	 * 转发数
	 */
	private LinearLayout mForwardLL;

	/**
	 * 评论数
	 */
	private LinearLayout mCommentLL;
	
	/**
	 * 分享微博
	 */
	private LinearLayout mShareWeiboLayout;

	/**
	 * 布局文件
	 */
	private RelativeLayout detailLayout;

	/**
	 * 上一页传递的id
	 */
	private String id;

	/**
	 * 上一页传递的微薄id
	 */
	private String weiboId;

	/**
	 * 成功获取到数据
	 */
	private Weibo weibo;

	/**
	 * 评论数、转发数
	 */
	private List<StatusCount> counts;

	/**
	 * 转发ID
	 */
	private String transmitId;

	/**
	 * 评论数
	 */
	private String commentsCount = "0";

	/**
	 * 原始图片
	 */
	private String weiboOriginalPic;

	/**
	 * 转发图片大图地址
	 */
	private String transmitPicPath;

	/**
	 * 进度条
	 */
	private ProgressDialog dialog;

	/**
	 * Toast.
	 */
	private Toast mToast;

	/**
	 * 微博作者
	 */
	private User user;

	/**
	 * at用户名列表
	 */
	private List<String> atNameList;

	/**
	 * 长按操作项数组ID
	 */
	private int mMsgOptId;

	/**
	 * Builds the views, reads the "id" and "weiboid" extras, starts the first load and registers
	 * for image callbacks, in that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.blog_detail_msg);
		// A single Toast is reused for all messages, so a new text replaces the one on screen
		// instead of queuing another toast.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (Config.BIND_BLOG == null) {
			mToast.setText(R.string.not_bind_sina_weibo);
			mToast.show();
			// finish() only marks the activity to close and does not return, so init, the request
			// and the listener registration below still run.
			finish();
		}
		init();
		// Array resource used as the long-press menu; any item picked from it copies the text, the
		// index is not checked.
		mMsgOptId = R.array.weibo_opt_copy;

		// 获取上页传递的 id
		Intent intent = getIntent();
		// refresh runs only when an Intent exists; either id may still be null when its extra is
		// absent.
		if (intent != null) {
			id = intent.getStringExtra("id");
			weiboId = intent.getStringExtra("weiboid");
			refresh();
		}
		// Registration lasts until onDestroy removes it; while registered, loaded images arrive
		// through notifyWeiBoHeadImage.
		WeiBoImageMgr.addWeiBoImageListener(this);
	}

	/**
	 * OnResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on every resume, so a binding removed on another screen closes this one
		// when the user comes back.
		if (Config.BIND_BLOG == null) {
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	/**
	 * 对控件初始化
	 */
	private void init() {

		// 返回按钮
		btnBack = (Button) findViewById(R.id.blog_detail_back_button);
		btnBack.setOnClickListener(new ViewOnClickListener());

		// 主页按钮
		btnHome = (ImageButton) findViewById(R.id.blog_detail_index_button);
		btnHome.setOnClickListener(new ViewOnClickListener());

		// 用户头像
		ivUserIcon = (ImageView) findViewById(R.id.person_img_id);

		// 用户认证
		ivIsV = (ImageView) findViewById(R.id.detail_isV);

		// 用户名
		tvUserName = (TextView) findViewById(R.id.person_name_id);

		// 用户信息
		userInfoLayout = (RelativeLayout) findViewById(R.id.blog_detail_users_msg);
		userInfoLayout.setOnClickListener(new ViewOnClickListener());

		// 微博内容
		tvContent = (TextView) findViewById(R.id.detail_content_textview);

		// 微博图片
		weiboMiddlePic = (ImageView) findViewById(R.id.detail_pic);
		// This and the other views below share mOnClickListener, which switches on the view id, so
		// each id wired here needs a case in ViewOnClickListener.onClick.
		weiboMiddlePic.setOnClickListener(mOnClickListener);

		// 转发内容文本
		tvTransmitContent = (TextView) findViewById(R.id.detail_transmit_content_textview);

		// 转发图片
		ivTransmitPic = (ImageView) findViewById(R.id.detail_transmit_content_imageview);
		ivTransmitPic.setOnClickListener(new ViewOnClickListener());

		// 转发数
		trnasmitForwar = (TextView) findViewById(R.id.detail_forward);

		// 评论数
		transmitComments = (TextView) findViewById(R.id.detail_comments);

		// 转发布局
		transmitnLayout = (RelativeLayout) findViewById(R.id.detail_transmit_content_layout);

		// 来源
		tvSource = (TextView) findViewById(R.id.detail_sourct_textview);

		// 时间
		tvTime = (TextView) findViewById(R.id.detail_time_textview);

		// 布局文件
		detailLayout = (RelativeLayout) findViewById(R.id.blog_detail_layout);

		// 转发数
		mForwardLL = (LinearLayout) findViewById(R.id.forward);
		mForwardLL.setOnClickListener(mOnClickListener);

		// 评论数
		mCommentLL = (LinearLayout) findViewById(R.id.comment);
		mCommentLL.setOnClickListener(mOnClickListener);
		
		// 分享微博
		mShareWeiboLayout = (LinearLayout) findViewById(R.id.share_weibo_layout);
		mShareWeiboLayout.setOnClickListener(mOnClickListener);
		
		findViewById(R.id.detial_forward_layout).setOnClickListener(
				mOnClickListener);

		findViewById(R.id.detial_comments_layout).setOnClickListener(
				mOnClickListener);
		
		findViewById(R.id.detial_refresh_layout).setOnClickListener(
				mOnClickListener);

		// Same view as userInfoLayout; this replaces the listener set there with the shared
		// instance, which behaves the same way.
		findViewById(R.id.blog_detail_users_msg).setOnClickListener(
				mOnClickListener);

	}

	/**
	 * 适配器适配数据
	 */
	private void setDataAdapter() {
		// 微博数据是否有误
		if (weibo != null) {
			// 取出用户
			user = weibo.getUser();
			// 添加用户
			if (user != null) {
				// The tag equals the cache key, so notifyWeiBoHeadImage can find this view by the
				// user id once the avatar is loaded.
				ivUserIcon.setTag(user.getId());
				// 用户头像
				if (!StringUtil.isNullOrEmpty(user.getProfileImageUrl())) {
					// A cached, unrecycled bitmap is shown at once; a key with a null or recycled
					// bitmap, or no key at all, starts a thumbnail load and shows the default head
					// icon until the callback arrives.
					if (WeiBoImageCach
							.hasWeiboHeadMapIcons(user.getId())) {
						Bitmap bitmap = WeiBoImageCach
								.getWeiboHeadmapIcons(user.getId());
						if (bitmap == null || bitmap.isRecycled()) {
							WeiBoImageCach.getweiboHeadIcons(user.getId(),
									user.getProfileImageUrl(),
									WeiBoImageMgr.ImageType.THUM_IAGE);
							ivUserIcon.setImageResource(R.drawable.blog_head_icon);
						} else {
							ivUserIcon.setImageBitmap(bitmap);
						}
					} else {
						WeiBoImageCach.getweiboHeadIcons(user.getId(),
								user.getProfileImageUrl(), WeiBoImageMgr.ImageType.THUM_IAGE);
						ivUserIcon.setImageResource(R.drawable.blog_head_icon);
					}
				} else {
					ivUserIcon.setImageResource(R.drawable.blog_head_icon);
				}
				// 认证
				if (user.isVerified()) {
					ivIsV.setImageResource(R.drawable.is_v);
				} else {
					// Clearing the image keeps an earlier verified badge from staying visible
					// after a refresh that loads an unverified author.
					ivIsV.setImageBitmap(null);
				}
				// 用户名
				tvUserName.setText(user.getScreenName());
				
				// Links are built against the followed-names list; the text and its long-press are
				// set only when the author is present.
				TextAutoLink.addURLSpanByAtList(this, weibo.getText(),
						tvContent, true, getMyAttentionList());
				tvContent.setOnLongClickListener(copyWeiboContentClick);
			}

			String weiboMiddPicPath = weibo.getBmiddlePic();
			// 微博图片
			if (!StringUtil.isNullOrEmpty(weiboMiddPicPath)) {
				// 原始图片
				weiboOriginalPic = weibo.getOriginalPic();

				// The "tBmidd" suffix keeps this picture's key apart from the avatar key, which is
				// the bare user id; post id 123 gives "123tBmidd".
				weiboMiddlePic.setTag(weibo.getId() + "tBmidd");
				if (WeiBoImageCach.hasWeiboHeadMapIcons(weibo.getId()
						+ "tBmidd")) {
					Bitmap bitmap = WeiBoImageCach.getWeiboHeadmapIcons(weibo
							.getId() + "tBmidd");
					if (bitmap == null || bitmap.isRecycled()) {
						weiboMiddlePic.setImageResource(R.drawable.image_symbol);
						WeiBoImageCach.getweiboHeadIcons(weibo.getId()
								+ "tBmidd", weiboMiddPicPath,
								WeiBoImageMgr.ImageType.THUM_IAGE);
					} else {
						weiboMiddlePic.setImageBitmap(bitmap);
					}
				} else {
					weiboMiddlePic.setImageResource(R.drawable.image_symbol);
					WeiBoImageCach.getweiboHeadIcons(weibo.getId() + "tBmidd",
							weiboMiddPicPath, WeiBoImageMgr.ImageType.THUM_IAGE);
				}
			}

			// 来源
			tvSource.setText(getResources().getString(R.string.blog_from_where)
					+ weibo.getSource().getText());
			// 日期
			tvTime.setText(DateUtil.getCreateAt(weibo.getCreatedAt()));

			// 转发开始
			if (weibo.getRetweetedStatus() != null) {

				// 转发的那条微博
				Weibo transmitWeibo = weibo.getRetweetedStatus();
				// 显示转发内容
				if (transmitWeibo != null) {

					// transmitId serves as the base of the forwarded picture's key and tag.
					transmitId = transmitWeibo.getId();
					// 转发主题
					transmitnLayout.setVisibility(View.VISIBLE);
					String content = "";
					// An empty screen name shows the forwarded text alone; otherwise it is
					// prefixed as "@name:text". A missing user also shows the text alone; a null
					// screen name is not checked here.
					if (transmitWeibo.getUser() == null
							|| "".equals(transmitWeibo.getUser().getScreenName())) {
						content = transmitWeibo.getText();
					} else {
						content = "@" + transmitWeibo.getUser().getScreenName()
								+ ":" + transmitWeibo.getText();
					}
					TextAutoLink.addURLSpanByAtList(this, content,
							tvTransmitContent, true, getMyAttentionList());
					tvTransmitContent.setOnLongClickListener(copyWeiboContentClick);

					transmitnLayout.setBackgroundResource(R.drawable.forward_broadcast_bg);

					// 转发图片
					String transmitPic = transmitWeibo.getBmiddlePic();
					// 原始图片
					transmitPicPath = transmitWeibo.getOriginalPic();

					// Same cache pattern with the suffix "trans"; a forwarded post with id 456
					// gets key and tag "456trans".
					if (!StringUtil.isNullOrEmpty(transmitPic)) {
						ivTransmitPic.setTag(transmitId + "trans");
						if (WeiBoImageCach.hasWeiboHeadMapIcons(transmitId
								+ "trans")) {

							Bitmap bitmap = WeiBoImageCach
									.getWeiboHeadmapIcons(transmitId + "trans");
							if (bitmap == null || bitmap.isRecycled()) {
								ivTransmitPic
										.setImageResource(R.drawable.image_symbol);
								WeiBoImageCach.getweiboHeadIcons(transmitId
										+ "trans", transmitPic,
										WeiBoImageMgr.ImageType.THUM_IAGE);
							} else {
								ivTransmitPic.setImageBitmap(bitmap);
							}
						} else {
							ivTransmitPic
									.setImageResource(R.drawable.image_symbol);
							WeiBoImageCach.getweiboHeadIcons(transmitId
									+ "trans", transmitPic, WeiBoImageMgr.ImageType.THUM_IAGE);
						}
					} else {
						WeiBoImageCach.getweiboHeadIcons(transmitId + "trans",
								transmitPic, WeiBoImageMgr.ImageType.THUM_IAGE);
					}
				}
			}
		} else {
			// 异常处理 未获取到信息
			mToast.setText(getString(R.string.cannot_take_info));
			mToast.show();
		}
	}
	
	/**
	 * 获取关注用户名列表
	 * @return
	 */
	private List<String> getMyAttentionList() {
		// The followed names are read from the database on first use and kept in atNameList, so
		// later calls, including after a refresh, reuse the same list.
		if (atNameList == null) {
			BlogDaoBean dao = new BlogDaoBean(this);
			atNameList = dao.getAttentionNameList(Config.getInstance()
					.getUserAccount());
		}

		return atNameList;
	}
	
	/**
	 * 复制微博内容
	 * @param copyWeibo
	 * @param isCopy 是否真正复制到剪贴板
	 * @return true:有可复制内容  false:无可复制内容
	 */
	private boolean copyWeiboContent(Weibo copyWeibo, boolean isCopy) {
		// With isCopy false nothing touches the clipboard; the method only reports whether there
		// is text, which decides whether the long-press menu appears.
		boolean result = false;
		if (copyWeibo != null) {
			
			StringBuffer textContent = new StringBuffer();
			textContent.append(copyWeibo.getText());
			Weibo retWettedWeibo = copyWeibo.getRetweetedStatus();
			
			if (retWettedWeibo != null) {
				// The forwarded text goes on a new line, prefixed "@name:" when its author is
				// known; "nice" forwarding bob's "hello" gives "nice\n@bob:hello".
				textContent.append(retWettedWeibo.getUser() == null ? "\n" : "\n@"
						+ retWettedWeibo.getUser().getScreenName() + ":");
				textContent.append(retWettedWeibo.getText());
			}
			
			String copyContent = textContent.toString();
			
			// When a forwarded post exists the buffer holds at least the newline, so this check
			// passes in that case.
			if (!StringUtil.isNullOrEmpty(copyContent)) {
				
				if (isCopy) {
					// Uses the text-only android.text.ClipboardManager, to which the clipboard
					// service is cast.
					ClipboardManager cbMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cbMgr.setText(copyContent);
					
					result = true;
				} else {
				    result = true;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * 分享微博内容
	 * @param shareWeibo
	 */
	private void shareContent(Weibo shareWeibo) {
		// Builds the same combined text as copyWeiboContent; the media comes from the forwarded
		// post when there is one, else from the post itself.
		if (shareWeibo != null) {
			String mediaPath = "";
			
			StringBuffer textContent = new StringBuffer();
			textContent.append(shareWeibo.getText());
			Weibo retWettedWeibo = shareWeibo.getRetweetedStatus();
			
			String mediaUrl;
			String messageId;
			String mediaThumbPath;
			
			if (retWettedWeibo != null) {
				textContent.append(retWettedWeibo.getUser() == null ? "\n" : "\n@"
						+ retWettedWeibo.getUser().getScreenName() + ":");
				textContent.append(retWettedWeibo.getText());
				
				mediaUrl = retWettedWeibo.getOriginalPic();
				// When the original picture is already stored locally, that path replaces the URL
				// in mediaUrl and is kept in mediaPath; otherwise mediaPath stays "" and mediaUrl
				// keeps the remote address.
				String localFilePath = WeiBoImageCach.getWeiboPicturePath(mediaUrl);
				if (!StringUtil.isNullOrEmpty(localFilePath)) {
					mediaUrl = localFilePath;
					mediaPath = localFilePath;
				}
				messageId = retWettedWeibo.getId();
				mediaThumbPath = retWettedWeibo.getThumbnailPic();
				// The thumbnail also prefers a local file, but only mediaThumbPath changes, with
				// no separate field.
				String localThumFilePath = WeiBoImageCach.getWeiboPicturePath(mediaThumbPath);
				if (!StringUtil.isNullOrEmpty(localThumFilePath)) {
					mediaThumbPath = localThumFilePath;
				}
			} else {
				mediaUrl = shareWeibo.getOriginalPic();
				String localFilePath = WeiBoImageCach.getWeiboPicturePath(mediaUrl);
				if (!StringUtil.isNullOrEmpty(localFilePath)) {
					mediaUrl = localFilePath;
					mediaPath = localFilePath;
				}
				messageId = shareWeibo.getId();
				mediaThumbPath = shareWeibo.getThumbnailPic();
				String localThumFilePath = WeiBoImageCach.getWeiboPicturePath(mediaThumbPath);
				if (!StringUtil.isNullOrEmpty(localThumFilePath)) {
					mediaThumbPath = localThumFilePath;
				}
			}
			
			ShareMessageModel shareMessageModel = new ShareMessageModel();
			MediaIndexModel mediaIndexModel = null;
			shareMessageModel.setmFrom(2);
			shareMessageModel.setMsgId(messageId);
			
			// A text-only model is built only when both values are empty; a picture that is not
			// yet downloaded has mediaPath "" but a non-empty mediaUrl, so it still takes the
			// media branch.
			if (StringUtil.isNullOrEmpty(mediaUrl) && StringUtil.isNullOrEmpty(mediaPath)) {
				shareMessageModel.setType(4);
				shareMessageModel.setMsgType(1);
				shareMessageModel.setMsgContent(textContent.toString());
				shareMessageModel.setMediaIndex(mediaIndexModel);
			} else {
				shareMessageModel.setType(2);
				shareMessageModel.setMsgType(-1);
				shareMessageModel.setMsgContent(textContent.toString());
				
				MediaIndexModel mediaModel = new MediaIndexModel();
				mediaModel.setMediaPath(mediaPath);
				mediaModel.setMediaType(1);
				mediaModel.setMsgId(messageId);
				mediaModel.setMediaSmallPath(mediaThumbPath);
				mediaModel.setMediaURL(mediaUrl);
				
				shareMessageModel.setMediaIndex(mediaModel);
			}
			
			// ShareContentActivity builds the Intent that carries the model.
			Intent intent = ShareContentActivity.getIntent(this, shareMessageModel);
			startActivity(intent);
			
		} else {
			mToast.setText(getString(R.string.share_weibo_isnull));
			mToast.show();
		}
	}
	
	/**
	 * 初始化对话框.
	 */
	@Override
	protected Dialog onCreateDialog(int showDialogId) {
		// One ProgressDialog is created lazily and returned for every dialog id, with its message
		// and flags set again on each call.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
		}
		dialog.setMessage(getResources().getString(R.string.waiting_for));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 刷新某个页面
	 */
	private void refresh() {
		// The counts come back directly from getStatusCount, while the detail goes through send
		// and arrives later in onResult.
		getStatusCount();
		// 获取参数
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("id", id);// 微博id
		// The platform request takes an array of ids, so the single weiboId is wrapped in a
		// one-element array.
		sendData.put("weiboIds", new String[] { weiboId });
		// 发送讯息，请求数据（107：微博详细）
		new BlogManager().send(this, this, 107, sendData);
	}

	/**
	 * 监听事件 请求后台服务.
	 */
	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		// 如果后台返回说绑定信息，则提示跳转
		if (response != null) {
			// Takes the digits inside <retn>...</retn> of the raw reply, allowing a trailing
			// comma; "<retn>0293,</retn>" yields "0293".
			String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
			// Either code closes this screen and opens the binding screen; the return skips all
			// data handling for this reply.
			if ("0293".equals(retn)
					|| "0203".equals(retn)) {
				// 关闭当前页面
				finish();
				// 跳转绑定界面
				Intent intent = new Intent(this, BindBlogActivity.class);
				startActivity(intent);
				return;
			}
		}
		// 异常检查完成
		// 根据请求类型进行适配数据
		switch (action) {
		// 微博详细
		case 107:
			// A null response or object leaves the views showing whatever was drawn before.
			if (response != null && response.getObj() != null) {
				weibo = (Weibo) response.getObj();
				setDataAdapter();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 获取评论数、转发数
	 */
	private void getStatusCount() {
		HashMap<String, String[]> map = new HashMap<String, String[]>();
		// The request is one map from weiboId to a one-element array holding id, paired with one
		// platform name; only the first entry of the result is read.
		map.put(weiboId, new String[] { id });
		List<HashMap<String, String[]>> list = new ArrayList<HashMap<String, String[]>>();
		list.add(map);
		String[] weiboIds = new String[] { "SINA_WEIBO" };
		counts = new BlogManager().getStatusCount(list, weiboIds);
		if (counts != null && !counts.isEmpty()) {
			trnasmitForwar
					.setText(StringUtil.isNullOrEmpty(counts.get(0).getRt()) ? "0"
							: counts.get(0).getRt());
			// Empty values show as "0"; commentsCount is kept because the comment-list click
			// parses it as an int.
			commentsCount = StringUtil.isNullOrEmpty(counts.get(0).getComments()) ? "0"
					: counts.get(0).getComments();
			transmitComments.setText(commentsCount);
		} else {
			trnasmitForwar.setText("0");
			transmitComments.setText("0");
		}
	}

	/**
	 * 点击事件监听器.
	 */
	public class ViewOnClickListener implements View.OnClickListener {

		/**
		 * Dispatches on the clicked view's id; unknown ids do nothing.
		 */
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.blog_detail_back_button:
				// 返回按钮
				finish();
				break;
			case R.id.blog_detail_users_msg:
				// 用户信息
				if (weibo != null && weibo.getUser() != null) {
					Intent toInfoIntent = new Intent(
							BlogDetailMsgActivity.this,
							BlogPersonalProfileActivity.class);
					toInfoIntent.putExtra("WEIBO_USER_ID", weibo.getUser()
							.getId());
					toInfoIntent.putExtra("WEIBO_SCREEN_NAME", weibo.getUser()
							.getScreenName());
					startActivity(toInfoIntent);
				} else {
					mToast.setText(getString(R.string.weibo_user_error));
					mToast.show();
				}
				break;
			case R.id.detail_pic:
				// 图片
				Intent picIntent = new Intent(BlogDetailMsgActivity.this,
						BlogPictureActivity.class);
				picIntent.putExtra("pic", weiboOriginalPic);
				// user comes from the last loaded weibo and may be missing; the id is added
				// only when it is present.
				if (user != null) {
					picIntent.putExtra("id", user.getId());
				}
				startActivity(picIntent);
				break;
			case R.id.detail_transmit_content_imageview:
				// 转发图片
				Intent transmitPicIntent = new Intent(BlogDetailMsgActivity.this,
						BlogPictureActivity.class);
				transmitPicIntent.putExtra("pic", transmitPicPath);
				startActivity(transmitPicIntent);
				break;
			// No break here: both the forward count and the forward layout open the forward screen
			// with the same id.
			case R.id.forward:
				// 转发
			case R.id.detial_forward_layout:
				// 转发数
				Intent intent = new Intent(BlogDetailMsgActivity.this,
						BlogForwardActivity.class);
				intent.putExtra("WEIBO_ID", id);
				startActivity(intent);
				break;
			case R.id.comment:
				// 评论
				Intent intent2 = new Intent(BlogDetailMsgActivity.this,
						BlogCommentListActivity.class);
				// commentsCount holds "0" or the value last read in getStatusCount.
				intent2.putExtra("commentCount", Integer.parseInt(commentsCount));
				intent2.putExtra("id", id);
				startActivity(intent2);
				break;
			case R.id.detial_refresh_layout:
				// 读取最新数据
				refresh();
				break;
			case R.id.detial_comments_layout:
				// 评论
				Intent toCommentIntent = new Intent(BlogDetailMsgActivity.this,
						BlogCommentActivity.class);
				toCommentIntent.putExtra("WEIBO_ID", id);
				startActivity(toCommentIntent);
				break;

			case R.id.share_weibo_layout:
				// 分享
				shareContent(weibo);
				break;
				
			default:
				break;
			}

		}

	}

	/**
	 * 点击事件监听器.
	 */
	private View.OnClickListener mOnClickListener = new ViewOnClickListener();
	
	/**
	 * 事件监听器，复制微博
	 */
	private View.OnLongClickListener copyWeiboContentClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// The first call only checks for text; the copy happens when a menu item is picked,
			// reading weibo as it is at that moment.
			if (copyWeiboContent(weibo, false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BlogDetailMsgActivity.this);
				builder.setItems(mMsgOptId,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {

								if (copyWeiboContent(weibo, true)) {
									showToast(R.string.text_has_setted_to_clipboard);
								}

							}
						});

				builder.create();
				builder.show();
			}
			// Returning false leaves the long click unconsumed, so the view's own long-click
			// handling can still run.
			return false;
		}
	};

	/**
	 * This callback and the next two are empty; only the keyed callback that carries a bitmap
	 * updates views here.
	 */
	@Override
	public void notifyWeiBoHeadImage(final String key) {
	}

	@Override
	public void notifyWeiBoTraimitIage(String key) {
	}

	@Override
	public void notifyWeiBoThumImage(String key) {
	}

	@Override
	public void notifyWeiBoHeadImage(final String key, final Bitmap bitmap) {
		if (bitmap != null) {
			// The callback's thread is not fixed here, so the view change is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The key is matched against the tags set in setDataAdapter: a user id, an id
					// plus "tBmidd" or an id plus "trans"; no match means nothing is shown for it.
					ImageView view = (ImageView) detailLayout
							.findViewWithTag(key);
					// Checked again because the bitmap may be recycled between posting and
					// running.
					if (view != null && bitmap != null
							&& !bitmap.isRecycled()) {
						view.setImageBitmap(bitmap);
						view.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		// Removing the listener before super.onDestroy stops image callbacks from reaching this
		// activity once it is gone.
		WeiBoImageMgr.removeWeiBoImageListener(this);
		super.onDestroy();
	}
}
