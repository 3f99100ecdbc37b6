/*
 * Wraps the group operations of an XMPP group service for the rest of the app. Each public request
 * method builds a command XML from a GroupData class, registers a GroupListener under the notify
 * id its reply arrives on, and sends the command through WoYouApp.executeCommand, returning only
 * the immediate send result. Replies arrive later through onReceiver, which switches on the notify
 * id, parses the XML into a GroupNotification type, updates the local group, member, conversation
 * and face tables where needed, and hands a GroupResponse to onResponse, which calls the listeners
 * stored for that id. The user JID, account and system id cached by updateUserAccount go into
 * every request and key every database call. The shared pageId field ties getMemberList to the
 * member refreshes this class starts on its own while handling group lists and member info.
 */
package com.evberia.woyou.logic.group;

import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.group.GroupUtils;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.LockFactory;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群管理逻辑
 */
public class GroupManager implements WoYouApp.INotifyListener{
    private final String TAG = "GroupManager";
    /**
     * Receiver of the commands not tied to one group: create, list and search. Commands about a
     * single group are addressed to that group's JID built by UriUtil.buildXmppGroupJID.
     */
    private final String GROUP_SERVER_ID = UriUtil.getGroupServiceUri();
    /**
     * Passed to every executeCommand and every WoYouApp.register call, so all replies this class
     * handles arrive under this component id.
     */
    private final String COMPONENT_ID = "{32B8580E-E3D7-4a7a-8919-342A67928489}";
    
    /**
     * Created eagerly when the class is first used, so the constructor reads the current user from
     * Config and registers its two listener-less notifications at that moment.
     */
    private static GroupManager sMe = new GroupManager();
    private WoYouApp mWoYouApp;
    /**
     * Maps a notify id to the listeners waiting for that reply. A key being present also records
     * that WoYouApp.register has already been called for that id, which is how register avoids
     * registering it twice.
     */
    private HashMap<Integer, ArrayList<GroupListener>> mListenerMap;
    /**
     * These three values are filled only by updateUserAccount. Every request XML uses mUserJid as
     * the sender, and most database calls are keyed by mUserSysId.
     */
    private String mUserSysId;
    private String mUserAccount;
    private String mUserJid;
    private GroupInfoDbAdapter mGroupInfoDbAdapter;
    private GroupMemberDbAdapter mGroupMemberDbAdapter;
    private ConversationDbAdapter mConversationDbAdapter;
    /**
     * Held only inside unregisterGroupListener.
     */
    private Object mLock = LockFactory.getLock();
    /**
     * Page id from the latest getMemberList call. handleGetGroupList and handleMemberInfo reuse it
     * when they request member lists on their own.
     */
    private int pageId;
    
    private GroupManager() {
        mWoYouApp = WoYouApp.getContext();
        mGroupInfoDbAdapter = GroupInfoDbAdapter.getInstance(mWoYouApp);
        mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(mWoYouApp);
        mConversationDbAdapter = ConversationDbAdapter.getInstance(mWoYouApp);
        mListenerMap = new HashMap<Integer, ArrayList<GroupListener>>();
        

        // Must run before any command is built, since every XML builder reads mUserJid.
        updateUserAccount();
        
        // Registering these ids with no listener makes the notifications handled by
        // handleQuitGroup and handleMemberInfo reach onReceiver even when no caller has asked for
        // them.
        register(4110, null);
        register(4135, null);
    }
    
    /**
     * 更新userAccount、userJid、userSysId
     */
    public void updateUserAccount() {
        // Config is read only here. After the logged-in account changes, this method has to be
        // called again, or later requests and database calls keep the old identity.
        mUserSysId = Config.getInstance().getUserid();
        mUserAccount = Config.getInstance().getUserAccount();
        // The JID is derived from the account rather than read from Config, so it always matches
        // mUserAccount as of this call.
        mUserJid = UriUtil.buildXmppJid(mUserAccount);
        Log.debug(TAG, "mUserSysId : " + mUserSysId);
        Log.debug(TAG, "mUserAccount : " + mUserAccount);
        Log.debug(TAG, "mUserJid : " + mUserJid);
    }

    public static GroupManager getInstance() {
        // The same instance serves every caller, so listener registrations made by one screen
        // affect the others that use the same notify id.
        return sMe;
    }
    
    @Override
    public void onReceiver(String componentId, int notifyId, String content) {
        GroupResponse groupResponse = null;
        
        switch (notifyId) {
            case 4097:
                groupResponse = handleCreateGroup(content);
                break;
            case 4117:
                groupResponse = handleGetGroupList(content);
                break;
            case 4115:
                groupResponse = handleDeleteGroup(content);
                break;
            case 4118:
                groupResponse = handleSearchGroupList(content);
                break;
            case 4121:
                groupResponse = handleAssignmentGroup(content);
                break;
            case 4111:
                groupResponse = handleRemoveMember(content);
                break;
            case 4126:
                groupResponse = handleUpdateMemberInfo(content);
                break;
            case 4120:
                groupResponse = handleGetMemberList(content);
                break;
            case 4140:
                groupResponse = handleMemberInvite(content);
                break;
            case 4141:
                groupResponse = handleMemberInviteAccept(content);
                break;
            case 4142:
                groupResponse = handleDecline(content);
                break;
            case 4143:
                // 4143 has no handler of its own. The reply is parsed as the base notification,
                // and only its error code reaches the listeners that declineJoin registered, under
                // the action JoinGroupDeclined.
                groupResponse = getGroupResponse(GroupListener.Action.JoinGroupDeclined,
                        parseXmlString(GroupNotification.GroupNotificationBase.class, content), null);
                break;
            case 4122:
                groupResponse = handleGetConfigInfo(content);
                break;
            case 4123:
                groupResponse = handleSubmitConfigInfo(content);
                break;
            case 4139:
                groupResponse = handleMemberJoinApply(content);
                break;
            case 4110:
                groupResponse = handleQuitGroup(content);
                break;
            case 4127:
                groupResponse = handleGetMemberPresence(content);
                break;
            case 4125:
                groupResponse = handleMemberChangeNick(content);
                break;
            case 4135:
                // There is no break, so control falls into default. That is harmless because
                // handleMemberInfo always returns null, so this id never reaches listeners.
                groupResponse = handleMemberInfo(content);
            default:
                break;
        }
        
        // Unpacks the response so onResponse can pass the action, error code and payload to each
        // listener as separate arguments.
        if (groupResponse !=  null) {
            onResponse(notifyId, groupResponse.action, groupResponse.errorCode, groupResponse.obj);
        }
    }

    /**
     * 创建群
     * @param group
     * @param gListener
     */
    public int createGroup(GroupInfoModel group, GroupListener gListener) {
        // Registers for the reply before sending, so the listener is in place when onReceiver
        // runs. The returned int is only the immediate send result; the new group arrives later as
        // the GroupInfoModel payload of the CreateGroup action.
        Log.debug(TAG, "createGroup");
        int result = -1;

        // register replaces the listener list for this id, so a listener from an earlier
        // createGroup that has not been answered yet stops receiving callbacks.
        register(4097, gListener);
        result = executeCommand(COMPONENT_ID, 402, createGroupXml(group));

        return result;
    }
    
    /**
     * 获取群列表
     */
    public int getGroupList() {
    	// Passing null still goes through register, which empties the listener list for this id.
    	// The reply then only updates the database, and any screen that was waiting on a group
    	// list is no longer called.
    	return getGroupList(null);
    }
    
    /**
     * 获取群列表
     */
    public int getGroupList(GroupListener gListener) {
        // The reply is reconciled with the local group table in handleGetGroupList. Listeners then
        // receive only the groups that were not stored before, or null when no list could be
        // built.
        Log.debug(TAG, "getGroupList");
        int result = -1;

        register(4117, gListener);
        result = executeCommand(COMPONENT_ID, 421, getGroupListXml());

        return result;
    }
    
    /**
     * 删除群
     */
    public int deleteGroup(String groupJid, String reason, GroupListener gListener) {
        // groupJid is a plain group id that buildXmppGroupJID turns into an address. Local rows
        // are removed only when the reply arrives, and only for the group named in the reply's
        // from value.
        Log.debug(TAG, "deleteGroup");
        int result = -1;

        register(4115, gListener);
        result = executeCommand(COMPONENT_ID, 420, deleteGroupXml(UriUtil.buildXmppGroupJID(groupJid), reason));

        return result;
    } 
    
    /**
 * 群主群转让
 */
	public int assignmentGroupAffiliation(String groupId, GroupMemberModel memberInfo, GroupListener gListener) {
		// Hands ownership to memberInfo's user: the command sets that member's affiliation to the
		// owner code name. The reply reaches listeners as AssignMent with no payload, and no local
		// row is changed.
		int result = -1;
		register(4121, gListener);

		result = executeCommand(COMPONENT_ID, 424, assignmentGroupXml(UriUtil.buildXmppGroupJID(groupId), memberInfo
				.getMemberUserId()));
		return result;
	}

	private String assignmentGroupXml(String strTo, String itemJid) {
		// The sender is the current user and the receiver is the group JID built by the caller.
		// Only the target member's JID and the owner affiliation are added.
		String xmlData = null;
		GroupData.MemberSetAffiliationCmdData groupData = new GroupData.MemberSetAffiliationCmdData();
		groupData.setFrom(mUserJid);
		groupData.setTo(strTo);
		groupData.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName);
		// If the user JID built from the member's id contains "/woclient", that part is removed
		// before it is placed in the command.
		groupData.setJid(UriUtil.buildXmppJid(itemJid).replace("/woclient", ""));

		xmlData = groupData.makeCmdData();

		return xmlData;
	}
    
    /**
     * 查询群
     */
    public int searchGroupList(int pageID, int pageSize, String searchKey, String searchType, GroupListener gListener) {
        // Search results are not written to the group table. handleSearchGroupList only converts
        // them into GroupInfoModel objects for the listener, although conversion also passes each
        // logo to FaceManager.updateFace.
        Log.debug(TAG, "searchGroupList");
        int result = -1;

        register(4118, gListener);
        result = executeCommand(COMPONENT_ID, 422, searchGroupListXml(pageID, pageSize, searchKey, searchType));

        return result;
    }
    
    /**
     * 群主踢群成员
     */
    public int removeMemberByBatch(String[] memberJids, String reason, String to, String affiliation, GroupListener gListener) {
        // All memberJids go out in one command with a shared reason and affiliation. The local
        // member table is not changed here or in handleRemoveMember; only a later member-list
        // reply drops members the server no longer lists.
        Log.debug(TAG, "removeMember");
        int result = -1;

        register(4111, gListener);
        result = executeCommand(COMPONENT_ID, 414, removeMemberXml(memberJids, reason, UriUtil.buildXmppGroupJID(to), affiliation));

        return result;
    }
    
    /**
     * 更改群用户信息
     */
    public int updateMemberInfo(String describe, String logo, int mobilePolicy, int pcpolicy, String to, GroupListener gListener) {
        // Sends the current user's describe, logo and the two policy values for the group at to.
        // The reply carries only an error code, and nothing local is changed.
        Log.debug(TAG, "updateMemberInfo");
        int result = -1;

        register(4126, gListener);
        result = executeCommand(COMPONENT_ID, 431, updateMemberInfoXml(describe, logo, mobilePolicy, pcpolicy,UriUtil.buildXmppGroupJID(to)));

        return result;
    }
    
    /**
     * 获取群成员列表
     * @param groupJid
     * @param gListener
     */
    public int getMemberList(String groupJid, int pageID, int pageSize,GroupListener gListener) {
    	// Stored before sending so that the refreshes started from handleGetGroupList and
    	// handleMemberInfo ask for the same page as the last explicit call.
    	this.pageId = pageID;
        Log.debug(TAG, "getMemberList");
        int result = -1;

        // Those internal refreshes pass a null listener. Through register, that clears any
        // listener a screen set for this id that is still waiting for its reply.
        register(4120, gListener);
        result = executeCommand(COMPONENT_ID, 423, getMemberListXml(UriUtil.buildXmppGroupJID(groupJid), pageID, pageSize));

        return result;
    }
    
    /**
     * 邀请成员
     * @param groupJid
     * @param userNick
     * @param logo
     * @param memberIdList 需要邀请的成员列表
     * @param reason
     * @param groupListener
     */
    public int inviteMember(String groupJid, String userNick, String logo,
                             List<String[]> memberIdList, String reason, GroupListener groupListener) {
        // Each String[] in memberIdList carries one invitee's JID and name, per the builder's doc.
        // userNick and logo describe the inviter and are sent once for the whole command.
        Log.debug(TAG, "inviteMember");
        int result = -1;
        register(4140, groupListener);
        result = executeCommand(COMPONENT_ID, 405, inviteMemberXml(UriUtil.buildXmppGroupJID(groupJid), reason, userNick, logo, memberIdList));
        return result;
    }

    /**
     * 接受邀请
     */
    public int acceptInvite(String to, String describe, String groupNick, int mobilePolicy, int pcpolicy, GroupListener groupListener) {
        Log.debug(TAG, "acceptInvite");
        int result = -1;
        // Before the command is sent, the pending invitation record for this group is looked up
        // and, if found, set to status 1 with a new last-conversation line. The screen therefore
        // shows acceptance before the server answers.
        FriendManagerDbAdapter friendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mWoYouApp);
        FriendManagerModel friendManagerModel = friendManagerDbAdapter.queryBySubServiceAndFriendUserId(mUserSysId, FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue, to);
        if (friendManagerModel != null) {
            Log.debug(TAG, "acceptInvite------》接受邀请加入 群，更新数据为已同意，之后如果服务器返回失败应答，重新更新为待处理");
            HashMap<String, Object> updateMap = new HashMap<String, Object>();
            updateMap.put("status", 1);
            int[] subservice = new int[]{FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue};
            String lastConversationMsg = String.format(mWoYouApp.getResources().getString(R.string.friendmanager_message_inviting_agree), 
                        friendManagerModel.getGroupName() == null ? friendManagerModel.getGroupId() : friendManagerModel.getGroupName());
            friendManagerDbAdapter.updateByFriendUserId(mUserSysId, subservice, to, updateMap, lastConversationMsg, true);
        }
        
        register(4141, groupListener);
        result = executeCommand(COMPONENT_ID, 406, acceptInviteXml(UriUtil.buildXmppGroupJID(to), describe, groupNick, mobilePolicy, pcpolicy));
        
        return result;
    }
    
    /**
     * 拒绝邀请加入群组
     */
    public int declineInvite(String to, String reason, String declineTo) {
        Log.debug(TAG, "declineInvite");
        int result = -1;
        // Works like acceptInvite but sets status 2 and uses the refusal text. No listener is
        // registered, so callers learn only the immediate send result.
        FriendManagerDbAdapter friendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mWoYouApp);
        FriendManagerModel friendManagerModel = friendManagerDbAdapter.queryBySubServiceAndFriendUserId(mUserSysId, FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue, to);
        if (friendManagerModel != null) {
            Log.error(TAG, "declineInvite------>拒绝邀请加入 群，如果服务器返回失败，重新更新数据库为等待状态");
            HashMap<String, Object> updateMap = new HashMap<String, Object>();
            updateMap.put("status", 2);
            int[] subservice = new int[]{FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue};
            String lastConversationMsg = String.format(mWoYouApp.getResources().getString(R.string.firendmanager_message_inviting_refuse), 
                        friendManagerModel.getGroupName() == null ? friendManagerModel.getGroupId() : friendManagerModel.getGroupName());
            friendManagerDbAdapter.updateByFriendUserId(mUserSysId, subservice, to, updateMap, lastConversationMsg, true);
        }
        // declineTo, the user the refusal is sent to, is built with buildXmppJidNoWo, while
        // declineJoin builds the applicant's address with buildXmppJid.
        result = executeCommand(COMPONENT_ID, 407, declineInviteXml(UriUtil.buildXmppGroupJID(to), reason, UriUtil.buildXmppJidNoWo(declineTo)));
        
        return result;
    }
    
    /**
     * 获取群配置信息，包含群内的所有信息
     * @param to
     * @param gListener
     */
    public int getConfigInfo(String to, GroupListener gListener) {
        // The reply is turned into a GroupInfoModel by buildConfigInfoFromNotification and handed
        // to listeners. Nothing from it is saved locally here.
        Log.debug(TAG, "getConfigInfo");
        int result = -1;

        register(4122, gListener);
        
        result = executeCommand(COMPONENT_ID, 425, getConfigInfoXml(UriUtil.buildXmppGroupJID(to)));

        return result;
    }
    
    /**
     * 提交群配置信息
     */
    public int submitConfigInfo(GroupInfoModel group, GroupListener gListener) {
        Log.debug(TAG, "submitConfigInfo");
        int result = -1;
        // Without a connection, a toast is shown and -1 is returned before register runs.
        // gListener is therefore never called for this attempt, and listeners already stored for
        // the id are left as they were.
        if(!ConnectionChangedReceiver.isNet()) {
            Toast.makeText(WoYouApp.getContext(), R.string.error_code_network_error, Toast.LENGTH_SHORT).show();
            return -1;
        }
        register(4123, gListener);
        // group must carry its group id, since submitConfigInfoXml addresses the command to that
        // group's JID.
        result = executeCommand(COMPONENT_ID, 426, submitConfigInfoXml(group));

        return result;
    }
    
    /**
     * 申请加入
     */
    public int joinGroup(String describe, String nick, int mobilePolicy, int pcpolicy,
                             String reason, String groupJid, boolean openGroup, GroupListener gListener) {
        // The toast depends only on openGroup and is shown before the command is sent, so it also
        // appears if sending fails.
        Log.debug(TAG, "joinGroup");
        int result = -1;
        register(4139, gListener);
        
        // An open group shows the joined text; any other group shows the text about having sent
        // the join reason.
        if (openGroup) {
            showToast(R.string.group_joined);
        } else {
            showToast(R.string.group_send_join_reason);
        }
        result = executeCommand(COMPONENT_ID, 410, joinGroupXml(describe, nick, mobilePolicy, pcpolicy, reason, UriUtil.buildXmppGroupJID(groupJid)));
        
        return result;
    }
    
    /**
     * 同意加入群
     */
    public int acceptJoin(String groupJid, String joiningUserJid, String affiliation) {
        // Admits joiningUserJid with the given affiliation. No listener is registered and no local
        // record is touched here, unlike declineJoin.
        Log.debug(TAG, "acceptJoin");
        int result = -1;
        result = executeCommand(COMPONENT_ID, 412, acceptJoinXml(UriUtil.buildXmppGroupJID(groupJid), UriUtil.buildXmppJidNoWo(joiningUserJid), affiliation));
        
        return result;
    }
    
    /**
     * 拒绝加入群
     */
    public int declineJoin(String groupJid, String joiningUserJid, String reason, GroupListener gListener) {
        Log.debug(TAG, "declineJoin");
        int result = -1;
        // Before sending, the applicant's pending join record for this group is looked up by group
        // id and applicant. If found, it is set to status 2 and its conversation text is rebuilt.
        FriendManagerDbAdapter friendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mWoYouApp);
        FriendManagerModel friendManagerModel = friendManagerDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupJid, joiningUserJid);
        if (friendManagerModel != null) {
            Log.error(TAG, "拒绝加入    群");
            friendManagerModel.setStatus(2);
            String sysIdAndGroupId = groupJid;
            // The format string receives three values in order: the refuse word, the applicant's
            // nick, and the group name.
            String lastMsgContent = String.format(mWoYouApp.getResources().getString(R.string.friendmanager_message_be_add_group), 
                    mWoYouApp.getResources().getString(R.string.friendmanager_refuse),
                    friendManagerModel.getNickName(), friendManagerModel.getGroupName());
            Log.debug(TAG, "declineJoin ------->生成会话：" + lastMsgContent);
            friendManagerDbAdapter.updateByGroupId(mUserSysId, sysIdAndGroupId, joiningUserJid, friendManagerModel, lastMsgContent, true);
        }
        // The reply comes back under 4143, which onReceiver reports to this listener as
        // JoinGroupDeclined.
        register(4143, gListener);
        result = executeCommand(COMPONENT_ID, 411, declineJoinXml(UriUtil.buildXmppGroupJID(groupJid),
                UriUtil.buildXmppJid(joiningUserJid),
                reason));
        
        return result;
    }
    
    /**
     * 退出群
     * @param groupJid
     * @param gListener
     */
    public int quitGroup(String groupJid, GroupListener gListener) {
        // Registers both ids with gListener, but only 4110 has a case in onReceiver.
        // handleQuitGroup forwards that reply only when its from value contains mUserSysId.
        Log.debug(TAG, "quitGroup");
        int result = -1;

        // 4137 reaches the default branch of onReceiver, so listeners stored under it are never
        // called.
        register(4137, gListener);
        // Replaces the listener-less registration made by the constructor with one that holds
        // gListener. The next register(4110, …) call will replace it again.
        register(4110, gListener);
        
        result = executeCommand(COMPONENT_ID, 413, quitGroupXml(UriUtil.buildXmppGroupJID(groupJid)));

        return result;
    }
    
    public int getMemberPresence(String groupJid, List<String> itemList, GroupListener gListener) {
        // itemList names the members whose presence is asked for. The reply is passed on with only
        // its error code and no payload.
        Log.debug(TAG, "getMemberPresence");
        int result = -1;

        register(4127, gListener);
        
        result = executeCommand(COMPONENT_ID, 432, getMemberPresenceXml(UriUtil.buildXmppGroupJID(groupJid), itemList));

        return result;
    }
    
    /**
     * @param groupJid 群JID
     * @param nick 新的群内昵称
     * @param gListener 用户自定义的Listener
     * @param memberUserId 成员id
     * @return 命令执行结果
     */
    public int modifyNickInGroup(String groupJid, String nick, GroupListener gListener, String memberUserId) {
        // memberUserId names the member whose group nickname changes and is converted with
        // buildXmppJidNoWo. The reply's error code is the only result.
        int result = -1;

        register(4125, gListener);
                
        result = executeCommand(COMPONENT_ID, 430, modifyNickInGroupXml(UriUtil.buildXmppGroupJID(groupJid), nick, memberUserId));

        return result;
    }
    
    /**
     * description: 解析并封装创建群NTF的数据、更新群列表，并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleCreateGroup( String content ) {
        // On error code 0, the new group is written to the group table, the current user is added
        // as owner in the member table, and for session-type groups a system message is inserted.
        // The payload is the new GroupInfoModel, or null when anything fails; unparseable XML
        // gives errorCode -1.
        GroupListener.Action action = GroupListener.Action.CreateGroup;
        int errorCode = -1;
        GroupInfoModel newGroup = null;
        GroupNotification.CreateNtfData createNtfData =  parseXmlString(GroupNotification.CreateNtfData.class, content);
        if (createNtfData != null) {
            errorCode = createNtfData.getErrorCode();
            
            if (errorCode == 0) {
                newGroup = buildGroupFromNotification(createNtfData);
                
                if (newGroup != null) {
                    // A group already stored is only refreshed. A new row gets the owner
                    // affiliation and the user's account as owner id, overriding what the
                    // notification carried. The existence check is keyed by mUserJid while the
                    // insert uses mUserSysId.
                    if (mGroupInfoDbAdapter.queryByGroupIdNoUnion(mUserJid, newGroup.getGroupId()) != null) {                       
                        mGroupInfoDbAdapter.updateByGroupId(mUserJid, newGroup.getGroupId(), newGroup);
                    } else {
                        newGroup.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName);
                        newGroup.setGroupOwnerUserId(mUserAccount);
                        mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, newGroup);
                    }
                    
                    // The owner's member row is built from the user's own contact record. Without
                    // that record, no member row is inserted and the group exists without members
                    // locally.
                    ContactInfoDbAdapter contactInfoDbAdapter = ContactInfoDbAdapter.getInstance(mWoYouApp);//在GroupMember表中加入自己
                    ContactInfoModel cim = contactInfoDbAdapter.queryByFriendSysIdWithPrivate(mUserSysId, mUserSysId);
                    if(cim!=null){
                        GroupMemberModel groupMemberModel = new GroupMemberModel();
                        groupMemberModel.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName);
                        groupMemberModel.setGroupId(newGroup.getGroupId());
                        groupMemberModel.setMemberFaceUrl(cim.getFaceUrl());
                        groupMemberModel.setMemberUserId(cim.getFriendUserId());
                        groupMemberModel.setMemberNick(cim.getDisplayName());
                        mGroupMemberDbAdapter.insertGroupMember(cim.getFriendSysId(), groupMemberModel);
                    }
                    
                    
                    // Only groups whose type string equals the session code name get the system
                    // message.
                    if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(newGroup.getGroupTypeString())) {
                        GroupUtils.insertSystemMsg(mWoYouApp, mUserSysId, newGroup.getGroupId(), mUserAccount, newGroup.getGroupName());
                    }
                }
            }
        } 
        
        return new GroupResponse(action, errorCode, newGroup);
    }
    
    /**
     * Description: 解析并封装获取群列表NTF的数据、更新群列表，并返回给UI
     * Param: content 指令执行结果的XML字串
     * Return: GroupResponse
     */
    private GroupResponse handleGetGroupList( String content ) {
        // Keeps the local group table in step with the server's full list. It updates groups on
        // both sides, deletes local groups the server no longer lists, and inserts new ones
        // together with their conversations and faces.
        Log.debug(TAG, "content==>"+content);
        GroupListener.Action action = GroupListener.Action.GetGroupList;
        int errorCode = -1;
        List<GroupInfoModel> groupList = null;
        GroupNotification.GetGroupListNtfData ntfData =  parseXmlString(GroupNotification.GetGroupListNtfData.class, content);
        // Read before the reply is used so it can be compared with the server list. Null means
        // there is nothing local to compare.
        List<GroupInfoModel> savedGroupList = mGroupInfoDbAdapter.queryAll(mUserSysId);
        
        if (ntfData != null) {
            Log.debug(TAG, "ntfData==>ntfData != null");
            errorCode = ntfData.getErrorCode();
            // Null when the error code is not 0 or the reply has no query or item list. A null
            // list sends control to the else branch below.
            groupList = buildGroupListFromNotification(ntfData);
            
            if (groupList != null) {
                Log.debug(TAG, "groupList==>groupList != null");
                //将数据库内的群与查询查回来的数据进行比对，在数据库内存在的群数据则更新，本地数据库有而服务器返回没有、且身份不为none的群则提示并删除
                if (savedGroupList != null) {
                    // Each saved group is matched by id against the server list. A match updates
                    // the stored row, refreshes members for session groups, and is removed from
                    // groupList, so afterwards groupList holds only groups new to this device. For
                    // example, with saved {A,B} and server {B,C}: B is updated, A is reported and
                    // deleted, and C is inserted below.
                    for (GroupInfoModel savedGim : savedGroupList) {
                        boolean findedFlag = false;
                        for (GroupInfoModel newGim : groupList) {
                            if (!StringUtil.isNullOrEmpty(savedGim.getGroupId())) {
                                if (!StringUtil.isNullOrEmpty(savedGim.getGroupId()) && savedGim.getGroupId().equals(newGim.getGroupId())) {
                                    mGroupInfoDbAdapter.updateByGroupId(mUserSysId, newGim.getGroupId(), newGim); // 更新群名字等数据
                                    if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(newGim.getGroupTypeString())) {
                                        Log.debug(TAG, "本地有此群信息，但本地没有数据或是聊吧，获取成员列表 groupID=    " + newGim.getGroupId());
                                        getMemberList(newGim.getGroupId(), pageId, Var.GROUP_PAGE_SIZE, null);
                                    }
                                    // The break right after the removal stops the for-each before
                                    // it advances over the changed list, which would otherwise
                                    // throw ConcurrentModificationException.
                                    groupList.remove(newGim);
                                    findedFlag = true;
                                    break;
                                }
                            }
                        }
                        
                        // A saved group missing from the server list gets a destroyed notice and
                        // its row deleted. If its stored affiliation is the none code name, it is
                        // kept silently.
                        if (!findedFlag) {
                        	if (!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(savedGim.getAffiliation())) {
                        		String msgContent;
                        		// NVN groups get the liaoba wording, and every other type gets the
                        		// group wording. Both are formatted with the stored group name.
                        		if(savedGim.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue){
                        			msgContent = String.format(mWoYouApp.getResources().getString(R.string.group_destroyed_liaoba),  
                        					savedGim.getGroupName());
                        		}else{
                        			msgContent = String.format(mWoYouApp.getResources().getString(R.string.group_destroyed_group),  
                        					savedGim.getGroupName());
                        		}
                        		
                        		MessageUtils.insertMsg(mWoYouApp, 10, 
                        				savedGim.getGroupName(), msgContent, 1);
                        		// Only the group row is removed here. Its conversation is left in
                        		// place, unlike in the empty-list branch below.
                        		mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, savedGim.getGroupId());
                        	}
                        }
                    }
                }
                // Rows for the groups that remain new are collected in the loop and written in
                // batches after it.
                List<ConversationModel> conversationLst = new ArrayList<ConversationModel>();
                List<FaceThumbnailModel> thumbnailLst = new ArrayList<FaceThumbnailModel>();
                for (GroupInfoModel newGim : groupList) {
                    //创建对应的群会话
                    if(mConversationDbAdapter.queryByConversationId(mUserSysId, newGim.getGroupId()) == null
                            && newGim.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue) {
                        ConversationModel newGroupSession = new ConversationModel();
                        newGroupSession.setConversationId(newGim.getGroupId());
                        newGroupSession.setConversationType(2);
                        newGroupSession.setLastMsgContent("");
                        newGroupSession.setLastMsgId("");
                        newGroupSession.setLastMsgSequence("");
                        newGroupSession.setLastMsgStatus(5);
                        newGroupSession.setLastMsgType(1);
                        newGroupSession.setLastTime("");           
                        newGroupSession.setMedia(null);
                        newGroupSession.setUnReadmsg(0);
                        conversationLst.add(newGroupSession);
                    }
                    
                    // Session groups also get their members requested, using the shared pageId and
                    // the default page size.
                    if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(newGim.getGroupTypeString())) {
                        Log.debug(TAG, "新加入的群或聊吧，获取成员列表 groupID=   " + newGim.getGroupId());
                        getMemberList(newGim.getGroupId(), pageId, Var.GROUP_PAGE_SIZE, null);
                    }
                    // Every new group's logo url is queued for FaceManager.init, including a null
                    // url left by the logo filter in buildGroupListFromNotification.
                    FaceThumbnailModel thumbnailModel = new FaceThumbnailModel();
                    thumbnailModel.setFaceId(newGim.getGroupId());
                    thumbnailModel.setFaceUrl(newGim.getFaceUrl());
                    thumbnailLst.add(thumbnailModel);
                }
                mConversationDbAdapter.insert(mUserSysId, conversationLst);
                mGroupInfoDbAdapter.insert(mUserSysId, groupList);
                FaceManager faceManager = new FaceManager(mWoYouApp);
                faceManager.init(thumbnailLst);
            } else {
                // A successful reply with no usable list means the user belongs to no groups, so
                // every stored group and its type-2 conversation are deleted. A failed reply
                // leaves local data untouched.
                if (errorCode == 0 && savedGroupList != null) {
                    for (GroupInfoModel savedGim : savedGroupList) {
                        mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, savedGim.getGroupId());
                        mConversationDbAdapter.deleteByConversationId(mUserSysId, savedGim.getGroupId(), 2);
                    }
                }
            }
        }
        
        // Listeners get only the groups that were not stored before this call, or null when the
        // list could not be built.
        return new GroupResponse(action, errorCode, groupList);
    }
    
    /**
     * Description: 解析并封装删除群NTF的数据、更新群列表，并返回给UI
     * Param: content 指令执行结果的XML字串
     * Return: GroupResponse
     */
    private GroupResponse handleDeleteGroup(String content) {
    	// The group id comes from the reply's from JID, not from the request, so local cleanup
    	// follows the group the server names.
    	GroupNotification.DestroyNtfData destroyNtfData = parseXmlString(GroupNotification.DestroyNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.DeleteGroup;
        
        if (destroyNtfData != null) {
            int errorCode = destroyNtfData.getErrorCode();
            if (errorCode == 0 || errorCode == 404) {// 404 时同样清理本地群数据
                // The same id deletes both the group row and its type-2 conversation, matching how
                // handleGetGroupList creates them.
                String groupId = UriUtil.getWoYouIdFromJid(destroyNtfData.getFrom());
                mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, groupId);
                mConversationDbAdapter.deleteByConversationId(mUserSysId, groupId, 2);
            }
        }
        
        return getGroupResponse(action, destroyNtfData, null);
    }
    
    /**
     * Description: 解析并封装查询群列表的NTF数据，并返回给UI
     * Param: content 指令执行结果的XML字串
     * Return: GroupResponse
     */
    private GroupResponse handleSearchGroupList(String content) {
    	// Reuses buildGroupListFromNotification, so search results get the same logo filtering and
    	// admin-nick joining as the group list. Nothing is written to the group table.
    	GroupNotification.SearchGroupNtfData searchGroupNtfData = parseXmlString(GroupNotification.SearchGroupNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.SearchGroupList;
        List<GroupInfoModel> groupList = null;

        if (searchGroupNtfData != null) {
            groupList = buildGroupListFromNotification(searchGroupNtfData);
        }
        
        return getGroupResponse(action, searchGroupNtfData, groupList);
    }
    
    /**
     * 
     * description: 处理群主群转让成功返回值
     * param: content
     * @return GroupResponse
     */
    private GroupResponse handleAssignmentGroup(String content) {
    	Log.info("Long", "handleAssignmentGroup");
    	// The reply is parsed with the search-notification class, and only its error code reaches
    	// listeners.
    	GroupNotification.SearchGroupNtfData searchGroupNtfData = parseXmlString(GroupNotification.SearchGroupNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.AssignMent;
        
        return getGroupResponse(action, searchGroupNtfData, null);
    }

    private GroupResponse handleRemoveMember(String content) {
    	// Listeners receive only the error code. Member rows stay until the next member-list reply
    	// drops them.
    	GroupNotification.MemberRemoveNtfData memberRemoveNtfData =  parseXmlString(GroupNotification.MemberRemoveNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.RemoveMember;
        
        return getGroupResponse(action, memberRemoveNtfData, null);
    }
    
	private GroupResponse handleUpdateMemberInfo(String content) {
		// Only the error code is forwarded; no local data is changed.
		GroupNotification.MemberChangeInfoNtfData memberChangeInfoNtfData = parseXmlString(GroupNotification.MemberChangeInfoNtfData.class, content);// 先去解析更改人信息的返回值
		GroupListener.Action action = GroupListener.Action.UpdateMemberInfo;
		return getGroupResponse(action, memberChangeInfoNtfData, null);
	}
    
    /**
     * description: 解析并封装MEMBER_GET_MEMBERLIST_NTF的数据并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleGetMemberList(String content) {
        // On success, the member table for the group in from is brought in line with the reply:
        // changed members are updated, missing ones deleted, new ones inserted, and member photos
        // are then fetched. Listeners get every parsed member, or an empty list on any failure.
        GroupListener.Action action = GroupListener.Action.GetMemberList;
        // Starts empty rather than null, so listeners always receive a list even when parsing or
        // the server fails.
        List<GroupMemberModel> returnList = new ArrayList<GroupMemberModel>();
        GroupNotification.MemberGetMemberListNtfData memberGetMemberListNtfData =  parseXmlString(GroupNotification.MemberGetMemberListNtfData.class, content);

        if (memberGetMemberListNtfData != null) {
            int errorCode = memberGetMemberListNtfData.getErrorCode();
            
            if (errorCode == 0) {
                String groupId = UriUtil.getWoYouIdFromJid(memberGetMemberListNtfData.getFrom());
                List<GroupMemberModel> savedMemberList = mGroupMemberDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupId);
                List<GroupMemberModel> memberList = buildMemberListFromNotification(memberGetMemberListNtfData);
                
                if (memberList != null) {
                    Log.debug(TAG, "memberList==》"+memberList.size());
                    // Copied before the matching below removes entries from memberList, so the
                    // listener still sees every member in the reply.
                    returnList.addAll(memberList);
                    if (savedMemberList != null) {

                        for(GroupMemberModel savedMember : savedMemberList) {
                            boolean findedFlag = false;
                            
                            for (GroupMemberModel newGmm : memberList) {
                            	String memberId = newGmm.getMemberUserId();
                            	String savedMemberId = savedMember.getMemberUserId();
                            	// Members match on user id. A matched row is rewritten only when
                            	// GroupMemberModel.equals reports a difference. The match is then
                            	// removed from memberList so it is not inserted again, and the
                            	// break leaves the loop before it advances over the changed list.
                            	if(savedMemberId.equals(memberId)) {
                            		if(!savedMember.equals(newGmm)) {
                            			mGroupMemberDbAdapter.updateBy(mUserSysId, groupId, memberId, newGmm);
                                    }
                                    
                                    memberList.remove(newGmm);
                                    findedFlag = true;
                                    break;
                            	}
                            }
                            
                            //数据库内原有的群成员在新获取的成员列表内没有，则说明在数据库内此群已经不存在此成员，所以将此成员删除，此处表示群成员被踢出群
                            if (!findedFlag) {
                                mGroupMemberDbAdapter.deleteMemberByMemberUserId(mUserSysId, groupId, savedMember.getMemberUserId());
                            }
                        }
                    }
                    
                    // Only members not already stored remain here. Each gets the user's system id
                    // before the batch insert.
                    for (GroupMemberModel gmm : memberList){
                        gmm.setUserSysID(mUserSysId);
                    }
                    Log.info("GroupManager", "insert批量插入群成员开始");
                    mGroupMemberDbAdapter.insert(mUserSysId, memberList);
                    
                    // Photos are requested by group id after the table has been updated, so the
                    // new members are already stored.
                    GroupMemberPhotoManager groupMemberPhotoManager = new GroupMemberPhotoManager(mWoYouApp);
                    groupMemberPhotoManager.getGroupMemberPhotos(groupId);

                    
                }
            }
        }
        
        return getGroupResponse(action, memberGetMemberListNtfData, returnList);
    }

    /**
     * description: 解析并封装GET_CONFIG_INFO_NTF的数据并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleGetConfigInfo(String content) {
        // Listeners receive the rebuilt config model, or null when parsing failed or the error
        // code is not 0.
        GroupNotification.GetConfigInfoNtfData getConfigInfoNtfData =  parseXmlString(GroupNotification.GetConfigInfoNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.GetConfigInfo;
        GroupInfoModel gim = null;
            
        if (getConfigInfoNtfData != null) {
            gim = buildConfigInfoFromNotification(getConfigInfoNtfData);
        }
        
        return getGroupResponse(action, getConfigInfoNtfData, gim);
    }
    
    /**
     * description: 解析并封装SUBMIT_CONFIG_INFO_NTF的数据并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleSubmitConfigInfo(String content) {
    	// Only the error code is forwarded. The submitted values are not written to the local
    	// group table here.
    	GroupNotification.SubmitConfigInfoNtfData submitConfigInfoNtfData = parseXmlString(GroupNotification.SubmitConfigInfoNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.SubmitConfigInfo;
        
        return getGroupResponse(action, submitConfigInfoNtfData, null);
    }
    
    /**
     * description: 解析并封装MEMBER_JOIN_APPLY_NTF的数据并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleMemberJoinApply(String content) {
    	// Reports the join application's error code. The toast shown by joinGroup does not depend
    	// on it.
    	GroupNotification.GroupNotificationBase groupNotificationBase = parseXmlString(GroupNotification.GroupNotificationBase.class, content);
        GroupListener.Action action = GroupListener.Action.MemberJoinApply;
        
        return getGroupResponse(action, groupNotificationBase, null);
    }
    
    /**
     * description: 解析并封装MEMBER_QUIT_NTF的数据并返回给UI
     * param: content 指令执行结果的XML字串
     * return: GroupResponse
     */
    private GroupResponse handleQuitGroup(String content) {
        // Returns a response only when the from value contains mUserSysId as a substring.
        // Otherwise it returns null, so quit notices about other members reach no listener. For
        // example, a from value containing the user's system id passes, and one without it is
        // dropped.
        GroupNotification.MemberRemovedNtfData memberQuit =  parseXmlString(GroupNotification.MemberRemovedNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.QuitGroup;
        GroupResponse groupResponse;
        
        if (memberQuit != null) {
            String from = memberQuit.getFrom();
            if (from != null) {
                if (from.contains(mUserSysId)) {
                    groupResponse = getGroupResponse(action, memberQuit, null);
                } else {
                    groupResponse = null;
                }
            } else {
                groupResponse = null;
            }
        } else {
            groupResponse = null;
        }
        
        return groupResponse;
    }
    
    private GroupResponse handleGetMemberPresence(String content) {
    	// Only the error code is forwarded; presence data in the reply is not read here.
    	GroupNotification.MemberGetPresenceNtfData memberGetPresenceNtfData = parseXmlString(GroupNotification.MemberGetPresenceNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.GetMemberPresence;
        
        return getGroupResponse(action, memberGetPresenceNtfData, null);
    }
    
    private GroupResponse handleMemberChangeNick(String content) {
    	// Listeners learn only whether the nickname change succeeded. The member table keeps the
    	// old nick until a member-list reply updates it.
    	GroupNotification.MemberChangeNickNtfData memberChangeNickNtfData =  parseXmlString(GroupNotification.MemberChangeNickNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.ModifyNick;
        
        return getGroupResponse(action, memberChangeNickNtfData, null);
    }
    
	/**
	 * Runs for every 4135 notification and always returns null, so all of its work is side
	 * effects. It makes sure the group's members are loaded and, for another member without a
	 * stored thumbnail, asks the contact service for that member's details.
	 */
	private GroupResponse handleMemberInfo(String content) {
		GroupNotification.MemberInfoNtfData memberInfoNtfData = parseXmlString(GroupNotification.MemberInfoNtfData.class, content);// 解析出xml文件
		if (null == memberInfoNtfData) {
			Log.error(TAG, "handleMemberInfo parseXmlString failed, xmlString is: " + content);
		} else { // 解析成功则取出群id和成员id
			String groupId = UriUtil.getWoYouIdFromJid(memberInfoNtfData.getFrom());// 拿到群id

			// A null result means no members are stored for this group yet, so a list fetch is
			// sent with no listener.
			if(null == mGroupMemberDbAdapter.queryByGroupId(mUserSysId, groupId)){//如果没有查到 就执行查询操作
				getMemberList(groupId, pageId, Var.GROUP_PAGE_SIZE, null);
			}
			
			// The member id comes from the item's JID when there is an item; otherwise null is
			// passed. Whenever the resulting id is null, it is taken from the member part of the
			// notification's from JID instead.
			GroupNotification.MemberInfoNtfData.ItemNtf item = memberInfoNtfData.getX().getItem();
			String memberUserId = UriUtil.getWoYouIdFromJid(null != item ? item.getJid() : null );
			if (null == memberUserId) {//如果找不到就从from中取
				memberUserId = UriUtil.getGroupMemberIdFromJid(memberInfoNtfData.getFrom());
			}
			// The current user's own notifications are skipped by comparing mUserJid with the
			// member id.
			if (!StringUtil.equals(mUserJid, memberUserId)) {
				FaceThumbnailDbAdapter mFaceThumbnailDbAdapter = FaceThumbnailDbAdapter.getInstance(WoYouApp.getContext());
				FaceThumbnailModel faceThumbnailModel = mFaceThumbnailDbAdapter.queryByFaceId(memberUserId);
				if (faceThumbnailModel == null) {
					// The request carries a one-element list with this member and contactType 1.
					// Its action 21 is the only one HttpManagerListener reacts to.
					HashMap<String, Object> sendData = new HashMap<String, Object>();
					List<String> list = new ArrayList<String>();
					list.add(memberUserId);
					sendData.put("list", list);
					sendData.put("contactType", 1);
					new ContactInfoManager(WoYouApp.getContext()).send(new HttpManagerListener(), null,
							21, sendData, false);// 查询联系人的信息
				}

			}

		}
		return null;
	}
    
    private GroupResponse handleMemberInvite(String content) {
    	GroupNotification.MemberInviteNtfData memberInviteNtfData =  parseXmlString(GroupNotification.MemberInviteNtfData.class, content);
        GroupListener.Action action = GroupListener.Action.InviteMember;

        return getGroupResponse(action, memberInviteNtfData, null);
    }
    
    private GroupResponse handleDecline(String content) {
        // Only logs the reply. Returning null means no listener is called for this id.
        Log.error(TAG, "拒绝别人加入我的群组通知:"+content);
        GroupNotification.MemberInviteDeclineNtfData memberInviteDeclineNtfData =  parseXmlString(GroupNotification.MemberInviteDeclineNtfData.class, content);
        
        if (memberInviteDeclineNtfData != null) {
            Log.debug(TAG, "decline failed, the errorCode is :"+ memberInviteDeclineNtfData.getErrorCode());
        }
        
        return null;
    }
    
    private GroupResponse handleMemberInviteAccept(String content) {
        // Listeners learn only the error code. The group list is not refreshed here, so a newly
        // joined group appears after the next getGroupList.
        GroupNotification.MemberInviteAcceptNtfData memberInviteAcceptNtfData = parseXmlString(GroupNotification.MemberInviteAcceptNtfData.class, content);
    	GroupListener.Action action = GroupListener.Action.InviteAccept;
        
        return getGroupResponse(action, memberInviteAcceptNtfData, null);
    }
    
    private GroupResponse getGroupResponse(GroupListener.Action action,GroupNotification.GroupNotificationBase ntfBase, Object obj) {
        // Shared by most handlers. A null notification, meaning parsing failed, yields -1;
        // otherwise the notification's own error code is passed on unchanged.
        int errorCode = -1;
        if (ntfBase != null) {
            errorCode = ntfBase.getErrorCode();
            Log.info(TAG, "getGroupResponse: errorCode = " + errorCode);
        } 

        return new GroupResponse(action, errorCode, obj);
    }
    
    /**
     * description: 构造创建群的请求xml字串
     * param: group
     * @return String
     */
    private String createGroupXml(GroupInfoModel group) {
        // The request goes to GROUP_SERVER_ID because the group has no JID yet. The group id is
        // learned from the reply's from value in buildGroupFromNotification.
        String xmlData = null;
        GroupData.CreateCmdData groupData = new GroupData.CreateCmdData();
        
        groupData.setFrom(mUserJid);
        groupData.setTo(GROUP_SERVER_ID);
        groupData.setGroupDesc(group.getGroupDesc());
        groupData.setGroupLabel(group.getGroupLabel());
        groupData.setGroupName(group.getGroupName());
        
        ContactInfoDbAdapter contactInfoDbAdapter = ContactInfoDbAdapter.getInstance(mWoYouApp);
        ContactInfoModel contactInfoModel = contactInfoDbAdapter.queryByFriendSysIdWithPrivate(mUserSysId, mUserSysId);//创建群时群内昵称直接拿通讯录中的昵称
        if (contactInfoModel != null) {
            groupData.setGroupNick(contactInfoModel.getDisplayName());
        } else {
            // When the user has no contact record, the group nick falls back to the user's own
            // JID.
            groupData.setGroupNick(mUserJid);
        }
        groupData.setGroupSort(group.getGroupSort());
        groupData.setGroupType(group.getGroupTypeString());
        
        xmlData = groupData.makeCmdData();
        return xmlData;
    }
    
    private String getGroupListXml() {
        // The command carries only sender and receiver; no paging or filter is sent.
        String xmlData = null;
        GroupData.GetGroupListCmdData getGroupListData = new GroupData.GetGroupListCmdData();
        
        getGroupListData.setFrom(mUserJid);
        getGroupListData.setTo(GROUP_SERVER_ID);
        
        xmlData = getGroupListData.makeCmdData();
        return xmlData;
    }
    
    private String deleteGroupXml(String strTo, String reason) {
        // strTo is already the group JID built by deleteGroup. reason is copied into the command
        // as given.
        String xmlData = null;
        GroupData.DestroyCmdData deleteGroupData = new GroupData.DestroyCmdData();
        
        deleteGroupData.setFrom(mUserJid);
        deleteGroupData.setTo(strTo);
        deleteGroupData.setReason(reason);
        
        xmlData = deleteGroupData.makeCmdData();
        return xmlData;
    }
    
    private String searchGroupListXml(int pageID, int pageSize, String searchKey, String searchType) {
        // Paging and search values are copied unchanged. Unlike the member list, this path does
        // not read the shared pageId.
        String xmlData = null;
        GroupData.SearchGroupCmdData searchData = new GroupData.SearchGroupCmdData();
        
        searchData.setFrom(mUserJid);
        searchData.setPageID(pageID);
        searchData.setPageSize(pageSize);
        searchData.setSearchKey(searchKey);
        searchData.setSearchType(searchType);
        searchData.setTo(GROUP_SERVER_ID);
        
        xmlData = searchData.makeCmdData();
        return xmlData;
    }
    
    private String removeMemberXml(String[] memberJids, String reason, String to, String affiliation) {
        // All memberJids in the array share the one affiliation and reason given here.
        String xmlData = null;
        
        GroupData.MemberRemoveCmdData cmdData = new GroupData.MemberRemoveCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setMemberJids(memberJids);
        cmdData.setAffiliation(affiliation);
        cmdData.setReason(reason);
        cmdData.setTo(to);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String updateMemberInfoXml(String describe, String logo, int mobilePolicy, int PCPolicy,String to) {
        // Sender is mUserJid and to is the group JID built by updateMemberInfo; the two policy
        // ints are copied unchanged.
        String xmlData = null;
        GroupData.MemberChangeInfoCmdData cmdData = new GroupData.MemberChangeInfoCmdData();
        cmdData.setDescribe(describe);
        cmdData.setFrom(mUserJid);
        cmdData.setLogo(logo);
        cmdData.setMobilePolicy(mobilePolicy);
        cmdData.setPCPolicy(PCPolicy);
        cmdData.setTo(to);
        
        // 生成请求xml
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String getMemberListXml(String to, int pageID, int pageSize) {
        // pageID and pageSize are sent as given. Internal refreshes pass pageId and
        // Var.GROUP_PAGE_SIZE.
        String xmlData = null;       
        GroupData.MemberGetMemberListCmdData data = new GroupData.MemberGetMemberListCmdData();
        data.setFrom(mUserJid);
        data.setTo(to);
        data.setPageID(pageID);
        data.setPageSize(pageSize);
 
        xmlData = data.makeCmdData();
        return xmlData;
    }
    
    /**
     * @param groupJid
     * @param reason
     * @param nick
     * @param logo
     * @param itemList 需要邀请的成员列表，每个元素中都包含jid和name
     * @return
     */
    private String inviteMemberXml(String groupJid, String reason, String nick, String logo, List<String[]> itemList) {
        // The inviter's nick and logo are set once through setPerson, and every invitee entry goes
        // in through addItem.
        String xmlData = null;
        GroupData.MemberInviteCmdData cmdData = new GroupData.MemberInviteCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(groupJid);
        cmdData.setReason(reason);
        cmdData.setPerson(nick, logo);
        cmdData.addItem(itemList);
        Log.info("Long", "cmdData.makeCmdData()==>"+cmdData.makeCmdData());
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String acceptInviteXml(String to, String describe, String groupNick, int mobilePolicy, int pcPolicy) {
        // The caller's group nick, description and both policies travel in the acceptance.
        String xmlData = null;
        GroupData.MemberInviteAcceptCmdData cmdData = new GroupData.MemberInviteAcceptCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(to);
        cmdData.setDescribe(describe);
        cmdData.setGroupNick(groupNick);
        cmdData.setMobilePolicy(mobilePolicy);
        cmdData.setPCPolicy(pcPolicy);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String declineInviteXml(String to, String reason, String declineTo) {
        // to is the group JID, and declineTo is the user the refusal is addressed to.
        String xmlData = null;
        GroupData.MemberInviteDeclineCmdData cmdData = new GroupData.MemberInviteDeclineCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(to);
        cmdData.setReason(reason);
        cmdData.setDeclineTo(declineTo);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }

    private String getConfigInfoXml(String to) {
        // Only sender and group JID are sent; the reply carries the full config form read by
        // buildConfigInfoFromNotification.
        String xmlData = null;
        GroupData.GetConfigInfoCmdData data = new GroupData.GetConfigInfoCmdData();
        data.setFrom(mUserJid);
        data.setTo(to);
        
        xmlData = data.makeCmdData();
        return xmlData;
    }
    
    private String submitConfigInfoXml(GroupInfoModel group) {
        // Builds a data form whose first field is the FORM_TYPE. The group's values follow, each
        // taken straight from the model, including nulls.
        String xmlData = null;
        GroupData.SubmitConfigInfoCmdData data = new GroupData.SubmitConfigInfoCmdData();
        data.setFrom(mUserJid);
        data.setTo(UriUtil.buildXmppGroupJID(group.getGroupId()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("FORM_TYPE", "http://jabber.org/protocol/group#groupconfig"));
        // The fixed-type fields are added only when the type string is neither "session" nor the
        // preassign code name. For example, any other type string sends grouptype "fixed" plus
        // fixtype set to that string, which buildConfigInfoFromNotification reads back as the
        // group type.
        if (!"session".equals(group.getGroupTypeString()) 
                && !GroupInfoModel.GroupType.GROUP_TYPE_PREASSIGN.codeName.equals(group.getGroupTypeString())){
            data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_grouptype", "fixed"));
            data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_fixtype", group.getGroupTypeString()));
        }
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupbulletin", group.getGroupBulletin()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_chattype", group.getChatType()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupdesc", group.getGroupDesc()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_grouplabel", group.getGroupLabel()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_grouplogo", group.getFaceUrl()));
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupname", group.getGroupName()));
        // The sort value is sent as its decimal string; for example, 3 becomes "3".
        data.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupsort", String.valueOf(group.getGroupSort())));

        xmlData = data.makeCmdData();
        return xmlData;
    }
    
    private String joinGroupXml(String describe, String nick, int mobilePolicy, int pcpolicy, String reason, String groupJid) {
        // The applicant's describe, nick, policies and reason all travel in one apply command to
        // the group JID.
        String xmlData = null;
        GroupData.MemberJoinApplyCmdData cmdData = new GroupData.MemberJoinApplyCmdData();
        cmdData.setDescribe(describe);
        cmdData.setFrom(mUserJid);
        cmdData.setGroupNick(nick);
        cmdData.setMobilePolicy(mobilePolicy);
        cmdData.setPCPolicy(pcpolicy);
        cmdData.setReason(reason);
        cmdData.setTo(groupJid);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }

    private String acceptJoinXml(String groupJid, String joiningUserJid, String affiliation) {
        // joiningUserJid has already been built by acceptJoin with buildXmppJidNoWo.
        String xmlData = null;
        GroupData.MemberJoinAcceptCmdData cmdData = new GroupData.MemberJoinAcceptCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(groupJid);
        cmdData.setJid(joiningUserJid);
        cmdData.setAffiliation(affiliation);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String declineJoinXml(String groupJid, String joiningUserJid, String reason) {
        // The applicant's JID goes into the declineTo field.
        String xmlData = null;
        GroupData.MemberJoinDeclineCmdData cmdData = new GroupData.MemberJoinDeclineCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(groupJid);
        cmdData.setDeclineTo(joiningUserJid);
        cmdData.setReason(reason);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String quitGroupXml(String groupJid) {
        // Only sender and group JID are needed to leave a group.
        String xmlData = null;
        GroupData.MemberQuitCmdData cmdData = new GroupData.MemberQuitCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(groupJid);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String getMemberPresenceXml(String groupJid, List<String> itemList) {
        // itemList is handed to addItem unchanged.
        String xmlData = null;
        GroupData.MemberGetPresenceCmdData cmdData = new GroupData.MemberGetPresenceCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setTo(groupJid);
        cmdData.addItem(itemList);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    private String modifyNickInGroupXml(String groupJid, String nick, String memberUserId) {
        // The member whose nick changes is named separately from the sender, so the command can
        // address a member other than the current user.
        String xmlData = null;
        GroupData.MemberChangeNickCmdData cmdData = new GroupData.MemberChangeNickCmdData();
        cmdData.setFrom(mUserJid);
        cmdData.setGroupNick(nick);
        cmdData.setMemberJId(UriUtil.buildXmppJidNoWo(memberUserId));
        cmdData.setTo(groupJid);
        
        xmlData = cmdData.makeCmdData();
        return xmlData;
    }
    
    /**
     * description: 利用创建群NTF的数据构造出新的GroupModel类
     * param: CreateNtfData
     * @return GroupInfoModel
     */
    private GroupInfoModel buildGroupFromNotification( GroupNotification.CreateNtfData ntfData ) {
        // The group id comes from the from JID and the other fields from the x item. Numeric
        // fields are set only when present. A non-numeric sort or size makes Integer.parseInt
        // throw NumberFormatException, which is not caught here or in handleCreateGroup.
        GroupInfoModel group = null;
         
        if (ntfData != null) {
            group = new GroupInfoModel();
            
            String from = ntfData.getFrom();
            group.setGroupId(UriUtil.getWoYouIdFromJid(from));
            
            GroupNotification.CreateNtfData.Item xNtfItem = ntfData.getxNtf().getItem();
            group.setAffiliation(xNtfItem.getAffiliation());
            group.setGroupDesc(xNtfItem.getGroupdesc());
            group.setGroupLabel(xNtfItem.getGrouplabel());
            group.setGroupName(xNtfItem.getGroupname());
            group.setGroupOwnerNick(xNtfItem.getGroupnick());
            
            String groupSort = xNtfItem.getGroupsort();
            if (groupSort != null) {
                group.setGroupSort(Integer.parseInt(groupSort));
            }
            
            group.setGroupTypeStr(xNtfItem.getGroupType());
            
            String maxGroupSize = xNtfItem.getMaxgroupsize();
            if (maxGroupSize != null) {
                group.setMaxMembers(Integer.parseInt(maxGroupSize));
            }
            
            xNtfItem.getReason();
        }
        
        return group;
    }
    
    /**
     * description: 利用网络数据构造群列表，用于界面显示，数据库操作单独在handleGetGroupList内部处理
     * param: GetGroupListNtfData
     * @return List<GroupInfoModel>
     */
    private List<GroupInfoModel> buildGroupListFromNotification( GroupNotification.GetGroupListNtfData ntfData) {
        // Returns null unless the error code is 0 and the reply has both a query and an item list.
        // An empty item list gives an empty, non-null list.
        List<GroupInfoModel> groupList = null;
        if (ntfData != null) {
            int errorCode = ntfData.getErrorCode();
    
            if (errorCode == 0) {
                GroupNotification.GetGroupListNtfData.QueryNtf queryNtf = ntfData.getQuery();
                
                if (queryNtf != null) {
                    List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> groupListItems = queryNtf.getItemList();
        
                    if (groupListItems != null) {
                        groupList = new ArrayList<GroupInfoModel>();
                        GroupInfoModel group;
                        
                        for(GroupNotification.GetGroupListNtfData.GroupListItemNtf glin : groupListItems) {
                            group = new GroupInfoModel();
                            // The model is added first and filled afterwards, so a parse error
                            // partway through still leaves it in the list being built, though the
                            // exception ends the method.
                            groupList.add(group);
                            group.setGroupId(UriUtil.getWoYouIdFromJid(glin.getJid()));
                            
                            String faceUrl = glin.getLogo();
                            // A logo is kept only if it contains "http" or starts with
                            // "PortraitID". Any other value leaves the face url null, and that
                            // null is what FaceManager.updateFace receives.
                            if (!StringUtil.isNullOrEmpty(faceUrl)) {
                                if (faceUrl.contains("http") || faceUrl.startsWith("PortraitID")) {
                                    group.setFaceUrl(faceUrl);
                                }
                            }
                            FaceManager.updateFace(mWoYouApp, group.getGroupId(), group.getFaceUrl());
                            
                            group.setAffiliation(glin.getAffiliation());
                            group.setGroupName(glin.getName());
                            group.setGroupDesc(glin.getDesc());
                            group.setGroupLabel(glin.getLabel());
                            group.setGroupTypeStr(glin.getType());
                            group.setMemberCount(glin.getMembercount());
                            
                            if (glin.getSelf() != null) {
                                group.setJoinType(glin.getSelf().getMembertype());
                            }
                            
                            // Owner fields are set only when the item has an owner. Several
                            // admins' nicks are joined with a full-width comma, for example admins
                            // X and Y give "X，Y". With no admins, the owner's own nick is used.
                            if (glin.getOwner() != null) {
                                List<GroupNotification.GetGroupListNtfData.Admin> adminList = glin.getAdminList();
                                if (adminList != null && adminList.size() > 0) {
                                    String name = "";
                                    for (int i = 0; i < adminList.size(); i++) {
                                        GroupNotification.GetGroupListNtfData.Admin admin = adminList.get(i);
                                        if (i < adminList.size() - 1) {
                                            name = name + admin.getNick() + "，";
                                        } else {
                                            name = name + admin.getNick();
                                        }
                                    }
                                    group.setGroupOwnerNick(name);
                                } else {
                                    group.setGroupOwnerNick(glin.getOwner().getNick());
                                }
                                
                                // The owner id is the id part of the owner's JID, the same form
                                // used for group ids.
                                group.setGroupOwnerUserId(UriUtil.getWoYouIdFromJid(glin.getOwner().getJid()));
                            }
                            
                            String groupSort = glin.getSort();
                            if (groupSort != null) {
                                group.setGroupSort(Integer.parseInt(groupSort));
                            }
                            
                            String recvPolicy = glin.getMobilepolicy();
                            if (recvPolicy != null) {
                                // The receive policy is filled from the mobile policy only; the PC
                                // policy is not stored.
                                group.setRecvRolicy(Integer.parseInt(recvPolicy));
                            }
                            
                            glin.getNick();
                            glin.getPcpolicy();
                            glin.getShow();
                            glin.getStatus();
                            glin.getInviter();
                        }
                    }
                }
            }
        }
        
        return groupList;
    }
   
    /**
     * description: 利用网络数据构造群成员列表，数据库操作单独在handleGetMemberList内部处理
     * param: MemberGetMemberListNtfData
     * @return List<GroupMemberModel>
     */
    private List<GroupMemberModel> buildMemberListFromNotification(GroupNotification.MemberGetMemberListNtfData data) {
        // Each member item becomes a model with nick, member JID, affiliation, the group id from
        // the reply's from value, and the user id from the item's JID. Null is returned unless the
        // error code is 0 and items are present.
        List<GroupMemberModel> list = null;
        if (data != null) {
            int errorCode = data.getErrorCode();
            
            if (errorCode == 0) {
                String from= data.getFrom();
                GroupNotification.MemberGetMemberListNtfData.QueryNtf ntf = data.getQuery();
                List<GroupNotification.MemberGetMemberListNtfData.MemberItemNtf> memberItems = ntf.getItemList();
                
                if (memberItems != null) {
                    list = new ArrayList<GroupMemberModel>();
                    GroupMemberModel gmm;
                    
                    for (GroupNotification.MemberGetMemberListNtfData.MemberItemNtf memberItem : memberItems) {
                        gmm = new GroupMemberModel();
                        gmm.setMemberNick(memberItem.getGroupNick());

                        gmm.setMemberId(memberItem.getMemberJid());
                        gmm.setGroupId(UriUtil.getWoYouIdFromJid(from));
                        gmm.setAffiliation(memberItem.getAffiliation());
                        gmm.setMemberUserId(UriUtil.getWoYouIdFromJid(memberItem.getJid()));
                        list.add(gmm);
                    }
                }
            }
        }
        
        return list;
    }
    
    /**
     * description: 从NTF中构造群配置数据结构
     * param: GetConfigInfoNtfData
     * @return GroupInfoModel
     */
    private GroupInfoModel buildConfigInfoFromNotification(GroupNotification.GetConfigInfoNtfData data) {
        // Reads the config form field by field, matching each var name. Unknown vars are ignored,
        // and a repeated var overwrites the earlier value.
        GroupInfoModel gim = null;
        if (data != null && data.getErrorCode() == 0) {
            gim = new GroupInfoModel();
            List<XmppCommonClass.GroupConfigFieldData> fieldList = data.getQuery().getElementX().getField();
            String groupType = null;
            String fixedType = null;
            String label;
            String value;
            for (XmppCommonClass.GroupConfigFieldData gcfd : fieldList) {
                label = gcfd.getLabel();
                String type = gcfd.getType();
                value = gcfd.getValue();
                String var = gcfd.getVar();
                Log.debug(TAG, label+"-"+type+"-"+value+"-"+var);
                if ("group#groupconfig_ownerjid".equals(var)) {
                    gim.setGroupOwnerUserId(UriUtil.getWoYouIdFromJid(value));
                } else if ("group#groupconfig_groupid".equals(var)) {
                    gim.setGroupId(UriUtil.getWoYouIdFromJid(value));
                } else if ("group#groupconfig_grouptype".equals(var)) {
                    groupType = value;
                } else if ("group#groupconfig_fixtype".equals(var)) {
                    fixedType = value;
                } else if ("group#groupconfig_groupbulletin".equals(var)) {
                    gim.setGroupBulletin(value);
                } else if ("group#groupconfig_chattype".equals(var)) {
                    gim.setChatType(value);
                } else if ("group#groupconfig_groupdesc".equals(var)) {
                    gim.setGroupDesc(value);
                } else if ("group#groupconfig_grouplabel".equals(var)) {
                    gim.setGroupLabel(value);
                } else if ("group#groupconfig_grouplogo".equals(var)) {
                    gim.setFaceUrl(value);
                } else if ("group#groupconfig_groupname".equals(var)) {
                    gim.setGroupName(value);
                } else if ("group#groupconfig_groupsort".equals(var)) {
                    String groupSort = value;
                    if (groupSort != null) {
                        // A non-numeric sort value throws NumberFormatException out of the
                        // handler.
                        gim.setGroupSort(Integer.parseInt(groupSort));
                    }
                } else if ("group#groupconfig_ownernick".equals(var)) {
                    gim.setGroupOwnerNick(value);
                }
            }
            
            // When grouptype is "fixed", the real type is in fixtype, mirroring
            // submitConfigInfoXml. For example, grouptype "fixed" with fixtype "t" gives type "t".
            // Any other grouptype is used as is and fixtype is ignored.
            if ("fixed".equals(groupType)) {
                gim.setGroupTypeStr(fixedType);
            } else {
                gim.setGroupTypeStr(groupType);
            }
        }
        
        return gim;
    }
    
    /**
     * Sends the command through WoYouApp and reduces its immediate response to an int with
     * StringUtil.getCmdExecuteResult. The outcome of the group operation itself arrives later
     * through onReceiver.
     */
    private int executeCommand(String componentId, int commandId, String requestData) {
        Log.debug(TAG, "request xml:\n" + requestData);
        String responseData = mWoYouApp.executeCommand(componentId, commandId, requestData);
        Log.debug(TAG, "result of executeCommand():\n" + responseData);
        int result = StringUtil.getCmdExecuteResult(BaseRetData.Group.class, responseData);
        return result;
    }
    
    /**
     * Calls WoYouApp.register only the first time an id is seen. The listener list is replaced on
     * every call, so only the latest call's listener is kept, and a null listener leaves the id
     * with none.
     */
    private void register(int notifyId, GroupListener gListener) {
        if (!mListenerMap.containsKey(notifyId)) {
            mWoYouApp.register(COMPONENT_ID, notifyId, this);
        }
        mListenerMap.put(notifyId, new ArrayList<GroupListener>());//新建一个监听集合
        ArrayList<GroupListener> list = mListenerMap.get(notifyId);
        if (gListener != null && !list.contains(gListener)) {
            list.add(gListener);//如果这个监听集合内有则不进行添加
        }
    }
    
    private void onResponse(int notifyId, GroupListener.Action action, int errorCode, Object obj) {
        // Listeners are called in list order on the thread that delivered the notification, since
        // this runs directly from onReceiver. An id with no list produces no callback.
        ArrayList<GroupListener> list = mListenerMap.get(notifyId);//通过 通知ID 去查找对应的监听集合
        if (list != null) {
            for(GroupListener gListener : list) {
                //通过 群监听 进行回调
                gListener.onResponse(action, errorCode, obj);
            }
        }
    }
    
    /**
     * Any exception from XmlParser is logged and turned into null, which every handler treats as a
     * failed reply.
     */
    private <T> T parseXmlString(Class<? extends T> rootClass, String xmlString) {
        XmlParser parser = new XmlParser();
        T obj = null;
                
        try {
            obj = (T) parser.parseXmlString(rootClass, xmlString);
        } catch (Exception e) {
            Log.error(TAG, "parse xml error!!!");
            e.printStackTrace();
        }
        
        return obj;
    }
    
    private void showToast(int msgId) {
        // Uses the application context, so it can be called without an activity.
        Toast.makeText(mWoYouApp, msgId, Toast.LENGTH_SHORT).show();
    }    
    
    public void unregisterGroupListener(int notifyId, GroupListener gListener) {
    	// Removes one listener from the id's list under mLock. The WoYouApp registration and the
    	// map key stay, so a later register call for the id does not register with WoYouApp again.
    	synchronized (mLock) {
    		List<GroupListener> list = mListenerMap.get(notifyId);
    		if (list != null && list.contains(gListener)) {
    			list.remove(gListener);
    		}
		}
    }
    
    /**
     * Carries one handler's result from onReceiver to onResponse. A handler returning null instead
     * means no callback.
     */
    private class GroupResponse {
        private GroupListener.Action action;
        private int errorCode;
        private Object obj;
        
        public GroupResponse(GroupListener.Action action, int errorCode, Object obj) {
            super();
            this.action = action;
            this.errorCode = errorCode;
            this.obj = obj;
        }
    }
    
	/**
	 * Receives the contact lookups sent by handleMemberInfo. Every instance is created there, one
	 * per lookup.
	 */
	protected class HttpManagerListener implements HttpDataListener {
		// 返回群成员的详细信息
		@Override
		public void onResult(int action, Response response) {
			// Reacts only to action 21 with result code 0. Other actions, codes, or an empty list
			// are ignored.
			if (action == 21 && 0 == response.getResultCode()) {
				// The payload is cast to a contact list without a check. Only the first entry is
				// used, since the request named a single member.
				List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) response.getObj();
				if (contactInfoList != null && contactInfoList.size() > 0) {
					Log.info(TAG, "list != null && list.size() > 0");
					ContactInfoModel contactInfoModel = contactInfoList.get(0);
					Log.info(TAG, null == contactInfoModel ? "false" : "true");
					if (contactInfoModel != null) {//获取成员头像
						Log.debug(TAG, "contactInfoModel : " + contactInfoModel.toString());
						FaceManager fManager = new FaceManager(WoYouApp.getContext());//请求图片
						// Fetches the thumbnail-size face for that contact by system id, user id
						// and face url, so the member's picture is stored for later display.
						fManager.getFace(null, contactInfoModel.getFriendSysId(), contactInfoModel.getFriendUserId(), contactInfoModel
								.getFaceUrl(), FaceManager.FaceType.THUMBNAIL, true);//下载图片
					}
				}
			}
		}
	}
}
