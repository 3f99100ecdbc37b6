/*
 * Stands in for the IM server's message component: 312 sends a message, to one JID or, to the
 * together-send service, to each of its addresses; it answers with the message's sequence, sends
 * the sender 4111 (error-code 0, from = the JID it was sent to) and delivers the message as 4106
 * (same id, from = the sender) to each recipient that is an account, with a report request when
 * the sender asked for reports. 313 passes a reader's report on a sequence to the message's
 * sender as 4107 (from = the reader). What is for an account that is offline is kept, 4106 with
 * a delay stamp, and sent when it registers. Commands need a registered session (ret 0; a
 * session that has not registered gets ret 1). A mail arriving in an account's mailbox is pushed
 * to it as 4110. It also keeps the notifications of other components (the group component's)
 * for offline accounts, sent with its own when they register.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageData;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.utils.UriUtil;

final class ImMessageComponent implements ImComponent {

    /** A message arrived. */
    static final int NTF_RECEIVED = 4106;

    /** A report on a message sent. */
    static final int NTF_REPORTED = 4107;

    /** Result of a message sent. */
    static final int NTF_SENT = 4111;

    /** A mail arrived in the account's mailbox (超邮). */
    static final int NTF_MAIL = 4110;

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

    /** A notification kept for an account while it is offline. */
    private static final class Kept {
        final String componentId;
        final int notifyId;
        final String xml;

        Kept(String componentId, int notifyId, String xml) {
            this.componentId = componentId;
            this.notifyId = notifyId;
            this.xml = xml;
        }
    }

    private final ImServer server;

    private final AtomicLong nextSequence = new AtomicLong(1);

    /** Account name to what is kept for it, oldest first. */
    private final Map<String, List<Kept>> kept = new HashMap<String, List<Kept>>();

    ImMessageComponent(ImServer server) {
        this.server = server;
    }

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        switch (cmdId) {
        case 312:
            MessageData.MessageSendCmdData send = ImServer.read(MessageData.MessageSendCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.MessageSend(), RET_NOT_REGISTERED);
            }
            return send(session, send);
        case 313:
            MessageData.MessageReportCmdData report = ImServer.read(MessageData.MessageReportCmdData.class, xml);
            if (session.getAccount() == null) {
                return ImServer.ret(new BaseRetData.MessageReport(), RET_NOT_REGISTERED);
            }
            report(session.getAccount(), report);
            return ImServer.ret(new BaseRetData.MessageReport(), 0);
        default:
            return null;
        }
    }

    private String send(ImSession session, MessageData.MessageSendCmdData cmd) throws Exception {
        String sequence = String.valueOf(nextSequence.getAndIncrement());
        MessageNotification.MessageSendNtf sent = new MessageNotification.MessageSendNtf();
        sent.setErrorCode(0);
        sent.setId(sequence);
        sent.setFrom(cmd.getTo());
        session.notify(ImServer.MESSAGE, NTF_SENT, ImServer.write(sent));

        List<String> recipients = new ArrayList<String>();
        if (UriUtil.getTogetherImJid().equals(cmd.getTo())) {
            for (MessageCommonClass.Address address : cmd.getMessage().getAddresses()) {
                recipients.add(ImServer.accountOf(address.getJid()));
            }
        } else {
            recipients.add(ImServer.accountOf(cmd.getTo()));
        }
        for (String recipient : recipients) {
            if (server.accounts().find(recipient) != null) {
                deliver(session.getAccount(), recipient, sequence, cmd.getMessage(), cmd.getReport());
            }
        }

        BaseRetData.MessageSend ret = new BaseRetData.MessageSend();
        ret.setId(sequence);
        return ImServer.ret(ret, 0);
    }

    /** Sends the message from the account to the recipient as 4106, or keeps it. */
    private void deliver(String from, String to, String sequence, MessageCommonClass.CommonMessageData message,
            String report) throws Exception {
        message.setFrom(UriUtil.buildXmppJidNoWo(from));
        if (report != null) {
            MessageCommonClass.Request request = new MessageCommonClass.Request();
            request.setType(report);
            message.setRequest(request);
        }
        MessageNotification.MessageReceivedNtf received = new MessageNotification.MessageReceivedNtf();
        received.setErrorCode(0);
        received.setId(sequence);
        received.setFrom(UriUtil.buildXmppJid(from));
        received.setMessage(message);
        ImSession session = server.session(to);
        if (session != null) {
            session.notify(ImServer.MESSAGE, NTF_RECEIVED, ImServer.write(received));
        } else {
            MessageCommonClass.Delay sentAt = message.getDelay();
            MessageCommonClass.Delay delay = new MessageCommonClass.Delay();
            delay.setStamp(stamp(new Date()));
            message.setDelay(delay);
            keep(to, ImServer.MESSAGE, NTF_RECEIVED, ImServer.write(received));
            message.setDelay(sentAt);
        }
    }

    /** Passes the reader's report to the sender it names as 4107, or keeps it. */
    private void report(String reader, MessageData.MessageReportCmdData cmd) throws Exception {
        MessageNotification.MessageReportedNtf reported = new MessageNotification.MessageReportedNtf();
        reported.setId(cmd.getId());
        reported.setFrom(UriUtil.buildXmppJid(reader));
        reported.setReport(cmd.getReport());
        String sender = ImServer.accountOf(cmd.getTo());
        ImSession session = server.session(sender);
        if (session != null) {
            session.notify(ImServer.MESSAGE, NTF_REPORTED, ImServer.write(reported));
        } else if (server.accounts().find(sender) != null) {
            keep(sender, ImServer.MESSAGE, NTF_REPORTED, ImServer.write(reported));
        }
    }

    /**
     * Delivers a text message from one account (online or not) to another as 4106, asking for
     * reports as the app does for a 1:1 message; kept when the recipient is offline.
     *
     * @return the message's sequence
     */
    String deliver(String fromAccount, String toAccount, String text) throws Exception {
        MessageCommonClass.CommonMessageData message = new MessageCommonClass.CommonMessageData();
        message.setType(XmppConstant.MessageType.IM_CHAT);
        message.setBody(text);
        return deliver(fromAccount, toAccount, message);
    }

    /** Delivers a 1:1 message as its sender's client sends it, asking for reports; returns its sequence. */
    String deliver(String fromAccount, String toAccount, MessageCommonClass.CommonMessageData message) throws Exception {
        String sequence = String.valueOf(nextSequence.getAndIncrement());
        deliver(fromAccount, toAccount, sequence, message, "all");
        return sequence;
    }

    /**
     * Pushes a mail that arrived in the account's mailbox as 4110 (message type im-em), or keeps
     * it while the account is offline. Its email-body holds 7 comma-separated fields (a comma or
     * backslash in a field escaped with a backslash): the account, from, to (the bound e-mail
     * address, else the account), subject, body, attachment (1 with one, else 0) and the mail's id.
     *
     * @return the mail's id
     */
    String pushMail(String account, String from, String subject, String body, boolean hasAttach) throws Exception {
        StandinAccounts.Account owner = server.accounts().find(account);
        String mailId = "mail" + nextSequence.getAndIncrement();
        String to = owner.email != null ? owner.email : account;
        StringBuilder fields = new StringBuilder();
        for (String field : new String[] { account, from, to, subject, body, hasAttach ? "1" : "0", mailId }) {
            if (fields.length() > 0) {
                fields.append(',');
            }
            fields.append(field.replace("\\", "\\\\").replace(",", "\\,"));
        }
        pushMailBody(account, fields.toString());
        return mailId;
    }

    /** Pushes a 4110 whose email-body is the one given, as it is. */
    void pushMailBody(String account, String emailBody) throws Exception {
        MessageNotification.EmailNtf.EmailMessage message = new MessageNotification.EmailNtf.EmailMessage();
        message.setType(XmppConstant.MessageType.IM_EM);
        message.setEmailBody(emailBody);
        MessageNotification.EmailNtf mail = new MessageNotification.EmailNtf();
        mail.setMessage(message);
        push(account, NTF_MAIL, ImServer.write(mail));
    }

    /** Sends the account a notification of this component as 4106 goes, or keeps it. */
    void push(String account, int notifyId, String xml) {
        push(account, ImServer.MESSAGE, notifyId, xml);
    }

    /** Sends the account a notification of the component (this one or another), or keeps it. */
    void push(String account, String componentId, int notifyId, String xml) {
        ImSession session = server.session(account);
        if (session != null) {
            session.notify(componentId, notifyId, xml);
        } else {
            keep(account, componentId, notifyId, xml);
        }
    }

    private synchronized void keep(String account, String componentId, int notifyId, String xml) {
        List<Kept> list = kept.get(account);
        if (list == null) {
            list = new ArrayList<Kept>();
            kept.put(account, list);
        }
        list.add(new Kept(componentId, notifyId, xml));
    }

    /** Sends the session what was kept for its account while it was offline. */
    synchronized void sendKept(ImSession session) {
        List<Kept> list = kept.remove(session.getAccount());
        if (list != null) {
            for (Kept k : list) {
                session.notify(k.componentId, k.notifyId, k.xml);
            }
        }
    }

    /** A delay stamp: the time in UTC, as the client parses it. */
    private static String stamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
