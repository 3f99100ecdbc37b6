/*
 * Stands in for the IM server's group component: it keeps the groups with their members'
 * affiliations, and answers 421 (my groups, to the group service) with notification 4117
 * (GetGroupListNtfData: one item per group the session's account is in, none for an account in
 * no group). Commands need a registered session (ret 0; a session that has not registered gets
 * ret 1).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;

final class ImGroupComponent implements ImComponent {

    /** Result of 421. */
    static final int NTF_GROUP_LIST = 4117;

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

    /** One group: its id (the local part of its JID), name, type and its members' affiliations. */
    static final class Group {
        final String id;
        String name;
        String type;
        /** Account name to owner, admin or member. */
        final Map<String, String> affiliations = new LinkedHashMap<String, String>();

        Group(String id) {
            this.id = id;
        }
    }

    /** The groups by id. */
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        switch (cmdId) {
        case 421:
            GroupData.GetGroupListCmdData cmd = ImServer.read(GroupData.GetGroupListCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Group(), RET_NOT_REGISTERED);
            }
            session.notify(ImServer.GROUP, NTF_GROUP_LIST, ImServer.write(groupList(session.getAccount(), cmd.getTo())));
            return ImServer.ret(new BaseRetData.Group(), 0);
        default:
            return null;
        }
    }

    /** The groups account is in, each named by its JID in the group service's domain. */
    private synchronized GroupNotification.GetGroupListNtfData groupList(String account, String domain) {
        List<GroupNotification.GetGroupListNtfData.GroupListItemNtf> items =
                new ArrayList<GroupNotification.GetGroupListNtfData.GroupListItemNtf>();
        for (Group group : groups.values()) {
            String affiliation = group.affiliations.get(account);
            if (affiliation != null) {
                GroupNotification.GetGroupListNtfData.GroupListItemNtf item =
                        new GroupNotification.GetGroupListNtfData.GroupListItemNtf();
                item.setJid(group.id + "@" + domain);
                item.setName(group.name);
                item.setType(group.type);
                item.setAffiliation(affiliation);
                item.setMembercount(group.affiliations.size());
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
}
