/*
 * Stands in for the IM server's VoIP signalling component, and for the WoYou clients of the other
 * accounts on its far side. 902 (INITIAL) offers the other account a call: it is answered at once
 * with a new session id; that account's client then logs in to SIP (its SimPhone registers with
 * SipRelay) and replies, which reaches the caller as 4096 with error-code 0, or 206000016 when
 * the login fails. call lets another account's client offer the logged-in one a call (4097); the
 * 903 (REPLY) to it makes that account's phone dial when its type is result. Commands need a
 * registered session (a session that has not registered gets no session id).
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.evberia.woyou.logic.xml.VoipXml;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.xml.parser.XmlParser;

import standin.voip.SipRelay;

public final class ImVoipComponent implements ImComponent {

    /** The VoIP component. */
    public static final String GUID = "{A0059384-7620-49df-BBE0-62BE1D63C0BC}";

    /** The callee's reply to an offer (to the caller). */
    static final int NTF_REPLY = 4096;

    /** An offer of a call (to the callee). */
    static final int NTF_INITIAL = 4097;

    /** The callee's client could not log in to SIP. */
    static final String ERR_SIP_LOGIN = "206000016";

    /** How long another account's client takes to log in to SIP and reply to an offer. */
    static final long REPLY_DELAY_MS = 500;

    private static final ImVoipComponent INSTANCE = new ImVoipComponent();

    private final AtomicLong nextSessionId = new AtomicLong(1);

    /** Session id to the caller and callee of the offers not yet replied to. */
    private final Map<String, String[]> offers = new ConcurrentHashMap<String, String[]>();

    private Handler handler;

    private ImVoipComponent() {
    }

    public static ImVoipComponent get() {
        return INSTANCE;
    }

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        switch (cmdId) {
        case 902:
            return initial(session, new XmlParser(xml).pullerT(VoipXml.class));
        case 903:
            reply(session, new XmlParser(xml).pullerT(VoipXml.class));
            return "<voip></voip>";
        default:
            return null;
        }
    }

    /** The logged-in client calls another account, whose client replies after logging in to SIP. */
    private String initial(final ImSession session, VoipXml initial) {
        final String caller = session.getAccount();
        if (caller == null) {
            return "<voip></voip>";
        }
        final String callee = UriUtil.getWoYouIdFromJid(initial.getTo());
        final String sessionId = String.valueOf(nextSessionId.getAndIncrement());
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean loggedIn = ImServer.get().accounts().find(callee) != null
                        && SipRelay.get().phone(callee).register() == 0;
                session.notify(GUID, NTF_REPLY, "<voip><from>" + UriUtil.buildXmppJid(callee) + "</from><to>"
                        + UriUtil.buildXmppJid(caller) + "</to><session-id>" + sessionId + "</session-id>"
                        + (loggedIn ? "<type>result</type><error-code>0</error-code>"
                                : "<type>error</type><error-type>cancel</error-type><error-code>" + ERR_SIP_LOGIN
                                        + "</error-code>")
                        + "</voip>");
            }
        }, REPLY_DELAY_MS);
        return "<voip><session-id>" + sessionId + "</session-id></voip>";
    }

    /** The logged-in client's reply to an offer: the caller's phone dials it when it took the call. */
    private void reply(ImSession session, VoipXml reply) {
        String[] offer = offers.remove(String.valueOf(reply.getSessionId()));
        if (offer == null || !offer[1].equals(session.getAccount())) {
            return;
        }
        if ("result".equals(reply.getType())) {
            SipRelay.get().phone(offer[0]).dial(offer[1]);
        }
    }

    /**
     * The client of the account from offers the logged-in account to a call (4097, with the
     * address of its SIP server).
     *
     * @return the offer's session id, null when to is not online
     */
    public String call(String from, String to) throws IOException {
        ImSession session = ImServer.get().session(to);
        if (session == null) {
            return null;
        }
        String sessionId = String.valueOf(nextSessionId.getAndIncrement());
        offers.put(sessionId, new String[] { from, to });
        session.notify(GUID, NTF_INITIAL, "<voip><from>" + UriUtil.buildXmppJid(from) + "</from><to>"
                + UriUtil.buildXmppJid(to) + "</to><session-id>" + sessionId + "</session-id><addr>"
                + StandinHttpServer.start().hostPort() + "</addr></voip>");
        return sessionId;
    }

    /** Runs the other clients' steps on the main looper, as SipRelay runs the SIP side. */
    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
