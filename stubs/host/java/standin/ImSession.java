/*
 * Stands in for one engine's connection to the IM server: the account it is registered as, the
 * notifications the client subscribed to, and its presence. Notifications go out in order on a
 * thread of the session's own, as the native engine calls back on its own thread.
 */
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImSession {

    /** Where the session's notifications go (the engine bridge's callback). */
    public interface Sink {
        void deliver(String componentId, int notifyId, String xml);
    }

    private final Sink sink;

    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

    private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-engine");
        thread.setDaemon(true);
        return thread;
    });

    private volatile String account;

    private volatile String show;

    private volatile String status;

    ImSession(Sink sink) {
        this.sink = sink;
    }

    /** The account the session is registered as, null before 101 and after 102. */
    public String getAccount() {
        return account;
    }

    void setAccount(String account) {
        this.account = account;
    }

    /** The show of the last presence published, null when unavailable. */
    public String getShow() {
        return show;
    }

    /** The status text of the last presence published. */
    public String getStatus() {
        return status;
    }

    void setPresence(String show, String status) {
        this.show = show;
        this.status = status;
    }

    /**
     * Runs a command as this session's client sends it (another account's client, logged on with
     * ImServer.logOn).
     *
     * @return the synchronous return, null for an unknown component or command
     */
    public String execute(String componentId, int cmdId, String xml) {
        return ImServer.get().execute(this, componentId, cmdId, xml);
    }

    void subscribe(String componentId, int notifyId) {
        subscriptions.add(key(componentId, notifyId));
    }

    void unsubscribe(String componentId, int notifyId) {
        subscriptions.remove(key(componentId, notifyId));
    }

    /**
     * Sends a notification to the client, later and on the engine thread; one the client has
     * not subscribed to is dropped, as the engine does.
     */
    public void notify(String componentId, int notifyId, String xml) {
        engineThread.execute(() -> {
            if (subscriptions.contains(key(componentId, notifyId))) {
                sink.deliver(componentId, notifyId, xml);
            }
        });
    }

    private static String key(String componentId, int notifyId) {
        return componentId.toUpperCase() + ":" + notifyId;
    }
}
