/*
 * Stands in for the native XMPP engine (the JNI side of EngineBridge and the component
 * libxmppservice.so it loads): each command goes to the in-process IM stand-in server, and the
 * server's notifications come back through EngineBridge.executeCallback on the engine's own
 * thread, as the native engine delivers them.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.evberia.woyou.framework.net.xmpp.bridge.impl.EngineBridge;

@Implements(EngineBridge.class)
public class ShadowEngineBridge {

    @RealObject
    private EngineBridge realBridge;

    private ImSession session;

    private synchronized ImSession session() {
        if (session == null) {
            session = ImServer.get().connect((componentId, notifyId, xml) ->
                    realBridge.executeCallback(componentId, notifyId, xml));
        }
        return session;
    }

    @Implementation
    protected int initializeFrame() {
        session();
        return 0;
    }

    @Implementation
    protected int loadComponent(String soPath) {
        return 0;
    }

    @Implementation
    protected String executeCommand(String comId, int cmdId, String data) {
        return ImServer.get().execute(session(), comId, cmdId, data);
    }

    @Implementation
    protected int subNotify(String comId, int notifyId) {
        session().subscribe(comId, notifyId);
        return 0;
    }

    @Implementation
    protected int unSubNotify(String comId, int notifyId) {
        session().unsubscribe(comId, notifyId);
        return 0;
    }
}
