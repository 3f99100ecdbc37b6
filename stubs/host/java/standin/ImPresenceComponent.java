/*
 * Stands in for the IM server's presence component: 201 publishes the session's presence
 * (show and status), 202 makes it unavailable. Both need a registered session (ret 0; a session
 * that has not registered gets ret 1).
 */
package standin;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.PresenceData;

final class ImPresenceComponent implements ImComponent {

    /** The session has not registered. */
    static final int RET_NOT_REGISTERED = 1;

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
        default:
            return null;
        }
    }
}
