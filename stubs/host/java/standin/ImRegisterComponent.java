/*
 * Stands in for the IM server's register component: 101 logs the session on with the account's
 * AAS token and answers with notification 4096 (error-code 0, or 1101 for a token that AAS did
 * not give that account), after which it gets what the message component kept for it while
 * offline; 102 logs it off and always answers with 4097 error-code 0.
 */
package standin;

import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.RegisterData;
import com.evberia.woyou.framework.net.xmpp.data.RegisterNotification;

final class ImRegisterComponent implements ImComponent {

    /** Register result. */
    static final int NTF_REGISTER = 4096;

    /** Deregister result. */
    static final int NTF_DEREGISTER = 4097;

    /** The token is not valid for the account. */
    static final int ERR_TOKEN = 1101;

    private final ImServer server;

    ImRegisterComponent(ImServer server) {
        this.server = server;
    }

    @Override
    public String execute(ImSession session, int cmdId, String xml) throws Exception {
        switch (cmdId) {
        case 101:
            return register(session, ImServer.read(RegisterData.RegisterCmdData.class, xml));
        case 102:
            return deregister(session, ImServer.read(RegisterData.DeregisterCmdData.class, xml));
        default:
            return null;
        }
    }

    private String register(ImSession session, RegisterData.RegisterCmdData cmd) throws Exception {
        StandinAccounts.Account account = server.accounts().find(ImServer.accountOf(cmd.getJid()));
        RegisterNotification ntf = new RegisterNotification();
        if (account != null && cmd.getAuthToken() != null && cmd.getAuthToken().equals(account.getToken())) {
            server.goOnline(session, account.getName());
            ntf.setErrorCode(0);
            ntf.setJid(cmd.getJid());
        } else {
            ntf.setErrorCode(ERR_TOKEN);
        }
        session.notify(ImServer.REGISTER, NTF_REGISTER, ImServer.write(ntf));
        if (ntf.getErrorCode() == 0) {
            server.registered(session);
        }
        return ImServer.ret(new BaseRetData.Register(), 0);
    }

    private String deregister(ImSession session, RegisterData.DeregisterCmdData cmd) throws Exception {
        server.goOffline(session);
        RegisterNotification ntf = new RegisterNotification();
        ntf.setErrorCode(0);
        session.notify(ImServer.REGISTER, NTF_DEREGISTER, ImServer.write(ntf));
        return ImServer.ret(new BaseRetData.Register(), 0);
    }
}
