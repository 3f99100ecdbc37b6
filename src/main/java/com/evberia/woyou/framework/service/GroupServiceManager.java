/*
 * Turns group push notifications from the engine bridge into local database changes, broadcasts
 * and conversation tips for the signed-in account. registerNotification stores the context, the
 * table adapters and the account identifiers, then subscribes a fixed set of notification IDs;
 * handleNotification routes each incoming ID to one private handler. Each handler parses the XML
 * content into a GroupNotification type, stops on a null result or a nonzero error code, and
 * otherwise updates the group info, group member and friend manager tables. onResponse applies a
 * fetched group config through the same group info table. The handlers and onResponse depend on
 * fields that only registerNotification assigns, so it has to run first.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.group.GroupUtils;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组模块的通知处理类
 * 
 */
public class GroupServiceManager implements GroupListener {

    /**
     * TAG for the class
     */
    private static final String TAG = "GroupServiceManager";
    
    /**
     * 单例
     */
    private static GroupServiceManager sMe = new GroupServiceManager();

    /**
     * Used for string resources, broadcasts and adapter lookups; it stays null until
     * registerNotification assigns it.
     */
    private Context mContext;

    /**
     * this is the gateway for GroupInfo table access 
     */
    private GroupInfoDbAdapter mGroupInfoDbAdapter;

    /**
     * this is the gateway for GroupMember table access 
     */
    private GroupMemberDbAdapter mGroupMemberDbAdapter;

    /**
     * Only handleMemberJoinRefuse reads it, to turn the declining account into a display name.
     */
    private ContactInfoDbAdapter mContactInfoDbAdapter;
    
    /**
     * this is the gateway for FriendManager table access
     */
    private FriendManagerDbAdapter mFriendManagerDbAdapter;

    /**
     * 当前登录账户的系统 id
     */
    private String mUserSysId;
    
    /**
     * 当前帐号
     */
    private String mUserAccount;

    /**
     * 日期格式化器
     */
    private SimpleDateFormat mDateFormatter = Constants.MyDateFormat.TIMESTAMP_DF;
    
    /**
     * The private constructor leaves every field unset, so the single instance has no context,
     * adapters or account until registerNotification fills them in.
     */
    private GroupServiceManager() {
        
    }

    /**
     * 获取群组处理类唯一实例
     * 
     * @return 群组处理类实例
     */
    public static GroupServiceManager getInstance() {
        // Returns the eagerly created instance, so every caller shares the context, adapters and
        // account set by the last registerNotification call.
        return sMe;
    }
    
    /**
     * 初始化并将群组处理类的通知注册到引擎中
     * 
     * @param context 上下文
     * @param userSysId 当前登录账户的系统 id
     * @param userAccount 当前登录帐号
     * @param appEntry 应用入口类
     * @param engineBridge 引擎通讯接口类
     */
    public void registerNotification(Context context, String userSysId, String userAccount,
            WoYouAppEntry appEntry, IEngineBridge engineBridge) {
        Log.debug(TAG, "registerNotification--------> 初始化");
        
        // The context is stored first because the handlers need it for string resources and
        // broadcasts, and the adapters below are obtained through it.
        this.mContext = context;
        
        // Each adapter comes from its own getInstance with this context; a later call to this
        // method replaces all four references.
        this.mGroupInfoDbAdapter = GroupInfoDbAdapter.getInstance(context);
        this.mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(context);
        mFriendManagerDbAdapter = FriendManagerDbAdapter.getInstance(context);
        this.mContactInfoDbAdapter = ContactInfoDbAdapter.getInstance(context);
        // mUserSysId scopes every table query and write below, while mUserAccount is compared with
        // member ids parsed from JIDs to tell whether a notification concerns the current user.
        this.mUserSysId = userSysId;
        this.mUserAccount = userAccount;
        
        // Subscribing comes last, so the fields above are already assigned before any notification
        // can be routed to a handler.
        registerNotification(engineBridge);
    }
    
    /**
     * 处理推送过来的订阅通知
     * 
     * @param notifyID 通知ID
     * @param content 通知消息内容
     */
    public void handleNotification(int notifyID, String content) {
        // The full raw content is logged before dispatch, so malformed payloads can be seen even
        // when parsing fails later.
        Log.debug(TAG, "handleNotification--------> 接收到推送 数据 ");
        Log.debug(TAG, "notifyID==> " + notifyID);
        Log.debug(TAG, "pushContent==> " + content);
        
        // Each case passes the raw content to exactly one handler, which does its own parsing; for
        // example 4135 goes to handleMemberInfo and 4136 to handleConfigInfo.
        switch (notifyID) {
            // 邀请加入群组通知
            case 4100:
                handleMemberInviting(content);
                break;
            // 处理对方拒绝加入群组通知
            case 4101:
                handleMemberJoinRefuse(content);
                break;
            // 请求加入受限群组时,通知管理员
            case 4105:
                handleMemberJoinAppling(content);
                break;
            // 拒绝加入群组
            case 4106:
                handleMemberJoinDeclined(content);
                break;
            // 接受加入群组
            case 4107:
                handleMemberJoinAccept(content);
                break;
            // 群成员移除通知
            case 4110:
                handleMemberRemoved(content);
                break;
            // 通知被提出者
            case 4112:
                handleMemberKicked(content);
                break;
            // 处理删除群组通知(通知其他成员)
            case 4116:
                handleGroupDestroyed(content);
                break;
            // 成员信息通知(新成员加入，指派管理员，所有者变更、修改了成员信息);
            case 4135:
                handleMemberInfo(content);
                break;
            // 群配置更新通知
            case 4136:
                handleConfigInfo(content);
                break;
            // 拒绝加入
            case 4143:
                handleMemberJoinDecline(content);
                break;
            // IDs with no case here are ignored without any log beyond the lines above.
            default:
                break;
        }
    }
    
    /**
     * 将群组处理类的通知注册到引擎中
     * 
     * @param engineBridge 引擎通讯接口类
     */
    private void registerNotification(IEngineBridge engineBridge) {
        // Every ID is subscribed with the same identifier string as its first argument; an ID only
        // reaches a handler if it also has a case in handleNotification.
        Log.debug(TAG, "registerNotification --------> 注册群组相关的组件 ");
        
        // 注册接收被删除群的通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4116);
        // 群成员退出通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4110);
        // 邀请加入群组通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4100);
        // 请求加入受限群组时,通知管理员
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4105);
        // 通知被提出者
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4112);
        // 成员信息通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4135);
        // 群组配置更新通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4136);
        // 拒绝加入通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4106);
        // 接受加入通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4107);
        // 注册拒绝加入通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4101);
        // 注册群组接收消息设置改变通知
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4141);
        // 拒绝别人加入群
        engineBridge.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}", 4143);
    }

    /**
     * 处理群被删除通知（通知给其他成员）
     * 
     * @param content 群被删除通知内容
     */
    private void handleGroupDestroyed(String content) {
        Log.debug(TAG, "handleGroupDestroyed ------->删除群组通知（通知其他成员）");
        // The whole body sits in a try, so a parse failure or a missing element is logged and the
        // notification is dropped instead of being thrown out of handleNotification.
        try {
            // A new parser is built on every call, so no parser state is shared between
            // notifications.
            XmlParser xmlParser = new XmlParser();
            
            GroupNotification.DestroyedNtfData ntfData = xmlParser.parseXmlString(
                    GroupNotification.DestroyedNtfData.class, content);
            
            // Three outcomes: a null result means the XML could not be mapped, a nonzero error
            // code means the server reported a failure, and only the last branch changes data.
            if (ntfData == null) {
                Log.error(TAG, "解析返回的xml字符串失败, ntfData为空, 字符串为: " + content);
            } else if (ntfData.getErrorCode() != 0) {
                Log.error(TAG, "handleGroupDestroyed, 错误码: " + ntfData.getErrorCode());
            } else {
                // 群组 JID
                String groupJid = ntfData.getFrom();
                // The group id is the woyou id taken from the sender JID of the notification.
                String groupId = UriUtil.getWoYouIdFromJid(groupJid);
                
                // 获取解散群的原因
                String reason = null;
                // The reason is read only when both the x element and its destroy child are
                // present; it goes only into the log, which prints a placeholder text when it is
                // null.
                if (ntfData.getX() != null && ntfData.getX().getDestory() != null) {
                    reason = ntfData.getX().getDestory().getReason();
                }
                
                Log.debug(TAG, "handleGroupDestroyed -------> 被删除群组的 ID " + groupId + ", 解散原因 : " + (reason == null ? "原因为空" : reason));
                
                // 保存被删除的群信息
                GroupInfoModel groupInfo = mGroupInfoDbAdapter.queryByGroupId(mUserSysId, groupId);
                
                // 删除数据库中保存的群数据
                Log.debug(TAG, "handleGroupDestroyed -------> 删除数据库中保存的数据");
                // The group row was read just before this delete because its name and type are
                // still needed for the tip text after the row is gone.
                mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, groupId);
                
                // The broadcast and the conversation tip only happen for a group that was stored
                // locally; for an unknown group only the delete above runs.
                if (null != groupInfo) {
                    Log.debug(TAG, "handleGroupDestroyed -------> 发出群组解散的广播");
                    // 发出广播
                    Intent intent = new Intent("com.lorremex.REMOVE_MEMBER");
                    intent.putExtra("woyou_id", groupId);
                    intent.putExtra("delete_reason", "destroyed");
                    String tips = null;
                    // An NVN group gets the liaoba text and any other type gets the group text;
                    // both are formatted with the stored group name.
                    if (groupInfo.getGroupType()== GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue) {
                        tips = String.format(mContext.getResources().getString(R.string.group_destroyed_liaoba), groupInfo.getGroupName());
                    } else {
                        tips = String.format(mContext.getResources().getString(R.string.group_destroyed_group), groupInfo.getGroupName());
                    }
                    intent.putExtra("tips", tips);
                    // The tip is then also written into the conversation table by the call below,
                    // using the same text as the broadcast.
                    mContext.sendBroadcast(intent);

                    //向会话表中插入一条消息：该群组/聊吧已被解散。
                    MessageUtils.insertMsg(mContext, 10, groupId, tips, 1);
                }
            }
        } catch (Exception e) {
            // Any exception inside the try lands here and is logged with its stack trace; no
            // partial change made before it is undone.
            Log.error(TAG, "handleGroupDestroyed ----------> 删除群组通知(通知其他人员)，数据解析错误");
            e.printStackTrace();
        }
    }
    
    /**
     * 群成员退出通知（群成员退出，所有者退出，成员被踢出）
     * 
     * @param content 群成员退出通知内容
     */
    private void handleMemberRemoved(String content) {
        Log.debug(TAG, "handleMemberRemoved -------> 成员退出通知（成员退出，所有者退出，成员被踢出）");
        try {
            XmlParser xmlParser = new XmlParser();
            
            // The content is parsed as a removed-member notification; the same null and error-code
            // checks as in the other handlers follow.
            GroupNotification.MemberRemovedNtfData ntfData = xmlParser.parseXmlString(
                    GroupNotification.MemberRemovedNtfData.class, content);
            
            if (ntfData == null) {
                Log.error(TAG, "解析返回的xml字符串失败, ntfData为空, 字符串为: " + content);
            } else if (ntfData.getErrorCode() != 0) {
                Log.error(TAG, "handleMemberRemoved, 错误码: " + ntfData.getErrorCode());
            } else {
                // 群组 JID
                String groupJid = ntfData.getFrom();
                // The group id comes from the sender JID; the leaving member's id is parsed from
                // that same JID on the next line, so one address names both the group and the
                // member.
                String groupId = UriUtil.getWoYouIdFromJid(groupJid);
                
                // 退出群的成员id
                String memberUserId = UriUtil.getGroupMemberIdFromJid(groupJid);
                
                // 退出群的成员是否是当前用户
                boolean isMemberByMe = (mUserAccount != null && mUserAccount.equals(memberUserId));
                // 当前退出群的成员不是当前用户
                if (!isMemberByMe) {
                    // isMemberByMe is false when mUserAccount is null, so in that case the
                    // notification always takes this other-member branch.
                    Log.debug(TAG, "handleMemberRemoved --------> 其它群成员退出群，删除该成员 ");
                    // If the group isn't stored locally, nothing is done for another member's
                    // departure.
                    GroupInfoModel groupInfo = mGroupInfoDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupId);
                    if (null != groupInfo) {

                        //当前用户已是该群成员
                        if (!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupInfo.getAffiliation())) {
                            // The whole block runs only when the stored affiliation isn't
                            // AFFILIATION_NONE; a group saved by handleMemberInviting for a
                            // pending invitation carries NONE, so it gets no tip and no member
                            // delete.
                            GroupMemberModel quitMember = mGroupMemberDbAdapter.queryByMemberUserIdNoUnion(mUserSysId, groupId, memberUserId);
                            // The nick falls back to the raw member id when the member row is
                            // missing, so the tip still names someone.
                            String nick = memberUserId;
                            if (quitMember != null) {
                                nick = quitMember.getMemberNick();
                            }

                            // The tip is the nick followed by the quit resource text, for example
                            // nick "Li" produces "Li" and then that text.
                            String content2 = mContext.getResources().getString(R.string.group_msg_quit);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(nick).append(content2);
                            String msgCon = stringBuilder.toString();
                            Log.debug(TAG, "handleMemberRemoved --------> 往群信息表中插入一条提示消息：xxx退出了群 ");
                            // The system message is written before the member row is deleted,
                            // while the nick has already been read.
                            GroupUtils.insertSystemMsg(mContext, mUserSysId, groupId, mUserAccount, msgCon);

                            Log.debug(TAG, "handleMemberRemoved -------> 删除群成员");
                            //树状群或系统群的管理员退出时刷新群列表
                            if ((GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue == groupInfo.getGroupType() || 
                                    GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue == groupInfo.getGroupType())
                                    && quitMember != null
                                    && GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(quitMember.getAffiliation())) {
                                // The group list refresh is sent only for tree or system groups
                                // whose stored member row says ADMIN; with no member row the
                                // affiliation is unknown and no refresh is sent.
                                sendGetGroupBroadcast();
                            }
                            // The member row is deleted last, after its nick and affiliation were
                            // used above.
                            mGroupMemberDbAdapter.deleteMemberByMemberUserId(mUserSysId, groupId, memberUserId);
                        }
                    }
                    
                } else {
                    Log.debug(TAG, "handleMemberRemoved --------> 当前用户退出群,删除群组 ");
                    
                    // When the current user is the one leaving, the whole group and its conversation
                    // row are deleted rather than just one member row. The returned count is only
                    // logged, and 0 means nothing was stored.
                    int count = mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, groupId);
                    ConversationDbAdapter.getInstance(mContext).deleteByConversationId(mUserSysId, groupId, 2);
                    
                    Log.debug(TAG, "handleMemberRemoved --------> 删除记录条数： " + count);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "handleMemberRemoved -------> 群成员退出数据解析失败");
            e.printStackTrace();
        }
    }
    
    /**
     * 处理邀请加入群组通知
     * 
     * @param pushContent 邀请加入群组的通知
     */
    private void handleMemberInviting(String pushContent) {
        Log.debug(TAG, "handleMemberInviting ------> 邀请加入群组通知");
        // Unlike the other handlers, this catch logs only a fixed message and no stack trace.
        try {
            XmlParser xmlParser = new XmlParser();
            
            GroupNotification.MemberInvitingNtfData ntfData = xmlParser.parseXmlString(
                    GroupNotification.MemberInvitingNtfData.class, pushContent);
            
            // A null result and a nonzero error code are handled together, and either way only the
            // raw content is logged.
            if (null != ntfData && 0 == ntfData.getErrorCode()) {
                // The invitation becomes a friend manager row of subservice GET_GROUP_APPLY with
                // status 3; other handlers later set 1 on acceptance and 2 on decline.
                FriendManagerModel unAuthorizedInfo = new FriendManagerModel();
                int subService = FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue;
                unAuthorizedInfo.setSubService(subService);
                
                String groupId = UriUtil.getWoYouIdFromJid(ntfData.getFrom());
                unAuthorizedInfo.setGroupId(groupId);
                
                GroupNotification.MemberInvitingNtfData.InviteNtf invite = ntfData.getInvite();
                
                // The friend user id is set to the group id itself, so the accept, decline and
                // member-info handlers find this row by the pair (groupId, groupId).
                unAuthorizedInfo.setFriendUserId(groupId);
                unAuthorizedInfo.setFaceUrl(invite.getGrouplogo());
                unAuthorizedInfo.setGroupName(invite.getGroupname());
                
                // 邀请人微友号 id
                String fromMemberUserId = UriUtil.getWoYouIdFromJid(invite.getFrom());
                // The inviter's woyou id, parsed from the invite's own from JID, is kept in
                // friendSysId, separate from the group id above.
                unAuthorizedInfo.setFriendSysId(fromMemberUserId);
                unAuthorizedInfo.setReason(invite.getReason());
                // The operate time is the current time formatted with the shared timestamp
                // formatter held in mDateFormatter.
                unAuthorizedInfo.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                unAuthorizedInfo.setStatus(3);
                
                // Existing rows of both GET_GROUP_APPLY and GROUP_APPLY match, so an earlier
                // application by this user to the same group is overwritten by the invitation
                // instead of being duplicated.
                int[] array = new int[2];
                array[0] = FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue;
                array[1] = FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue;
                List<FriendManagerModel> finds = mFriendManagerDbAdapter
                        .queryBySubServiceAndFriendUserId(mUserSysId, array,
                                groupId);

                // The conversation text names the group by its name, or by its id when the invite
                // carried an empty name.
                String con = String.format(mContext.getResources().getString(R.string.friendmanager_message_inviting),
                        StringUtil.isNullOrEmpty(unAuthorizedInfo.getGroupName()) ? unAuthorizedInfo.getGroupId() : unAuthorizedInfo.getGroupName());
                Log.debug(TAG, "handleMemberInviting -------->生成的会话:" + con);
                // A null or empty result inserts a new row; otherwise the row keyed by (groupId,
                // groupId) is updated with the new model and text.
                if (finds == null || finds.size() < 1) {
                    Log.debug(TAG, "handleMemberInviting ------> 接收到群邀请时 ，小助手中不存在这一条记录,插入记录");
                    mFriendManagerDbAdapter.insert(mUserSysId, unAuthorizedInfo, con, false);
                } else {
                    Log.debug(TAG, "handleMemberInviting -------->接收到群邀请时 ，小助手中已经存在这一条记录，更新记录");
                    mFriendManagerDbAdapter.updateByGroupId(mUserSysId, groupId, groupId, unAuthorizedInfo, con, false);
                }
                // 保存群信息
                GroupInfoModel mgim = mGroupInfoDbAdapter.queryByGroupId(mUserSysId,
                        UriUtil.getWoYouIdFromJid(ntfData.getFrom()));
                // A group row is kept alongside the friend manager row; only a newly created model
                // takes its type from the invite, so a stored group keeps its existing type.
                boolean isNew = false;
                if (mgim == null) {
                    mgim = new GroupInfoModel();
                    mgim.setGroupTypeStr(invite.getGrouptype());
                    isNew = true;
                }
                // Name, description, logo and owner nick are refreshed from the invite whether the
                // row is new or already stored.
                mgim.setGroupId(UriUtil.getWoYouIdFromJid(ntfData.getFrom()));
                mgim.setGroupDesc(invite.getGroupdesc());
                mgim.setFaceUrl(invite.getGrouplogo());
                mgim.setGroupName(invite.getGroupname());
                mgim.setGroupOwnerNick(invite.getPerson().getNick());
                // AFFILIATION_NONE marks the user as invited but not yet a member;
                // handleMemberRemoved and handleMemberInfo both check for this value.
                mgim.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName);
                if (isNew) {
                    mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, mgim);
                } else {
                    mGroupInfoDbAdapter.updateByGroupId(mUserSysId, mgim.getGroupId(), mgim);
                }
                
            } else {
                // Reached for both a null parse and a nonzero error code, with the raw content
                // logged.
                Log.error(TAG, "handleMemberInviting " + "解析返回的xml字符串, 字符串为: "
                        + pushContent);
            }
        } catch (Exception e) {
            Log.error(TAG, "handleMemberInviting ------> 接收到群邀请，数据解析错误");
        }
    }
    
    /**
     * 处理群成员请求加入
     * 
     * @param pushContent 加入群组的通知
     */
    private void handleMemberJoinAppling(String pushContent) {
        Log.debug(TAG, "请求加入群组通知（加入受限群组时，通知管理员）");
        
        try {
            XmlParser xmlParser = new XmlParser();
            GroupNotification.MemberJoinApplingNtfData ntfData = xmlParser.parseXmlString(
                    GroupNotification.MemberJoinApplingNtfData.class, pushContent);
            if (ntfData == null) {
                Log.error(TAG, "解析返回的xml字符串失败, ntfData为空, 字符串为: " + pushContent);
            } else if (ntfData.getErrorCode() != 0) {
                Log.error(TAG, "handleMemberJoinAppling, 错误码: " + ntfData.getErrorCode());
            } else {
                // An application awaiting approval becomes a friend manager row of subservice
                // GROUP_WAITTING with status 3, keyed by the applicant's id taken from the apply
                // element's from JID.
                FriendManagerModel mFriendManagerModel = new FriendManagerModel();
                mFriendManagerModel
                        .setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue);
                mFriendManagerModel.setStatus(3);
                mFriendManagerModel.setFriendUserId(UriUtil.getWoYouIdFromJid(ntfData
                        .getApply().getFrom()));
                // The group id comes from the notification's own sender JID, not from the apply
                // element.
                String groupId = UriUtil.getWoYouIdFromJid(ntfData.getFrom());
                mFriendManagerModel.setGroupId(groupId);
                mFriendManagerModel.setNickName(ntfData.getApply().getNick());
                mFriendManagerModel.setReason(ntfData.getApply().getReason());
                String datetime = mDateFormatter.format(new Date(System.currentTimeMillis()));
                mFriendManagerModel.setOperateTime(datetime);
                // The group name is filled from the stored group when there is one; otherwise it
                // stays unset and the text below falls back to the group id.
                GroupInfoModel groupInfo = mGroupInfoDbAdapter.queryByGroupIdNoUnion(mUserSysId, 
                        mFriendManagerModel.getGroupId());
                if (groupInfo != null) {
                    mFriendManagerModel.setGroupName(groupInfo.getGroupName());
                }
                
                // Two placeholders: the applicant's nick or, when empty, the applicant's id, and
                // the group name or, when empty, the group id.
                String con = String.format(mContext.getString(R.string.friendmanager_message_be_add_group_wait),
                        StringUtil.isNullOrEmpty(mFriendManagerModel.getNickName()) ? mFriendManagerModel.getFriendUserId() : mFriendManagerModel.getNickName(),
                        StringUtil.isNullOrEmpty(mFriendManagerModel.getGroupName()) ? mFriendManagerModel.getGroupId() : mFriendManagerModel.getGroupName());
                Log.debug(TAG, "handleMemberInviting --------> 生成的会话：" + con);
                
                // The row is keyed by (groupId, applicant id), so repeated applications from one
                // user to one group update a single row, while each different applicant gets a row
                // of their own.
                if (mFriendManagerDbAdapter
                        .queryByGroupIdNoUnion(mUserSysId, mFriendManagerModel.getGroupId(),
                                mFriendManagerModel.getFriendUserId()) != null) {
                    mFriendManagerDbAdapter
                            .updateByGroupId(mUserSysId, mFriendManagerModel.getGroupId(),
                                    mFriendManagerModel.getFriendUserId(),
                                    mFriendManagerModel, con, false);
                } else {
                    mFriendManagerDbAdapter.insert(mUserSysId, mFriendManagerModel, con, false);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "handleMemberInviting------>数据解析错误");
            e.printStackTrace();
        }
    }
    
    /**
     * 处理被踢出群
     * 
     * @param pushContent 被踢出群的通知
     */
    private void handleMemberKicked(String pushContent) {
        Log.debug(TAG, "handleMemberKicked --------> 通知被提出者（仅被踢出者收到）");
        try {
            XmlParser xmlParser = new XmlParser();
            
            GroupNotification.MemberKickedNtfData ntfData = xmlParser.parseXmlString(
                    GroupNotification.MemberKickedNtfData.class, pushContent);
            
            if (ntfData == null) {
               Log.error(TAG, "解析返回的xml字符串失败, ntfData为空, 字符串为: " + pushContent);
            } else if (ntfData.getErrorCode() != 0) {
               Log.error(TAG, "handleMemberKicked, 错误码: " + ntfData.getErrorCode());
            } else {
                // 群组 JID
                String groupJid = ntfData.getFrom();
                // The group id comes from the sender JID; the actor JID and reason read next are
                // used only in the log line.
                String groupId = UriUtil.getWoYouIdFromJid(groupJid);
               
                // 踢人者JID
                String actorUserJid = ntfData.getItem().getActorJid();
                // 踢人原因
                String reason = ntfData.getItem().getReason();
                Log.debug(TAG, "[Member Kicked] groupJid : " + groupId 
                        + "; actorJid : " + actorUserJid 
                        + "; reason : " + reason);
                
                // The group row is read before the delete so its name can still go into the
                // conversation tip.
                GroupInfoModel groupInfo = mGroupInfoDbAdapter.queryByGroupId(mUserSysId, groupId);
               
                // 直接删除群和所有信息
                mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, groupId);

                String tips = null;

                // Unlike the destroyed handler, this broadcast is sent whether or not the group
                // was stored; it carries the reason "kicked" and the plain group_kicked text.
                Intent intent = new Intent("com.lorremex.REMOVE_MEMBER");
                intent.putExtra("woyou_id", groupId);
                intent.putExtra("delete_reason", "kicked");
                tips = mContext.getString(R.string.group_kicked);
                intent.putExtra("tips", tips);
                mContext.sendBroadcast(intent);
                // 向会话表中插入一条消息：您已被管理员请出群聊/群组/组
                if(null != groupInfo) {
                    // tips is reused for the conversation text, formatted with the stored group
                    // name, or with the group id when the group wasn't stored.
                    tips = String.format(mContext.getResources().getString(R.string.group_kicked_group), groupInfo.getGroupName());
                } else {
                    tips = String.format(mContext.getResources().getString(R.string.group_kicked_group), groupId);
                }

                // Written with the same fixed arguments as the destroyed handler's tip.
                MessageUtils.insertMsg(mContext, 10, groupId, tips, 1);
            }
        } catch (Exception e) {
           Log.error(TAG, "handleMemberKicked --------> 数据解析错误");
           e.printStackTrace();
        }
    }

    /**
     * 群成员信息通知：新成员加入/修改群昵称
     * 
     * @param pushContent 回调返回的数据
     */
    private void handleMemberInfo(String pushContent) {
        Log.debug(TAG, "成员信息通知（新成员加入，指派管理员，所有者变更、修改了成员信息）");
        // The raw content is logged once more here, before parsing.
        Log.debug(TAG, pushContent);
        try {
            XmlParser xmlParser = new XmlParser();
            GroupNotification.MemberInfoNtfData mMemberInfoNtfData = xmlParser.parseXmlString(
                    GroupNotification.MemberInfoNtfData.class, pushContent);
            // A null parse and a nonzero error code share one branch that only logs the content.
            if (mMemberInfoNtfData == null
                    || mMemberInfoNtfData.getErrorCode() != 0) {
                Log.error(TAG, "handleMemberInfo: 解析xml失败ntfData为空或错误码为非0, 字符串是: "
                        + pushContent);
            } else {
                // The group id comes from the sender JID; every lookup and write below uses it.
                String groupId = UriUtil.getWoYouIdFromJid(mMemberInfoNtfData.getFrom());
                // mItemNtf is the single item from x, and memberUserId is derived from its JID
                // (null is passed when there is no item); whether memberUserId ends up null
                // decides between the profile-only branch and the join-or-nick branch further
                // down.
                GroupNotification.MemberInfoNtfData.ItemNtf mItemNtf = mMemberInfoNtfData.getX().getItem();
                String memberUserId = UriUtil.getWoYouIdFromJid(mItemNtf != null ? mItemNtf.getJid() : null);
                
                // afterNick and afterMemberUserId start as the stored owner and may be replaced by
                // an owner found in the batch list; isNew records that a row is created,
                // hasBeenAddInTree that per-member tips were written for a tree or system group,
                // and joinTreeGroup that the user joined a new tree or system group.
                String afterNick = null;
                String afterMemberUserId = null;
                boolean isNew = false;
                //当前用户是否是群主
                boolean isNewGroupOwner = false;
                boolean hasBeenAddInTree = false;
                boolean joinTreeGroup = false;
                // 查询群信息
                GroupInfoModel groupInfo = mGroupInfoDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupId);
                // isNewGroupOwner is true only when the stored owner id equals the current
                // account; it later turns the inviter into "你".
                if (null != groupInfo) {
                    // 获得群在数据库中保存的群主信息
                    afterNick = groupInfo.getGroupOwnerNick();
                    afterMemberUserId = groupInfo.getGroupOwnerUserId();
                    //群主是自己
                    isNewGroupOwner = StringUtil.equals(afterMemberUserId, mUserAccount);
                
                   Log.debug(TAG, "handleMemberInfo:------ gim=" + groupInfo.toString());
                }   
                // 界面展示会话
                List<GroupNotification.MemberInfoNtfData.ItemNtf> itemNtfs = mMemberInfoNtfData.getX().getItemList();
                // The batch path runs only for more than one item and when the first item's group
                // type is neither the PREASSIGN nor the TREE name.
                int itemListSize = itemNtfs.size();
                if ((1 < itemListSize) 
                        && (!GroupInfoModel.GroupType.GROUP_TYPE_PREASSIGN.codeName.equals(mItemNtf.getGroupType()))
                        && (!GroupInfoModel.GroupType.GROUP_TYPE_TREE.codeName.equals(mItemNtf.getGroupType()))) {
                    // memberNicks collects comma-terminated names, with the current user written
                    // as "你" and the owner left out and kept as the inviter; items [owner A, B,
                    // me] give "B,你," before trimming.
                    StringBuilder memberNicks = new StringBuilder();
                    // index counts every item, including items without a JID; in tree or system
                    // groups newly inserted items at index 1 to 10 get one tip each, and from the
                    // 11th on a single summary tip is written, for example 15 items give 10 tips
                    // and one summary stating 15.
                    int index = 0;
                    boolean onlyInsertOneMsg = false;
                    for (GroupNotification.MemberInfoNtfData.ItemNtf item : itemNtfs) {
                        index++;
                        // Items without a JID are skipped entirely and add nothing to the name
                        // list.
                        if (null != item.getJid()) {
                            String userNick = item.getGroupnick();
                            String userId = UriUtil.getWoYouIdFromJid(item.getJid());
                            String affiliation = item.getAffiliation();
                            // The member id stored for each row is the group chat JID built from
                            // the group id and the user id.
                            String groupChatJid = UriUtil.buildMyXmppGroupJid(groupId, userId);
                            GroupMemberModel gmm = new GroupMemberModel();
                            gmm.setGroupId(groupId);
                            gmm.setMemberUserId(userId);
                            gmm.setMemberId(groupChatJid);
                            gmm.setMemberNick(userNick);
                            gmm.setAffiliation(affiliation);
                            if (StringUtil.equals(userId, mUserAccount)) {
                                memberNicks.append("你").append(",");
                            } else if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(affiliation)) {
                                afterNick = userNick;
                                afterMemberUserId = userId;
                            } else {
                                memberNicks.append(gmm.getMemberNick()).append(",");
                            }
                            // The existence check uses a cursor; only members not already stored
                            // are inserted, and existing rows are not changed in this loop.
                            Cursor cursor = mGroupMemberDbAdapter
                                    .queryByMemberUserIdNoUnionWithCursor(mUserSysId,
                                            gmm.getGroupId(), gmm.getMemberUserId());                     
                            if(null == cursor || cursor.getCount() <=0 ) {
                                mGroupMemberDbAdapter.insertGroupMember(mUserSysId, gmm);

                                // 树状群或系统群插入成员加入提示，超过10人时只插入一条汇总提示
                                if (null != groupInfo
                                        && (groupInfo.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue || groupInfo.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue)) {
                                    // index has already been incremented, so the first item has
                                    // index 1 and this condition allows ten individual tips.
                                    if (index < 11) {

                                        hasBeenAddInTree = true;
                                        String content = gmm.getMemberNick() + mContext.getString(R.string.group_msg_add);
                                        GroupUtils.insertSystemMsg(mContext, mUserSysId, groupId, mUserAccount, content);
                                    } else if (!onlyInsertOneMsg) {

                                        // The summary text is formatted with the size of the whole
                                        // item list, not with the number of members actually
                                        // inserted.
                                        String content = mContext.getResources().getString(R.string.group_msg_tatol_add, itemNtfs.size());
                                        GroupUtils.insertSystemMsg(mContext, mUserSysId, groupId, mUserAccount, content);
                                        onlyInsertOneMsg = true;
                                    }
                                }
                            }
                            // The cursor is closed on each pass, whether or not a row was
                            // inserted.
                            cursor.close();
                        }
                    }    
                    // Drops the final comma, so "B,你," becomes "B,你".
                    String users = memberNicks.substring(0,
                            memberNicks.length() - 1).toString();
                    // The inviter is the owner's nick, either stored or taken from the list, or
                    // "你" when the stored owner is the current account.
                    String inviter = afterNick;
                    if (isNewGroupOwner) {
                        inviter = "你";
                    }
                    // The text reads inviter, invite text, the names, then the add_liaoba text,
                    // for example owner A inviting B gives "A" + invite text + "B" + add text.
                    String con = inviter
                            + mContext.getString(R.string.group_msg_invite) + users 
                            + mContext.getString(R.string.group_msg_add_liaoba);
                    //树状群会话不显示
                    if (groupInfo == null || (GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue != groupInfo.getGroupType() 
                            && GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue != groupInfo.getGroupType())) {
                        // The summary goes in only when the group isn't stored or isn't a tree or
                        // system group; those groups got the per-member tips in the loop instead.
                        GroupUtils.insertSystemMsg(mContext, mUserSysId, groupId, mUserAccount, con);
                    }
                    Log.info(TAG, "handleMemberInfo--------->--在消息 表中插入显示的消息:" + con);
                }
                if (memberUserId == null) {//只更新头像或者signature,并不改变昵称
                    // The key for this lookup and the update below is the member id parsed from
                    // the sender JID, since the item carried no usable JID.
                    String nickName = UriUtil.getGroupMemberIdFromJid(mMemberInfoNtfData.getFrom());
                    GroupMemberModel mGroupMemberModel = mGroupMemberDbAdapter.queryByMemberUserIdNoUnion(mUserSysId, groupId, nickName);
                    if (null != mGroupMemberModel) {
                        String faceLogo = mItemNtf.getLogo();
                        String signature = mItemNtf.getDesc();
                        // The row is written only when the logo or the description actually
                        // differs from the stored one, so an unchanged profile causes no update.
                        boolean hasChanged = false;
                        // 更新头像
                        if (!StringUtil.equals(faceLogo, mGroupMemberModel.getMemberFaceUrl())) {
                            mGroupMemberModel.setMemberFaceUrl(faceLogo);
                            hasChanged = true;
                        }
                        // 更新签名信息
                        if (!StringUtil.equals(signature, mGroupMemberModel.getMemberDesc())) {
                            mGroupMemberModel.setMemberDesc(signature);
                            hasChanged = true;
                        }
                        if (hasChanged) {
                            mGroupMemberDbAdapter.updateBy(mUserSysId, groupId, nickName, mGroupMemberModel);
                        }
                    }
                } else { // 加入群或改昵称
                    // needUpdateConversation becomes true when the current user's own nick
                    // changed, and it then suppresses the friend manager entries below; isMine
                    // marks that the item names the current account.
                    boolean needUpdateConversation = false;
                    boolean isMine = false;
                    // The item's group nick is preferred, with the nick on the x element as the
                    // fallback.
                    String afterMemberNick = mItemNtf.getGroupnick();
                    if (null == afterMemberNick) {
                        afterMemberNick = mMemberInfoNtfData.getX().getGroupNick();
                    }
                    GroupMemberModel mGroupMemberModel = null;
                    // The member row is looked up once here, and both branches below use it.
                    mGroupMemberModel = mGroupMemberDbAdapter.queryByMemberUserIdNoUnion(mUserSysId, groupId, memberUserId);
                    // 如果是自己加入群
                    if (mUserAccount.equals(memberUserId)) {
                       Log.debug(TAG, "handleMemberInfo ----->处理新成员加入，新成员是自己");
                        isMine = true;
                        //1 如果群信息为空，存储群的信息
                        if (null == groupInfo) {
                           // No stored group: a new model is built from the owner info gathered
                           // above and the item's name and type, and isNew makes it an insert
                           // below.
                           Log.debug(TAG, "handleMemberInfo------------>没有查询到群信息");
                            groupInfo = new GroupInfoModel();
                            groupInfo.setGroupId(groupId);
                            groupInfo.setGroupOwnerNick(afterNick);
                            groupInfo.setGroupOwnerUserId(afterMemberUserId);
                            groupInfo.setGroupName(mItemNtf.getGroupName());
                            groupInfo.setGroupTypeStr(mItemNtf.getGroupType());
                            isNew = true;
                            if (isMine 
                                    && (GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue == groupInfo.getGroupType() 
                                   || (GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue == groupInfo.getGroupType()))) {
                                joinTreeGroup = true;
                            }
                        } else if(!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupInfo.getAffiliation()) 
                                && null != mGroupMemberModel
                                && !StringUtil.equals(afterMemberNick, mGroupMemberModel.getMemberNick())) {
                           
                            //群成员表中的昵称与通知中的昵称不一致,需要更新
                            needUpdateConversation = true;
                            // An empty notified nick leaves the old nick in place, yet the row is
                            // still written and needUpdateConversation is still set.
                            if (!StringUtil.isNullOrEmpty(afterMemberNick)) {//该值不为空,才去更新昵称,为空则不用更新
                                mGroupMemberModel.setMemberNick(afterMemberNick);
                            }
                            mGroupMemberDbAdapter.updateBy(mUserSysId, groupId, memberUserId, mGroupMemberModel);
                        }
                        
                        //设置群类型和身份
                        String type = groupInfo.getGroupTypeString();
                        if (StringUtil.isNullOrEmpty(type)) {
                            groupInfo.setGroupType(GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue);
                        } else {
                            groupInfo.setGroupTypeStr(type);
                        }
                        // An affiliation present in the item is copied to the group; with none,
                        // the user is recorded as MEMBER.
                        if (!StringUtil.isNullOrEmpty(mItemNtf.getAffiliation())) {
                            groupInfo.setAffiliation(mItemNtf.getAffiliation());
                            // The owner nick becomes the user's own nick when the item says OWNER
                            // and the member row exists; otherwise the known owner nick, and when
                            // that is empty too, the configured account.
                            if (null != mGroupMemberModel && (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName).equals(mItemNtf.getAffiliation())) {
                                groupInfo.setGroupOwnerNick(mGroupMemberModel.getMemberNick());
                            } else if (!StringUtil.isNullOrEmpty(afterNick)) {
                                groupInfo.setGroupOwnerNick(afterNick);
                            } else {

                                groupInfo.setGroupOwnerNick(Config.getInstance().getUserAccount());

                            }
                        } else {
                            groupInfo.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName);
                        }

                        //有消息接收配置
                        groupInfo.setRecvRolicy(2);

                        //插入群组信息
                        if (isNew) {
                            // A new group is inserted and an existing one updated; the group list
                            // refresh is broadcast in both cases, before the update in the second
                            // case.
                            mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, groupInfo);
                            // 群通信录发广播刷新
                            sendGetGroupBroadcast();
                        } else {
                            //群通信录发广播刷新
                            sendGetGroupBroadcast();
                            mGroupInfoDbAdapter.updateByGroupId(mUserSysId, groupId, groupInfo);
                        }

                        //自己不在群成员表中时构造成员信息
                        if (null == mGroupMemberModel) {
                            // Only a single-item notification builds an in-memory model for the
                            // user, which the tip text and friend manager text below read.
                            if (1 >= itemListSize) {
                               Log.info(TAG, "handleMemberInfo------自己不在群成员列表中，插入到数据库群组成员表中---");
                                mGroupMemberModel = new GroupMemberModel();
                                mGroupMemberModel.setMemberUserId(memberUserId);
                                mGroupMemberModel.setMemberNick(afterMemberNick);
                                mGroupMemberModel.setAffiliation(mItemNtf.getAffiliation());
                            }
                        }
                    } else {
                       //其他人加入群或修改昵称
                        Log.debug(TAG, "处理新成员加入或者修改昵称，不是自己");
                        // In a batch the other members were already inserted in the loop above, so
                        // only isNew is set here.
                        if (1 < itemListSize) {
                            isNew = true;
                        } else {
                            // For a single item an unknown member gets a new model, with its
                            // member id built the same way as in the batch loop.
                            if (null == mGroupMemberModel) {
                               Log.debug(TAG, "----------------->没有查询到群成员信息");
                                mGroupMemberModel = new GroupMemberModel();
                                mGroupMemberModel.setGroupId(groupId);
                                mGroupMemberModel.setMemberUserId(memberUserId);
                                mGroupMemberModel.setMemberId(UriUtil.buildMyXmppGroupJid(groupId, memberUserId));
                                isNew = true;
                            }   
                            //插入更新
                            if (!StringUtil.isNullOrEmpty(afterMemberNick)) {
                                // An empty notified nick keeps the stored nick.
                                mGroupMemberModel.setMemberNick(afterMemberNick);
                            }
                            //职务
                            mGroupMemberModel.setAffiliation(mItemNtf.getAffiliation());  
                            // A new member is inserted; the group list refresh goes out only for
                            // tree or system groups where either the current user's stored
                            // affiliation or the new member's affiliation is ADMIN.
                            if (isNew) {//新成员插入数据库
                                Log.debug("MemberTrace", "有新成员插入");
                                mGroupMemberDbAdapter.insertGroupMember(mUserSysId, mGroupMemberModel);
                                //群通信录发广播刷新
                                if ((GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue == groupInfo.getGroupType()
                                        || (GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue == groupInfo.getGroupType()))
                                                && (GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(groupInfo.getAffiliation())
                                                        || GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(mItemNtf.getAffiliation()))) {
                                    
                                    sendGetGroupBroadcast();
                                }
                            } else {//老成员改群昵称则更新数据库
                                //系统群或树状群则更新群通信录
                                if (groupInfo.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue
                                        || (groupInfo.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue)) {
                                    sendGetGroupBroadcast();
                                }
                                mGroupMemberDbAdapter.updateBy(mUserSysId, mGroupMemberModel.getGroupId(), mGroupMemberModel.getMemberUserId()
                                        , mGroupMemberModel);
                            }

                            if (mMemberInfoNtfData.getX().getStatusCode() == 303) {
                               //状态码303表示成员修改了昵称，更新历史聊天消息中的昵称
                                GroupMessageDbAdapter mAdapter = GroupMessageDbAdapter.getInstance(mContext);
                                mAdapter.updateNickByMemberId(mUserSysId, mGroupMemberModel.getGroupId(), memberUserId, mGroupMemberModel.getMemberNick());
                               Log.debug(TAG, "----------------->状态码为303，确定是其他成员修改了昵称，不做处理");
                                // The early return skips the join tip and all friend manager steps
                                // below, since a nickname change isn't a join.
                                return;
                            }
                        }
                    }
                    //插入提示消息
                    if (isNew && 1 >= itemListSize) {
                        // The tip is written only for single-item notifications that created
                        // something new; batches got their tips earlier. A session group gets
                        // inviter plus member nick, and any other type gets the member nick
                        // followed by the add text.
                        String content = "";
                        if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName
                        .equalsIgnoreCase(groupInfo.getGroupTypeString())) {
                            if (isNewGroupOwner) {
                                afterNick = "你";
                            }
                            content = afterNick + mContext.getString(R.string.group_msg_invite) + 
                                    mGroupMemberModel.getMemberNick() + mContext.getString(R.string.group_msg_add_liaoba);                     
                        } else{
                            content = mGroupMemberModel.getMemberNick() + mContext.getString(R.string.group_msg_add);
                        }
                        GroupUtils.insertSystemMsg(mContext, mUserSysId, groupId, mUserAccount, content);
                    }
                    // 非聊吧的群发送通知 (新成员加入发在小助手里)
                    if (!GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName
                            .equalsIgnoreCase(mItemNtf.getGroupType())&&(groupInfo.getGroupType()!=0)) {

                       // Friend manager entries are made only when the item's group type isn't the
                       // session name and the stored type code is nonzero.
                       Log.debug(TAG, "handleMemberInfo --------> 非聊吧，小助手有展示");
                        // 加入群的是自己
                        if (isMine && !needUpdateConversation) {
                           // When the user joined and their nick didn't change, the row keyed by
                           // (groupId, groupId) that was written by the invite or application is
                           // updated to status 1; when there is no such row, a new one is
                           // inserted. hasBeenAddInTree suppresses both.
                           Log.debug(TAG, "handleMemberInfo--------->发现被加入群的人是自己，可能是自己申请被同意加入群，也可能是自己同意群主邀请加入群组");
                            FriendManagerModel unAuthorizedInfo = mFriendManagerDbAdapter.queryByGroupIdNoUnion(
                                    mUserSysId, groupId, groupId);
                            String con = String.format(mContext.getString(R.string.friendmanager_message_add_group), mContext.getString(R.string.friendmanager_agree),
                                    StringUtil.isNullOrEmpty(groupInfo.getGroupName()) ? groupInfo.getGroupId() : groupInfo.getGroupName());
                           Log.debug(TAG, "handleMemberInfo ------> 默认初次生成的会话:" + con);
                            // A stored invitation (GET_GROUP_APPLY) gets the inviting_agree text;
                            // any other stored row keeps the agree text built above.
                            if (null != unAuthorizedInfo && !hasBeenAddInTree) {
                               Log.debug(TAG, "handleMemberInfo--------->小助手数据库中有数据,更新记录");
                                if (FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue == unAuthorizedInfo.getSubService()) {
                                  //如果数据为接收群邀请，将会话显示为：您同意加入XXX群。
                                   Log.debug(TAG, "handleMemberInfo ------> 小助手中数据为群邀请，将会话显示 为 您同意加入 XXX 群");
                                    con = String.format(mContext.getResources().getString(R.string.friendmanager_message_inviting_agree), 
                                            StringUtil.isNullOrEmpty(unAuthorizedInfo.getGroupName()) ? groupId : unAuthorizedInfo.getGroupName());
                                }
                                unAuthorizedInfo.setStatus(1);  
                                unAuthorizedInfo.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                                mFriendManagerDbAdapter.updateByGroupId(mUserSysId, groupId, groupId, unAuthorizedInfo, con, false);
                            } else if(!needUpdateConversation&& !hasBeenAddInTree){
                               // A new row uses GROUP_JOINED for a newly joined tree or system
                               // group and GROUP_APPLY otherwise, both with status 1.
                               Log.debug(TAG, "handleMemberInfo--------->小助手数据库中没有数据，新插入记录");
                                FriendManagerModel friendManagerModel = new FriendManagerModel();
                                friendManagerModel.setFriendUserId(groupInfo.getGroupId());
                                friendManagerModel.setFaceUrl(groupInfo.getFaceUrl());
                                friendManagerModel.setGroupName(groupInfo.getGroupName());
                                friendManagerModel.setGroupId(groupInfo.getGroupId());
                                //加入树状群和申请加入群使用不同的子业务类型
                                if (joinTreeGroup) {
                                    friendManagerModel.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_JOINED.codeValue);
                                } else {
                                    friendManagerModel.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue);
                                }
                                friendManagerModel.setStatus(1);
                                friendManagerModel.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                                mFriendManagerDbAdapter.insert(mUserSysId, friendManagerModel, con, false);
                            }
                        } else if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                                        .equalsIgnoreCase(groupInfo.getAffiliation())
                                || GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName
                                        .equalsIgnoreCase(groupInfo.getAffiliation())) {
                            // 群主或可以审核的管理员,给自己发消息
                           Log.debug(TAG, "handleMemberInfo--------->自己是群主");
                            Log.debug(TAG, "handleMemberInfo--------->有成员加入群");
                            // For an owner or admin the lookup uses (groupId, member id), the same
                            // key handleMemberJoinAppling writes for that applicant, so a pending
                            // application is marked status 1 with the confirm text.
                            FriendManagerModel unAuthorizedInfo = mFriendManagerDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupId, memberUserId);
                            String con = String.format(mContext.getString(R.string.friendmanager_message_add_group_confirm), 
                                    mContext.getString(R.string.friendmanager_agree),
                                    StringUtil.isNullOrEmpty(mGroupMemberModel.getMemberNick()) ? mGroupMemberModel.getMemberUserId() : mGroupMemberModel.getMemberNick(),
                                    StringUtil.isNullOrEmpty(groupInfo.getGroupName()) ? groupInfo.getGroupId() : groupInfo.getGroupName());
                           Log.debug(TAG, "handleMemberInfo ---->生成的会话：" + con);
                            if (null != unAuthorizedInfo && !hasBeenAddInTree) {
                               Log.debug(TAG, "handleMemberInfo--------->小助手数据库中有数据，更新记录");
                                unAuthorizedInfo.setStatus(1);  
                                unAuthorizedInfo.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                                unAuthorizedInfo.setGroupName(StringUtil.isNullOrEmpty(groupInfo.getGroupName()) ? groupInfo.getGroupId() : groupInfo.getGroupName());
                                mFriendManagerDbAdapter.updateByGroupId(mUserSysId, groupId, memberUserId, unAuthorizedInfo, con, false);
                            } else if(!needUpdateConversation&& !hasBeenAddInTree){
                               // Without a matching application, a COMMON_OWNER row is inserted
                               // with the success_owner text, naming the member by nick or by id.
                               Log.debug(TAG, "handleMemberInfo--------->小助手数据库中没有数据，新插入记录(按通用的service owner展示在小助手中)");
                                FriendManagerModel friendManagerModel = new FriendManagerModel();
                                con = mContext.getResources().getString(R.string.friendmanager_message_group_success_owner);
                                con = String.format(con, StringUtil.isNullOrEmpty(afterMemberNick) ? memberUserId : afterMemberNick,
                                        StringUtil.isNullOrEmpty(groupInfo.getGroupName()) ? groupId : groupInfo.getGroupName());
                                friendManagerModel.setNickName(mGroupMemberModel.getMemberNick());
                                friendManagerModel.setFriendUserId(mGroupMemberModel.getMemberUserId());
                                friendManagerModel.setFaceUrl(mGroupMemberModel.getMemberFaceUrl());
                                friendManagerModel.setGroupName(groupInfo.getGroupName());
                                friendManagerModel.setGroupId(groupInfo.getGroupId());
                                friendManagerModel.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_COMMON_OWNER.codeValue);
                                friendManagerModel.setStatus(1);
                                friendManagerModel.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                                mFriendManagerDbAdapter.insert(mUserSysId, friendManagerModel, con, false);
                            }
                        } else {
                           // Ordinary members record nothing in friend manager when someone else
                           // joins.
                           Log.debug(TAG, "handleMemberInfo--------->有新成员加入群组，自己不是群主，小助手不需要展示");
                        }
                    } else {
                        //聊吧群成员加入不发通知
                       Log.debug(TAG, "handleMemberInfo --------> 发现是聊吧的成员加入，小助手不作处理");
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "handleMemberInfo --------------->" + e.getMessage());
        }
    }

    /**
     * 群配置更新通知
     * 
     * @param pushContent 群信息
     */
    private void handleConfigInfo(String pushContent) {
        Log.debug(TAG, "群配置更新通知");
            
        try {
            // Parse failures and any exception from the field loop are caught by the outer catch,
            // which only prints the stack trace.
            XmlParser xmlParser = new XmlParser();
            
            GroupNotification.ConfigInfoNtfData mConfigInfoNtfData = xmlParser.parseXmlString(
                    GroupNotification.ConfigInfoNtfData.class, pushContent);
            
            // A null parse is logged with the raw content, and a nonzero error code is logged on
            // its own.
            if (null == mConfigInfoNtfData) {
               Log.error(TAG, "解析返回的xml字符串失败, ntfData为空, 字符串为: " + pushContent);
            } else {
                if (mConfigInfoNtfData.getErrorCode() != 0) {
                    Log.error(TAG, "handleConfigInfo, 错误码: " + mConfigInfoNtfData.getErrorCode());
                } else {
                    // 获取群配置的信息，插入到数据库中
                    GroupInfoModel gim = new GroupInfoModel();
                    // 解析群数据
                    List<XmppCommonClass.GroupConfigFieldData> groupFieldNtfList = mConfigInfoNtfData.getX().getFieldList();
                    // Both type fields are collected first and resolved after the loop, because
                    // the final type depends on both.
                    String grouptype = null;
                    String fixedGroupType = null;
                    // Each field is matched by its var name; unknown vars are ignored, and a
                    // repeated var overwrites the earlier value.
                    for(XmppCommonClass.GroupConfigFieldData mFields : groupFieldNtfList) {
                       Log.debug(TAG, mFields.getLabel() + "][" + mFields.getType()
				                                + "][" + mFields.getValue() + "][" + mFields.getVar());
                        if ("group#groupconfig_groupid".equals(mFields.getVar())) {
                            // 群id
                            gim.setGroupId(mFields.getValue());
                        } else if ("group#groupconfig_grouptype".equals(mFields.getVar())) {
                            // 群类型
                            grouptype = mFields.getValue();
                        } else if ("group#groupconfig_fixtype".equals(mFields.getVar())) {
                            // 群类型细分
                            fixedGroupType = mFields.getValue();
                        } else if ("group#groupconfig_groupbulletin".equals(mFields.getVar())) {
                            // 群公告
                            gim.setGroupBulletin(mFields.getValue());
                        } else if ("group#groupconfig_chattype".equals(mFields.getVar())) {
                            // 聊天类型
                            gim.setChatType(mFields.getValue());
                        } else if ("group#groupconfig_groupdesc".equals(mFields.getVar())) {
                            // 群描述
                            gim.setGroupDesc(mFields.getValue());
                        } else if ("group#groupconfig_grouplabel".equals(mFields.getVar())) {
                            // 群标签
                            gim.setGroupLabel(mFields.getValue());
                        } else if ("group#groupconfig_grouplogo".equals(mFields.getVar())) {
                            // 群logo
                            gim.setFaceUrl(mFields.getValue());
                        } else if ("group#groupconfig_groupname".equals(mFields.getVar())) {
                            // 群名称
                            gim.setGroupName(mFields.getValue());
                        } else if ("group#groupconfig_groupsort".equals(mFields.getVar())) {
                            // 群分类
                            if(null != mFields.getValue()) {
                                // A non-numeric sort value makes parseInt throw, which drops the
                                // whole update through the outer catch.
                                gim.setGroupSort(Integer.parseInt(mFields.getValue()));
                            }
                        }
                    }
                        // 固定群取细分类型，否则取群类型
                        if ("fixed".equals(grouptype)) {
                            // For a "fixed" group the stored type is the fixtype value; for any
                            // other type, including null, the grouptype value is used as is.
                            gim.setGroupTypeStr(fixedGroupType);
                        } else {
                            gim.setGroupTypeStr(grouptype);
                        }
                        
                        // 群已存在则更新，否则插入
                        if (((mGroupInfoDbAdapter.queryByGroupId(mUserSysId, gim.getGroupId())) != null)) {
                            // An existing group gets a partial update of name, label, description,
                            // sort and type through this map, while the logo goes through
                            // FaceManager.
                            Map<String, Object> param = new HashMap<String, Object>();
                            param.put("groupName",
                                    gim.getGroupName());
                            param.put("groupLabel",
                                    gim.getGroupLabel());
                            param.put("groupDesc",
                                    gim.getGroupDesc());
                            param.put("groupSort",
                                    gim.getGroupSort());
                            param.put("groupType",
                                    gim.getGroupType());
                            FaceManager.updateFace(mContext, gim.getGroupId(), gim.getFaceUrl());
                            mGroupInfoDbAdapter.updateByGroupId(mUserSysId,
                                    gim.getGroupId(), param);
                        } else {

                            // An unknown group is inserted with every parsed field, including
                            // bulletin, chat type and logo.
                            mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, gim);
                        }
                } 
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 拒绝加入群
     * 
     * @param pushContent 加入群组的通知
     */
    private void handleMemberJoinDeclined(String pushContent) {
        Log.debug(TAG, "handleMemberJoinDeclined ----->申请加入群被拒绝响应");
        
        // The helper returns null on a parse failure, so a bad payload only logs and exits here.
        GroupNotification.MemberJoinDeclinedNtfData ntfData = parseXmlString(GroupNotification.MemberJoinDeclinedNtfData.class, pushContent);
        
        if (null != ntfData) {
            if (ntfData.getErrorCode() != 0) {
               Log.error(TAG, "handleMemberJoinDeclined, 错误码: " + ntfData.getErrorCode());
               
            } else {
                // 群ID
                String groupId = UriUtil.getWoYouIdFromJid(ntfData.getFrom());
                // The row is looked up by (groupId, groupId), the key used for invitation and
                // application rows, and nothing changes when no row is found.
                FriendManagerModel unAuthorizedInfo = mFriendManagerDbAdapter
                        .queryByGroupIdNoUnion(mUserSysId, groupId,
                                groupId);
                if (unAuthorizedInfo != null) {
                    if (ntfData.getErrorCode() != 0) {
                       Log.error(TAG, "handleMemberJoinDeclined, 错误码: " + ntfData.getErrorCode());
                    } else {
                        String con = String.format(mContext.getString(R.string.friendmanager_message_add_group),
                                        mContext.getString(R.string.friendmanager_refuse),
                                        StringUtil.isNullOrEmpty(unAuthorizedInfo.getGroupName()) ? unAuthorizedInfo.getGroupId() : unAuthorizedInfo.getGroupName());
                       
                       Log.debug(TAG, "handleMemberJoinDeclined ------> 生成会话：" + con);
                        // Status 2 and the refuse text mark the application as declined.
                        unAuthorizedInfo.setStatus(2);  
                        unAuthorizedInfo.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                        mFriendManagerDbAdapter.updateByGroupId(mUserSysId, groupId, groupId, unAuthorizedInfo, con, false);
                    }
                }
            }
        } 
    }
    
    /**
     * 接受加入群
     * 
     * @param pushContent 加入群组的通知
     */
    private void handleMemberJoinAccept(String pushContent) {
        Log.debug(TAG, "handleMemberJoinAccept ----->申请加入群被接受响应");
        
        // Parsed through the same helper; a null result does nothing.
        GroupNotification.MemberJoinAcceptNtfData ntfData = parseXmlString(GroupNotification.MemberJoinAcceptNtfData.class, pushContent);
        
        if (null != ntfData) {
            if (ntfData.getErrorCode() != 0) {
               Log.error(TAG, "handleMemberJoinAccept, 错误码: " + ntfData.getErrorCode());
               
            } else {
                // 群ID
                String groupId = UriUtil.getWoYouIdFromJid(ntfData.getFrom());
                FriendManagerModel unAuthorizedInfo = mFriendManagerDbAdapter
                        .queryByGroupIdNoUnion(mUserSysId, groupId,
                                groupId);
                if (unAuthorizedInfo != null) {
                    // Status 1 with the agree text marks the row keyed by (groupId, groupId) as
                    // accepted; a missing row leaves nothing to update.
                    unAuthorizedInfo.setStatus(1);  
                    unAuthorizedInfo.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
                    String con = String.format(mContext.getString(R.string.friendmanager_message_add_group), 
                            mContext.getString(R.string.friendmanager_agree),
                            StringUtil.isNullOrEmpty(unAuthorizedInfo.getGroupName()) ? unAuthorizedInfo.getGroupId() : unAuthorizedInfo.getGroupName());
                   
                   Log.debug(TAG, "handleMemberJoinAccept ------> 生成会话：" + con);
                    mFriendManagerDbAdapter.updateByGroupId(mUserSysId, groupId, groupId, unAuthorizedInfo, con, false);
                }
            }
        } 
    }
    
    /**
     * 处理收到拒绝加入群的通知
     * 
     * @param content 拒绝加入通知xml数据
     */
    private void handleMemberJoinRefuse(String content) {
        // The payload is parsed with the declined type, and the declining account is read from its
        // decline element.
        GroupNotification.MemberJoinDeclinedNtfData ntfData = parseXmlString(
                GroupNotification.MemberJoinDeclinedNtfData.class, content);
        
        if (null != ntfData) 
        {
            String groupId = UriUtil.getWoYouIdFromJid(ntfData.getFrom());
            String account = UriUtil.getWoYouIdFromJid(ntfData.getDecline().getFrom());
            GroupInfoModel gim = mGroupInfoDbAdapter.queryByGroupId(mUserSysId,
                    groupId);
            ContactInfoModel mContactInfoModel = mContactInfoDbAdapter.queryByFriendUserIdNoUnion(
                    mUserSysId, account);
            
            // Both names default to empty, so the refused text is still formatted when the contact
            // or the group isn't stored locally.
            String mInviteName = "";
            String mGroupName = "";
            if (null != mContactInfoModel) {
                mInviteName = mContactInfoModel.getDisplayName();
            }
            if (null != gim) {
                mGroupName = gim.getGroupName();
            }
            
            // This broadcast carries only the "refuse" text, without the woyou_id or delete_reason
            // extras that the other senders of this action add.
            Intent intent = new Intent("com.lorremex.REMOVE_MEMBER");
            intent.putExtra("refuse", 
                    mContext.getString(R.string.group_refused, mInviteName, mGroupName));
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * 处理拒绝别人加入群组
     * 
     * @param content 拒绝加入通知xml数据
     */
    private void handleMemberJoinDecline(String content) {
       Log.error(TAG, "拒绝别人加入群，发生错误，暂时还未处理");
    }

    /**
     * 解析xml字符串，失败时返回null
     */
    private <T> T parseXmlString(Class<? extends T> instance, String xmlString) {
        // Any exception is logged and turned into null, so callers only need a null check; the
        // return type follows the class passed in.
        T ntfData = null;
        try {
            ntfData = new XmlParser().parseXmlString(instance, xmlString);
        } catch (Exception e) {
            Log.error(TAG, "parse xml error!!!");
            e.printStackTrace();
        }
        return ntfData;
    }

    /**
     * handle group api response, used for desktop group service related
     */
    @Override
    public void onResponse(Action action, int returnCode, Object data) {
        // Only GetConfigInfo is handled; every other action falls to default and is ignored.
        switch (action) {
            case GetConfigInfo:        
                // A reply counts as successful only with code 0 and non-null data, which is cast
                // to GroupInfoModel.
                if (returnCode == 0 && data != null) {
                    GroupInfoModel gim = (GroupInfoModel) data;
                    // Eight fields are copied into a new model, and only that model is passed to
                    // the update.
                    GroupInfoModel mGroupInfoModel = new GroupInfoModel();
                    mGroupInfoModel.setGroupId(gim.getGroupId());
                    mGroupInfoModel.setGroupName(gim.getGroupName());
                    mGroupInfoModel.setGroupType(gim.getGroupType());
                    mGroupInfoModel.setGroupDesc(gim.getGroupDesc());
                    mGroupInfoModel.setGroupLabel(gim.getGroupLabel());
                    mGroupInfoModel.setGroupOwnerUserId(gim.getGroupOwnerUserId());
                    mGroupInfoModel.setGroupSort(gim.getGroupSort());
                    mGroupInfoModel.setFaceUrl(gim.getFaceUrl());
                    // The face is updated through FaceManager before the row is written, as
                    // handleConfigInfo also does.
                    FaceManager.updateFace(mContext, gim.getGroupId(), gim.getFaceUrl());
                    GroupInfoDbAdapter.getInstance(mContext).updateByGroupId(mUserSysId,
                            gim.getGroupId(), mGroupInfoModel);
                }
                break;
                
            default:
                break;
        }
    }

    /**
     * Uses the application context from WoYouApp instead of mContext, so it works even before
     * registerNotification; the broadcast has no extras, only its action.
     */
    private void sendGetGroupBroadcast(){
        //更新群通信录
        Intent mIntent=new Intent();
        mIntent.setAction("group_join_getGroupList");
        WoYouApp.getContext().sendBroadcast(mIntent);
    }
}
