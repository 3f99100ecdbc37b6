/*
 * Shows a list of users found by one of five modes chosen through the BUNDLE_MODE extra: suggested
 * people, search by id, search by other details, search to add a group member, or users near the
 * current location. onCreate sets the title and search box for the mode; the suggestion and nearby
 * modes send their request at once, while the search modes wait for the search button and then
 * fetch further pages of COUNT rows as the list scrolls to its end. Replies come back through
 * onSucceedResult, keyed by action id, and fill the shared ResultListAdapter. startIndex,
 * totalCount and isLoading together track paging and block a second search request while one is
 * pending. Rows draw faces through FaceManager and, when external storage is mounted, through a
 * file cache; in add-member mode each row also carries a button that invites that user into the
 * group named by the GROUP_ID extra.
 */
package com.evberia.woyou.ui.friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.DialerKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.location.WoYouLocationManager;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.friend.NearUserManager;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.friend.NearUserModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.contact.InviteUtil;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.evberia.woyou.utils.toast.ToastManager;
import com.lorremex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <h4>Description</h4> 此类用作显示各种搜索方式的显示
 * <p>
 */
public class FindFriendResultListActivity extends BasicActivity implements HttpDataListener, View.OnClickListener,
        WoYouLocationManager.LocationDataListenr, WoYouLocationManager.LocationProgressListenr, GroupListener {
    /** 附近的人模式 */
    public static final int MODE_NEAR_USER = 3;
    /** 潜在朋友模式 */
    public static final int MODE_MAYBE_KNOWN = 0;
    /** 查找好友模式：id */
    public static final int MODE_SEARCH_BY_ID = 1;
    /** 查找好友模式：其他条件 */
    public static final int MODE_SEARCH_BY_DETAILS = 2;
    /**
     * Search mode for inviting users into the group whose id arrives in the GROUP_ID extra; it
     * adds a header row to the list, which shifts clicked positions by one.
     */
    public static final int MODE_SEARCH_ADD_MEMBER = 4;
    /** 当前模式，指当前是哪个查找模式 */
    public static final String BUNDLE_MODE = "result_mode";
    /** 每次加载的条数 */
    public static final int COUNT = 20;
    /**
     * Local contact table, used by initView to read the own profile and, in nearby mode, to look
     * up each listed user's friend type.
     */
    private ContactInfoDbAdapter cida;
    /** 模式  */
    private int mode;
    /** 群Id */
    private String mGroupId;
    private TextView title;
    private TextView noResultText;
    private Context mContext;
    private Button mBackButton;
    private Button mSearchButton;
    private EditText mEditText;
    private ListView mListView;
    /** 没有结果显示 */
    private View noResultRow;
    /**
     * Header text shown only in add-member mode; case 18 sets it to the number of rows loaded so
     * far.
     */
    private TextView textView;
    /** 搜索框 */
    private View searchGroup;
    /** 搜索值 */
    private String mSearchValue;
    /**
     * One past the index of the last visible row, refreshed by onScroll; when it equals the
     * adapter count and scrolling stops, the next page is requested.
     */
    private int mLastItem;
    /** 总条数据 */
    private int totalCount;
    /** 下次返回数据的开始点 */
    private int startIndex = 1;
    /**
     * Set before a search or page request is sent and cleared when case 18 handles the reply or
     * onResult sees a failure; while it is set, the search button and loadMoreFriends do nothing.
     */
    private boolean isLoading;
    private ResultListAdapter mListAdaper;
    private ContactInfoManager mContactInfoManager;
    /**
     * Own profile, read in initView; the search button is ignored while this is null, and its
     * primary mobile keeps the user from searching for themselves.
     */
    private ContactInfoModel mMySelf;
    // 判读sdcard是否存在
    private String status = Environment.getExternalStorageState();
    // 图片文件的缓存路径
    private File cachPath;
    private final static String TAG = "FindFriendResultListActivity";
    /**
     * Members of the target group, loaded only in add-member mode; the row invite button refuses
     * any user listed here with an affiliation other than none.
     */
    private List<GroupMemberModel> mMemberList;
    /**
     * Target group record, used to refuse inviting the group owner and to supply the inviter
     * nickname.
     */
    private GroupInfoModel mGroupInfo;
    /**
     * Reads the mode (default MODE_MAYBE_KNOWN) and GROUP_ID extras, prepares the image cache
     * folder, builds views and the adapter, then branches by mode to set up searching or to start
     * the first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_result);
        mContext = this;
        mode = this.getIntent().getIntExtra(BUNDLE_MODE, MODE_MAYBE_KNOWN);
        // 群Id
        mGroupId = this.getIntent().getStringExtra("GROUP_ID");
        Log.debug(TAG, "MODE ==" + mode);
        // 如果sdcard存在则判断缓存路径文件是否存在
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            cachPath = new File(UriUtil.getWoyouImageCacheDir());
            if (!cachPath.exists()) {
                cachPath.mkdirs();
            }
        }
        cida = ContactInfoDbAdapter.getInstance(mContext);
        // initView needs cida and mode set first, and it runs before setAdapter, which older
        // ListView versions require for addHeaderView.
        initView();
        mContactInfoManager = new ContactInfoManager();
        mListAdaper = new ResultListAdapter();
        mListView.setAdapter(mListAdaper);
        if(mode == MODE_SEARCH_BY_ID || mode == MODE_SEARCH_BY_DETAILS || mode == MODE_SEARCH_ADD_MEMBER){
            // Only the three search modes page their results, so only they get the scroll
            // listener.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Example: with 20 rows loaded and rows 12 to 19 visible, onScroll stores 12 +
                    // 8 = 20, which equals getCount, so when the list goes idle loadMoreFriends
                    // asks for the next page.
                    if (FindFriendResultListActivity.this.mLastItem == (mListAdaper.getCount())
                            && scrollState == SCROLL_STATE_IDLE) {
                        // 滚动到底部时加载更多
                        loadMoreFriends();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    mLastItem = (firstVisibleItem + visibleItemCount);
                }
            });
            if (mode == MODE_SEARCH_BY_ID) {
                title.setText(R.string.find_by_id);
                // DialerKeyListener limits the id box to characters accepted by a phone dialer.
                mEditText.setKeyListener(DialerKeyListener.getInstance());
                mEditText.setHint(R.string.find_by_id_hint);
            } else if (mode == MODE_SEARCH_BY_DETAILS) {
                title.setText(R.string.find_by_details);
                mEditText.setHint(R.string.find_by_details_hint);
            }else {
                title.setText(R.string.add_group_member);
            }
            // Opens the soft keyboard once, 300 ms after creation, from a one-shot Timer thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) mEditText.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 300);
        } else if(mode == MODE_MAYBE_KNOWN){
            // 潜在的朋友
            title.setText(R.string.friend_maybe_konwn);
            // This mode hides the search box and asks for suggestions at once; the reply arrives
            // in onSucceedResult as action 17.
            searchGroup.setVisibility(View.GONE);
            // 发送查询潜在朋友的消息
            new ContactInfoManager().send(this, this, 17, null);
        }else if(mode == MODE_NEAR_USER){
            title.setText(R.string.find_by_location_title);
            searchGroup.setVisibility(View.GONE);
            // Only nearby mode shows the right button; its click asks for confirmation and then
            // sends the remove-location request handled as action 2.
            Button removeButton = (Button) findViewById(R.id.right_button);
            removeButton.setText(R.string.find_by_location_remove);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
        // 发送获取经纬度数据的回调
        new WoYouLocationManager().getCurrentLocation(this, this, false, this);
        }
        // 列表的item监听器
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> vParent, View vItem, int iItemIndex, long lItemId) {
                ContactInfoModel contactBean;
                // In add-member mode the header occupies list position 0, so position 1 maps to
                // data index 0.
                if (mode == MODE_SEARCH_ADD_MEMBER) {
                    contactBean =
                            ((List<ContactInfoModel>) mListAdaper.getDataSrc()).get(iItemIndex - 1);
                } else {
                    contactBean =
                        ((List<ContactInfoModel>) mListAdaper.getDataSrc()).get(iItemIndex);
                }
                Intent intent = new Intent(mContext, ContactDetailsActivity.class);
                // 判断是否在黑名单中
                if (mContactInfoManager.checkIsBlack(contactBean.getFriendUserId())) {
                    intent.putExtra("contact_mode", 4);
                } else {
                    // 判断是否是在附近的人里面显示的
                    if (mode == MODE_NEAR_USER) {
                        intent.putExtra("contact_mode", 3);
                    } else {
                        intent.putExtra("contact_mode", 1);
                    }
                }
                intent.putExtra("friend_woyou_id", contactBean.getFriendUserId());
                mContext.startActivity(intent);
            }
        });
    }

    /***
     * 初始化View
     */
    @SuppressWarnings("unchecked")
    private void initView() {
        // The profile is read here before any search can run; if it is missing, onClick never
        // sends a search.
        mMySelf = cida.queryMyProfile(Config.getInstance().getUserid());
        mBackButton = (Button) findViewById(R.id.left_button);
        title = (TextView) findViewById(R.id.title);
        searchGroup = findViewById(R.id.search_group);
        mEditText = (EditText) searchGroup.findViewById(R.id.search_edit);
        mSearchButton = (Button) searchGroup.findViewById(R.id.search_button);
        mListView = (ListView) findViewById(R.id.listView);
        noResultRow = findViewById(R.id.search_no_result_row);
        noResultText = (TextView) findViewById(R.id.no_result_tips);
        mBackButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        // Header row and group data are set up only for add-member mode; mMemberList and
        // mGroupInfo stay null in the other modes.
        if (mode == MODE_SEARCH_ADD_MEMBER) {
            mSearchButton.setText(R.string.check);
            View view = LinearLayout.inflate(mContext, R.layout.component_contact_initial_letter_item, null);
            textView = (TextView) view.findViewById(R.id.group);
            // The header is added as not selectable, but it still takes list position 0.
            mListView.addHeaderView(view, null, false);
            mMemberList = GroupMemberDbAdapter.getInstance(mContext)
                    .queryByGroupId(Config.getInstance().getUserid(), mGroupId);
            mGroupInfo = GroupInfoDbAdapter.getInstance(mContext)
                    .queryByGroupId(Config.getInstance().getUserid(), mGroupId);
        }
    }

    /***
     * 加载好友
     */
    private void loadMoreFriends() {
        // Asks for the next page only while startIndex has not passed the server total and no
        // request is pending; the filter reuses the last submitted mSearchValue.
        if (startIndex <= totalCount && !isLoading) {
            Log.debug(TAG, "==============再加载20条数据========");
            isLoading = true;
            new ContactInfoManager().send(this, this, 18,
                    getSearchFilter(mSearchValue));
        }
    }

    /***
     * 获取图片
     */
    private void getPhoto(List<ContactInfoModel> list) {
        // Fetches only faces that have a non-empty, non-system URL and no bytes yet; each download
        // stores its bytes on the model and refreshes the whole list, in whatever order the
        // replies arrive.
        if (list != null) {
            for (final ContactInfoModel contactInfo : list) {
                String url = contactInfo.getFaceUrl();
                if (!StringUtil.isNullOrEmpty(url) && !SystemFacesUtil.isSystemFaceUrl(url)
                        && contactInfo.getFaceBytes() == null) {
                    FaceManager faceManager = new FaceManager(this);
                    faceManager.getFace(new HttpDataListener() {

                        @Override
                        public void onResult(int iActionId, Response response) {
                            if (response.getResponseCode() == ResponseCode.Succeed) {
                                contactInfo.setFaceBytes(response.getByteData());
                                mListAdaper.notifyDataSetChanged();
                            }
                        }
                    }, contactInfo.getFriendUserId(), url, true);
                }
            }
        }
    }
    /**
     * 获取图片
     */
    public void showImage(final String imgPath, final ImageView imageView, final ContactInfoModel contactBean) {
        // 如果有则显示，没有则通过网络请求去拿，拿到之后再显示
        final Handler handler = new Handler() {
            // The handler is bound to the thread that calls showImage, the UI thread when called
            // from getView, and can receive two messages for one image: one when getImage returns
            // and one when a download finishes.
            @Override
            public void handleMessage(Message msg) {
                Uri uri = (Uri) msg.obj;
                // Rows are recycled, so the view's tag is compared with this contact by reference;
                // if the view now shows another contact, the late image is dropped.
                Object bound = imageView != null ? imageView.getTag(R.id.head) : null;
                if (uri != null && imageView != null && (bound == null || bound == contactBean)) {
                    // While a download is still pending the cache file does not exist yet,
                    // decodeFile returns null and nothing is drawn for that message.
                    Bitmap tgtImg = BitmapFactory.decodeFile(uri.getPath());
                    if (tgtImg != null) {
                        ImageUtil.drawRoundCorner(tgtImg, 52, 52, 8, imageView);
                        ImageUtil.recycleIfNeeded(tgtImg);
                    }
                }

            }
        };
        // 创建一个线程池
        ExecutorService threadPool = Executors.newFixedThreadPool(25);
        // A new pool is created for each call, given this one task and shut down; shutdown still
        // lets the queued task run to the end.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = getImage(imgPath, cachPath, contactBean, handler);
                handler.sendMessage(handler.obtainMessage(100, uri));
            }
        });
        threadPool.shutdown();
    }
    /***
     * 获取图片
     * @param imgUrl
     * @param cachPath
     * @param contactBean
     * @param handler
     * @return
     */
    protected Uri getImage(String imgUrl, File cachPath, final ContactInfoModel contactBean, final Handler handler) {
        // The cache file name is the MD5 of the URL plus .png, so rows with the same face URL
        // share one file.
        final File file = new File(cachPath, StringUtil.getMD5(imgUrl) + ".png");
        if (file.exists()) {
            // 从文件读取
            return Uri.fromFile(file);
        } else {
            // 发送网络请求
            FaceManager faceManager = new FaceManager(this);
            // On a miss a FaceManager download starts; when it succeeds the bytes are written to
            // the cache file and the handler is sent its file URI.
            faceManager.getFace(new HttpDataListener() {
                @Override
                public void onResult(int actionId, Response response) {
                    if (response.getResponseCode() == ResponseCode.Succeed) {
                        try {
                            byte[] faceBytes = response.getByteData();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(faceBytes);
                            fos.close();
                            Uri uri = Uri.fromFile(file);
                            handler.sendMessage(handler.obtainMessage(100, uri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, contactBean.getFriendUserId(), contactBean.getFaceUrl(), true);
            // On a miss the URI of the not-yet-written file is returned at once; the image appears
            // only when the download's own message reaches the handler.
            return Uri.fromFile(file);
        }
    }
    /**
     * Dispatches successful replies by the action id given to send: 1 and 17 replace the whole
     * list, 18 adds a page of search results, 40 reports an invite, and 2 reports removal of the
     * own location.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSucceedResult(int iActionId, Response response) {
        switch (iActionId) {
        // 获取附近的人
        case 1:
        // 获取潜在人员
        case 17:
            Log.debug(TAG, "GET_MAYBE_KNOWN_PERSON RESPONSE ");
            // A missing result clears the list; the adapter's notifyDataSetChanged then decides
            // whether the no-result row appears.
            if (response.getObj() != null) {
                List<ContactInfoModel> list = (List<ContactInfoModel>) response.getObj();
                // 如果没有sdcard则直接获取网络图片
                if (!status.equals(Environment.MEDIA_MOUNTED)) {
                    getPhoto(list);
                }
                mListAdaper.setData(list);
                mListAdaper.notifyDataSetChanged();
            } else {
                mListAdaper.setData(null);
                mListAdaper.notifyDataSetChanged();
            }
            break;
        // 搜索好友
        case 18:
            // The search button resets totalCount to 0, so a fresh search clears the old rows
            // here; on later pages totalCount is non-zero and the page is appended.
            if (totalCount == 0) {
                mListAdaper.setData(null);
            }
            if (response.getObj() != null) {
                HashMap<String, Object> obj = (HashMap<String, Object>) response.getObj();
                List<ContactInfoModel> list = (List<ContactInfoModel>) obj.get("lists");
                // New rows are added to the adapter's existing list object; on the first page that
                // list is null and the page's list is used as it is.
                List<ContactInfoModel> infoModels = (List<ContactInfoModel>) mListAdaper.getDataSrc();
                if (infoModels != null) {
                    infoModels.addAll(list);
                } else {
                    infoModels = list;
                }
                // The header counts rows loaded so far, not the server total.
                if(mode == MODE_SEARCH_ADD_MEMBER){
                    if (infoModels != null) {
                        textView.setText(String.format(getResources().getString(R.string.search_witch_tree),
                                infoModels.size()));
                    }else {
                        textView.setText(String.format(getResources().getString(R.string.search_witch_tree),
                                0));
                    }
                }
                // getPhoto gets the whole combined list, but rows that already hold face bytes are
                // skipped.
                getPhoto(infoModels);
                mListAdaper.setData(infoModels);
                // totalCount keeps its old value when the reply has no total.
                if (obj.get("total") != null) {
                    totalCount = (Integer) obj.get("total");
                }
                // Example: a search with 45 results starts at 1; replies move startIndex to 21, 41
                // and then 61, and since 61 is more than 45, loadMoreFriends stops asking.
                if (startIndex <= totalCount) {
                    startIndex += COUNT;
                }
                Log.debug(TAG, "TOTALCOUNT == " + totalCount);
                // 如果搜索没有数据,则邀请该号码
                if (totalCount == 0) {
                    mListAdaper.notifyDataSetChanged();
                    if (StringUtil.checkLength(mSearchValue)) {
                        // 不是好友则邀请
                        if (!ContactManager.getInstance().isMyFriendForPhone(mSearchValue)) {
                            new InviteUtil().invite(this, null, mSearchValue, false);
                        } else {
                            // 如果已经是好友 给出提示
                            showToast(R.string.find_invite_is_friend_already);
                        }
                    }
                }
            }
            // isLoading is cleared even when the reply carries no data, so the next search or page
            // is not blocked.
            isLoading = false;
            mListAdaper.notifyDataSetChanged();
            Log.debug(TAG, "SEARCH_FRIEND_FROM_SERVER RESPONSE ");
            break;
        // 邀请好友
        case 40:
            if (response.getResponseCode() == ResponseCode.Succeed) {
                showToast(R.string.invite_success);
            }
            break;
            // 移除我的位置
            case 2:
                // A result code of 0 shows success and closes the screen; the break inside the if
                // leaves the switch, so a null result or any other code falls through to the
                // failure toast.
                if (response.getObj() != null) {
                    NearUserModel model = (NearUserModel) response.getObj();
                    if (model.getResultCode() == 0) {
                        showToast(R.string.find_by_location_remove_success);
                        finish();
                        break;
                    }
                }
                showToast(R.string.find_by_location_remove_failed);
                break;

            default:
                break;
        }
    }
    /**
     * Every reply passes here before BasicActivity handles it; a failure clears isLoading so a
     * failed search or page load does not block later requests.
     */
    @Override
    public void onResult(int iActionId, Response response) {
        if (response.getResponseCode() != ResponseCode.Succeed) {
            isLoading = false;
        }
        super.onResult(iActionId, response);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
            case R.id.right_button:
                // After confirmation, sends the remove-location request with the own account as
                // action 2; the outcome is shown in onSucceedResult.
                showConfirmDialog(R.string.find_by_location_remove_tips,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, Object> sendData = new HashMap<String, Object>();
                        sendData.put("account", Config.getInstance()
                                .getUserAccount());
                        new NearUserManager().send(FindFriendResultListActivity.this,
                                FindFriendResultListActivity.this, 2, sendData);
                        
                    }
                });
                break;
        case R.id.search_button:
            // A new search is ignored when the box is empty, a request is pending, or the own
            // profile is missing.
            mSearchValue = mEditText.getText().toString();
            // 判读数值是否合格
            if (!StringUtil.isNullOrEmpty(mSearchValue) && !isLoading && mMySelf != null) {
                String bindMobile = mMySelf.getPrimaryMobile();
                // Only the last 11 characters of the primary mobile are compared, so a
                // 14-character number with a prefix still matches an 11-digit entry of its tail.
                if (!StringUtil.isNullOrEmpty(bindMobile) && bindMobile.length() >= 11 && bindMobile.substring(bindMobile.length() - 11, bindMobile.length()).equals(mSearchValue)) {
                    showToast(R.string.find_friend_is_myself);
                    return;
                }
                isLoading = true;
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                // 发送搜索消息
                startIndex = 1;//每次重新开始搜索，就从第一条开始找
                totalCount = 0;
                new ContactInfoManager().send(this, this, 18,
                        getSearchFilter(mSearchValue));
                Log.debug(TAG, "=========开始搜索=====");
            }
            break;
        default:
            break;
        }
    }
    /***
     * 获取搜索条件
     * @param value
     * @return
     */
    private HashMap<String, Object> getSearchFilter(String value) {
        // Builds the request body: the filter list plus start and count for paging; start is read
        // from startIndex at call time.
        HashMap<String, Object> obj = new HashMap<String, Object>();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        obj.put("filters", filters);
        obj.put("start", startIndex);
        obj.put("count", COUNT);
        SearchFilter filter;
        // The pattern accepts 3 to 11 digits with no leading zero, such as 12345 but not 01234 or
        // 12a45; the result is used only in add-member mode.
        String tmp = RegexUtils.match(value, "^[1-9]\\d{2,10}$");
        // Id mode sends the same value under two filters, field 11 with mode 1 and field 15 with
        // mode 0.
        if (mode == MODE_SEARCH_BY_ID) {
            filter = new SearchFilter();
            filter.setField(11);
            filter.setValue(value);
            filter.setMode(1);
            filters.add(filter);

            filter = new SearchFilter();
            filter.setField(15);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);
        }else if(mode == MODE_SEARCH_ADD_MEMBER){
            // 输入为数字时只按一个字段搜索
            if(!StringUtil.isNullOrEmpty(tmp)){
                filter = new SearchFilter();
                filter.setField(11);
                filter.setValue(value);
                filter.setMode(1);
                filters.add(filter);
            } else {
                filter = new SearchFilter();
                filter.setField(0);
                filter.setValue(value);
                filter.setMode(0);
                filters.add(filter);

                filter = new SearchFilter();
                filter.setField(10);
                filter.setValue(value);
                filter.setMode(0);
                filters.add(filter);
            }
        } else {
            // Details mode, and any mode not handled above, matches the value against five fields,
            // each with mode 0.
            filter = new SearchFilter();
            filter.setField(0);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);

            filter = new SearchFilter();
            filter.setField(4);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);

            filter = new SearchFilter();
            filter.setField(5);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);

            filter = new SearchFilter();
            filter.setField(10);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);

            filter = new SearchFilter();
            filter.setField(14);
            filter.setValue(value);
            filter.setMode(0);
            filters.add(filter);
        }
        return obj;
    }

    /**
     * Renders ContactInfoModel rows from BaseListAdapter's data list and updates the no-result row
     * on every refresh.
     */
    private class ResultListAdapter extends BaseListAdapter {
        @Override
        public void notifyDataSetChanged() {
            // The no-result row is hidden when there are rows and shown only when the list is
            // empty, the mode is not suggestions and mSearchValue fails checkLength; in add-member
            // mode it is always hidden afterwards.
            super.notifyDataSetChanged();
            if (getCount() > 0) {
                // 如果有数据 就隐藏没有结果界面
                noResultRow.setVisibility(View.GONE);
            } else if (mode != MODE_MAYBE_KNOWN && !(StringUtil.checkLength(mSearchValue))) {
                // 显示没有结果界面
                noResultRow.setVisibility(View.VISIBLE);
            }
            // Nearby mode sets its own no-result text on every refresh, whether or not the row is
            // visible.
            if (mode == MODE_NEAR_USER) {
                noResultText.setGravity(Gravity.CENTER_VERTICAL);
                noResultText.setText(R.string.find_by_location_no_result);
            }  else if(mode == MODE_SEARCH_ADD_MEMBER){
                noResultRow.setVisibility(View.GONE);
            }
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // Each inflated row keeps a ViewHolder in its tag, so findViewById runs once per row
            // view, not once per bind.
            if (contentView == null) {
                LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = inflate.inflate(R.layout.contact_list_row, null);
                holder = new ViewHolder();
                holder.image = (ImageView) contentView.findViewById(R.id.head);
                holder.name = (TextView) contentView.findViewById(R.id.name);
                holder.friendStatus = (TextView) contentView.findViewById(R.id.friend_status);
                holder.sexFlag = (ImageView) contentView.findViewById(R.id.sex_image);
                holder.friendNote = (TextView) contentView.findViewById(R.id.friend_note);
                holder.signatrue = (TextView) contentView.findViewById(R.id.signature);

                holder.add = (ImageView) contentView.findViewById(R.id.add_image);
                holder.inviteGroupMember = (ImageView) contentView.findViewById(R.id.invite_group_member);
                holder.inviteButton = (Button) contentView.findViewById(R.id.invite_button);
                holder.inviteButton.setVisibility(View.GONE);
                holder.status = (ImageView) contentView.findViewById(R.id.woyou_status);
                holder.status.setVisibility(View.GONE);

                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            // Recycled rows may carry state from an earlier contact, so these views are reset on
            // every bind.
            holder.add.setVisibility(View.GONE);
            holder.inviteButton.setVisibility(View.GONE);
            holder.friendStatus.setVisibility(View.GONE);
            // 取出联系人对象
            @SuppressWarnings("unchecked")
            final ContactInfoModel contactBean = ((List<ContactInfoModel>) getDataSrc()).get(position);
            
            // A new click listener replaces the previous one on each bind, so the button always
            // invites the contact now shown in this row.
            if(mode == MODE_SEARCH_ADD_MEMBER){
                holder.inviteGroupMember.setVisibility(View.VISIBLE);
                holder.inviteGroupMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 没有网络,不能邀请
                        if (!ConnectionChangedReceiver.isNet()) {
                            showToast(R.string.group_create_fail_bynet);
                            return;
                        } else {
                            if (mMemberList != null) {
                                for (GroupMemberModel model : mMemberList) {
                                    // 如果邀请的成员已在成员列表中且身份不是none，则提示用户该成员已存在
                                    if (model.getMemberUserId()
                                            .equals(contactBean.getFriendUserId())
                                            && !GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(model
                                                    .getAffiliation())) {
                                        showToast(R.string.member_already_exist);
                                        return;
                                    }
                                }
                            }
                            if (mGroupInfo != null
                                    && contactBean.getFriendUserId().equals(mGroupInfo.getGroupOwnerUserId())) {
                                showToast("您要邀请的成员为群创建者");
                                return;
                            }
                            List<String[]> mlist = new ArrayList<String[]>();
                            // Each invite entry pairs the contact's XMPP JID, built by UriUtil,
                            // with the contact's nickname.
                            String[] existMemberId = new String[2];
                            existMemberId[0] = UriUtil.buildXmppJidNoWo(contactBean.getFriendUserId());
                            existMemberId[1] = contactBean.getNickName();
                            mlist.add(existMemberId);
                            String adminNick;
                            // The inviter nickname is the group owner's when the group record
                            // exists, otherwise the own nickname.
                            if (mGroupInfo != null) {
                                adminNick = mGroupInfo.getGroupOwnerNick();
                            } else {
                                adminNick = mMySelf.getNickName();
                            }
                            int result = GroupManager.getInstance().inviteMember(mGroupId, adminNick, "", mlist,
                                    getResources().getString(R.string.group_invite_reason), FindFriendResultListActivity.this);
                            // The invite outcome is read only from this return value: 0 means
                            // sent, anything else means failed.
                            if (result != 0) {
                                ToastManager.showToast(getString(R.string.invite_failed));
                            } else if (result == 0) {
                                ToastManager.showToast(getString(R.string.group_invite_member, contactBean.getNickName()));
                            }
                            
                        }
                        
                    }
                });
            }
            // The tag lets the showImage handler drop images that arrive after this view has been
            // reused for another contact.
            holder.image.setTag(R.id.head, contactBean);
            // showResultFace draws what it can and reports whether the face has to come from the
            // network; only then, with storage mounted, is the file cache used.
            boolean isNet = FaceManager.showResultFace(holder.image, contactBean.getFaceUrl(), contactBean.getFaceBytes(),
                    R.drawable.default_contact_icon, 52, 52);
            // 如果sdcard存在则通过缓存加载网络图片
            if (status.equals(Environment.MEDIA_MOUNTED) && isNet) {
                showImage(contactBean.getFaceUrl(), holder.image, contactBean);
            }
            holder.name.setText(contactBean.getNickName());

            // The second line depends on the mode: a recommendation reason for suggestions, the
            // signature for searches, and the distance for nearby users.
            if (mode == MODE_MAYBE_KNOWN) {
                holder.signatrue.setText(BaseContactUtil.getRecommandReason(
                        mContext, contactBean.getSrsType(), contactBean.getSrsCommonNum()));
            } else if (mode == MODE_SEARCH_BY_ID || mode == MODE_SEARCH_BY_DETAILS || mode == MODE_SEARCH_ADD_MEMBER) {
                holder.signatrue.setText(contactBean.getSignature());
            } else if (mode == MODE_NEAR_USER) {
                // 显示性别
                int gender = contactBean.getGender();
                // Gender 0 hides the icon, 1 shows the ic_blog_woman image, and any other value
                // shows ic_blog_man.
                if (gender == 0) {
                    holder.sexFlag.setVisibility(View.GONE);
                } else {
                    holder.sexFlag.setVisibility(View.VISIBLE);
                    if (gender == 1) {
                        holder.sexFlag.setImageResource(R.drawable.ic_blog_woman);
                    } else {
                        holder.sexFlag.setImageResource(R.drawable.ic_blog_man);
                    }
                }
                // 如果有个性签名则显示个性签名
                if (!StringUtil.isNullOrEmpty(contactBean.getSignature())) {
                    holder.friendNote.setVisibility(View.VISIBLE);
                    holder.friendNote.setText(contactBean.getSignature());
                } else {
                    holder.friendNote.setVisibility(View.GONE);
                }
                // 签名显示和用户的距离
                holder.signatrue.setText(BaseContactUtil.getDistance(mContext, contactBean.getSrsCommonNum()));
                // 查询本地数据库中该用户的好友类型
                ContactInfoModel info = cida.queryByFriendUserIdNoUnion(Config.getInstance().getUserid(),
                        contactBean.getFriendUserId());
                // The friend status label is shown only when the local record exists and has
                // friend type 0.
                if (info != null && info.getFriendType() == 0) {
                    holder.friendStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.friendStatus.setVisibility(View.GONE);
                }
            }
            return contentView;
        }
    }
    /**
     * Holds one row's child views, stored in the row's tag by getView.
     */
    private static class ViewHolder {
        private ImageView add;
        private ImageView status;
        private TextView name;
        private TextView friendStatus;
        private ImageView sexFlag;
        private TextView signatrue;
        private Button inviteButton;
        private TextView friendNote;
        private ImageView image;
        private ImageView inviteGroupMember;
    }
    @Override
    public void onLocationProgress(boolean show) {
        // Only the show case is handled here; onLocationResult closes the dialog when no location
        // was found.
        if (show) {
            showProgressDialog(R.string.determining_location_information);
        }
    }
    @Override
    public void onLocationResult(WoYouLocationManager.LocationResult result) {
        // With a location, the nearby request is sent as action 1 with the account and coordinates
        // as strings; without one, the no-result row shows the location failure text.
        Location location = result.getLocation();
        if (location != null) {
            // 发送消息给服务器获取附近的人的信息
            HashMap<String, Object> par = new HashMap<String, Object>();
            par.put("account", Config.getInstance().getUserAccount());
            par.put("longitude", String.valueOf(location.getLongitude()));
            par.put("latitude", String.valueOf(location.getLatitude()));
            new NearUserManager().send(this, this, 1, par);
        } else {
            // 如果没有获取到经纬度
            closeProgressDialog();
            noResultRow.setVisibility(View.VISIBLE);
            noResultText.setGravity(Gravity.CENTER_VERTICAL);
            noResultText.setText(R.string.find_by_location_failer);
        }
    }
    /**
     * Group callbacks are ignored; the add-member invite reads its outcome from inviteMember's
     * return value instead.
     */
    @Override
    public void onResponse(GroupListener.Action action, int statusCode, Object obj) {
    }
}
