/*
 * Stands in for the native library behind dorranex.UniSwitch (libus.so with the FAST service
 * components) under Robolectric: each native method is answered by FastStack, the Java stand-in
 * stack of this device. executeCallback, the upcall to Java, is the project's own code and runs
 * as written.
 */
package standin.voip;

import dorranex.UniSwitch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UniSwitch.class)
public class ShadowUniSwitch {

    private final FastStack stack = new FastStack();

    @Implementation
    protected int initializeFrame() {
        return stack.initializeFrame();
    }

    @Implementation
    protected void uninitializeFrame() {
        stack.uninitializeFrame();
    }

    @Implementation
    protected int loadComponent(String libName) {
        return stack.loadComponent(libName);
    }

    @Implementation
    protected int unloadComponent(String libName) {
        return stack.unloadComponent(libName);
    }

    @Implementation
    protected int subNotify(String comlibName, int message) {
        return stack.subNotify(comlibName, message);
    }

    @Implementation
    protected int unSubNotify(String comlibName, int message) {
        return stack.unSubNotify(comlibName, message);
    }

    @Implementation
    protected int expressNotify(String from, int ntifyID, String param) {
        // Nothing in the stack listens for notices from the Java side.
        return -1;
    }

    @Implementation
    protected String executeCommand(String servicename, int cmd, String jsonparam) {
        return stack.executeCommand(servicename, cmd, jsonparam);
    }

    @Implementation
    protected void setSurface(Object frontview, Object backview) {
        // Audio calls only: there is no video to render.
    }

    /** Whether the stack's microphone is muted (for checks). */
    public boolean isMicMuted() {
        return stack.isMicMuted();
    }
}
