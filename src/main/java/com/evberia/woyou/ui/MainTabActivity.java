package com.evberia.woyou.ui;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.broadcast.BroadcastActivity;
import com.evberia.woyou.ui.friend.FriendTabActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.utils.Log;
import com.huawei.basic.android.im.logic.voip.VoipLogic;
import com.lorremex.R;

/**
 * The main screen after login: a tab host whose tabs hold the conversation list, the friends'
 * broadcasts, the friends and the "more" page (applications, with the way to the settings). The
 * tab shown first comes from the int extra Constants.BUNDEL_TAB_INDEX (Constants.TAB_*); the
 * group tab has no screen of its own in the app, so it is left out and its index opens the
 * current tab. It registers itself with WoYouApp.setMainActivityEntry, and WoYouApp.notifyMessage
 * sends its handler 10003 (a new broadcast, which marks the broadcast tab) and 999999 (quit).
 * It is an ActivityGroup, as a screen whose embedded screens ask for activity results must be:
 * the result comes back to it with the asking screen's id, and the group hands it on. Of what a
 * BasicActivity does it keeps its place in BasicActivity.activityList and the quit; the status
 * handling and the login bar belong to the tab's screen in front.
 */
public class MainTabActivity extends ActivityGroup implements TabHost.OnTabChangeListener {

    public static final String TAG = "MainTabActivity";

    private TabHost mTabHost;

    /**
     * Created on the main thread with the activity, so handleMessage runs there and may touch
     * views.
     */
    private final Handler mHandler = new MainTabHandler();

    /** 广播页签上的新广播标记 */
    private View mBroadcastNewFlag;

    /**
     * BroadcastActivity sends BroadcastActivity.ACTION once it has shown the new broadcasts, which
     * clears the mark.
     */
    private BroadcastReceiver mFeedShownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcastNewFlag.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joining activityList lets quit() finish this screen with the others; finish() removes it
        // again.
        BasicActivity.activityList.add(this);
        setContentView(R.layout.basic_tab);
        // Lets WoYouApp.notifyMessage reach getHandler(); onDestroy clears it.
        WoYouApp.setMainActivityEntry(this);
        initTabHost();
        // Registered after initTabHost, so mBroadcastNewFlag is set before onReceive can use it.
        // It must stay paired with the unregister in onDestroy, which throws for a receiver that
        // was never registered.
        registerReceiver(mFeedShownReceiver, new IntentFilter(BroadcastActivity.ACTION));
    }

    private void initTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Tabs whose content is an Intent need the local activity manager; setup() without it
        // makes addTab fail.
        mTabHost.setup(getLocalActivityManager());
        addTab(Constants.TAB_TALK, R.string.tab_talkLabel, R.drawable.ic_tab_talk_picture,
                ConversationListActivity.class);
        View broadcastTab = addTab(Constants.TAB_BROADCAST, R.string.tab_broadcastLabel,
                R.drawable.ic_tab_broadcast_picture, BroadcastActivity.class);
        // Must come after the broadcast tab is added; the receiver and markNewBroadcast both use
        // this view.
        mBroadcastNewFlag = broadcastTab.findViewById(R.id.tab_new_flag);
        addTab(Constants.TAB_FRIEND, R.string.tab_friendLabel, R.drawable.ic_tab_friend_picture,
                FriendTabActivity.class);
        addTab(Constants.TAB_MORE, R.string.tab_moreLabel, R.drawable.ic_tab_more_picture,
                PrivacyApplyActivity.class);
        mTabHost.setOnTabChangedListener(this);
        // Runs after all tabs exist, since the selection goes by tag.
        selectTab(getIntent());
    }

    /**
     * Adds a tab tagged with its Constants.TAB_* value.
     *
     * @return the tab's indicator view
     */
    private View addTab(int index, int labelId, int iconId, Class<?> screen) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.basic_tab_view, null);
        TextView tabView = (TextView) indicator.findViewById(R.id.tab_btn_view);
        tabView.setText(labelId);
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        // The tag is the TAB_* number as text, and selectTab and markNewBroadcast match against
        // that form.
        mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(index)).setIndicator(indicator)
                .setContent(new Intent(this, screen)));
        return indicator;
    }

    /**
     * Shows the tab the intent names, if any; an index without a tab leaves the current one.
     */
    private void selectTab(Intent intent) {
        if (intent.hasExtra(Constants.BUNDEL_TAB_INDEX)) {
            mTabHost.setCurrentTabByTag(String.valueOf(intent.getIntExtra(
                    Constants.BUNDEL_TAB_INDEX, Constants.TAB_TALK)));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug(TAG, "----------onNewIntent---------");
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the first launch intent.
        setIntent(intent);
        selectTab(intent);
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.debug(TAG, "tab: " + tabId);
    }

    /** WoYouApp.notifyMessage sends 10003 and 999999 here. */
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void finish() {
        // quit() loops until activityList is empty, so this removal must stay, or that loop never
        // ends.
        BasicActivity.activityList.remove(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFeedShownReceiver);
        WoYouApp.setMainActivityEntry(null);
        super.onDestroy();
    }

    /**
     * Ends the app as BasicActivity.quit(false) does: every screen finished, VoIP logged out, the
     * service stopped and the process killed.
     */
    private void quit() {
        // commit writes synchronously, so both flags reach storage before the process is killed
        // below.
        getSharedPreferences("com.lorremex.woyou", MODE_PRIVATE).edit().putBoolean("isQuit", true)
                .putBoolean("isLogin", false).commit();
        // Each finish() is expected to remove its screen from the list; otherwise get(0) returns
        // the same screen forever.
        while (BasicActivity.activityList.size() > 0) {
            BasicActivity.activityList.get(0).finish();
        }
        VoipLogic.getInstance().logout();
        WoYouApp.getContext().stopService();
        SystemClock.sleep(100);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Marks the broadcast tab while another tab is shown; BroadcastActivity then fetches the new
     * broadcasts when it is next shown. On its own tab it refreshes by itself.
     */
    private void markNewBroadcast() {
        // Compared in the tag's text form. On the broadcast tab itself nothing is marked.
        if (!String.valueOf(Constants.TAB_BROADCAST).equals(mTabHost.getCurrentTabTag())) {
            BroadcastActivity.setHaveNewBroadcast();
            mBroadcastNewFlag.setVisibility(View.VISIBLE);
        }
    }

    private class MainTabHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constants.MessageType.QUIT_BROADCAST:
                quit();
                break;
            case Constants.MessageType.DEF_RECEIVE_BROADCAST:
                markNewBroadcast();
                break;
            // Other message types are ignored.
            default:
                break;
            }
        }
    }
}
