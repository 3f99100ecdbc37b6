/*
 * Stands in for the IM (XMPP) server behind the native engine libxmppservice.so: it keeps the
 * sessions of the engines connected to it, hands each command to the component its GUID names,
 * knows which account is online in which session, and logs an account's session off when the
 * account logs on elsewhere (kick-out, also on request). It reads commands and writes replies and
 * notifications with the app's own framework.net.xmpp.data classes. Accounts are those of
 * StandinAccounts, shared with the AAS stand-in. The start command and tests deliver a message
 * from another account with deliver (a picture, voice or video with deliverMedia), push a mail to an account with pushMail, answer a friend
 * request as the account asked with acceptFriend, and log another account on in a connection of
 * its own with logOn (whose session sends that client's commands with execute); createGroup makes
 * a group as its owner's client would. A new account registered on the portal is recommended to
 * those that have its number or address among their uploaded contacts.
 */
package standin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.xml.core.Persister;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.data.RegisterNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.utils.UriUtil;

public final class ImServer {

    /** The register component. */
    public static final String REGISTER = "{1554897C-C433-40b5-ACC8-1F54E8BF2CB6}";

    /** The presence component. */
    public static final String PRESENCE = "{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}";

    /** The group component. */
    public static final String GROUP = "{32B8580E-E3D7-4a7a-8919-342A67928489}";

    /** The message component. */
    public static final String MESSAGE = "{470DDA2C-3EAB-43db-AEFC-9169069B485C}";

    /** Deregister error code: the account was logged on elsewhere (kicked out). */
    public static final int ERR_KICKED_OUT = 1102;

    private static final ImServer INSTANCE = new ImServer(StandinAccounts.get());

    private static final Persister PERSISTER = new Persister();

    private final StandinAccounts accounts;

    private final Map<String, ImComponent> components = new ConcurrentHashMap<String, ImComponent>();

    private final Map<String, ImSession> online = new ConcurrentHashMap<String, ImSession>();

    private final ImMessageComponent messages;

    private final ImPresenceComponent presence;

    private final ImGroupComponent groups;

    private ImServer(StandinAccounts accounts) {
        this.accounts = accounts;
        addComponent(REGISTER, new ImRegisterComponent(this));
        presence = new ImPresenceComponent(this);
        addComponent(PRESENCE, presence);
        groups = new ImGroupComponent(this);
        addComponent(GROUP, groups);
        messages = new ImMessageComponent(this);
        addComponent(MESSAGE, messages);
        addComponent(ImVoipComponent.GUID, ImVoipComponent.get());
    }

    public static ImServer get() {
        return INSTANCE;
    }

    /** Adds the component answering the commands sent to guid. */
    public void addComponent(String guid, ImComponent component) {
        components.put(guid.toUpperCase(), component);
    }

    /** A new engine connection whose notifications go to sink. */
    public ImSession connect(ImSession.Sink sink) {
        return new ImSession(sink);
    }

    /** The session the account is online in, or null. */
    public ImSession session(String account) {
        return account == null ? null : online.get(account);
    }

    /**
     * Logs the account on in a connection of its own, as another client of the server does (the
     * other accounts of tests), its subscribed notifications of componentId going to sink.
     */
    public ImSession logOn(String account, ImSession.Sink sink, String componentId, int... notifyIds) {
        ImSession session = connect(sink);
        for (int notifyId : notifyIds) {
            session.subscribe(componentId, notifyId);
        }
        goOnline(session, account);
        return session;
    }

    /**
     * Delivers a text message from fromAccount (logged in or not) to toAccount as the message
     * component does (4106, kept until it logs in when it is offline).
     *
     * @return the message's sequence, the id its reports carry
     */
    public String deliver(String fromAccount, String toAccount, String text) {
        try {
            return messages.deliver(fromAccount, toAccount, text);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: message from " + fromAccount + " to " + toAccount, e);
        }
    }

    /**
     * Sends a picture ("image"), voice ("audio") or video ("video") from fromAccount to toAccount
     * as fromAccount's client does: the file (and a video's thumbnail picture) goes to the netdisk
     * as its upload does, then the message naming their download URLs, its size and play time in
     * seconds, is delivered as deliver does.
     *
     * @return the message's sequence
     */
    public String deliverMedia(String fromAccount, String toAccount, String kind, byte[] file, int seconds,
            byte[] thumbnail) {
        MessageCommonClass.CommonMessageData message = new MessageCommonClass.CommonMessageData();
        message.setType(XmppConstant.MessageType.IM_CHAT);
        String src = StandinHttpServer.netDiskFile(fromAccount, kind, file);
        String size = String.valueOf(file.length);
        if (kind.equals("image")) {
            MessageCommonClass.Image image = new MessageCommonClass.Image();
            image.setSrc(src);
            image.setSize(size);
            message.setImage(image);
        } else if (kind.equals("audio")) {
            MessageCommonClass.Audio audio = new MessageCommonClass.Audio();
            audio.setSrc(src);
            audio.setSize(size);
            audio.setPlaytime(String.valueOf(seconds));
            message.setAudio(audio);
        } else {
            MessageCommonClass.Video video = new MessageCommonClass.Video();
            video.setSrc(src);
            video.setSize(size);
            video.setPlaytime(String.valueOf(seconds));
            video.setThumbnail(StandinHttpServer.netDiskFile(fromAccount, "thumbnail", thumbnail));
            message.setVideo(video);
        }
        try {
            return messages.deliver(fromAccount, toAccount, message);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: " + kind + " from " + fromAccount + " to " + toAccount, e);
        }
    }

    /**
     * Pushes a mail that arrived in the account's mailbox as the message component does (4110,
     * kept until it logs in when it is offline).
     *
     * @return the mail's id
     */
    public String pushMail(String account, String from, String subject, String body, boolean hasAttach) {
        try {
            return messages.pushMail(account, from, subject, body, hasAttach);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: mail to " + account, e);
        }
    }

    /** Pushes a 4110 with the email-body given as it is (a mail system's malformed push). */
    public void pushMailBody(String account, String emailBody) {
        try {
            messages.pushMailBody(account, emailBody);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: mail to " + account, e);
        }
    }

    /**
     * Accepts, as account (logged in or not), the friend request that requester sent it, as the
     * presence component does for 204 "subscribed": the two become friends and get 4100.
     */
    public void acceptFriend(String account, String requester) {
        try {
            presence.confirm(account, requester, true);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: " + account + " accepting " + requester, e);
        }
    }

    /**
     * Sends the account a notification of the message component that another server raises (the
     * feed server's pushes), or keeps it until the account logs in when it is offline.
     */
    void push(String account, int notifyId, Object ntf) {
        push(account, MESSAGE, notifyId, ntf);
    }

    /** Sends the account a notification of the component, or keeps it while it is offline. */
    void push(String account, String componentId, int notifyId, Object ntf) {
        try {
            messages.push(account, componentId, notifyId, write(ntf));
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: push " + notifyId + " to " + account, e);
        }
    }

    /**
     * Creates a group of the type (open or close: fixed; session: a chat bar) as the owner's
     * client does, with the members in it as if they had accepted its invitations.
     *
     * @return the group's id, the local part of its JID
     */
    public String createGroup(String owner, String type, String name, String... members) {
        return groups.createGroup(owner, type, name, members);
    }

    /**
     * Recommends an account just registered (portal) to each account whose uploaded phone contacts
     * (CAB) hold its number or address, as the server does for address books: 4106 of type
     * im-recommend with its nick, logo and number or address, reason code 4 (in the address book),
     * kept until the other account logs in when it is offline.
     */
    void recommend(StandinAccounts.Account registered) {
        XmppCommonClass.Person person = new XmppCommonClass.Person();
        synchronized (registered) {
            Map<String, Object> profile = CabService.profileOf(registered);
            person.setNick((String) profile.get("DisplayName"));
            person.setLogo((String) profile.get("PhotoURL"));
        }
        person.setMobile(registered.mobile);
        person.setEmail(registered.email);
        MessageCommonClass.CommonMessageData message = new MessageCommonClass.CommonMessageData();
        message.setType(XmppConstant.MessageType.IM_RECOMMEND);
        message.setFrom(UriUtil.buildXmppJidNoWo(registered.getName()));
        message.setPerson(person);
        message.setReasoncode("4");
        MessageNotification.MessageReceivedNtf ntf = new MessageNotification.MessageReceivedNtf();
        ntf.setErrorCode(0);
        ntf.setFrom(UriUtil.buildXmppJid(registered.getName()));
        ntf.setMessage(message);
        for (StandinAccounts.Account user : accounts.all()) {
            List<Set<String>> contacts;
            synchronized (user) {
                contacts = new ArrayList<Set<String>>(user.contacts.values());
            }
            if (user != registered && contacts.stream()
                    .anyMatch(contact -> contact.stream().anyMatch(address -> accounts.findByLogin(address) == registered))) {
                push(user.getName(), ImMessageComponent.NTF_RECEIVED, ntf);
            }
        }
    }

    StandinAccounts accounts() {
        return accounts;
    }

    /** The group component, which keeps the OSE tree groups' members (TreeGroupService). */
    ImGroupComponent groups() {
        return groups;
    }

    /**
     * Runs a command of the session's client.
     *
     * @return the synchronous return, null for an unknown component or command
     */
    String execute(ImSession session, String componentId, int cmdId, String xml) {
        ImComponent component = components.get(componentId.toUpperCase());
        if (component == null) {
            return null;
        }
        try {
            return component.execute(session, cmdId, xml);
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: command " + cmdId + " of " + componentId + ": " + xml, e);
        }
    }

    /** Marks the session online as account. */
    void goOnline(ImSession session, String account) {
        goOffline(session);
        // online in another session: that one is logged off
        kickOut(account);
        session.setAccount(account);
        online.put(account, session);
    }

    /**
     * Logs the account's session off as the server does when the account logs on elsewhere: the
     * session gets 4097 with error-code 1102 (RegisterNotification) and is offline.
     */
    public void kickOut(String account) {
        ImSession session = session(account);
        if (session == null) {
            return;
        }
        goOffline(session);
        RegisterNotification ntf = new RegisterNotification();
        ntf.setErrorCode(ERR_KICKED_OUT);
        try {
            session.notify(REGISTER, ImRegisterComponent.NTF_DEREGISTER, write(ntf));
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in: kick-out of " + account, e);
        }
    }

    /** Sends a session that has just registered what was kept for its account while offline. */
    void registered(ImSession session) {
        messages.sendKept(session);
    }

    /** Marks the session's account offline. */
    void goOffline(ImSession session) {
        String account = session.getAccount();
        if (account != null) {
            online.remove(account, session);
            session.setAccount(null);
            session.setPresence(null, null);
        }
    }

    /** Reads a command into its data class. */
    static <T> T read(Class<T> cls, String xml) throws Exception {
        return new XmlParser().parseXmlString(cls, xml);
    }

    /** Writes a reply or notification object as xml. */
    static String write(Object data) throws Exception {
        StringWriter writer = new StringWriter();
        PERSISTER.write(data, writer);
        return writer.toString();
    }

    /** The synchronous return of a command with the given ret code. */
    static String ret(BaseRetData data, int ret) throws Exception {
        data.setRet(ret);
        return write(data);
    }

    /** The account name in a JID: the part before '@'. */
    static String accountOf(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }
}
