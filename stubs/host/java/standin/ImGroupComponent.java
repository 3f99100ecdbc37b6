/*
 * Stands in for the IM server's group component: it keeps the groups with their members
 * (affiliation and nick in the group) and answers
 * - 402 (create, to the group service) with 4097 (CreateNtfData: from = the new group's JID,
 *   ID@service; the creator is its owner);
 * - 405 (invite) with 4140 to the inviter; the invitees of a chat bar (type session) join at once
 *   and every online member gets 4135 (MemberInfoNtfData, from = GROUPJID/INVITER, one item per
 *   new member); invitations into other types are not kept (4140 error-code 501);
 * - 421 (my groups, to the group service) with 4117 (GetGroupListNtfData: one item per group the
 *   session's account is in, none for an account in no group);
 * - 423 (member list) with 4120 (MemberGetMemberListNtfData: all members, memberjid =
 *   GROUPJID/ACCOUNT);
 * - 433 (group message) with its sequence in the return, 4130 (MessageSendNtfData, from = the
 *   group JID) to the sender and 4131 (MessageReceivedNtfData, from = GROUPJID/SENDER, fgnick =
 *   the sender's nick in the group) to every other online member.
 * Commands on a group need the session's account to be a member (4120/4130/4140 error-code 404
 * for an unknown group, 403 for one it is not in). Commands need a registered session
 * (ret 0; a session that has not registered gets ret 1).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.utils.UriUtil;

final class ImGroupComponent implements ImComponent {

    /** Result of 402. */
    static final int NTF_CREATED = 4097;

    /** Result of 421. */
    static final int NTF_GROUP_LIST = 4117;

    /** Result of 423. */
    static final int NTF_MEMBER_LIST = 4120;

    /** Result of 405. */
    static final int NTF_INVITED = 4140;

    /** Members joined. */
    static final int NTF_MEMBER_INFO = 4135;

    /** Result of 433. */
    static final int NTF_MESSAGE_SENT = 4130;

    /** A group message arrived. */
    static final int NTF_MESSAGE_RECEIVED = 4131;

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

    /** The account is not a member of the group. */
    static final int ERR_NOT_MEMBER = 403;

    /** There is no such group. */
    static final int ERR_NO_GROUP = 404;

    /** Invitations into groups other than chat bars are not kept here. */
    static final int ERR_NOT_IMPLEMENTED = 501;

    /** The type of a chat bar, whose invitees join at once. */
    static final String TYPE_SESSION = "session";

    /** One member: owner, admin or member, and its nick in the group. */
    static final class Member {
        final String affiliation;
        final String nick;

        Member(String affiliation, String nick) {
            this.affiliation = affiliation;
            this.nick = nick;
        }
    }

    /** One group: its id (the local part of its JID), JID, data and members by account name. */
    static final class Group {
        final String id;
        final String jid;
        String name;
        String desc;
        String label;
        String type;
        int sort;
        final Map<String, Member> members = new LinkedHashMap<String, Member>();

        Group(String id, String jid) {
            this.id = id;
            this.jid = jid;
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
        switch (cmdId) {
        case 402:
            GroupData.CreateCmdData create = ImServer.read(GroupData.CreateCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            session.notify(ImServer.GROUP, NTF_CREATED, ImServer.write(create(session.getAccount(), create)));
            return ImServer.ret(new BaseRetData.Group(), 0);
        case 405:
            GroupData.MemberInviteCmdData invite = ImServer.read(GroupData.MemberInviteCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            invite(session, invite);
            return ImServer.ret(new BaseRetData.Group(), 0);
        case 421:
            GroupData.GetGroupListCmdData list = ImServer.read(GroupData.GetGroupListCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            session.notify(ImServer.GROUP, NTF_GROUP_LIST, ImServer.write(groupList(session.getAccount(), list.getTo())));
            return ImServer.ret(new BaseRetData.Group(), 0);
        case 423:
            GroupData.MemberGetMemberListCmdData members = ImServer.read(GroupData.MemberGetMemberListCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            session.notify(ImServer.GROUP, NTF_MEMBER_LIST, ImServer.write(memberList(session.getAccount(), members.getTo())));
            return ImServer.ret(new BaseRetData.Group(), 0);
        case 433:
            GroupData.MessageSendCmdData send = ImServer.read(GroupData.MessageSendCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            return send(session, send);
        default:
            return null;
        }
    }

    /** Creates the group with the account as its owner. */
    private synchronized GroupNotification.CreateNtfData create(String account, GroupData.CreateCmdData cmd) {
        String id = String.valueOf(nextId.getAndIncrement());
        Group group = new Group(id, id + "@" + cmd.getTo());
        group.name = cmd.getGroupName();
        group.desc = cmd.getGroupDesc();
        group.label = cmd.getGroupLabel();
        group.type = cmd.getGroupType();
        group.sort = cmd.getGroupSort();
        group.members.put(account, new Member("owner", cmd.getGroupNick()));
        groups.put(id, group);

        GroupNotification.CreateNtfData.Item item = new GroupNotification.CreateNtfData.Item();
        item.setAffiliation("owner");
        item.setGroupname(group.name);
        item.setGroupdesc(group.desc);
        item.setGrouplabel(group.label);
        item.setGroupnick(cmd.getGroupNick());
        item.setGroupsort(String.valueOf(group.sort));
        item.setGroupType(group.type);
        GroupNotification.CreateNtfData.XNtf x = new GroupNotification.CreateNtfData.XNtf();
        x.setItem(item);
        GroupNotification.CreateNtfData ntf = new GroupNotification.CreateNtfData();
        ntf.setErrorCode(0);
        ntf.setFrom(group.jid);
        ntf.setxNtf(x);
        return ntf;
    }

    /** The group the JID names, or null. */
    private Group group(String jid) {
        return groups.get(ImServer.accountOf(jid));
    }

    /** 0 when the account is a member of the group the JID names, else the error code. */
    private int check(String account, String jid) {
        Group group = group(jid);
        if (group == null) {
            return ERR_NO_GROUP;
        }
        return group.members.containsKey(account) ? 0 : ERR_NOT_MEMBER;
    }

    /** Lets the invitees of a chat bar join and tells the members who joined. */
    private void invite(ImSession session, GroupData.MemberInviteCmdData cmd) throws Exception {
        String inviter = session.getAccount();
        List<GroupNotification.MemberInfoNtfData.ItemNtf> joined = new ArrayList<GroupNotification.MemberInfoNtfData.ItemNtf>();
        List<String> members;
        Group group;
        int error;
        synchronized (this) {
            error = check(inviter, cmd.getTo());
            group = group(cmd.getTo());
            if (error == 0 && !TYPE_SESSION.equals(group.type)) {
                error = ERR_NOT_IMPLEMENTED;
            }
            if (error == 0 && cmd.getItems() != null) {
                for (GroupData.MemberInviteCmdData.Item invitee : cmd.getItems()) {
                    String account = ImServer.accountOf(invitee.getJid());
                    if (server.accounts().find(account) != null && !group.members.containsKey(account)) {
                        group.members.put(account, new Member("member", invitee.getName()));
                        GroupNotification.MemberInfoNtfData.ItemNtf item = new GroupNotification.MemberInfoNtfData.ItemNtf();
                        item.setJid(UriUtil.buildXmppJidNoWo(account));
                        item.setGroupnick(invitee.getName());
                        item.setAffiliation("member");
                        item.setGroupType(group.type);
                        item.setGroupName(group.name);
                        joined.add(item);
                    }
                }
            }
            members = group == null ? new ArrayList<String>() : new ArrayList<String>(group.members.keySet());
        }
        GroupNotification.MemberInviteNtfData result = new GroupNotification.MemberInviteNtfData();
        result.setErrorCode(error);
        result.setFrom(cmd.getTo());
        session.notify(ImServer.GROUP, NTF_INVITED, ImServer.write(result));
        if (joined.isEmpty()) {
            return;
        }
        GroupNotification.MemberInfoNtfData.XNtf x = new GroupNotification.MemberInfoNtfData.XNtf();
        x.setItemList(joined);
        GroupNotification.MemberInfoNtfData info = new GroupNotification.MemberInfoNtfData();
        info.setErrorCode(0);
        info.setFrom(group.jid + "/" + inviter);
        info.setX(x);
        String xml = ImServer.write(info);
        for (String member : members) {
            ImSession online = server.session(member);
            if (online != null) {
                online.notify(ImServer.GROUP, NTF_MEMBER_INFO, xml);
            }
        }
    }

    /** The groups account is in, each named by its JID in the group service's domain. */
    private synchronized GroupNotification.GetGroupListNtfData groupList(String account, String domain) {
        List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> items =
                new ArrayList<GroupNotification.GetGroupListNtfData.GroupListItemNtf>();
        for (Group group : groups.values()) {
            Member self = group.members.get(account);
            if (self != null) {
                GroupNotification.GetGroupListNtfData.GroupListItemNtf item =
                        new GroupNotification.GetGroupListNtfData.GroupListItemNtf();
                item.setJid(group.id + "@" + domain);
                item.setName(group.name);
                item.setDesc(group.desc);
                item.setLabel(group.label);
                item.setType(group.type);
                item.setSort(String.valueOf(group.sort));
                item.setAffiliation(self.affiliation);
                item.setNick(self.nick);
                item.setMembercount(group.members.size());
                for (Map.Entry<String, Member> member : group.members.entrySet()) {
                    if ("owner".equals(member.getValue().affiliation)) {
                        GroupNotification.GetGroupListNtfData.Owner owner = new GroupNotification.GetGroupListNtfData.Owner();
                        owner.setNick(member.getValue().nick);
                        owner.setJid(UriUtil.buildXmppJidNoWo(member.getKey()));
                        item.setOwner(owner);
                    }
                }
                items.add(item);
            }
        }
        GroupNotification.GetGroupListNtfData.QueryNtf query = new GroupNotification.GetGroupListNtfData.QueryNtf();
        query.setItemList(items);
        GroupNotification.GetGroupListNtfData ntf = new GroupNotification.GetGroupListNtfData();
        ntf.setErrorCode(0);
        ntf.setFrom(domain);
        ntf.setQuery(query);
        return ntf;
    }

    /** All members of the group the JID names, for one of them. */
    private synchronized GroupNotification.MemberGetMemberListNtfData memberList(String account, String jid) {
        GroupNotification.MemberGetMemberListNtfData ntf = new GroupNotification.MemberGetMemberListNtfData();
        ntf.setFrom(jid);
        ntf.setErrorCode(check(account, jid));
        if (ntf.getErrorCode() != 0) {
            return ntf;
        }
        Group group = group(jid);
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

    /** Confirms the message to its sender and passes it to the other online members. */
    private String send(ImSession session, GroupData.MessageSendCmdData cmd) throws Exception {
        String sender = session.getAccount();
        String sequence = String.valueOf(nextSequence.getAndIncrement());
        List<String> others = new ArrayList<String>();
        Group group;
        int error;
        synchronized (this) {
            error = check(sender, cmd.getTo());
            group = group(cmd.getTo());
            if (error == 0) {
                cmd.getMessage().setFgnick(group.members.get(sender).nick);
                for (String member : group.members.keySet()) {
                    if (!member.equals(sender)) {
                        others.add(member);
                    }
                }
            }
        }
        GroupNotification.MessageSendNtfData sent = new GroupNotification.MessageSendNtfData();
        sent.setErrorCode(error);
        sent.setId(sequence);
        sent.setFrom(cmd.getTo());
        session.notify(ImServer.GROUP, NTF_MESSAGE_SENT, ImServer.write(sent));

        if (error == 0) {
            GroupNotification.MessageReceivedNtfData received = new GroupNotification.MessageReceivedNtfData();
            received.setErrorCode(0);
            received.setId(sequence);
            received.setFrom(group.jid + "/" + sender);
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
