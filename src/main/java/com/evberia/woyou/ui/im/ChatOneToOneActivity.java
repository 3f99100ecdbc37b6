/*
 * One-to-one chat screen built on ChatActivity. onCreate registers observers on the partner's
 * friend-manager URI and message-history URI. It then calls init, which marks messages read, sets
 * the title and avatar bitmap, loads and requeries the list, scrolls to the end and restores the
 * draft. Later contact changes either close the screen or switch its title bar and bottom bar to
 * friend mode.
 */
package com.evberia.woyou.ui.im;

import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

public class ChatOneToOneActivity extends ChatActivity {

    private ContentObserver mFriendManagerObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFriendManagerObserver = new FriendManagerObserver(mObserverHandler);
        getContentResolver().registerContentObserver(
                Uri.withAppendedPath(URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI, mAccountTo), false,
                mFriendManagerObserver);

        mHistoryObserver = new MessageHistoryObserver(mObserverHandler);
        getContentResolver().registerContentObserver(Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI, mAccountTo),
                false, mHistoryObserver);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFriendManagerObserver != null) {
            getContentResolver().unregisterContentObserver(mFriendManagerObserver);
            mFriendManagerObserver = null;
        }
    }

    /**
     * refreshFriendInfo runs before loadAdapter; its list refresh is skipped while mListAdapter is
     * null. The return value is fixed at true.
     */
    protected boolean init() {
        changeAllTextOrImageMsgToReaded();
        refreshFriendInfo();
        loadAdapter(mHistoryListView);
        onCursorRequery();
        scrollToLastItemOnUI();
        loadDraft();
        return true;
    }

    /**
     * 刷新好友信息
     */
    private void refreshFriendInfo() {
        // The avatar is chosen in this order: the secretary icon for account "10010"; a bundled
        // face resource when the contact's face URL is a system one mapping to an id other than
        // -1; otherwise the stored face bytes decoded with getBitmapOptions(). If none applies, a
        // bitmap already in mUserFaceBmp is kept, and only a null one falls back to
        // default_contact_icon.
        String title = null;
        if ("10010".equals(mAccountTo)) {
            title = getResources().getString(R.string.woyou_sec);
            mUserFaceBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_secretary);// 得到mUserFaceBmp
        } else {
            mContactInfoModel = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdWithPrivate(getUserId_2(),
                    mAccountTo);
            if (mContactInfoModel != null) {
                title = mContactInfoModel.getDisplayName();
                if (SystemFacesUtil.isSystemFaceUrl(mContactInfoModel.getFaceUrl())) {
                    int faceIconId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(mContactInfoModel.getFaceUrl());
                    if (faceIconId != -1) mUserFaceBmp = BitmapFactory.decodeResource(getResources(), faceIconId);
                } else {
                    byte[] faceBytes = mContactInfoModel.getFaceBytes();
                    if (faceBytes != null) {
                        mUserFaceBmp = BitmapFactory.decodeByteArray(faceBytes, 0, faceBytes.length, getBitmapOptions());
                    }
                }
            }

        }

        // The title falls back to the account id when the contact record is missing or its display
        // name is null or empty.
        if (StringUtil.isNullOrEmpty(title)) {
            title = mAccountTo;
        }

        if (mUserFaceBmp == null) {
            mUserFaceBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_contact_icon);
        }
        mTitleText = StringUtil.getString(title);
        getTitleView().setText(mTitleText);
        // Notifies the list so it redraws with the title and avatar just set.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 当前聊天对象是否为好友
     * 
     * @return 好友类型为0时返回true
     */
    private boolean isFriend() {
        // Returns true only when a record exists and its friend type is 0; a missing record counts
        // as not a friend.
        boolean isFriend = false;
        ContactInfoModel model = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(getUserId_2(),
                mAccountTo);
        if (model != null && model.getFriendType() == 0) {
            isFriend = true;
        }
        return isFriend;
    }

    private class FriendManagerObserver extends ContentObserver {

        public FriendManagerObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Contact changes are ignored outside conversation mode. When isContactor() is false,
            // needFinish is set and the screen closes at once unless it is paused; while paused,
            // only the flag is set.
            if (!isConvsationMode()) {
                return;
            }

            if (!isContactor()) {
                needFinish = true;
                if (!isPaused) {
                    finish();
                }
            } else {
                if (isFriend()) { // 且是朋友
                    // The image resource is left unchanged in temp-group mode. For account "10010"
                    // the title image is hidden even though it was made visible above.
                    setCurrentChatType(0);
                    mRightTitleButton.setVisibility(View.GONE);
                    mRightTitleImage.setVisibility(View.VISIBLE);
                    setBottomBar();
                    if (!isTempGroupMode()) {
                        mRightTitleImage.setImageResource(R.drawable.add_friend_bg);
                    }
                    if ("10010".equals(mAccountTo)) {
                        mRightTitleImage.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

}
