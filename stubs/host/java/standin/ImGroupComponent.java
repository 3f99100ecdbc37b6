/*
 * Stands in for the IM server's group component: it keeps the groups (chat bars, type session, and
 * fixed groups, open or close) with their owner, members (affiliation, nick in the group, message
 * policies), config (name, description, label, category, logo, notice), the invitations and the
 * join requests pending, and answers each command the app sends with the notifications its
 * GroupManager and GroupServiceManager parse:
 * - 402 create: 4097 (CreateNtfData, from = the new group's JID; the creator is its owner);
 * - 405 invite: 4140 to the inviter; the invitees of a chat bar join at once (4135 with one item
 *   per new member, from = GROUPJID/INVITER, to the members); those of a fixed group are invited
 *   (4100 MemberInvitingNtfData);
 * - 406 / 407 accept / decline an invitation: 4141 then 4135 (the new member) to the members /
 *   4142 to the invitee and 4101 (decline/from = the invitee) to the inviter;
 * - 410 join request: 4139; into an open group the applicant joins at once (4135), into a close
 *   one the owner and admins get 4105 (apply: applicant, nick, reason);
 * - 411 / 412 the owner declines / accepts a request: 4143 to the owner and 4106 to the applicant
 *   / 4107 to the applicant and 4135 to the members;
 * - 413 quit and 414 remove: 4110 (from = GROUPJID/ACCOUNT of who left) to the members left and
 *   the quitter; 4111 to the remover and 4112 (item/actorjid) to the removed;
 * - 420 destroy: 4115 to the owner, 4116 (x/destroy/reason) to the other members;
 * - 421 my groups: 4117; 422 search (searchtype id, key or sort; fixed groups only): 4118;
 * - 423 member list: 4120 (memberjid = GROUPJID/ACCOUNT);
 * - 424 transfer to a member: 4121, then 4135 for the new owner and for the old one (member);
 * - 425 / 426 get / submit the config (fields group#groupconfig_*): 4122 / 4123, and 4136 to the
 *   members;
 * - 430 change a member's nick (its own, or any as owner or admin): 4125, and 4135 status code 303
 *   to the other members;
 * - 431 the member's message policies (mobilepolicy 5: its group messages are not delivered): 4126;
 * - 433 group message: its sequence in the return, 4130 (from = the group JID) to the sender and
 *   4131 (from = GROUPJID/SENDER, fgnick = its nick in the group) to the other online members that
 *   receive the group's messages.
 * What goes to the account that sent the command goes to its session; what goes to other accounts
 * is kept while they are offline and sent when they register. Error codes: 404 no such group, 403
 * not a member (or not allowed: not owner or admin, not invited, the owner quitting); commands
 * need a registered session (ret 0; a session that has not registered gets ret 1).
 * The OSE tree groups (TreeGroupService) are groups of type tree here: members reads who is in one,
 * treeJoin lets an account in (4135) or asks the owner and admins (4105), notice sends a group
 * notice (4131, message type headline) to the members.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.utils.UriUtil;

final class ImGroupComponent implements ImComponent {

    static final int NTF_CREATED = 4097;
    static final int NTF_INVITING = 4100;
    static final int NTF_INVITE_REFUSED = 4101;
    static final int NTF_APPLYING = 4105;
    static final int NTF_JOIN_DECLINED = 4106;
    static final int NTF_JOIN_ACCEPTED = 4107;
    static final int NTF_MEMBER_REMOVED = 4110;
    static final int NTF_REMOVED = 4111;
    static final int NTF_KICKED = 4112;
    static final int NTF_DESTROY = 4115;
    static final int NTF_DESTROYED = 4116;
    static final int NTF_GROUP_LIST = 4117;
    static final int NTF_SEARCH = 4118;
    static final int NTF_MEMBER_LIST = 4120;
    static final int NTF_TRANSFERRED = 4121;
    static final int NTF_CONFIG = 4122;
    static final int NTF_CONFIG_SUBMITTED = 4123;
    static final int NTF_NICK = 4125;
    static final int NTF_POLICY = 4126;
    static final int NTF_MESSAGE_SENT = 4130;
    static final int NTF_MESSAGE_RECEIVED = 4131;
    static final int NTF_MEMBER_INFO = 4135;
    static final int NTF_CONFIG_CHANGED = 4136;
    static final int NTF_JOIN_APPLIED = 4139;
    static final int NTF_INVITED = 4140;
    static final int NTF_INVITE_ACCEPTED = 4141;
    static final int NTF_INVITE_DECLINED = 4142;
    static final int NTF_JOIN_REFUSED = 4143;

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

    /** The account is not a member of the group, or may not do this. */
    static final int ERR_NOT_MEMBER = 403;

    /** There is no such group. */
    static final int ERR_NO_GROUP = 404;

    /** The status code of a member's nick change. */
    static final int STATUS_NICK = 303;

    /** The policy of a member that does not receive the group's messages. */
    static final int POLICY_REFUSE = 5;

    static final String TYPE_SESSION = "session";
    static final String TYPE_OPEN = "open";
    static final String TYPE_CLOSE = "close";
    static final String OWNER = "owner";
    static final String ADMIN = "admin";
    static final String MEMBER = "member";

    private static final String FIELD = "group#groupconfig_";

    /** The command classes, by command id. */
    private static final Map<Integer, Class<? extends GroupData.GroupCmdData>> COMMANDS =
            new HashMap<Integer, Class<? extends GroupData.GroupCmdData>>();

    static {
        COMMANDS.put(402, GroupData.CreateCmdData.class);
        COMMANDS.put(405, GroupData.MemberInviteCmdData.class);
        COMMANDS.put(406, GroupData.MemberInviteAcceptCmdData.class);
        COMMANDS.put(407, GroupData.MemberInviteDeclineCmdData.class);
        COMMANDS.put(410, GroupData.MemberJoinApplyCmdData.class);
        COMMANDS.put(411, GroupData.MemberJoinDeclineCmdData.class);
        COMMANDS.put(412, GroupData.MemberJoinAcceptCmdData.class);
        COMMANDS.put(413, GroupData.MemberQuitCmdData.class);
        COMMANDS.put(414, GroupData.MemberRemoveCmdData.class);
        COMMANDS.put(420, GroupData.DestroyCmdData.class);
        COMMANDS.put(421, GroupData.GetGroupListCmdData.class);
        COMMANDS.put(422, GroupData.SearchGroupCmdData.class);
        COMMANDS.put(423, GroupData.MemberGetMemberListCmdData.class);
        COMMANDS.put(424, GroupData.MemberSetAffiliationCmdData.class);
        COMMANDS.put(425, GroupData.GetConfigInfoCmdData.class);
        COMMANDS.put(426, GroupData.SubmitConfigInfoCmdData.class);
        COMMANDS.put(430, GroupData.MemberChangeNickCmdData.class);
        COMMANDS.put(431, GroupData.MemberChangeInfoCmdData.class);
        COMMANDS.put(433, GroupData.MessageSendCmdData.class);
    }

    /** One member: owner, admin or member, its nick in the group and its message policies. */
    static final class Member {
        String affiliation;
        String nick;
        int mobilePolicy = 2;
        int pcPolicy = 2;

        Member(String affiliation, String nick) {
            this.affiliation = affiliation;
            this.nick = nick;
        }
    }

    /** One group: its id (the local part of its JID), JID, config, members and what is pending. */
    static final class Group {
        final String id;
        final String jid;
        String name;
        String desc;
        String label;
        String type;
        String logo;
        String bulletin;
        String chatType;
        int sort;
        /** The members by account name, the owner first. */
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        /** The accounts invited, to who invited them. */
        final Map<String, String> invited = new LinkedHashMap<String, String>();
        /** The accounts that asked to join, as they would be members. */
        final Map<String, Member> applying = new LinkedHashMap<String, Member>();

        Group(String id, String jid) {
            this.id = id;
            this.jid = jid;
        }

        String owner() {
            for (Map.Entry<String, Member> member : members.entrySet()) {
                if (OWNER.equals(member.getValue().affiliation)) {
                    return member.getKey();
                }
            }
            return null;
        }
    }

    private final ImServer server;

    /** The groups by id. */
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    private final AtomicLong nextId = new AtomicLong(1001);

    private final AtomicLong nextSequence = new AtomicLong(1);

    ImGroupComponent(ImServer server) {
        this.server = server;
    }

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        Class<? extends GroupData.GroupCmdData> type = COMMANDS.get(cmdId);
        if (type == null) {
            return null;
        }
        GroupData.GroupCmdData cmd = ImServer.read(type, xml);
        String account = session.getAccount();
        if (account == null) {
            return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
        }
        if (cmdId == 433) {
            return send(account, (GroupData.MessageSendCmdData) cmd);
        }
        run(account, cmdId, cmd);
        return ImServer.ret(new BaseRetData.Group(), 0);
    }

    private synchronized void run(String account, int cmdId, GroupData.GroupCmdData cmd) throws Exception {
        Group group = groups.get(ImServer.accountOf(cmd.getTo()));
        switch (cmdId) {
        case 402:
            reply(account, NTF_CREATED, created(create(account, (GroupData.CreateCmdData) cmd, cmd.getTo())));
            break;
        case 405:
            invite(account, group, (GroupData.MemberInviteCmdData) cmd);
            break;
        case 406:
            acceptInvite(account, group, (GroupData.MemberInviteAcceptCmdData) cmd);
            break;
        case 407:
            declineInvite(account, group, (GroupData.MemberInviteDeclineCmdData) cmd);
            break;
        case 410:
            apply(account, group, (GroupData.MemberJoinApplyCmdData) cmd);
            break;
        case 411:
            declineJoin(account, group, (GroupData.MemberJoinDeclineCmdData) cmd);
            break;
        case 412:
            acceptJoin(account, group, (GroupData.MemberJoinAcceptCmdData) cmd);
            break;
        case 413:
            quit(account, group, cmd.getTo());
            break;
        case 414:
            remove(account, group, (GroupData.MemberRemoveCmdData) cmd);
            break;
        case 420:
            destroy(account, group, (GroupData.DestroyCmdData) cmd);
            break;
        case 421:
            reply(account, NTF_GROUP_LIST, groupList(account, cmd.getTo(), new GroupNotification.GetGroupListNtfData()));
            break;
        case 422:
            reply(account, NTF_SEARCH, search(account, (GroupData.SearchGroupCmdData) cmd));
            break;
        case 423:
            reply(account, NTF_MEMBER_LIST, memberList(account, group, cmd.getTo()));
            break;
        case 424:
            transfer(account, group, (GroupData.MemberSetAffiliationCmdData) cmd);
            break;
        case 425:
            reply(account, NTF_CONFIG, config(account, group, cmd.getTo()));
            break;
        case 426:
            submitConfig(account, group, (GroupData.SubmitConfigInfoCmdData) cmd);
            break;
        case 430:
            changeNick(account, group, (GroupData.MemberChangeNickCmdData) cmd);
            break;
        default:
            GroupData.MemberChangeInfoCmdData policy = (GroupData.MemberChangeInfoCmdData) cmd;
            int error = check(account, group, false);
            if (error == 0) {
                group.members.get(account).mobilePolicy = policy.getMobilePolicy();
                group.members.get(account).pcPolicy = policy.getPCPolicy();
            }
            reply(account, NTF_POLICY, result(new GroupNotification.MemberChangeInfoNtfData(), error, cmd.getTo()));
            break;
        }
    }

    /**
     * Creates a group of the given type owned by the account, with the members in it, as the
     * owner's client does with 402 and its invitations once accepted.
     *
     * @return the group's id
     */
    synchronized String createGroup(String owner, String type, String name, String... members) {
        GroupData.CreateCmdData cmd = new GroupData.CreateCmdData();
        cmd.setGroupName(name);
        cmd.setGroupNick(owner);
        cmd.setGroupType(type);
        Group group = create(owner, cmd, UriUtil.getGroupServiceUri());
        for (String member : members) {
            group.members.put(member, new Member(MEMBER, member));
        }
        return group.id;
    }

    /** The members of the group by account, the owner first; none when there is no such group. */
    synchronized Map<String, Member> members(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? new LinkedHashMap<String, Member>() : new LinkedHashMap<String, Member>(group.members);
    }

    /** A tree group's new member joins at once (admitted) or its request goes to the owner and admins. */
    synchronized void treeJoin(String groupId, String account, String nick, String reason, boolean admitted)
            throws Exception {
        Group group = groups.get(groupId);
        if (admitted) {
            join(group, account, new Member(MEMBER, nick));
        } else {
            ask(group, account, new Member(MEMBER, nick), reason);
        }
    }

    /**
     * A group notice from the sender (fgnick its nick) to each member, as a group message of type
     * headline, kept for those offline.
     *
     * @return the members that were offline
     */
    synchronized List<String> notice(String groupId, String sender, String nick, String text) {
        Group group = groups.get(groupId);
        MessageCommonClass.CommonMessageData message = new MessageCommonClass.CommonMessageData();
        message.setType(XmppConstant.MessageType.IM_GP_HEADLINE);
        message.setBody(text);
        message.setFgnick(nick);
        GroupNotification.MessageReceivedNtfData ntf = result(new GroupNotification.MessageReceivedNtfData(), 0,
                group.jid + "/" + sender);
        ntf.setId(String.valueOf(nextSequence.getAndIncrement()));
        ntf.setMessage(message);
        List<String> offline = new ArrayList<String>();
        for (String member : group.members.keySet()) {
            if (server.session(member) == null) {
                offline.add(member);
            }
            tell(member, NTF_MESSAGE_RECEIVED, ntf);
        }
        return offline;
    }

    /** Creates the group with the account as its owner. */
    private Group create(String account, GroupData.CreateCmdData cmd, String domain) {
        String id = String.valueOf(nextId.getAndIncrement());
        Group group = new Group(id, id + "@" + domain);
        group.name = cmd.getGroupName();
        group.desc = cmd.getGroupDesc();
        group.label = cmd.getGroupLabel();
        group.type = cmd.getGroupType();
        group.sort = cmd.getGroupSort();
        group.members.put(account, new Member(OWNER, cmd.getGroupNick()));
        groups.put(id, group);
        return group;
    }

    private static GroupNotification.CreateNtfData created(Group group) {
        GroupNotification.CreateNtfData.Item item = new GroupNotification.CreateNtfData.Item();
        item.setAffiliation(OWNER);
        item.setGroupname(group.name);
        item.setGroupdesc(group.desc);
        item.setGrouplabel(group.label);
        item.setGroupnick(group.members.get(group.owner()).nick);
        item.setGroupsort(String.valueOf(group.sort));
        item.setGroupType(group.type);
        GroupNotification.CreateNtfData.XNtf x = new GroupNotification.CreateNtfData.XNtf();
        x.setItem(item);
        GroupNotification.CreateNtfData ntf = result(new GroupNotification.CreateNtfData(), 0, group.jid);
        ntf.setxNtf(x);
        return ntf;
    }

    /**
     * 0 when the account is a member of the group (an owner or admin when manager), else the error
     * code.
     */
    private static int check(String account, Group group, boolean manager) {
        if (group == null) {
            return ERR_NO_GROUP;
        }
        Member member = group.members.get(account);
        if (member == null || manager && !OWNER.equals(member.affiliation) && !ADMIN.equals(member.affiliation)) {
            return ERR_NOT_MEMBER;
        }
        return 0;
    }

    /**
     * Lets the invitees of a chat bar join and tells the members who joined; invites those of a
     * fixed group.
     */
    private void invite(String inviter, Group group, GroupData.MemberInviteCmdData cmd) throws Exception {
        int error = check(inviter, group, false);
        List<String> joined = new ArrayList<String>();
        if (error == 0 && cmd.getItems() != null) {
            for (GroupData.MemberInviteCmdData.Item invitee : cmd.getItems()) {
                String account = ImServer.accountOf(invitee.getJid());
                if (server.accounts().find(account) == null || group.members.containsKey(account)) {
                    continue;
                }
                if (TYPE_SESSION.equals(group.type)) {
                    group.members.put(account, new Member(MEMBER, invitee.getName()));
                    joined.add(account);
                } else {
                    group.invited.put(account, inviter);
                    tell(account, NTF_INVITING, inviting(group, inviter, cmd.getReason()));
                }
            }
        }
        reply(inviter, NTF_INVITED, result(new GroupNotification.MemberInviteNtfData(), error, cmd.getTo()));
        if (!joined.isEmpty()) {
            tellMembers(group, null, NTF_MEMBER_INFO, memberInfo(group, inviter, joined, 0));
        }
    }

    private static GroupNotification.MemberInvitingNtfData inviting(Group group, String inviter, String reason) {
        XmppCommonClass.Person owner = new XmppCommonClass.Person();
        owner.setNick(group.members.get(group.owner()).nick);
        GroupNotification.MemberInvitingNtfData.InviteNtf invite = new GroupNotification.MemberInvitingNtfData.InviteNtf();
        invite.setFrom(UriUtil.buildXmppJidNoWo(inviter));
        invite.setReason(reason);
        invite.setGroupname(group.name);
        invite.setGroupdesc(group.desc);
        invite.setGrouplogo(group.logo);
        invite.setGrouptype(group.type);
        invite.setPerson(owner);
        GroupNotification.MemberInvitingNtfData ntf = result(new GroupNotification.MemberInvitingNtfData(), 0, group.jid);
        ntf.setInvite(invite);
        return ntf;
    }

    private void acceptInvite(String account, Group group, GroupData.MemberInviteAcceptCmdData cmd) throws Exception {
        int error = group == null ? ERR_NO_GROUP : group.invited.remove(account) == null ? ERR_NOT_MEMBER : 0;
        reply(account, NTF_INVITE_ACCEPTED, result(new GroupNotification.MemberInviteAcceptNtfData(), error, cmd.getTo()));
        if (error == 0) {
            join(group, account, policies(new Member(MEMBER, cmd.getGroupNick()), cmd.getMobilePolicy(), cmd.getPCPolicy()));
        }
    }

    private void declineInvite(String account, Group group, GroupData.MemberInviteDeclineCmdData cmd) throws Exception {
        String inviter = group == null ? null : group.invited.remove(account);
        int error = group == null ? ERR_NO_GROUP : inviter == null ? ERR_NOT_MEMBER : 0;
        reply(account, NTF_INVITE_DECLINED, result(new GroupNotification.MemberInviteDeclineNtfData(), error, cmd.getTo()));
        if (error == 0) {
            GroupNotification.MemberJoinDeclinedNtfData.DeclineNtf decline = new GroupNotification.MemberJoinDeclinedNtfData.DeclineNtf();
            decline.setFrom(UriUtil.buildXmppJidNoWo(account));
            GroupNotification.MemberJoinDeclinedNtfData ntf = result(new GroupNotification.MemberJoinDeclinedNtfData(), 0, group.jid);
            ntf.setDecline(decline);
            tell(inviter, NTF_INVITE_REFUSED, ntf);
        }
    }

    /** A join request: an open group lets the applicant in, a close one asks its owner and admins. */
    private void apply(String account, Group group, GroupData.MemberJoinApplyCmdData cmd) throws Exception {
        int error = group == null ? ERR_NO_GROUP
                : group.members.containsKey(account) || TYPE_SESSION.equals(group.type) ? ERR_NOT_MEMBER : 0;
        reply(account, NTF_JOIN_APPLIED, result(new GroupNotification.GroupNotificationBase(), error, cmd.getTo()));
        if (error != 0) {
            return;
        }
        Member member = policies(new Member(MEMBER, cmd.getGroupNick()), cmd.getMobilePolicy(), cmd.getPCPolicy());
        if (TYPE_OPEN.equals(group.type)) {
            join(group, account, member);
            return;
        }
        ask(group, account, member, cmd.getReason());
    }

    /** Keeps the request and asks the group's owner and admins (4105). */
    private void ask(Group group, String account, Member member, String reason) {
        group.applying.put(account, member);
        GroupNotification.MemberJoinApplingNtfData.ApplyNtf apply = new GroupNotification.MemberJoinApplingNtfData.ApplyNtf();
        apply.setFrom(UriUtil.buildXmppJidNoWo(account));
        apply.setNick(member.nick);
        apply.setReason(reason);
        GroupNotification.MemberJoinApplingNtfData ntf = result(new GroupNotification.MemberJoinApplingNtfData(), 0, group.jid);
        ntf.setApply(apply);
        for (Map.Entry<String, Member> manager : group.members.entrySet()) {
            if (check(manager.getKey(), group, true) == 0) {
                tell(manager.getKey(), NTF_APPLYING, ntf);
            }
        }
    }

    private void declineJoin(String account, Group group, GroupData.MemberJoinDeclineCmdData cmd) throws Exception {
        String applicant = ImServer.accountOf(cmd.getDeclineTo());
        int error = check(account, group, true);
        if (error == 0 && group.applying.remove(applicant) == null) {
            error = ERR_NOT_MEMBER;
        }
        reply(account, NTF_JOIN_REFUSED, result(new GroupNotification.GroupNotificationBase(), error, cmd.getTo()));
        if (error == 0) {
            tell(applicant, NTF_JOIN_DECLINED, result(new GroupNotification.MemberJoinDeclinedNtfData(), 0, group.jid));
        }
    }

    /** The owner's yes to a join request; the app asks for no answer. */
    private void acceptJoin(String account, Group group, GroupData.MemberJoinAcceptCmdData cmd) throws Exception {
        String applicant = ImServer.accountOf(cmd.getJid());
        Member member = check(account, group, true) == 0 ? group.applying.remove(applicant) : null;
        if (member != null) {
            if (cmd.getAffiliation() != null) {
                member.affiliation = cmd.getAffiliation();
            }
            tell(applicant, NTF_JOIN_ACCEPTED, result(new GroupNotification.MemberJoinAcceptNtfData(), 0, group.jid));
            join(group, applicant, member);
        }
    }

    /** Adds the member and tells all members, the new one too. */
    private void join(Group group, String account, Member member) throws Exception {
        group.invited.remove(account);
        group.applying.remove(account);
        group.members.put(account, member);
        tellMembers(group, null, NTF_MEMBER_INFO, memberInfo(group, account, Arrays.asList(account), 0));
    }

    private static Member policies(Member member, int mobilePolicy, int pcPolicy) {
        member.mobilePolicy = mobilePolicy;
        member.pcPolicy = pcPolicy;
        return member;
    }

    private void quit(String account, Group group, String to) throws Exception {
        int error = check(account, group, false);
        if (error == 0 && OWNER.equals(group.members.get(account).affiliation)) {
            error = ERR_NOT_MEMBER;
        }
        if (error != 0) {
            reply(account, NTF_MEMBER_REMOVED, result(new GroupNotification.MemberRemovedNtfData(), error, to));
            return;
        }
        group.members.remove(account);
        GroupNotification.MemberRemovedNtfData left = result(new GroupNotification.MemberRemovedNtfData(), 0, group.jid + "/" + account);
        reply(account, NTF_MEMBER_REMOVED, left);
        tellMembers(group, null, NTF_MEMBER_REMOVED, left);
    }

    private void remove(String account, Group group, GroupData.MemberRemoveCmdData cmd) throws Exception {
        int error = check(account, group, true);
        reply(account, NTF_REMOVED, result(new GroupNotification.MemberRemoveNtfData(), error, cmd.getTo()));
        if (error != 0 || cmd.getMemberJids() == null) {
            return;
        }
        for (String memberJid : cmd.getMemberJids()) {
            String removed = UriUtil.getGroupMemberIdFromJid(memberJid);
            Member member = group.members.get(removed);
            if (member == null || OWNER.equals(member.affiliation)) {
                continue;
            }
            group.members.remove(removed);
            GroupNotification.MemberKickedNtfData.ItemNtf item = new GroupNotification.MemberKickedNtfData.ItemNtf();
            item.setActorJid(UriUtil.buildXmppJidNoWo(account));
            item.setReason(cmd.getReason());
            GroupNotification.MemberKickedNtfData kicked = result(new GroupNotification.MemberKickedNtfData(), 0, group.jid);
            kicked.setItem(item);
            tell(removed, NTF_KICKED, kicked);
            tellMembers(group, null, NTF_MEMBER_REMOVED,
                    result(new GroupNotification.MemberRemovedNtfData(), 0, group.jid + "/" + removed));
        }
    }

    private void destroy(String account, Group group, GroupData.DestroyCmdData cmd) throws Exception {
        int error = check(account, group, false);
        if (error == 0 && !OWNER.equals(group.members.get(account).affiliation)) {
            error = ERR_NOT_MEMBER;
        }
        reply(account, NTF_DESTROY, result(new GroupNotification.DestroyNtfData(), error, cmd.getTo()));
        if (error != 0) {
            return;
        }
        groups.remove(group.id);
        GroupNotification.DestroyedNtfData.DestroyNtf reason = new GroupNotification.DestroyedNtfData.DestroyNtf();
        reason.setReason(cmd.getReason());
        GroupNotification.DestroyedNtfData.XNtf x = new GroupNotification.DestroyedNtfData.XNtf();
        x.setDestory(reason);
        GroupNotification.DestroyedNtfData destroyed = result(new GroupNotification.DestroyedNtfData(), 0, group.jid);
        destroyed.setX(x);
        tellMembers(group, account, NTF_DESTROYED, destroyed);
    }

    /** The group as an item of the group list or a search, for the account (its own part if a member). */
    private static GroupNotification.GetGroupListNtfData.GroupListItemNtf item(Group group, String account, String domain) {
        GroupNotification.GetGroupListNtfData.GroupListItemNtf item = new GroupNotification.GetGroupListNtfData.GroupListItemNtf();
        item.setJid(group.id + "@" + domain);
        item.setName(group.name);
        item.setDesc(group.desc);
        item.setLabel(group.label);
        item.setLogo(group.logo);
        item.setType(group.type);
        item.setSort(String.valueOf(group.sort));
        item.setMembercount(group.members.size());
        Member self = group.members.get(account);
        if (self != null) {
            item.setAffiliation(self.affiliation);
            item.setNick(self.nick);
            item.setMobilepolicy(String.valueOf(self.mobilePolicy));
            item.setPcpolicy(String.valueOf(self.pcPolicy));
        }
        String ownerAccount = group.owner();
        if (ownerAccount != null) {
            GroupNotification.GetGroupListNtfData.Owner owner = new GroupNotification.GetGroupListNtfData.Owner();
            owner.setNick(group.members.get(ownerAccount).nick);
            owner.setJid(UriUtil.buildXmppJidNoWo(ownerAccount));
            item.setOwner(owner);
        }
        return item;
    }

    /** The groups account is in, each named by its JID in the group service's domain. */
    private <T extends GroupNotification.GetGroupListNtfData> T groupList(String account, String domain, T ntf) {
        List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> items =
                new ArrayList<GroupNotification.GetGroupListNtfData.GroupListItemNtf>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(account)) {
                items.add(item(group, account, domain));
            }
        }
        return list(ntf, domain, items);
    }

    private static <T extends GroupNotification.GetGroupListNtfData> T list(T ntf, String domain,
            List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> items) {
        GroupNotification.GetGroupListNtfData.QueryNtf query = new GroupNotification.GetGroupListNtfData.QueryNtf();
        query.setItemList(items);
        ntf.setQuery(query);
        return result(ntf, 0, domain);
    }

    /**
     * The fixed groups whose id is the key (searchtype id), whose name, description or label holds
     * it (key) or whose category it is (sort), the page asked for.
     */
    private GroupNotification.SearchGroupNtfData search(String account, GroupData.SearchGroupCmdData cmd) {
        String key = cmd.getSearchKey() == null ? "" : cmd.getSearchKey();
        List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> found =
                new ArrayList<GroupNotification.GetGroupListNtfData.GroupListItemNtf>();
        for (Group group : groups.values()) {
            boolean match;
            if ("id".equals(cmd.getSearchType())) {
                match = group.id.equals(key);
            } else if ("sort".equals(cmd.getSearchType())) {
                match = String.valueOf(group.sort).equals(key);
            } else {
                match = contains(group.name, key) || contains(group.desc, key) || contains(group.label, key);
            }
            if (match && (TYPE_OPEN.equals(group.type) || TYPE_CLOSE.equals(group.type))) {
                found.add(item(group, account, cmd.getTo()));
            }
        }
        int size = cmd.getPageSize() > 0 ? cmd.getPageSize() : Math.max(found.size(), 1);
        int from = Math.min(found.size(), Math.max(cmd.getPageID(), 0) * size);
        return list(new GroupNotification.SearchGroupNtfData(), cmd.getTo(),
                new ArrayList<GroupNotification.GetGroupListNtfData.GroupListItemNtf>(
                        found.subList(from, Math.min(found.size(), from + size))));
    }

    private static boolean contains(String text, String key) {
        return text != null && !key.isEmpty() && text.contains(key);
    }

    /** All members of the group the JID names, for one of them. */
    private static GroupNotification.MemberGetMemberListNtfData memberList(String account, Group group, String jid) {
        GroupNotification.MemberGetMemberListNtfData ntf = result(new GroupNotification.MemberGetMemberListNtfData(),
                check(account, group, false), jid);
        if (ntf.getErrorCode() != 0) {
            return ntf;
        }
        List<GroupNotification.MemberGetMemberListNtfData.MemberItemNtf> items =
                new ArrayList<GroupNotification.MemberGetMemberListNtfData.MemberItemNtf>();
        for (Map.Entry<String, Member> member : group.members.entrySet()) {
            GroupNotification.MemberGetMemberListNtfData.MemberItemNtf item =
                    new GroupNotification.MemberGetMemberListNtfData.MemberItemNtf();
            item.setJid(UriUtil.buildXmppJidNoWo(member.getKey()));
            item.setMemberJid(group.jid + "/" + member.getKey());
            item.setGroupNick(member.getValue().nick);
            item.setAffiliation(member.getValue().affiliation);
            items.add(item);
        }
        GroupNotification.MemberGetMemberListNtfData.QueryNtf query = new GroupNotification.MemberGetMemberListNtfData.QueryNtf();
        query.setItemList(items);
        ntf.setQuery(query);
        return ntf;
    }

    /** Makes a member the owner; the owner becomes a member. */
    private void transfer(String account, Group group, GroupData.MemberSetAffiliationCmdData cmd) throws Exception {
        String target = ImServer.accountOf(cmd.getJid());
        int error = check(account, group, false);
        if (error == 0 && (!OWNER.equals(group.members.get(account).affiliation) || !group.members.containsKey(target)
                || target.equals(account) || !OWNER.equals(cmd.getAffiliation()))) {
            error = ERR_NOT_MEMBER;
        }
        reply(account, NTF_TRANSFERRED, result(new GroupNotification.SearchGroupNtfData(), error, cmd.getTo()));
        if (error == 0) {
            group.members.get(target).affiliation = OWNER;
            group.members.get(account).affiliation = MEMBER;
            tellMembers(group, null, NTF_MEMBER_INFO, memberInfo(group, target, Arrays.asList(target), 0));
            tellMembers(group, null, NTF_MEMBER_INFO, memberInfo(group, account, Arrays.asList(account), 0));
        }
    }

    /** The group's config form; chat bars show it to their members only. */
    private static GroupNotification.GetConfigInfoNtfData config(String account, Group group, String jid) {
        int error = group == null ? ERR_NO_GROUP : TYPE_SESSION.equals(group.type) ? check(account, group, false) : 0;
        GroupNotification.GetConfigInfoNtfData ntf = result(new GroupNotification.GetConfigInfoNtfData(), error, jid);
        if (error == 0) {
            GroupNotification.GetConfigInfoNtfData.ElementX x = new GroupNotification.GetConfigInfoNtfData.ElementX();
            x.setField(fields(group));
            GroupNotification.GetConfigInfoNtfData.QueryNtf query = new GroupNotification.GetConfigInfoNtfData.QueryNtf();
            query.setElementX(x);
            ntf.setQuery(query);
        }
        return ntf;
    }

    private static List<XmppCommonClass.GroupConfigFieldData> fields(Group group) {
        boolean fixed = !TYPE_SESSION.equals(group.type);
        String owner = group.owner();
        List<XmppCommonClass.GroupConfigFieldData> fields = new ArrayList<XmppCommonClass.GroupConfigFieldData>();
        fields.add(new XmppCommonClass.GroupConfigFieldData("FORM_TYPE", "http://jabber.org/protocol/group#groupconfig"));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "groupid", group.id));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "ownerjid", owner == null ? null : UriUtil.buildXmppJidNoWo(owner)));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "ownernick", owner == null ? null : group.members.get(owner).nick));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "grouptype", fixed ? "fixed" : group.type));
        if (fixed) {
            fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "fixtype", group.type));
        }
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "groupbulletin", group.bulletin));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "chattype", group.chatType));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "groupdesc", group.desc));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "grouplabel", group.label));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "grouplogo", group.logo));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "groupname", group.name));
        fields.add(new XmppCommonClass.GroupConfigFieldData(FIELD + "groupsort", String.valueOf(group.sort)));
        return fields;
    }

    /** The owner's (or an admin's) changes to the config; the members get the new form. */
    private void submitConfig(String account, Group group, GroupData.SubmitConfigInfoCmdData cmd) throws Exception {
        int error = check(account, group, true);
        if (error == 0 && cmd.getFields() != null) {
            String type = null;
            for (XmppCommonClass.GroupConfigFieldData field : cmd.getFields()) {
                String var = field.getVar() == null ? "" : field.getVar().replace(FIELD, "");
                String value = field.getValue();
                if ("grouptype".equals(var) && !"fixed".equals(value) || "fixtype".equals(var)) {
                    type = value;
                } else if ("groupname".equals(var)) {
                    group.name = value;
                } else if ("groupdesc".equals(var)) {
                    group.desc = value;
                } else if ("grouplabel".equals(var)) {
                    group.label = value;
                } else if ("grouplogo".equals(var)) {
                    group.logo = value;
                } else if ("groupbulletin".equals(var)) {
                    group.bulletin = value;
                } else if ("chattype".equals(var)) {
                    group.chatType = value;
                } else if ("groupsort".equals(var) && value != null && value.matches("\\d+")) {
                    group.sort = Integer.parseInt(value);
                }
            }
            if (type != null) {
                group.type = type;
            }
        }
        reply(account, NTF_CONFIG_SUBMITTED, result(new GroupNotification.SubmitConfigInfoNtfData(), error, cmd.getTo()));
        if (error == 0) {
            GroupNotification.ConfigInfoNtfData.XNtf x = new GroupNotification.ConfigInfoNtfData.XNtf();
            x.setFieldList(fields(group));
            GroupNotification.ConfigInfoNtfData changed = result(new GroupNotification.ConfigInfoNtfData(), 0, group.jid);
            changed.setX(x);
            tellMembers(group, null, NTF_CONFIG_CHANGED, changed);
        }
    }

    /** A member's nick in the group, changed by itself or by an owner or admin. */
    private void changeNick(String account, Group group, GroupData.MemberChangeNickCmdData cmd) throws Exception {
        String target = ImServer.accountOf(cmd.getMemberJId());
        int error = check(account, group, !account.equals(target));
        if (error == 0 && !group.members.containsKey(target)) {
            error = ERR_NOT_MEMBER;
        }
        reply(account, NTF_NICK, result(new GroupNotification.MemberChangeNickNtfData(), error, cmd.getTo()));
        if (error == 0) {
            group.members.get(target).nick = cmd.getGroupNick();
            tellMembers(group, account, NTF_MEMBER_INFO, memberInfo(group, target, Arrays.asList(target), STATUS_NICK));
        }
    }

    /** 4135 about the accounts (their jid, nick and affiliation), from GROUPJID/FROM. */
    private static GroupNotification.MemberInfoNtfData memberInfo(Group group, String from, List<String> accounts, int statusCode) {
        List<GroupNotification.MemberInfoNtfData.ItemNtf> items = new ArrayList<GroupNotification.MemberInfoNtfData.ItemNtf>();
        for (String account : accounts) {
            GroupNotification.MemberInfoNtfData.ItemNtf item = new GroupNotification.MemberInfoNtfData.ItemNtf();
            item.setJid(UriUtil.buildXmppJidNoWo(account));
            item.setGroupnick(group.members.get(account).nick);
            item.setAffiliation(group.members.get(account).affiliation);
            item.setGroupType(group.type);
            item.setGroupName(group.name);
            items.add(item);
        }
        GroupNotification.MemberInfoNtfData.XNtf x = new GroupNotification.MemberInfoNtfData.XNtf();
        x.setItemList(items);
        x.setGroupNick(group.members.get(from).nick);
        x.setStatusCode(statusCode);
        GroupNotification.MemberInfoNtfData info = result(new GroupNotification.MemberInfoNtfData(), 0, group.jid + "/" + from);
        info.setX(x);
        return info;
    }

    private static <T extends GroupNotification.GroupNotificationBase> T result(T ntf, int errorCode, String from) {
        ntf.setErrorCode(errorCode);
        ntf.setFrom(from);
        return ntf;
    }

    /** Sends the account that sent a command its answer, when it is online. */
    private void reply(String account, int notifyId, Object ntf) throws Exception {
        ImSession session = server.session(account);
        if (session != null) {
            session.notify(ImServer.GROUP, notifyId, ImServer.write(ntf));
        }
    }

    /** Sends another account a notification, or keeps it while the account is offline. */
    private void tell(String account, int notifyId, Object ntf) {
        server.push(account, ImServer.GROUP, notifyId, ntf);
    }

    /** Tells each member of the group but one (none when null). */
    private void tellMembers(Group group, String except, int notifyId, Object ntf) {
        for (String member : group.members.keySet()) {
            if (!member.equals(except)) {
                tell(member, notifyId, ntf);
            }
        }
    }

    /**
     * Confirms the message to its sender and passes it to the other online members that receive
     * the group's messages.
     */
    private String send(String sender, GroupData.MessageSendCmdData cmd) throws Exception {
        String sequence = String.valueOf(nextSequence.getAndIncrement());
        List<String> others = new ArrayList<String>();
        Group group;
        int error;
        synchronized (this) {
            group = groups.get(ImServer.accountOf(cmd.getTo()));
            error = check(sender, group, false);
            if (error == 0) {
                cmd.getMessage().setFgnick(group.members.get(sender).nick);
                for (Map.Entry<String, Member> member : group.members.entrySet()) {
                    if (!member.getKey().equals(sender) && member.getValue().mobilePolicy != POLICY_REFUSE) {
                        others.add(member.getKey());
                    }
                }
            }
        }
        GroupNotification.MessageSendNtfData sent = result(new GroupNotification.MessageSendNtfData(), error, cmd.getTo());
        sent.setId(sequence);
        reply(sender, NTF_MESSAGE_SENT, sent);

        if (error == 0) {
            GroupNotification.MessageReceivedNtfData received = result(new GroupNotification.MessageReceivedNtfData(), 0,
                    group.jid + "/" + sender);
            received.setId(sequence);
            received.setMessage(cmd.getMessage());
            String xml = ImServer.write(received);
            for (String member : others) {
                ImSession online = server.session(member);
                if (online != null) {
                    online.notify(ImServer.GROUP, NTF_MESSAGE_RECEIVED, xml);
                }
            }
        }
        BaseRetData.Group ret = new BaseRetData.Group();
        ret.setId(sequence);
        return ImServer.ret(ret, 0);
    }
}
