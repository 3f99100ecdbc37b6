/*
 * Loads and caches user face images, using FaceThumbnailDbAdapter rows that map a face id to an
 * expanded URL and, once downloaded, the image bytes. Static helpers sync URLs into that table and
 * paint faces into ImageViews or a chat-bar bitmap, preferring bundled system faces, then stored
 * bytes, then a default resource. getFace stores the request in instance fields and calls send;
 * onPreConnect, getUrl and callback then read those fields, so each instance serves one request at
 * a time. onPreConnect answers from stored bytes when the stored URL matches, and callback writes
 * fresh bytes back when asked to.
 */
package com.evberia.woyou.logic.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.group.GroupUtils;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceManager extends HttpManager {

	private static final String TAG = "FaceManager";
	
	private FaceThumbnailDbAdapter mFaceDbAdapter;
	
	private String mFaceId;
	
	private String mFaceUrl;
	
	private FaceType mFaceType;
	
	private String mUserSysId;
	
	/**
	 * Relative face paths start with this prefix; getSipFaceURL expands them against the
	 * configured server URL.
	 */
	public static final String SIP_FACEURL_HEADER = "/v1/photos/profiles/";
    
	public static final String SIP_BMSUITE_USERID = "&BMSuiteUserID=";
	
	/**
	 * When false, callback passes the response on without touching the face table.
	 */
	private boolean mNeedSaveDB;
	
	/**
	 * Corner value passed to ImageUtil.drawRoundCorner whenever a face is drawn at a positive
	 * width and height.
	 */
	protected static final int HEAD_ROTE = 8;
	
	public enum FaceType {
		THUMBNAIL, ORIGINAL, GROUP;
	}
	
	public FaceManager(Context context) {
		mFaceDbAdapter = FaceThumbnailDbAdapter.getInstance(context);
	}
	
	/**
	 * Records one friend's expanded face URL: an unknown id gets a new row without bytes, a
	 * changed URL posts a photo refresh message and then replaces the row, and an unchanged URL
	 * causes no write.
	 */
	public static void updateFace(Context context, String friendid, String faceUrl) {
		if ((StringUtil.isNullOrEmpty(friendid)) || (StringUtil.isNullOrEmpty(faceUrl)))
			return;
		
		String sipFaceURL = FaceManager.getSipFaceURL(faceUrl, friendid);
		FaceThumbnailDbAdapter adapter = FaceThumbnailDbAdapter.getInstance(context);
		FaceThumbnailModel model = adapter.queryByFaceId(friendid);
		if (model == null) {
			FaceThumbnailModel m = new FaceThumbnailModel(friendid, sipFaceURL);	
			adapter.insertFaceThumbnail(m);
		} else {
			if (!sipFaceURL.equals(model.getFaceUrl())){
				WoYouApp.notifyMessage(Constants.MessageType.DEF_FRESH_MYFRIENDS_PHOTO_UI, friendid, true);
				FaceThumbnailModel m = new FaceThumbnailModel(friendid, sipFaceURL);	
				adapter.updateByFaceId(friendid, m);
			}
		}
	}
	
	/**
	 * Batch form of updateFace that compares each item with its stored row, collects missing ids
	 * for one insert and changed URLs for one update, and posts a refresh message per change;
	 * existing rows are skipped when the expanded URL is empty, while new ids are added even then.
	 */
	public void init(List<FaceThumbnailModel> modelLst) {
		if ((modelLst == null) || (modelLst.size() <= 0))
			return;
		
		List<FaceThumbnailModel> addlst = new ArrayList<FaceThumbnailModel>();
		List<FaceThumbnailModel> updateLst = new ArrayList<FaceThumbnailModel>();
		for (FaceThumbnailModel item : modelLst) {
			String tempUrl = FaceManager.getSipFaceURL(item.getFaceUrl(), item.getFaceId());
			FaceThumbnailModel model = mFaceDbAdapter.queryByFaceId(item.getFaceId());
			if (model == null) {
				addlst.add(new FaceThumbnailModel(item.getFaceId(), tempUrl));
			} else {
				if (!StringUtil.isNullOrEmpty(tempUrl)){
					if (!tempUrl.equals(model.getFaceUrl())) {
						WoYouApp.notifyMessage(Constants.MessageType.DEF_FRESH_MYFRIENDS_PHOTO_UI, model.getFaceId(), true);
						updateLst.add(new FaceThumbnailModel(model.getFaceId(), tempUrl));	
					}
				}
			}
		}
		
		mFaceDbAdapter.insert(addlst);
		
		mFaceDbAdapter.update(updateLst);
	}
	
	/**
	 * 通过系统默认索引，用户头像URL,用户头像数据来为聊天、联系人界面设置头像
	 * @param faceImageView 头像视图
	 * @param faceUrl  头像URL
	 * @param faceByteData 头像数据数组
	 * @param defaultFaceId 默认头像索引
	 */
	public static void showFace(ImageView faceImageView, String faceUrl, byte[] faceByteData, int defaultFaceId, int width, int height) {
		// System faces come from bundled resources looked up by URL; -1 means no match, so
		// defaultFaceId is shown instead.
		if (SystemFacesUtil.isSystemFaceUrl(faceUrl)) {
			int id = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(faceUrl);
			if (id != -1) {
				faceImageView.setImageResource(id);
			} else {
				faceImageView.setImageResource(defaultFaceId);
			}
		} else {
			SoftReference<Bitmap> bitmapRef = null;
			try {
				if (faceByteData != null) {
					bitmapRef = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(faceByteData, 0, faceByteData.length));
				}
				if (bitmapRef != null && bitmapRef.get() != null) {
					// With a positive size the bitmap is drawn rounded into the view and the
					// decoded source is then recycled; otherwise the decoded bitmap is set as it
					// is.
					if ((width > 0) && (height > 0)) {
						ImageUtil.drawRoundCorner(bitmapRef.get(), width, height, HEAD_ROTE, faceImageView);
						ImageUtil.recycleIfNeeded(bitmapRef.get());
					} else {
						faceImageView.setImageBitmap(bitmapRef.get());
					}
				} else {
					faceImageView.setImageResource(defaultFaceId);
				}
			} catch (OutOfMemoryError e) {
				Log.error(TAG, "showFace failed: " + e.toString());
			}
		}
	}
	
	/**
	 * Same display rules as showFace, but the return value tells the caller whether to start a
	 * download. It is true only when no usable bytes were decoded and faceUrl is non-null, so a
	 * null byte array with a remote URL shows defaultFaceId and returns true. System faces,
	 * decoded bytes and memory errors all return false.
	 */
	public static boolean showResultFace(ImageView faceImageView, String faceUrl, byte[] faceByteData, int defaultFaceId, int width, int height) {
		boolean startLoadFace = false;
		
		if (SystemFacesUtil.isSystemFaceUrl(faceUrl)) {
			int id = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(faceUrl);
			if (id != -1) {
				faceImageView.setImageResource(id);
			} else {
				faceImageView.setImageResource(defaultFaceId);
			}
			startLoadFace = false;
		} else {
			SoftReference<Bitmap> bitmapRef = null;
			try {
				if (faceByteData != null) {
					bitmapRef = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(faceByteData, 0, faceByteData.length));
				}
				if (bitmapRef != null && bitmapRef.get() != null) {
					startLoadFace = false;
					if ((width > 0) && (height > 0)) {
						ImageUtil.drawRoundCorner(bitmapRef.get(), width, height, HEAD_ROTE, faceImageView);
						ImageUtil.recycleIfNeeded(bitmapRef.get());
					} else {
						faceImageView.setImageBitmap(bitmapRef.get());
					}
				} else {
					faceImageView.setImageResource(defaultFaceId);
					if (faceUrl == null) {
						startLoadFace = false;
					} else {
						startLoadFace = true;
					}
				}
			} catch (OutOfMemoryError e) {
				Log.error(TAG, "showFace failed: " + e.toString());
			}
		}
		return startLoadFace;
	}
	
	/**
	 * 设置会话标题上的头像
	 * @param context
	 * @param groupId 群ID
	 * @param width 标题栏头像宽
	 * @param height 标题栏头像高
	 * @return 会话标题栏上的头像
	 */
	public static Bitmap showCharBarFace(Context context, String groupId, int width, int height) {
		Bitmap bitmap = null;
		// Members are sorted first, and the first four after sorting supply the tiles; a null
		// member list yields a null bitmap.
		List<GroupMemberModel> gmmList = GroupMemberDbAdapter.getInstance(context).queryByGroupId(Config.getInstance().getUserid(), groupId);
		GroupUtils.sortMember(gmmList);
		if (gmmList != null) {
			List<Drawable> drawableList = new ArrayList<Drawable>();
			final int size = gmmList.size();
			Drawable drawable = null;
			Drawable defaultDrawable = context.getResources().getDrawable(
					R.drawable.default_contact_icon);
			// At most four tiles are built, so a seven-member group still gives four drawables.
			for (int i = 0; i < ((size > 4) ? 4 : size); i++) {
				String faceUrl = gmmList.get(i).getMemberFaceUrl();
				byte[] faceBytes = gmmList.get(i).getMemberFaceBytes();
				if (SystemFacesUtil.isSystemFaceUrl(faceUrl)) {
					int id = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(faceUrl);
					if (id == -1) {
						drawable = defaultDrawable;
					} else {
						drawable = context.getResources().getDrawable(
								id);
					}
				} else {
					SoftReference<Bitmap> bitmapRef = null;
					if (faceBytes != null) {
						bitmapRef = new SoftReference<Bitmap>(
								BitmapFactory.decodeByteArray(
										faceBytes, 0, faceBytes.length));
					}
					if (bitmapRef == null || bitmapRef.get() == null) {
						drawable = defaultDrawable;
					}else {
						// Each tile is rounded to (width - 6) / 2 by (height - 6) / 2 with corner
						// 4; for example, a width of 86 gives 40-pixel tiles.
						SoftReference<Bitmap> b = new SoftReference<Bitmap>(ImageUtil.drawRoundCornerForBitmap(bitmapRef.get(), (width - 6) / 2, (height - 6) / 2, 4));
						if (b != null && b.get() != null) {
							drawable = new BitmapDrawable(b.get());
						}
					}
					// The decoded source is released once the rounded tile exists, or when
					// decoding produced nothing.
					BitmapUtils.recycleRefIfNeeded(bitmapRef);
				}
				drawableList.add(drawable);
			}

			bitmap = ImageUtil.createChatBarBitmap(drawableList, width, height, context);
		}
		return bitmap;
	}
	
	/**
	 * Shortcut for an ORIGINAL-size fetch that passes no user system id.
	 */
	public void getFace(HttpDataListener httpListener, String faceId, 
			String faceUrl, boolean needSaveDB) {
		getFace(httpListener, null, faceId, faceUrl, FaceType.ORIGINAL, needSaveDB);
	}
	
	public void getFace(HttpDataListener httpListener,  String userSysId, String faceId, 
			String faceUrl, FaceType faceType, boolean needSaveDB) {
		mFaceId = faceId;
		// The URL is expanded here and expanded again in onPreConnect, which leaves it unchanged
		// because an expanded URL no longer starts with SIP_FACEURL_HEADER.
		mFaceUrl = getSipFaceURL(faceUrl, faceId);
		mUserSysId = userSysId;
		mFaceType = faceType;
		mNeedSaveDB = needSaveDB;
		send(httpListener, null, 0, null, true);
	}
	
	@Override
	protected Response onPreConnect() {
		FaceThumbnailModel faceModel = mFaceDbAdapter.queryByFaceId(mFaceId);
		String tempUrl = FaceManager.getSipFaceURL(mFaceUrl, mFaceId);
		Response response = null;
		if (StringUtil.isNullOrEmpty(tempUrl)){
			return null;
		} else {
			if ((faceModel != null) && (tempUrl.equals(faceModel.getFaceUrl()))) {
				if (faceModel != null && faceModel.getFaceBytes() != null) {
					response = new Response();
					response.setResponseCode(Response.ResponseCode.Succeed);
					response.setByteData(faceModel.getFaceBytes());
				}else {
					response = super.onPreConnect();
				}	
			} 
		}
		
		
		return response;
	}
	
	@Override
	protected void callback(Response response) {
		// Bytes are stored only on success, when saving was requested, and when the body is
		// non-empty.
		if (response.getResponseCode() == Response.ResponseCode.Succeed && mNeedSaveDB) {
    		if (response.getByteData() != null && response.getByteData().length > 0) {
    			FaceThumbnailModel model = mFaceDbAdapter.queryByFaceId(mFaceId);
    			if (model != null) {
    				// The row is rewritten only when its id, URL or bytes differ, so a repeated
    				// download of the same image causes no write.
    				if (!mFaceId.equals(model.getFaceId()) 
    						|| !mFaceUrl.equals(model.getFaceUrl())
    						|| !Arrays.equals(response.getByteData(), model.getFaceBytes())) {
    					mFaceDbAdapter.updateByFaceId(mFaceId, new FaceThumbnailModel(mFaceId, mFaceUrl, response.getByteData()));
    				}
    			} else {
    				mFaceDbAdapter.insertFaceThumbnail(new FaceThumbnailModel(mFaceId, mFaceUrl, response.getByteData()));
    			}
    		}
    	}

		// The database work finishes before the response is handed on to super.callback.
		super.callback(response);
	}
	
	@Override
	protected boolean needConnectIfDBExist() {
		return false;
	}

	@Override
	public boolean isNeedByte() {
		// Face responses are image data, so the body is read as bytes, which onPreConnect and
		// callback use through getByteData.
		return true;
	}

	@Override
	public Request.RequestMethod getRequestMethod() {
		return Request.RequestMethod.GET;
	}

	@Override
	public String getUrl() {
		String url = mFaceUrl;
		if (url != null){
			if (url.contains("http://")){
				switch(mFaceType) {
				case THUMBNAIL:
					url += "&type=0";
					break;
				case ORIGINAL:
					url += "&type=2";
					break;
				case GROUP:
					url += "&type=2";
					break;
				}
			} else if (!SystemFacesUtil.isSystemFaceUrl(url)){
				url = getBasicUrl() + url + SIP_BMSUITE_USERID + mUserSysId;
			} 
		}
		return url;
	}

	@Override
	public String getBody() {
		return null;
	}
	
	@Override
	public Object handleData(String jsonStr) {
		return null;
	}
	
	public static String getSipFaceURL(String tempUrl, String friendUserId) {
		if (StringUtil.isNullOrEmpty(tempUrl))
			return tempUrl;
		if (tempUrl.startsWith(SIP_FACEURL_HEADER)){
			StringBuilder sb = new StringBuilder();
			String cabUrl = Config.getInstance().getCabSrvUrl();
			sb.append(cabUrl).deleteCharAt(sb.length() - 1).append(tempUrl).append(SIP_BMSUITE_USERID).append(Config.getInstance().getUserid());
			tempUrl = sb.toString();
		}
		
		return tempUrl;
	}
}
