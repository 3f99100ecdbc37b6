/*
 * Sends a blog post, with or without a picture, through BlogManager and turns the server's reply
 * into a BlogSendStatus. That status goes to the BlogSendListener registered under the post's
 * module tag. Text-only posts go through BlogManager.send and come back to onResult; picture posts
 * are uploaded on a background thread and come back to onSendBlogWithImageResult. Long text can
 * instead go through sendSectionWeibo, where BlogSendSectionManager splits it into tagged
 * sections, sends them one by one with one retry each, and passes a single summary reply back to
 * onResult. The listener map is static and shared, while mDataListener sees each reply that
 * reaches this manager before its status is mapped.
 */
package com.evberia.woyou.ui.blog.util;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlogSendMsgManager extends BlogManager implements
		BlogHttpDataListener {

	private static final String TAG = "BlogSendMsgManager";

	private static BlogSendMsgManager mInstance = null;

	/**
	 * One listener per module tag, shared by all instances and guarded by synchronizing on the map
	 * itself, since picture uploads notify from a background thread.
	 */
	private static Map<String, BlogSendListener> listenerMap = new HashMap<String, BlogSendListener>();
	
	/* 最大微博长度 */
	public static final int WEIBO_LENGTH = 280;
	
	/* 微博同步广播发送微博消息 tag */
	public static final String SYNC_BROADCAST_NEW_BLOG = "sync_new_blog";

	/**
	 * Module tag for an ordinary new post; sendWeibo maps it to request key 104, and onResult maps
	 * key 104 back to it.
	 */
	public static final String SEND_NEW_BLOG = "new_blog";
	
	/**
	 * Replaced by each sendSectionWeibo or six-argument sendWeibo call, and handed each reply
	 * before any status mapping.
	 */
	private BlogHttpDataListener mDataListener;
	
	/**
	 * When 2, the next reply is forwarded to mDataListener but produces no status, and the flag
	 * drops back to 0.
	 */
	public int mbiaoji;
	@Override
	public void onResult(int key, Response result) {
		if(mDataListener != null){
			mDataListener.onResult(key, result);
		}
		if(mbiaoji == 2){
			mbiaoji = 0;
		}else{
			// The module tag is rebuilt from the key so the status reaches the listener that
			// belongs to the request's module.
			String strModule = "";
			if (104 == key) {
				strModule = SEND_NEW_BLOG;
			} else if (113 == key) {
				strModule = SYNC_BROADCAST_NEW_BLOG;
			}

			switch (key) {
			case 104:
			case 113: {
				if (result != null) {
					// A null object counts as "-1", which ends in FAILD.
					String resultCode = "-1";
					if (result.getObj() != null) {
						resultCode = (String) result.getObj();
					}
					if ("0".equals(resultCode)) {
						notifySendWeiboSuccess(BlogSendStatus.SUCCESS, strModule);
					} else if ("sameBlog".equals(resultCode)) {
						notifySendWeiboSuccess(BlogSendStatus.WEIBO_SAME,
								strModule);
					}else if("1113".equals(resultCode)){
						notifySendWeiboSuccess(BlogSendStatus.WEIBO_ERROR_TEXT_LENGTH,
								strModule);
					} else if (BlogSendStatus.WEIBO_SUCCESS_ONE_IN_TWO
							.toString().equals(resultCode)) {
						notifySendWeiboSuccess(
								BlogSendStatus.WEIBO_SUCCESS_ONE_IN_TWO,
								strModule);
					} else if (BlogSendStatus.WEIBO_SUCCESS_ONE_IN_THREE
							.toString().equals(resultCode)) {
						notifySendWeiboSuccess(
								BlogSendStatus.WEIBO_SUCCESS_ONE_IN_THREE,
								strModule);
					} else if (BlogSendStatus.WEIBO_SUCCESS_TWO_IN_THREE
							.toString().equals(resultCode)) {
						notifySendWeiboSuccess(
								BlogSendStatus.WEIBO_SUCCESS_TWO_IN_THREE,
								strModule);
					} else {
						notifySendWeiboSuccess(BlogSendStatus.FAILD, strModule);
					}
				} else {
					notifySendWeiboSuccess(BlogSendStatus.FAILD, strModule);
				}
			}
			default:
				break;
			}
		}
	}

	/**
	 * Each call uses a fresh BlogSendSectionManager, so no section state carries over between
	 * sends; it receives the per-section replies and hands one summary to onResult.
	 */
	public void sendSectionWeibo(BlogHttpDataListener listener,
			boolean isHaveImg, String content, String strMediaPath,
			String strModule) {
		mDataListener = listener;
		new BlogSendSectionManager().Send(this, isHaveImg, content,
				strMediaPath, strModule);
	}
	
	/**
	 * Stores listener in mDataListener and sends with a null listener, so the reply comes to this
	 * manager, which passes it on before mapping the status.
	 */
	public void sendWeibo(final BlogHttpDataListener listener,
			final boolean isHaveImg, final String content,
			final String strMediaPath, final String strModule,int biaoji) {
		mDataListener = listener;
		sendWeibo(null, isHaveImg, content, strMediaPath, strModule);
	}
	public void sendWeibo(final BlogHttpDataListener listener,
			final boolean isHaveImg, final String content,
			final String strMediaPath, final String strModule) {
		// When StringUtil.getStringLeng reports more than 140, the text is cut with
		// StringUtil.getString(content, 280); shorter text is sent unchanged.
		final String strSendContent = StringUtil.getStringLeng(content) > 140
				? StringUtil.getString(content, 280) : content;

		// Request key 104 for SEND_NEW_BLOG, 113 for SYNC_BROADCAST_NEW_BLOG, otherwise -1; the
		// reply handlers only act on 104 and 113.
		int key = -1;
		if (SEND_NEW_BLOG.equals(strModule)) {
			key = 104;
		} else if (SYNC_BROADCAST_NEW_BLOG.equals(strModule)) {
			key = 113;
		}
		final int blogKey = key;
		if (!isHaveImg) {
			// The status text is encoded with StringUtil.encodeString, and the reply, location and
			// annotation fields are sent empty.
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("status", StringUtil.encodeString(strSendContent));
			param.put("in_reply_to_status_id", "");
			param.put("lat", "");
			param.put("longitude", "");
			param.put("annotations", "");
			BlogManager blogManager = new BlogManager();
			// A given listener gets the raw reply directly; with none, the reply comes back to
			// onResult here.
			if (listener != null) {
				blogManager.send(listener, null, key, param);
			} else {
				blogManager.send(this, null, key, param);
			}
		} else {
			// blogReleasePicServlet returns its ResponseResult synchronously, so the upload runs
			// on its own thread and every outcome, failures included, is reported from that
			// thread.
			Thread releaseWeibo = new Thread() {
				public void run() {
					File targetFile = null;
					try {

						// A null or empty path leaves targetFile null and reports FAILD without
						// any request.
						if (!StringUtil.isNullOrEmpty(strMediaPath)) {
							targetFile = new File(strMediaPath);
						}
						if (null == targetFile) {
							Log.info(TAG, "send weibo targFile is null");
							notifySendWeiboSuccess(BlogSendStatus.FAILD, strModule);
							return;
						}
						// pictures of 5 MB or more are rejected
						if (targetFile.length() >= 5242880L) {
							notifySendWeiboSuccess(BlogSendStatus.WEIBO_PICTURE_SIZE,
									strModule);
							return;
						}

						// Blank text is replaced by the blog_send_share string, so the picture
						// post carries that text instead of an empty one.
						String strContent = strSendContent;
						if(StringUtil.isNullOrEmpty(strContent)){
							strContent = "";
						}else{
							strContent = strContent.trim();
						}
						if (StringUtil.isNullOrEmpty(strContent)) {
							strContent = WoYouApp.getContext().getString(R.string.blog_send_share);
						}
						BlogManager blogManager = new BlogManager();
						ResponseResult response = blogManager
								.blogReleasePicServlet(StringUtil
										.encodeString(strContent), targetFile,
										strModule);
						if (response == null) {
							notifySendWeiboSuccess(BlogSendStatus.FAILD, strModule);
						} else {
							// With no listener the reply goes through this manager's own mapping;
							// otherwise the listener decides whether any status follows.
							if (listener == null) {
								onSendBlogWithImageResult(blogKey, response);
							} else {
								listener.onSendBlogWithImageResult(blogKey,
										response);
							}
						}

					} catch (IOException e) {
						// An IOException during the upload reports FAILD for the module.
						notifySendWeiboSuccess(BlogSendStatus.FAILD, strModule);
						e.printStackTrace();
					}

				}
			};

			releaseWeibo.start();
		}
	}

	@Override
	public void onSendBlogWithImageResult(int key, ResponseResult blog) {
		if (mDataListener != null) {
			mDataListener.onSendBlogWithImageResult(key, blog);
		}
		if (mbiaoji == 2) {
			mbiaoji = 0;
		} else {
			String resultCode = blog.getRetn();
			String err = blog.getDesc();
			// Success is either retn "0" or desc "OK" in any case; a null desc with a non-zero
			// retn counts as a failure.
			if (!"0".equals(resultCode) && !(err != null && "OK".equals(err.toUpperCase()))) {
				// Upload error codes map to statuses: 1108 picture size, 1112 empty content, 1145
				// image type, 1109 picture code, 1113 text length, and any other code FAILD.
				if ("1108".equals(resultCode)) {
					notifySendWeiboSuccess(BlogSendStatus.WEIBO_PICTURE_SIZE,
							blog.getKey());
				} else if ("1112".equals(resultCode)) {
					notifySendWeiboSuccess(BlogSendStatus.WEIBO_ERROR_CONTENT_NULL,
							blog.getKey());
				} else if ("1145".equals(resultCode)) {
					notifySendWeiboSuccess(BlogSendStatus.WEIBO_ERROR_IMAGETYPE,
							blog.getKey());
				} else if ("1109".equals(resultCode)) {
					notifySendWeiboSuccess(BlogSendStatus.WEIBO_ERROR_PICTURE_CODE,
							blog.getKey());
				} else if ("1113".equals(resultCode)) {
					notifySendWeiboSuccess(BlogSendStatus.WEIBO_ERROR_TEXT_LENGTH,
							blog.getKey());
				} else {
					notifySendWeiboSuccess(BlogSendStatus.FAILD, blog.getKey());
				}
			} else {
				notifySendWeiboSuccess(BlogSendStatus.SUCCESS, blog.getKey());
			}
		}
	}

	public interface BlogSendListener {
		public void notifyWeiboSend(BlogSendStatus status);
	}

	/**
	 * Delivers any status, success or failure, to the listener registered under the tag, on the
	 * calling thread; nothing happens when none is registered.
	 */
	public void notifySendWeiboSuccess(BlogSendStatus status,
			String strModuleTag) {

		synchronized (listenerMap) {
			BlogSendListener listener = listenerMap.get(strModuleTag);
			if (listener != null) {
				listener.notifyWeiboSend(status);
			}
		}
	}

	public enum BlogSendStatus {
		SUCCESS, FAILD, WEIBO_SAME, WEIBO_PICTURE_SIZE, WEIBO_ERROR_PICTURE_CODE, WEIBO_ERROR_CONTENT_NULL, WEIBO_ERROR_IMAGETYPE, WEIBO_ERROR_TEXT_LENGTH, WEIBO_SUCCESS_ONE_IN_TWO, WEIBO_SUCCESS_ONE_IN_THREE, WEIBO_SUCCESS_TWO_IN_THREE
	}

	/**
	 * Keeps the first listener for a tag; a later one for the same tag is ignored until that tag
	 * is removed.
	 */
	public static void addWeiboSendListener(BlogSendListener listener,
			String strModuleTag) {
		synchronized (listenerMap) {
			if (listenerMap.get(strModuleTag) == null) {
				listenerMap.put(strModuleTag, listener);
			}
		}

	}

	/**
	 * Removes by tag alone, whatever listener is passed.
	 */
	public static void removeWeiboSendListener(BlogSendListener listener,
			String strModuleTag) {
		synchronized (listenerMap) {
			if (listenerMap.get(strModuleTag) != null) {
				listenerMap.remove(strModuleTag);
			}
		}

	}

	/**
	 * Lazily creates the shared manager and restores listenerMap if it is null.
	 */
	public static BlogSendMsgManager getInstance() {
		if (listenerMap == null) {
			listenerMap = new HashMap<String, BlogSendListener>();
		}
		if (mInstance == null) {
			synchronized (BlogSendMsgManager.class) {
				mInstance = new BlogSendMsgManager();
			}
		}
		return mInstance;
	}

	/**
	 * Splits one long text into sections tagged "(n/m)" and sends them in turn through
	 * sendMsgManager.sendWeibo with itself as listener. A failed section is retried once, and
	 * after the last section a summary code goes to the owning manager. A picture, if any, travels
	 * only with section 1.
	 */
	public static class BlogSendSectionManager implements BlogHttpDataListener {

		public static final String TAG = "BlogSendSectionManager";

		private static BlogSendSectionManager instance = null;

		private int section = 1;

		/**
		 * 1-based index of the section being sent; a value above section means all are done.
		 */
		private int currentSection = 1;

		/**
		 * Counts successful replies across all sections and retries, for the summary code.
		 */
		private int successCount = 0;

		private boolean isRunning = false;

		/**
		 * Text still to send; scrollToNext drops each sent section from its front.
		 */
		private String content;

		private boolean isHaveImg;

		BlogSendMsgManager sendMsgManager;

		String strMediaPath;

		String strModule;

		/**
		 * True until the first reply arrives, so the first send of section 1 does not count as a
		 * retry.
		 */
		private boolean isFirstSection = true;

		/**
		 * A failed section is sent once more, then the sequence moves on.
		 */
		public static final int maxTryCount = 1;

		private int currentSectionTryCount = 0;

		/**
		 * Call once per instance before any reply arrives; it sets up the sections and sends
		 * section 1.
		 */
		public void Send(BlogSendMsgManager sendMsgManager, boolean isHaveImg,
				String content, String strMediaPath, String strModule) {
			isRunning = true;
			makeSectionSend(sendMsgManager, isHaveImg, content, strMediaPath,
					strModule);
			sendCurrentSection(true);
		}

		public boolean isRunning() {
			return isRunning;
		}

		public static BlogSendSectionManager getInstance() {
			if (instance == null) {
				instance = new BlogSendSectionManager();
			}
			return instance;
		}

		public void makeSectionSend(BlogSendMsgManager sendMsgManager,
				boolean isHaveImg, String content, String strMediaPath,
				String strModule) {

			this.content = content;
			this.isHaveImg = isHaveImg;
			this.sendMsgManager = sendMsgManager;
			this.strMediaPath = strMediaPath;
			this.strModule = strModule;
			int contentLen = StringUtil.getStringLeng(content);
			// Sections are counted twice: first from the raw length, then with 5 characters of tag
			// room per section when there is more than one. For example, length 560 gives 2, then
			// (560 + 2*5)/280 = 2.04, so 3; length 280 gives 1 with no tag room, so 1.
			section = Double.valueOf(Math.ceil(contentLen / (float) WEIBO_LENGTH))
					.intValue();

			// recount with room for the "(n/m)" tag of each section
			section = Double.valueOf(
					Math.ceil((contentLen + section * getTagLength())
							/ (float) WEIBO_LENGTH)).intValue();

			currentSection = 1;

		}

		/**
		 * Drops the just-sent body from the front of content, except on the last section or when
		 * the body was all of content, then advances. Returns false once currentSection has passed
		 * section; clearing currentContent makes getSectionContent rebuild the next tag and body.
		 */
		private boolean scrollToNext() {
			if (section < currentSection) {
				Log.error(TAG, "已经发送微博完成，无下一条信息。");
				return false;
			} else {

				if (!content.equals(getSectionContent().getContent())
						&& section != currentSection) {
					content = content.substring(getSectionContent()
							.getContent().length());
				}
				currentSection++;
				// clear
				currentContent = null;
				currentSectionTryCount = 0;
				return true;
			}
		}

		/**
		 * execute true sends, or resends, the current section; false, or a spent retry, moves to
		 * the next one first. Example: section 2 fails, its try count goes 0 to 1 and it is sent
		 * again; if that fails too, the count equals maxTryCount and section 3 is sent.
		 */
		private void sendCurrentSection(boolean execute) {
			if (!execute || currentSectionTryCount >= maxTryCount) {
				Log.info(
								TAG,
								"发送下一条微博。。。。。。。。。。");
				if (!scrollToNext()) {
					return;
				}
			} else {
				if (!isFirstSection) {
					currentSectionTryCount++;
					Log.info(TAG, "重发微博 currectTryCount:"
							+ currentSectionTryCount + ",currentSection:"
							+ currentSection);
				}
			}
			if (section < currentSection) {
				Log.info(TAG, "已经发送微博完成，无下一条信息。");
				return;
			}

			if (isHaveImg()) {
				sendMsgManager.sendWeibo(this, isHaveImg(),
						getSectionContent().toString(), strMediaPath, strModule);
			} else {
				// Text sections are sent on a new thread, and each one after section 1 waits 500
				// ms first.
				Thread sendThread = new Thread() {
					public void run() {
						if (currentSection != 1) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Log.error(TAG, "sectionContent is sended:"
								+ getSectionContent());
						sendMsgManager.sendWeibo(BlogSendSectionManager.this,
								isHaveImg(), getSectionContent().toString(),
								strMediaPath, strModule);
					}
				
				};
				sendThread.start();
			}

		}

		/**
		 * Room kept per section for the tag: 5, the length of a tag like "(1/3)", when split, and
		 * 0 for a single section.
		 */
		private int getTagLength() {

			int retVal = 5;
			if (section == 1) {
				retVal = 0;
			}

			return retVal;

		}

		private SectionContentItem currentContent = null;

		/**
		 * Builds and caches the current section. The tag is put before the remaining content, the
		 * result is limited by StringUtil.getString to WEIBO_LENGTH, and everything up to the
		 * first ")" is removed, so the item holds only the body and toString adds the tag back. If
		 * only the tag fits, the body is empty; a single section uses the whole content untagged.
		 */
		final SectionContentItem getSectionContent() {
			if (currentContent != null) {
				return currentContent;
			} else {
				currentContent = new SectionContentItem(getSectionTag(), content);
			}

			if (section <= 1) {
				return currentContent;
			}

			String strContent = StringUtil.getString(getSectionTag() + content,
					WEIBO_LENGTH);

			if (strContent.equals(getSectionTag())) {
				strContent = "";
			} else {
				Pattern p = Pattern.compile("\\)");
				Matcher m = p.matcher(strContent);
				if (m.find()) {
					strContent = strContent.substring(m.end());
				}
			}
			currentContent.setContent(strContent);
			return currentContent;
		}

		/**
		 * Later sections are text only.
		 */
		final boolean isHaveImg() {
			if (currentSection != 1) {
				return false;
			}
			return isHaveImg;
		}

		/**
		 * Empty for a single section, else for example "(2/3)".
		 */
		public String getSectionTag() {
			if (section <= 1) {
				return "";
			} else {
				return "(" + currentSection + "/" + section + ")";
			}
		}

		/**
		 * Holds the tag and body of one section; toString joins them as they are sent.
		 */
		public class SectionContentItem {
			private String content;

			private String tag;

			public SectionContentItem() {
				setContent("");
				setTag("");
			}

			public SectionContentItem(String tag, String content) {
				setContent(content);
				setTag(tag);
			}

			public String getContent() {
				return content;
			}

			public void setContent(String content) {
				this.content = content;
			}

			public String getTag() {
				return tag;
			}

			public void setTag(String tag) {
				this.tag = tag;
			}

			public String toString() {
				return new StringBuilder(getTag()).append(getContent())
						.toString();
			}
		}

		/**
		 * Returns to the idle state after the last section is reported, so the instance can be
		 * used again.
		 */
		private void resetParam() {
			currentSection = 1;
			section = 1;
			content = "";
			currentContent = null;
			currentSectionTryCount = 0;
			isRunning = false;
			isFirstSection = true;
			successCount = 0;
		}

		@Override
		public void onSendBlogWithImageResult(int key, ResponseResult blog) {
			boolean result = false;
			switch (key) {
			case 104:
			case 113: {
				isFirstSection = false;
				if (blog != null) {
					String resultCode = blog.getRetn();
					String err = blog.getDesc();
					if ("0".equals(resultCode) || (err != null && "OK".equals(err.toUpperCase()))) {
						result = true;
					}
					if (result) {
						successCount++;
					}
					if (currentSection == section) {
						if (result || currentSectionTryCount >= maxTryCount) {
							if (section == 1) {
								sendMsgManager.onSendBlogWithImageResult(key,
										blog);
							}
							resetParam();
						} else {
							analyseResult(result);
						}
					} else {
						analyseResult(result);
					}
				} 
			}
			default:
				break;
			}
		}

		@Override
		public void onResult(int key, Response result) {
			boolean flag = false;
			switch (key) {
			case 104:
			case 113: {
				isFirstSection = false;
				if (result != null) {
					String resultCode = "-1";
					if (result.getObj() != null) {
						resultCode = (String) result.getObj();
					}

					if ("0".equals(resultCode)) {
						flag = true;
					}
					if (flag) {
						successCount++;
					}

					if (currentSection == section) {
						if (flag || currentSectionTryCount >= maxTryCount) {

							// "-1" when no reply succeeded, the partial enum names for 1 of 2, 1
							// of 3 and 2 of 3, and "0" otherwise. Example: 3 sections where only
							// section 2 succeeds gives successCount 1, so
							// WEIBO_SUCCESS_ONE_IN_THREE.
							String resultObj = "0";
							if (successCount == 0) {
								resultObj = "-1";
							} else if (successCount == 1 && section == 2) {
								resultObj = BlogSendStatus.WEIBO_SUCCESS_ONE_IN_TWO
										.toString();
							} else if (successCount == 1 && section == 3) {
								resultObj = BlogSendStatus.WEIBO_SUCCESS_ONE_IN_THREE
										.toString();
							} else if (successCount == 2 && section == 3) {
								resultObj = BlogSendStatus.WEIBO_SUCCESS_TWO_IN_THREE
										.toString();
							}
							// The summary replaces the last section's code, so the owning
							// manager's onResult maps the whole run.
							result.setObj(resultObj);
							sendMsgManager.onResult(key, result);
							resetParam();
						} else {
							analyseResult(flag);
						}
					} else {
						analyseResult(flag);
					}

				} 
			}
			default:
				break;
			}
		}

		/**
		 * Success moves to the next section; failure sends the current one again, subject to the
		 * retry count.
		 */
		private void analyseResult(boolean result) {
			Log.info("",
					"-------image:" + isHaveImg());
			if (result) {
				Log.info(
						"",
						"-------微博发送成功 currentSection:"
								+ currentSection + ",result:" + result);
			} else {
				Log.info(
						"",
						"-------微博发送失败 currentSection:"
								+ currentSection + ",result:" + result);
			}
			sendCurrentSection(!result);
		}

	}
}
