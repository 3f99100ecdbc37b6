/*
 * Lists the ways to look for new friends and sends each tap to its next screen. The four search
 * buttons open FindFriendResultListActivity through the private startActivity(int) overload, each
 * with its own result_mode value, and the two invite buttons open invite screens. The map search
 * first shows a tips dialog until the user turns it off, which is remembered in shared
 * preferences. When no blog is bound, the blog-invite button sends request 102 through BlogManager
 * and the choice is made later in onResult. Preferences, dialogs and result-list intents all use
 * the parent activity as context, so the screen expects to run embedded inside a hosting activity.
 */
package com.evberia.woyou.ui.friend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

/**
 * 添加好友通过activity
 */
public class FindFriendActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Holds the parent activity from onCreate, not this activity; getParent() gives null when the
     * activity is not embedded, and both the map search and startActivity(int) use this field
     * directly.
     */
    private Context mContext;

    /**
     * Preference key for whether the map tips dialog is still due; a missing entry reads as true,
     * so the dialog keeps showing until a confirm with the box ticked stores false.
     */
    private String SHARE_UPLOAD_LOCATION = "show_upload_location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_find_friend);
        mContext = this.getParent();

        findViewById(R.id.find_by_id).setOnClickListener(this);// 通过ID查找
        findViewById(R.id.find_by_details).setOnClickListener(this);// 通过详细条件查找
        findViewById(R.id.find_maybe_known).setOnClickListener(this);// 可能认识的人
        findViewById(R.id.find_by_location).setOnClickListener(this);// 查看地图
        findViewById(R.id.invite_by_contact).setOnClickListener(this);// 通过通讯录邀请来
        findViewById(R.id.invite_by_blogfriends).setOnClickListener(this);// 通过邀请微博联系人来
    }

    @Override
    public void onResult(int what, Response response) {
        super.onResult(what, response);
        // A null response ends handling here, so the blog request then opens neither the invite
        // screen nor the bind screen.
        if (response != null) {
            switch (what) {
                // Matches the request code passed to BlogManager.send in onClick; Config.BIND_BLOG
                // is read again here instead of reusing the earlier null result.
                case 102:// 检查是否绑定微博
                    if (Config.BIND_BLOG != null) {
                        // 已经绑定
                        Intent inviteblogIntent = new Intent(
                                FindFriendActivity.this,
                                InviteBlogFriendsActivity.class);
                        startActivity(inviteblogIntent);
                    } else {
                        // 没有绑定，提示去绑定
                        startBindBlog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 启动绑定微博
    private void startBindBlog() {
        try {
            Intent toBindIntent = new Intent(FindFriendActivity.this,
                    BindBlogActivity.class);
            startActivity(toBindIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The search buttons map to result modes: by ID 1, by details 2, maybe-known 0, map 3,
            // all passed in the result_mode extra.
            case R.id.find_by_id:
                startActivity(1);
                break;
            case R.id.find_by_details:
                startActivity(2);
                break;
            case R.id.find_maybe_known:
                startActivity(0);
                break;
            case R.id.find_by_location:
                // 判断是否已经提示过
                SharedPreferences settings = mContext.getSharedPreferences("com.lorremex.woyou", Context.MODE_PRIVATE);// 打开之前储存的键值对
                // Example: on first use nothing is stored, so needTips is true and the dialog
                // appears; after one confirm with the box ticked, false is stored and later taps
                // go straight to mode 3.
                boolean needTips = settings.getBoolean(SHARE_UPLOAD_LOCATION, true);
                if (needTips) {
                    // 弹确认框，提示用户
                    View dialogView = getLayoutInflater().inflate(
                            R.layout.friend_location_tips_dialog, null);
                    final CheckBox showTips = (CheckBox) dialogView
                            .findViewById(R.id.showTips);
                    showTips.setChecked(true);
                    // The negative button has no listener, so cancel only closes the dialog,
                    // without storing the flag or opening results.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.prompt)
                            .setView(dialogView)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // commit() writes synchronously, so the flag is stored
                                            // before the results screen starts; a confirm with the
                                            // box unticked opens the results but keeps the prompt
                                            // for next time.
                                            if (showTips.isChecked()) {
                                                SharedPreferences settings = mContext
                                                        .getSharedPreferences(
                                                                "com.lorremex.woyou",
                                                                Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings
                                                        .edit();
                                                editor.putBoolean(
                                                        SHARE_UPLOAD_LOCATION,
                                                        false);
                                                editor.commit();// 提交修改后的键值对
                                            }
                                            startActivity(3);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    startActivity(3);
                }
                break;
            case R.id.invite_by_contact:
                intent = new Intent();
                intent.setClass(this, InviteContactListActivity.class);
                startActivity(intent);
                break;
            // When no blog is bound, no screen opens right away; the choice waits for onResult
            // with code 102.
            case R.id.invite_by_blogfriends:
                // 检查是否绑定微博
                if (Config.BIND_BLOG == null) {
                    // 未绑定，则请求微博服务获取个人信息
                    new BlogManager().send(FindFriendActivity.this,
                            null, 102, null);
                } else {
                    // 已绑定，直接打开邀请页面
                    Intent inviteblogIntent = new Intent(FindFriendActivity.this,
                            InviteBlogFriendsActivity.class);
                    startActivity(inviteblogIntent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backToHome();
    }

    /**
     * Overload taking the search mode; the Intent is built from mContext, the parent activity, but
     * started through this activity.
     */
    private void startActivity(int mode) {
        Intent intent = new Intent(mContext, FindFriendResultListActivity.class);
        intent.putExtra("result_mode", mode);
        startActivity(intent);
    }

}
