/*
 * Group chat screen built on ChatActivity. onCreate reads an optional notice from the intent and
 * registers content observers on the group's info URI and its message-history URI. It then calls
 * init, which marks messages read, loads and requeries the history list, scrolls to the end,
 * registers a receiver for the "new_notice_come" broadcast and sets the title. The notice banner
 * is recomputed on every resume and on every group-info change, and it is hidden when tapped. The
 * receiver raises a notification sound for this group only while the screen is not paused.
 */
package com.evberia.woyou.ui.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.group.GroupNoticeActivity;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.List;

public class ChatOneToManyActivity extends ChatActivity {

    private NoticenBroadcastReceiver mNoticeBroadcastReceiver;
    private GroupManagerObserver mGroupManagerObserver;
    private View noticeView;
    /**
     * Notice passed in the "NoticeString" extra. showGroupNotice shows it once and then clears it,
     * so later calls fall back to the database.
     */
    private String noticeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noticeStr = getIntent().getStringExtra("NoticeString");

        mGroupManagerObserver = new GroupManagerObserver(mObserverHandler);
        // Observes the group-info URI with "<userId>/<groupId>" appended, so user 42 and group g7
        // give ".../42/g7". Because notifyForDescendants is false, changes on deeper paths are not
        // delivered.
        getContentResolver().registerContentObserver(
                Uri.withAppendedPath(URIField.GROUPINFO_URI, "" + getUserId_2() + "/" + mAccountTo), false, mGroupManagerObserver);

        mHistoryObserver = new MessageHistoryObserver(mObserverHandler);
        getContentResolver().registerContentObserver(
                Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI, mAccountTo), false, mHistoryObserver);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showGroupNotice();
    }

    @Override
    protected void onDestroy() {
        isPaused = false;
        super.onDestroy();
        if (mNoticeBroadcastReceiver != null) {
            unregisterReceiver(mNoticeBroadcastReceiver);
        }
        if (mGroupManagerObserver != null) {
            getContentResolver().unregisterContentObserver(mGroupManagerObserver);
            mGroupManagerObserver = null;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        noticeView = findViewById(R.id.tmp_layout_03);
        noticeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tmp_layout_03:
            // The notice screen gets the group id in "GROUP_ID". Hiding the banner here does not
            // last: onResume runs showGroupNotice again and can show it while the bulletin is
            // still set.
            Intent intent = new Intent(this, GroupNoticeActivity.class);
            intent.putExtra("GROUP_ID", mAccountTo);
            startActivity(intent);
            noticeView.setVisibility(View.GONE);
            break;

        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * Runs after both observers are registered in onCreate. The return value is fixed at false,
     * whereas the one-to-one screen's init returns true.
     */
    public boolean init() {
        changeAllTextOrImageMsgToReaded();
        loadAdapter(mHistoryListView);
        onCursorRequery();
        scrollToLastItemOnUI();

        IntentFilter filter = new IntentFilter();
        filter.addAction("new_notice_come");
        mNoticeBroadcastReceiver = new NoticenBroadcastReceiver();
        registerReceiver(mNoticeBroadcastReceiver, filter);
        refreshGroupInfo();
        return false;
    }

    /**
     * 刷新群聊信息
     */
    private void refreshGroupInfo() {
        // The title falls back to the group id when no record exists or its name is null or empty;
        // a group named "" with id g7 is titled g7.
        String title = null;
        GroupInfoModel model = GroupInfoDbAdapter.getInstance(this).queryByGroupIdNoUnion(getUserId_2(), mAccountTo);
        if (model != null) {
            title = model.getGroupName();
        }
        if (StringUtil.isNullOrEmpty(title)) {
            title = mAccountTo;
        }
        mTitleText = StringUtil.getString(title);
        getTitleView().setText(mTitleText);
    }

    /**
     * Re-evaluates the notice banner when the observed group-info URI changes. onChange is
     * dispatched through the mObserverHandler passed at construction.
     */
    private class GroupManagerObserver extends ContentObserver {

        public GroupManagerObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            showGroupNotice();
        }

    }

    @Override
    protected void showGroupNotice() {
        // The banner source is chosen in priority order: first the one-shot intent notice, then
        // the group bulletin, then an unread message with type 6, status 11 and non-empty content.
        // Nothing changes outside fixed-group mode or when no group record is found, so in those
        // cases the banner keeps its previous visibility.
        if (isFixedGroupMode()) {

            if (!StringUtil.isNullOrEmpty(noticeStr)) {
                noticeView.setVisibility(View.VISIBLE);
                TextView noticeText = (TextView)noticeView.findViewById(R.id.notice_message_text);
                noticeText.setText(noticeStr);
                noticeStr = null;
            } else {
                // Unlike refreshGroupInfo, this lookup uses Config's user id and queryByGroupId
                // rather than getUserId_2 and the NoUnion query.
                GroupInfoModel model = GroupInfoDbAdapter.getInstance(WoYouApp.getContext()).queryByGroupId(
                        Config.getInstance().getUserid(), mAccountTo);
                if (model != null) {
                    String notice = model.getGroupBulletin();
                    if (!StringUtil.isNullOrEmpty(notice)) {
                        noticeView.setVisibility(View.VISIBLE);
                        TextView noticeText = (TextView)noticeView.findViewById(R.id.notice_message_text);
                        noticeText.setText(notice);
                    } else {
                        List<GroupMessageModel> msList = GroupMessageDbAdapter.getInstance(this)
                                .queryAllUnreadMessageByGroupId(Config.getInstance().getUserid(), mAccountTo);
                        GroupMessageModel msgModel = null;
                        if (msList != null) {
                            // There is no break, so each match overwrites msgModel and the last
                            // matching element in the returned list wins.
                            for (GroupMessageModel gmm : msList) {
                                if (gmm.getMsgType() == 6 && gmm.getMsgStatus() == 11) {
                                    msgModel = gmm;
                                }
                            }
                        }
                        if (msgModel != null && !StringUtil.isNullOrEmpty(msgModel.getMsgContent())) {
                            noticeView.setVisibility(View.VISIBLE);
                            TextView noticeText = (TextView)noticeView.findViewById(R.id.notice_message_text);
                            noticeText.setText(msgModel.getMsgContent());
                        } else {
                            noticeView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    protected class NoticenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // equals is called on mAccountTo, so a missing GROUP_ID extra fails the check and the
            // broadcast is ignored, just as it is while paused.
            if (isPaused || !mAccountTo.equals(intent.getStringExtra("GROUP_ID"))) {
                return;
            }
            // Sound type stays 1 unless the "VoiceTips" setting, or failing that "VoiceTipsGroup",
            // has value "1" in any letter case, in which case it is 2. The group key is read only
            // when the first key is not "1".
            int soundType = 1;

            UserConfigModel configModel = new UserConfigModel();
            UserConfigDbAdapter configDbAdapter = UserConfigDbAdapter.getInstance(ChatOneToManyActivity.this);
            configModel = configDbAdapter.queryByKey(Config.getInstance().getUserid(), "VoiceTips");
            if (configModel != null && "1".equalsIgnoreCase(configModel.getValue())) {
                soundType = 2;
            } else {
                configModel = configDbAdapter.queryByKey(Config.getInstance().getUserid(), "VoiceTipsGroup");
                if (configModel != null && "1".equalsIgnoreCase(configModel.getValue())) {
                    soundType = 2;
                }
            }

            NotificationUtils.notifyChat(NotificationUtils.ID.NTF_ID_UNREAD_MSG, soundType);
        }
    }

}
