/*
 * Stands in for the IM server's presence component: 201 publishes the session's presence
 * (show and status), 202 makes it unavailable; 203/204/205 are the friend requests, answers and
 * removals. 203 keeps the request, answers the asker with 4098 (from = the account asked; error
 * 0, or 404 for no such account) and tells the account asked with 4099 (reason and the asker's
 * card). 204 answers a kept request: the confirmer gets 4102 (from = the asker; error 0, or 404
 * when there was no such request); "subscribed" makes the two friends in their CAB friend lists
 * (StandinAccounts) and sends both 4100, "unsubscribed" sends the asker 4101. 205 ends a
 * friendship on both sides: 4103 to the remover (error 0, or 404 when they were no friends), 4104
 * to the other. Notifications go to the sessions the accounts are online in (none are kept for
 * an account that is offline). Commands need a registered session (ret 0; a session that has not
 * registered gets ret 1). Tests answer a request as the account asked with ImServer.acceptFriend.
 */
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.PresenceData;
import com.evberia.woyou.framework.net.xmpp.data.PresenceNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.utils.UriUtil;

final class ImPresenceComponent implements ImComponent {

    /** Result of my friend request. */
    static final int NTF_FRIEND_ADD = 4098;

    /** Someone asks to be my friend. */
    static final int NTF_FRIEND_ADDING = 4099;

    /** A friend request was accepted: the two are friends. */
    static final int NTF_FRIEND_ADDED = 4100;

    /** My friend request was refused. */
    static final int NTF_FRIEND_ADD_DECLINED = 4101;

    /** Result of my answer to a friend request. */
    static final int NTF_FRIEND_CONFIRM = 4102;

    /** Result of my friend removal. */
    static final int NTF_FRIEND_REMOVE = 4103;

    /** A friend removed me. */
    static final int NTF_FRIEND_REMOVED = 4104;

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

    /** No such account, request or friendship. */
    static final int ERR_NOT_FOUND = 404;

    private final ImServer server;

    /** Account asked to the accounts asking it, with their reasons, oldest first. */
    private final Map<String, Map<String, String>> requests = new HashMap<String, Map<String, String>>();

    ImPresenceComponent(ImServer server) {
        this.server = server;
    }

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        switch (cmdId) {
        case 201:
            PresenceData.PublishCmdData publish = ImServer.read(PresenceData.PublishCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Presence(), RET_NOT_REGISTERED);
            }
            session.setPresence(publish.getShow(), publish.getStatus());
            return ImServer.ret(new BaseRetData.Presence(), 0);
        case 202:
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Presence(), RET_NOT_REGISTERED);
            }
            session.setPresence(null, null);
            return ImServer.ret(new BaseRetData.Presence(), 0);
        case 203:
            PresenceData.FriendAddCmdData add = ImServer.read(PresenceData.FriendAddCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Presence(), RET_NOT_REGISTERED);
            }
            request(session.getAccount(), ImServer.accountOf(add.getTo()), add.getReason(), add.getPerson());
            return ImServer.ret(new BaseRetData.Presence(), 0);
        case 204:
            PresenceData.FriendAddingConfirmCmdData confirm = ImServer.read(
                    PresenceData.FriendAddingConfirmCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Presence(), RET_NOT_REGISTERED);
            }
            confirm(session.getAccount(), ImServer.accountOf(confirm.getTo()),
                    PresenceData.FriendAddingConfirmCmdData.Type.SUBSCRIBED.codeValue.equals(confirm.getType()));
            return ImServer.ret(new BaseRetData.Presence(), 0);
        case 205:
            PresenceData.FriendRemoveCmdData remove = ImServer.read(PresenceData.FriendRemoveCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.Presence(), RET_NOT_REGISTERED);
            }
            remove(session.getAccount(), ImServer.accountOf(remove.getTo()));
            return ImServer.ret(new BaseRetData.Presence(), 0);
        default:
            return null;
        }
    }

    /** from asks to to be its friend: the request is kept, from gets 4098, to gets 4099. */
    private void request(String from, String to, String reason, XmppCommonClass.Person card) throws Exception {
        PresenceNotification.FriendAddNtf result = new PresenceNotification.FriendAddNtf();
        result.setFrom(UriUtil.buildXmppJid(to));
        if (server.accounts().find(to) == null) {
            result.setErrorCode(ERR_NOT_FOUND);
            notify(from, NTF_FRIEND_ADD, result);
            return;
        }
        synchronized (requests) {
            Map<String, String> asking = requests.get(to);
            if (asking == null) {
                asking = new LinkedHashMap<String, String>();
                requests.put(to, asking);
            }
            asking.put(from, reason);
        }
        result.setErrorCode(0);
        notify(from, NTF_FRIEND_ADD, result);

        PresenceNotification.PresenceInfo presence = new PresenceNotification.PresenceInfo();
        presence.setReason(reason);
        presence.setPerson(card);
        PresenceNotification.FriendAddingNtf adding = new PresenceNotification.FriendAddingNtf();
        adding.setFrom(UriUtil.buildXmppJid(from));
        adding.setPresence(presence);
        notify(to, NTF_FRIEND_ADDING, adding);
    }

    /**
     * confirmer answers the request of asker: the confirmer gets 4102; when accepted both are
     * friends and get 4100, when refused the asker gets 4101.
     */
    void confirm(String confirmer, String asker, boolean accept) throws Exception {
        boolean asked;
        synchronized (requests) {
            Map<String, String> asking = requests.get(confirmer);
            asked = asking != null && asking.containsKey(asker);
            if (asked) {
                asking.remove(asker);
            }
        }
        PresenceNotification.FriendAddingConfirmNtf result = new PresenceNotification.FriendAddingConfirmNtf();
        result.setFrom(UriUtil.buildXmppJid(asker));
        result.setErrorCode(asked ? 0 : ERR_NOT_FOUND);
        notify(confirmer, NTF_FRIEND_CONFIRM, result);
        if (!asked) {
            return;
        }
        if (accept) {
            befriend(server.accounts().find(confirmer), asker, true);
            befriend(server.accounts().find(asker), confirmer, true);
            notify(asker, NTF_FRIEND_ADDED, added(confirmer));
            notify(confirmer, NTF_FRIEND_ADDED, added(asker));
        } else {
            PresenceNotification.FriendAddDeclinedNtf declined = new PresenceNotification.FriendAddDeclinedNtf();
            declined.setFrom(UriUtil.buildXmppJid(confirmer));
            declined.setErrorCode(0);
            notify(asker, NTF_FRIEND_ADD_DECLINED, declined);
        }
    }

    /** remover ends its friendship with other: 4103 to the remover, 4104 to the other. */
    private void remove(String remover, String other) throws Exception {
        StandinAccounts.Account otherAccount = server.accounts().find(other);
        boolean friends = befriend(server.accounts().find(remover), other, false);
        if (otherAccount != null) {
            befriend(otherAccount, remover, false);
        }
        PresenceNotification.FriendRemoveNtf result = new PresenceNotification.FriendRemoveNtf();
        result.setFrom(UriUtil.buildXmppJid(other));
        result.setErrorCode(friends ? 0 : ERR_NOT_FOUND);
        notify(remover, NTF_FRIEND_REMOVE, result);
        if (friends) {
            PresenceNotification.FriendRemovedNtf removed = new PresenceNotification.FriendRemovedNtf();
            removed.setFrom(UriUtil.buildXmppJid(remover));
            removed.setErrorCode(0);
            notify(other, NTF_FRIEND_REMOVED, removed);
        }
    }

    /**
     * Adds friend to (or removes it from) the account's CAB friend list.
     *
     * @return whether the list changed
     */
    private static boolean befriend(StandinAccounts.Account account, String friend, boolean add) {
        synchronized (account) {
            return add ? account.friends.add(friend) : account.friends.remove(friend);
        }
    }

    /** 4100 from the new friend (its presence element carries no card: not added by number). */
    private static PresenceNotification.FriendAddedNtf added(String friend) {
        PresenceNotification.FriendAddedNtf added = new PresenceNotification.FriendAddedNtf();
        added.setFrom(UriUtil.buildXmppJid(friend));
        added.setErrorCode(0);
        added.setPresence(new PresenceNotification.PresenceInfo());
        return added;
    }

    /** Sends the notification to the session the account is online in, if any. */
    private void notify(String account, int notifyId, Object ntf) throws Exception {
        ImSession session = server.session(account);
        if (session != null) {
            session.notify(ImServer.PRESENCE, notifyId, ImServer.write(ntf));
        }
    }
}
