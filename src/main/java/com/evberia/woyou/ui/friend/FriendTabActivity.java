/*
 * Hosts three tab screens, contacts, my friends and find friend, as embedded activities run by a
 * LocalActivityManager, and forwards this activity's lifecycle calls to them. The BUNDLE_TAB_INDEX
 * extra picks the starting tab. On the my-friends tab a menu button opens a popup offering an A–Z
 * list or an expandable list. Choosing one stores the choice under KEY_VIEW_TYPE and sends
 * CHANGEDLIST or CHANGEDEXPAND to the handler the application object returns. The popup is closed
 * on pause and whenever another tab is selected.
 */
package com.evberia.woyou.ui.friend;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.contact.ContactActivity;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class FriendTabActivity extends BasicActivity implements TabHost.OnTabChangeListener, View.OnClickListener{

    public static final String TAG = "FriendTabActivity";
    /**
     * setCurrentTab takes a zero-based position in the order initTabHost adds the tabs: 0
     * contacts, 1 my friends, 2 find friend. So 1 selects my friends and 2 selects find friend.
     */
    public static final int FRIEND_TAB_FRIEND_INDEX = 1;
    public static final int FRIEND_TAB_FIND_FRIEND_INDEX = 2;
    public static final int FRIEND_TAB_FRIEND_ADDRESS_BOOK = 3;
    public static final String BUNDLE_TAB_INDEX = "friend_tab_index";
    private TabHost mTabHost;
    private LocalActivityManager mLocalActivityManager;
    private int mCurrentTabId = FRIEND_TAB_FRIEND_INDEX; // 当前tab，默认打开的是好友tab
    /**
     * Tab indicator views inflated in findView; they must exist before initTabHost uses them,
     * which is why onCreate calls findView first.
     */
    private RelativeLayout layoutContact,layoutMyFriend,layoutAddFriend;
    // 二级View控件mSetFriendView
    private Button mSetFriendView;
    // 应用全局上下文
    private WoYouApp mWoYouApp = null;
    // 消息处理对象
    private MyFriendsActivity.ChangeViewHandler mChangeViewHandler = null;
    // 弹出窗口
    private PopupWindow popupWindow;
    // 是否以AZ形式显示（SharedPreferences键值）
	public static final String KEY_VIEW_TYPE = "myfriends_is_shown_by_AZ";
	// 切换我的好友的显示形式：列表 / 扩展表
	public static final int CHANGEDLIST = 16;
	public static final int CHANGEDEXPAND = 17;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_tab);
        mWoYouApp = (WoYouApp)getApplication();
        // Without the extra, the my-friends tab opens.
        mCurrentTabId = getIntent().getIntExtra(BUNDLE_TAB_INDEX, FRIEND_TAB_FRIEND_INDEX);
        findView();
        initTabHost(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
    	// The tab's screen resumes with this one (it was paused with it), before it, so that this
    	// screen stays the one in front for the app.
    	mLocalActivityManager.dispatchResume();
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	mLocalActivityManager.dispatchPause(isFinishing());
    	// 隐藏窗口
        if(popupWindow!=null && popupWindow.isShowing()) {
        	// Dismissing on pause keeps the popup from staying attached to a window that is
        	// leaving the screen.
        	closePopupWindow();
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	mLocalActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    private void initTabHost(Bundle savedInstanceState){
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The second argument true puts the manager in single mode, where only the current tab's
        // activity is kept resumed.
        mLocalActivityManager = new LocalActivityManager(this, true);
        // Restores the embedded activities' saved state; setup(mLocalActivityManager) must come
        // before addTab, because tabs with Intent content need the manager.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        mLocalActivityManager.dispatchResume();
        mTabHost.setup(mLocalActivityManager);
        // Registered before the tabs are added, so the automatic selection of the first tab during
        // addTab already runs onTabChanged and sets the menu button's visibility.
        mTabHost.setOnTabChangedListener(this);
        Intent contactintent = new Intent(this, ContactActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("friend_contact").setIndicator(layoutContact).setContent(contactintent));
        Intent myfriendintent = new Intent(this, MyFriendsActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("friend_friend").setIndicator(layoutMyFriend).setContent(myfriendintent));
        Intent addfriendintent = new Intent(this, FindFriendActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("friend_add_friend").setIndicator(layoutAddFriend).setContent(addfriendintent));
        mTabHost.setCurrentTab(mCurrentTabId);
    }

    private void findView() {
        layoutContact = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.friend_tab_view, null);
        TextView viewContact = (TextView)layoutContact.findViewById(R.id.tab_btn_view);
        viewContact.setText(R.string.btn_contacttext);
        viewContact.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_contact_picture));
        layoutMyFriend = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.friend_tab_view, null);
        TextView viewMyFriend = (TextView)layoutMyFriend.findViewById(R.id.tab_btn_view);
        viewMyFriend.setText(R.string.btn_myfriendtext);
        viewMyFriend.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_friend_picture));
        layoutAddFriend = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.friend_tab_view, null);
        TextView viewAddFriend = (TextView)layoutAddFriend.findViewById(R.id.tab_btn_view);
        viewAddFriend.setText(R.string.btn_myaddfriendtext);
        viewAddFriend.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_addfriend_picture));
        
        // 二级菜单
        mSetFriendView = (Button)findViewById(R.id.setview_button);
        mSetFriendView.setOnClickListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Must match the "friend_friend" tag given to the my-friends tab in initTabHost; if only
        // one of them changes, the button stays hidden on every tab.
        if (tabId.equals("friend_friend")) {
        	// 我的好友tab下面显示二级菜单
        	mSetFriendView.setVisibility(View.VISIBLE);
        } else {
        	// 隐藏二级菜单
        	closePopupWindow();
        	// 我的好友tab以外时，隐藏切换显示风格的按钮
        	mSetFriendView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug(TAG, "----------onNewIntent---------");
        super.onNewIntent(intent);
    }
    
    // 二级菜单按钮及弹窗按钮点击事件
    public void onClick(View v) {
    	// 获取消息处理对象
    	mChangeViewHandler = mWoYouApp.getHandler();
        switch (v.getId()) {
        // The same button toggles: tapping it again while the popup shows closes it.
        case R.id.setview_button:
        	// 弹出二级菜单
        	if(popupWindow != null && popupWindow.isShowing()) {
        		// 关闭弹窗
        		closePopupWindow();
        	} else {
        		// 弹出窗口
        		showPopupWindow();
        	}
            break;
        case R.id.list_show:
        	// 以列表的形式显示我的好友
        	setShownByAZ(true);
        	// 发送消息
        	mChangeViewHandler.sendEmptyMessage(CHANGEDLIST);
        	// 关闭弹窗
        	closePopupWindow();
            break;
        case R.id.expand_show:
        	// 以扩展表的形式显示我的好友
        	setShownByAZ(false);
        	// 发送消息
        	mChangeViewHandler.sendEmptyMessage(CHANGEDEXPAND);
        	// 关闭弹窗
        	closePopupWindow();
            break;
        default:
            break;
        }
    }
    
	private void setShownByAZ(boolean isShownByAZ) {
		getSharedPreferences().edit()
				.putBoolean(KEY_VIEW_TYPE, isShownByAZ)
				.commit();
	}
    
    // 显示弹出窗口
    private void showPopupWindow() {
    	// The popup and its two buttons are built once and then reused; both buttons send their
    	// taps back to onClick through this.
    	if(popupWindow== null) {
    		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = layoutInflater.inflate(R.layout.popup_window_layout, null);
	        // 按钮响应 
	        Button mListView = (Button) view.findViewById(R.id.list_show);
	        Button mExpandableListView = (Button) view.findViewById(R.id.expand_show);
	        mListView.setOnClickListener(this);
	        mExpandableListView.setOnClickListener(this);
	        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	}
		 // 在下方显示，同时设置弹窗的位置
        popupWindow.showAsDropDown(mSetFriendView, 0, 13);
        popupWindow.update();
    }
    
    // 关闭弹出窗口
    private void closePopupWindow() {
    	// The null check lets this run from onTabChanged and onPause before any popup has been
    	// created.
    	if (popupWindow != null) {
    		popupWindow.dismiss();
    	}
    }

}
