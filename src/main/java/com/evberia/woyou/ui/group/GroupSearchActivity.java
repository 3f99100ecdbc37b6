package com.evberia.woyou.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找群。按 {@link Constants#BUNDLE_MODE} 有两种界面：
 * <ul>
 * <li>{@link Constants#MODE_SEARCH_GROUP_BY_CATEGROY}：搜索框和群分类列表。输入关键字搜索，
 * 或点一个分类，都打开本界面的结果模式。</li>
 * <li>结果模式：{@link Constants#MODE_SEARCH_GROUP_BY_ID}、{@link Constants#MODE_SEARCH_GROUP_BY_KEY}
 * 按 {@link Constants#BUNDLE_SEARCH_KEY} 查找，{@link Constants#MODE_SEARCH_GROUP_BY_CATEGROY_RESULT}
 * 按 {@link Constants#BUNDLE_CATEGROY_MODE}（group_catagroy_title 中的序号，即群的分类）查找，
 * 标题为 {@link Constants#BUNDLE_TITLE}。通过 GroupManager.searchGroupList 分页查询，
 * 点一个群以 {@link Constants#BUNDLE_MODEL} 打开群详情。</li>
 * </ul>
 * 查询类型 searchType：按群号 "id"，按关键字 "key"，按分类 "sort"。
 */
public class GroupSearchActivity extends BasicActivity implements View.OnClickListener, GroupListener {

    private static final String TAG = "GroupSearchActivity";

    public static final String SEARCH_TYPE_ID = "id";
    public static final String SEARCH_TYPE_KEY = "key";
    public static final String SEARCH_TYPE_SORT = "sort";

    private int mMode;
    private EditText mKeyEdit;
    private ListView mListView;
    private GroupResultAdapter mResultAdapter;

    private String mSearchKey;
    private String mSearchType;
    /**
     * 下一次要查询的页，从0开始
     */
    private int mPageId;
    /**
     * 上一页是满页时才可能还有下一页；查询进行中时为false，避免重复查询
     */
    private boolean mHasMore;
    private int mLastItem;
    private List<GroupInfoModel> mGroups = new ArrayList<GroupInfoModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_search);
        mMode = getIntent().getIntExtra(Constants.BUNDLE_MODE, Constants.MODE_SEARCH_GROUP_BY_CATEGROY);

        findViewById(R.id.left_button).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        mKeyEdit = (EditText) findViewById(R.id.group_search_key);
        Button searchButton = (Button) findViewById(R.id.group_search_button);
        searchButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.group_search_list);

        if (mMode == Constants.MODE_SEARCH_GROUP_BY_CATEGROY) {
            title.setText(R.string.group_search);
            initCategroyList();
        } else {
            // Only the category screen has the search box. Every result mode hides it and lists
            // groups instead.
            findViewById(R.id.group_search_bar).setVisibility(View.GONE);
            if (mMode == Constants.MODE_SEARCH_GROUP_BY_CATEGROY_RESULT) {
                title.setText(getIntent().getStringExtra(Constants.BUNDLE_TITLE));
                // The category is the row position from initCategroyList, sent as a string key,
                // e.g. row 3 gives "3". It is 0 when the extra is missing.
                mSearchKey = String.valueOf(getIntent().getIntExtra(Constants.BUNDLE_CATEGROY_MODE, 0));
                mSearchType = SEARCH_TYPE_SORT;
            } else {
                mSearchKey = getIntent().getStringExtra(Constants.BUNDLE_SEARCH_KEY);
                mSearchType = mMode == Constants.MODE_SEARCH_GROUP_BY_ID ? SEARCH_TYPE_ID : SEARCH_TYPE_KEY;
                title.setText(mSearchKey);
            }
            initResultList();
            // The first page is requested at once. mPageId starts at 0 and mHasMore at false, so
            // paging by scrolling waits for this reply.
            search();
        }
    }

    /**
     * 分类列表：每行一个分类名，点击后按该分类查找
     */
    private void initCategroyList() {
        final List<String> titles = GroupUtils.getCategroyTitles(this);
        BaseListAdapter adapter = new BaseListAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LinearLayout.inflate(GroupSearchActivity.this, R.layout.group_catagroy_list_row, null);
                }
                ((TextView) convertView.findViewById(R.id.group_catagroy_name)).setText((String) getItem(position));
                return convertView;
            }
        };
        adapter.setData(titles);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each category opens a new instance of this screen in result mode. The row
                // position is the category index.
                Intent intent = new Intent(GroupSearchActivity.this, GroupSearchActivity.class);
                intent.putExtra(Constants.BUNDLE_MODE, Constants.MODE_SEARCH_GROUP_BY_CATEGROY_RESULT);
                intent.putExtra(Constants.BUNDLE_TITLE, titles.get(position));
                intent.putExtra(Constants.BUNDLE_CATEGROY_MODE, position);
                startActivity(intent);
            }
        });
    }

    /**
     * 结果列表：点击打开群详情，滚动到底且上一页满页时查询下一页
     */
    private void initResultList() {
        mResultAdapter = new GroupResultAdapter();
        mResultAdapter.setData(mGroups);
        mListView.setAdapter(mResultAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GroupSearchActivity.this, GroupDetailActivity.class);
                // The row item is put as a Serializable extra, so GroupInfoModel has to stay
                // serializable.
                intent.putExtra(Constants.BUNDLE_MODEL, (Serializable) mResultAdapter.getItem(position));
                startActivity(intent);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is asked for only when the scroll comes to rest with the last row
                // visible and the previous page came back full.
                if (mLastItem == mResultAdapter.getCount() && scrollState == SCROLL_STATE_IDLE && mHasMore) {
                    search();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first visible 10 plus 8 visible rows gives 18. That equals an
                // 18-row adapter only when the list is scrolled to the end.
                mLastItem = firstVisibleItem + visibleItemCount;
            }
        });
    }

    /**
     * 查询第 mPageId 页
     */
    private void search() {
        // The method returns before mHasMore is touched, so an offline attempt leaves the paging
        // state as it was.
        if (!ConnectionChangedReceiver.isNet()) {
            showToast(R.string.error_code_network_error);
            return;
        }
        // This is cleared before the request so that scroll events while the query runs cannot ask
        // for the same page again. Only a successful reply sets it again.
        mHasMore = false;
        Log.debug(TAG, "search " + mSearchType + " " + mSearchKey + " page " + mPageId);
        GroupManager.getInstance().searchGroupList(mPageId, Var.GROUP_PAGE_SIZE, mSearchKey, mSearchType, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        case R.id.group_search_button:
            String key = mKeyEdit.getText().toString().trim();
            if (StringUtil.isNullOrEmpty(key)) {
                showToast(R.string.group_search_key_empty);
                break;
            }
            // 全是数字时按群号查找，否则按关键字
            Intent intent = new Intent(this, GroupSearchActivity.class);
            // A key made only of digits, e.g. "12345", searches by group id. Anything else, e.g.
            // "abc1", searches by keyword.
            intent.putExtra(Constants.BUNDLE_MODE, key.matches("\\d+") ? Constants.MODE_SEARCH_GROUP_BY_ID
                    : Constants.MODE_SEARCH_GROUP_BY_KEY);
            intent.putExtra(Constants.BUNDLE_SEARCH_KEY, key);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * 查询结果，在通知线程上回调
     */
    @Override
    public void onResponse(final Action action, final int flag, final Object obj) {
        // This listener may hear other group actions, which are ignored.
        if (action != Action.SearchGroupList) {
            return;
        }
        // The reply arrives on another thread. mGroups and the adapter are only changed on the UI
        // thread.
        runOnUiThread(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // On an error mHasMore stays false and mPageId is not advanced, so scrolling no
                // longer loads pages.
                if (flag != 0) {
                    String errInfo = ErrorCodeUtil.getXmppErrInfo(String.valueOf(flag));
                    showToast(errInfo != null ? errInfo : getString(R.string.group_search_failed));
                    return;
                }
                List<GroupInfoModel> page = (List<GroupInfoModel>) obj;
                // A null page leaves the list, mPageId and mHasMore (false) unchanged.
                if (page != null) {
                    mGroups.addAll(page);
                    // A page shorter than Var.GROUP_PAGE_SIZE, including an empty one, is the
                    // last. A last page that is exactly full costs one more query, which comes
                    // back empty.
                    mHasMore = page.size() == Var.GROUP_PAGE_SIZE;
                    mPageId++;
                }
                mResultAdapter.notifyDataSetChanged();
                // This toast depends on the whole list being empty, not on the latest page.
                if (mGroups.isEmpty()) {
                    showToast(R.string.group_search_no_result);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This drops the images that the result rows loaded under this cache type.
        Cache.removeCache(Cache.TYPE.GROUP_SEARCH_ACTIVITY);
        super.onDestroy();
    }

    /**
     * 查找结果的一行：群头像、名称、成员数、简介
     */
    private class GroupResultAdapter extends BaseListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(GroupSearchActivity.this, R.layout.group_list_row, null);
                holder = new ViewHolder();
                holder.head = (ImageView) convertView.findViewById(R.id.group_head);
                holder.name = (TextView) convertView.findViewById(R.id.group_name);
                holder.memberNumber = (TextView) convertView.findViewById(R.id.group_member_number);
                holder.description = (TextView) convertView.findViewById(R.id.group_description);
                holder.vipShow = (TextView) convertView.findViewById(R.id.vip_show);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupInfoModel group = (GroupInfoModel) getItem(position);
            holder.name.setText(group.getGroupName());
            holder.description.setText(group.getGroupDesc());
            // The member count is hidden when it is 0 or less.
            if (group.getMemberCount() > 0) {
                holder.memberNumber.setVisibility(View.VISIBLE);
                holder.memberNumber.setText(String.format(getString(R.string.count), group.getMemberCount()));
            } else {
                holder.memberNumber.setVisibility(View.GONE);
            }
            // The label is shown only for system and tree groups.
            holder.vipShow.setVisibility(group.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue
                    || group.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue ? View.VISIBLE
                    : View.GONE);
            // The id includes the face URL, so a changed picture gets its own cache entry.
            String id = "group_" + group.getGroupId() + "_" + group.getFaceUrl();
            new ImageLoader(holder.head, mListView).load(GroupSearchActivity.this, group,
                    Cache.TYPE.GROUP_SEARCH_ACTIVITY, id, ImageLoader.TYPE.DEFAULT);
            return convertView;
        }
    }

    private static class ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView memberNumber;
        private TextView description;
        private TextView vipShow;
    }
}
