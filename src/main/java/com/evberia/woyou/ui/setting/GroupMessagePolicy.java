package com.evberia.woyou.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Per-group message receiving, opened from MessageTipsSettingsActivity. Lists the groups the user
 * has joined (tree groups excluded, as on the group detail screen) with a receive check box; a
 * change goes to the server as the member's receive policy (2 receive, 5 don't) through
 * GroupManager.updateMemberInfo, and is stored in the group table once the server accepts it.
 */
public class GroupMessagePolicy extends BasicActivity implements View.OnClickListener, GroupListener {

    private static final int POLICY_RECEIVE = 2;
    private static final int POLICY_REFUSE = 5;

    private String mUserSysId;
    private GroupPolicyAdapter mAdapter;
    /**
     * Changes sent and not yet answered, oldest first. The reply carries no group id, so replies
     * are matched to changes in the order they were sent.
     */
    private LinkedList<GroupInfoModel> mPending = new LinkedList<GroupInfoModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_group_message);
        mUserSysId = Config.getInstance().getUserid();

        findViewById(R.id.left_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.group_message_policy);
        ListView listView = (ListView) findViewById(R.id.group_message_list);
        listView.setEmptyView(findViewById(R.id.group_message_empty));
        mAdapter = new GroupPolicyAdapter();
        mAdapter.setData(getJoinedGroups());
        listView.setAdapter(mAdapter);
    }

    private List<GroupInfoModel> getJoinedGroups() {
        List<GroupInfoModel> groups = new ArrayList<GroupInfoModel>();
        List<GroupInfoModel> all = GroupInfoDbAdapter.getInstance(this).queryAll(mUserSysId);
        if (all != null) {
            for (GroupInfoModel group : all) {
                if (GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(group.getAffiliation())
                        || group.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue) {
                    continue;
                }
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            finish();
            break;
        default:
            break;
        }
    }

    private void changePolicy(GroupInfoModel group, CheckBox checkBox) {
        if (!ConnectionChangedReceiver.isNet()) {
            checkBox.setChecked(!checkBox.isChecked());
            showToast(R.string.error_code_network_error);
            return;
        }
        int policy = checkBox.isChecked() ? POLICY_RECEIVE : POLICY_REFUSE;
        group.setRecvRolicy(policy);
        mPending.add(group);
        GroupManager.getInstance().updateMemberInfo(null, null, policy, policy, group.getGroupId(), this);
    }

    /**
     * Reply to updateMemberInfo, on the thread that delivered the notification.
     */
    @Override
    public void onResponse(final Action action, final int flag, Object obj) {
        if (action != Action.UpdateMemberInfo) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GroupInfoModel group = mPending.poll();
                if (group == null) {
                    return;
                }
                if (flag == 0) {
                    GroupInfoDbAdapter.getInstance(GroupMessagePolicy.this).updateByGroupId(mUserSysId,
                            group.getGroupId(), group);
                } else {
                    // The server kept the old policy: show it again.
                    group.setRecvRolicy(group.getRecvRolicy() == POLICY_REFUSE ? POLICY_RECEIVE : POLICY_REFUSE);
                    mAdapter.notifyDataSetChanged();
                    String errInfo = ErrorCodeUtil.getXmppErrInfo(String.valueOf(flag));
                    showToast(errInfo != null ? errInfo : getString(R.string.request_fail));
                }
            }
        });
    }

    /**
     * One row per group: its name and whether its messages are received.
     */
    private class GroupPolicyAdapter extends BaseListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LinearLayout.inflate(GroupMessagePolicy.this, R.layout.group_row, null);
            }
            final GroupInfoModel group = (GroupInfoModel) getItem(position);
            ((TextView) convertView.findViewById(R.id.group_tv)).setText(group.getGroupName());
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_choose_receive);
            checkBox.setChecked(group.getRecvRolicy() != POLICY_REFUSE);
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changePolicy(group, checkBox);
                }
            });
            return convertView;
        }
    }
}
