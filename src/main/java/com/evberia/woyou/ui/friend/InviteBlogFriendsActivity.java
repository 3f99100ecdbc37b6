/*
 * Shows the mutual followers of the first bound microblog account as a paged list and lets the
 * user invite them or open their details. onCreate starts the controller, which sends action 114
 * through BlogManager; its onResult hands each page to refershListView. refershListView appends
 * the page to contactListForDisplay, split into users with an in-app id under a header string and
 * the rest under a second header. Scrolling to the end while idle asks for the next page, with
 * mSendHttp blocking overlapping requests. A ContentObserver on the contact table re-checks
 * friendship flags, and the invite dialog posts a multipart request on a worker thread and shows
 * its outcome on the UI thread.
 */
package com.evberia.woyou.ui.friend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.BlogFriendsModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.blog.DoubleFans;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 邀请微博好友页面
 */
public class InviteBlogFriendsActivity extends BasicActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {
    /**
     * Chunk size for copying the invite response body into memory in sendPersonalLetter.
     */
    private static final int BUFFER_SIZE = 8192;
    private final String TAG = "InviteBlogFriendsActivity";
    /** 列表中沃友分组标题的标识 */
    public final String HAS_WOYOU_FLAG = "沃";

    /**
     * Card bitmaps are set only by generateBlogCard and recycled in onDestroy.
     */
    private Bitmap icon = null;
    private Bitmap iconline = null;
    private Bitmap bg = null;
    private Bitmap bmp = null;
    private Bitmap bitmap = null;
    /**
     * JPEG card saved on external storage by generateBlogCard; deleted in onDestroy.
     */
    private File cardFile = null;
    /**
     * Set by sendPersonalLetter from strMediaPath, and deleted in onDestroy along with cardFile.
     */
    File targetFile = null;

    /** 微游好友或非微游好友列表 */
    private List<Object> contactListForDisplay;
    /**
     * Contact-table adapter that isMyFriend queries.
     */
    private ContactInfoDbAdapter cida;

    private ListView mblogFriendListView;
    private Button mbackButton;
    private TextView mtitleTextView;
    private BlogListAdapter mAdapter;
    /**
     * Holds the paging cursor, so it must live as long as the activity for later pages to continue
     * where the last one ended.
     */
    private DouableFansController mDouableFansController;
    /**
     * 区分请求所下滑的刷新
     */
    private boolean mSendHttp = false;
    /**
     * User id of the first bound account, sent as the "id" parameter of every page request.
     */
    private String ueWeiboId;
    /**
     * Path of the saved card image; sendPersonalLetter attaches a file part only when this is
     * non-empty, so it stays text-only unless generateBlogCard saved a card.
     */
    private String strMediaPath = "";
    /**
     * Position just past the last visible row, kept by onScroll and compared with the adapter
     * count in onScrollStateChanged.
     */
    private int mLastItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_blogfriend);
        // init must run before the first query, because refershListView writes to mAdapter and
        // contactListForDisplay, which init creates.
        init();

        mDouableFansController = new DouableFansController();
        // Expects at least one bound account in Config.BIND_BLOG; index 0 is the one used here and
        // in every request.
        ueWeiboId = Config.BIND_BLOG.get(0).getWeiboUserId();
        Log.debug(TAG, "setNickName==" + Config.BIND_BLOG.get(0).getMbaccount() + ueWeiboId);
        mDouableFansController.queryFromManager();

        // Registered after init so onChange always finds the list and adapter in place.
        registerObserver();
    }

    @Override
    protected void onDestroy() {
        // Each bitmap is null unless generateBlogCard ran, hence the checks before recycling.
        if (icon != null) {
            icon.recycle();
        }
        if (iconline != null) {
            iconline.recycle();
        }
        if (bg != null) {
            bg.recycle();
        }
        if (bmp != null) {
            bmp.recycle();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (null != cardFile) {
            cardFile.delete();
        }
        if (null != targetFile) {
            targetFile.delete();
        }

        // Pairs with registerObserver in onCreate so no further contact-table changes reach this
        // activity.
        unregisterObserver();
        contactListForDisplay = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void registerObserver() {
        Log.info(TAG, "注册数据库监听");
        // Passing true also reports changes to URIs below CONTACTINFO_URI.
        getContentResolver().registerContentObserver(URIField.CONTACTINFO_URI, true, mObserver);
    }

    private void unregisterObserver() {
        Log.info(TAG, "解开注册数据库监听");
        getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * 监听数据库的变化，当本张表改变时，重新补充标记沃友的status信息
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Runs on the Handler made when the activity was constructed. Only BlogFriendsModel rows
        // with a non-empty in-app id are re-checked against the contact table; header strings and
        // other users keep their state.
        @Override
        public void onChange(boolean selfChange) {
            // 通过数据库变化,调用创建的更新button状态,如果是Myfriends 添加为沃友成功,我们这边刷新list
            for (Object mObject : contactListForDisplay) {
                if (mObject instanceof BlogFriendsModel) {
                    if (!StringUtil.isNullOrEmpty(((BlogFriendsModel) mObject).getWoYouId())) {
                        if (isMyFriend(((BlogFriendsModel) mObject).getWoYouId())) {
                            ((BlogFriendsModel) mObject).setMyFriend(true);
                        } else {
                            ((BlogFriendsModel) mObject).setMyFriend(false);
                        }
                    }
                }
            }
            // Redraws rows so the add-status views follow the new isMyFriend values.
            mAdapter.notifyDataSetChanged();
        }
    };

    private void init() {
        mblogFriendListView = (ListView) findViewById(R.id.blog_invite_list);

        mbackButton = (Button) findViewById(R.id.left_button);

        mtitleTextView = (TextView) findViewById(R.id.title);
        mtitleTextView.setText(getResources().getString(R.string.blogfriends_title));

        // The same list instance is later handed to the adapter, so pages appended to it show
        // after notifyDataSetChanged.
        mAdapter = new BlogListAdapter();
        mblogFriendListView.setAdapter(mAdapter);
        mblogFriendListView.setOnScrollListener(this);
        mbackButton.setOnClickListener(this);
        cida = ContactInfoDbAdapter.getInstance(this);
        contactListForDisplay = new ArrayList<Object>();

        mblogFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of in-app users open the details screen; clicks on other users do
                // nothing.
                BlogFriendsModel contactBean = (BlogFriendsModel) mAdapter.getDisplayList().get(position);
                if (contactBean.isWoYou()) {
                    Intent intent = new Intent(InviteBlogFriendsActivity.this, ContactDetailsActivity.class);
                    String woyouId = contactBean.getWoYouId();
                    int mode = 0;
                    // 联系人详情页状态处理：1状态为“陌生人”、4状态为“黑名单”。
                    ContactInfoManager contactInfoManager = new ContactInfoManager();
                    if (contactInfoManager.checkIsBlack(woyouId)) {
                    	mode = 4;
                    } else {
                    	mode = 1;
                    }
                    
                    // Extras read by ContactDetailsActivity; the microblog name goes under the key
                    // "push_contact_phone" and the mode chosen above under "contact_mode".
                    intent.putExtra("current_activity", "InviteBlogFriendsActivity");
                    intent.putExtra("push_contact_phone", contactBean.getWeiBoName());
                    intent.putExtra("contact_mode", mode);
                    intent.putExtra("friend_woyou_id", woyouId);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onResult(int action, Response response) {
        super.onResult(action, response);
        if (response == null) {
            finish();
        }
    }

    /** 检查是否是朋友 */
    private boolean isMyFriend(String woYouId) {
        // True when the contact table holds a row for the signed-in user id and the given in-app
        // id.
        boolean exist = false;
        ContactInfoModel cim = cida.queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), woYouId);
        if (cim != null) {
            exist = true;
        }
        return exist;
    }

    /**
     * 将互粉用户分为沃友和非沃友两组后刷新列表
     */
    private void refershListView(DoubleFans mDoubleFans) {
        // Two buckets keep server order inside each group. Example: on an empty list, page users A
        // (in-app), B (not), C (in-app) give [marker, A, C, second header, B]. A second page with
        // D (not) and E (in-app) finds both headers present and appends E then D, giving [..., B,
        // E, D].
        ArrayList<BlogFriendsModel> woYouList = new ArrayList<BlogFriendsModel>();
        ArrayList<BlogFriendsModel> otherList = new ArrayList<BlogFriendsModel>();
        for (DoubleFans.Uniuser mUser : mDoubleFans.getUsers().getUniuser()) {
            BlogFriendsModel mblogFriendsModel = new BlogFriendsModel();
            mblogFriendsModel.setWeiBoId(mUser.getId());
            mblogFriendsModel.setWeiBoName(mUser.getScreenName());
            mblogFriendsModel.setDescription(mUser.getDescription());
            mblogFriendsModel.setPhotoId(mUser.getProfile_image_url());

            // A non-empty woid is what marks a user as having an in-app account.
            if (!StringUtil.isNullOrEmpty(mUser.getWoid())) {
                mblogFriendsModel.setWoYouName(mUser.getWoname());
                mblogFriendsModel.setWoYouId(mUser.getWoid());
                mblogFriendsModel.setWoYou(true);
                if (isMyFriend(mUser.getWoid())) {
                    mblogFriendsModel.setMyFriend(true);
                } else {
                    mblogFriendsModel.setMyFriend(false);
                }
                woYouList.add(mblogFriendsModel);
                // The contains check keeps a single marker however many in-app users or pages
                // arrive.
                if (!contactListForDisplay.contains(HAS_WOYOU_FLAG)) {
                    contactListForDisplay.add(HAS_WOYOU_FLAG);
                }
            } else {
                mblogFriendsModel.setWoYou(false);
                otherList.add(mblogFriendsModel);
            }
        }
        contactListForDisplay.addAll(woYouList);
        // The second header is added once, on the first page, even when that page has no users
        // without an in-app id.
        if (!contactListForDisplay.contains(getString(R.string.inivte_blog_friend_play_woyou))) {
            contactListForDisplay.add(getString(R.string.inivte_blog_friend_play_woyou));
        }
        contactListForDisplay.addAll(otherList);

        mAdapter.setDataSource(this, contactListForDisplay, false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds and sends page requests and receives their results through HttpDataListener.
     */
    private class DouableFansController implements HttpDataListener {

        private String nickName;
        private String maxCount;
        private String cursor;
        /**
         * "-1" means no page has loaded yet and "0" means the server reported no further page;
         * queryFromManager sends nothing while it is "0".
         */
        private String mNextCursor = "-1";
        private Map<String, Object> sendData;

        /**
         * One map is reused, and every call overwrites the same four keys with the current
         * nickname, a page size of "50" and the current cursor.
         */
        private Map<String, Object> buildParameter() {
            if (sendData == null) {
                sendData = new HashMap<String, Object>();
            }
            Log.debug(TAG, "setNickName==" + Config.BIND_BLOG.get(0).getMbaccount());
            setNickName(Config.BIND_BLOG.get(0).getMbaccount());
            setMaxCount("50");
            setCursor(mNextCursor);

            sendData.put("id", ueWeiboId);
            sendData.put("screen_name", getNickName());
            sendData.put("double_fans_page_max_size", getMaxCount());
            sendData.put("double_fans_page_cursor", getCursor());
            return sendData;
        }

        public void queryFromManager() {
            if (!"0".equals(mNextCursor)) {
                if (ConnectionChangedReceiver.isNet()) {
                    BlogManager manager = new BlogManager();
                    // Action 114 here is the code that onResult switches on.
                    manager.send(this, InviteBlogFriendsActivity.this, 114,
                            (HashMap<String, Object>) buildParameter());
                } else {
                    // Clearing the flag lets a later scroll to the end retry once the network is
                    // back.
                    mSendHttp = false;
                    showToast(R.string.check_network);
                    // With no network on the very first request there is nothing to show, so the
                    // screen closes; on later pages the loaded list stays.
                    if ("-1".equals(mNextCursor)) {
                        finish();
                    }
                }
            }
        }

        @Override
        public void onResult(int action, Response response) {
            switch (action) {
            case 114:
                // Cleared before parsing, so even when parsing throws the next scroll can ask
                // again.
                mSendHttp = false;
                if (response != null) {
                    try{
                    	// Takes the digits inside the retn tag, allowing a trailing comma; for
                    	// example "<retn>0,</retn>" yields "0".
                    	String returnCode = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
                        // Either of these two codes sends the user to the bind screen and closes
                        // this one.
                        if ("0293".equals(returnCode)
                                || "0203".equals(returnCode)) {
                            
                            Intent intent = new Intent(InviteBlogFriendsActivity.this, BindBlogActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            DoubleFans mDoubleFans = (DoubleFans) response.getObj();
                            // A null result, missing users or an empty user list closes the screen
                            // with a toast, on the first page and later pages alike.
                            if (mDoubleFans != null && mDoubleFans.getUsers() != null
                                    && mDoubleFans.getUsers().getUniuser().size() > 0) {
                                // The cursor is stored before the list is refreshed, so the next
                                // queryFromManager asks for the following page.
                                mNextCursor = mDoubleFans.getUsers().getNextCursor();
                                refershListView(mDoubleFans);
                            } else {
                                showToast(R.string.bindblog_nofriends);
                                finish();
                            }
                        }
                    }catch(Exception e){
                    	// Errors are only printed; the list keeps what it already shows.
                    	e.printStackTrace();
                    }
                }
                break;
            default:
                break;
            }
        }

        /** @param cursor the cursor to set */
        public void setCursor(String cursor) {
            this.cursor = cursor;
        }

        /** @return the cursor */
        public String getCursor() {
            return cursor;
        }

        /**
         * @param maxCount
         *        the maxCount to set
         */
        public void setMaxCount(String maxCount) {
            this.maxCount = maxCount;
        }

        /**
         * @return the maxCount
         */
        public String getMaxCount() {
            return maxCount;
        }

        /**
         * @param nickName
         *        the nickName to set
         */
        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        /**
         * @return the nickName
         */
        public String getNickName() {
            return nickName;
        }
    }

    @SuppressWarnings("unused")
	private String generateBlogCard() {
        ContactInfoDbAdapter dbAdapter = ContactInfoDbAdapter.getInstance(this);
        ContactInfoModel cim = dbAdapter.queryMyProfile(Config.getInstance().getUserid());

        SoftReference<Bitmap> bmpRef = BitmapUtils.getFace(this, cim.getFaceUrl(), cim.getFaceBytes(), 0, 0);
        // Falls back to the default contact icon when the avatar reference or what it holds is
        // missing.
        if (bmpRef == null || bmpRef.get() == null) {
            icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_contact_icon);
        } else {
            icon = bmpRef.get();
        }
        iconline = BitmapFactory.decodeResource(this.getResources(), R.drawable.blog_card_line);
        bg = BitmapFactory.decodeResource(this.getResources(), R.drawable.blog_card_icon_bg);

        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.blog_card_0);

        // The card takes the size of the base image, so every later draw uses that image's
        // coordinates.
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // 创建一个长方形的图片内存区域
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // 创建一个canvas画板
        Canvas canvas = new Canvas(bitmap);
        // 创建一个画笔
        Paint paint = new Paint();

        // 设置背景颜色
        canvas.drawColor(Color.WHITE);

        // Drawn over white so transparent parts of the base image show white in the JPEG.
        canvas.drawBitmap(bmp, 0, 0, null);
        // 设置打抗锯齿
        paint.setAntiAlias(true);
        // 设置颜色
        paint.setColor(Color.GRAY);
        paint.setTextSize(30);
        // 绘制字符
        canvas.drawText(cim.getNickName(), 140, 65, paint);

        paint.setTextSize(22);
        canvas.drawText("沃友ID: ", 140, 100, paint);
        paint.setTextSize(21);
        canvas.drawText(Config.getInstance().getUserAccount(), 210, 100, paint);
        paint.setTextSize(24);
        String nikeName = cim.getSignature();
        // A null signature becomes an empty string because drawText needs a non-null text.
        if (nikeName == null) {
            nikeName = "";
        }
        canvas.drawText(nikeName, 140, 160, paint);
        // The frame is drawn first and the avatar 3px right and 2px down on top of it, so a rim of
        // the frame shows around the avatar.
        canvas.drawBitmap(bg, 20, 30, paint);
        canvas.drawBitmap(icon, 23, 32, paint);
        canvas.drawBitmap(iconline, 140, 115, null);

        // Without mounted storage no file is written and strMediaPath keeps its earlier value.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cardFile = new File(Environment.getExternalStorageDirectory(), "card.jpg");
            strMediaPath = BitmapUtils.saveBitmapToFile(bitmap, cardFile.getPath(), Bitmap.CompressFormat.JPEG, 100);
        }
        return strMediaPath;
    }

    /**
     * Does blocking network work, so it is called from a worker thread; the outcome is passed to
     * the UI thread through runOnUiThread.
     */
    private void sendPersonalLetter(BlogFriendsModel mBlogFriendsModel) {

        String urlPath = Config.getInstance().getBlogServer() + "servlet/ReleaseServiceMBServlet";
        String friendNike = mBlogFriendsModel.getWeiBoName();
        targetFile = new File(strMediaPath);

        InputStream is = null;
        OutputStream os = null;
        String result = null;

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(urlPath);

        HttpParams params = client.getParams();
        // Gives up after 15 seconds while connecting and 40 seconds while waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 40000);
        MultipartEntity entity = new MultipartEntity();
        try {
            Charset charset = null;
            // Both branches send the same text parts in UTF-8; the second also puts the card file
            // first, named after the file's own name.
            if (StringUtil.isNullOrEmpty(strMediaPath)) {
                charset = Charset.forName("UTF-8");
                entity.addPart("screenname", new StringBody(friendNike, charset));
                // "weiboid" always carries the fixed platform tag, not the friend's id.
                entity.addPart("weiboid", new StringBody("SINA_WEIBO", charset));
                entity.addPart("uimaccount", new StringBody(Config.getInstance().getUserAccount(), charset));
                entity.addPart("uimtoken", new StringBody(Config.getInstance().getToken(), charset));
                entity.addPart("messagetype", new StringBody("1", charset));
                entity.addPart("terminalid", new StringBody(Config.getInstance().getTerminalId(), charset));
            } else {
                charset = Charset.forName("UTF-8");
                entity.addPart(targetFile.getName(), new FileBody(targetFile));
                entity.addPart("screenname", new StringBody(friendNike, charset));
                entity.addPart("weiboid", new StringBody("SINA_WEIBO", charset));
                entity.addPart("uimaccount", new StringBody(Config.getInstance().getUserAccount(), charset));
                entity.addPart("uimtoken", new StringBody(Config.getInstance().getToken(), charset));
                entity.addPart("messagetype", new StringBody("1", charset));
                entity.addPart("terminalid", new StringBody(Config.getInstance().getTerminalId(), charset));
            }

            post.setEntity(entity);
            HttpResponse response = client.execute(post);

            // Stays -1 when there is no status line, so only an HTTP 200 has its body read.
            int status = -1;
            if (response != null && response.getStatusLine() != null) {
                status = response.getStatusLine().getStatusCode();
            }
            if (status == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();
                byte[] buffer = new byte[BUFFER_SIZE];
                os = new ByteArrayOutputStream();
                int length;
                // Copies the body in BUFFER_SIZE chunks until read returns -1 at the end of the
                // stream.
                while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
                // Decoded with the platform default charset.
                result = new String(((ByteArrayOutputStream) os).toByteArray());
                Log.debug(TAG, "result===" + result);
            }
        } catch (Exception e) {
            // Any failure leaves result null, which the UI step below shows as a failed invite.
            Log.error(TAG, "blogReleasePicServlet failed", e);
        } finally {
            FileUtil.closeStream(os);
            FileUtil.closeStream(is);
        }

        // Final copy so the Runnable can read the result.
        final String fResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strMessage = null;
                if (fResult != null) {
                	try{
                		String returnCode = RegexUtils.match(fResult, "<retn>(\\d+?),?</retn>", 1);

                        // Same two codes as in the controller open the bind screen, but here the
                        // list screen stays open.
                        if ("0293".equals(returnCode)
                                || "0203".equals(returnCode)) {
                            Intent intent = new Intent(InviteBlogFriendsActivity.this, BindBlogActivity.class);
                            startActivity(intent);
                        } else {
                            // "0" is the only code shown as success; any other code, or a parse
                            // error below, shows the failure toast.
                            if ("0".equals(returnCode)) {
                                strMessage = getString(R.string.invite_blog_friend_success);
                            } else {
                                strMessage = getString(R.string.invite_blog_friend_failed);
                            }

                            if (!StringUtil.isNullOrEmpty(strMessage)) {
                                showToast(strMessage);
                            }
                        }
                	}catch(Exception e){
                		strMessage = getString(R.string.invite_blog_friend_failed);
                		showToast(strMessage);
                	}
                } else {
                    strMessage = getString(R.string.invite_blog_friend_failed);
                    showToast(strMessage);
                }
            }
        });
    }

    private class BlogListAdapter extends QuickAdapter {
        /**
         * View type count returned when the list has no marker.
         */
        private static final int NO_WOYOU_VIEW_COUNT = 2;

        @Override
        public boolean isMatched(Object item, String filterString) {
            // Filtering never matches any row.
            return false;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup container) {
            final BlogFriendsModel contactBean = (BlogFriendsModel) getDisplayList().get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(getBelongedActivity(), R.layout.contact_list_row, null);
                holder = new ViewHolder();
                holder.headImage = (ImageView) convertView.findViewById(R.id.head);
                holder.woyouStatus = (ImageView) convertView.findViewById(R.id.woyou_status);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.description = (TextView) convertView.findViewById(R.id.signature);
                holder.addStatus = (TextView) convertView.findViewById(R.id.add_status);
                holder.addImage = (ImageView) convertView.findViewById(R.id.add_image);
                holder.inviteButton = (Button) convertView.findViewById(R.id.invite_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows the microblog id when the user has no name.
            holder.name.setText(contactBean.getWeiBoName() == null ? contactBean.getWeiBoId() : contactBean
                    .getWeiBoName());
            holder.description.setText(contactBean.getDescription());

            String cacheKey;

            // Three row states: an in-app friend shows no action, an in-app non-friend shows the
            // add status and image, and any other user shows only the invite button. The image
            // cache key is the in-app id for in-app users and the microblog id otherwise.
            if (contactBean.isWoYou()) {
                cacheKey = contactBean.getWoYouId();
                holder.woyouStatus.setVisibility(View.VISIBLE);
                if (contactBean.isMyFriend()) {
                    holder.addStatus.setVisibility(View.GONE);
                    holder.addImage.setVisibility(View.GONE);
                    holder.inviteButton.setVisibility(View.GONE);
                } else {
                    holder.addStatus.setVisibility(View.VISIBLE);
                    holder.addImage.setVisibility(View.VISIBLE);
                    holder.inviteButton.setVisibility(View.GONE);
                }
            } else {
                cacheKey = contactBean.getWeiBoId();
                holder.woyouStatus.setVisibility(View.GONE);
                holder.addStatus.setVisibility(View.GONE);
                holder.addImage.setVisibility(View.GONE);
                holder.inviteButton.setVisibility(View.VISIBLE);
            }
            try {
                // A new loader per bind, given the list view along with the target image.
                ImageLoader loader = new ImageLoader(holder.headImage, mblogFriendListView);
                loader.load(contactBean.getPhotoId(), Cache.TYPE.INVITE_BLOGFRIENDS, cacheKey);
            } catch (Exception e) {
                // Image load errors are only logged, and the row keeps whatever image it had.
                Log.verbose(TAG, e.getMessage());
            }
            // Set again on every bind because rows are recycled; this way the listener captures
            // the user shown in the row now.
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each click builds a new dialog whose buttons close it.
                    final Dialog dialog = new Dialog(InviteBlogFriendsActivity.this, R.style.dialog_inviteblog);

                    View view = ((LayoutInflater) getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.send_invite_blogfriend, null);

                    Button mInviteButton = (Button) view.findViewById(R.id.dialog_button_confirm);
                    Button mCancelButton = (Button) view.findViewById(R.id.dialog_button_cancel);
                    TextView mInviteBlogFriendName = (TextView) view.findViewById(R.id.inviteContent);

                    String s = contactBean.getWeiBoName() == null ? contactBean.getWeiBoId() : contactBean
                            .getWeiBoName();
                    // Puts the user's name, or their id when the name is missing, into the invite
                    // text.
                    mInviteBlogFriendName.setText(getString(R.string.inivte_blog_friend_content, s));

                    mInviteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The request runs on a thread of its own and its answer is shown on
                            // the UI thread, so the dialog is cancelled at once.
                            new Thread() {
                                @Override
                                public void run() {
                                    sendPersonalLetter(contactBean);
                                }
                            }.start();
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });

                    mCancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });
                    dialog.setContentView(view);
                    dialog.show();

                }
            });

            return convertView;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View view;
            // Position 0 gets the title layout when the marker is present; getItemViewType returns
            // 0 for that row, so a recycled convertView passed here is a title view. All other
            // positions go to QuickAdapter.
            if (position == 0 && getDisplayList().contains(HAS_WOYOU_FLAG)) {
                if (convertView == null) {
                    view = LinearLayout.inflate(getBelongedActivity(), R.layout.contact_woyou_title, null);
                } else {
                    view = convertView;
                }
            } else {
                view = super.getView(position, convertView, container);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types when there is no marker; otherwise QuickAdapter's count.
            if (getDisplayList() != null && !getDisplayList().contains(HAS_WOYOU_FLAG)) {
                return NO_WOYOU_VIEW_COUNT;
            } else {
                return super.getViewTypeCount();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the marker's title row.
            if (position == 0 && getDisplayList() != null && getDisplayList().contains(HAS_WOYOU_FLAG)) {
                return 0;
            } else {
                return super.getItemViewType(position);
            }
        }

    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView headImage;
        private ImageView woyouStatus;
        private TextView name;
        private TextView description;
        private TextView addStatus;
        private ImageView addImage;
        private Button inviteButton;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; it closes the screen.
        int id = v.getId();
        switch (id) {
        case R.id.left_button:
            this.finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading the next page starts only when the last visible position equals the adapter
        // count, i.e. the list is scrolled to its end and has stopped moving. mSendHttp blocks a
        // second request until the controller's onResult for action 114 clears it (or the
        // controller does, when no network lets the request go out), so repeated idle events at
        // the bottom do not send duplicate page requests.
        if (mLastItem == mAdapter.getCount() && scrollState == SCROLL_STATE_IDLE && !mSendHttp) {
            mSendHttp = true;
            mDouableFansController.queryFromManager();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example first visible 40 and 10 visible gives 50, which equals an adapter count of
        // 50 once the last row is on screen.
        mLastItem = firstVisibleItem + visibleItemCount;
    }
}
